/*
 * No-op implementation of every network callback, so a subclass can override only the events it
 * needs. Every event method has an empty body. post runs the given task at once on the calling
 * thread, with no queuing or thread switch.
 */
package com.welvotro.cchessonline.net;

import com.welvotro.cchess.model.Side;
import com.welvotro.cchessonline.model.Table;
import com.welvotro.cchessonline.proto.Proto;

import java.io.IOException;
import java.util.List;

public class EmptyNetListener implements NetListener {
	public void onBoardUpdated(List<Proto.MoveProto> moves, Side mySide, Side startSide, Side currentSide) {
	}

	public void onChat(Proto.ChatProto chat) {
	}

	public void onConnected() {
	}

	public void onErrorMsg(String msg) {
	}

	public void onMovePiece(Proto.MoveProto move) {
	}

	public void onMsgComplete(Proto.Msg msg) {
	}

	public void onNetworkError(IOException ex) {
	}

	public void onNewGame() {
	}

	public void onQuitGame() {
	}

	public void onRequestPlay(String opponentName) {
	}

	public void onRoomUpdated(List<Table> tables) {
	}

	public void onSelectedTableChanged(int oldTableId, int newTableId) {
	}
	
	public void onStalePlayRequest() {
	}

	public void onTimeout() {
	}

	public void onObsoleteVersion() {
	}
	
	public void onNudge() {
	}

	/**
	 * Runs synchronously. Code that relies on a later or different thread needs an override.
	 */
	public void post(Runnable runnable) {
		runnable.run();
	}
}
