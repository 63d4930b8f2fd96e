package com.welvotro.cchess.model;

import com.welvotro.cchess.repetition.CheckRepetition;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * The board model class
 */
public class Board {
    /**
     * The board width
     */
    public static final int WIDTH = 9;
    /**
     * The maximum x index of the board
     */
    public static final int MAX_X = WIDTH - 1;
    /**
     * The board height
     */
    public static final int HEIGHT = 10;
    /**
     * The maximum y index of the board
     */
    public static final int MAX_Y = HEIGHT - 1;

    /**
     * The number of pieces
     */
    public static final int PIECE_NUM = 32;
    /**
     * The index of the red general in the piece array
     */
    public static final int RED_GENERAL_INDEX = 15;
    /**
     * The index of the black general in the piece array
     */
    public static final int BLACK_GENERAL_INDEX = 31;

    /**
     * My side of the game
     */
    private Side mySide;
    /**
     * The starting side of the game.
     */
    private Side startSide;
    /**
     * The current side to move.
     */
    private Side currentSide;
    /**
     * To store the chess piece instances
     */
    private Piece[] pieces;
    /**
     * Store the pointer of the chess pieces in the pieces array.
     */
    private Piece[][] board;

    /**
     * The movement history
     */
    private Vector<Move> history;
    /**
     * The current position in the track.
     * This refers to the move to be carried out.
     */
    private int historyPos;

    /**
     * The history vector must exist before init runs, because init clears it.
     */
    public Board() {
        mySide = Side.RED;
        startSide = Side.RED;
        currentSide = Side.RED;
        history = new Vector<Move>();
        historyPos = 0;
        init(Side.RED, Side.RED, Side.RED, null);
    }

    /**
     * Create all the chess pieces in their initial positions
     *
     * @return The array of new chess pieces.
     */
    public static Piece[] createPieces() {
        // Index layout that other code relies on: 0-15 are red and 16-31 are black, and each
        // side's general is last in its half (15 and 31). Red starts on rows 0-3 and black on rows
        // 6-9. loadState restores pieces by this index order, so reordering entries changes what
        // saved data means.
        return new Piece[]{
                new Piece(0, PieceType.ROOK, Side.RED, 0, 0),
                new Piece(1, PieceType.ROOK, Side.RED, 8, 0),
                new Piece(2, PieceType.HORSE, Side.RED, 1, 0),
                new Piece(3, PieceType.HORSE, Side.RED, 7, 0),
                new Piece(4, PieceType.CANNON, Side.RED, 1, 2),
                new Piece(5, PieceType.CANNON, Side.RED, 7, 2),
                new Piece(6, PieceType.ELEPHANT, Side.RED, 2, 0),
                new Piece(7, PieceType.ELEPHANT, Side.RED, 6, 0),
                new Piece(8, PieceType.GUARD, Side.RED, 3, 0),
                new Piece(9, PieceType.GUARD, Side.RED, 5, 0),
                new Piece(10, PieceType.PAWN, Side.RED, 2, 3),
                new Piece(11, PieceType.PAWN, Side.RED, 6, 3),
                new Piece(12, PieceType.PAWN, Side.RED, 4, 3),
                new Piece(13, PieceType.PAWN, Side.RED, 0, 3),
                new Piece(14, PieceType.PAWN, Side.RED, 8, 3),
                new Piece(RED_GENERAL_INDEX, PieceType.GENERAL, Side.RED, 4, 0),
                new Piece(16, PieceType.ROOK, Side.BLACK, 0, 9),
                new Piece(17, PieceType.ROOK, Side.BLACK, 8, 9),
                new Piece(18, PieceType.HORSE, Side.BLACK, 1, 9),
                new Piece(19, PieceType.HORSE, Side.BLACK, 7, 9),
                new Piece(20, PieceType.CANNON, Side.BLACK, 1, 7),
                new Piece(21, PieceType.CANNON, Side.BLACK, 7, 7),
                new Piece(22, PieceType.ELEPHANT, Side.BLACK, 2, 9),
                new Piece(23, PieceType.ELEPHANT, Side.BLACK, 6, 9),
                new Piece(24, PieceType.GUARD, Side.BLACK, 3, 9),
                new Piece(25, PieceType.GUARD, Side.BLACK, 5, 9),
                new Piece(26, PieceType.PAWN, Side.BLACK, 2, 6),
                new Piece(27, PieceType.PAWN, Side.BLACK, 6, 6),
                new Piece(28, PieceType.PAWN, Side.BLACK, 4, 6),
                new Piece(29, PieceType.PAWN, Side.BLACK, 0, 6),
                new Piece(30, PieceType.PAWN, Side.BLACK, 8, 6),
                new Piece(BLACK_GENERAL_INDEX, PieceType.GENERAL, Side.BLACK, 4, 9)
        };
    }

