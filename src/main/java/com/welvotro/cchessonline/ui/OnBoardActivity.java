/*
 * Runs the board screen of an online game, using the NetService that Factory holds. A listener
 * installed in onCreate feeds server events into the Board model, its BoardControl and the
 * BoardView: full board snapshots, single opponent moves, chat, errors, and quit and new-game
 * notices. Local touches come back through a BoardSink. On the player's own turn a touch either
 * selects a piece or, on a valid target, applies the move locally and then sends it with a
 * game-over flag. The quit and game-over dialogs share one activeDialog slot, so opening one
 * dismisses the other, while chat keeps its own dialog and in-memory record list.
 */
package com.welvotro.cchessonline.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvotro.cchess.commonui.BoardControl;
import com.welvotro.cchess.commonui.BoardControlImpl;
import com.welvotro.cchess.commonui.BoardSink;
import com.welvotro.cchess.commonui.BoardView;
import com.welvotro.cchess.commonui.BoardViewImpl;
import com.welvotro.cchess.commonui.Help;
import com.welvotro.cchess.model.Board;
import com.welvotro.cchess.model.Move;
import com.welvotro.cchess.model.Piece;
import com.welvotro.cchess.model.Side;
import com.welvotro.cchessonline.R;
import com.welvotro.cchessonline.net.EmptyNetListener;
import com.welvotro.cchessonline.net.NetService;
import com.welvotro.cchessonline.proto.Proto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * activity to hold the board
 */
public class OnBoardActivity extends Activity {
    /**
     * Nudges closer together than 15,000 ms are refused with a toast.
     */
    private static final long MIN_NUDGE_INTERVAL = 15 * 1000;

    private TextView myBar = null;
    private TextView opponentBar = null;

    private Handler handler = new Handler();
    private NetService netService;
    private Dialog activeDialog = null;
    private AbsoluteLayout container;
    /**
     * The popup gets this activity as its context now, but it builds its dialog only on the first
     * show, after the activity is created.
     */
    private AlertPopup alertPopup = new AlertPopup(this);

    /**
     * 0 means no nudge has been sent yet; the current time is far beyond 15 s after 0, so the
     * first nudge always goes through.
     */
    private long lastNudgeTime = 0;

    /**
     * Chat history for this screen only: sendChat and onChat add to it, and onCreate clears it.
     */
    private Vector<Proto.ChatProto> chatRecords = new Vector<Proto.ChatProto>();
    /**
     * The dialog is built once on its first show, and chatRecordsView and chatEdit are set at the
     * same moment, so they are null until then.
     */
    private Dialog chatDialog = null;
    private TextView chatRecordsView = null;
    private EditText chatEdit = null;

    /**
     * The sink refers to board and boardControl, which are declared further down, but it reads
     * them only when a callback runs, after all fields are set.
     */
    private BoardSink boardSink = new BoardSink() {
        private Handler handler = new Handler();

        @Override
        public void onGameover(Side winner) {
            // The winner is read again from the board rather than taken from the argument.
            showGameoverDialog(board.getWinner());
        }

        @Override
        public void onTouchXY(int x, int y) {
            // Touches during the opponent's turn do nothing.
            if (board.getCurrentSide() != board.getMySide()) {
                // not your turn
            } else if (!boardControl.isSelected()) {
                boardControl.select(x, y);
            } else {
                Piece selected = boardControl.getSelectedPiece();
                // With a piece already selected, a touch on a valid target moves it; any other
                // touch is passed to select instead.
                if (board.isValidMoveNoDup(selected.x, selected.y, x, y)) {
                    Proto.MoveProto.Builder builder = Proto.MoveProto.newBuilder();
                    builder.setX1(selected.x).setY1(selected.y).setX2(x).setY2(y);

                    // captured piece, looked up before the move is applied
                    Piece p2 = board.getBoard()[x][y];
                    // Piece2Id stays unset for a move onto an empty square.
                    if (p2 != null) {
                        builder.setPiece2Id(p2.ID);
                    }

                    // The move is applied locally before sending, so isGameOver below checks the
                    // position after it.
                    boardControl.move(selected.x, selected.y, x, y);
                    boardControl.unselect();

                    boolean gameover = board.isGameOver();

                    // The game-over flag sent to the server comes from the local board.
                    netService.movePiece(builder.build(), gameover);

                    if (gameover) {
                        onGameover(board.getWinner());
                    }
                } else {
                    boardControl.select(x, y);
                }
            }
        }

        @Override
        public void post(Runnable r) {
            handler.post(r);
        }
    };

