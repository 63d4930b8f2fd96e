/*
 * Generates xiangqi moves on a board indexed board[x][y], where red holds the low half (y 0 to 4)
 * and black the high half. Each public entry point clears one shared list and routes each piece
 * through genMoves to a per-type generator. The generators append Move records through the genMove
 * helpers. The returned list is that same instance, so each later call empties and refills any
 * list a caller got earlier.
 */
package com.welvotro.cchess.model;

import com.welvotro.cchess.repetition.CheckRepetition;

import java.util.ArrayList;
import java.util.List;

public class GenValidMoves {
	/**
	 * Each row is {dx, dy, legDx, legDy}: the jump plus the orthogonal square the horse must pass.
	 * For example, {2,1,1,0} from (2,3) lands on (4,4) unless (3,3) is occupied.
	 */
	private static final int HORSE_OFFSETS[][] = {
		{2,1,1,0}, {1,2,0,1}, {-1,2,0,1}, {-2,1,-1,0},
		{-2,-1,-1,0}, {-1,-2,0,-1}, {1,-2,0,-1}, {2,-1,1,0}
	};
	/**
	 * Rows are {dx, dy, eyeDx, eyeDy}, where the eye is the diagonal midpoint that must be empty.
	 */
	private static final int ELEPHANT_OFFSETS[][] = {
		{2,2,1,1}, {-2,2,-1,1}, {-2,-2,-1,-1}, {2,-2,1,-1}
	};
	private static final int GENERAL_OFFSETS[][] = {
		{1,0}, {-1,0}, {0,1}, {0,-1}
	};
	/**
	 * Reused by every generator call, emptied at the start of each public method, and excluded
	 * from serialization.
	 */
	private transient List<Move> moves = new ArrayList<Move>();

	private void genCannonMoves(Piece board[][], Piece me) {
		Piece p;
		// right side
		for (int i = me.x + 1, skip = 1; i < Board.WIDTH; i++) {
			p = board[i][me.y];
			if (skip != 0) {
				if (p == null) {
					genMove(me, p, i, me.y);
				} else {
					skip = 0;
				}
			} else if (p != null) {
				if (p.side != me.side) {
					genMove(me, p, i, me.y);
				}
				break;
			}
		}
		// left side
		for (int i = me.x - 1, skip = 1; i >= 0; i--) {
			p = board[i][me.y];
			if (skip != 0) {
				if (p == null) {
					genMove(me, p, i, me.y);
				} else {
					skip = 0;
				}
			} else if (p != null) {
				if (p.side != me.side) {
					genMove(me, p, i, me.y);
				}
				break;
			}
		}
		// upper side
		for (int i = me.y + 1, skip = 1; i < Board.HEIGHT; i++) {
			p = board[me.x][i];
			if (skip != 0) {
				if (p == null) {
					genMove(me, p, me.x, i);
				} else {
					skip = 0;
				}
			} else if (p != null) {
				if (p.side != me.side) {
					genMove(me, p, me.x, i);
				}
				break;
			}
		}
		// lower side
		for (int i = me.y - 1, skip = 1; i >= 0; i--) {
			p = board[me.x][i];
			if (skip != 0) {
				if (p == null) {
					genMove(me, p, me.x, i);
				} else {
					skip = 0;
				}
			} else if (p != null) {
				if (p.side != me.side) {
					genMove(me, p, me.x, i);
				}
				break;
			}
		}
	}

	private void genElephantMoves(Piece board[][], Piece me) {
		for (int i = 0; i < ELEPHANT_OFFSETS.length; i++) {
			int x = me.x + ELEPHANT_OFFSETS[i][0];
			if (x < 0 || x > Board.MAX_X) {
				continue;
			}
			int y = me.y + ELEPHANT_OFFSETS[i][1];
			// Confining y to the piece's own half keeps the elephant from crossing the river.
			if (me.side == Side.RED) {
				if (y < 0 || y > 4) {
					continue;
				}
			} else {
				if (y < 5 || y > 9) {
					continue;
				}
			}
			// The eye lies between two in-bounds squares, so this index needs no range check of
			// its own.
			if (board[me.x + ELEPHANT_OFFSETS[i][2]][me.y + ELEPHANT_OFFSETS[i][3]] == null) {
				genMove(me, x, y, board);
			}
		}
	}

