/*
 * STAND-IN: a small in-memory game server for trying and testing the app here. It is not the real
 * game server; it answers the app's UDP messages the way the client code expects them, so that two
 * players can log in, meet at a table and play. Start: see README.md.
 */
package com.welvotro.stubs;

import com.welvotro.cchessonline.proto.Proto.ChatProto;
import com.welvotro.cchessonline.proto.Proto.LoginResponse;
import com.welvotro.cchessonline.proto.Proto.MoveProto;
import com.welvotro.cchessonline.proto.Proto.Msg;
import com.welvotro.cchessonline.proto.Proto.MsgType;
import com.welvotro.cchessonline.proto.Proto.PlayerProto;
import com.welvotro.cchessonline.proto.Proto.RoomProto;
import com.welvotro.cchessonline.proto.Proto.TableProto;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer implements Runnable {
    private static final int NUM_TABLES = 50;

    private final DatagramSocket socket;
    private final int minVersion;
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final Table[] tables = new Table[NUM_TABLES];
    /** Moves passed on and not yet acknowledged: the server's msgno to the mover and its msgno. */
    private final Map<Integer, Object[]> unackedMoves = new HashMap<Integer, Object[]>();
    private int msgno = 0;
    private int guests = 0;
    private int assignedIds = 0;

    private static class Player {
        String androidId;
        String nickname;
        SocketAddress address;
        Table table;
        int seatNo = -1;
        boolean ready;
    }

    private static class Table {
        final int id;
        final Player[] seats = new Player[2];
        final List<MoveProto> history = new ArrayList<MoveProto>();
        boolean onboard;
        boolean playing;
        int currentSeatNo;

        Table(int id) {
            this.id = id;
        }

        boolean isFull() {
            return seats[0] != null && seats[1] != null;
        }
    }

    public GameServer(int port, int minVersion) throws IOException {
        this.socket = new DatagramSocket(port);
        this.minVersion = minVersion;
        for (int i = 0; i < NUM_TABLES; i++) {
            tables[i] = new Table(i);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 6601;
        int minVersion = 4;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--min-version")) {
                minVersion = Integer.parseInt(args[i + 1]);
            }
        }
        System.out.println("game server on UDP port " + port + ", minimum version " + minVersion);
        new GameServer(port, minVersion).run();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                Msg msg = Msg.parseFrom(Arrays.copyOf(packet.getData(), packet.getLength()));
                synchronized (this) {
                    handle(msg, packet.getSocketAddress());
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handle(Msg msg, SocketAddress from) throws IOException {
        if (msg.getType() == MsgType.LOGIN) {
            login(msg, from);
            return;
        }
        Player p = players.get(msg.getAndroidId());
        if (p == null) {
            send(from, reply(msg, MsgType.ERROR).setErrMsg("Unknown player, please log in again."));
            return;
        }
        p.address = from;
        Player opponent = p.table == null ? null : p.table.seats[1 - p.seatNo];
        switch (msg.getType()) {
        case QUERY_ROOM:
        case KEEP_ALIVE:
            send(p, reply(msg, MsgType.ROOM_DATA).setRoom(room()));
            break;
        case SELECT_TABLE:
            selectTable(p, msg);
            break;
        case ANSWER_REQUEST_PLAY:
            answerRequestPlay(p, msg);
            break;
        case MOVE_PIECE:
            Table t = p.table;
            // A move sent again after a lost ACK is passed on but recorded once.
            if (msg.getMovePiece().getMoveNo() == t.history.size()) {
                t.history.add(msg.getMovePiece().getMove());
                t.currentSeatNo = 1 - t.currentSeatNo;
                if (msg.getMovePiece().getGameOver()) {
                    t.playing = false;
                }
            }
            if (opponent != null) {
                int no = ++msgno;
                unackedMoves.put(no, new Object[] {p, msg.getMsgno()});
                send(opponent, Msg.newBuilder().setType(MsgType.MOVE_PIECE).setMsgno(no)
                        .setMovePiece(msg.getMovePiece()));
            }
            break;
        case ACK:
            Object[] mover = unackedMoves.remove(msg.getAckno());
            if (mover != null) {
                send((Player) mover[0], Msg.newBuilder().setType(MsgType.ACK).setAckno((Integer) mover[1]));
            }
            break;
        case CHAT:
            if (opponent != null) {
                send(opponent, Msg.newBuilder().setType(MsgType.CHAT).setChatProto(ChatProto.newBuilder()
                        .setChatMsg(msg.getChatProto().getChatMsg()).setChatter(p.nickname)
                        .setChatTime(System.currentTimeMillis())));
            }
            send(p, reply(msg, MsgType.ACK));
            break;
        case NUDGE:
            if (opponent != null) {
                send(opponent, Msg.newBuilder().setType(MsgType.NUDGE));
            }
            send(p, reply(msg, MsgType.ACK));
            break;
        case QUERY_TABLE:
            Msg.Builder data = reply(msg, MsgType.TABLE_DATA).setSeatNo(p.seatNo);
            if (p.table != null) {
                data.setTableId(p.table.id).setPlayTable(playTable(p.table, true));
            }
            send(p, data);
            break;
        case QUIT_GAME:
        case UNSELECT_TABLE:
            leaveTable(p);
            send(p, reply(msg, MsgType.ROOM_DATA).setTableId(-1).setRoom(room()));
            break;
        case LOGOUT:
            leaveTable(p);
            players.remove(p.androidId);
            break;
        default:
            break;
        }
    }

    private void login(Msg msg, SocketAddress from) throws IOException {
        if (msg.getLoginRequest().getVersion() < minVersion) {
            send(from, reply(msg, MsgType.LOGIN).setLoginResponse(LoginResponse.newBuilder().setValid(false)));
            return;
        }
        String id = msg.hasAndroidId() ? msg.getAndroidId() : "android-" + (++assignedIds);
        Player p = players.get(id);
        if (p == null) {
            p = new Player();
            p.androidId = id;
            players.put(id, p);
        } else {
            leaveTable(p);
        }
        p.address = from;
        p.nickname = msg.getLoginRequest().getNickname().trim();
        if (p.nickname.isEmpty()) {
            p.nickname = "Guest" + (++guests);
        }
        System.out.println("login: " + p.nickname + ", location " + msg.getLoginRequest().getLocation()
                + ", locale " + msg.getLoginRequest().getLocale()
                + ", build " + msg.getLoginRequest().getBuildVersion());
        send(from, reply(msg, MsgType.LOGIN).setAndroidId(id).setRoomId(0).setRoom(room())
                .setLoginResponse(LoginResponse.newBuilder().setValid(true).setNickname(p.nickname)));
    }

    private void selectTable(Player p, Msg msg) throws IOException {
        int id = msg.getTableId();
        if (id < 0 || id >= NUM_TABLES) {
            send(p, reply(msg, MsgType.ERROR).setErrMsg("No such table."));
            return;
        }
        Table t = tables[id];
        if (t.isFull()) {
            send(p, reply(msg, MsgType.ERROR).setErrMsg("Table " + (id + 1) + " is full."));
            return;
        }
        leaveTable(p);
        p.table = t;
        p.seatNo = t.seats[0] == null ? 0 : 1;
        t.seats[p.seatNo] = p;
        send(p, reply(msg, MsgType.ROOM_DATA).setTableId(id).setSeatNo(p.seatNo).setRoom(room()));
        sendRoomToOthers(p);
        if (t.isFull()) {
            p.ready = true;
            send(t.seats[1 - p.seatNo], Msg.newBuilder().setType(MsgType.REQUEST_PLAY)
                    .setOpponentName(p.nickname).setRoom(room()));
        }
    }

    private void answerRequestPlay(Player p, Msg msg) throws IOException {
        p.ready = msg.getAcceptPlay();
        Msg.Builder ack = reply(msg, MsgType.ANSWER_REQUEST_PLAY_ACK).setRoom(room());
        send(p, p.table == null ? ack : ack.setTableId(p.table.id));
        Table t = p.table;
        if (t != null && t.isFull() && t.seats[0].ready && t.seats[1].ready) {
            t.seats[0].ready = false;
            t.seats[1].ready = false;
            t.history.clear();
            t.onboard = true;
            t.playing = true;
            t.currentSeatNo = 0;
            for (Player seated : t.seats) {
                send(seated, Msg.newBuilder().setType(MsgType.NEW_GAME).setSeatNo(seated.seatNo)
                        .setTableId(t.id).setRoom(room()).setPlayTable(playTable(t, false)));
            }
        }
    }

    /** Takes p from its seat; an opponent in a game is told that the game is over. */
    private void leaveTable(Player p) throws IOException {
        Table t = p.table;
        if (t == null) {
            return;
        }
        Player opponent = t.seats[1 - p.seatNo];
        t.seats[p.seatNo] = null;
        p.table = null;
        p.seatNo = -1;
        p.ready = false;
        boolean inGame = t.onboard;
        t.onboard = false;
        t.playing = false;
        if (opponent != null) {
            opponent.ready = false;
            if (inGame) {
                send(opponent, Msg.newBuilder().setType(MsgType.QUIT_GAME).setRoom(room()));
            }
        }
        sendRoomToOthers(p);
    }

    private void sendRoomToOthers(Player p) throws IOException {
        for (Player other : players.values()) {
            if (other != p) {
                send(other, Msg.newBuilder().setType(MsgType.ROOM_DATA).setRoom(room()));
            }
        }
    }

    private RoomProto room() {
        RoomProto.Builder room = RoomProto.newBuilder();
        for (Table t : tables) {
            if (t.seats[0] != null || t.seats[1] != null) {
                room.addTables(TableProto.newBuilder().setId(t.id).addAllPlayers(seated(t)));
            }
        }
        return room.build();
    }

    private static List<PlayerProto> seated(Table t) {
        List<PlayerProto> list = new ArrayList<PlayerProto>();
        for (Player p : t.seats) {
            if (p != null) {
                list.add(PlayerProto.newBuilder().setNickname(p.nickname).setTableId(t.id)
                        .setSeatNo(p.seatNo).setReady(p.ready).build());
            }
        }
        return list;
    }

    private static TableProto playTable(Table t, boolean withHistory) {
        TableProto.Builder b = TableProto.newBuilder().setId(t.id).addAllPlayers(seated(t))
                .setStartSeatNo(0).setCurrentSeatNo(t.currentSeatNo)
                .setOnboard(t.isFull()).setPlaying(t.playing);
        return withHistory ? b.addAllHistory(t.history).build() : b.build();
    }

    private static Msg.Builder reply(Msg request, MsgType type) {
        return Msg.newBuilder().setType(type).setAckno(request.getMsgno());
    }

    private void send(Player p, Msg.Builder msg) throws IOException {
        send(p.address, msg);
    }

    private void send(SocketAddress to, Msg.Builder msg) throws IOException {
        byte[] data = msg.build().toByteArray();
        socket.send(new DatagramPacket(data, data.length, to));
    }
}