    /**
     * The view reports touches to boardSink, and the control drives both the model and the view,
     * so all three must be built in this order.
     */
    private Board board = new Board();
    private BoardView boardView = new BoardViewImpl(boardSink);
    private BoardControl boardControl = new BoardControlImpl(board, boardView);

    private class OnBoardNetListener extends EmptyNetListener {
        @Override
        public void onBoardUpdated(List<Proto.MoveProto> moves, Side mySide, Side startSide, Side currentSide) {
            // Rebuilds the whole board from the full move list. If any move is off the board, the
            // whole update is dropped before anything changes, and the current position stays.
            List<Move> movelist = new ArrayList<Move>(moves.size());
            for (int i = 0; i < moves.size(); ++i) {
                Proto.MoveProto m = moves.get(i);
                if (!isMoveInRange(m)) {
                    return;
                }
                movelist.add(new Move(m.getX1(), m.getY1(), m.getX2(), m.getY2(), m.getPiece2Id()));
            }

            board.init(mySide, startSide, currentSide, movelist);
            boardControl.init();
            boardView.reinit(mySide, board.getPieces());

            // The last move is highlighted only when it is now this player's turn. A move with a
            // negative x1 gets no highlight squares.
            if (movelist.size() > 0 && mySide == currentSide) {
                Move last = movelist.get(movelist.size() - 1);
                if (last.x1 >= 0) {
                    boardView.showRect(BoardView.RECT_FROM, last.x1, last.y1);
                    boardView.showRect(BoardView.RECT_TO, last.x2, last.y2);
                }
            }

            // The check marker and the game-over test both run on the rebuilt position.
            boardControl.showChecked();

            if (board.isGameOver()) {
                boardSink.onGameover(board.getWinner());
            }
        }

        @Override
        public void onChat(Proto.ChatProto chat) {
            // Each incoming chat opens the chat dialog, or refreshes its text if it is already
            // open.
            chatRecords.add(chat);
            showChatDialog();
        }

        @Override
        public void onErrorMsg(String errorMsg) {
            alertPopup.show(errorMsg);
        }

        @Override
        public void onMovePiece(Proto.MoveProto mp) {
            opponentMove(mp);

            SettingsHelper.notifyMovePiece(OnBoardActivity.this);
        }

        @Override
        public void onNetworkError(IOException e) {
            String errorMsg = getResString(R.string.network_error);
            alertPopup.show(errorMsg);
        }

        @Override
        public void onNewGame() {
            newGame();
        }

        @Override
        public void onNudge() {
            SettingsHelper.nudge(OnBoardActivity.this);
        }

        @Override
        public void onQuitGame() {
            // The quit notice replaces any open quit or game-over dialog, and its OK button
            // finishes the activity.
            closeActiveDialog();

            Dialog dialog = new AlertDialog.Builder(OnBoardActivity.this).setTitle(R.string.notify_quit_game).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create();

            dialog.show();
            activeDialog = dialog;

            SettingsHelper.notifyEvent(OnBoardActivity.this);
        }

        @Override
        public void onTimeout() {
            String errorMsg = getResString(R.string.network_timeout);
            alertPopup.show(errorMsg);
        }

        @Override
        public void post(Runnable r) {
            handler.post(r);
        }
    }

    /**
     * Called by the Yes button of the game-over dialog.
     */
    private void acceptPlay(boolean accept) {
        netService.answerRequestPlay(accept);
    }

