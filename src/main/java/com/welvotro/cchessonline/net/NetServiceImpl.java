/*
 * Client side of an online two-seat board game, talking to a game server through a retransmitting
 * UDP message dispatcher. Each public request method builds a protobuf Msg with createRequest and
 * sends it through the dispatcher with a DefaultMsgCallback. Server pushes arrive through
 * onReceive, and responses arrive through the callback. When a listener is set, both are posted to
 * the listener's thread and then routed by receiveMsg or a handler into shared state: room, table,
 * seat, sides and move history. connect must be called first, and its LOGIN response must arrive
 * before other requests go out, because those requests check connected and need an androidId.
 * Moves are numbered by the size of the local history on both the sending and receiving side,
 * which keeps the two players' histories in step.
 */
package com.welvotro.cchessonline.net;

import com.welvotro.cchess.model.Side;
import com.welvotro.cchessonline.model.Room;
import com.welvotro.cchessonline.model.Table;
import com.welvotro.cchessonline.proto.Proto.ChatProto;
import com.welvotro.cchessonline.proto.Proto.LoginRequest;
import com.welvotro.cchessonline.proto.Proto.LoginResponse;
import com.welvotro.cchessonline.proto.Proto.MoveProto;
import com.welvotro.cchessonline.proto.Proto.MovePiece;
import com.welvotro.cchessonline.proto.Proto.Msg;
import com.welvotro.cchessonline.proto.Proto.MsgType;
import com.welvotro.cchessonline.proto.Proto.PlayerProto;
import com.welvotro.cchessonline.proto.Proto.TableProto;
import com.welvotro.net.udp.MsgCallback;
import com.welvotro.net.udp.MsgSink;
import com.welvotro.net.udp.RetransMsgDispatcher;
import com.welvotro.util.Pre;
import com.welvotro.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class NetServiceImpl implements NetService, MsgSink{
  private static final boolean DEBUG = false;
  
  /**
   * Delay in milliseconds before the first keep-alive and between later ones, scheduled once a
   * login succeeds.
   */
  private static final long KEEP_ALIVE_INTERVAL = 180000L;  // 3 minutes
  
  /**
   * chat() accepts only messages shorter than this, so a 1024-character message already fails the
   * check.
   */
  private static final int MAX_CHAT_LENGTH = 1024;
  /**
   * The transmission limit and timeout below are passed for MOVE_PIECE messages in place of the
   * dispatcher defaults.
   */
  private static final int MOVE_PIECE_MAX_TRANS = 3;
  private static final long MOVE_PIECE_TIMEOUT = 15000L;
  /**
   * Sent in every LoginRequest; a response with valid set to false triggers onObsoleteVersion.
   */
  private static final int PROTO_VERSION = 4;
  
  private RetransMsgDispatcher msgDispatcher;
  private Thread udpThread;

  private NetListener netListener;
  // state
  private volatile boolean connected;
  /**
   * May start empty; the server's value is adopted on the first successful login.
   */
  private String androidId;
  /**
   * Reset to 0 on each connect, and incremented before each use, so the first request of a session
   * carries msgno 1.
   */
  private AtomicInteger msgno;
  /**
   * The ids below use -1 to mean none selected.
   */
  private int roomId;
  private Room room;
  private int tableId;
  private int seatNo;
  private String nickname;
  private String opponentName;
  private Side mySide;
  private Side startSide;
  private Side currentSide;
  /**
   * onboard can stay true after playing turns false, for example after a game-over move, so
   * quitGame still works.
   */
  private boolean onboard;  // on board (game starts or not)
  private boolean playing;

  /**
   * Highest ackno already applied by updateRoomData; it is reset to 0 on connect.
   */
  private int lastUpdateRoomAckno;
  /**
   * Copied into the dispatcher only inside connect, so changing these takes effect at the next
   * connect.
   */
  private long defaultTimeout;
  private int defaultMaxTrans;
  /**
   * Index equals move number; moves are sent and accepted only when their number equals the
   * current size.
   */
  private Vector<MoveProto> history;
  // requests contextual data
  private String location;
  private String locale;
  private String buildVersion;
  
  public NetServiceImpl() {
    this.msgDispatcher = null;
    this.udpThread = null;
    this.netListener = null;
    // state
    this.connected = false;
    this.androidId = null;
    this.msgno = new AtomicInteger(0);
    this.roomId = -1;
    this.room = new Room();
    this.tableId = -1;
    this.seatNo = -1;
    // Sent as the nickname at login until the server returns another one.
    this.nickname = "Guest";
    this.opponentName = null;
    this.mySide = Side.RED;
    this.startSide = Side.RED;
    this.currentSide = Side.RED;
    this.onboard = false;
    this.playing = false;
    this.lastUpdateRoomAckno = 0;
    this.defaultTimeout = 30000;
    this.defaultMaxTrans = 1;
    this.history = new Vector<MoveProto>();
    this.location = null;
    this.locale = null;
    this.buildVersion = null;
  }
  
  /* 
   * Disconnect from server.
   */
  private void close() {
    // The dispatcher is closed only while its thread runs; the join waits at most 200 ms so
    // callers are not blocked for long. Nulling both fields makes connect build fresh ones, and
    // connected is cleared either way.
    if (udpThread != null && udpThread.isAlive()) {
      msgDispatcher.close();
      try {
        udpThread.join(200);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      udpThread = null;
      msgDispatcher = null;
    }
    this.connected = false;
  } 
  
  /**
   * Every request type except LOGIN requires a non-empty androidId, because a first LOGIN may go
   * out before the server has assigned one.
   */
  private Msg.Builder createRequest(MsgType msgType) {
    Msg.Builder builder = Msg.newBuilder();
    builder.setType(msgType);
    if (!StringUtil.isEmpty(androidId)) {
      builder.setAndroidId(androidId);
    }
    if (msgType != MsgType.LOGIN) {
      Pre.check(!StringUtil.isEmpty(androidId));
    }
    builder.setMsgno(msgno.incrementAndGet());
    return builder;
  }
  
  /**
   * A response echoes the peer's msgno as its ackno and carries no msgno of its own, so it gets no
   * ACK in return.
   */
  private Msg.Builder createResponse(MsgType msgType, int ackno) {
    Msg.Builder builder = Msg.newBuilder();
    builder.setType(msgType);
    builder.setAckno(ackno);
    Pre.check(androidId != null);
    builder.setAndroidId(androidId);
    return builder;
  }
  
  private void onAnswerRequestPlayAck(Msg msg) {
    updateRoomData(msg);
    // The play request is treated as stale if no table is selected or the selected table is no
    // longer full after the room update.
    if (tableId < 0 || !room.getTable(tableId).isFull()) {
      if (netListener != null) {
        netListener.onStalePlayRequest();
      }
    }
  }
  
  private void onLoginResponse(Msg msg) {
    Pre.check(msg.hasLoginResponse());
    LoginResponse r = msg.getLoginResponse();
    // A response without the valid field counts as a successful login.
    if (r.hasValid() && !r.getValid()) {
      // user has obsolete version
      if (netListener != null) {
        netListener.onObsoleteVersion();
      }
    } else {
      // A locally set id is kept; the server's id is taken only when none is set.
      if (StringUtil.isEmpty(androidId) && msg.hasAndroidId()) {
        androidId = msg.getAndroidId();
      }
      if (r.hasNickname()) {
        nickname = r.getNickname();
      }
      // successfully logged in, enable keep-alive message
      connected = true;
      msgDispatcher.getTimer().schedule(new KeepAliveTask(), KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL);
      // update room data
      updateRoomData(msg);
      if (netListener != null) {
        netListener.onConnected();
      }
    }
  }
  
  // chess piece moved
  private void onMovePiece(Msg msg) {
    Pre.check(msg.hasMovePiece());
    MovePiece mp = msg.getMovePiece();
    // The move number must equal the count of moves already recorded. For example, with 4 moves in
    // history only moveNo 4 is accepted. A move already recorded is sent again when its ACK was
    // lost, so it is acknowledged again but not recorded. Any other move is reported as stale.
    int moveNo = mp.getMoveNo();
    if (moveNo >= 0 && moveNo < history.size() && mp.getMove().equals(history.get(moveNo))) {
      if (msg.hasMsgno()) {
        msgDispatcher.sendOnly(createResponse(MsgType.ACK, msg.getMsgno()).build());
      }
    } else if (moveNo != history.size()) {
      // Not the desired move.
      if (netListener != null) {
        netListener.onErrorMsg("Stale state.");
      }
    } else {
      // record move
      history.add(mp.getMove());
      // notify chess board
      if (netListener != null) {
        netListener.onMovePiece(mp.getMove());
      }
      // Only playing is cleared, so further moves are refused while onboard still allows quitting.
      if (mp.hasGameOver() && mp.getGameOver()) {
        playing = false;
      }
      // acknowledge
      if (msg.hasMsgno()) {
        Msg.Builder ack = createResponse(MsgType.ACK, msg.getMsgno());
        msgDispatcher.sendOnly(ack.build());
      }
    }
  }
  
  private void onNewGame(Msg msg) {
    // Seat 0 plays RED and seat 1 plays BLACK; for example seatNo 1 gives opponent seat 0 and
    // mySide BLACK.
    Pre.check(msg.hasPlayTable() && msg.hasSeatNo() && msg.getSeatNo() >= 0);
    this.seatNo = msg.getSeatNo();
    TableProto tp = msg.getPlayTable();
    Pre.check(tp.getPlayersCount() == 2);
    // opponent
    int opponentSeatNo = 1 - seatNo;
    for (PlayerProto p : tp.getPlayersList()) {
      if (p.getSeatNo() == opponentSeatNo) {
        opponentName = p.getNickname();
        break;
      }
    }
    // side
    this.mySide = seatNo==0? Side.RED : Side.BLACK;
    Pre.check(tp.hasStartSeatNo() && tp.getStartSeatNo() >= 0);
    this.startSide = tp.getStartSeatNo() == 0? Side.RED : Side.BLACK;
    Pre.check(tp.hasCurrentSeatNo() && tp.getCurrentSeatNo() >= 0);
    this.currentSide = tp.getCurrentSeatNo() == 0? Side.RED : Side.BLACK;
    this.onboard = true;
    this.playing = true;
    // History is cleared before the listener is told, so a new game always starts numbering moves
    // at 0.
    history.clear();
    updateRoomData(msg);
    if (netListener != null) {
      netListener.onNewGame();
    }
  }

  private void onQuitGame(Msg msg) {    
    this.onboard = false;
    this.playing = false;
    updateRoomData(msg);
    if (netListener != null) {
      netListener.onQuitGame();
    }
  }
  
  private void onRequestPlay(Msg msg) {
    Pre.check(msg.hasOpponentName());
    updateRoomData(msg);
    if (netListener != null) {
      netListener.onRequestPlay(msg.getOpponentName());
    }
  }

  /**
   * Routes server messages to their handlers; types that only the client sends, such as LOGIN or
   * KEEP_ALIVE, are ignored here.
   */
  private void receiveMsg(Msg msg) {
    MsgType msgType = msg.getType();
    switch (msgType) {
    case ERROR:
      if (netListener != null) {
        String errMsg = msg.hasErrMsg()? msg.getErrMsg() : "Error";
        netListener.onErrorMsg(errMsg);
      }
      break;
    case ROOM_DATA:
      updateRoomData(msg);
      break;
    case CHAT:
      if (netListener != null) {
        netListener.onChat(msg.getChatProto());
      }
      break;
    case TABLE_DATA:
      updatePlayTable(msg);
      break;
    case REQUEST_PLAY:
      onRequestPlay(msg);
      break;
    case ANSWER_REQUEST_PLAY_ACK:
      onAnswerRequestPlayAck(msg);
      break;
    case NEW_GAME:
      onNewGame(msg);
      break;
    case NUDGE:
      if (netListener != null) {
        netListener.onNudge();
      }
      break;
    case MOVE_PIECE:
      onMovePiece(msg);
      break;
    case QUIT_GAME:
      onQuitGame(msg);
      break;
    case LOGIN:
    case QUERY_ROOM:
    case QUERY_TABLE:
    case SELECT_TABLE:
    case UNSELECT_TABLE:
    case KEEP_ALIVE:
    case ACK:
    case LOGOUT:
    default:
      // Nothing.
      break;
    }
  }
  
  private void sendRequest(Msg msg, MsgCallback callback) {
    // Uses the dispatcher's default timeout and transmission limit set in connect.
    msgDispatcher.send(msg, callback);
  }

  // update play table
  private void updatePlayTable(Msg msg) {
    // A table snapshot either restores an ongoing game or, when onboard is false or missing,
    // clears all game state.
    if (msg.hasPlayTable()) {
      TableProto tp = msg.getPlayTable();
      if (tp.hasOnboard() && tp.getOnboard()) {
        onboard = true;
        // update game data based on current playing situation
        Pre.check(msg.hasSeatNo() && msg.getSeatNo() >= 0);
        this.seatNo = msg.getSeatNo();
        this.playing = tp.hasPlaying() && tp.getPlaying();
        // players
        Pre.check(tp.getPlayersCount() == 2);
        int opponentSeatNo = 1 - seatNo;
        for (PlayerProto p : tp.getPlayersList()) {
          if (p.getSeatNo() == seatNo) {
            // The local nickname is filled from the snapshot only when none is set.
            if (nickname == null && p.hasNickname()) {
              nickname = p.getNickname();
            }
          } else if (p.getSeatNo() == opponentSeatNo) {
            opponentName = p.getNickname();
          }
        }
        // sides
        mySide = seatNo == 0 ? Side.RED : Side.BLACK;
        // start side and current side
        if (tp.hasStartSeatNo()) {
          startSide = tp.getStartSeatNo() == 0? Side.RED : Side.BLACK;
        }
        if (tp.hasCurrentSeatNo()) {
          currentSide = tp.getCurrentSeatNo() == 0? Side.RED : Side.BLACK;
        }
        // board
        this.history.clear();
        for (MoveProto move : tp.getHistoryList()) {
          this.history.add(move);
        }
        if (netListener != null) {
          netListener.onBoardUpdated(this.history, mySide, startSide, currentSide);
        }
      } else {
        // off board
        onboard = false;
        playing = false;
        // Sides become null here, so getMySide and getCurrentSide return null until the next game
        // or snapshot.
        currentSide = null;
        mySide = null;
        history.clear();
        updateRoomData(msg);
        Pre.check(tableId < 0 && seatNo < 0);
        if (netListener != null) {
          netListener.onQuitGame();
        }
      }
    }
  }
  
  private void updateRoomData(Msg msg) {
    // Responses carry an ackno and are applied in order; pushes without one are always applied.
    // For example, with lastUpdateRoomAckno 7, acknos 5 and 7 are dropped while 8 is applied and
    // stored.
    if (msg.hasAckno()) {
      // Do not update stale state.
      if (msg.getAckno() <= lastUpdateRoomAckno) {
        return;
      }
      lastUpdateRoomAckno = msg.getAckno();
    }
    if (msg.hasRoomId()) {
      this.roomId = msg.getRoomId();
    }
    List<Table> changedTables = new ArrayList<Table>();
    if (msg.hasRoom()) {
      // Sized to the local room: protos with ids outside 0 to size-1 are dropped, and tables with
      // no proto get null passed to mergeWithProto.
      TableProto[] tables = new TableProto[room.size()];
      for (TableProto t : msg.getRoom().getTablesList()) {
        int id = t.getId();
        if (id >= 0 && id < tables.length) {
          tables[id] = t;
        }
      }
      for (int i = 0; i < tables.length; ++i) {
        Table t = room.getTable(i);
        // Only tables for which mergeWithProto reports a change are passed to onRoomUpdated.
        if (t.mergeWithProto(tables[i])) {
          changedTables.add(t);
        }
      }
    }
    int oldTable = tableId;
    boolean tableChanged = false;
    // The listener gets both the old and the new id, and only when the id really differs.
    if (msg.hasTableId() && tableId != msg.getTableId()) {
      this.tableId = msg.getTableId();
      tableChanged = true;
    }
    if (msg.hasSeatNo()) {
      // A seat number is only accepted once a table is selected.
      Pre.check(tableId >= 0);
      this.seatNo = msg.getSeatNo();
    }
    if (netListener != null) {
      if (msg.hasRoom()) {
        netListener.onRoomUpdated(changedTables);
      }
      if (tableChanged) {
        netListener.onSelectedTableChanged(oldTable, tableId);
      }
    }
  }
  
  /* Interface of NetService */
  
  @Override
  public void answerRequestPlay(boolean acceptPlay) {
    // Without a connection the answer is silently dropped.
    if (connected) {
      Msg.Builder builder = createRequest(MsgType.ANSWER_REQUEST_PLAY);
      builder.setAcceptPlay(acceptPlay);
      sendRequest(builder.build(), new DefaultMsgCallback() {
        
        @Override
        public void receive(Msg resp) {
          receiveMsg(resp);
        }
      });
    }
  }

  @Override
  public void chat(String chatMsg) {
    // The length check runs before the connection check, so an over-long message fails even when
    // offline.
    Pre.check(chatMsg.length() < MAX_CHAT_LENGTH, "Message too long.");
    // Chat is sent only while a game is being played.
    if (connected && playing) {
      Msg.Builder builder = createRequest(MsgType.CHAT);
      ChatProto.Builder chatBuilder = ChatProto.newBuilder().setChatMsg(chatMsg);
      builder.setChatProto(chatBuilder);
      sendRequest(builder.build(), new DefaultMsgCallback() {
        @Override
        public void receive(Msg resp) {
          receiveMsg(resp);
        }
      });
    }
  }

  @Override
  public void connect(String server, int port) {
    // Disconnect from current server if has one.
    close();
    try {
      this.msgDispatcher = new RetransMsgDispatcher(this);
      msgDispatcher.config(server, port);
      msgDispatcher.setDefaultTimeout(defaultTimeout);
      msgDispatcher.setDefaultMaxTrans(defaultMaxTrans);
      this.udpThread = new Thread(msgDispatcher);
      udpThread.start();
    } catch (IOException e) {
      // On a setup failure the listener is told and no login is sent.
      if (netListener != null) {
        netListener.onNetworkError(e);
      }
      return;
    }
    // now connect to server
    msgno.set(0);
    lastUpdateRoomAckno = 0;
    Msg.Builder mb = createRequest(MsgType.LOGIN);
    LoginRequest.Builder lr = LoginRequest.newBuilder();
    lr.setVersion(PROTO_VERSION);
    if (nickname != null) {
      lr.setNickname(nickname);
    }
    if (location != null) {
      lr.setLocation(location);
    }
    if (locale != null) {
      lr.setLocale(locale);
    }
    if (buildVersion != null) {
      lr.setBuildVersion(buildVersion);
    }
    mb.setLoginRequest(lr.build());
    sendRequest(mb.build(), new DefaultMsgCallback() {
      @Override
      public void receive(Msg resp) {
        onLoginResponse(resp);
      }
    });
  }
  
  @Override
  public void disconnect() {
    // LOGOUT goes out with sendOnly, with no callback, before the dispatcher is closed.
    if (connected) {
      Msg.Builder mb = createRequest(MsgType.LOGOUT);
      msgDispatcher.sendOnly(mb.build());
    }
    this.connected = false;
    close();
  }

  @Override
  public void finalize() {
    // Disconnect from server if it has one.
    close();
  }

  @Override
  public Side getCurrentSide() {
    return currentSide;
  }

  @Override
  public int getCurrentTableId() {
    return tableId;
  }

  @Override
  public Side getMySide() {
    return mySide;
  }

  @Override
  public String getNickname() {
    return nickname;
  }

  @Override
  public CharSequence getOpponentName() {
    return opponentName;
  }

  @Override
  public Room getRoom() {
    return room;
  }

  @Override
  public Side getStartSide() {
    return startSide;
  }

  @Override
  public int getTableId() {
    return tableId;
  }

  @Override
  public boolean isConnected() {
    return connected;
  }
  
  @Override
  public boolean isPlaying() {
    return playing;
  }
  
  /**
   * The move is recorded locally before any ACK; moveNo is the size before adding, so with 4 moves
   * recorded it is sent as 4 and history grows to 5, matching the check in onMovePiece.
   */
  @Override
  public void movePiece(MoveProto move, boolean gameOver) {
    if (connected && playing) {
      Pre.check(onboard);   // can only move piece on board
      if (gameOver) {
        playing = false;
      }
      Msg.Builder mb = createRequest(MsgType.MOVE_PIECE);
      MovePiece.Builder mp = MovePiece.newBuilder();
      mp.setMove(move);
      mp.setMoveNo(history.size());
      history.add(move);
      if (gameOver) {
        mp.setGameOver(gameOver);
      }
      mb.setMovePiece(mp.build());
      
      // Use reliable delivery instead of request-response pattern.
      // When move is received by opponent, a ACK message will be received.
      // If ACK message is not received for a fixed period of time, moving piece is retransmitted.
      DefaultMsgCallback c = new DefaultMsgCallback() {
        @Override
        public void receive(Msg resp) {
        }
      };
      msgDispatcher.send(mb.build(), c, MOVE_PIECE_TIMEOUT, MOVE_PIECE_MAX_TRANS);
    }
  }
  
  @Override
  public void nudge() {
    // A nudge needs a selected table.
    if (connected && tableId >= 0) {
      sendRequest(createRequest(MsgType.NUDGE).build(), new DefaultMsgCallback() {
        @Override
        public void receive(Msg resp) {
          receiveMsg(resp);
        }
      });
    }
  }

  @Override
  public void onMsgComplete(Msg msg) {
    // Forwarded on the calling thread, without posting.
    if (netListener != null) {
      netListener.onMsgComplete(msg);
    }
  }
  
  @Override
  public void onNetworkError(final IOException ex) {
    if (netListener != null) {
      Runnable r = new Runnable() {
        @Override
        public void run() {
          netListener.onNetworkError(ex);
        }
      };
      netListener.post(r);
    }
  }
  
  @Override
  public void onReceive(final Msg msg) {
    // With a listener, handling is posted so state changes and callbacks run on the listener's
    // thread; without one, the message is handled inline on the dispatcher's thread.
    if (netListener != null) {
      Runnable r = new Runnable() {
        @Override
        public void run() {
          receiveMsg(msg);
        }
      };
      netListener.post(r);
    } else {
      receiveMsg(msg);
    }
  }
  
  @Override
  public void queryPlayTable() {
    // A table snapshot is requested only while seated in a game.
    if (connected && tableId >= 0 && onboard) {
      Msg.Builder mb = createRequest(MsgType.QUERY_TABLE);
      mb.setTableId(tableId);
      sendRequest(mb.build(), new DefaultMsgCallback() {
        @Override
        public void receive(Msg resp) {
          updatePlayTable(resp);
        }
      });
    }
  }
  
  @Override
  public void queryRoom() {
    if (connected) {
      sendRequest(createRequest(MsgType.QUERY_ROOM).build(), new DefaultMsgCallback() {
        @Override
        public void receive(Msg resp) {
          updateRoomData(resp);
        }
      });
    }
  }
  
  @Override
  public void quitGame() {
    if (connected && onboard) {
      // Local flags are cleared before the request is sent, so movePiece and chat stop at once.
      this.onboard = false;
      this.playing = false;
      sendRequest(createRequest(MsgType.QUIT_GAME).build(), new DefaultMsgCallback() {
        @Override
        public void receive(Msg resp) {
          updateRoomData(resp);
        }
      });
    }
  }
  
  @Override
  public void selectTable(int tableId) {
    if (connected) {
      Msg.Builder mb = createRequest(MsgType.SELECT_TABLE);
      mb.setTableId(tableId);
      sendRequest(mb.build(), new DefaultMsgCallback() {
        @Override
        public void receive(Msg resp) {
          receiveMsg(resp);
        }
      });
    }
  }
  
  @Override 
  public void setAndroidId(String androidId) {
    this.androidId = androidId;
  }
  
  @Override
  public void setBuildVersion(String version) {
    this.buildVersion = version;
  }
  
  @Override
  public void setDefaultMaxTrans(int defaultMaxTrans) {
    this.defaultMaxTrans = defaultMaxTrans;
  }

  @Override
  public void setDefaultTimeout(long timeout) {
    this.defaultTimeout = timeout;
  }
  
  @Override
  public void setLocale(String locale) {
    this.locale = locale;
  }
  
  @Override
  public void setLocation(String location) {
    this.location = location;
  }
  
  @Override
  public void setNetListener(NetListener netListener) {
    this.netListener = netListener;
  }

  @Override
  public void setNickname(String nickname) {
    this.nickname = nickname;
  }
  
  @Override
  public void unselectTable(int tableId) {
    // Only the currently selected table can be unselected; other ids are ignored.
    if (connected && this.tableId == tableId) {
      Msg.Builder mb = createRequest(MsgType.UNSELECT_TABLE);
      mb.setTableId(this.tableId);
      sendRequest(mb.build(), new DefaultMsgCallback() {
        @Override
        public void receive(Msg resp) {
          updateRoomData(resp);
        }
      });
    }
  }
  
  /**
   * Runs on the dispatcher's timer thread; each keep-alive goes out once and its response
   * refreshes room data.
   */
  private class KeepAliveTask extends TimerTask {
    @Override
    public void run() {
      if (connected) {
        Msg.Builder mb = createRequest(MsgType.KEEP_ALIVE);
        // send only once
        msgDispatcher.sendOnce(mb.build(), new DefaultMsgCallback() {
          @Override
          public void onTimeout() {
            // no need to do anything
          }
          
          @Override
          public void receive(Msg resp) {
            updateRoomData(resp);
          }
        });        
      }
    }    
  }
  
  /**
   * Callback base that runs the subclass's receive on the listener's thread through post, followed
   * by onMsgComplete; without a listener, only receive runs, inline.
   */
  private abstract class DefaultMsgCallback implements MsgCallback {
    
    @Override
    public void onResponse(final Msg resp) {
      assert resp.hasAckno();
      if (netListener != null) {
        Runnable r = new Runnable() {
          @Override
          public void run() {
            DefaultMsgCallback.this.receive(resp);
            netListener.onMsgComplete(resp);
          }
        };
        netListener.post(r);
      } else {
        receive(resp);
      }
    }
    
    @Override
    public void onTimeout() {
        // A timeout only notifies the listener and changes no local state.
        if (netListener != null) {
          Runnable r = new Runnable() {
            @Override
            public void run() {
              netListener.onTimeout();
            }
          };
          netListener.post(r);
        }
    }
    
    /**
     * Each request decides here how its response is applied: through receiveMsg, updateRoomData,
     * updatePlayTable or the login handler.
     */
    public abstract void receive(Msg resp);
  }
}