	/**
	 * Facing opposingGeneral on an open file yields a move that captures it.
	 */
	private void genGeneralMoves(Piece board[][], Piece me, Piece opposingGeneral) {
		for (int i = 0; i < GENERAL_OFFSETS.length; i++) {
			int x = me.x + GENERAL_OFFSETS[i][0];
			// The palace spans x 3 to 5, and y 0 to 2 for red or 7 to 9 for black.
			if (x < 3 || x > 5) {
				continue;
			}
			int y = me.y + GENERAL_OFFSETS[i][1];
			if (me.side == Side.RED) {
				if (y < 0 || y > 2) {
					continue;
				}
			} else {
				if (y < 7 || y > 9) {
					continue;
				}
			}
			genMove(me, x, y, board);
		}
		// On a shared file with only empty squares between, the general may capture the other
		// general directly. genMoves picks that general from the opposite side, so the asserting
		// genMove overload fits.
		if (me.x == opposingGeneral.x) {
			boolean conquer = true;
			for (int i = Math.min(me.y, opposingGeneral.y) + 1; i < Math.max(me.y, opposingGeneral.y); i++) {
				if (board[me.x][i] != null) {
					conquer = false;
					break;
				}
			}
			if (conquer) {
				genMove(me, opposingGeneral, opposingGeneral.x, opposingGeneral.y);
			}
		}
	}

	private void genGuardMoves(Piece board[][], Piece me) {
		// Relies on guards standing only on palace points. Any guard off x=4 sits on a corner
		// whose one move is the centre, (4,1) for red or (4,8) for black. From the centre, all
		// four diagonals stay inside the palace, so no bounds check is needed.
		if (me.x != 4) {
			// 4 or 6
			genMove(me, 4, (me.side == Side.RED ? 1 : 8), board);
		} else {
			// 5
			genMove(me, me.x + 1, me.y + 1, board);
			genMove(me, me.x + 1, me.y - 1, board);
			genMove(me, me.x - 1, me.y + 1, board);
			genMove(me, me.x - 1, me.y - 1, board);
		}
	}

	private void genHorseMoves(Piece board[][], Piece me) {
		for (int i = 0; i < HORSE_OFFSETS.length; i++) {
			int x = me.x + HORSE_OFFSETS[i][0];
			if (x < 0 || x > Board.MAX_X) {
				continue;
			}
			int y = me.y + HORSE_OFFSETS[i][1];
			if (y < 0 || y > Board.MAX_Y) {
				continue;
			}
			if (board[me.x + HORSE_OFFSETS[i][2]][me.y + HORSE_OFFSETS[i][3]] == null) {
				genMove(me, x, y, board);
			}
		}
	}

	/**
	 * Skips squares held by the mover's own side. piece2 records the captured piece's ID, or -1
	 * for an empty target. The caller must have checked bounds.
	 */
	private void genMove(Piece me, int x, int y, Piece board[][]) {
		Piece p = board[x][y];
		if (p == null || p.side != me.side) {
			Move move = new Move();
			move.x1 = me.x;
			move.y1 = me.y;
			move.x2 = x;
			move.y2 = y;
			move.piece2 = p == null ? -1 : p.ID;
			moves.add(move);
		}
	}

	/**
	 * Used by ray walkers that have already filtered out their own pieces.
	 */
	private void genMove(Piece me, Piece p, int x, int y) {
		assert p == null || p.side != me.side;
		Move move = new Move();
		move.x1 = me.x;
		move.y1 = me.y;
		move.x2 = x;
		move.y2 = y;
		move.piece2 = p == null ? -1 : p.ID;
		moves.add(move);
	}

	/**
	 * Bounds-checked variant for pawns, whose forward or sideways step can leave the board at an
	 * edge.
	 */
	private void genMoveSafe(Piece me, int x, int y, Piece board[][]) {
		if (x < 0 || x >= Board.WIDTH) {
			return;
		}
		if (y < 0 || y >= Board.HEIGHT) {
			return;
		}
		Piece p = board[x][y];
		if (p == null || p.side != me.side) {
			Move move = new Move();
			move.x1 = me.x;
			move.y1 = me.y;
			move.x2 = x;
			move.y2 = y;
			move.piece2 = p == null ? -1 : p.ID;
			moves.add(move);
		}
	}

