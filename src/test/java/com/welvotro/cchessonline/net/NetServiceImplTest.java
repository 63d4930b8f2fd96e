/*
 * Plays the server side of the protocol with a bare DatagramSocket against a real NetServiceImpl.
 * After the player's login gives the server the player's address, the test sends two MOVE_PIECE
 * messages with different msgnos but the same move number. It expects an ACK for each and a single
 * onMovePiece, so a repeated move is acknowledged yet shown only once.
 */
package com.welvotro.cchessonline.net;

import static org.junit.Assert.assertEquals;

import com.welvotro.cchessonline.proto.Proto.MovePiece;
import com.welvotro.cchessonline.proto.Proto.MoveProto;
import com.welvotro.cchessonline.proto.Proto.Msg;
import com.welvotro.cchessonline.proto.Proto.MsgType;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A player's service against a server played by the test's own socket. */
public class NetServiceImplTest {
    @Test
    public void aMoveSentAgainAfterALostAckIsAcknowledgedAgainAndShownOnce() throws Exception {
        // Port 0 lets the system pick a free port, which the player is then told through
        // getLocalPort.
        DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("localhost"));
        // A lost datagram makes receive throw after 3 s instead of hanging the test.
        server.setSoTimeout(3000);
        final List<String> saw = new CopyOnWriteArrayList<String>();
        NetServiceImpl player = new NetServiceImpl();
        player.setAndroidId("bob-id");
        player.setNetListener(new EmptyNetListener() {
            public void onMovePiece(MoveProto m) { saw.add("move"); }
            public void onErrorMsg(String msg) { saw.add("error " + msg); }
        });
        player.connect("localhost", server.getLocalPort());
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        server.receive(p);   // the login, which tells the player's address

        MoveProto move = MoveProto.newBuilder().setX1(1).setY1(2).setX2(4).setY2(2).build();
        // Both messages carry moveNo 0 and the same move. Only the msgno differs, as when the
        // server resends after its first ACK was lost.
        for (int msgno : new int[] {7, 8}) {
            byte[] data = Msg.newBuilder().setType(MsgType.MOVE_PIECE).setMsgno(msgno)
                    .setMovePiece(MovePiece.newBuilder().setMoveNo(0).setMove(move)).build().toByteArray();
            server.send(new DatagramPacket(data, data.length, p.getSocketAddress()));
            Msg ack;
            // Anything that is not an ACK is skipped until the acknowledgement arrives.
            do {
                server.receive(p);
                ack = Msg.parseFrom(Arrays.copyOf(p.getData(), p.getLength()));
            } while (ack.getType() != MsgType.ACK);
            assertEquals(msgno, ack.getAckno());
        }
        assertEquals(Arrays.asList("move"), saw);
        player.disconnect();
        server.close();
    }
}
