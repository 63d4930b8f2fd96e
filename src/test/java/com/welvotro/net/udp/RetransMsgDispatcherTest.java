/*
 * Tests RetransMsgDispatcher against a real UDP socket on localhost that plays the server: a test
 * sends through the dispatcher, reads what arrived with serverReceive and answers with reply. The
 * sink and callback record every event as a string, or as the exception itself, in one blocking
 * queue, and next takes the events in order. setUp points the dispatcher at the socket's port and
 * runs it on its own thread.
 */
package com.welvotro.net.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.welvotro.cchessonline.proto.Proto.Msg;
import com.welvotro.cchessonline.proto.Proto.MsgType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RetransMsgDispatcherTest {
    /**
     * Filled from the sink and callback and drained by the test thread, hence a thread-safe queue.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    private DatagramSocket server;
    private RetransMsgDispatcher dispatcher;
    private SocketAddress client;

    private final MsgSink sink = new MsgSink() {
        public void onReceive(Msg msg) { events.add("receive " + msg.getAckno()); }
        public void onNetworkError(IOException ex) { events.add(ex); }
        public void onMsgComplete(Msg msg) { }
    };

    private final MsgCallback callback = new MsgCallback() {
        public void onResponse(Msg resp) { events.add("response " + resp.getAckno()); }
        public void onTimeout() { events.add("timeout"); }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort.
        server = new DatagramSocket(0, InetAddress.getByName("localhost"));
        // Bounds every serverReceive, so a datagram that never comes fails the test instead of
        // hanging it.
        server.setSoTimeout(2000);
        dispatcher = new RetransMsgDispatcher(sink);
        dispatcher.config("localhost", server.getLocalPort());
        new Thread(dispatcher).start();
    }

    @After
    public void tearDown() {
        dispatcher.close();
        server.close();
    }

    private static Msg request(int msgno) {
        return Msg.newBuilder().setType(MsgType.QUERY_ROOM).setMsgno(msgno).build();
    }

    private Msg serverReceive() throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        server.receive(p);
        // Remembered so that reply can answer the dispatcher; reply only works after a
        // serverReceive.
        client = p.getSocketAddress();
        // Only the received length is parsed, not the whole 4096-byte buffer.
        return Msg.parseFrom(Arrays.copyOf(p.getData(), p.getLength()));
    }

    private void reply(int ackno) throws IOException {
        byte[] data = Msg.newBuilder().setType(MsgType.ROOM_DATA).setAckno(ackno).build().toByteArray();
        server.send(new DatagramPacket(data, data.length, client));
    }

    private Object next() throws InterruptedException {
        // Gives null after three seconds without an event, which fails the equality checks.
        return events.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void replyCompletesItsRequestAndOtherMessagesReachTheSink() throws Exception {
        // A long wait and a single transmission keep the request pending while the replies below
        // arrive.
        dispatcher.send(request(5), callback, 5000, 1);
        assertEquals(5, serverReceive().getMsgno());
        // Ackno 9 matches no pending request, so it goes to the sink.
        reply(9);
        assertEquals("receive 9", next());
        reply(5);
        assertEquals("response 5", next());
        // The request is complete: a second reply to it is no longer matched.
        reply(5);
        assertEquals("receive 5", next());
    }

    @Test
    public void unansweredRequestIsSentMaxTransTimesThenTimesOut() throws Exception {
        // With three transmissions allowed and no answer, the loop must see msgno 7 exactly three
        // times.
        dispatcher.send(request(7), callback, 150, 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(7, serverReceive().getMsgno());
        }
        assertEquals("timeout", next());
        // Any fourth copy would have to arrive within this shorter wait.
        server.setSoTimeout(300);
        try {
            serverReceive();
            fail("sent more than maxTrans times");
        } catch (java.net.SocketTimeoutException expected) {
        }
        // Nothing follows the single timeout event.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void sendOnlyWaitsForNoReply() throws Exception {
        // sendOnly takes no callback, so even a reply whose ackno is the request's msgno reaches
        // the sink.
        dispatcher.sendOnly(request(3));
        assertEquals(3, serverReceive().getMsgno());
        reply(3);
        assertEquals("receive 3", next());
    }

    @Test(expected = IOException.class)
    public void configFailsOnUnknownHost() throws IOException {
        // The .invalid domain never resolves, so config fails on the name lookup with an
        // IOException.
        new RetransMsgDispatcher(sink).config("no-such-host.invalid", 6601);
    }
}
