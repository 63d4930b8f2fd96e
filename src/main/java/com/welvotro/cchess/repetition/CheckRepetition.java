package com.welvotro.cchess.repetition;

import com.welvotro.cchess.model.Board;
import com.welvotro.cchess.model.GenValidMoves;
import com.welvotro.cchess.model.Move;
import com.welvotro.cchess.model.Piece;
import com.welvotro.cchess.model.PieceType;
import com.welvotro.cchess.model.Side;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks the recent move history for repeated positions reached through continuous threats (长捉/长将) and
 * finds the move that would bring such a position back.
 */

public class CheckRepetition {
    /* Threat bits of the pieces at indices 15 and 31. */
    private static final int KING_BITS = (1 << 31) | (1 << 15);

    /**
     * Bounds the walk back to 12 moves, so at most 12 snapshots, six per side, are compared.
     */
    private static final int MAX_HISTORY_STEPS = 12;

    private GenValidMoves genValidMoves;

    public CheckRepetition() {
        genValidMoves = new GenValidMoves();
    }

    /* backward undoes the movement described by @move. */
    private static void backward(Piece[] pieces, Piece[][] board, Move move) {
        // Read the moving piece before its destination square is cleared or refilled with the
        // captured piece.
        Piece moved = board[move.x2][move.y2];
        assert (moved != null);
        moved.x = move.x1;
        moved.y = move.y1;
        board[move.x1][move.y1] = moved;

        if (move.piece2 < 0) {
            board[move.x2][move.y2] = null;
        } else {
            // The captured piece is put back on the destination square and marked alive, so
            // forward followed by backward leaves pieces and board as they were.
            Piece captured = pieces[move.piece2];
            assert(!captured.alive);
            captured.x = move.x2;
            captured.y = move.y2;
            captured.alive = true;
            board[move.x2][move.y2] = captured;
        }
    }

    /*
     * Only General(将/帅), Rook(车), Horse(马) and Cannon(炮) count as threatened pieces.
     */ 
    private static boolean canBeThreaten(PieceType type) {
        return (type == PieceType.GENERAL || type == PieceType.ROOK || type == PieceType.HORSE || type == PieceType.CANNON);
    }

    /*
     * Looks for snapshots repeated at the odd indices while the same pieces stay threatened. If neither piece 15
     * nor piece 31 is among them and the snapshots at the even indices repeat under continuous threats as well,
     * null is returned. Otherwise the repeated odd snapshots are returned, or null if there are none.
     */
    private static Set<Snapshot> findDupSnapshots(List<Snapshot> snaps) {
        boolean doubleChecking = false;
        Map<Snapshot, Integer> dupSnaps = new HashMap<Snapshot, Integer>();
        // -1 has every bit set, so the first AND keeps the first snapshot's threats; after that
        // only pieces threatened in every snapshot so far remain.
        int threatens = -1;
        // Odd indices hold positions after moves by the side to play now, each with the threats of
        // the piece it moved.
        for (int i = 1; i < snaps.size(); i += 2) {
            Snapshot snap = snaps.get(i);
            // A snapshot with no threat, or no piece threatened throughout, ends the run; only
            // repeats found before that count.
            if (snap.getThreatens() == 0) {
                break;
            }
            threatens = threatens & snap.getThreatens();
            if (threatens == 0) {
                break;
            }
            Integer count = dupSnaps.get(snap);
            if (count == null) {
                dupSnaps.put(snap, 1);
            } else {
                dupSnaps.put(snap, count + 1);
                doubleChecking = true;
            }
        }

        boolean loopChecking = false;
        // The opponent's own repetition is weighed only when the shared threats leave out pieces
        // 15 and 31. If the scan stopped on an empty intersection, threatens is 0 here and this
        // test passes.
        if (doubleChecking && ((threatens & KING_BITS) == 0)) {
            Map<Snapshot, Integer> dupLoopSnaps = new HashMap<Snapshot, Integer>();
            int loopThreatens = -1;
            // Even indices, starting with the current position, are the opponent's moves and
            // threats.
            for (int i = 0; i < snaps.size(); i += 2) {
                Snapshot snap = snaps.get(i);
                if (snap.getThreatens() == 0) {
                    break;
                }
                loopThreatens = loopThreatens & snap.getThreatens();
                if (loopThreatens == 0) {
                    break;
                }
                Integer count = dupLoopSnaps.get(snap);
                if (count == null) {
                    dupLoopSnaps.put(snap, 1);
                } else {
                    dupLoopSnaps.put(snap, count + 1);
                    loopChecking = true;
                }
            }
        }
        // Null when nothing repeats, or when both sides repeat under continuous threats.
        if (!doubleChecking || loopChecking) {
            return null;
        }
        // Keeps only snapshots seen at least twice.
        Set<Snapshot> dupSnapSet = new HashSet<Snapshot>(5);
        for (Map.Entry<Snapshot, Integer> entry: dupSnaps.entrySet()) {
            if (entry.getValue() > 1) {
               dupSnapSet.add(entry.getKey());
            }
        }
        return dupSnapSet;
    }

