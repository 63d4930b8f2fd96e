/*
 * Holds one piece's ID, type, side, board coordinates and alive flag. The copy constructor
 * duplicates every field, so the copy can move or be captured without touching the original.
 */
package com.welvotro.cchess.model;

public class Piece {
	public final int ID;
	public PieceType type;
	public Side side;
	public int x, y;
	public boolean alive;

	public Piece(int id, PieceType type, Side side, int x, int y) {
		this.ID = id;
		this.type = type;
		this.side = side;
		this.x = x;
		this.y = y;
		alive = true;
	}

	// copy from
	public Piece(Piece p) {
		this.ID = p.ID;
		this.type = p.type;
		this.side = p.side;
		this.x = p.x;
		this.y = p.y;
		this.alive = p.alive;
	}

}
