/*
 * Holds Android resource ids for the common UI as non-final static ints grouped like a generated R
 * class. The fields keep Java's default of zero until they are assigned; BoardViewImpl and Help
 * read them when they build their views.
 */
package com.welvotro.cchess.commonui;

/**
 * Resource ids used by the common UI.
 */
public class ResourceIds {
    /**
     * Board, piece and marker images read by BoardViewImpl.
     */
    public static class drawable {
        public static int board;

        public static int black_cannon;
        public static int black_elephant;
        public static int black_general;
        public static int black_guard;
        public static int black_horse;
        public static int black_pawn;
        public static int black_rook;
        public static int red_cannon;
        public static int red_elephant;
        public static int red_general;
        public static int red_guard;
        public static int red_horse;
        public static int red_pawn;
        public static int red_rook;
        public static int rect_blue;
        public static int rect_gray;
        public static int rect_green;
        public static int rect_red;
    }

    public static class layout {
        public static int help;
    }

    public static class id {
        public static int board_pane;
        public static int help_webview;
    }

    public static class string {
        public static int cancel;
        public static int no;
        public static int ok;
        public static int yes;
    }

    /**
     * The raw help page that Help reads.
     */
    public static class raw {
        public static int help;
    }
}