    /* forward applies the movement described by @move. */
    private static void forward(Piece[] pieces, Piece[][] board, Move move) {
        if (move.piece2 >= 0) {
            pieces[move.piece2].alive = false;
        }
        Piece moved = board[move.x1][move.y1];
        assert (moved != null && moved.alive == true);
        board[move.x1][move.y1] = null;
        board[move.x2][move.y2] = moved;
        moved.x = move.x2;
        moved.y = move.y2;
    }

    /*
     * Generates snapshots with threatens, starting from the position after moves.get(n - 1) and going back at most
     * MAX_HISTORY_STEPS moves. Note that @pieces and @board are left moved back to the earliest visited position.
     */
    private List<Snapshot> genSnapshots(Piece[] pieces, Piece[][] board, List<Move> moves, int n) {
        assert (n <= moves.size());
        int k = Math.max(0, n - MAX_HISTORY_STEPS);
        List<Snapshot> snaps = new ArrayList<Snapshot>();
        // snaps.get(j) is the position after moves.get(n - 1 - j), taken before that move is
        // undone.
        for (int i = n - 1; i >= k; --i) {
            // This snapshot is dropped if the loop stops on this move.
            Snapshot snap = new Snapshot(pieces);
            Move move = moves.get(i);
            if (move.isIdle() || move.piece2 >= 0) {
                // Stop at idle moves and captures.
                break;
            }
            Piece moved = board[move.x2][move.y2];
            assert(moved != null);
            // Threats come from the piece that made move i, on the square it reached.
            snap.setThreatens(genThreatens(pieces, board, genValidMoves.genValidMoves(pieces, board, moved)));
            snaps.add(snap);
            backward(pieces, board, move);
        }
        return snaps;
    }

    /* Returns a bit mask of the pieces that @validMoves could capture. */
    private static int genThreatens(Piece[] pieces, Piece[][] board, List<Move> validMoves) {
        int threatens = 0;
        for (Move move : validMoves) {
            if (move.piece2 >= 0 && canBeThreaten(pieces[move.piece2].type)) {
                // The bit index is the piece index 0..31; piece 31 sets the sign bit.
                threatens = threatens | (1 << move.piece2);
            }
        }
        return threatens;
    }

    /*
     * Finds a move for the side to play that would bring back a position repeated under continuous threats
     * (长捉/长将), based on @moves and the current game status @curPieces and @curBoard.
     */
    public Move findDupMove(Piece[] curPieces, Piece[][] curBoard, List<Move> moves, int n) {
        Piece[] pieces = new Piece[Board.PIECE_NUM];
        Piece[][] board = new Piece[Board.WIDTH][Board.HEIGHT];
        for (int i = 0; i < Board.WIDTH; ++i) {
            for (int j = 0; j < Board.HEIGHT; ++j) {
                board[i][j] = null;
            }
        }
        for (int i = 0; i < pieces.length; ++i) {
            // Deep copy the pieces so the history can be walked back without touching the current game
            pieces[i] = new Piece(curPieces[i]);
            if (pieces[i].alive) {
                board[pieces[i].x][pieces[i].y] = pieces[i];
            }
        }

        // With n == 0, or a last move that is idle or a capture, snaps is empty and null is
        // returned below.
        List<Snapshot> snaps = genSnapshots(pieces, board, moves, n);

        Set<Snapshot> dupSnaps = findDupSnapshots(snaps);
        if (dupSnaps == null) {
            return null;
        }

        // A repeat needs two equal odd snapshots, so at least four snapshots and four moves.
        assert(n > 2);
        Move lastMove = moves.get(n - 1);
        // The piece on the last move's destination belongs to the side that just moved; the other
        // side plays now.
        Side side = curBoard[lastMove.x2][lastMove.y2].side.toggle();

        // Each legal move is applied to the caller's arrays and undone before the lookup.
        for (Move move : genValidMoves.genAllValidMoves(curPieces, curBoard, side)) {
            forward(curPieces, curBoard, move);
            Snapshot snaptmp = new Snapshot(curPieces);
            backward(curPieces, curBoard, move);
            if (dupSnaps.contains(snaptmp)) {
                return move;
            }
        }
        return null;
    }

    /**
     * Any runtime exception or failed assertion is logged and reported as no repeating move.
     */
    public Move guardedFindDupMove(Piece[] curPieces, Piece[][] curBoard, List<Move> moves, int n) {
        Move dupMove = null;
        try {
            dupMove = findDupMove(curPieces, curBoard, moves, n);
        }catch (RuntimeException ex) {
            dupMove = null;
            System.err.println("Unexpected ex: " + ex.getMessage());
        } catch (AssertionError ex) {
            dupMove = null;
            System.err.println("Unexpected ex: " + ex.getMessage());
        }
        return dupMove;
    }
}
