/*
 * Android fragment that lists doors from a remote MySQL database, colours each by its status from
 * the local SQLite door table, and starts remote door opens. onCreateView wires dependencies,
 * strings and views, then refreshLogs resolves the user's role, which loads the door groups into
 * the spinner and then the door list. Remote results are parsed as rows split on "|||" and columns
 * split on "><". An open inserts an event log row and a clientcommand row, encrypts a command,
 * sends it over a socket on a background thread, and on a normal reply polls the command's status.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import helper.DialogHelper;
import adapter.CameraSpinnerAdapter;
import adapter.DoorLogAdapter;

import com.pelvedor.ingressmobile.R;
import com.pelvedor.ingressmobile.object.Device;
import com.pelvedor.ingressmobile.object.EncryptingWebView;
import com.pelvedor.ingressmobile.object.EventRecord;
import com.pelvedor.ingressmobile.object.IngressDbHelper;
import com.pelvedor.ingressmobile.object.MySqlConnection;
import com.pelvedor.ingressmobile.object.ResultStatus;
import com.pelvedor.ingressmobile.object.SocketClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DoorEventLogFragment extends Fragment
{
	/**
	 * Set from the host activity in onCreateView when still null; used for preferences, dialogs
	 * and inflating.
	 */
	private Context context;
	private View rootView;
	private SharedPreferences preferences;
	private SwipeRefreshLayout swipeRefresh;
	private ListView listView;
	private TextView emptyText;
	private View footerView;
	
	/**
	 * Groups in spinner order without the leading "All Door Group" entry, so spinner position p
	 * maps to index p - 1.
	 */
	private List<ResultStatus> doorGroups;
	/**
	 * Only ever appended to, by loadDoorDevices; lookups just test membership, so repeated ids do
	 * not change the result.
	 */
	private List<String> doorDeviceIds = new ArrayList<String>();
	/**
	 * Built up by loadDoorStatuses, which collapses local door rows by door id using their enabled
	 * and status flags.
	 */
	private List<Device> doorStatuses = new ArrayList<Device>();
	private String userId;
	/**
	 * Counts spinner selection callbacks since the last reset; the first one is ignored so filling
	 * the spinner does not trigger a second door load.
	 */
	private int filterChangeCount;
	private List<EventRecord> doorList;
	private DoorLogAdapter doorLogAdapter;
	
	private IngressDbHelper localDbHelper;
	/**
	 * Built once in initDependencies and disconnected in onDestroy.
	 */
	private MySqlConnection remoteDatabase;

	private DialogHelper dialogHelper;
	
	private SocketClient socketClient;
	private EncryptingWebView commandClient;
	/**
	 * Id of the clientcommand row from the last open request; the status poller queries by it.
	 */
	private String clientCommandId;
	private String encryptedUrl;
	private ProgressDialog progressDialog;
	private Handler handler;
    private Runnable statusPoller;
    /**
     * pollCount counts poller runs; polling ends as a failure when it reaches maxPollCount.
     */
    private int maxPollCount;
    private int pollCount;
	
	private String noDoorText, colonText, nameLabel, descriptionLabel, groupLabel, pleaseWaitText, unknownErrorText, 
		   successTitle, errorTitle, okText, doorGroupFilter, startDate, endDate;
	private Spinner doorFilterSpinner;

	/**
	 * Runs on a plain background thread with ip, port and commandText set by the caller. Replies
	 * are handed to the UI thread: null is ignored, "timeout" in any case shows a timeout server
	 * error, text containing "error" is shown as a server error, anything else goes to
	 * onServerMessage.
	 */
	private class DoorSocketTask implements Runnable
    {
        public String ip;
        public int	port;
        public String commandText;
        
        public void run()
        {
        	Log.d("ip - " + ip + ": " + String.valueOf(port), commandText);
        	// Kept in the field so onServerMessage can close it after the reply.
        	socketClient  = new SocketClient(
            		ip,
            		port,
            		commandText,
            		new SocketClient.MessageCallback()
            		{
            			@Override
            			public void onMessage(final String message)
            			{
            				// A reply after the fragment is detached has no screen to show on.
            				Activity activity = getActivity();
            				if (activity == null) return;
            				activity.runOnUiThread(new Runnable()
            				{
								@Override
								public void run()
								{
									if(message != null)
									{
										if(message.equalsIgnoreCase("timeout"))
										{
											dialogHelper.showServerError(true, "");
										}
										else if(message.contains("error"))
										{
											dialogHelper.showServerError(false, message);
										}
										else
										{
											onServerMessage(message);
										}
									}
								}
							});
            			}
            		}
            );
        	socketClient.connect();
        }
    }
	
	private boolean isLoading = false;
	
	/**
	 * Runs on the UI thread for a normal reply: opens the wait dialog that showOpenResult later
	 * dismisses, starts polling, then closes the socket.
	 */
	private void onServerMessage(final String msg)
	{
		progressDialog = ProgressDialog.show(context, "", pleaseWaitText);
		progressDialog.show();
		Log.d("handleServerMessage", msg);
		startStatusPolling();
		
		socketClient.close();
	}
	
	/**
	 * Must run before initViews, which shows noDoorText.
	 */
	private void loadStrings()
	{
		noDoorText = getResources().getString(R.string.noavailabledoor);
		colonText = getResources().getString(R.string.colon);
		nameLabel = getResources().getString(R.string.m_name);
		descriptionLabel = getResources().getString(R.string.m_description);
		groupLabel = getResources().getString(R.string.m_group);
		
		pleaseWaitText = getResources().getString(R.string.msgpleasewait);
		successTitle = getResources().getString(R.string.success);
		errorTitle = getResources().getString(R.string.error);
		unknownErrorText = getResources().getString(R.string.msgunknownerror);
		okText = getResources().getString(R.string.btn_ok);
		getResources().getString(R.string.convertstringdate);
		getResources().getString(R.string.doorremoved);
		
	}
	
	/**
	 * Needs context, so it runs after onCreateView assigns it. The connection string is datasource
	 * + "/" + database, e.g. "host:3306" and "app" give "host:3306/app".
	 */
	private void initDependencies()
	{
		preferences = context.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
		dialogHelper = new DialogHelper(context, getActivity());
		localDbHelper = new IngressDbHelper(context);
		
		String connStr = preferences.getString("datasource", "") + "/" + preferences.getString("database", "");
		remoteDatabase = new MySqlConnection(connStr, preferences.getString("database_userid", ""), preferences.getString("database_password", ""));
	}
	
	private void initViews()
	{
		// Spinner for filtering information
		doorFilterSpinner = (Spinner) rootView.findViewById(R.id.spin_doorfilter);
		doorFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{
				filterChangeCount++;
				
				if(filterChangeCount > 1)
				{
					// Position 0 is "All Door Group" and loads every allowed door; position p
					// loads doors of doorGroups[p - 1], e.g. position 2 uses the second group's
					// id.
					if(position != 0)
					{
						ResultStatus sel = doorGroups.get(position - 1);
						loadDoors(true, sel.code);
					}
					else
					{
						loadDoors(false, 0);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		// For swipe refresh
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.v_doorlog_list);
		listView = (ListView)swipeRefresh.findViewById(R.id.list_doorlog);
		
		emptyText = (TextView) rootView.findViewById(R.id.tv_doorlog_nolog);
		emptyText.setText(noDoorText);
		
		doorList = new ArrayList<EventRecord>();

		//For footer
		if(footerView != null)
			listView.removeFooterView(footerView);
		
		// A fresh loading footer replaces any earlier one removed above; loadDoors removes it once
		// a door row is added.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.loadingfooter_eventlog, null, false);
		listView.addFooterView(footerView);
		
		// The adapter shares doorList, so clearing or filling that list plus notifyDataSetChanged
		// updates what the ListView shows; it also receives this fragment.
		doorLogAdapter = new DoorLogAdapter(context, doorList, this);
		listView.setAdapter(doorLogAdapter);
		
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
        {
            @Override
            public void onRefresh() 
            {
            	swipeRefresh.setRefreshing(true);
            	
            	// While isLoading is set a refresh only toggles the indicator; otherwise the
            	// selection counter, groups and rows are reset and everything reloads through
            	// refreshLogs.
            	if(!isLoading)
            	{
	            	filterChangeCount = 0;
	            	doorGroups.clear();
	            	doorList.clear();
	            	doorLogAdapter.notifyDataSetChanged();
	            	refreshLogs();
            	}
            	
            	// Loading runs synchronously inside refreshLogs, so the indicator is turned off
            	// once it returns.
            	swipeRefresh.setRefreshing(false);
            }
        });
	}
	
	/**
	 * Inserts a clientcommand row whose cmdContent carries the event log id (id 42 gives
	 * "IDEventLog_Remote_Mobile=42"), reads its id back with LAST_INSERT_ID, then encrypts
	 * "userId|username|password|commandId" from preferences. The encryption callback sends "-530"
	 * plus the encrypted text to the ip and port preferences on a new thread.
	 */
	private void sendOpenDoorCommand(final String dooridlog)
	{
	    String eventLogIdParameter = "IDEventLog_Remote_Mobile=" + dooridlog;
	    String insertQuery = "INSERT into clientcommand(idclient,command,cmdContent, iddevice,requesttime, status) " +
                             "values(" + userId + ", 'Open Door', '" + eventLogIdParameter + "', 0, NOW(), 1);";
	    remoteDatabase.executeUpdate(insertQuery);

        String ccidlog = remoteDatabase.query("SELECT LAST_INSERT_ID();");
        Log.d("ccidlog result", ccidlog);
        // The new id is the first column of the result, before any "><".
        clientCommandId = ccidlog.split("><")[0];

	    String openDoorCommand = userId + "|" +
                                 preferences.getString("username", "") + "|" +
                                 preferences.getString("password", "") + "|" + clientCommandId;
	    
	    commandClient = new EncryptingWebView(context);
	    commandClient.encrypt(openDoorCommand, new EncryptingWebView.ResultCallback(){

			@Override
			public void onResult(String result)
			{
				Log.d("door encrypted url", result);
				encryptedUrl = result;
				
				final DoorSocketTask socketTask = new DoorSocketTask();
            	socketTask.ip = preferences.getString("ip", "");
            	// parseInt throws NumberFormatException when the port preference is not a number.
            	socketTask.port = Integer.parseInt(preferences.getString("port", ""));
	            socketTask.commandText = "-530" + encryptedUrl;

	            (new Thread(socketTask)).start();
			}
	    });
	}
	
	/**
	 * Reads the local door table (only enabled rows unless disablestatus is "true", the default)
	 * and merges each row into doorStatuses by door id. The first stored entry with the same id
	 * decides: an incoming alarm row (enabled 1, status 4) replaces it, a stored alarm keeps it
	 * and drops the row, otherwise the enabled and status flags of both choose. Rows with no
	 * stored match are added. The list is not reset first, so each call merges into earlier
	 * results.
	 */
	private void loadDoorStatuses()
	{
		SQLiteDatabase db = localDbHelper.getWritableDatabase();
	    String table = "door";
	    String columns[] = {"doorid", "doorname", "enabledflag", "statusflag", "controllerstate", "doortype", "latestupdate"};
	    String selection = "";
	    
	    String order = "";
	    if(preferences.getString("disablestatus", "true").equalsIgnoreCase("true"))
        	order = " ORDER BY enabledflag DESC, statusflag DESC";
        else
        	order = " WHERE enabledflag = 1 ORDER BY enabledflag DESC, statusflag DESC";
	    
		String query = "SELECT DISTINCT " + TextUtils.join(", ", columns) + " FROM " + table + selection + order;
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast())
		{
			Device item = new Device();
			item.doorId = cursor.getString(cursor.getColumnIndex(columns[0]));
			item.doorName = cursor.getString(cursor.getColumnIndex(columns[1]));
			item.enabledFlag = cursor.getString(cursor.getColumnIndex(columns[2]));
			item.statusFlag = cursor.getString(cursor.getColumnIndex(columns[3]));
			item.controllerState = cursor.getString(cursor.getColumnIndex(columns[4]));
			item.doorType = cursor.getString(cursor.getColumnIndex(columns[5]));
			cursor.getString(cursor.getColumnIndex(columns[6]));
			
			boolean isGood = true;
			
			for(int i = 0; i < doorStatuses.size(); i++)
			{
				Device stateItem = doorStatuses.get(i);

				if(stateItem.doorId.equalsIgnoreCase(item.doorId))
				{
					// On removal the row is still added below, so it takes the stored entry's
					// place.
					if(item.enabledFlag.equalsIgnoreCase("1") && item.statusFlag.equalsIgnoreCase("4")) //door is on alarm
					{
						doorStatuses.remove(stateItem);
					}
					else if(stateItem.enabledFlag.equalsIgnoreCase("1") && stateItem.statusFlag.equalsIgnoreCase("4")) //door is on alarm
					{
						isGood = false;
					}
					else
					{
						if(item.enabledFlag.equalsIgnoreCase("1") && stateItem.enabledFlag.equalsIgnoreCase("0") && !stateItem.statusFlag.equalsIgnoreCase("0"))
						{
							doorStatuses.remove(stateItem);
						}
						else if(item.enabledFlag.equalsIgnoreCase("1") && !stateItem.enabledFlag.equalsIgnoreCase("0") && !stateItem.statusFlag.equalsIgnoreCase("0") && (item.statusFlag.equalsIgnoreCase("0") || (Integer.parseInt(item.statusFlag) > Integer.parseInt(stateItem.statusFlag))))
						{
							// Reached when the row is enabled, the stored entry is not disabled,
							// its status is non-zero, and the row's status is 0 or numerically
							// higher; e.g. stored 2 and row 3 replaces, while row 1 falls to the
							// last branch and is dropped.
							doorStatuses.remove(stateItem);
						}
						else if(item.enabledFlag.equalsIgnoreCase("0") && item.statusFlag.equalsIgnoreCase("0"))
						{
							doorStatuses.remove(stateItem);
						}
						else if(item.enabledFlag.equalsIgnoreCase("1") || item.enabledFlag.equalsIgnoreCase("0"))
						{
							isGood = false;
						}
					}
					// only the first stored entry with the same door id is compared
					break;
				}
			}
			
			// Rows not dropped above are appended, after any entry they replace was removed.
			if(isGood)
				doorStatuses.add(item);
			
			cursor.moveToNext();
		}

		cursor.close();
	}

	/**
	 * Polls the clientcommand row's status and error-log columns: the first poll runs at once,
	 * later ones every 2000 ms through a Handler on the calling thread's looper, for at most
	 * maxPollCount polls. Both columns 0 ends with a success dialog; reaching the limit otherwise
	 * ends with a failure dialog.
	 */
	private void startStatusPolling()
    {
        maxPollCount = 5;
        pollCount = 0;
        // Clears callbacks of any earlier poller on the old handler before a new handler replaces
        // it.
        cancelStatusPolling();
        handler = new Handler();

        if(maxPollCount > 0)
        {
            statusPoller = new Runnable() {
                public void run() {
                    pollCount++;
                    // The next run is queued first; the success and limit branches remove it
                    // again.
                    handler.postDelayed(statusPoller, 2000);

                    String ccstatus = remoteDatabase.query("SELECT status, iderrorlog FROM clientcommand WHERE id='" + clientCommandId + "';");
                    Log.d("ccstatus result", ccstatus);
                    String [] ccstatuses = ccstatus.split("><");

                    // A result of "0><0" counts as success; "1><0" keeps polling.
                    if((Integer.parseInt(ccstatuses[0]) == 0) && (Integer.parseInt(ccstatuses[1]) == 0))
                    {
                        handler.removeCallbacks(statusPoller);
                        cancelStatusPolling();

                        showOpenResult(true);
                    }
                    else
                    {
                        // With 5 polls 2 s apart, failure is shown about 8 s after the first poll.
                        if (pollCount == maxPollCount) {
                            handler.removeCallbacks(statusPoller);
                            cancelStatusPolling();

                            showOpenResult(false);
                        }
                    }
                }
            };

            statusPoller.run();
        }
    }
	
	/**
	 * Does nothing until startStatusPolling has created a handler; onDestroy calls it to drop
	 * pending polls.
	 */
	private void cancelStatusPolling()
    {
        if(handler != null)
        {
            handler.removeCallbacks(statusPoller);
        }
    }

	/**
	 * Dismisses the wait dialog opened in onServerMessage, then shows a success or failure alert.
	 */
	private void showOpenResult(boolean isSuccess)
	{
        progressDialog.dismiss();
        if(isSuccess)
            new AlertDialog.Builder(context).setTitle(successTitle).setMessage("Remote\u00a0door\u00a0open\u00a0successfully.").setPositiveButton(okText, null).show();
        else
            new AlertDialog.Builder(context).setTitle(errorTitle).setMessage("Remote\u00a0door\u00a0open\u00a0failed. Please try again.").setPositiveButton(okText, null).show();
	}
	
	/**
	 * A disabled door (enabledFlag "0") always gets the disable string. For doorType "1" a status
	 * of 0 means offline, else controllerState decides; other types use statusFlag. State 1 to 4
	 * map to the close, open, timeout and alarm strings, anything else to offline; e.g. type "1",
	 * status "2", controller "4" gives the alarm string. Non-numeric flags throw
	 * NumberFormatException.
	 */
	public static String getDoorStatusText(Context context, Device item)
	{
		String returnText = "";
		
		if(item.enabledFlag.equalsIgnoreCase("0"))
    	{
    		returnText = context.getString(R.string.disable);
    	}
    	else
    	{
	        int currentState = 0;
	
	        if (item.doorType.equalsIgnoreCase("1"))
	        {
	            if (Integer.parseInt(item.statusFlag) == 0)
	                currentState = 0;
	            else
	                currentState = Integer.parseInt(item.controllerState);
	        }
	        else
	            currentState = Integer.parseInt(item.statusFlag);
	        
	        switch (currentState)
	        {
	            case 1:
	            	returnText = context.getString(R.string.doorclose);
	                break;
	            case 2:
	            	returnText = context.getString(R.string.dooropen);
	                break;
	            case 3:
	            	returnText = context.getString(R.string.timeout);
	                break;
	            case 4:
	            	returnText = context.getString(R.string.onalarm);
	                break;
	            case 0:
	            default:
	                returnText = context.getString(R.string.offline);
	                break;
	        }
    	}
		return returnText;
	}
	
	/**
	 * Queries door_device and appends each row's second column to doorDeviceIds. An empty result
	 * adds nothing; a row without exactly two columns calls this method again, which runs the
	 * query anew.
	 */
	private void loadDoorDevices()
	{
		String result = remoteDatabase.query("SELECT id, iddoor FROM door_device;");
		Log.d("doordevice result", result);
		
		if (!result.isEmpty())
		{
			String[] doordevices = result.split("\\|\\|\\|");

			for (int i = 0; i < doordevices.length; i++)
			{
				// -1 keeps a trailing empty column
				String[] doordevice = doordevices[i].split("><", -1);
				if(doordevice.length == 2)
				{
					doorDeviceIds.add(doordevice[1]);
				}
				else
				{
					loadDoorDevices();
				}
			}
		}
	}
	
	/**
	 * Case-insensitive match on the status text: "On Alarm" is red, "Disable" or "Offline" gray,
	 * any other text white.
	 */
	private int colorForStatus(String status)
	{
		if(status.equalsIgnoreCase("On Alarm"))
			return Color.RED;
		else if(status.equalsIgnoreCase("Disable") || status.equalsIgnoreCase("Offline"))
			return Color.GRAY;
		return Color.WHITE;
	}
	
	// Load the door groups
	private void loadDoorGroups()
	{
		// Replaces doorGroups with door_group rows limited to the role's doorGroupFilter, or all
		// groups when the filter is "0" or empty; rows without exactly two columns are skipped.
		// Either branch below puts "All Door Group" at spinner position 0 ahead of the group
		// names.
		doorGroups = new ArrayList<ResultStatus>();
		// doorGroupFilter is placed as an IN list, e.g. "1,3" gives WHERE id IN (1,3).
		String query = "SELECT id, gname FROM door_group WHERE id IN (" + doorGroupFilter + ");";
		
		if(doorGroupFilter.equalsIgnoreCase("0") || doorGroupFilter.equalsIgnoreCase(""))
			query = "SELECT id, gname FROM door_group;";
		
		
		Log.d("hello", query);
		String result = remoteDatabase.query(query);
		Log.d("doorgroup result", result);
		
		String[] devices = result.split("\\|\\|\\|");

		for (int i = 0; i < devices.length; i++)
		{
			String[] device = devices[i].split("><");
			if(device.length == 2)
			{
				ResultStatus stat = new ResultStatus();
				stat.code = Integer.parseInt(device[0]);
				stat.message = device[1];
				doorGroups.add(stat);
			}
		}
		
		CameraSpinnerAdapter localAdapter;
		
		if(doorGroups.size() > 0)
		{
			String[] items = new String[doorGroups.size() + 1];
			items[0] = "All Door Group";
			for(int i = 0; i < doorGroups.size(); i++)
			{
				ResultStatus res = doorGroups.get(i);
				items[i + 1] = res.message;
			}
			
			localAdapter = new CameraSpinnerAdapter(context, items);
		}
		else
		{
			String[] items = new String[1];
			items[0] = "All Door Group";
			
			localAdapter = new CameraSpinnerAdapter(context, items);
		}
		
		doorFilterSpinner.setAdapter(localAdapter);
		doorFilterSpinner.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Linear search that returns the last group with a matching id, or "" when none matches.
	 */
	private String getDoorGroupName(int id)
	{
		String res = "";
		for(int i = 0; i < doorGroups.size(); i++)
		{
			ResultStatus stat = doorGroups.get(i);
			if(stat.code == id)
				res = stat.message;
		}
		return res;
	}
	
	// load all the doors
	private void loadDoors(final boolean isFilter, final int filterId)
	{
		// doorDeviceIds is refreshed first because each row's enabled flag is checked against it.
		// Without isFilter it loads all doors or those in doorGroupFilter and enables swipe
		// refresh; with isFilter only group filterId, with swipe refresh disabled.
		loadDoorDevices();
		
		doorList.clear();
    	doorLogAdapter.notifyDataSetChanged();
		
		String query = "";
		if(!isFilter)
		{
			swipeRefresh.setEnabled(true);
			
			if(doorGroupFilter.equalsIgnoreCase("0") || doorGroupFilter.equalsIgnoreCase(""))
			{
				query =  "SELECT iddoor, name, description, doorgroup FROM door;";
			}
			else
			{
				query =  "SELECT iddoor, name, description, doorgroup FROM door WHERE doorgroup IN (" + doorGroupFilter + ");";
			}
		}
		else
		{
			swipeRefresh.setEnabled(false);
			query = "SELECT iddoor, name, description, doorgroup FROM door WHERE doorgroup ='" + filterId +"';";
		}
		
		Log.d("hello", query);
		String result = remoteDatabase.query(query);
		Log.d("doorlist result", result);
		
		if(!result.isEmpty())
		{
			String[] devices = result.split("\\|\\|\\|");
			for (int i = 0; i < devices.length; i++)
			{
				// -1 keeps trailing empty columns so a row with an empty doorgroup still has 4
				// parts.
				String[] device = devices[i].split("><", -1);
				if(device.length == 4)
				{
					EventRecord item = new EventRecord();
					
					// EventRecord fields carry door data: id as event time, name as door name,
					// group name as verify code, description as card number.
					item.setEventTime(device[0]);
					item.setLogType(nameLabel + colonText);
					item.setDoorName(device[1]);
					item.setDescription(groupLabel + colonText);
					
					// Group 0 or empty shows no name; otherwise the id is looked up in doorGroups,
					// which loadDoorGroups must fill first.
					if(device[3].equalsIgnoreCase("0") || device[3].equalsIgnoreCase(""))
						item.setVerifyCode("");
					else
						item.setVerifyCode(getDoorGroupName(Integer.parseInt(device[3])));
					
					item.setUserName(descriptionLabel + colonText);
					item.setCardNumber(device[2]);
					item.setEnabled(false);
					
					for(int x = 0; x < doorDeviceIds.size(); x++)
					{
						String id = doorDeviceIds.get(x);
						if(device[0].equalsIgnoreCase(id))
						{
							item.setEnabled(true);
						}
					}
					
					// Runs once per door row, merging the whole local table into doorStatuses each
					// time.
					loadDoorStatuses();
					
					for(int y = 0; y < doorStatuses.size(); y++)
					{
						Device status = doorStatuses.get(y);
						
						if(device[0].equalsIgnoreCase(status.doorId))
						{
							// The text from getDoorStatusText picks the colour; when several
							// entries match, the last one wins.
							int color = colorForStatus(getDoorStatusText(context, status));
							item.setEventType(color);
						}
					}
					
					doorList.add(item);
					// Removing the footer after a row is added leaves it visible only when no row
					// parses.
					listView.removeFooterView(footerView);
				}
				else
				{
					// A row without 4 columns starts an unfiltered load, which clears rows added
					// so far.
					loadDoors(false, 0);
				}
			}
		}
	}
	
	/**
	 * Looks up the user by the username preference and takes userId and the role's door-group
	 * filter from the first result row. Groups load before doors because loadDoors resolves group
	 * names from doorGroups. An empty result loads nothing; a first row without 3 columns calls
	 * this method again.
	 */
	private void loadSystemRole()
	{
		String query = "SELECT A.id, A.rolesid, B.doorgroup FROM system_user A LEFT JOIN system_user_roles B ON A.rolesid=B.id WHERE A.username=" + sqlLiteral(preferences.getString("username", "")) + ";";
		String result = remoteDatabase.query(query);
		Log.d("systemrole result", result);
		
		if(!result.isEmpty())
		{
			// the first row; -1 keeps an empty door group
			String[] userSpecs = result.split("\\|\\|\\|")[0].split("><", -1);
			if(userSpecs.length == 3)
			{
				userId = userSpecs[0];
				String rolesId = userSpecs[1];
				doorGroupFilter = userSpecs[2];
				
				loadDoorGroups();
				loadDoors(false, 0);
			}
			else
			{
				loadSystemRole();
			}
		}
	}
	
	/**
	 * Re-adds the loading footer and shows the list, stores a default date range when no start
	 * date is saved, then reloads everything through loadSystemRole.
	 */
	public void refreshLogs()
	{
		if(footerView != null)
			listView.removeFooterView(footerView);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.loadingfooter_eventlog, null, false);
		listView.addFooterView(footerView);
		listView.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.GONE);
		
    	startDate = preferences.getString("startdate", "");
    	endDate = preferences.getString("enddate", "");
		
		if(startDate.isEmpty())
		{
			Calendar calStart = Calendar.getInstance();
			Date date = new Date();
			
			SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
			
			// Without a saved start date the range becomes the first and last day of the current
			// month, formatted yyyy/MM/dd.
			calStart.set(Calendar.DAY_OF_MONTH, 1);
			date.setTime(calStart.getTimeInMillis());
			startDate =  simpledateformat.format(date);
			
			// From day 1, adding a month then subtracting a day gives the last day; a 31-day month
			// yields day 31.
			calStart.add(Calendar.MONTH, 1);
			calStart.add(Calendar.DATE, -1);
			date.setTime(calStart.getTimeInMillis());
			endDate = simpledateformat.format(date);
			
			preferences.edit().putString("startdate", startDate).commit();
			preferences.edit().putString("enddate", endDate).commit();
		}
		
		loadSystemRole();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (this.context == null)
        	this.context = this.getActivity();
        
        // Order matters: dependencies before strings, strings before views, and views before
        // refreshLogs, which writes into the list, spinner and adapter; all remote loading runs
        // synchronously here.
        rootView = inflater.inflate(R.layout.fragment_door, container, false);
        initDependencies();
        loadStrings();
        initViews();
        refreshLogs();
        
        return rootView;
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Pending status polls are dropped before the connection they query is closed.
    	cancelStatusPolling();
    	remoteDatabase.disconnect();
    }
	
    /**
     * Inserts a remote event row for the door and current user, with userId set by loadSystemRole,
     * reads its id back with LAST_INSERT_ID, and hands it to sendOpenDoorCommand.
     */
    public void recordRemoteOpen(String doorId, String state)
    {
    	String insertQuery = "INSERT into door_eventlog_remote(eventtype, eventtime, idDoor, userid) values"
							+ " (8, NOW(), " + sqlLiteral(doorId) + ", " + sqlLiteral(userId) + ");";
    	remoteDatabase.executeUpdate(insertQuery);
    	
    	//get latest id log
    	String dooridlog = remoteDatabase.query("SELECT LAST_INSERT_ID();");
    	Log.d("dooridlog result", dooridlog);
    	String [] iddoorlog = dooridlog.split("><");
    	
    	sendOpenDoorCommand(iddoorlog[0]);
    }

    /**
     * Returns NULL for null; otherwise wraps the value in single quotes, doubling backslashes and
     * single quotes, e.g. it's becomes 'it''s'.
     */
    private static String sqlLiteral(String value)
    {
    	if(value == null)
    		return "NULL";
    	return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
