/*
 * Callbacks a board view uses to report touches and game over, and to post Runnables.
 */
package com.welvotro.cchess.commonui;

import com.welvotro.cchess.model.Side;

public interface BoardSink {
    void onGameover(Side winnerSide);
    void onTouchXY(int x, int y);
    void post(Runnable runnable);
}
