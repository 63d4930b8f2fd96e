/*
 * Defines what the controller needs from a board display: piece images, marker rectangles and
 * valid-move markers placed by board cell, plus creation and reset.
 */
package com.welvotro.cchess.commonui;

import android.widget.AbsoluteLayout;

import com.welvotro.cchess.model.Move;
import com.welvotro.cchess.model.Piece;
import com.welvotro.cchess.model.Side;

import java.util.List;

public interface BoardView {
    /**
     * Rectangle ids are indexes into the view's marker images.
     */
    int RECT_SELECTED = 0;
    int RECT_FROM = 1;
    int RECT_TO = 2;
    int RECT_RED = 3;   // Marks a checked general
    int RECT_CURSOR = 4;

    void create(Side mySide, Piece[] pieces, AbsoluteLayout container, int screenWidth);
    void hidePiece(int pieceId);
    void hideRect(int rectId);
    void hideValidMoves();
    void onTouchScreenXY(int screenX, int screenY);
    void reinit(Side mySide, Piece[] pieces);
    void showPiece(int pieceId, int x, int y);
    void showRect(int rectId, int x, int y);
    void showValidMoves(List<Move> moves);
}