    /**
     * Move a piece to a new position, capturing any piece on the target position.
     *
     * @param move The move to carry out.
     */
    private void movePiece(Move move) {
        // The target is read before the source overwrites it, so a captured piece is marked dead
        // but keeps its last x and y.
        Piece p = board[move.x2][move.y2];
        if (p != null) {
            p.alive = false;
        }
        // The source square must hold a piece; an empty source fails on p.x.
        p = board[move.x1][move.y1];
        board[move.x1][move.y1] = null;
        board[move.x2][move.y2] = p;
        p.x = move.x2;
        p.y = move.y2;
    }

    /**
     * Move backwards in the history.
     * This only updates the board in the game model.
     *
     * @return The move that has been undone in the history, or <code>null</code> if no more move to undo.
     */
    public Move backward() {
        if (historyPos <= 0) {
            return null;
        }
        // Pre-decrement: historyPos points at the next move to redo, so the move to undo is one
        // before it.
        Move move = history.get(--historyPos);
        if (!move.isIdle()) {
            // The moved piece goes back to (x1, y1). If piece2 is 0 or more, that captured piece
            // is revived on (x2, y2); otherwise (x2, y2) is left empty.
            Piece p = board[move.x2][move.y2];
            assert (p != null);
            p.x = move.x1;
            p.y = move.y1;
            board[move.x1][move.y1] = p;
            if (move.piece2 < 0) {
                board[move.x2][move.y2] = null;
            } else {
                p = pieces[move.piece2];
                assert (!p.alive);
                p.x = move.x2;
                p.y = move.y2;
                p.alive = true;
                board[move.x2][move.y2] = p;
            }
        }
        // Idle moves still flip the side, matching move() and forward().
        currentSide = currentSide.toggle();
        return move;
    }

    /**
     * Move forwards in the history.
     * This only updates the board in the game model.
     *
     * @return The move that has been redone in the history, or <code>null</code> if no more move to redo.
     */
    public Move forward() {
        if (historyPos >= history.size()) {
            return null;
        }
        Move move = history.get(historyPos++);
        if (!move.isIdle()) {
            assert (isValidMove(move.x1, move.y1, move.x2, move.y2));
            // The captured piece is killed by its ID from the move, not by reading the board.
            if (move.piece2 >= 0) {
                pieces[move.piece2].alive = false;
            }
            Piece p = board[move.x1][move.y1];
            assert (p != null && p.alive);
            board[move.x1][move.y1] = null;
            board[move.x2][move.y2] = p;
            p.x = move.x2;
            p.y = move.y2;
        }
        currentSide = currentSide.toggle();
        return move;
    }


    /**
     * Get the internal board information.
     *
     * @return The internal board information.
     */
    public Piece[][] getBoard() {
        // This is the model's own array, so changes made through it change the board.
        return board;
    }

    /**
     * Get the current side to move.
     *
     * @return The current side to move
     */
    public Side getCurrentSide() {
        return currentSide;
    }

    /**
     * Get the history of moves.
     *
     * @return The history of moves.
     */
    public final List<Move> getHistory() {
        return history;
    }

    /**
     * Get the position in the history.
     *
     * @return The position in the history.
     */
    public int getHistoryPos() {
        return historyPos;
    }

    /**
     * Get the size of the history
     *
     * @return The size of the history.
     */
    public int getHistorySize() {
        return history.size();
    }

