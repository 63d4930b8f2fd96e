package com.welvotro.cchess.commonui;

import android.os.Bundle;

import com.welvotro.cchess.model.Piece;

/**
 * Contract between the board model and its view. Coordinates are board cells, not screen pixels,
 * apart from select's parameter names.
 */
public interface BoardControl {
    void init();

    boolean isSelected();

    boolean isShowValidMoves();

    void loadState(Bundle state);

    /**
     * A negative x0 applies no move and only refreshes the check marker.
     */
    void move(int x0, int y0, int x1, int y1);

    void redo();

    void saveState(Bundle state);

    /**
     * Select piece at a given position
     * @param screenX position x
     * @param screenY position y
     * @return true if piece has been selected
     */
    boolean select(int screenX, int screenY);

    void setShowValidMoves(boolean show);

    void showChecked();

    void undo();

    void unselect();

    Piece getSelectedPiece();
}
