/*
 * Lists the piece kinds, each with an id equal to its declaration position.
 */
package com.welvotro.cchess.model;

public enum PieceType {
	ROOK(0), HORSE(1), CANNON(2), PAWN(3), ELEPHANT(4), GUARD(5), GENERAL(6);
	public int id;
	private PieceType(int value) {
		this.id = value;
	}
}
