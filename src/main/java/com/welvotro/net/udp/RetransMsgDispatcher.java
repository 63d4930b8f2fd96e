/*
 * Wraps each request in a timer task that retransmits it and matches incoming replies back to it.
 * send stores a Pending under the message's msgno and schedules it on a daemon Timer; each run
 * transmits it until its count is spent, and the next run times it out. Meanwhile run, on the
 * caller's own thread, receives datagrams, gives a reply whose ackno names a pending msgno to that
 * request's callback, and passes everything else to the MsgSink. config must come before any send
 * or run, and close ends the loop, the timer and the socket.
 */
package com.welvotro.net.udp;

import com.welvotro.cchessonline.proto.Proto.Msg;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends Msg datagrams to one server and receives its messages on the thread that runs it. A
 * request is sent again every timeout ms until the reply whose ackno is its msgno arrives, or
 * until its transmissions are spent and its callback is told of the timeout.
 */
public class RetransMsgDispatcher implements Runnable {
    /**
     * Receive buffer size, large enough for any UDP payload.
     */
    private static final int MAX_DATAGRAM = 65536;

    private final MsgSink sink;
    /**
     * Keyed by msgno. It is concurrent because the receive thread and the timer thread both remove
     * entries.
     */
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<Integer, Pending>();
    /**
     * A daemon timer, so pending retransmissions do not keep the JVM alive.
     */
    private final Timer timer = new Timer("RetransMsgDispatcher", true);
    private DatagramSocket socket;
    private volatile boolean closed = false;
    /**
     * Unless the setters change them, a request is sent once and times out after 30000 ms.
     */
    private long defaultTimeout = 30000;
    private int defaultMaxTrans = 1;

    public RetransMsgDispatcher(MsgSink sink) {
        this.sink = sink;
    }

    /**
     * Opens a socket to host:port; an unknown host throws an UnknownHostException.
     */
    public void config(String host, int port) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        // A connected socket sends to host:port without an address in each packet, and it receives
        // only datagrams from that peer.
        socket = new DatagramSocket();
        socket.connect(address, port);
    }

    public Timer getTimer() {
        return timer;
    }

    public void setDefaultTimeout(long timeout) {
        this.defaultTimeout = timeout;
    }

    public void setDefaultMaxTrans(int maxTrans) {
        this.defaultMaxTrans = maxTrans;
    }

    public void send(Msg msg, MsgCallback callback) {
        send(msg, callback, defaultTimeout, defaultMaxTrans);
    }

    public void send(Msg msg, MsgCallback callback, long timeout, int maxTrans) {
        Pending p = new Pending(msg, callback, maxTrans);
        // The request is stored before its first transmission, so a reply that arrives at once
        // still finds it.
        pending.put(msg.getMsgno(), p);
        // Delay 0 sends at once, then every timeout ms. With maxTrans 3 and timeout 1000, it sends
        // at 0, 1000 and 2000 and times out at 3000.
        timer.schedule(p, 0, timeout);
    }

    public void sendOnce(Msg msg, MsgCallback callback) {
        send(msg, callback, defaultTimeout, 1);
    }

    /**
     * Sends once and expects nothing back.
     */
    public void sendOnly(Msg msg) {
        byte[] data = msg.toByteArray();
        try {
            socket.send(new DatagramPacket(data, data.length));
        } catch (IOException e) {
            // A closed socket makes send throw. After close that error is expected and is not
            // reported.
            if (!closed) {
                sink.onNetworkError(e);
            }
        }
    }

    @Override
    public void run() {
        // One buffer is reused for every datagram, and copyOf trims each copy to the bytes
        // actually received.
        byte[] buf = new byte[MAX_DATAGRAM];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                // A datagram that does not parse throws an IOException too, so it reaches
                // onNetworkError rather than ending the loop.
                Msg msg = Msg.parseFrom(Arrays.copyOf(packet.getData(), packet.getLength()));
                // remove claims the request only once, so a duplicated reply or a late one falls
                // through to the sink.
                Pending p = msg.hasAckno() ? pending.remove(msg.getAckno()) : null;
                if (p != null) {
                    // Stops further retransmissions of the answered request.
                    p.cancel();
                    p.callback.onResponse(msg);
                } else {
                    sink.onReceive(msg);
                }
            } catch (IOException e) {
                // close makes a blocked receive throw. The closed check keeps that from reaching
                // the sink, and the loop then ends.
                if (!closed) {
                    sink.onNetworkError(e);
                }
            }
        }
    }

    public void close() {
        // The flag is set first so that errors caused by the closing steps below are silenced.
        closed = true;
        timer.cancel();
        // Cleared requests never get onResponse or onTimeout.
        pending.clear();
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * A request waiting for its reply; each run sends it again, or times it out once its
     * transmissions are spent.
     */
    private class Pending extends TimerTask {
        final Msg msg;
        final MsgCallback callback;
        /**
         * Transmissions still to be made; it is counted down only on the timer thread.
         */
        int transLeft;

        Pending(Msg msg, MsgCallback callback, int maxTrans) {
            this.msg = msg;
            this.callback = callback;
            this.transLeft = maxTrans;
        }

        @Override
        public void run() {
            // With maxTrans 1: the first run sends and drops transLeft to 0, and the run one
            // timeout later finds 0 and times the request out.
            if (transLeft > 0) {
                transLeft--;
                sendOnly(msg);
            } else if (pending.remove(msg.getMsgno(), this)) {
                cancel();
                callback.onTimeout();
            }
        }
    }
}
