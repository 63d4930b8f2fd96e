/*
 * Draws a Chinese chess board, its pieces and its marker rectangles as ImageViews placed by
 * absolute position in an AbsoluteLayout, and turns touches into board cells. create computes cell
 * sizes from the screen width and builds every view once. Later calls only move, show or hide
 * those views, so create must run before any other method. Cells are columns 0–8 and rows 0–9,
 * with row 9 drawn at the top. When mySide is not red, both axes are mirrored for drawing and for
 * touches alike, and touch cells are passed to the BoardSink.
 */
package com.welvotro.cchess.commonui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.welvotro.cchess.model.Move;
import com.welvotro.cchess.model.Piece;
import com.welvotro.cchess.model.Side;

import java.util.List;

public class BoardViewImpl implements BoardView {

    /**
     * Static, and rewritten by computeSizes, so it holds the offset from the most recent create.
     */
    private static int BOARD_X0 = 0;
    private static int BOARD_Y0 = 5;
    private static final int BOARD_IMAGE_WIDTH = 439;
    private static final int BOARD_IMAGE_HEIGHT = 486;

    private static final int BOARD_IMAGE_DX = 15;
    /**
     * Distance in unscaled image pixels from the board image's left and top edges to where the
     * cell grid starts.
     */
    private static final int BOARD_IMAGE_DX1 = 7;
    private static final int BOARD_IMAGE_DY1 = 7;
    private int cellWidth;
    private int cellHeight;
    private int boardWidth;
    private int boardHeight;
    private int pieceWidth;
    private int pieceHeight;
    /**
     * Pixel origin of the cell grid: column x starts at X0 + x*cellWidth and display row r at Y0 +
     * r*cellHeight.
     */
    private int X0;
    private int Y0;
    /**
     * Indexed by a piece type's id, so the order must match those ids.
     */
    private final int[] RED_IMAGE_IDS = {
            ResourceIds.drawable.red_rook,
            ResourceIds.drawable.red_horse,
            ResourceIds.drawable.red_cannon,
            ResourceIds.drawable.red_pawn,
            ResourceIds.drawable.red_elephant,
            ResourceIds.drawable.red_guard,
            ResourceIds.drawable.red_general,
    };
    private final int[] BLACK_IMAGE_IDS = {
            ResourceIds.drawable.black_rook,
            ResourceIds.drawable.black_horse,
            ResourceIds.drawable.black_cannon,
            ResourceIds.drawable.black_pawn,
            ResourceIds.drawable.black_elephant,
            ResourceIds.drawable.black_guard,
            ResourceIds.drawable.black_general,
    };
    /**
     * One image for each RECT_* constant, in the order of the constants.
     */
    private final int[] RECT_IMAGE_IDS = {
            ResourceIds.drawable.rect_green,  // RECT_SELECTED
            ResourceIds.drawable.rect_green,  // RECT_FROM
            ResourceIds.drawable.rect_green,  // RECT_TO
            ResourceIds.drawable.rect_red,    // RECT_RED
            ResourceIds.drawable.rect_blue   // RECT_CURSOR
    };
    protected AbsoluteLayout container;
    private BoardSink boardSink;
    private ImageView[] pieceImages;
    private ImageView[] rectImages;
    private ImageView[] rectValids;  // Markers for the selected piece's valid moves
    private Side mySide = Side.RED;
    /**
     * How many rectValids are visible, so hideValidMoves hides only those.
     */
    private int numValidMoves = 0;

    public BoardViewImpl(BoardSink boardSink) {
        this.boardSink = boardSink;
    }

    /**
     * 424 image pixels span the nine columns. For a 480-pixel screen: cellWidth 480*424/3951 = 51,
     * scale 51*9/424 ≈ 1.083, boardWidth 475, boardHeight 475*486/439 = 525, BOARD_X0
     * (480-475)/2+1 = 3, X0 3+8 = 11, Y0 8+5 = 13.
     */
    private void computeSizes(int screenWidth) {
        cellWidth = screenWidth*424/3951;
        double scale = cellWidth*9.0/424.0;
        boardWidth = (int) (BOARD_IMAGE_WIDTH * scale);
        cellHeight = cellWidth;
        boardHeight = boardWidth*BOARD_IMAGE_HEIGHT/BOARD_IMAGE_WIDTH;
        // Pieces are two pixels smaller than a cell, which leaves a gap between neighbours.
        pieceWidth = cellWidth - 2;
        pieceHeight = cellHeight - 2;
        BOARD_X0 = (screenWidth - boardWidth)/2 + 1;
        X0 = BOARD_X0 + (int) (BOARD_IMAGE_DX1*scale + 0.5);
        Y0 = (int) (BOARD_IMAGE_DY1*scale + 0.5) + BOARD_Y0;
    }

    private ImageView createImage(AbsoluteLayout container, int resourceId,
                                  int x, int y, int width, int height,
                                  boolean visible) {
        // Each image is added to the layout at an absolute position; hidden ones stay in the
        // layout as INVISIBLE, so later calls only toggle visibility.
        ImageView view = new ImageView(container.getContext());
        view.setImageResource(resourceId);
        container.addView(view, new AbsoluteLayout.LayoutParams(width, height, x, y));
        if (!visible)
            view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Mirrors board coordinates for the black player before placing the view, e.g. cell (0, 0)
     * becomes (8, 9).
     */
    private void moveImage(ImageView imageView, int x, int y) {
        // Flip the board when playing black
        if (mySide != Side.RED) {
            x = 8 - x;
            y = 9 - y;
        }
        moveScreenImage(imageView, x, y);
    }

    private void moveScreenImage(ImageView imageView, int x, int y) {
        // Compute screen positions
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) imageView.getLayoutParams();
        // Centres the view in its cell by its current size; row 9 lands at Y0 and row 0 at the
        // bottom.
        lp.x = X0 + x*cellWidth + (cellWidth - imageView.getWidth())/2;
        lp.y = Y0 + (9 - y)*cellHeight
                + (cellHeight - imageView.getHeight())/2;
        imageView.setLayoutParams(lp);
    }

