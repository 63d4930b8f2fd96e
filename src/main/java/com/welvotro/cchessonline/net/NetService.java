/*
 * Client network operations: connecting, table selection, play requests, moves, chat and settings.
 * Queries return state such as sides, table ids, the opponent's name and the room. Events are
 * reported to a NetListener.
 */
package com.welvotro.cchessonline.net;

import com.welvotro.cchess.model.Side;
import com.welvotro.cchessonline.model.Room;
import com.welvotro.cchessonline.proto.Proto;

public interface NetService {
	/**
	 * Fields declared in an interface are implicitly public, static and final, so these act as
	 * shared constants for implementers and callers.
	 */
	public String DEFAULT_SERVER_ADDR = "server.example";
	public int DEFAULT_SERVER_PORT = 6601;

	void connect(String host, int port);
	
	void answerRequestPlay(boolean answer);
	void chat(String txt);
	void setDefaultTimeout(long timeout);
	void disconnect();
	Side getCurrentSide();
	int getCurrentTableId();
	Side getMySide();
	String getNickname();
	CharSequence getOpponentName();
	Room getRoom();
	Side getStartSide();
	int getTableId();
	boolean isConnected();
	boolean isPlaying();
	void movePiece(Proto.MoveProto move, boolean gameOver);
	void queryPlayTable();
	void queryRoom();
	void quitGame();
	void selectTable(int tableId);
	void unselectTable(int tableId);
	/**
	 * Registers the single listener that receives this service's events.
	 */
	void setNetListener(NetListener listener);
	void setNickname(String nickname);
	void setLocale(String locale);
	void setLocation(String location);
	void setBuildVersion(String versionName);
	void setDefaultMaxTrans(int maxTrans);
	void setAndroidId(String androidId);
	void nudge();
}