	/**
	 * Expects the fixed 32-piece array, with red's general at index 15 and black's at 31.
	 */
	private void genMoves(Piece[] pieces, Piece board[][], Piece me) {
		// The opposing general is found by its slot in pieces, not by searching the board.
		assert pieces.length == Board.PIECE_NUM;
		assert me.alive;
		switch (me.type) {
			case ROOK:
				genRookMoves(board, me);
				break;
			case HORSE:
				genHorseMoves(board, me);
				break;
			case CANNON:
				genCannonMoves(board, me);
				break;
			case PAWN:
				genPawnMoves(board, me);
				break;
			case ELEPHANT:
				genElephantMoves(board, me);
				break;
			case GUARD:
				genGuardMoves(board, me);
				break;
			case GENERAL:
				genGeneralMoves(board, me, me.side == Side.RED ? pieces[Board.BLACK_GENERAL_INDEX] : pieces[Board.RED_GENERAL_INDEX]);
				break;
			default:
				break;
		}
	}

	private void genPawnMoves(Piece board[][], Piece me) {
		// Red advances toward higher y and may move sideways only from y 5 upward. Black mirrors
		// this toward lower y. Neither ever steps back.
		if (me.side == Side.RED) {
			genMoveSafe(me, me.x, me.y + 1, board);
			if (me.y > 4) {
				genMoveSafe(me, me.x - 1, me.y, board);
				genMoveSafe(me, me.x + 1, me.y, board);
			}
		} else {
			genMoveSafe(me, me.x, me.y - 1, board);
			if (me.y < 5) {
				genMoveSafe(me, me.x - 1, me.y, board);
				genMoveSafe(me, me.x + 1, me.y, board);
			}
		}
	}

	private void genRookMoves(Piece board[][], Piece me) {
		Piece p;
		// right side
		for (int i = me.x + 1; i < Board.WIDTH; i++) {
			p = board[i][me.y];
			if (p == null || p.side != me.side) {
				genMove(me, p, i, me.y);
			}
			if (p != null) {
				break;
			}
		}
		// left side
		for (int i = me.x - 1; i >= 0; i--) {
			p = board[i][me.y];
			if (p == null || p.side != me.side) {
				genMove(me, p, i, me.y);
			}
			if (p != null) {
				break;
			}
		}
		// upper side
		for (int i = me.y + 1; i < Board.HEIGHT; i++) {
			p = board[me.x][i];
			if (p == null || p.side != me.side) {
				genMove(me, p, me.x, i);
			}
			if (p != null) {
				break;
			}
		}
		// lower side
		for (int i = me.y - 1; i >= 0; i--) {
			p = board[me.x][i];
			if (p == null || p.side != me.side) {
				genMove(me, p, me.x, i);
			}
			if (p != null) {
				break;
			}
		}
	}

	/**
	 * Moves come from each piece's movement rules and board occupancy alone. Dead pieces and the
	 * other side's pieces are skipped.
	 */
	public List<Move> genAllValidMoves(Piece pieces[], Piece board[][], Side side) {
		moves.clear();
		for (int i = 0; i < pieces.length; i++) {
			Piece me = pieces[i];
			if (me.side == side && me.alive) {
				genMoves(pieces, board, me);
			}
		}
		return moves;
	}

	public List<Move> genValidMoves(Piece pieces[], Piece board[][], Piece me) {
		moves.clear();
		genMoves(pieces, board, me);
		return moves;
	}

	public List<Move> genValidMovesNoDup(Piece pieces[], Piece board[][], List<Move> history, int historyPos, Piece me) {
		// Assigns the field the list genValidMoves returned, which is the field itself.
		moves = genValidMoves(pieces, board, me);
		CheckRepetition cr = new CheckRepetition();
		// At most one move, the one CheckRepetition reports, is removed. Equality compares all
		// five Move fields, so a match must also agree on the captured ID.
		Move dupMove = cr.findDupMove(pieces, board, history, historyPos);
		if (dupMove != null) {
			for (int i = 0; i < moves.size(); i++) {
				if (dupMove.equals(moves.get(i))) {
					moves.remove(i);
					break;
				}
			}
		}
		return moves;
	}

}
