/*
 * Records a move as source and target coordinates plus piece2, the captured piece's ID or -1 for
 * none. Equality and hashing use all five fields.
 */
package com.welvotro.cchess.model;

public class Move {
	public int x1, y1, x2, y2, piece2;

	public Move() {
	}

	public Move(int fromx, int fromy, int tox, int toy, int piece2) {
		x1 = fromx;
		y1 = fromy;
		x2 = tox;
		y2 = toy;
		this.piece2 = piece2;
	}

	public void copyfrom(Move m) {
		x1 = m.x1;
		y1 = m.y1;
		x2 = m.x2;
		y2 = m.y2;
		piece2 = m.piece2;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Move)) return false;
		return isSame((Move)o);
	}

	@Override
	public int hashCode() {
		// Adding 1 makes an empty capture (-1) contribute zero.
		return x1 ^ y1 ^ x2 ^ y2 ^ (piece2 + 1);
	}

	public boolean isIdle() {
		// A negative x1 marks a move with no source square.
		return x1 < 0;
	}

	public boolean isSame(Move m) {
		return x1 == m.x1 && y1 == m.y1 && x2 == m.x2 && y2 == m.y2 && piece2 == m.piece2;
	}
}
