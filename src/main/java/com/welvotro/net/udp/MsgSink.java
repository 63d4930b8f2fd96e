/*
 * Gets, on the dispatcher's threads, each message that answers no pending request, and socket or
 * parse errors raised before close.
 */
package com.welvotro.net.udp;

import com.welvotro.cchessonline.proto.Proto.Msg;

import java.io.IOException;

/**
 * Takes what RetransMsgDispatcher receives that is no reply to a pending request.
 */
public interface MsgSink {
    void onReceive(Msg msg);

    void onNetworkError(IOException ex);

    void onMsgComplete(Msg msg);
}
