/*
 * Shows the server's room as a grid of numbered table icons and drives login, table selection and
 * play requests through a NetService. onCreate reuses a service retained across a configuration
 * change or creates a new one, builds one TabletView per table, then either connects at once (auto
 * login) or opens the login dialog. A RoomNetListener, installed in onCreate and again in
 * onResume, turns server events into icon, highlight, status-text and dialog updates.
 * TabletListener turns clicks into a preselect-then-select flow. The configChanged flag, set when
 * the service is retained, keeps onDestroy from disconnecting during a rotation.
 */
package com.welvotro.cchessonline.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvotro.cchess.commonui.ResourceIds;
import com.welvotro.cchessonline.R;
import com.welvotro.cchessonline.config.Config;
import com.welvotro.cchessonline.model.Room;
import com.welvotro.cchessonline.model.Table;
import com.welvotro.cchessonline.net.EmptyNetListener;
import com.welvotro.cchessonline.net.NetService;
import com.welvotro.cchessonline.net.NetServiceImpl;
import com.welvotro.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Show list of tables in a chess room.
 * 
 * @see Room
 * @see Table
 */
public class RoomActivity extends Activity 
{
    /**
     * Private preferences file that holds only the saved nickname; auto-login and the other
     * settings are read by SettingsHelper from the default shared preferences.
     */
    public static final String PREFS_NAME = "cchess_online.prefs";

    /**
     * Published through Factory and handed to the next instance by
     * onRetainNonConfigurationInstance, so the same connection and room state survive a
     * configuration change.
     */
    private NetService netService;

    /**
     * These four views are never added to a layout; they only load the table-state images once so
     * getIcon can hand out their drawables, meaning every tablet in the same state shares one
     * Drawable.
     */
    private ImageView tableEmpty;
    
    private ImageView tableHalfMarshal;

    private ImageView tableHalfGeneral;
    
    private ImageView tableFull;
    
    /**
     * Highlight backgrounds: green marks the table the service reports as selected, gray marks a
     * table preselected by a first click.
     */
    private Drawable rectGreen;
    
    private Drawable rectGray;
    private TextView roomStatus;    // center bottom text view
    
    private GridView mGrid;			
    
    /**
     * One prebuilt view per table, filled in room order, so index i holds table i's view;
     * tablets.get(table.id) in the update paths depends on that match.
     */
    private ArrayList<TabletView> tablets = new ArrayList<TabletView>();
    
    /**
     * Created with the activity, so posted runnables run on the thread that created it; used for
     * the deferred auto-login connect and by RoomNetListener.post.
     */
    private Handler handler = new Handler();

    /**
     * Built lazily on the first play request and then reused with only its title changed, so
     * onStalePlayRequest can find and dismiss it.
     */
    private Dialog requestPlayDialog = null;

    /**
     * Flag for configuration changed.
     * Prevent from disconnecting for configuration changes. 
     */
    private transient boolean configChanged = false;
    
    /**
     * Table focused.
     */
    private int focusedTableId = -1;
    
    /**
     * Flag if preselect a table. -1 means nothing has been selected.
     */
    private int preselectedTableId = -1;
    
    /**
     * Shows the error, network-error and timeout messages raised by RoomNetListener.
     */
    private AlertPopup alertPopup = new AlertPopup(this);
    
    private void acceptPlay(boolean accept)
    {
        netService.answerRequestPlay(accept);
    }
    
    /**
     * Copies nickname, Android id, location, locale and build version onto the service before
     * connect, so they are in place when the connection is made. The Android id is only set when
     * non-empty. The status line reads "connecting" until onConnected clears it.
     */
    private void connect(String nickname, String host, int port)
    {
        netService.setNickname(nickname);
        
        // android id
        String androidId = Settings.System.getString(getContentResolver(),
                Settings.System.ANDROID_ID);
        
        if (!StringUtil.isEmpty(androidId)) {
            netService.setAndroidId(androidId);    
        }
        
        // location
        String location = LocationHelper.getCachedLocation(this);
        
        netService.setLocation(location);
        
        // setLocale info
        String locale = getResources().getConfiguration().locale.toString();
        netService.setLocale(locale);
        
        // build version
        netService.setBuildVersion(Config.BUILD_VERSION);
        
        netService.connect(host, port);
        
        setRoomStatus(R.string.connecting);
    }
    
