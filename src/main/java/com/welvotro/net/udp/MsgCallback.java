/*
 * RetransMsgDispatcher calls at most one of these per request: onResponse on the thread running
 * it, onTimeout on its timer thread, and neither once it is closed.
 */
package com.welvotro.net.udp;

import com.welvotro.cchessonline.proto.Proto.Msg;

/**
 * Told how a request sent through RetransMsgDispatcher ends: with the reply whose ackno is the
 * request's msgno, or with a timeout once every transmission went unanswered.
 */
public interface MsgCallback {
    void onResponse(Msg resp);

    void onTimeout();
}
