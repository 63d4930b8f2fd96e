/*
 * Runs RoomActivity and OnBoardActivity under Robolectric while a GameServer on port 6601 runs on
 * its own thread, and Bob, a separate NetServiceImpl, plays the other side. Answers arrive on
 * network threads, so the tests wait on conditions through Screens.waitFor. Bob's listener turns
 * each event into a string in bobSaw, and the app's own service is reached through Factory.
 * @Before starts the server and logs Bob in; @After disconnects every client and then stops the
 * server, so the next test can bind the same port.
 */
package com.welvotro.cchessonline.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvotro.cchess.commonui.BoardView;
import com.welvotro.cchessonline.R;
import com.welvotro.cchessonline.net.EmptyNetListener;
import com.welvotro.cchessonline.net.NetService;
import com.welvotro.cchessonline.net.NetServiceImpl;
import com.welvotro.cchessonline.proto.Proto;
import com.welvotro.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each online job, started from RoomActivity, against the stand-in game server; the other player
 * is a NetServiceImpl of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {
    private GameServer server;
    private Thread serverThread;
    private final List<NetServiceImpl> others = new CopyOnWriteArrayList<NetServiceImpl>();
    /**
     * Written by Bob's network thread and read by the test thread, hence a copy-on-write list.
     */
    private final List<String> bobSaw = new CopyOnWriteArrayList<String>();
    private NetServiceImpl bob;
    private ActivityController<RoomActivity> roomController;
    private RoomActivity room;
    private ActivityController<OnBoardActivity> boardController;
    private Screens.Grid grid;
    /**
     * Set only by startGame(true), from the play-request dialog the app shows.
     */
    private String requestTitle;

    @Before
    public void startServer() throws Exception {
        // At minimum version 4 the app logs in. obsoleteVersionOffersTheUpgrade restarts the
        // server at 5 to get the refusal.
        startServer(4);
        bob = player("bob-id", "Bob", bobSaw);
    }

    private void startServer(int minVersion) throws Exception {
        // The port is fixed because logIn's dialog and player() both connect to 6601.
        server = new GameServer(6601, minVersion);
        serverThread = new Thread(server);
        serverThread.start();
    }

    /** A closed server frees its port once its thread has left receive. */
    private void stopServer() throws InterruptedException {
        server.close();
        // A bounded wait, so a server thread that hangs cannot stall the whole run.
        serverThread.join(5000);
    }

    @After
    public void stop() throws InterruptedException {
        for (NetServiceImpl other : others) {
            other.disconnect();
        }
        // The app's service lives in Factory, outside the activities, so closing the activities
        // would not disconnect it.
        if (Factory.getNetService() != null) {
            Factory.getNetService().disconnect();
        }
        stopServer();
    }

    private NetServiceImpl player(String androidId, String nickname, final List<String> saw) {
        NetServiceImpl p = new NetServiceImpl();
        p.setAndroidId(androidId);
        p.setNickname(nickname);
        p.setNetListener(new EmptyNetListener() {
            public void onConnected() { saw.add("connected"); }
            public void onRequestPlay(String name) { saw.add("request " + name); }
            public void onNewGame() { saw.add("new game"); }
            // The four coordinates are run together: a move from (1,2) to (4,2) is recorded as
            // "move 1242".
            public void onMovePiece(Proto.MoveProto m) { saw.add("move " + m.getX1() + m.getY1() + m.getX2() + m.getY2()); }
            public void onChat(Proto.ChatProto chat) { saw.add("chat " + chat.getChatter() + ": " + chat.getChatMsg()); }
            public void onNudge() { saw.add("nudge"); }
            public void onQuitGame() { saw.add("quit"); }
            public void onErrorMsg(String msg) { saw.add("error " + msg); }
        });
        p.connect("localhost", 6601);
        others.add(p);
        // Returns only once the server has answered the login, so callers can act at once.
        Screens.waitFor(nickname + " logged in", () -> saw.contains("connected"));
        return p;
    }

    private void waitForBob(String event) {
        Screens.waitFor("Bob to see " + event, () -> bobSaw.contains(event));
    }

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private NetService app() {
        return Factory.getNetService();
    }

    private AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The always-true wait still runs through Screens.waitFor, which lets the work the click
        // queued on the main thread run before the test reads its result.
        Screens.waitFor("the main thread", () -> true);
    }

    private TextView status() {
        return (TextView) room.findViewById(R.id.roomStatus);
    }

    /** Starts the room and logs in through its dialog. */
    private void logIn(String nickname) {
        // setup runs the activity through resume, and the room then shows its login dialog without
        // being asked.
        roomController = Robolectric.buildActivity(RoomActivity.class).setup();
        room = roomController.get();
        AlertDialog login = latestDialog();
        ((EditText) login.findViewById(R.id.username_edit)).setText(nickname);
        click(login, DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor("login", () -> app().isConnected());
    }

    private void tapTable(int tableId) {
        GridView grid = (GridView) room.findViewById(R.id.gridView);
        // Position and id are both the table number.
        grid.performItemClick(grid.getAdapter().getView(tableId, null, grid), tableId, tableId);
    }

    /**
     * The first tap only selects the table and the second one sits, as
     * tablesShowWhoSitsAndTakeTwoTaps checks.
     */
    private void sit(int tableId) {
        tapTable(tableId);
        tapTable(tableId);
        Screens.waitFor("a seat", () -> app().getTableId() == tableId);
    }

    private int tableIcon(int tableId) {
        Drawable d = ((ImageView) tablet(tableId).getChildAt(0)).getDrawable();
        // The resource id that the icon's drawable was built from, compared with R.drawable
        // values.
        return shadowOf(d).getCreatedFromResId();
    }

    private TabletView tablet(int tableId) {
        GridView grid = (GridView) room.findViewById(R.id.gridView);
        return (TabletView) grid.getAdapter().getView(tableId, null, grid);
    }

    private Drawable tableRect(int tableId) {
        return ((ImageView) tablet(tableId).getChildAt(0)).getBackground();
    }

    /** Alice (the app) and Bob meet at table 0 and start a game; the app is red when it sits first. */
    private OnBoardActivity startGame(boolean appIsRed) {
        logIn("Alice");
        if (appIsRed) {
            sit(0);
            bob.selectTable(0);
            Screens.waitFor("the request", () -> latestDialog() != null && latestDialog().isShowing());
            requestTitle = String.valueOf(shadowOf(latestDialog()).getTitle());
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        } else {
            bob.selectTable(0);
            // Waiting for the room model to show Bob seated makes sure the app arrives second.
            Screens.waitFor("Bob seated", () -> app().getRoom().getTable(0).size() == 1);
            sit(0);
            waitForBob("request Alice");
            bob.answerRequestPlay(true);
        }
        waitForBob("new game");
        Screens.waitFor("the new game", () -> app().isPlaying());
        // Robolectric records the started activity without launching it, so the board is built
        // here from that same intent.
        Intent intent = shadowOf(room).getNextStartedActivity();
        assertEquals(OnBoardActivity.class.getName(), intent.getComponent().getClassName());
        boardController = Robolectric.buildActivity(OnBoardActivity.class, intent).setup();
        grid = new Screens.Grid(boardController.get());
        return boardController.get();
    }

    /** The app's player moves a piece by two taps; Bob is to see it. */
    private void appMoves(int x1, int y1, int x2, int y2) {
        grid.tap(x1, y1);
        grid.tap(x2, y2);
        waitForBob("move " + x1 + y1 + x2 + y2);
    }

    /** Bob moves a piece, taking the piece with id taken (or none, -1); the app's board is to show it. */
    private void bobMoves(int pieceId, int x1, int y1, int x2, int y2, int taken, boolean gameOver) {
        Proto.MoveProto.Builder m = Proto.MoveProto.newBuilder().setX1(x1).setY1(y1).setX2(x2).setY2(y2);
        // piece2 is set only when something is captured. gameOver is passed through to Bob's
        // service unchanged.
        bob.movePiece((taken < 0 ? m : m.setPiece2Id(taken)).build(), gameOver);
        // Done once the app's board shows the moved piece on its new point.
        Screens.waitFor("Bob's move", () -> grid.pointOf(pieceId).equals(x2 + "," + y2));
    }

    private String dialogTitle() {
        return String.valueOf(shadowOf(latestDialog()).getTitle());
    }

    @Test
    public void logInKeepsTheNicknameAndABlankOneIsAGuest() {
        logIn("Alice");
        // No table has been tapped yet, so the status line is empty.
        assertEquals("", status().getText().toString());
        assertEquals("Alice", app().getNickname());
        assertEquals("Alice", room.getSharedPreferences(RoomActivity.PREFS_NAME, 0).getString("nickname", null));

        room.onOptionsItemSelected(new RoboMenuItem(R.id.menu_connect));
        AlertDialog login = latestDialog();
        ((EditText) login.findViewById(R.id.username_edit)).setText("  ");
        click(login, DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor("guest login", () -> app().isConnected() && app().getNickname().startsWith("Guest"));
        assertNull(room.getSharedPreferences(RoomActivity.PREFS_NAME, 0).getString("nickname", null));
    }

    @Test
    public void obsoleteVersionOffersTheUpgrade() throws Exception {
        stopServer();
        startServer(5);
        // The login is sent without typing a nickname. The server refuses it as obsolete, so
        // isConnected is not awaited.
        logInExpectingNoConnection();
        Screens.waitFor("upgrade dialog", () -> text(R.string.obsolete_version)
                .equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
        // Yes on the upgrade dialog starts a view intent for the market page.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith("http://market.android.com/"));
    }

    private void logInExpectingNoConnection() {
        roomController = Robolectric.buildActivity(RoomActivity.class).setup();
        room = roomController.get();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void tablesShowWhoSitsAndTakeTwoTaps() {
        logIn("Alice");
        bob.selectTable(3);
        Screens.waitFor("Bob's table", () -> tableIcon(3) == R.drawable.table_half_marshal);

        // The first tap shows who sits and marks the table gray without taking a seat, so the
        // table id stays -1.
        tapTable(3);
        assertEquals("Bob", status().getText().toString());
        assertEquals(R.drawable.rect_gray, shadowOf(tableRect(3)).getCreatedFromResId());
        assertEquals(-1, app().getTableId());
        // The second tap sits. The table turns green and full, the status reads "Bob : Alice", and
        // Bob gets the request.
        tapTable(3);
        Screens.waitFor("a seat", () -> app().getTableId() == 3);
        assertEquals(R.drawable.rect_green, shadowOf(tableRect(3)).getCreatedFromResId());
        assertEquals(R.drawable.table_full, tableIcon(3));
        assertEquals("Bob : Alice", status().getText().toString());
        waitForBob("request Alice");

        // A third tap on one's own table leaves it, clearing the rectangle and leaving Bob's half
        // icon.
        tapTable(3);
        Screens.waitFor("leaving", () -> app().getTableId() == -1);
        assertNull(tableRect(3));
        assertEquals(R.drawable.table_half_marshal, tableIcon(3));

        NetServiceImpl carol = player("carol-id", "Carol", new CopyOnWriteArrayList<String>());
        bob.selectTable(5);
        carol.selectTable(5);
        Screens.waitFor("a full table", () -> tableIcon(5) == R.drawable.table_full);
        tapTable(5);
        tapTable(5);
        Screens.waitFor("the refusal", () -> latestDialog() != null && latestDialog().isShowing());
        // Table ids count from 0 but the message counts from 1, so table 5 is shown as "Table 6".
        assertEquals("Table 6 is full.", shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void playRequestNamesTheNewcomerAndYesOpensTheBoardForBoth() {
        OnBoardActivity board = startGame(true);
        assertEquals(String.format(text(R.string.request_play_format), "Bob"), requestTitle);
        assertEquals("Alice", ((TextView) board.findViewById(R.id.my_bar)).getText().toString());
        assertEquals("Bob", ((TextView) board.findViewById(R.id.opponent_bar)).getText().toString());
        // Red sees its own side at the bottom without flipping.
        assertFalse(grid.flipped);
    }

    @Test
    public void movesGoBothWaysOnBlacksFlippedBoard() {
        OnBoardActivity board = startGame(false);
        assertTrue(grid.flipped);
        // Red moves first, so a touch from black selects nothing.
        grid.tap(0, 6);   // red is to move: black's touch does nothing
        assertFalse(Screens.visible(board, Screens.FIRST_RECT + BoardView.RECT_SELECTED));

        bobMoves(4, 1, 2, 4, 2, -1, false);
        assertEquals("1,2", grid.at(Screens.FIRST_RECT + BoardView.RECT_FROM));
        assertEquals("4,2", grid.at(Screens.FIRST_RECT + BoardView.RECT_TO));
        appMoves(4, 6, 4, 5);
        bobMoves(12, 4, 3, 4, 4, -1, false);
        appMoves(0, 6, 0, 5);
        assertFalse(Screens.visible(board, Screens.FIRST_RECT + BoardView.RECT_RED));
        // Red pawn 12 takes black pawn 28 on (4,5) and becomes the screen between the red cannon
        // on (4,2) and the black general on (4,9), so the general's point is marked red for check.
        bobMoves(12, 4, 4, 4, 5, 28, false);   // the pawn gives the cannon its screen
        assertTrue(Screens.visible(board, Screens.FIRST_RECT + BoardView.RECT_RED));
        assertEquals("4,9", grid.at(Screens.FIRST_RECT + BoardView.RECT_RED));
    }

    @Test
    public void takingTheGeneralEndsTheGameAndYesTwiceStartsAnother() {
        startGame(true);
        // The cannon goes to the centre file and then takes (4,6) over the red pawn on (4,3).
        // After black's guard steps to (4,8), the cannon takes the general on (4,9) over it.
        appMoves(1, 2, 4, 2);
        bobMoves(29, 0, 6, 0, 5, -1, false);
        appMoves(4, 2, 4, 6);
        bobMoves(25, 5, 9, 4, 8, -1, false);
        appMoves(4, 6, 4, 9);
        assertEquals(text(R.string.game_over_win), dialogTitle());
        Screens.waitFor("Bob's game to end", () -> !bob.isPlaying());

        // Yes asks for another game, which Bob accepts; the new board puts cannon 4 back on (1,2).
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        bobSaw.clear();
        bob.answerRequestPlay(true);
        waitForBob("new game");
        Screens.waitFor("a new board", () -> grid.pointOf(4).equals("1,2"));

        appMoves(0, 3, 0, 4);
        bobMoves(20, 1, 7, 4, 7, -1, false);
        appMoves(0, 4, 0, 5);
        // Black cannon 20 takes red pawn 12 on (4,3) over the black pawn on (4,6). The red guard's
        // step to (4,1) then gives it a screen, and Bob's final move takes general 15 on (4,0).
        bobMoves(20, 4, 7, 4, 3, 12, false);
        appMoves(5, 0, 4, 1);
        bob.movePiece(Proto.MoveProto.newBuilder().setX1(4).setY1(3).setX2(4).setY2(0).setPiece2Id(15).build(), true);
        Screens.waitFor("the loss", () -> text(R.string.game_over_lost).equals(dialogTitle()));
    }

    @Test
    public void chatReachesTheOtherSideAndBlankIsNotSent() {
        OnBoardActivity board = startGame(true);
        board.onOptionsItemSelected(new RoboMenuItem(R.id.menu_chat));
        // The second menu_chat shows this same dialog object, so the test keeps using chat and its
        // fields.
        AlertDialog chat = latestDialog();
        ((EditText) chat.findViewById(R.id.chat_edit)).setText("  ");
        click(chat, DialogInterface.BUTTON_POSITIVE);
        board.onOptionsItemSelected(new RoboMenuItem(R.id.menu_chat));
        ((EditText) chat.findViewById(R.id.chat_edit)).setText("good game");
        click(chat, DialogInterface.BUTTON_POSITIVE);
        waitForBob("chat Alice: good game");

        bob.chat("thanks");
        TextView records = (TextView) chat.findViewById(R.id.chat_records);
        Screens.waitFor("Bob's line", () -> chat.isShowing() && records.getText().toString().contains("Bob: thanks"));
        // Only "good game" reached Bob; the blank line was never sent.
        assertEquals(1, bobSaw.stream().filter(e -> e.startsWith("chat")).count());
    }

    @Test
    public void nudgeBuzzesAndASecondWithinFifteenSecondsOnlyWarns() {
        OnBoardActivity board = startGame(true);
        PreferenceManager.getDefaultSharedPreferences(board).edit().putBoolean(SettingsHelper.VIBRATE, true).commit();
        Vibrator vibrator = (Vibrator) board.getSystemService(Context.VIBRATOR_SERVICE);
        bob.nudge();
        // An incoming nudge vibrates for 200 ms when the vibrate setting is on.
        Screens.waitFor("the buzz", () -> shadowOf(vibrator).getMilliseconds() == 200);

        board.onOptionsItemSelected(new RoboMenuItem(R.id.menu_nudge));
        waitForBob("nudge");
        // A second nudge within fifteen seconds shows the warning toast and is not sent.
        board.onOptionsItemSelected(new RoboMenuItem(R.id.menu_nudge));
        assertEquals(text(R.string.nudge_warning), ShadowToast.getTextOfLatestToast());
        // The move's round trip gives a second nudge, had one been sent, time to reach Bob before
        // the count.
        appMoves(1, 2, 4, 2);
        assertEquals(1, bobSaw.stream().filter(e -> e.equals("nudge")).count());
    }

    @Test
    public void refreshRebuildsTheBoardFromTheServer() {
        OnBoardActivity board = startGame(true);
        appMoves(1, 2, 4, 2);
        bobMoves(29, 0, 6, 0, 5, -1, false);
        // Selecting the red rook hides the last move's from and to markers.
        grid.tap(0, 0);   // a selection hides the last move's markers
        assertFalse(Screens.visible(board, Screens.FIRST_RECT + BoardView.RECT_TO));

        board.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh_board));
        // The rebuilt board restores the markers of Bob's last move, from (0,6) to (0,5), with no
        // selection, and keeps the cannon on (4,2).
        Screens.waitFor("the rebuilt board", () -> Screens.visible(board, Screens.FIRST_RECT + BoardView.RECT_TO));
        assertFalse(Screens.visible(board, Screens.FIRST_RECT + BoardView.RECT_SELECTED));
        assertEquals("0,6", grid.at(Screens.FIRST_RECT + BoardView.RECT_FROM));
        assertEquals("0,5", grid.at(Screens.FIRST_RECT + BoardView.RECT_TO));
        assertEquals("4,2", grid.pointOf(4));
    }

    @Test
    public void backAsksThenQuitTellsTheOpponent() {
        OnBoardActivity board = startGame(true);
        // Back first asks for confirmation; only yes finishes the board and tells Bob.
        board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(text(R.string.confirm_quit_game), dialogTitle());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(board.isFinishing());
        waitForBob("quit");
    }

    @Test
    public void opponentQuittingShowsADialogWhoseOkClosesTheBoard() {
        OnBoardActivity board = startGame(true);
        bob.quitGame();
        Screens.waitFor("the notice", () -> text(R.string.notify_quit_game).equals(dialogTitle()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(board.isFinishing());
    }

    @Test
    public void rotationKeepsTheConnectionAndThePosition() {
        startGame(true);
        NetService service = app();
        // Recreating the room keeps the same service object from Factory, still connected, and the
        // room still shows table 0 full.
        roomController.recreate();
        room = roomController.get();
        assertTrue(app().isConnected());
        assertEquals(service, app());
        assertEquals(R.drawable.table_full, tableIcon(0));

        appMoves(1, 2, 4, 2);
        // The recreated board shows the move made before it was recreated, and Bob's next move
        // still reaches it.
        boardController.recreate();
        grid = new Screens.Grid(boardController.get());
        assertEquals("4,2", grid.pointOf(4));
        bobMoves(29, 0, 6, 0, 5, -1, false);
    }
}