    @Override
    public void create(Side mySide, Piece[] pieces, AbsoluteLayout container, int screenWidth) {
        this.mySide = mySide;
        computeSizes(screenWidth);

        // Create views
        this.container = container;
        // Board
        createImage(this.container, ResourceIds.drawable.board, BOARD_X0, BOARD_Y0,
                boardWidth, boardHeight,  true);
        // Pieces
        pieceImages = new ImageView[pieces.length];
        for (int i = 0;  i < pieces.length;  i ++) {
            // The image is chosen by side, then by piece type id.
            int id = pieces[i].side == Side.RED ? RED_IMAGE_IDS[pieces[i].type.id]
                    : BLACK_IMAGE_IDS[pieces[i].type.id];
            int x = pieces[i].x;
            int y = pieces[i].y;
            // The same flip and centring as moveImage, done inline because the views don't exist
            // yet; captured pieces start invisible.
            if (mySide != Side.RED) {
                x = 8 - x;
                y = 9 - y;
            }
            x = X0 + x*cellWidth + (cellWidth - pieceWidth)/2;
            y = Y0 + (9 - y)*cellHeight + (cellHeight - pieceHeight)/2;
            ImageView piece = createImage(this.container, id, x, y, pieceWidth, pieceHeight,
                     pieces[i].alive);
            pieceImages[i] = piece;
        }

        // Rect
        rectImages = new ImageView[RECT_IMAGE_IDS.length];
        for (int i = 0;  i < RECT_IMAGE_IDS.length;  i ++)
            rectImages[i] = createImage(this.container, RECT_IMAGE_IDS[i], X0, Y0,
                    cellWidth, cellHeight, false);
        // Pool of 17 gray markers that showValidMoves fills from index 0.
        rectValids = new ImageView[17];

        for (int i = 0;  i < rectValids.length;  i ++)
            rectValids[i] = createImage(this.container, ResourceIds.drawable.rect_gray, X0, Y0,
                    cellWidth, cellHeight, false);

        // Set listener
        this.container.setOnTouchListener(new TouchListener());
    }

    @Override
    public void hidePiece(int pieceId) {
        pieceImages[pieceId].setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideRect(int rectId) {
        rectImages[rectId].setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideValidMoves() {
        for (int i = 0;  i < numValidMoves;  i ++)
            rectValids[i].setVisibility(View.INVISIBLE);
        numValidMoves = 0;
    }

    @Override
    public void onTouchScreenXY(int screenX, int screenY) {
        // Translate screen cells to board cells when the board is flipped
        if (mySide != Side.RED) {
            // Reverses the drawing flip, so the sink always receives model coordinates.
            screenX = 8 - screenX;
            screenY = 9 - screenY;
        }
        if (boardSink != null)
            boardSink.onTouchXY(screenX, screenY);
    }

    @Override
    public void reinit(Side mySide, Piece[] pieces) {
        this.mySide = mySide;
        // Repositions and re-shows every piece for a new game or side without recreating any
        // views, then hides all markers.
        for (int i = 0;  i < pieces.length;  i ++) {
            moveImage(pieceImages[i], pieces[i].x, pieces[i].y);
            pieceImages[i].setVisibility(pieces[i].alive ? View.VISIBLE : View.INVISIBLE);
        }
        for (ImageView view : rectImages)
            view.setVisibility(View.INVISIBLE);
        for (ImageView view : rectValids)
            view.setVisibility(View.INVISIBLE);
        // Makes the layout apply the changed layout params.
        container.requestLayout();
    }

    @Override
    public void showPiece(int pieceId, int x, int y) {
        ImageView view = pieceImages[pieceId];
        moveImage(view, x, y);
        if (view.getVisibility() != View.VISIBLE)
            view.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRect(int rectId, int x, int y) {
        ImageView view = rectImages[rectId];
        moveImage(view, x, y);
        if (view.getVisibility() != View.VISIBLE)
            view.setVisibility(View.VISIBLE);
    }

    @Override
    public void showValidMoves(List<Move> moves) {
        // The i-th move uses the i-th pooled marker; callers hide the previous set first.
        for (int i = 0;  i < moves.size();  i ++) {
            Move move = moves.get(i);
            ImageView view = rectValids[i];
            moveImage(view, move.x2, move.y2);
            view.setVisibility(View.VISIBLE);
        }
        numValidMoves = moves.size();
    }

    private class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Integer division maps pixels to cells, e.g. with X0 11 and cellWidth 51, x = 120
                // gives column (120-11)/51 = 2. The y result is flipped so the top row is 9.
                int screenX = (((int) event.getX()) - X0)/cellWidth;
                int screenY = 9 - (((int) event.getY()) - Y0)/cellHeight;
                // Touches outside the 9 by 10 grid are dropped.
                if (screenX >= 0  &&  screenX <= 8  &&
                        screenY >= 0  &&  screenY <= 9)
                    onTouchScreenXY(screenX, screenY);
            }
            return false;  // Event not consumed
        }
    }
}
