package com.pelvedor.ingressmobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import helper.DialogHelper;

import com.pelvedor.ingressmobile.object.Device;
import com.pelvedor.ingressmobile.object.EventLog;
import com.pelvedor.ingressmobile.object.IngressDbHelper;
import com.pelvedor.ingressmobile.object.MySqlConnection;
import com.pelvedor.ingressmobile.object.SocketClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import adapter.MenuGridAdapter;

/**
 * This is the main activity where it contains the menu grids.
 * Besides that, it holds some background services (socket client, database
 * connection, polling handlers, shared preferences).
 *
 * Class containment:
 * --> DialogHelper
 * --> SharedPreferences (main system credentials and settings)
 * --> MySqlConnection
 * --> IngressDbHelper
 * --> SocketClient
 *
 * Polling:
 * - Controller event log
 * - Device transaction log
 */
public class MainActivity extends Activity {

    // ── Main dependencies ─────────────────────────────────────────────────
    private Context                 context = this;
    private SharedPreferences       prefs;
    private DialogHelper            screenController;
    private MySqlConnection         databaseConnection;
    private IngressDbHelper         localDbHelper;
    private volatile SocketClient   socketClient;

    // ── Screen / layout ───────────────────────────────────────────────────
    private int         screenWidth     = 0;
    private int         screenHeight    = 0;
    private float       scaleRatio      = 1;
    private boolean     gridsStale      = true;  // true = grid adapters need rebuilding
    private boolean     tabletMode      = false; // true = if running on tablet
    private boolean     inForeground    = true;  // true while the activity is started

    // ── App state ─────────────────────────────────────────────────────────
    private String      doorGroupIds;
    private String      monitoringLabel, doorLabel, epiCameraLabel,
                        enrollUserLabel, infoLabel, settingsLabel, homeLabel,
                        eventLogLabel;
    private String      doorTitle, doorMessage, latestUpdate;

    // ── Menu grids ────────────────────────────────────────────────────────
    private GridView            leftGrid, rightGrid;
    private MenuGridAdapter     leftAdapter, rightAdapter;
    private List<String>        leftItems, rightItems;

    // ── Permissions ───────────────────────────────────────────────────────
    private boolean     doorAccessEnabled = false;

    // ── Messages ──────────────────────────────────────────────────────────
    private String      sessionTimeoutMessage, lostServerMessage, socketErrorMessage,
                        sqlFailedMessage;

    // ── Polling ───────────────────────────────────────────────────────────
    private Handler     controllerHandler;
    private Handler     deviceHandler;
    private Runnable    controllerPollTask;
    private Runnable    devicePollTask;
    private boolean     controllerPollRunning = false;
    private boolean     devicePollRunning = false;

    // ══════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ══════════════════════════════════════════════════════════════════════

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Services and binding must happen before data and listeners
        initServices();
        loadStrings();
        setupListeners();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreSelection(); // restore previous grid selection on go "back"

        // Reset the cached log positions
        prefs.edit().putInt("controller_topid", 0).apply();
        prefs.edit().putInt("device_topid",     0).apply();

