/*
 * Robolectric tests that start RoomActivity and drive it as a user would. They check the table
 * grid and login dialog shown on start, follow its menu into the settings, help and board screens,
 * wait for network failures to show up as popups, and tap pieces on the board. Each screen reached
 * from the menu is built from the very intent RoomActivity started, found through next. Waits use
 * Screens.waitFor, and board taps go through Screens.Grid, which reads the board geometry from the
 * freshly drawn pieces.
 */
package com.welvotro.cchessonline.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.welvotro.cchess.commonui.Help;
import com.welvotro.cchessonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The screens, each opened from RoomActivity as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {
    /**
     * Looks strings up in the app's resources, so the assertions compare against the app's own
     * text rather than literals.
     */
    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views, dialogs and
     * startup work already exist when get() returns.
     */
    private RoomActivity startRoom() {
        return Robolectric.buildActivity(RoomActivity.class).setup().get();
    }

    /**
     * Reads the intent that starter started through its shadow and checks that it targets type. It
     * then builds that activity from the same intent, so any extras passed along reach it; if
     * nothing was started, intent is null and the test fails with an exception.
     */
    private <T extends android.app.Activity> T next(RoomActivity from, Class<T> type, android.app.Activity starter) {
        Intent intent = shadowOf(starter).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void startShowsFiftyTablesAndTheLoginDialog() {
        RoomActivity room = startRoom();
        GridView grid = (GridView) room.findViewById(R.id.gridView);
        // Fifty positions, and position 49 shows "50", so table labels count from one.
        assertEquals(50, grid.getAdapter().getCount());
        assertEquals("50", ((TextView) ((TabletView) grid.getAdapter().getView(49, null, grid)).getChildAt(1)).getText());
        // The latest dialog is the one shown while the activity started; the username field proves
        // it is the login layout and not another alert.
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertNotNull(login.findViewById(R.id.username_edit));
        assertEquals(text(R.string.not_connected), ((TextView) room.findViewById(R.id.roomStatus)).getText().toString());
    }

    @Test
    public void autoLoginWithNoServerEndsInTheNetworkErrorPopup() {
        // Written before startRoom, so the setting is already stored when the activity starts.
        SettingsHelper.setRememberLogin(RuntimeEnvironment.getApplication(), true);
        RoomActivity room = startRoom();
        TextView status = (TextView) room.findViewById(R.id.roomStatus);
        // Polls until some dialog is showing; its message is checked only afterwards, so a
        // different popup fails at the assertion below rather than in the wait.
        Screens.waitFor("network error", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(text(R.string.network_error),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(text(R.string.not_connected), status.getText().toString());
    }

    @Test
    public void roomMenuOpensSettingsHelpAndBoard() {
        RoomActivity room = startRoom();

        // Menu handling is called directly with a RoboMenuItem that carries only the id, so no
        // options menu has to be inflated.
        room.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        SettingsActivity settings = next(room, SettingsActivity.class, room);
        CheckBoxPreference vibrate = (CheckBoxPreference) settings.findPreference(SettingsHelper.VIBRATE);
        assertFalse(vibrate.isChecked());
        vibrate.setChecked(true);
        // The assertion reads the default SharedPreferences under the preference's key, proving
        // that checking the box writes the value there.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(room).getBoolean(SettingsHelper.VIBRATE, false));
        ((CheckBoxPreference) settings.findPreference(SettingsHelper.SHOW_VALID_MOVES)).setChecked(false);
        // The board opened below depends on this value being off.
        assertFalse(SettingsHelper.isShowValidMoves(room));

        room.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        Help help = next(room, Help.class, room);
        WebView web = (WebView) help.findViewById(R.id.help_webview);
        // The help page is loaded as data with a base URL, so the shadow's last loaded data holds
        // its text.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Pick a table"));

        room.onOptionsItemSelected(new RoboMenuItem(R.id.menu_board));
        OnBoardActivity board = next(room, OnBoardActivity.class, room);
        new Screens.Grid(board).tap(1, 0);
        assertTrue(Screens.visible(board, Screens.FIRST_RECT));
        // The piece is selected, yet no valid-move markers show because show-valid-moves was
        // turned off above; the same tap in the board test shows two.
        assertEquals(0, Screens.visibleValidMarkers(board));
    }

    @Test
    public void anUnansweredLoginTimesOutIntoItsPopup() {
        RoomActivity room = startRoom();
        // Lowered before the positive button is clicked, so the login request that the click sends
        // is the one expected to time out.
        Factory.getNetService().setDefaultTimeout(300);
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a missing message into "null", so the check stays false instead of
        // throwing while the login dialog is still the latest.
        Screens.waitFor("the timeout", () -> text(R.string.network_timeout).equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        assertEquals(text(R.string.not_connected), ((TextView) room.findViewById(R.id.roomStatus)).getText().toString());
    }

    @Test
    public void boardTapSelectsWithMarkersAndMovesByTheRules() {
        // The room is started first, as in the app, before the board activity is built on its own
        // without an intent.
        startRoom();
        OnBoardActivity board = Robolectric.buildActivity(OnBoardActivity.class).setup().get();
        Screens.Grid grid = new Screens.Grid(board);
        grid.tap(1, 0);   // red horse
        assertTrue(Screens.visible(board, Screens.FIRST_RECT));
        // Two markers: from (1,0) the horse can reach (0,2) and (2,2); (3,1) is barred by the
        // blocked leg, and the other jumps leave the board.
        assertEquals(2, Screens.visibleValidMarkers(board));
        grid.tap(3, 1);   // its leg is blocked by the elephant
        // Piece 2, the horse tapped above, has not moved, so the blocked target was refused.
        assertEquals("1,0", grid.pointOf(2));
        grid.tap(2, 2);
        assertEquals("2,2", grid.pointOf(2));
        assertEquals(0, Screens.visibleValidMarkers(board));
    }
}
