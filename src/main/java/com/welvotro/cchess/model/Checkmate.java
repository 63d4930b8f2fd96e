package com.welvotro.cchess.model;

/**
 * Class to judge whether a side is in check.
 */
public class Checkmate {
    /**
     * Check whether the general of a side can be captured by an opponent piece.
     *
     * @param pieces The piece array of the board.
     * @param board  The board positions.
     * @param side   The side whose general is checked.
     * @return true if the general of the side is alive and under attack, otherwise false.
     */
    public static boolean isChecked(Piece[] pieces, Piece[][] board, Side side) {
        assert (pieces.length == Board.PIECE_NUM);
        assert (side != null);

        Piece general;
        int s, e;
        if (side == Side.RED) {
            // Attackers are the opponent's half of the piece array: 16-31 when checking red and
            // 0-15 when checking black. The opposing general is included, so facing generals on
            // an open file count as check.
            s = 16;
            e = 32;
            general = pieces[Board.RED_GENERAL_INDEX];
        } else {
            s = 0;
            e = 16;
            general = pieces[Board.BLACK_GENERAL_INDEX];
        }
        // A dead general cannot be checked.
        if (!general.alive) {
            return false;
        }
        for (int i = s; i < e; i++) {
            Piece piece = pieces[i];
            if (!piece.alive) {
                continue;
            }
            // The pieces array and the board must agree, because attack paths are tested on the
            // board using each piece's stored position.
            if (CheckValidMove.isValidMove(board, piece.x, piece.y, general.x, general.y)) {
                return true;
            }
        }
        return false;
    }
}
