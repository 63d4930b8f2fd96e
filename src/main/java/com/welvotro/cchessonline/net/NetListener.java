/*
 * Callbacks for network events: connection, errors, timeouts, room and table updates, play
 * requests, moves, board state, chat and nudges. It also has a post method that takes a Runnable;
 * the empty listener runs that task immediately.
 */
package com.welvotro.cchessonline.net;

import com.welvotro.cchess.model.Side;
import com.welvotro.cchessonline.model.Table;
import com.welvotro.cchessonline.proto.Proto;

import java.io.IOException;
import java.util.List;

public interface NetListener {
	void onBoardUpdated(List<Proto.MoveProto> moves, Side mySide, Side startSide, Side currentSide);
	void onChat(Proto.ChatProto chat);
	void onConnected();
	void onErrorMsg(String msg);
	void onMovePiece(Proto.MoveProto move);
	void onMsgComplete(Proto.Msg msg);
	void onNetworkError(IOException ex);
	void onNewGame();
	void onQuitGame();
	void onRequestPlay(String opponentName);
	void onRoomUpdated(List<Table> tables);
	void onSelectedTableChanged(int previousTableId, int newTableId);
	void onStalePlayRequest();
	void onTimeout();
	void onObsoleteVersion();
	void onNudge();
	void post(Runnable runnable);
}
