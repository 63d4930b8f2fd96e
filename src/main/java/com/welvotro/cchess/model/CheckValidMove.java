/*
 * Decides whether one move is legal for the piece on its origin square, using only a grid indexed
 * board[x][y] with red's home rows at low y and black's at high y. The single entry point rejects
 * staying in place and captures of the mover's own side, then switches on piece type to check
 * shape, region and blocking points. It does not test check or repetition; Board calls it to
 * validate moves, and Checkmate calls it to ask whether an opposing piece could reach a general's
 * square.
 */
package com.welvotro.cchess.model;

/**
 * Class to implement the rules to allow movement.
 */
public class CheckValidMove {
    /**
     * Only applied to coordinate differences, which lie between -9 and 9.
     */
    private static int abs(int x) {
        return (x >= 0) ? x : -x;
    }

    /**
     * Check whether a piece in the board can move from (x1, y1) to (x2, y2).
     *
     * @param board The board to check against.
     * @param x1 The x index of the original location.
     * @param y1 The y index of the original location.
     * @param x2 The x index of the destination location.
     * @param y2 The y index of the destination location.
     */
    static boolean isValidMove(Piece[][] board, int x1, int y1, int x2, int y2) {
        // These range checks run only with assertions enabled; otherwise a bad coordinate surfaces
        // as an ArrayIndexOutOfBoundsException at the first array access.
        assert (x1 >= 0 && x1 <= Board.MAX_X && y1 >= 0 && y1 <= Board.MAX_Y);
        assert (x2 >= 0 && x2 <= Board.MAX_X && y2 >= 0 && y2 <= Board.MAX_Y);
        if (x1 == x2 && y1 == y2) {
            return false;
        }
        Piece p1 = board[x1][y1];
        // The origin must hold a piece; without assertions a null origin ends in a
        // NullPointerException at the side test or the type switch.
        assert (p1 != null);
        Piece p2 = board[x2][y2];
        // After this test any piece on the target belongs to the opponent, which every capture
        // branch below relies on.
        if (p2 != null && p2.side == p1.side) {
            return false;
        }

        switch (p1.type) {
            case GENERAL:
                if (p1.side == Side.RED) {
                    assert (x1 >= 3 && x1 <= 5 && y1 <= 2);
                    if (x2 < 3 || x2 > 5) {
                        return false;
                    }
                    // Inside its own palace rows the general steps exactly one orthogonal point,
                    // e.g. (4,0) to (4,1) gives 0 + 1 = 1.
                    if (y2 <= 2) {
                        return abs(x1 - x2) + abs(y1 - y2) == 1;
                    }
                    // Leaving the palace rows is allowed only as the facing-generals capture: same
                    // file, a general on the target, and every point strictly between empty; for
                    // (4,0) to (4,9) the loop checks y = 1 to 8.
                    if (x1 == x2 && board[x2][y2] != null && board[x2][y2].type == PieceType.GENERAL) {
                        assert (y1 < y2);
                        for (int i = y1 + 1; i < y2; i++) {
                            if (board[x1][i] != null) {
                                return false;
                            }
                        }
                        return true;
                    }
                    return false;
                } else {
                    assert (x1 >= 3 && x1 <= 5 && y1 >= 7);
                    if (x2 < 3 || x2 > 5) {
                        return false;
                    }
                    if (y2 >= 7) {
                        return abs(x1 - x2) + abs(y1 - y2) == 1;
                    }
                    if (x1 == x2 && board[x2][y2] != null && board[x2][y2].type == PieceType.GENERAL) {
                        assert (y1 > y2);
                        for (int i = y1 - 1; i > y2; i--) {
                            if (board[x1][i] != null) {
                                return false;
                            }
                        }
                        return true;
                    }
                    return false;
                }
            case GUARD:
                if (p1.side == Side.RED) {
                    // Only the palace centre and corners are handled: from x = 4 a guard may reach
                    // any corner of its palace, from elsewhere only the centre, so red (3,0) can
                    // only go to (4,1).
                    if (x1 == 4) {
                        if ((x2 == 3 || x2 == 5) && (y2 == 0 || y2 == 2)) {
                            return true;
                        }
                        return false;
                    } else {
                        if (x2 == 4 && y2 == 1) {
                            return true;
                        }
                        return false;
                    }
                } else {
                    if (x1 == 4) {
                        if ((x2 == 3 || x2 == 5) && (y2 == 7 || y2 == 9)) {
                            return true;
                        }
                        return false;
                    } else {
                        if (x2 == 4 && y2 == 8) {
                            return true;
                        }
                        return false;
                    }
                }
            case ELEPHANT:
                if (p1.side == Side.RED) {
                    // An elephant stays on its own side of the river: red rows 0 to 4, black rows
                    // 5 to 9.
                    assert (y1 <= 4);
                    if (y2 > 4) {
                        return false;
                    }
                } else {
                    assert (y1 >= 5);
                    if (y2 < 5) {
                        return false;
                    }
                }
                // Exactly two points diagonally with an empty midpoint; for (2,0) to (4,2) the
                // blocking point is (3,1).
                if (abs(x1 - x2) == 2 && abs(y1 - y2) == 2) {
                    if (board[(x1 + x2) / 2][(y1 + y2) / 2] != null) {
                        return false;
                    }
                    return true;
                }
                return false;
            // Red pawns move toward higher y and black toward lower y, never backwards; sideways
            // steps open up only past the river.
            case PAWN:
                if (p1.side == Side.RED) {
                    if (y1 <= 4) {  // Not on the opponent's side yet
                        return x1 == x2 && y2 == y1 + 1;
                    } else {
                        return (x1 == x2 && y2 == y1 + 1) || (y2 == y1 && abs(x1 - x2) == 1);
                    }
                } else {
                    if (y1 >= 5) {  // Not on the opponent's side yet
                        return x1 == x2 && y2 == y1 - 1;
                    } else {
                        return (x1 == x2 && y2 == y1 - 1) || (y2 == y1 && abs(x1 - x2) == 1);
                    }
                }
            case HORSE:
                // With integer distances the product is 2 only for a 1-by-2 or 2-by-1 step.
                if (abs(x1 - x2) * abs(y1 - y2) != 2) {
                    return false;
                }
                // The blocking leg is the point beside the origin along the two-point direction:
                // for (1,0) to (2,2) it is (1,1).
                if (abs(x1 - x2) == 2) {
                    if (board[(x1 + x2) / 2][y1] != null) {
                        return false;
                    }
                } else {
                    assert (abs(y1 - y2) == 2);
                    if (board[x1][(y1 + y2) / 2] != null) {
                        return false;
                    }
                }
                return true;
            case ROOK:
                // Slides along a file or rank with every point strictly between the ends empty.
                if (x1 == x2) {
                    for (int i = Math.min(y1, y2) + 1; i < Math.max(y1, y2); i++) {
                        if (board[x1][i] != null) {
                            return false;
                        }
                    }
                    return true;
                } else if (y1 == y2) {
                    for (int i = Math.min(x1, x2) + 1; i < Math.max(x1, x2); i++) {
                        if (board[i][y1] != null) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            case CANNON:
                if (x1 == x2 || y1 == y2) {
                    // A move onto an empty point follows the rook's rule.
                    if (board[x2][y2] == null) {
                        if (x1 == x2) {
                            for (int i = Math.min(y1, y2) + 1; i < Math.max(y1, y2); i++) {
                                if (board[x1][i] != null) {
                                    return false;
                                }
                            }
                            return true;
                        } else {
                            assert (y1 == y2);
                            for (int i = Math.min(x1, x2) + 1; i < Math.max(x1, x2); i++) {
                                if (board[i][y1] != null) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    }
                    // A capture needs exactly one piece of either side between the ends as a
                    // screen; for (1,2) to (1,9) in the starting layout only (1,7) lies between,
                    // so count is 1.
                    int count = 0;
                    if (x1 == x2) {
                        for (int i = Math.min(y1, y2) + 1; i < Math.max(y1, y2); i++) {
                            if (board[x1][i] != null) {
                                count++;
                            }
                        }
                    } else {
                        assert (y1 == y2);
                        for (int i = Math.min(x1, x2) + 1; i < Math.max(x1, x2); i++) {
                            if (board[i][y1] != null) {
                                count++;
                            }
                        }
                    }
                    if (count != 1) {
                        return false;
                    }
                    return true;
                }
                // Diagonal cannon moves are never valid.
                return false;
        }
        // Reached only for a piece type with no case above, which is then accepted.
        return true;
    }
}
