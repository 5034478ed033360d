/*
 * Lists doors that are enabled and not in status "0", reading them from the local device table
 * first and asking the server only when that table yields none. onCreateView sets up preferences,
 * the database helper and the views, then calls refreshDoors, which builds a fresh list and
 * adapter and runs loadDoors; a swipe on the refresh layout repeats that path. When the server is
 * asked, DoorRequestTask sends a command over a socket on a new thread and posts the reply to the
 * UI thread. There handleDeviceJson upserts each device through saveDevice and refills the shared
 * doors list with the same query. Tapping a door opens a detail screen and stores its door id in
 * preferences.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvedor.ingressmobile.R;
import com.pelvedor.ingressmobile.SubContentActivity;
import com.pelvedor.ingressmobile.object.Device;
import com.pelvedor.ingressmobile.object.IngressDbHelper;
import com.pelvedor.ingressmobile.object.SocketClient;

import helper.DialogHelper;
import adapter.DoorAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorListFragment extends Fragment {
    private View rootView;
    private ListView doorList;
    private TextView emptyText;
    private DoorAdapter doorAdapter;
    /**
     * The adapter holds this same list object, so the loaders add to it and then notify; positions
     * in the ListView index straight into it.
     */
    private List<Device> doors;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private Context context;
    private String noDoorText;
    private SharedPreferences prefs;
    private DialogHelper progressHandler;
    private IngressDbHelper dbHelper;
    /**
     * Read from the fragment arguments under "selection" and passed unchanged to the detail
     * screen.
     */
    private int selection;
    private SocketClient tcpClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taken only when context is still unset and arguments exist, so a recreated view keeps
        // the values it had before.
        if (context == null && getArguments() != null) {
            context = getActivity();
            selection = getArguments().getInt("selection");
        }

        rootView = inflater.inflate(R.layout.fragment_doorlist, container, false);

        // Order matters: services must exist before refreshDoors reads prefs and the db helper,
        // and the empty text must be loaded before bindViews sets it.
        initServices();
        loadEmptyMessage();
        bindViews();
        refreshDoors();

        return rootView;
    }

    /**
     * Parses the reply as a JSON array of device objects, upserts each into the device table, then
     * re-runs the door query and appends doors not yet listed. A missing key or malformed JSON
     * throws JSONException, which is only logged; devices stored before the failing element stay
     * stored, since no transaction wraps the loop.
     */
    private void handleDeviceJson(String deviceJsonArray) {
        SQLiteDatabase database;
        JSONArray deviceList;
        Device device;
        boolean addToList;

        try {
            database = dbHelper.getWritableDatabase();
            deviceList = new JSONArray(deviceJsonArray);

            // Read JSON values and store into database
            for (int i = 0; i < deviceList.length(); i++) {
                JSONObject jsonObj = deviceList.getJSONObject(i);
                device = new Device();
                device.deviceId = jsonObj.getString("DeviceID");
                device.deviceName = jsonObj.getString("DeviceName");
                device.serialNo = jsonObj.getString("SerialNo");
                device.doorId = jsonObj.getString("DoorID");
                device.doorName = jsonObj.getString("DoorName");
                device.enabledFlag = jsonObj.getString("EnabledFlag");
                device.statusFlag = jsonObj.getString("StatusFlag");

                // Save device to local database
                saveDevice(database, device);
            }

            // Display in listview
            if (deviceList.length() > 0) {
                // DISTINCT over four columns merges devices of one door only when all four values
                // match, so two devices on one door with different flags give two rows, which the
                // id scan below collapses. Ordering by enabledflag DESC sorts the flag as text,
                // putting "1" before "0", then by door name.
                Cursor c = database.rawQuery("SELECT DISTINCT doorid, doorname, enabledflag, statusflag" +
                                " FROM device" +
                                " WHERE doorid != ''" +
                                " ORDER BY enabledflag DESC, doorname ASC"
                        , null);

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    device = new Device();
                    device.doorId = c.getString(c.getColumnIndex("doorid"));
                    device.doorName = c.getString(c.getColumnIndex("doorname"));
                    device.enabledFlag = c.getString(c.getColumnIndex("enabledflag"));
                    device.statusFlag = c.getString(c.getColumnIndex("statusflag"));

                    // Only a door with enabledflag "1" and a statusflag other than "0" is listed;
                    // for example flags (1, 2) show, while (1, 0) and (0, 1) do not.
                    if (device.enabledFlag.equalsIgnoreCase("1") && !device.statusFlag.equalsIgnoreCase("0")) {
                        addToList = true;
                        // Case-insensitive linear scan on door id keeps the first row of each
                        // door: rows for door A with flags (1,1) and then (1,2) add only the
                        // first.
                        for (int j = 0; j < doors.size(); j++) {
                            if (doors.get(j).doorId.equalsIgnoreCase(device.doorId)) {
                                addToList = false;
                                break;
                            }
                        }

                        if (addToList) doors.add(device);
                    }

                    c.moveToNext();
                }
                c.close();

                // Notifying is enough to redraw because the adapter was built on this same list.
                doorAdapter.notifyDataSetChanged();
            }

            if (doors.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }

            database.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills doors from the local table with the same filter and de-duplication as
     * handleDeviceJson. If no door qualifies, whether the table is empty or every door is
     * disabled, it asks the server instead of showing the empty text; otherwise it ends both
     * loading indicators here.
     */
    private void loadDoors() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor c;
        Device device;
        boolean addToList;

        c = database.rawQuery("SELECT DISTINCT doorid, doorname, enabledflag, statusflag" +
                        " FROM device" +
                        " WHERE doorid != ''" +
                        " ORDER BY enabledflag DESC, doorname ASC"
                , null);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            device = new Device();
            device.doorId = c.getString(c.getColumnIndex("doorid"));
            device.doorName = c.getString(c.getColumnIndex("doorname"));
            device.enabledFlag = c.getString(c.getColumnIndex("enabledflag"));
            device.statusFlag = c.getString(c.getColumnIndex("statusflag"));

            if (device.enabledFlag.equalsIgnoreCase("1") && !device.statusFlag.equalsIgnoreCase("0")) {
                addToList = true;
                for (int i = 0; i < doors.size(); i++) {
                    if (doors.get(i).doorId.equalsIgnoreCase(device.doorId)) {
                        addToList = false;
                        break;
                    }
                }

                if (addToList) doors.add(device);
            }

            c.moveToNext();
        }

        c.close();
        database.close();

        if (doors.size() == 0) {
            DoorRequestTask doorRequest = new DoorRequestTask();
            doorRequest.ip = prefs.getString("ip", "");
            // The port is kept as a string in preferences and must parse as an int; parseInt
            // throws NumberFormatException otherwise.
            doorRequest.port = Integer.parseInt(prefs.getString("port", ""));
            doorRequest.command = "-504";
            // The socket work runs off the UI thread, and the progress bar and refresh spinner
            // stay on until the reply callback hides them.
            new Thread(doorRequest).start();
        } else {
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Builds a new list and adapter on every call, so a swipe refresh drops doors that no longer
     * qualify before reading again.
     */
    private void refreshDoors() {
        doors = new ArrayList<>();
        doorAdapter = new DoorAdapter(context, doors);
        doorList.setAdapter(doorAdapter);

        // Gather door from local database
        loadDoors();
    }

    private void loadEmptyMessage() {
        noDoorText = getResources().getString(R.string.noavailabledoor);
    }

    private void initServices() {
        prefs = context.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
        progressHandler = new DialogHelper(context, getActivity());
        dbHelper = new IngressDbHelper(context);
    }

    /**
     * Runs before refreshDoors because loadDoors uses progressBar and refreshLayout, and doorList
     * must exist before an adapter is set on it.
     */
    private void bindViews() {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.v_enrolluser);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshDoors();
            }
        });

        doorList = (ListView) refreshLayout.findViewById(R.id.list_enrolluser);
        doorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes doors directly, which holds because the adapter was built on
                // this list.
                Device door = doors.get(position);
                Intent intent = new Intent(context, SubContentActivity.class);
                intent.putExtra("title", door.doorName);
                intent.putExtra("selection", selection);
                startActivity(intent);

                // commit writes synchronously; EnrollUserFragment reads this id to pick the
                // devices of the chosen door.
                prefs.edit().putString("selecteddoorid", door.doorId).commit();
                Log.d(door.doorName, door.enabledFlag + "&" + door.statusFlag);
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_enrolluser);
        progressBar.setVisibility(View.VISIBLE);

        emptyText = (TextView) rootView.findViewById(R.id.tv_doorlist_nodoor);
        emptyText.setText(noDoorText);
    }

    /**
     * Upsert keyed on deviceid: update returns how many rows it changed, and zero means no row has
     * that id, so the same values are inserted. A device reported under another door is therefore
     * updated in place rather than duplicated.
     */
    private void saveDevice(SQLiteDatabase database, Device device) {
        ContentValues data;
        int rowId;

        data = new ContentValues();
        data.put("deviceid", device.deviceId);
        data.put("devicename", device.deviceName);
        data.put("serialno", device.serialNo);
        data.put("doorid", device.doorId);
        data.put("doorname", device.doorName);
        data.put("enabledflag", device.enabledFlag);
        data.put("statusflag", device.statusFlag);

        // Check if exist
        rowId = database.update("device"
                , data
                , "deviceid = ?"
                , new String[]{device.deviceId});

        if (rowId == 0) {
            database.insert("device"
                    , null
                    , data);
        }
    }

    /**
     * The caller sets ip, port and command before starting the thread; run builds a SocketClient
     * with a reply callback and connects.
     */
    private class DoorRequestTask implements Runnable {
        public String ip;
        public int port;
        public String command;

        @Override
        public void run() {
            Log.d("Door List, ip - " + ip + ": " + String.valueOf(port), command);
            // Kept in the fragment field, so each new request replaces the reference to the
            // previous client.
            tcpClient = new SocketClient(ip, port, command, new SocketClient.MessageCallback() {
                @Override
                public void onMessage(final String message) {
                    // A reply after the fragment is detached has no screen to show on.
                    Activity activity = getActivity();
                    if (activity == null) return;
                    // Views may only be changed on the UI thread, so all handling of the reply is
                    // posted there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any reply ends the loading, an error or an empty list as well.
                            refreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                            // A null message only stops the indicators. "timeout" in any case goes
                            // to showServerError with true, text containing lowercase "error" goes
                            // with false and the text, and anything else, "Error" included, is
                            // parsed as the device array.
                            if (message != null) {
                                Log.d("messageReceived", message);

                                if (message.equalsIgnoreCase("timeout")) {
                                    progressHandler.showServerError(true, "");
                                } else if (message.contains("error")) {
                                    progressHandler.showServerError(false, message);
                                } else {
                                    handleDeviceJson(message);
                                }
                            }
                        }
                    });
                }
            });
            tcpClient.connect();
        }
    }
}
