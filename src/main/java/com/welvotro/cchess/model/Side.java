/*
 * Names the two sides, and toggle returns the opponent of either one.
 */
package com.welvotro.cchess.model;

public enum Side {
	RED, BLACK;

	public Side toggle() {
		return this == RED ? BLACK : RED;
	}
}