    /**
     * Create a table.
     * 
     * @param table
     * @return
     */
    private TabletView createTablet(Table table)
    {
    	Drawable icon = getIcon(table);
    	// Labels use 1-based numbers, e.g. table id 0 is labelled "1".
    	TabletView tablet = new TabletView(this, String.valueOf(table.id+1));
    	tablet.setIcon(icon);
    	tablet.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
    	
        return tablet;
    }
    
    /**
     * Get corresponding icon from table status.
     * @param table Get icon according to state of this table.
     * @return Icon for the specified table state.
     */
    private Drawable getIcon(Table table)
    {
        // Starts from the empty icon, which is also the result for a null table. Two players give
        // the full icon. With one player the icon shows which seat is taken: players[0] set gives
        // the marshal image, otherwise the general image.
        ImageView view = tableEmpty;
        
        if (table != null && table.size() != 0) {
	        if (table.size() == 2) {
	            view = tableFull;
	        }
	        else if (table.players[0] != null) {
	            view = tableHalfMarshal;
	        }
	        else {
	            view = tableHalfGeneral;
	        }
        }
        
        // 获取桌的图标 -- 空桌/一个用户等待/两个用户
        return view.getDrawable();
    }
    
    private String getNickname()
    {
        // Returns "Guest" when no nickname is stored, which is also what the dialog's clear path
        // leads to.
        return getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).getString("nickname", "Guest");
    }
    
    /**
     * Get string resource of given id.
     * @param resId resource id
     * @return resource string resource
     */
    private String getResString(int resId)
    {
    	return getResources().getString(resId);
    }
    
    /**
     * Set central text label.
     * @param resId string resource id
     */
    private void setRoomStatus(int resId)
    {
    	roomStatus.setText(resId);
    }

    /**
     * Set central text label.
     * @param text
     */
    private void setRoomStatus(String text)
    {
    	roomStatus.setText(text);
    }
    
    private void showBoard()
    {
        startActivity(new Intent(getApplicationContext(), OnBoardActivity.class));
    }
    
    private void showConnectivity(boolean connected)
    {
        // Connected clears the status line; a table's status comes back on focus, click or room
        // update.
        if (!connected) {
            setRoomStatus(R.string.not_connected);
        }
        else {
            setRoomStatus("");
        }
    }
    
    /**
     * Prefills the saved nickname and the auto-login flag. OK saves both and connects. Cancel does
     * nothing.
     */
    private void showLoginDialog()
    {
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.login_dialog, null);

        final EditText userEdit = (EditText) view.findViewById(R.id.username_edit);
        userEdit.setText(getNickname());
        
        final CheckBox rememberMeCheckBox = (CheckBox) view.findViewById(R.id.auto_login);
        final boolean rememberLogin = SettingsHelper.isAutoLogin(this); 
        rememberMeCheckBox.setChecked(rememberLogin);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setIcon(R.drawable.cchess_online_small)
            .setTitle(R.string.login_dialog_title)
            .setView(view)
            .setPositiveButton(ResourceIds.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences preferences =
                        getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

                    // save/clear nickname
                    String nickname = userEdit.getText().toString().trim();
                    
                    // An empty name, or "Guest" in any case, removes the key rather than storing
                    // it, so getNickname falls back to its default.
                    if (StringUtil.isEmpty(nickname) || nickname.equalsIgnoreCase("Guest")) {
                        preferences.edit().remove("nickname").commit();
                    }
                    else {
                        preferences.edit().putString("nickname", nickname).commit();
                    }
                    
                    // save preference of auto login
                    boolean checked = rememberMeCheckBox.isChecked();
                    // The auto-login flag is written only when the checkbox differs from the value
                    // the dialog opened with.
                    if (checked != rememberLogin) {
                        SettingsHelper.setRememberLogin(RoomActivity.this, checked);
                    }
                    
                    // Reads the nickname back from preferences, so a cleared entry connects as
                    // "Guest".
                    connect(getNickname(), "game-server.example", NetService.DEFAULT_SERVER_PORT);
                }
            })
            .setNegativeButton(ResourceIds.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
        builder.create().show();
    }
    
    private void showRequestPlayDialog(String nickName)
    {
        // Both buttons answer the server through acceptPlay; the dialog itself is kept for later
        // requests.
        if (requestPlayDialog == null) {
            requestPlayDialog =
                new AlertDialog.Builder(this)
                .setPositiveButton(ResourceIds.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        acceptPlay(true);
                    }
                })
                .setNegativeButton(ResourceIds.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        acceptPlay(false);
                    }
                })
                .create();
        }

        String title = String.format(
            getResources().getString(R.string.request_play_format), nickName); 
        
        requestPlayDialog.setTitle(title);
        
        requestPlayDialog.show();
        
        // Vibrates and plays the notify sound, each only if the user's settings allow it.
        SettingsHelper.notifyEvent(this);
    }
    
    private void showSettings()
    {
    	startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
    }
    
    /**
     * Show table information.
     *   
     * @param index index of table
     */
    private void showTableStatus(int index)
    {            
        // Does nothing while disconnected or when the index has no table, so the current status
        // text stays as it is.
        if (netService.isConnected()) {
        	Room room = netService.getRoom();
        	Table table = room.getTable(index);
        	if (table != null) {
        		String status = table.getStatus();
        		setRoomStatus(status);
        	}
        }
    }
    
    private void showUpgradeDialog()
    {
        String msg = getResString(R.string.obsolete_version);
        
        AlertDialog alert = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(" ")
            .setMessage(msg)
            .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { 
                    upgradeIntent();
                }
            })
            .setNegativeButton(ResourceIds.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked Cancel */
                }
            })
            .create();
        alert.show();
    }
    
    private void upgradeIntent()
    {
        // Opens the upgrade page through an ACTION_VIEW intent.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://market.android.com/search?q=pub:ExampleStudio"));
        startActivity(intent);    
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // 如果是配置发生改变的话这里是可以拿到的不是空的
        netService = (NetService) getLastNonConfigurationInstance();
        
        // A non-null retained instance means a configuration change, and the existing connection
        // and room state are reused.
        if (netService == null) {
        	// first time create
            netService = new NetServiceImpl();
        }
        
        // Cleared so this instance disconnects on a real destroy unless it is retained again.
        configChanged = false;
        
        // Factory makes the service and the current activity available elsewhere; onDestroy clears
        // both unless the configuration is changing.
        Factory.setNetService(netService);
        netService.setNetListener(new RoomNetListener());
        Factory.setCurrentActivity(this);
        
        setContentView(R.layout.room);
        
        mGrid = (GridView) findViewById(R.id.gridView);
        roomStatus = (TextView) findViewById(R.id.roomStatus);
        
        tableEmpty = new ImageView(this);
        tableEmpty.setImageResource(R.drawable.table_empty);
        
        tableHalfMarshal = new ImageView(this);
        tableHalfMarshal.setImageResource(R.drawable.table_half_marshal);

        tableHalfGeneral = new ImageView(this);
        tableHalfGeneral.setImageResource(R.drawable.table_half_general);
        
        tableFull = new ImageView(this);
        tableFull.setImageResource(R.drawable.table_full);
        
        // create rect drawable
        ImageView rect = new ImageView(this);
        rect.setImageResource(R.drawable.rect_green);
        rectGreen = rect.getDrawable();
        
        rect = new ImageView(this);
        rect.setImageResource(R.drawable.rect_gray);
        rectGray = rect.getDrawable();
        
        Room room = netService.getRoom();
        
        // One tablet per table in room order, so tablets index i matches table i.
        for (int i = 0; i < room.size(); i++) {
            Table table = room.getTable(i);
            tablets.add(createTablet(table));
        }
        
        mGrid.setAdapter(new TablesAdapter());
        TabletListener tabletListener = new TabletListener();
        mGrid.setOnItemClickListener(tabletListener);
        mGrid.setOnItemSelectedListener(tabletListener);
        // -1 starts the grid with no item selected.
        mGrid.setSelection(-1);
        
        requestPlayDialog = null;
        
        // 网络状态
        showConnectivity(netService.isConnected());
        
        // Only while disconnected: with auto login the connect is posted to run after onCreate
        // returns, otherwise the login dialog opens. A retained, connected service skips both.
        if (!netService.isConnected()) {
            //如果没有连接到网络，判断是否设置了自动登录
	        if (SettingsHelper.isAutoLogin(this)) {
	            handler.post(new Runnable() {
	                public void run()
	                {
	                    connect(getNickname(), "game-server.example", NetService.DEFAULT_SERVER_PORT);
	                }
	            });
            }
	        //如果没有设置自动登录，显示登录对话框
	        else {
                showLoginDialog();
	        }
        }
        // Loads the sounds only on the first call in the process.
        SettingsHelper.initSound(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.room_menu, menu);
        return true;
    }
    
    @Override
    protected void onDestroy() {
        // During a configuration change the service has gone to the next instance, so the
        // listener, connection and Factory entries are kept. Otherwise they are all torn down.
        if (!configChanged) {
            netService.setNetListener(null);
            netService.disconnect();
            
            Factory.setNetService(null);
            Factory.setCurrentActivity(null);
        }
        
        super.onDestroy();
    }
    
    @Override   
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        int itemId = item.getItemId();
        
        // Unknown items leave handled false, so the framework can process them.
        switch (itemId) {
        case R.id.menu_settings:
            showSettings();
            handled = true;
            break;
            
        case R.id.menu_help:
            OnBoardActivity.help(this);
            handled = true;
            break;
            
        case R.id.menu_connect:
            showLoginDialog();
            handled = true;
            break;
            
        case R.id.menu_refresh_room:
            netService.queryRoom();
            handled = true;
            break;
            
        case R.id.menu_board:
            showBoard();
            handled = true;
            break;
        }
        
        return handled;
    }

    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Installed again on every resume, not only in onCreate, so service events reach this
        // instance whenever it returns to the foreground.
        netService.setNetListener(new RoomNetListener());
        Factory.setCurrentActivity(this);
        
        Room room = netService.getRoom();
        for (int i = 0; i < room.size(); i++) {
            Table table = room.getTable(i);
            // Refreshes every icon and clears every highlight, then puts green back only on the
            // service's selected table.
            TabletView tablet = tablets.get(table.id);
            tablet.setIcon(getIcon(table));
            tablet.showRect(null);
        }
        
        // 标记所选的桌子背景色为绿色
        if (netService.getTableId() >= 0) {
            tablets.get(netService.getTableId()).showRect(rectGreen);
        }
        
        // Read on each resume, so a change made on the settings screen takes effect on return.
        mGrid.getRootView().setKeepScreenOn(SettingsHelper.isKeepScreenOn(this));
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks the hand-off so onDestroy leaves the connection open; the next onCreate reads the
        // returned service back.
        configChanged = true;
        return netService;
    }

    
    /**
     * 桌子的点击事件                                                                                                       
     *
     */
    private class TabletListener
        implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
    {
        /**
         * Focus moved by keyboard or trackball only updates the status text; it never preselects.
         */
        private void onFocusTable(int position)
        {
            focusedTableId = position;
            showTableStatus(position);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {   
            // Two-step selection. A first click on a table preselects it with a gray frame, a
            // second click on that same table asks the server to select it, and a click on the
            // current table asks to leave it. Example: current table 3, click 5 gives a gray frame
            // on 5; click 5 again calls selectTable(5); click 3 calls unselectTable(3) and clears
            // the gray frame on 5.
            int currentTableId = netService.getCurrentTableId();

            // 当前已经选中的桌号等于点击的桌号
            if (position == currentTableId) {
                // 如果之前预选中了其他桌子
                if (preselectedTableId >= 0 
                    && preselectedTableId != position && preselectedTableId != currentTableId) 
                {
                    // 解除其他桌子的选中状态
                    tablets.get(preselectedTableId).showRect(null);
                }
                
                // Leaving the table also drops any pending preselection.
                preselectedTableId = -1;
                netService.unselectTable(position);
            }
            //点击已经预选中的桌，执行真正选桌
            else if (position == preselectedTableId) {
                // The green frame is set later by onSelectedTableChanged, not here.
                netService.selectTable(position);
            }
            //点击未选择也未预选择的桌子，则执行预选桌的操作
            else {
                // 梅选择的桌子也梅预选中的桌子，则预选当前桌子
                if (preselectedTableId >= 0 && preselectedTableId != currentTableId) {       
                    // 解除其他桌子的选中状态                                          
                    tablets.get(preselectedTableId).showRect(null);    
                }    
                // 预选中当前桌                                             
                preselectedTableId = position;    
                // The previous preselection's gray frame was removed first unless that table is
                // the current one, whose green frame must stay.
                tablets.get(position).showRect(rectGray);
            }
            
            // 显示桌子的状态信息                                                                                        
            focusedTableId = position;    
            // Any click also focuses the table and shows its status.
            showTableStatus(position);
        }
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            onFocusTable(position);
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            // -1 makes the next room update clear the status line instead of refreshing a table's
            // status.
            focusedTableId = -1;
        }
    }
    
    
    /**
     * 适配器
     */
    private class TablesAdapter extends BaseAdapter
    {
        @Override
        public final int getCount()
        {
            // The count comes from the service's room while the views come from tablets, so the
            // two must stay the same size.
            return netService.getRoom().size();
        }

        @Override
        public final Object getItem(int position)
        {
            return netService.getRoom().getTable(position);
        }

        @Override
        public final long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            assert position < netService.getRoom().size();
            
        	// Returns the prebuilt tablet and ignores convertView, so each position keeps its own
        	// view with its icon and highlight.
        	return tablets.get(position);
        }
    }
    
    
    private class RoomNetListener extends EmptyNetListener
    {
        @Override
        public void onConnected() 
        {
            showConnectivity(true);
        }

        @Override
        public void onErrorMsg(String msg) 
        {
            alertPopup.show(msg);
        }

        @Override
        public void onNetworkError(IOException e) 
        {
            String msg = getResString(R.string.network_error);
            alertPopup.show(msg);
            
            // The status changes to not-connected only if the error really left the service
            // disconnected.
            if (!netService.isConnected()) {
                setRoomStatus(R.string.not_connected);
            }
        }
        
        @Override
        public void onNewGame()
        {
            showBoard();
        }
        
        @Override
        public void onObsoleteVersion()
        {
            showUpgradeDialog();
        }
        
        @Override
        public void onRequestPlay(String nickName)
        {
            showRequestPlayDialog(nickName);
        }

        @Override
        public void onRoomUpdated(List<Table> tables)
        {
        	// Redraws the icon of each table in the list, looked up by id, then refreshes the
        	// focused table's status, or clears the line when nothing is focused.
        	for (Table table: tables) {
        		tablets.get(table.id).setIcon(getIcon(table));
        	}
            
            if (focusedTableId >= 0) {
                showTableStatus(focusedTableId);
            }
            else {
            	setRoomStatus("");
            }
        }
        
        @Override
        public void onSelectedTableChanged(int oldId,
            int newId)
        {
            // A negative id is skipped, e.g. moving from -1 to table 2 only sets table 2's green
            // frame.
            if (oldId >= 0) {
                tablets.get(oldId).showRect(null);
            }
            
            if (newId >= 0) {
                tablets.get(newId).showRect(rectGreen);
            }
        }
        
        @Override
        public void onStalePlayRequest()
        {
            // Dismisses the request dialog only if it exists and is still on screen.
            if (requestPlayDialog != null && requestPlayDialog.isShowing()) {
                requestPlayDialog.dismiss();
            }
        }

        @Override
        public void onTimeout() 
        {
        	String msg = getResString(R.string.network_timeout);
            alertPopup.show(msg);
            
            // As with network errors, the status changes only when the connection is actually
            // down.
            if (!netService.isConnected()) {
                setRoomStatus(R.string.not_connected);
            }
        }

        @Override
        public void post(Runnable r)
        {
            // Runs the task through the activity's Handler, on the thread that created it.
            handler.post(r);
        }
    }
}
