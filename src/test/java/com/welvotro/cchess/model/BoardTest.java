/*
 * Checks Board's move rules, history, saved state and its two repetition rules, together with
 * Checkmate.isChecked. Points are (x, y) on a 9 by 10 grid, with red starting on rows 0 to 3 and
 * black on rows 6 to 9; pieces are named by their index into getPieces(). Most cases use the
 * starting position, and the rest build a sparse one with position and at, then call move and the
 * validity checks in sequence, so each case depends on the moves before it.
 */
package com.welvotro.cchess.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BoardTest {
    /**
     * Indexes into getPieces(). 15 and 31 are used below as the red and black generals, and 4 is
     * the red piece that starts at (1,2).
     */
    private static final int RED_ROOK = 0, RED_HORSE = 2, RED_ELEPHANT = 6, RED_PAWN = 13;
    private static final int BLACK_ROOK = 16, BLACK_HORSE = 18;

    /** A board holding only the given pieces, each as {id, x, y}; red to move. */
    private static Board position(int[]... placed) {
        Board b = new Board();
        // Every piece starts dead and every point empty, so only the listed pieces exist. The
        // piece array and the board grid must agree, so each placed piece is written into both.
        for (Piece p : b.getPieces()) {
            p.alive = false;
        }
        for (Piece[] column : b.getBoard()) {
            java.util.Arrays.fill(column, null);
        }
        for (int[] at : placed) {
            Piece p = b.getPieces()[at[0]];
            p.alive = true;
            p.x = at[1];
            p.y = at[2];
            b.getBoard()[at[1]][at[2]] = p;
        }
        return b;
    }

    private static int[] at(int id, int x, int y) {
        return new int[] {id, x, y};
    }

    @Test
    public void eachPieceMovesByItsRule() {
        Board b = new Board();
        // horse: the leg beside it blocks the long side
        assertTrue(b.isValidMove(1, 0, 2, 2));
        assertFalse(b.isValidMove(1, 0, 3, 1));
        // elephant: two points diagonally with an empty eye
        assertTrue(b.isValidMove(2, 0, 4, 2));
        // cannon: moves like a rook, takes over exactly one screen
        assertTrue(b.isValidMove(1, 2, 1, 6));
        assertTrue(b.isValidMove(1, 2, 1, 9));
        assertFalse(b.isValidMove(1, 2, 1, 7));
        // (4,3) is a diagonal step, not along a line.
        assertFalse(b.isValidMove(1, 2, 4, 2 + 1));
        // guard and general stay in the palace
        assertTrue(b.isValidMove(3, 0, 4, 1));
        assertFalse(b.isValidMove(3, 0, 3, 1));
        assertTrue(b.isValidMove(4, 0, 4, 1));
        assertFalse(b.isValidMove(4, 0, 3, 1));
        // pawn before the river: forward only
        assertTrue(b.isValidMove(0, 3, 0, 4));
        assertFalse(b.isValidMove(0, 3, 1, 3));
        // no piece lands on its own side
        assertFalse(b.isValidMove(0, 0, 1, 0));

        // Both generals stand on file 4 with nothing between them until the horse's move.
        b = position(at(15, 4, 0), at(31, 4, 9), at(RED_ELEPHANT, 2, 4), at(RED_PAWN, 0, 5),
                at(RED_HORSE, 6, 4));
        // Row 5 and beyond is black's side of the river.
        assertFalse(b.isValidMove(2, 4, 4, 6));   // elephant across the river
        assertTrue(b.isValidMove(2, 4, 4, 2));
        assertTrue(b.isValidMove(0, 5, 1, 5));    // pawn over the river: sideways
        assertFalse(b.isValidMove(0, 5, 0, 4));   // never back
        // Facing generals on an open file: the red general may cross the whole file and take the
        // black one.
        assertTrue(b.isValidMove(4, 0, 4, 9));    // generals facing on an open file
        // The horse goes two files left and one row up, and its leg at (5,4) is empty. Landing on
        // (4,5) closes the file, so the black general may no longer cross.
        assertTrue(b.isValidMove(6, 4, 4, 5));
        b.move(6, 4, 4, 5);
        assertFalse(b.isValidMove(4, 9, 4, 0));
        b = position(at(15, 4, 0), at(31, 4, 9), at(RED_ELEPHANT, 2, 4), at(RED_HORSE, 3, 3));
        // The eye of the move from (2,4) to (4,2) is (3,3), where the horse now stands.
        assertFalse(b.isValidMove(2, 4, 4, 2));   // elephant's eye blocked
    }

    @Test
    public void captureIsUndoneAndRedone() {
        Board b = new Board();
        // Cannon 4 takes the black horse over the screen at (1,7), which passes the turn to black.
        b.move(1, 2, 1, 9);
        assertFalse(b.getPieces()[BLACK_HORSE].alive);
        assertEquals(4, b.getPieceIDAt(1, 9));
        assertEquals(Side.BLACK, b.getCurrentSide());

        // backward returns the undone Move, whose piece2 is the captured id, and it restores both
        // pieces and the side to move.
        Move undone = b.backward();
        assertEquals(BLACK_HORSE, undone.piece2);
        assertTrue(b.getPieces()[BLACK_HORSE].alive);
        assertEquals(BLACK_HORSE, b.getPieceIDAt(1, 9));
        assertEquals(4, b.getPieceIDAt(1, 2));
        assertEquals(Side.RED, b.getCurrentSide());
        // null at the start of history and, for forward, at its end.
        assertNull(b.backward());

        b.forward();
        assertFalse(b.getPieces()[BLACK_HORSE].alive);
        assertEquals(4, b.getPieceIDAt(1, 9));
        assertNull(b.forward());
    }

    @Test
    public void stateSurvivesSaveAndLoad() throws Exception {
        Board b = new Board();
        b.init(Side.BLACK, Side.RED, Side.RED, null);
        // Two captures: the red cannon takes the horse, then the black rook from (0,9) takes the
        // cannon, leaving history at position 2 with red to move.
        b.move(1, 2, 1, 9);
        b.move(0, 9, 1, 9);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.saveState(new DataOutputStream(bytes));

        Board loaded = new Board();
        loaded.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // All 90 points must match, not only the two that changed.
        for (int x = 0; x < Board.WIDTH; x++) {
            for (int y = 0; y < Board.HEIGHT; y++) {
                assertEquals(b.getPieceIDAt(x, y), loaded.getPieceIDAt(x, y));
            }
        }
        assertEquals(Side.BLACK, loaded.getMySide());
        assertEquals(Side.RED, loaded.getCurrentSide());
        assertEquals(2, loaded.getHistoryPos());
        loaded.backward();
        // Undoing the rook's capture after loading puts cannon 4 back on (1,9), so the history
        // itself survived, not only the position.
        assertEquals(4, loaded.getPieceIDAt(1, 9));
    }

    @Test
    public void checkNeedsAnOpenLine() {
        // The rook on row 9 reaches the black general at (4,9) across empty points. The red
        // general on file 3 is not attacked.
        Board b = position(at(15, 3, 0), at(31, 4, 9), at(RED_ROOK, 0, 9));
        assertTrue(Checkmate.isChecked(b.getPieces(), b.getBoard(), Side.BLACK));
        assertFalse(Checkmate.isChecked(b.getPieces(), b.getBoard(), Side.RED));
        // The black horse at (2,9) blocks the row.
        b = position(at(15, 3, 0), at(31, 4, 9), at(RED_ROOK, 0, 9), at(BLACK_HORSE, 2, 9));
        assertFalse(Checkmate.isChecked(b.getPieces(), b.getBoard(), Side.BLACK));
        // Generals facing on an open file count as check for both sides.
        b = position(at(15, 4, 0), at(31, 4, 9));
        assertTrue(Checkmate.isChecked(b.getPieces(), b.getBoard(), Side.RED));
        assertTrue(Checkmate.isChecked(b.getPieces(), b.getBoard(), Side.BLACK));
    }

    @Test
    public void perpetualCheckMayNotBeRepeated() {
        Board b = position(at(15, 3, 0), at(31, 4, 9), at(RED_ROOK, 0, 8));
        // Each round the rook checks along row 9 and then row 8, and the black general steps out
        // of the way each time. Two rounds make eight moves.
        for (int i = 0; i < 2; i++) {
            b.move(0, 8, 0, 9);
            b.move(4, 9, 4, 8);
            b.move(0, 9, 0, 8);
            b.move(4, 8, 4, 9);
        }
        assertTrue(b.isValidMove(0, 8, 0, 9));
        // The check is lawful by the piece rules, but isValidMoveNoDup refuses it as the same
        // perpetual check again. The quiet move to (0,7) is allowed.
        assertFalse(b.isValidMoveNoDup(0, 8, 0, 9));
        assertTrue(b.isValidMoveNoDup(0, 8, 0, 7));
    }

    @Test
    public void mutualChaseMayBeRepeated() {
        // The red rook chases the black horse on file 0, the black rook the red horse on file 8.
        Board b = position(at(15, 3, 0), at(31, 5, 9), at(RED_ROOK, 0, 1), at(BLACK_HORSE, 0, 7),
                at(BLACK_ROOK, 8, 8), at(RED_HORSE, 8, 2));
        // Each round both rooks step onto the horse's file and back, so both sides chase equally.
        for (int i = 0; i < 2; i++) {
            b.move(0, 1, 0, 2);
            b.move(8, 8, 8, 7);
            b.move(0, 2, 0, 1);
            b.move(8, 7, 8, 8);
        }
        // With both sides repeating the chase, the third repetition stays allowed.
        assertTrue(b.isValidMoveNoDup(0, 1, 0, 2));
    }
}
