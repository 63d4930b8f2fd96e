/*
 * Fills the static fields of ResourceIds with this app's generated R values, one plain assignment
 * per resource, grouped by kind. Nothing is computed or checked, so a field holds the right id
 * only if its line here names the matching R entry.
 */
package com.welvotro.cchessonline.ui;

import com.welvotro.cchess.commonui.ResourceIds;
import com.welvotro.cchessonline.R;

/**
 * Copies this app's generated resource ids into ResourceIds, so the shared board and help code can use this
 * app's resources.
 */
class ResourceIdsMap {
    /**
     * This must run before shared code reads any ResourceIds field. Factory's static initializer calls it.
     * Every resource the shared code uses needs a line here.
     */
    static void toResourceIds() {
        // Fourteen piece images, seven per side, each copied under the name it has in R.
        ResourceIds.drawable.black_cannon = R.drawable.black_cannon;
        ResourceIds.drawable.black_elephant = R.drawable.black_elephant;
        ResourceIds.drawable.black_general = R.drawable.black_general;
        ResourceIds.drawable.black_guard = R.drawable.black_guard;
        ResourceIds.drawable.black_horse = R.drawable.black_horse;
        ResourceIds.drawable.black_pawn = R.drawable.black_pawn;
        ResourceIds.drawable.black_rook = R.drawable.black_rook;
        ResourceIds.drawable.board = R.drawable.board;
        // The four colored rectangles are copied in the same way.
        ResourceIds.drawable.rect_blue = R.drawable.rect_blue;
        ResourceIds.drawable.rect_gray = R.drawable.rect_gray;
        ResourceIds.drawable.rect_green = R.drawable.rect_green;
        ResourceIds.drawable.rect_red = R.drawable.rect_red;
        ResourceIds.drawable.red_cannon = R.drawable.red_cannon;
        ResourceIds.drawable.red_elephant = R.drawable.red_elephant;
        ResourceIds.drawable.red_general = R.drawable.red_general;
        ResourceIds.drawable.red_guard = R.drawable.red_guard;
        ResourceIds.drawable.red_horse = R.drawable.red_horse;
        ResourceIds.drawable.red_pawn = R.drawable.red_pawn;
        ResourceIds.drawable.red_rook = R.drawable.red_rook;

        // View ids that the shared board and help code look up by name.
        ResourceIds.id.board_pane = R.id.board_pane;
        ResourceIds.id.help_webview = R.id.help_webview;

        // The help screen's layout and the raw help resource that goes with it.
        ResourceIds.layout.help = R.layout.help;

        ResourceIds.raw.help = R.raw.help;

        // Labels for yes, no, ok and cancel buttons.
        ResourceIds.string.no = R.string.no;
        ResourceIds.string.yes = R.string.yes;
        ResourceIds.string.ok = R.string.ok;
        ResourceIds.string.cancel = R.string.cancel;
    }
}