    private void closeActiveDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * The record view and edit field are kept in fields so showChatDialog can update them later.
     * Send trims the input and hands it to sendChat; Close has an empty listener. Either button
     * then dismisses the dialog.
     */
    private Dialog createChatDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.chat_dialog, null);
        chatRecordsView = (TextView) view.findViewById(R.id.chat_records);
        chatEdit = (EditText) view.findViewById(R.id.chat_edit);
        return new AlertDialog.Builder(this).setView(view).setTitle(R.string.chat_title)

        .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendChat(chatEdit.getText().toString().trim());
            }
        }).

        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
    }

    /**
     * One line per record, "chatter: message"; chatter p1 and message hi give "p1: hi\n". The chat
     * time is not shown.
     */
    private String formatChatRecords() {
        StringBuilder sb = new StringBuilder();
        for (Proto.ChatProto msg : chatRecords) {
            sb.append(String.format("%s: %s\n", msg.getChatter(), msg.getChatMsg()));
        }
        return sb.toString();
    }

    private String getResString(int resId) {
        return getResources().getString(resId);
    }

    public static void help(Activity activity) {
        activity.startActivity(new Intent(activity.getApplicationContext(), Help.class));
    }

    /**
     * Resets to a starting position (null move list) using the sides NetService reports now.
     * Unlike onBoardUpdated, it shows no last-move highlight and runs no game-over check.
     */
    private void newGame() {
        board.init(netService.getMySide(), netService.getStartSide(), netService.getCurrentSide(), null);
        boardControl.init();
        boardView.reinit(board.getMySide(), board.getPieces());
    }

    private void nudge() {
        long curTime = System.currentTimeMillis();
        long delta = curTime - lastNudgeTime;
        // For a last nudge at 100,000 ms, a try at 110,000 gives a delta of 10,000, so only the
        // toast shows and lastNudgeTime stays; at 116,000 the nudge is sent and the time is
        // updated.
        if (delta < MIN_NUDGE_INTERVAL) {
            String msg = getResources().getString(R.string.nudge_warning);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            netService.nudge();
            lastNudgeTime = curTime;
        }
    }

    /**
     * Bounds come from the board array itself, with x indexing the outer array and y the inner
     * one. The && ensures squares[x] is read only once x is in range.
     */
    private boolean isOnBoard(int x, int y) {
        Piece[][] squares = board.getBoard();
        return x >= 0 && x < squares.length && y >= 0 && y < squares[x].length;
    }

    /**
     * A negative x1 passes without further checks; otherwise both endpoints must lie on the board.
     */
    private boolean isMoveInRange(Proto.MoveProto mp) {
        if (mp.getX1() < 0) {
            return true;
        }
        return isOnBoard(mp.getX1(), mp.getY1()) && isOnBoard(mp.getX2(), mp.getY2());
    }

    /**
     * Applies one opponent move on top of the current position, rather than rebuilding the board
     * as onBoardUpdated does. A move off the board is dropped without notice.
     */
    private void opponentMove(Proto.MoveProto mp) {
        if (!isMoveInRange(mp)) {
            return;
        }
        // The move is applied before the highlight and the game-over check, so both see the new
        // position.
        boardControl.move(mp.getX1(), mp.getY1(), mp.getX2(), mp.getY2());
        if (mp.getX1() >= 0) {
            boardView.showRect(BoardView.RECT_FROM, mp.getX1(), mp.getY1());
            boardView.showRect(BoardView.RECT_TO, mp.getX2(), mp.getY2());
        }

        if (board.isGameOver()) {
            boardSink.onGameover(board.getWinner());
        }
    }

    /**
     * Closes the screen right after telling the server, without waiting for any reply.
     */
    private void quitGame() {
        netService.quitGame();

        finish();
    }

    /**
     * Only sends the query; the board changes only if a later listener callback delivers an
     * update.
     */
    private void refreshBoard() {
        netService.queryPlayTable();
    }

    /**
     * Empty input is ignored; callers pass trimmed text, so whitespace-only input counts as empty.
     * A sent message is also added locally with the own nickname and current time, and it appears
     * the next time showChatDialog runs.
     */
    private void sendChat(String chat) {
        if (chat == null || chat.length() == 0)
            return;

        netService.chat(chat);

        Proto.ChatProto.Builder builder = Proto.ChatProto.newBuilder();
        builder.setChatMsg(chat);
        builder.setChatter(netService.getNickname());
        builder.setChatTime(System.currentTimeMillis());
        chatRecords.add(builder.build());
    }

    /**
     * Each call rewrites the records view from the full history. The dialog is shown, and its edit
     * text selected, only when it is not already showing, so a chat that arrives while it is open
     * just updates the text.
     */
    private void showChatDialog() {
        if (chatDialog == null) {
            chatDialog = createChatDialog();
        }

        String str = formatChatRecords();
        chatRecordsView.setText(str);

        if (!chatDialog.isShowing()) {
            chatDialog.show();
            chatEdit.selectAll();
        }
    }

    private void showQuitGameDialog() {
        closeActiveDialog();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; Cancel just lets the dialog close.
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    quitGame();
                    break;
                }
            }
        };

        Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.confirm_quit_game)
            .setPositiveButton(R.string.quit_game, listener)
            .setNegativeButton(R.string.cancel, listener)
            .create();

        dialog.show();
        activeDialog = dialog;
    }

    private void showSettings() {
        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
    }

    /**
     * Reads the state that saveGame wrote to the app-private file "boardState", then rebuilds the
     * control and the view from it. On IOException the stack trace is printed and the control and
     * view are not reinitialised.
     */
    protected void loadGame() {
        DataInputStream dis;
        try (FileInputStream fis = openFileInput("boardState")) {
            dis = new DataInputStream(fis);
            board.loadState(dis);

            boardControl.init();
            boardView.reinit(board.getMySide(), board.getPieces());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.board);

        container = (AbsoluteLayout) findViewById(R.id.board_pane);

        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();

        myBar = (TextView) findViewById(R.id.my_bar);
        opponentBar = (TextView) findViewById(R.id.opponent_bar);

        // Without a NetService from Factory, the activity finishes here and none of the setup
        // below runs.
        netService = Factory.getNetService();
        if (netService == null) {
            finish();
        } else {
            netService.setNetListener(new OnBoardNetListener());

            // Registers this screen as the current activity, so code reached through Factory can
            // find it.
            Factory.setCurrentActivity(this);

            // Starts from the sides NetService reports and a null move list; later positions come
            // through the listener.
            board.init(netService.getMySide(), netService.getStartSide(), netService.getCurrentSide(), null);

            boardControl.init();

            // After recreation, the control state written in onSaveInstanceState is restored
            // before the view is created.
            if (savedInstanceState != null) {
                boardControl.loadState(savedInstanceState);
            }

            // The board view is laid out in the container using the display width read above.
            boardView.create(board.getMySide(), board.getPieces(), container, screenWidth);

            myBar.setText(netService.getNickname());
            opponentBar.setText(netService.getOpponentName());

            chatRecords.clear();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.board_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation only while connected and playing; otherwise the default
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && netService.isConnected() && netService.isPlaying()) {
            showQuitGameDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_refresh_board:
            refreshBoard();
            return true;
        case R.id.menu_nudge:
            nudge();
            return true;
        case R.id.menu_chat:
            showChatDialog();
            return true;
        case R.id.menu_settings:
            showSettings();
            return true;
        case R.id.menu_help:
            help(this);
            return true;
        }

        // Items not handled above return false, leaving them to other handlers.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Settings are read again on each resume, so changes made in SettingsActivity apply on
        // return.
        container.getRootView().setKeepScreenOn(SettingsHelper.isKeepScreenOn(this));

        boardControl.setShowValidMoves(SettingsHelper.isShowValidMoves(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This saved control state is what onCreate later passes to loadState.
        boardControl.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Writes the board to the app-private file "boardState"; MODE_PRIVATE replaces any earlier
     * contents. IO errors are only printed.
     */
    protected void saveGame() {
        DataOutputStream dos;
        try (FileOutputStream fos = openFileOutput("boardState", Context.MODE_PRIVATE)) {
            dos = new DataOutputStream(fos);
            board.saveState(dos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any winner other than this player's side, including null, shows the loss text. Yes accepts a
     * new play and No quits the game.
     */
    public void showGameoverDialog(Side winner) {
        closeActiveDialog();

        int resId;
        if (winner == board.getMySide()) {
            resId = R.string.game_over_win;
        } else {
            resId = R.string.game_over_lost;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    acceptPlay(true);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    quitGame();
                    break;
                }
            }
        };

        Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(resId)
            .setPositiveButton(R.string.yes, listener)
            .setNegativeButton(R.string.no, listener)
            .create();

        dialog.show();
        activeDialog = dialog;
    }
}