        // Allow polling to be started again
        controllerPollRunning = false;
        devicePollRunning = false;
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the content page while this activity is not started ends the session. The
        // timeout toast is skipped when the user signed out on purpose.
        if (resultCode == Activity.RESULT_OK && !inForeground) {
            if (!prefs.getBoolean("issignout", false))
                Toast.makeText(context, sessionTimeoutMessage, Toast.LENGTH_SHORT).show();
            screenController.finishSession();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SharedPreferences.Editor ed = prefs.edit();
        // -1 makes restoreSelection return early, so no item is highlighted the next time this
        // screen resumes.
        ed.putInt("selection", -1);
        ed.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        inForeground = true;
        prefs.edit().putString("currentpage", "main").apply();
        screenController.onPageStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        inForeground = false;
        Log.d("main onstop - " + prefs.getString("currentpage", "main"), "trigger");
        // onStart writes "main". If another page has since replaced the value, that page owns the
        // session and it is not paused here.
        if (prefs.getString("currentpage", "main").equalsIgnoreCase("main")) {
            screenController.onPageStopped();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (socketClient != null) socketClient.close();
        databaseConnection.disconnect();
        if (controllerHandler != null) {
            // Removing the pending callbacks stops the poll loops from posting again after the
            // activity is gone.
            controllerHandler.removeCallbacks(controllerPollTask);
        }
        if (deviceHandler != null) {
            deviceHandler.removeCallbacks(devicePollTask);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Navigation
    // ══════════════════════════════════════════════════════════════════════

    /** Opens ContentActivity with the given selection code */
    private void openContentPage(int selection) {
        Intent intent = new Intent(context, ContentActivity.class);
        intent.putExtra("selection",       selection);
        intent.putExtra("isnotification",  false);
        startActivityForResult(intent, 0);
    }

    /** Restores the previously selected grid item (from SharedPreferences) */
    private void restoreSelection() {
        int sel = prefs.getInt("selection", -1);
        if (sel < 0) return;

        // refreshGrids only rebuilds when gridsStale is true, so it is forced here to clear any
        // older highlight before one is applied.
        gridsStale = true;
        refreshGrids();

        // Selection codes put both grids in one number: left items use odd codes (position * 2 +
        // 1) and right items use even codes (position * 2 + 2). Halving recovers the position,
        // e.g. code 5 gives 2, which is left position 2, and code 4 gives 2, which becomes right
        // position 1 after the "- 1" below.
        int result = sel / 2;
        Log.d("input - " + String.valueOf(sel), "result - " + String.valueOf(result));

        if (sel % 2 == 0) {
            // Even codes belong to the right grid, so the halved value is one past the position:
            // code 2 is right position 0.
            rightAdapter = new MenuGridAdapter(context, rightItems, false, (result - 1), tabletMode, doorAccessEnabled);
            rightGrid.setAdapter(rightAdapter);
            rightAdapter.notifyDataSetChanged();
        } else {
            leftAdapter = new MenuGridAdapter(context, leftItems, true, result, tabletMode, doorAccessEnabled);
        }
        // The left grid is always given leftAdapter here. For a right selection this is the
        // unselected adapter that refreshGrids just built.
        leftGrid.setAdapter(leftAdapter);
        leftAdapter.notifyDataSetChanged();
    }

    // ══════════════════════════════════════════════════════════════════════
    // Initialization
    // ══════════════════════════════════════════════════════════════════════

    private void initServices() {
        prefs = context.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
        screenController = new DialogHelper(context, this);

        // ── Local SQLite helper ────────────────────────────────────────────
        localDbHelper = new IngressDbHelper(context);

        // ── Remote MySQL connection ────────────────────────────────────────
        String address = prefs.getString("datasource", "") + "/" + prefs.getString("database", "");
        databaseConnection = new MySqlConnection(address,
                prefs.getString("database_userid", ""),
                prefs.getString("database_password", ""));

        // ── Clear stale local data ─────────────────────────────────────────
        SQLiteDatabase database = localDbHelper.getWritableDatabase();
        // Local tables are dropped on every create, so the local door and eventlog data only hold
        // what this session loads.
        localDbHelper.dropAllTables(database);
        database.close();

        doorAccessEnabled = prefs.getBoolean("isdooraccess", false);

        // ── Handle sign-out flag ───────────────────────────────────────────
        if (prefs.getBoolean("issignout", false)) {
            if (socketClient != null) socketClient.close();
            databaseConnection.disconnect();
            if (controllerHandler != null) controllerHandler.removeCallbacks(controllerPollTask);
            if (deviceHandler     != null) deviceHandler.removeCallbacks(devicePollTask);
            onBackPressed();
        }
    }

    private void loadStrings() {
        doorTitle = getResources().getString(R.string.titledoor);
        doorMessage              = getResources().getString(R.string.msgdoor);
        getResources().getString(R.string.alert);
        getResources().getString(R.string.msglivestreaming);
        getResources().getString(R.string.comingsoon);

        sessionTimeoutMessage    = getResources().getString(R.string.sessiontimeout);
        lostServerMessage        = getResources().getString(R.string.lostservercon);
        socketErrorMessage       = getResources().getString(R.string.conn_socket_error);
        sqlFailedMessage         = getResources().getString(R.string.conn_sqlfailed);

        homeLabel       = getResources().getString(R.string.home);
        eventLogLabel   = getResources().getString(R.string.eventlog);
        monitoringLabel = getResources().getString(R.string.monitoring);
        doorLabel       = getResources().getString(R.string.door);
        epiCameraLabel  = getResources().getString(R.string.epicamera);
        enrollUserLabel = getResources().getString(R.string.enrolluser);
        infoLabel       = getResources().getString(R.string.info);
        settingsLabel   = getResources().getString(R.string.settings);
    }

    private void initData() {
        leftItems = new ArrayList<>();
        leftItems.add(homeLabel);
        leftItems.add(monitoringLabel);
        leftItems.add(epiCameraLabel);
        leftItems.add(infoLabel);

        rightItems = new ArrayList<>();
        rightItems.add(eventLogLabel);
        rightItems.add(doorLabel);
        rightItems.add(enrollUserLabel);
        rightItems.add(settingsLabel);

        adjustLayoutForScreen();
        refreshGrids();
        loadSystemRole();
        loadDoorStatus();

        pollControllerEvents();
        pollDeviceLog();
        startListening();
    }

    private void setupListeners() {
        leftGrid = (GridView) findViewById(R.id.gv_left);
        leftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (leftItems.size() > 0) {
                    gridsStale   = true;
                    refreshGrids();
                    leftAdapter = new MenuGridAdapter(context, leftItems, true, position, tabletMode, doorAccessEnabled);
                    leftGrid.setAdapter(leftAdapter);
                    leftAdapter.notifyDataSetChanged();
                    // The left grid uses odd selection codes, e.g. position 0 gives 1 and position
                    // 3 gives 7. restoreSelection decodes them the same way, so both must change
                    // together.
                    openContentPage(position * 2 + 1);
                }
            }
        });

        rightGrid = (GridView) findViewById(R.id.gv_right);
        rightGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (rightItems.size() > 0) {
                    gridsStale   = true;
                    refreshGrids();
                    rightAdapter = new MenuGridAdapter(context, rightItems, false, position, tabletMode, doorAccessEnabled);
                    rightGrid.setAdapter(rightAdapter);
                    rightAdapter.notifyDataSetChanged();
                    // The right grid uses even selection codes, e.g. position 0 gives 2 and
                    // position 1 gives 4.
                    int selection = position * 2 + 2;
                    // Code 4 is right position 1, which initData fills with the door item. Without
                    // door access an alert is shown instead of opening the page. This depends on
                    // the order of rightItems.
                    if (selection == 4 && !doorAccessEnabled) {
                        screenController.showAlertDialog(doorTitle, doorMessage, null);
                    } else {
                        openContentPage(selection);
                    }
                }
            }
        });
    }

    // ══════════════════════════════════════════════════════════════════════
    // System Configuration — loaded at startup and on resume
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Fetches the current system user's role from MySQL and extracts the
     * assigned door group IDs. These IDs are used by
     * {@link #loadDoorStatus()} to scope the door list.
     * Retries recursively on malformed query results.
     */
    private void loadSystemRole() {
        String userid    = "";
        String rolesid   = "";

        // Backslashes and single quotes are doubled so the user name stays inside the quoted MySQL
        // literal.
        String username = prefs.getString("username", "").replace("\\", "\\\\").replace("'", "''");
        String sql = "SELECT A.id, A.rolesid, B.doorgroup FROM system_user A LEFT JOIN system_user_roles B ON A.rolesid=B.id WHERE A.username='"+username+"';";
        String result = databaseConnection.query(sql);
        Log.d("systemrole result", result);

        if(!result.isEmpty()) {
            // Query results separate fields with "><" and rows with "|||". The first row must have
            // exactly three fields: id, rolesid and doorgroup, which is empty for no door group.
            String[] array = result.split("\\|\\|\\|")[0].split("><", -1);

            if(array.length == 3) {
                userid = array[0];
                rolesid = array[1];
                doorGroupIds = array[2];
            }
            else {
                loadSystemRole();
            }
        }
    }

    /**
     * Fetches the list of doors along with their device status, controller
     * state and door type.
     *
     * If the user has specific door groups assigned, only those doors are
     * returned. Otherwise all doors in the system are fetched.
     *
     * Each returned door record is stored in the local SQLite "door" table.
     *
     * Retries recursively on malformed rows.
     */
    private void loadDoorStatus() {
        Device device = new Device();
        // One timestamp is taken per load, so every door row inserted by this call shares the same
        // latestupdate value.
        latestUpdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

        String sql = "";
        // No system user row was found, so there is no door group to list doors from.
        if (doorGroupIds == null) return;
        // A door group value of "0" or empty means no restriction, so every door is listed.
        if (!doorGroupIds.equalsIgnoreCase("0") && !doorGroupIds.equalsIgnoreCase("")) {
            String groupList = sqlLiteralList(doorGroupIds);
            sql = "SELECT DISTINCT A.iddevice AS deviceid, C.iddoor AS doorid, C.name AS doorname, D.enabledflag, D.statusflag, C.controllerstate, C.doortype, C.doorgroup FROM device A LEFT JOIN door_device B ON A.iddevice=B.iddevice LEFT JOIN door C ON B.iddoor=C.iddoor LEFT JOIN devicestatus D ON A.iddevice=D.iddevice LEFT JOIN door_group E ON E.id IN ("+groupList+") where C.iddoor != '' AND C.doorgroup IN ("+groupList+")";
        }
        else {
            sql = "SELECT A.iddevice AS deviceid, C.iddoor AS doorid, C.name AS doorname, D.enabledflag, D.statusflag, C.controllerstate, C.doortype  FROM device A LEFT JOIN door_device B ON A.iddevice=B.iddevice LEFT JOIN door C ON B.iddoor=C.iddoor LEFT JOIN devicestatus D ON A.iddevice=D.iddevice where C.iddoor != ''";
        }

        String result = databaseConnection.query(sql);
        Log.d("door result", result);

        if(!result.isEmpty()) {
            // Rows are separated by "|||". Each pipe is escaped because split takes a regular
            // expression, in which a bare "|" means "or".
            String[] array = result.split("\\|\\|\\|");

            for(int i=0; i < array.length; i++) {
                // -1 keeps a trailing empty column, such as a door without a type.
                String[] array2 = array[i].split("><", -1);

                // The row needs at least the seven selected columns, deviceid through doortype.
                // Any further column, such as doorgroup, is ignored.
                if(array2.length > 6) {
                    device.deviceId = array2[0];
                    device.doorId = array2[1];
                    device.doorName = array2[2];
                    device.enabledFlag = array2[3];
                    device.statusFlag = array2[4];
                    device.controllerState = array2[5];
                    device.doorType = array2[6];

                    // Store this door's state in the local SQLite table
                    insertDoorRecord(device);
                }
                else {
                    loadDoorStatus();
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Layout Adjustment
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Measures the display dimensions and configures the grid layout.
     * On tablets, applies extra right/left margins to the respective grids
     * so the two columns are spaced apart visually.
     */
    private void adjustLayoutForScreen() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Display.getSize exists from API 13, so older devices fall back to getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size    = new Point();
            display.getSize(size);
            screenWidth  = size.x;
            screenHeight = size.y;
        } else {
            screenWidth  = display.getWidth();
            screenHeight = display.getHeight();
        }

        scaleRatio = 1;

        int    marginDp    = 10;
        // 10dp is converted to pixels for this display, e.g. density 2 gives 20px, so realWidth is
        // the screen width minus 40.
        int    margin      = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp, getResources().getDisplayMetrics());
        int    realWidth   = screenWidth - (margin * 2);

        Log.e("ratio - " + String.valueOf(scaleRatio), "width - " + String.valueOf(screenWidth) + ", height - " + String.valueOf(screenHeight));
        Log.e("margin - " + String.valueOf(margin),     "realWidth - " + String.valueOf(realWidth));

        if (screenController.isTablet()) {
            tabletMode = true;

            // Add a visible gap between the two grid columns
            LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftGrid.getLayoutParams();
            // Margins and padding are raw pixels, so the gap looks different on screens of
            // different density.
            leftParams.rightMargin = 24;
            leftGrid.setLayoutParams(leftParams);
            leftGrid.setPadding(0, 160, 0, 0);

            LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) rightGrid.getLayoutParams();
            rightParams.leftMargin = 24;
            rightGrid.setLayoutParams(rightParams);
            rightGrid.setPadding(0, 160, 0, 0);
        } else {
            tabletMode = false;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Listeners
    // ══════════════════════════════════════════════════════════════════════

    private void startListening() {
        // A resume starts a new listener, so the previous one is closed first.
        if (socketClient != null) socketClient.close();
        SocketListenerTask socketListener = new SocketListenerTask();
        socketListener.ip       = prefs.getString("ip", "");
        // The port preference must hold digits; an empty or non-numeric value throws
        // NumberFormatException here.
        socketListener.port     = Integer.parseInt(prefs.getString("port", ""));
        socketListener.password = "";
        Thread socketThread = new Thread(socketListener);
        socketThread.start();
    }

    /** Connects the socket client on a background thread and handles its messages on the UI thread */
    private class SocketListenerTask implements Runnable {
        public String ip, password;
        public int    port;

        @Override
        public void run() {
            Log.d("listening ip - " + ip + ": " + String.valueOf(port), password);
            // socketClient is assigned on this background thread, and connect() runs here rather
            // than on the UI thread.
            socketClient = new SocketClient(ip, port, password, false, new SocketClient.MessageCallback() {
                @Override
                public void onMessage(final String message) {
                    // Callbacks are handed to the UI thread because they show dialogs and status
                    // views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The order of checks matters. The exact "timeout" is tested first,
                            // and "error" is tested before "socket", so a message containing both
                            // words only updates the status.
                            if (message.equalsIgnoreCase("timeout")) {
                                screenController.showServerError(true, "");
                            } else if (message.contains("error")) {
                                screenController.showServerError(false, message);
                            } else if (message.contains("socket")) {
                                screenController.showAlertDialog(lostServerMessage, socketErrorMessage, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        screenController.finishSession();
                                    }
                                });
                            } else {
                                onUnknownMessage(message);
                                Log.d("main page kena", message);
                            }
                        }
                    });
                }
            });
            socketClient.connect();
        }
    }

    /** Receives socket messages that are not timeouts, errors or socket failures; currently ignored */
    private void onUnknownMessage(final String message) {
    }

    // ══════════════════════════════════════════════════════════════════════
    // UI Helpers
    // ══════════════════════════════════════════════════════════════════════

    /** Rebuilds the left and right grid adapters */
    private void refreshGrids() {
        // Callers set gridsStale to true before calling when they need a rebuild. Otherwise the
        // current adapters are kept.
        if (!gridsStale) return;

        leftAdapter = new MenuGridAdapter(context, leftItems, true, -1, tabletMode, doorAccessEnabled);
        leftGrid.setAdapter(leftAdapter);
        leftAdapter.notifyDataSetChanged();

        rightAdapter = new MenuGridAdapter(context, rightItems, false, -1, tabletMode, doorAccessEnabled);
        rightGrid.setAdapter(rightAdapter);
        rightAdapter.notifyDataSetChanged();
        // Once rebuilt, both grids show no selection (-1) until a caller installs a selected
        // adapter.
        gridsStale = false;
    }

    /** Returns the value as a quoted MySQL string literal */
    private static String sqlLiteral(String value) {
        // Backslashes are doubled before quotes are doubled. This keeps the value a single MySQL
        // string literal, e.g. O'Neil becomes 'O''Neil'.
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /** Returns a comma separated list as a list of quoted MySQL string literals */
    private static String sqlLiteralList(String csv) {
        StringBuilder sb = new StringBuilder();
        // Each comma separated id is trimmed and quoted, e.g. "1, 2" becomes '1','2'.
        for (String part : csv.split(",")) {
            if (sb.length() > 0) sb.append(",");
            sb.append(sqlLiteral(part.trim()));
        }
        return sb.toString();
    }

    // ══════════════════════════════════════════════════════════════════════
    // Date/Time Format Builder
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Queries MySQL system settings for the configured date and time formats,
     * then builds a matching {@link SimpleDateFormat} for parsing event
     * timestamps. Returns null if the settings are missing.
     */
    private SimpleDateFormat buildDateFormat() {
        String sqlGetDateTime = "";
        String timeFormat = "";
        String dateFormat = "";

        // ── Query time format (12-hour or 24-hour) ─────────────────────────
        sqlGetDateTime = "SELECT settingvalue FROM systemsettings WHERE settingname='TimeFormat'";
        timeFormat = databaseConnection.query(sqlGetDateTime);

        // ── Query date format ──────────────────────────────────────────────
        sqlGetDateTime = "SELECT settingvalue FROM systemsettings WHERE settingname='DateFormat'";
        dateFormat = databaseConnection.query(sqlGetDateTime);

        // Either setting missing gives null. Callers must check for null before parsing.
        if (dateFormat.isEmpty() || timeFormat.isEmpty()) {
            Log.d("System setting", "My SQL failed to load");
            return null;
        }

        // ── Keep the part before the first space, then append the time pattern ─
        String split[] = dateFormat.split(" ");
        String pattern = timeFormat.equalsIgnoreCase("12") ? "hh:mm:ss" : "HH:mm:ss";
        dateFormat = split[0] + " " + pattern;

        return new SimpleDateFormat(dateFormat, Locale.US);
    }

    // ══════════════════════════════════════════════════════════════════════
    // Local DB Helpers
    // ══════════════════════════════════════════════════════════════════════

    /** Inserts one EventLog row into the local SQLite "eventlog" table */
    private void insertEventRecord(EventLog eventLog) {
        // A writable handle is opened and closed for each inserted row.
        SQLiteDatabase database = localDbHelper.getWritableDatabase();
        ContentValues  values   = new ContentValues();

        values.put("logtype",        eventLog.logType);
        values.put("ori_eventtime",  eventLog.oriEventTime);
        values.put("eventtime",      eventLog.eventTime);
        values.put("eventtype",      eventLog.eventType);
        values.put("devicename",     eventLog.deviceName);
        values.put("serialno",       eventLog.serialNo);
        values.put("iddoor",         eventLog.doorId);
        values.put("doorname",       eventLog.doorName);
        values.put("doorno",         eventLog.doorNo);
        values.put("langcode",       eventLog.langCode);
        values.put("description",    eventLog.description);
        values.put("userid",         eventLog.userId);
        values.put("username",       eventLog.userName);
        values.put("cardnum",        eventLog.cardNum);
        values.put("inoutstate",     eventLog.inOutState);
        values.put("verifycode",     eventLog.verifyCode);
        values.put("bit6",           eventLog.bit6);
        values.put("controllerflag", eventLog.controllerFlag);

        database.insert("eventlog", null, values);
        Log.d("row num", String.valueOf(localDbHelper.getRowCount(database, "eventlog")));
        database.close();
    }

    private void insertDoorRecord(Device door) {
        // One door row is written per call, opening and closing the database each time.
        SQLiteDatabase database = localDbHelper.getWritableDatabase();
        ContentValues  values   = new ContentValues();

        values.put("deviceid",        door.deviceId);
        values.put("doorid",          door.doorId);
        values.put("doorname",        door.doorName);
        values.put("enabledflag",     door.enabledFlag);
        values.put("statusflag",      door.statusFlag);
        values.put("controllerstate", door.controllerState);
        values.put("doortype",        door.doorType);
        values.put("latestupdate",    latestUpdate);

        database.insert("door", null, values);
        database.close();
    }

    // ══════════════════════════════════════════════════════════════════════
    // Polling (Controller + Device Log → MySQL → local SQLite)
    // ══════════════════════════════════════════════════════════════════════

    /** Starts the handler loop that polls controller events every 5 seconds */
    private void startControllerPolling() {
        controllerPollRunning = true;
        // The loop that a resume replaces stops here.
        if (controllerHandler != null) controllerHandler.removeCallbacks(controllerPollTask);
        controllerHandler = new Handler();
        controllerPollTask = new Runnable() {
            @Override
            public void run() {
                pollControllerEvents();
                // The next run is posted only after this poll returns, so the 5 second delay
                // counts from the end of each poll rather than from its start. A loop that this
                // poll restarted has already posted its run, which is posted once.
                controllerHandler.removeCallbacks(controllerPollTask);
                controllerHandler.postDelayed(controllerPollTask, 5000);
            }
        };
        // The first poll runs right away. The running flag is already set and the cursor is
        // already seeded, so this run only imports rows newer than the seed.
        controllerPollTask.run();
    }

    /** Starts the handler loop that polls device log events every 2.5 seconds */
    private void startDevicePolling() {
        devicePollRunning = true;
        if (deviceHandler != null) deviceHandler.removeCallbacks(devicePollTask);
        deviceHandler = new Handler();
        devicePollTask = new Runnable() {
            @Override
            public void run() {
                pollDeviceLog();
                // The 2.5 second delay is counted from the end of each device poll; a restarted
                // loop's run is posted once.
                deviceHandler.removeCallbacks(devicePollTask);
                deviceHandler.postDelayed(devicePollTask, 2500);
            }
        };
        // The first device poll runs at once, after devicePollRunning has been set.
        devicePollTask.run();
    }

    /**
     * Queries MySQL for new controller log entries since the last poll, imports each one, and starts/continues the controller polling loop.
     */
    private void pollControllerEvents() {
        // Determine which log id to start from
        String sql = "SELECT id FROM controller_eventlog ORDER BY id DESC LIMIT 1";
        String topRecord = databaseConnection.query(sql);
        int topid = prefs.getInt("controller_topid", 0);

        // Treat an empty result as 0 when there are no records
        topRecord = topRecord.isEmpty() ? "0" : topRecord;

        // The top id must be numeric; an empty result was already mapped to "0" above.
        int maxid = Integer.parseInt(topRecord);

        // First run: the cursor is set to the newest id without importing anything, so only rows
        // added after this point are stored. The running flag keeps a resumed poll from starting a
        // second loop.
        if (topid == 0 && !controllerPollRunning) {
            // Cache latest topid and start polling mechanism
            prefs.edit().putInt("controller_topid", maxid).apply();
            startControllerPolling();
        }
        else if (maxid - topid > 10) {
            // Reset and resync if gap > 10
            prefs.edit().putInt("controller_topid", 0).apply();
            controllerPollRunning = false;
            pollControllerEvents();
        }
        else if (topid < maxid) {
            // New records, fetch one by one in order
            while (topid < maxid) {
                importControllerEvent(++topid);
                prefs.edit().putInt("controller_topid", topid).apply();
            }
        }
    }

    /**
     * Queries MySQL for new device log entries since the last poll, imports each one into local SQLite, and starts/continues the device polling loop.
     */
    private void pollDeviceLog() {
        String sql = "SELECT id FROM device_transaction_log ORDER BY id DESC LIMIT 1";
        String topRecord = databaseConnection.query(sql);
        int topid = prefs.getInt("device_topid", 0);

        // Treat an empty result as 0 when there are no records
        topRecord = topRecord.isEmpty() ? "0" : topRecord;

        // An empty result is already "0"; any other non-numeric text would throw here.
        int maxid = Integer.parseInt(topRecord);

        // Same rule as the controller poll: on the first run the cursor is seeded at the newest id
        // and nothing older is imported.
        if (topid == 0 && !devicePollRunning) {
            // Cache latest topid and start polling mechanism
            prefs.edit().putInt("device_topid", maxid).apply();
            startDevicePolling();
        }
        else if (maxid - topid > 10) {
            // Reset and resync if gap > 10
            prefs.edit().putInt("device_topid", 0).apply();
            devicePollRunning = false;
            pollDeviceLog();
        }
        else if (topid < maxid) {
            // New records, fetch one by one in order
            while (topid < maxid) {
                importDeviceLog(++topid);
                prefs.edit().putInt("device_topid", topid).apply();
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Importers
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Fetches a single controller event identified by its MySQL primary key,
     * builds an {@link EventLog} object, and writes it to the local SQLite
     * "eventlog" table (logtype = 3).
     */
    private void importControllerEvent(int id) {
        String sql = "SELECT DATE_FORMAT(A.bit0,'%Y-%m-%d %T') AS checktime, A.bit1 AS userid, A.bit2, A.bit3 AS doorno, A.bit4 AS eventtype, A.bit5, A.bit6, A.serialno, B.iddevice, B.devicename, C.username FROM controller_eventlog A LEFT JOIN device B ON A.serialno=B.serialno LEFT JOIN `user` C ON A.bit1=C.userid WHERE A.id = " + String.valueOf(id);
        Log.d("hello 001", sql);
        String tblData[] = databaseConnection.query(sql).split("><");

        // All 11 columns of the select must be present: checktime, userid, bit2, doorno,
        // eventtype, bit5, bit6, serialno, iddevice, devicename and username.
        if (tblData.length == 11) {
            int event = Integer.parseInt(tblData[4]);

            // These event types are not stored
            if (event == 5 || event == 6 || event == 7 || event == 8 || event == 9 || event == 10
                    || event == 11 || event == 12 || event == 13 || event == 28 || event == 37
                    || event == 101 || event == 102 || event == 103 || event == 200 || event == 201
                    || event == 202 || event == 204 || event == 205 || event == 206 || event == 220
                    || event == 221 || event == 255) {
                return;
            }

            // Look up the door bound to this device and controller door number
            String sql2 = "SELECT a.iddoor, a.name, b.* FROM door a, door_device b WHERE a.iddoor = b.iddoor AND iddevice = " + sqlLiteral(tblData[8]) + " AND controllerdoorno = " + sqlLiteral(tblData[3]);
            String tblData2[] = databaseConnection.query(sql2).split("><");

            // The door lookup must return exactly 7 fields, made of iddoor, name and the
            // door_device columns.
            if (tblData2.length == 7) {
                EventLog              eventLog    = new EventLog();
                SimpleDateFormat      format      = buildDateFormat();
                SimpleDateFormat      storeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                if (format != null) {
                    eventLog.oriEventTime = tblData[0];
                    try {
                        // The timestamp is parsed with the system's configured pattern and stored
                        // in the fixed yyyy-MM-dd HH:mm:ss form. The raw text is kept in
                        // oriEventTime.
                        eventLog.eventTime = storeFormat.format(format.parse(tblData[0]));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Log.d("Conversion str to date", "My SQL failed to load");
                        return;
                    }
                    eventLog.logType      = 3;
                    eventLog.serialNo     = tblData[7];
                    eventLog.userId       = tblData[1];
                    eventLog.userName     = tblData[10];
                    eventLog.deviceName   = tblData[9];
                    eventLog.doorId       = tblData2[0];
                    eventLog.doorName     = tblData2[1];
                    eventLog.doorNo       = tblData[3];
                    eventLog.cardNum      = tblData[2];
                    eventLog.eventType    = tblData[4];
                    eventLog.bit6         = tblData[6];

                    // Direction is only resolved when bit5 is below 2
                    int bit5 = Integer.parseInt(tblData[5]);
                    if (bit5 < 2) {
                        sql2 = "SELECT entrydevice, controllerdoorno, COUNT(C.iddevice) AS totaldevice FROM door_accesscontrol B, door_device C WHERE B.iddoor=C.iddoor AND B.iddoor=" + sqlLiteral(eventLog.doorId) + " GROUP BY  entrydevice, controllerdoorno;";
                        String tblData3[] = databaseConnection.query(sql2).split("><");

                        // Exactly one grouped row of three fields, entrydevice, controllerdoorno
                        // and the count, is required to work out a direction.
                        if (tblData3.length == 3) {
                            int index = 0;
                            int i = Integer.parseInt(tblData3[0]);
                            // entrydevice is negated before the comparison below, e.g. 3 becomes
                            // -3.
                            i = i * -1;

                            // Look up the slave devices of this door
                            sql2 = "SELECT id FROM door_deviceslave WHERE iddoor=" + sqlLiteral(eventLog.doorId);
                            String tblData4[] = databaseConnection.query(sql2).split("\\|\\|\\|");

                            // A door without slave devices gives an empty result, a single empty row.
                            if (!tblData4[0].isEmpty()) {
                                index = Integer.parseInt(tblData4[0]);
                            } else {
                                Log.d("Controller", "do not have any slave device");
                                return;
                            }

                            // IN only when the negated entry device equals the slave id; any other
                            // value is stored as OUT.
                            int inOutFlag = i == index ? 0 : 161;
                            eventLog.inOutState = inOutFlag == 0 ? "IN" : "OUT";
                        } else {
                            Log.d("Controller", "empty door entry device return");
                            return;
                        }
                    } else {
                        eventLog.inOutState = "None";
                    }

                    insertEventRecord(eventLog);
                } else {
                    Log.d("Controller", "null system date time format");
                }
            } else {
                Log.d("controller door info", "MYSQL failed to load");
            }
        } else {
            Log.d("Controller info", "MYSQL failed to load");
        }
    }

    /**
     * Fetches a single transaction log entry from MySQL by primary key, builds an {@link EventLog} object, and writes it to the local SQLite
     * "eventlog" table (logtype = 3).
     */
    private void importDeviceLog(int id) {
        EventLog         eventLog    = new EventLog();
        SimpleDateFormat format      = buildDateFormat();
        SimpleDateFormat storeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        String sql = "SELECT DATE_FORMAT(A.checktime,'%Y-%m-%d %T') AS checktime, A.serialno, A.userid, B.devicename, a.cardnum, A.eventtype, A.verifycode FROM device_transaction_log A LEFT JOIN device B ON A.serialno=B.serialno LEFT JOIN user C ON A.userid=C.userid WHERE A.id = " + String.valueOf(id);
        Log.d("hello 002", sql);
        String result = databaseConnection.query(sql);
        Log.d("return result", result);

        String tblData[] = result.split("><");
        // Any row with at least two fields is treated as found. An empty result shows the SQL
        // failure status.
        if (tblData.length > 1) {
            if (format == null) {
                Log.d("Device log", "null system date time format");
                return;
            }
            eventLog.logType = 3;
            eventLog.oriEventTime = tblData[0];
            try {
                // The configured pattern is used to parse the timestamp, which is then stored in
                // yyyy-MM-dd HH:mm:ss form.
                eventLog.eventTime = storeFormat.format(format.parse(tblData[0]));
            } catch (ParseException e) {
                e.printStackTrace();
                Log.d("Conversion str to date", "My SQL failed to load");
                return;
            }
            eventLog.serialNo     = tblData[1];
            eventLog.userId       = tblData[2];
            eventLog.deviceName   = tblData[3];
            eventLog.langCode     = "";
            eventLog.description  = "";
            eventLog.cardNum      = tblData[4];
            eventLog.eventType    = tblData[5];
            eventLog.verifyCode   = tblData[6];

            sql = "select username from user_info where userid=" + sqlLiteral(eventLog.userId);
            eventLog.userName = databaseConnection.query(sql);

            sql = "select A.iddoor, A.name from door A, door_device B, device C where A.iddoor=B.iddoor and B.iddevice=C.iddevice and C.serialno=" + sqlLiteral(eventLog.serialNo);
            tblData = databaseConnection.query(sql).split("><");
            if (tblData.length > 1) {
                eventLog.doorId   = tblData[0];
                eventLog.doorName = tblData[1];

                sql = "SELECT iddevice FROM device WHERE serialno=" + sqlLiteral(eventLog.serialNo);
                // A serial number with no device row gives device id 0, so it never matches a real
                // entry device.
                int deviceId = databaseConnection.query(sql).isEmpty() ? 0 : Integer.parseInt(databaseConnection.query(sql));

                sql = "SELECT entrydevice, controllerdoorno, COUNT(C.iddevice) AS totaldevice FROM door_accesscontrol B, door_device C WHERE B.iddoor=C.iddoor AND B.iddoor=" + sqlLiteral(eventLog.doorId) + " GROUP BY  entrydevice, controllerdoorno;";
                tblData = databaseConnection.query(sql).split("><");
                if (tblData.length > 1) {
                    int entryDevice = Integer.parseInt(tblData[0]);
                    int controllerDoorNo = Integer.parseInt(tblData[1]);
                    int totalDevices = Integer.parseInt(tblData[2]);

                    // No entry device configured: store the event without a direction
                    if (entryDevice == 0) {
                        eventLog.inOutState = "None";
                        Log.d("Error", "No Entry Device");
                        insertEventRecord(eventLog);
                        return;
                    }
                    // Infer IN/OUT only when no controller door number is set
                    else if (controllerDoorNo <= 0) {
                        // With two devices on the door, the entry device records IN and the other
                        // device records OUT.
                        if (totalDevices == 2) {
                            eventLog.inOutState = deviceId != entryDevice ? "OUT" : "IN";
                        } else if (totalDevices == 1) {
                            if (entryDevice > 0) {
                                // With one device, a device other than the entry device records
                                // OUT. On the entry device, verify code 101 turns the event to
                                // OUT, e.g. entry 7, device 7, code 101 gives OUT.
                                int eventStatus = entryDevice != deviceId ? 1 : 0;
                                if (eventStatus == 0) {
                                    eventStatus = eventLog.verifyCode.equalsIgnoreCase("101") ? 1 : 0;
                                }
                                eventLog.inOutState = eventStatus == 0 ? "IN" : "OUT";
                            } else {
                                // This branch is reached only if entryDevice is negative. Here
                                // verify code 101 means IN and anything else means OUT.
                                eventLog.inOutState = !eventLog.verifyCode.equalsIgnoreCase("101") ? "OUT" : "IN";
                            }
                        }
                    }
                    // Any other device count still stores the event, with inOutState left unset.
                    insertEventRecord(eventLog);
                } else {
                    Log.d("Device log", "MySQL failed to load.");
                    return;
                }
            } else {
                Log.d("Door log", "My SQL failed to load");
                return;
            }
        } else {
            screenController.showServerError(false, sqlFailedMessage);
        }
    }

}
