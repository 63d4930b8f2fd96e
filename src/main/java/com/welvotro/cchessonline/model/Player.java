/*
 * Client-side copy of one seated player. It is filled from a protocol message, and any field the
 * message omits keeps its default.
 */
package com.welvotro.cchessonline.model;

import com.welvotro.cchessonline.proto.Proto;

public class Player {
	public String nickname;
	public int tableId = -1;
	public int seatNo = -1;
	public boolean ready = false;
	
	/**
	 * Each field is copied only when the proto has it. An empty proto gives a null nickname, table
	 * and seat of -1, and not ready.
	 */
	public static Player fromProto(Proto.PlayerProto proto) {
		Player player = new Player();
		if (proto.hasNickname()) 
			player.nickname = proto.getNickname();
		if (proto.hasTableId()) 
			player.tableId = proto.getTableId();
		if (proto.hasSeatNo()) 
			player.seatNo = proto.getSeatNo();
		if (proto.hasReady())
			player.ready = proto.getReady();
		return player;
	}
}
