/*
 * Board test helpers. waitFor drives Robolectric's main looper until a condition holds. The static
 * readers index board_pane's children by the fixed offsets below. Grid turns board points into
 * touch positions and drawn positions back into points, so it must be created before any piece
 * moves.
 */
package com.welvotro.cchessonline.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.welvotro.cchessonline.R;

import java.util.function.BooleanSupplier;

/** Waits for the app's main thread, and taps the board as a finger would. */
final class Screens {
    /** Children of board_pane: the board, 32 pieces, 5 marker rects, then the valid-move markers. */
    static final int FIRST_PIECE = 1, FIRST_RECT = 33, FIRST_VALID = 38;

    /**
     * Each round idles the main looper first, so posted work runs, then checks; the 20 ms sleep
     * gives other threads time. The limit is ten seconds of wall clock.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked only after a false condition, so a condition that turns true in the last
            // round still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AbsoluteLayout boardPane(Activity board) {
        return (AbsoluteLayout) board.findViewById(R.id.board_pane);
    }

    static AbsoluteLayout.LayoutParams piece(Activity board, int pieceId) {
        // Child 0 is the board, so piece 0 is child 1.
        return (AbsoluteLayout.LayoutParams) boardPane(board).getChildAt(FIRST_PIECE + pieceId).getLayoutParams();
    }

    static boolean visible(Activity board, int child) {
        return boardPane(board).getChildAt(child).getVisibility() == View.VISIBLE;
    }

    static int visibleValidMarkers(Activity board) {
        int n = 0;
        // Counts every child from FIRST_VALID to the end, whatever number of markers exists.
        for (int i = FIRST_VALID; i < boardPane(board).getChildCount(); i++) {
            n += visible(board, i) ? 1 : 0;
        }
        return n;
    }

    /**
     * The board's grid, read off a board as it is created: the rooks 0 and 1 stand on (0,0) and
     * (8,0), drawn one pixel inside their cells; black's view shows them turned around.
     */
    static final class Grid {
        private final Activity board;
        final boolean flipped;
        private final int left, bottom, cell;

        Grid(Activity board) {
            this.board = board;
            AbsoluteLayout.LayoutParams rook0 = piece(board, 0), rook1 = piece(board, 1);
            // Rook 0 standing right of rook 1 means black's turned-around view.
            flipped = rook0.x > rook1.x;
            // Rooks at x 11 and 331 give cell (331-11)/8 = 40 and left 10.
            cell = Math.abs(rook1.x - rook0.x) / 8;
            left = Math.min(rook0.x, rook1.x) - 1;
            // bottom is the top edge of the lowest row on screen; turned around, rook 0 is in the
            // top row, so rook 0 at y 11 gives 10 + 9*40 = 370.
            bottom = rook0.y - 1 + (flipped ? 9 * cell : 0);
        }

        /** Taps board point (x, y). */
        void tap(int x, int y) {
            if (flipped) {
                x = 8 - x;
                y = 9 - y;
            }
            // With left 10, bottom 370 and cell 40, unflipped point (1,0) is tapped at (70, 390).
            float px = left + x * cell + cell / 2f;
            float py = bottom - y * cell + cell / 2f;
            long t = SystemClock.uptimeMillis();
            // Only ACTION_DOWN is sent; the idle then runs whatever the touch posted before the
            // test looks.
            boardPane(board).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** The board point where a child of board_pane is drawn, as "x,y". */
        String at(int child) {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) boardPane(board).getChildAt(child).getLayoutParams();
            // A 38-pixel piece at (51, 371) gives x (51+19-10)/40 = 1 and y (370+40-371-19)/40 =
            // 0.
            int x = (lp.x + lp.width / 2 - left) / cell, y = (bottom + cell - lp.y - lp.height / 2) / cell;
            return flipped ? (8 - x) + "," + (9 - y) : x + "," + y;
        }

        String pointOf(int pieceId) {
            return at(FIRST_PIECE + pieceId);
        }
    }
}
