/*
 * Two-seat table whose seats are rebuilt from a protocol message. It reports occupancy and a short
 * text label built from the seated players' nicknames.
 */
package com.welvotro.cchessonline.model;

import com.welvotro.cchessonline.proto.Proto;
import com.welvotro.util.Pre;

public class Table {
	public final int id;
	public Player[] players;
	
	public Table(int id) {
		this.id = id;
		this.players = new Player[2];
	}

	/**
	 * The label is empty for no players, one nickname for one player whichever seat they hold, or
	 * "first : second" in seat order for two.
	 */
	public String getStatus() {
		int size = size();
		if (size == 0) {
			return "";
		} else if (size == 1) {
			return (players[0] != null ? players[0] : players[1]).nickname;
		} else {
			return new StringBuilder().append(players[0].nickname)
				.append(" : ").append(players[1].nickname).toString();
		}
	}
	
	public boolean isEmpty() {
		return size() == 0;
	}
	
	public boolean isFull() {
		return size() == 2;
	}
	
	// Replaces the seated players with those of the proto; returns true if the occupied seats changed.
	public boolean mergeWithProto(Proto.TableProto tableProto) {
		// Bit i is set when seat i was occupied, so 1 means seat 0 only, 2 seat 1 only and 3 both.
		// All seats are cleared in the same pass.
		int previousPlayers = 0;
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null)
				previousPlayers |= 1 << i;
			players[i] = null;
		}
		
		int newPlayers = 0;
		// A null proto leaves both seats empty, so the result is true whenever anyone was seated
		// before.
		if (tableProto != null) {
			for (Proto.PlayerProto playerProto : tableProto.getPlayersList()) {
				// The seat number must be present and be 0 or 1 before it is used as an array
				// index.
				Pre.check(playerProto.hasSeatNo() && playerProto.getSeatNo() >= 0
						&& playerProto.getSeatNo() < players.length);
				int seatNo = playerProto.getSeatNo();
				players[seatNo] = Player.fromProto(playerProto);
				newPlayers |= 1 << seatNo;
			}
		}
		// Comparing masks catches moves, not just count changes: seat 0 before (1) and seat 1
		// after (2) returns true. A repeated seat number overwrites the earlier player but leaves
		// the mask unchanged.
		return previousPlayers != newPlayers;
	}
	
	public int size() {
		int sz = 0;
		if (players[0] != null)
			sz++;
		if (players[1] != null)
			sz++;
		return sz;
	}
}
