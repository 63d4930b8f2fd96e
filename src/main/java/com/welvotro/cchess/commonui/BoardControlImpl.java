/*
 * Connects the board model to a BoardView. Each user action (select, move, undo, redo) is applied
 * to the Board first and then mirrored in the view by showing, hiding or moving piece images and
 * marker rectangles. The selection and the show-valid-moves flag live here and decide which
 * markers are visible; the Board owns positions and history. The constructor calls init, so a new
 * instance starts with nothing selected. Saving packs the board into a byte array inside a Bundle,
 * and loading restores it under the same keys.
 */
package com.welvotro.cchess.commonui;

import android.os.Bundle;

import com.welvotro.cchess.model.Board;
import com.welvotro.cchess.model.Checkmate;
import com.welvotro.cchess.model.GenValidMoves;
import com.welvotro.cchess.model.Move;
import com.welvotro.cchess.model.Piece;
import com.welvotro.cchess.model.Side;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class BoardControlImpl implements BoardControl {
    private Board board;
    private BoardView boardView;
    private boolean selected = false;
    /**
     * Index into board.getPieces(); it only means something while selected is true.
     */
    private int selectedPieceId;
    /**
     * Starts on; change it through setShowValidMoves so the markers follow the flag.
     */
    private boolean showValidMoves = true;

    public BoardControlImpl(Board board, BoardView boardView) {
        this.board = board;
        this.boardView = boardView;
        init();
    }

    /**
     * Removes the red rectangle that showChecked puts on a general in check.
     */
    private void clearChecked() {
        boardView.hideRect(BoardView.RECT_RED);
    }

    /**
     * Builds the piece's legal destinations, without duplicates, from the current pieces, board
     * grid and history, and gives them to the view to mark.
     */
    private void showValidMoves(int selectedPieceId) {
        Piece piece = board.getPieces()[selectedPieceId];
        List<Move> moves = new GenValidMoves().genValidMovesNoDup(board.getPieces(), board.getBoard(), board.getHistory(), board.getHistoryPos(), piece);
        boardView.showValidMoves(moves);
    }

    @Override
    public Piece getSelectedPiece() {
        // Precondition: a piece is selected; otherwise selectedPieceId still holds the last
        // selected id.
        assert selected;
        return board.getPieces()[selectedPieceId];
    }

    @Override
    public void init() {
        selected = false;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean isShowValidMoves() {
        return showValidMoves;
    }

    @Override
    public void loadState(Bundle state) {
        // Reads the bytes that saveState stored under the same key; board.loadState has to read
        // them in the order board.saveState wrote them.
        ByteArrayInputStream bis = new ByteArrayInputStream(state.getByteArray("boardState"));
        DataInputStream dis = new DataInputStream(bis);
        try {
            board.loadState(dis);
        } catch (IOException e) {
            // A read failure is only printed; the flag below is still restored.
            e.printStackTrace();
        }
        // Uses the setter so the valid-move markers match the restored flag, which only has an
        // effect when the value changes.
        setShowValidMoves(state.getBoolean("showValidMoves"));
    }

    @Override
    public void move(int x0, int y0, int x1, int y1) {
        // A negative x0 means there is no move to apply, and only the check marker is refreshed.
        if (x0 >= 0) {
            assert board.isValidMove(x0, y0, x1, y1);

            // Remove captured piece,  if present
            int pieceId2 = board.getPieceIDAt(x1, y1);
            if (pieceId2 >= 0)
                boardView.hidePiece(pieceId2);

            // Move and show piece
            int pieceId = board.getPieceIDAt(x0, y0);
            assert (pieceId >= 0  &&  pieceId < Board.PIECE_NUM);
            boardView.showPiece(pieceId, x1, y1);

            // Clear check marker and apply the move to the model
            clearChecked();
            // The model is updated only after both ids were read from the old position; moving
            // first would make getPieceIDAt(x1, y1) return the mover and lose the capture.
            board.move(x0, y0, x1, y1);
        }
        // Runs even when no move was applied, and marks the general of the side now to move if
        // that side is in check.
        showChecked();
    }

    @Override
    public void redo() {
        // Acts only when undone moves lie ahead of the current history position.
        if (board.getHistoryPos() < board.getHistorySize()) {
            // If computer just moved, and we moved at the position we are going to redo to,
            // we also should redo computer's move
            int count = board.getCurrentSide() == board.getMySide() ? 2 : 1;
            // When it is the player's turn, redo replays the player's move and the reply after it;
            // the count drops to 1 when only one move remains, e.g. historyPos 4 with history size
            // 5.
            if (board.getHistoryPos() == board.getHistorySize() - 1)
                count = 1;
            for (int i = 0;  i < count;  i ++) {
                // forward advances the history and returns the move it replayed; an idle move
                // changes no images.
                Move move = board.forward();

                if (! move.isIdle()) {
                    // Remove captured piece,  if present
                    if (move.piece2 >= 0)
                        boardView.hidePiece(move.piece2);
                    // After forward the piece stands on the destination square, so its id is
                    // looked up there.
                    int pieceId = board.getPieceIDAt(move.x2, move.y2);
                    assert pieceId >= 0;
                    boardView.showPiece(pieceId, move.x2, move.y2);
                }
            }
            // Redo changes selection to the last moved piece,  thus unselecting piece
            if (selected)
                unselect();
        }
    }

    @Override
    public void saveState(Bundle state) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            board.saveState(dos);
        } catch (IOException e) {
            // A write failure is only printed; whatever bytes were written are still stored.
            e.printStackTrace();
        }
        state.putByteArray("boardState", bos.toByteArray());
        state.putBoolean("showValidMoves", showValidMoves);
    }

    @Override
    public boolean select(int x, int y) {
        int pieceId = board.getPieceIDAt(x, y);

        // Ids 0 to 15 are red and ids 16 and up are black, and only a piece of the side to move is
        // selectable. && binds tighter than ||, and an empty square gives a negative id that fails
        // both tests.
        if (pieceId >= 0  &&  pieceId < 16  &&  board.getCurrentSide() == Side.RED  ||
                pieceId >= 16  &&  board.getCurrentSide() == Side.BLACK) {
            // OK to select, select the piece
            selected = true;
            selectedPieceId = pieceId;
            // Selecting hides the last move's from/to markers before drawing the selection marker.
            boardView.hideRect(BoardView.RECT_FROM);
            boardView.hideRect(BoardView.RECT_TO);
            boardView.showRect(BoardView.RECT_SELECTED, x, y);
            if (showValidMoves) {
                // Old markers are hidden first because the view refills its marker pool from index
                // 0.
                boardView.hideValidMoves();
                showValidMoves(selectedPieceId);
            }
        }

        // Returns the selection flag, which stays true from an earlier selection when this touch
        // selects no new piece.
        return selected;
    }

    @Override
    public void setShowValidMoves(boolean  showValidMoves) {
        // Does nothing when the flag is unchanged; turning it on while a piece is selected draws
        // that piece's moves at once.
        if (this.showValidMoves != showValidMoves) {
            this.showValidMoves = showValidMoves;
            if (! showValidMoves)
                boardView.hideValidMoves();
            else if (selected)
                showValidMoves(selectedPieceId);
        }
    }

    @Override
    public void showChecked() {
        Side side = board.getCurrentSide();
        // Tests the side to move and puts the red rectangle on that side's general.
        if (Checkmate.isChecked(board.getPieces(), board.getBoard(), side)) {
            int index = side == Side.RED ? Board.RED_GENERAL_INDEX : Board.BLACK_GENERAL_INDEX;
            Piece piece = board.getPieces()[index];
            boardView.showRect(BoardView.RECT_RED, piece.x, piece.y);
        }
    }

    @Override
    public void undo() {
        // With the player to move, the computer has replied since the player's last move, so two
        // half-moves are undone to give the player the turn back; otherwise one.
        if (board.getHistoryPos() > 0) {
            // If computer just moved,  need to undo two moves
            int count = board.getCurrentSide() == board.getMySide() ? 2 : 1;

            for (int i = 0;  i < count;  i ++) {
                // backward returns the undone move; a null or idle move leaves the images as they
                // are.
                Move move = board.backward();
                if (move != null  &&  ! move.isIdle()) {
                    // Move the piece back and re-show the captured piece
                    int pieceId = board.getPieceIDAt(move.x1, move.y1);
                    assert pieceId >= 0;
                    // After backward the piece is back on its origin square, so its id is found at
                    // x1, y1; a captured piece reappears at x2, y2.
                    boardView.showPiece(pieceId, move.x1, move.y1);
                    if (move.piece2 >= 0)
                        boardView.showPiece(move.piece2, move.x2, move.y2);
                }
            }

            // Since selected position is no longer valid, hide selected
            selected = false;
            // Every marker tied to the old position is hidden after an undo.
            boardView.hideRect(BoardView.RECT_SELECTED);
            if (showValidMoves)
                boardView.hideValidMoves();
            // Hide checked
            boardView.hideRect(BoardView.RECT_RED);
            // Hide moved from/to
            boardView.hideRect(BoardView.RECT_FROM);
            boardView.hideRect(BoardView.RECT_TO);
        }
    }

    @Override
    public void unselect() {
        selected = false;
        boardView.hideRect(BoardView.RECT_SELECTED);
        if (showValidMoves)
            boardView.hideValidMoves();
    }
}