    /**
     * Get my side.
     *
     * @return The my side.
     */
    public Side getMySide() {
        return mySide;
    }

    /**
     * Get the ID of the chessman on a particular position.
     *
     * @param x The x location of the position to query.
     * @param y The y location of the position to query.
     * @return The ID of the piece at location (x, y), or -1 if the position is empty.
     */
    public int getPieceIDAt(int x, int y) {
        int result;
        if (board[x][y] != null) {
            result = board[x][y].ID;
            assert (pieces[result] == board[x][y]);
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Get all the chess pieces.
     *
     * @return All the chess pieces.
     */
    public Piece[] getPieces() {
        return pieces;
    }

    /**
     * Get the winner.
     *
     * @return The winner, null if no winner.
     */
    public Side getWinner() {
        Piece rg = pieces[RED_GENERAL_INDEX];
        Piece bg = pieces[BLACK_GENERAL_INDEX];
        // The red general is tested first, so if both generals were dead this would report BLACK.
        return !rg.alive ? Side.BLACK : !bg.alive ? Side.RED : null;
    }

    /**
     * Initialize the base of the game information.
     *
     * @param mySide    My side.
     * @param startSide The starting side of the game.
     * @param current   The current side to move.
     * @param hist      The moves to replay, or null for none.
     */
    public void init(Side mySide, Side startSide, Side current, List<Move> hist) {
        // New Piece objects are created each time, so arrays obtained earlier from getPieces no
        // longer track the board.
        pieces = createPieces();
        assert (pieces.length == PIECE_NUM);
        assert (pieces[RED_GENERAL_INDEX].type == PieceType.GENERAL);
        assert (pieces[RED_GENERAL_INDEX].side == Side.RED);
        assert (pieces[BLACK_GENERAL_INDEX].type == PieceType.GENERAL);
        assert (pieces[BLACK_GENERAL_INDEX].side == Side.BLACK);
        board = new Piece[WIDTH][HEIGHT];
        for (int x = 0; x < WIDTH; x++) {
            for (int y = 0; y < HEIGHT; y++) {
                board[x][y] = null;
            }
        }
        // Only live pieces are placed on the board; dead ones keep coordinates but occupy nothing.
        for (Piece piece : pieces) {
            if (piece.alive) {
                board[piece.x][piece.y] = piece;
            }
        }
        this.mySide = mySide;
        this.startSide = startSide;
        currentSide = current;
        history.clear();
        historyPos = 0;
        if (hist != null) {
            for (Move move : hist) {
                // Replayed moves are applied without validation and without flipping currentSide,
                // so the caller must pass the side to move after hist.
                movePiece(move);
                history.add(move);
            }
            // All replayed moves count as done, so there is nothing to redo.
            historyPos = history.size();
        }
        // With an even number of moves played, the start side is to move. Example: start RED with
        // 3 moves replayed means current must be BLACK.
        assert ((historyPos % 2 == 0) == (currentSide == startSide));
    }


    /**
     * Check whether one side has won the game.
     *
     * @return true if one side has won the game, otherwise false.
     */
    public boolean isGameOver() {
        return getWinner() != null;
    }

    /**
     * Check whether a move from (x1, y1) to (x2, y2) is valid for the current board.
     *
     * @param x1 X location of the original position.
     * @param y1 Y location of the original position.
     * @param x2 X location of the target position.
     * @param y2 Y location of the target position.
     * @return true if the move is valid, otherwise false.
     */
    public boolean isValidMove(int x1, int y1, int x2, int y2) {
        return CheckValidMove.isValidMove(this.board, x1, y1, x2, y2);
    }

    /**
     * Check whether a move from (x1, y1) to (x2, y2) is valid for the current board.
     *
     * @param x1 X location of the original position.
     * @param y1 Y location of the original position.
     * @param x2 X location of the target position.
     * @param y2 Y location of the target position.
     * @return true if the move is valid and not a duplicate move, otherwise false.
     */
    public boolean isValidMoveNoDup(int x1, int y1, int x2, int y2) {
        if (!isValidMove(x1, y1, x2, y2)) {
            return false;
        }
        // The repetition check yields at most one forbidden move for the current position. The
        // candidate is rejected only if it equals that move, including the captured piece ID.
        Move checkedMove = (new CheckRepetition()).findDupMove(pieces, board, history, historyPos);
        if (checkedMove != null) {
            Piece p2 = board[x2][y2];
            int pieceID2 = (p2 == null) ? -1 : p2.ID;
            Move tomove = new Move(x1, y1, x2, y2, pieceID2);
            if (checkedMove.equals(tomove)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Load the state of the game from a DataInput.
     */
    public void loadState(DataInput di) throws IOException {
        // This reads into the existing pieces, so type, side and ID come from createPieces order.
        // Only position and alive state are restored. The field order must match saveState
        // exactly.
        for (int i = 0; i < PIECE_NUM; i++) {
            pieces[i].x = di.readInt();
            pieces[i].y = di.readInt();
            pieces[i].alive = di.readBoolean();
        }
        // The grid is rebuilt from the loaded pieces rather than read from the stream.
        for (int x = 0; x < WIDTH; x++) {
            for (int y = 0; y < HEIGHT; y++) {
                board[x][y] = null;
            }
        }
        for (Piece piece : pieces) {
            if (piece.alive) {
                board[piece.x][piece.y] = piece;
            }
        }
        // Each move takes five ints (20 bytes). With no moves the whole record is 32*9 + 4 + 4 + 3
        // = 299 bytes.
        int historySize = di.readInt();
        history.clear();
        for (int i = 0; i < historySize; i++) {
            Move move = new Move();
            move.x1 = di.readInt();
            move.y1 = di.readInt();
            move.x2 = di.readInt();
            move.y2 = di.readInt();
            move.piece2 = di.readInt();
            history.add(move);
        }
        historyPos = di.readInt();
        // Each side is stored as a boolean: true means RED, false means BLACK.
        mySide = di.readBoolean() ? Side.RED : Side.BLACK;
        startSide = di.readBoolean() ? Side.RED : Side.BLACK;
        currentSide = di.readBoolean() ? Side.RED : Side.BLACK;
    }


    /**
     * Move a piece from (x1, y1) to (x2, y2).
     * If the destination position is already occupied by another chessman, that chessman will be captured,
     * otherwise the piece will be moved normally.
     *
     * @param x1 X location of the original position.
     * @param y1 Y location of the original position.
     * @param x2 X location of the target position.
     * @param y2 Y location of the target position.
     */
    public void move(int x1, int y1, int x2, int y2) {
        Piece p = board[x2][y2];
        // The captured ID is taken before the board changes; -1 means nothing was captured.
        int pieceId2 = (p == null) ? -1 : p.ID;
        Move move = new Move(x1, y1, x2, y2, pieceId2);
        if (!move.isIdle()) {
            assert (isValidMove(x1, y1, x2, y2));
            movePiece(move);
        }
        // A new move after undoing drops the redo tail. Example: size 10 at position 6 is cut to
        // 6, then the add makes size 7 and position 7.
        if (historyPos < history.size()) {
            history.setSize(historyPos);
        }
        history.add(move);
        historyPos = history.size();
        currentSide = currentSide.toggle();
    }

    /**
     * Save the state of the game to a DataOutput.
     */
    public void saveState(DataOutput dout) throws IOException {
        // Field order must stay in step with loadState.
        for (int i = 0; i < PIECE_NUM; i++) {
            dout.writeInt(pieces[i].x);
            dout.writeInt(pieces[i].y);
            dout.writeBoolean(pieces[i].alive);
        }
        dout.writeInt(history.size());
        for (int i = 0; i < history.size(); i++) {
            Move move = history.get(i);
            dout.writeInt(move.x1);
            dout.writeInt(move.y1);
            dout.writeInt(move.x2);
            dout.writeInt(move.y2);
            dout.writeInt(move.piece2);
        }
        dout.writeInt(historyPos);
        dout.writeBoolean(mySide == Side.RED);
        dout.writeBoolean(startSide == Side.RED);
        dout.writeBoolean(currentSide == Side.RED);
    }
}
