/*
 * Lets the user pick event filters (priority, user, device, and a start and end date) and saves
 * each choice in SharedPreferences so it survives leaving the screen. onCreateView prepares
 * preferences, formats, strings and views, then loadSettings restores saved values and either
 * reads cached user and device lists or fetches them over a socket on a background thread. Tapping
 * a row sets filterType, which showFilterDialog and the date listener later read to decide what to
 * update. A fresh fetch loads users first; the user reply then triggers the device fetch. The OK
 * button returns to ContentActivity.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import helper.DialogHelper;

import com.pelvedor.ingressmobile.ContentActivity;
import com.pelvedor.ingressmobile.R;
import com.pelvedor.ingressmobile.object.IngressDbHelper;
import com.pelvedor.ingressmobile.object.SocketClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FilterFragment extends Fragment {

	private View						rootView;
	private Context						context;

	//TextView references
	private TextView					priorityText;
	private TextView					userText;
	private TextView					deviceText;
	private TextView					startDateLabel;
	private TextView					endDateLabel;
	private TextView					startDateValue;
	private TextView					endDateValue;

	//RelativeLayout references
	private RelativeLayout				priorityFilter;
	private RelativeLayout				userFilter;
	private RelativeLayout				deviceFilter;
	private RelativeLayout				startDateFilter;
	private RelativeLayout				endDateFilter;

	private ProgressBar					userProgress;
	private ProgressBar					deviceProgress;

	private Button						okButton;

	//Data Structure
	private ArrayList<String>			priorityOptions;
	private ArrayList<String>			userOptions;
	private ArrayList<String>			deviceOptions;

	private SimpleDateFormat			displayFormat;
	private SimpleDateFormat			storeFormat;

	private DialogHelper				messageHelper;
	private SharedPreferences			prefs;

	private SocketClient				client;

	/**
	 * Positions in the option lists, not ids; position 0 of each list is the "All" entry.
	 */
	private int							priorityIndex;
	private int							userIndex;
	private int							deviceIndex;
	/**
	 * Which row opened the current dialog: 1 priority, 2 user, 3 device, 4 start date, 5 end date.
	 * It is set by the row click listeners and read again only when the dialog's OK is pressed.
	 */
	private int							filterType;
	/**
	 * Row highlighted in the open single-choice dialog; it is copied into the matching index field
	 * only on OK.
	 */
	private int 						selectedIndex;

	/**
	 * Both are held in storeFormat (yyyy/MM/dd), which isDateInRange and showFilterDialog split on
	 * "/" into year, month and day.
	 */
	private String						startDate;
	private String						endDate;

	//Encapsulate string resources
	private String						btnOkText;
	private String						btnCancelText;

	private String						selectDateTitle;
	private String						errorTitle;
	private String						endDateLargerMsg;
	private String						selectEventTitle;
	private String						selectUserTitle;
	private String						selectDeviceTitle;

	/**
	 * One socket request per instance; host, port and command must be set before the thread
	 * starts, as fetchList does.
	 */
	private class FetchTask implements Runnable {

		public String	host;
		public int		port;
		public String	command;

		public void run() {

			Log.d("ip - " + host + ": " + port, command);

			// The SocketClient is kept in the client field; its replies are passed through
			// runOnUiThread so that list and view updates happen on the UI thread.
			client = new SocketClient(host, port, command, new SocketClient.MessageCallback() {

				@Override
				public void onMessage(final String message) {

					// A reply after the fragment is detached has no screen to show on.
					Activity activity = getActivity();
					if (activity == null) return;
					activity.runOnUiThread(new Runnable() { //Called back on UI thread

						public void run() {

							// A reply of "timeout", in any letter case, is shown as a connection
							// failure. Any other reply containing "error" is shown with the
							// server's text. Everything else is list data.
							if (message.equalsIgnoreCase("timeout")) {

								messageHelper.showServerError(true, "");

							} else {

								if (message.contains("error")) {

									messageHelper.showServerError(false, message);

								} else {

									// The command tells the two list replies apart: "-496" is the
									// request sent by fetchList(2) and is parsed as users; any
									// other command is parsed as devices.
									if (command.equalsIgnoreCase("-496"))
										handleListResponse(message, true);
									else
										handleListResponse(message, false);

								}

							}
						}


					});
				}

			});

			// Called inside run, so connect happens on the worker thread started by fetchList, not
			// on the UI thread.
			client.connect();

		}

	}


	/**
	 * Shows a dialog for the row named by filterType: a single-choice list for types 1 to 3, or a
	 * DatePicker for any other value. Nothing is saved until the positive button is pressed;
	 * Cancel only dismisses.
	 */
	private void showFilterDialog() {

		AlertDialog.Builder builder;

		if (filterType == 1 || filterType == 2 || filterType == 3) {

			int selectionIndex;
			String title;
			ArrayList<String> list;

			if (filterType == 1) {

				selectionIndex = priorityIndex;
				title = selectEventTitle;
				list = priorityOptions;

			} else if (filterType == 2) {

				selectionIndex = userIndex;
				title = selectUserTitle;
				list = userOptions;

			} else {

				selectionIndex = deviceIndex;
				title = selectDeviceTitle;
				list = deviceOptions;

			}

			String[] listItems = toArray(list);

			// OK without touching the list keeps the current choice.
			selectedIndex = selectionIndex;

			builder = new AlertDialog.Builder(getActivity());

			builder.setSingleChoiceItems(listItems, selectionIndex, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Only the highlighted row is recorded here; nothing is applied until the
					// positive button is pressed.
					selectedIndex = which;
				}

			});

			builder.setTitle(title);

			builder.setPositiveButton(btnOkText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (filterType == 1) {

						priorityIndex = selectedIndex;

						// The index keys "priority", "user" and "device" are what loadSettings
						// reads back to restore the selection on the next visit.
						prefs.edit().putInt("priority", selectedIndex).commit();

						priorityText.setText("Event Priority - " + priorityOptions.get(selectedIndex));

					} else if (filterType == 2) {

						userIndex = selectedIndex;

						prefs.edit().putInt("user", selectedIndex).commit();

						String selectedOption = userOptions.get(userIndex);

						if (selectedIndex != 0) {

							// A user entry carries a number before its first "-". For example, "12
							// - Front desk" splits into "12 ", which is trimmed to 12 and stored
							// as "userid". Integer.parseInt throws if that part is not numeric.
							String[] array = selectedOption.split("-");

							userText.setText(selectedOption);

							prefs.edit().putInt("userid", Integer.parseInt(array[0].trim())).commit();

						} else {

							userText.setText("User - All");

							// Position 0 ("All") stores 0 as the id without parsing any text.
							prefs.edit().putInt("userid", 0).commit();

						}

					} else {

						deviceIndex = selectedIndex;

						prefs.edit().putInt("device", selectedIndex).commit();

						String selectedOption = deviceOptions.get(deviceIndex);

						if (selectedIndex != 0) {

							String[] array = selectedOption.split("-");

							deviceText.setText(selectedOption);

							// Uses the same scheme as the user list: the number before "-" is kept
							// under "serialno", or 0 for "All".
							prefs.edit().putInt("serialno", Integer.parseInt(array[0].trim())).commit();

						} else {

							deviceText.setText("Device - All");

							prefs.edit().putInt("serialno", 0).commit();
						}

					}
				}


			});

		} else {

			String date;

			if (filterType == 4)
				date = startDate;
			else
				date = endDate;

			// storeFormat yields year, month and day in that order. DatePicker months start at 0,
			// hence the -1: a month field of 03 becomes picker month 2.
			String[] datearray = date.split("/");

			builder = new AlertDialog.Builder(getActivity());

			final DatePicker datePicker = new DatePicker(getActivity());

			datePicker.setCalendarViewShown(false);

			datePicker.updateDate(Integer.parseInt(datearray[0]), Integer.parseInt(datearray[1]) - 1, Integer.parseInt(datearray[2]));

			builder.setTitle(selectDateTitle);

			builder.setView(datePicker);

			builder.setPositiveButton(btnOkText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The dialog's own DatePicker is passed to the listener as a DatePickerDialog
					// would pass it, so both date rows share one listener.
					if (dateSetListener != null) {

						dateSetListener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

					}

				}
			});

		}

		builder.setNegativeButton(btnCancelText, null);

		builder.show();
	}


	/**
	 * Receives a 0-based month, while isDateInRange compares 1-based months like the stored
	 * strings, hence monthOfYear + 1. An accepted date updates the value label, the startDate or
	 * endDate field and the preference. A rejected one changes nothing and shows the error dialog.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			if (isDateInRange(year, monthOfYear + 1, dayOfMonth)) {

				Calendar cal = Calendar.getInstance();

				// Calendar.set takes the 0-based month as given; the time of day stays at the
				// current time, which neither format prints.
				cal.set(year, monthOfYear, dayOfMonth);

				Date date = new Date();
				date.setTime(cal.getTimeInMillis());

				if (filterType == 4) {
					startDateValue.setText(displayFormat.format(date));
					startDate = storeFormat.format(date);
					prefs.edit().putString("startdate", storeFormat.format(date)).commit();
				} else {
					endDateValue.setText(displayFormat.format(date));
					endDate = storeFormat.format(date);
					prefs.edit().putString("enddate", storeFormat.format(date)).commit();
				}

			} else {

				new AlertDialog.Builder(getActivity()).setTitle(errorTitle).setMessage(endDateLargerMsg).setPositiveButton(btnOkText, null).show();
			}

		}
	};


	/**
	 * For the start date (type 4) the candidate must not be after the stored end date; for the end
	 * date it must not be before the stored start date. Equal dates pass in both cases.
	 */
	private boolean isDateInRange(int year, int month, int day) {

		if (filterType == 4) {

			Log.d("sEndDate", endDate);

			String[] endDatearray = endDate.split("/");

			int ed = Integer.parseInt(endDatearray[2]);

			int em = Integer.parseInt(endDatearray[1]);

			int ey = Integer.parseInt(endDatearray[0]);

			// The fields are compared from the year down. For example, with equal years, candidate
			// month 5 against stored month 4 is after it and fails; an identical year, month and
			// day passes.
			if (year > ey || (year == ey && month > em) || (year == ey && month == em && day > ed))
				return false;

		} else {

			String[] startdatearray = startDate.split("/");

			int sd = Integer.parseInt(startdatearray[2]);

			int sm = Integer.parseInt(startdatearray[1]);

			int sy = Integer.parseInt(startdatearray[0]);

			if (year < sy || (year == sy && month < sm) || (year == sy && month == sm && day < sd))
				return false;

		}

		return true;

	}


	/**
	 * Copies the list into a new array in the same order for setSingleChoiceItems.
	 */
	private String[] toArray(List<String> list) {

		String[] s = new String[list.size()];

		for (int i = 0; i < list.size(); i++)
			s[i] = list.get(i);

		return s;
	}


	// listType - 2 - user list; otherwise device list
	private void fetchList(int listType) {

		// Host and port are read from preferences on every call, and each request gets its own new
		// thread. "port" is stored as text, so Integer.parseInt throws NumberFormatException,
		// before any thread starts, when it is empty or not a number.
		FetchTask task = new FetchTask();

		task.host = prefs.getString("ip", "");
		task.port = Integer.parseInt(prefs.getString("port", ""));
		task.command = listType == 2 ? "-496" : "-497";

		Thread thread = new Thread(task);

		thread.start();

	}


	/**
	 * Splits the reply on newlines and appends each line after the list's existing entries,
	 * caching line i under "userlist_i" or "devicelist_i" and the line count under the size key.
	 * For example, a two-line reply with only "All" present gives All, line0, line1 and a size of
	 * 2, so option position k matches cached entry k-1.
	 */
	private void handleListResponse(String message, boolean isUserList) {

		String[] list = message.split("\n");

		for (int i = 0; i < list.length; i++) {

			if (isUserList) {

				userOptions.add(list[i]);
				prefs.edit().putString("userlist_" + String.valueOf(i), list[i]).commit();

			} else {

				deviceOptions.add(list[i]);
				prefs.edit().putString("devicelist_" + String.valueOf(i), list[i]).commit();

			}

		}

		if (isUserList) {

			// A user reply resets the device options to just "All" and then requests devices, so a
			// fetch started with fetchList(2) ends with a device fetch.
			deviceOptions = new ArrayList<String>();
			deviceOptions.add("All");

			fetchList(3);

			prefs.edit().putInt("userlistsize", list.length).commit();

			// A row becomes visible, and its spinner is hidden, only once its own list has
			// arrived.
			userFilter.setVisibility(RelativeLayout.VISIBLE);

			userProgress.setVisibility(ProgressBar.GONE);

		} else {

			prefs.edit().putInt("devicelistsize", list.length).commit();

			deviceFilter.setVisibility(RelativeLayout.VISIBLE);

			deviceProgress.setVisibility(ProgressBar.GONE);

		}

	}


	/**
	 * Restores every filter from preferences into the option lists, index fields and labels. It
	 * needs prefs, both formats and the bound views, so it runs last in onCreateView.
	 */
	private void loadSettings() {

		priorityOptions = new ArrayList<String>();
		priorityOptions.add("All");
		priorityOptions.add("Priority 1");
		priorityOptions.add("Priority 2");
		priorityOptions.add("Priority 3");
		priorityOptions.add("Priority 4");
		priorityOptions.add("Priority 5");

		priorityIndex = prefs.getInt("priority", 0);

		// The saved index is used directly as a list position, so it must lie between 0 and 5.
		priorityText.setText("Event Priority - " + priorityOptions.get(priorityIndex));

		//load time range
		startDate = prefs.getString("startdate", "");
		endDate = prefs.getString("enddate", "");

		// With no stored start date, the range defaults to the current month. Day 1 is the start;
		// one month on and one day back gives the last day, so in a 30-day month day 1 becomes day
		// 30. Both ends are saved together.
		if (startDate.isEmpty()) {

			Calendar cal = Calendar.getInstance();

			Date date = new Date();

			cal.set(Calendar.DATE, 1);

			date.setTime(cal.getTimeInMillis());

			startDateValue.setText(displayFormat.format(date));

			startDate = storeFormat.format(date);

			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.DATE, -1);

			date.setTime(cal.getTimeInMillis());

			endDateValue.setText(displayFormat.format(date));

			endDate = storeFormat.format(date);

			prefs.edit().putString("startdate", startDate).commit();
			prefs.edit().putString("enddate", endDate).commit();

		} else {

			// A stored string that does not match storeFormat is only logged. The value labels
			// then keep their layout text, while startDate and endDate still hold the stored
			// strings.
			try {
				Date sDate = storeFormat.parse(startDate);

				Date eDate = storeFormat.parse(endDate);

				startDateValue.setText(displayFormat.format(sDate));
				endDateValue.setText(displayFormat.format(eDate));

			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		//User and device options
		userOptions = new ArrayList<String>();
		userOptions.add("All");

		deviceOptions = new ArrayList<String>();
		deviceOptions.add("All");

		userIndex = prefs.getInt("user", 0);

		deviceIndex = prefs.getInt("device", 0);


		int userListLength = prefs.getInt("userlistsize", 0);
		int deviceListLength = prefs.getInt("devicelistsize", 0);

		// Cached lists are reused only when both sizes are non-zero. Otherwise both rows are
		// hidden and the saved user and device positions are reset to "All", so old positions are
		// not applied to newly fetched lists. With no cached users, fetchList(2) starts the
		// user-then-device chain.
		if (userListLength == 0 || deviceListLength == 0) {

			userFilter.setVisibility(RelativeLayout.INVISIBLE);
			deviceFilter.setVisibility(RelativeLayout.INVISIBLE);

			userText.setText("User - All");
			deviceText.setText("Device - All");

			prefs.edit().putInt("user", 0).commit();
			prefs.edit().putInt("device", 0).commit();

			if (userListLength > 0 && deviceListLength == 0) {
				// the cached users are shown while the devices are fetched
				for (int i = 0; i < userListLength; i++)
					userOptions.add(prefs.getString("userlist_" + String.valueOf(i), ""));
				userFilter.setVisibility(RelativeLayout.VISIBLE);
				userProgress.setVisibility(ProgressBar.GONE);
				fetchList(3);
			} else
				fetchList(2);

		} else {

			userProgress.setVisibility(ProgressBar.GONE);
			deviceProgress.setVisibility(ProgressBar.GONE);

			for (int i = 0; i < userListLength; i++)
				userOptions.add(prefs.getString("userlist_" + String.valueOf(i), ""));

			for (int i = 0; i < deviceListLength; i++)
				deviceOptions.add(prefs.getString("devicelist_" + String.valueOf(i), ""));

			// Position 0 shows a fixed "All" caption; any other saved position shows the cached
			// entry there and must be below the list size.
			if (userIndex == 0)
				userText.setText("User - All");
			else
				userText.setText(userOptions.get(userIndex));

			if (deviceIndex == 0)
				deviceText.setText("Device - All");
			else
				deviceText.setText(deviceOptions.get(deviceIndex));

		}

	}


	/**
	 * Uses getResources, so it needs the fragment attached to its activity; the strings serve as
	 * dialog titles, buttons and the date error message.
	 */
	private void loadStrings() {

		//Encapsulate string resources
		btnOkText = getResources().getString(R.string.btn_ok);
		btnCancelText = getResources().getString(R.string.btn_cancel);

		selectDateTitle = getResources().getString(R.string.selectdate);
		errorTitle = getResources().getString(R.string.error);
		endDateLargerMsg = getResources().getString(R.string.enddatelarger);
		selectEventTitle = getResources().getString(R.string.selectevent);
		selectUserTitle = getResources().getString(R.string.selectuser);
		selectDeviceTitle = getResources().getString(R.string.selectdevice);

	}


	private void initPrefsAndFormats() {

		// A private preferences file holding every key this fragment reads and writes, including
		// "ip" and "port" used by fetchList.
		prefs = context.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);

		messageHelper = new DialogHelper(context, getActivity());

		new IngressDbHelper(context);

		// Locale.US keeps weekday names and digits independent of the device locale. storeFormat
		// must stay yyyy/MM/dd because date strings are split on "/" elsewhere.
		displayFormat = new SimpleDateFormat("dd/MM/yyyy EEE", Locale.US);
		storeFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

	}


	/**
	 * Finds each view and wires the five filter rows to showFilterDialog, each row setting its own
	 * filterType first.
	 */
	private void bindViews() {

		priorityFilter = (RelativeLayout) rootView.findViewById(R.id.v_filter_priority);
		priorityFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				filterType = 1;

				showFilterDialog();

			}
		});

		userFilter = (RelativeLayout) rootView.findViewById(R.id.v_filter_user);
		userFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				filterType = 2;

				showFilterDialog();

			}
		});

		deviceFilter = (RelativeLayout) rootView.findViewById(R.id.v_filter_device);
		deviceFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				filterType = 3;

				showFilterDialog();

			}
		});

		startDateFilter = (RelativeLayout) rootView.findViewById(R.id.v_filter_startdate);
		startDateFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				filterType = 4;

				showFilterDialog();

			}
		});

		endDateFilter = (RelativeLayout) rootView.findViewById(R.id.v_filter_enddate);
		endDateFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				filterType = 5;

				showFilterDialog();

			}
		});

		userProgress = (ProgressBar) rootView.findViewById(R.id.pb_filter_user);
		deviceProgress = (ProgressBar) rootView.findViewById(R.id.pb_filter_device);

		priorityText = (TextView) rootView.findViewById(R.id.tv_filter_priority);
		userText = (TextView) rootView.findViewById(R.id.tv_filter_user);
		deviceText = (TextView) rootView.findViewById(R.id.tv_filter_device);

		startDateLabel = (TextView) rootView.findViewById(R.id.tv_filter_startdate);
		endDateLabel = (TextView) rootView.findViewById(R.id.tv_filter_enddate);

		startDateValue = (TextView) rootView.findViewById(R.id.val_filter_startdate);
		endDateValue = (TextView) rootView.findViewById(R.id.val_filter_enddate);

		okButton = (Button) rootView.findViewById(R.id.btn_filter_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Returns to ContentActivity with "selection" set to 2. FLAG_ACTIVITY_CLEAR_TOP
				// reuses an instance already in the task and finishes the activities above it,
				// rather than stacking a new one.
				Intent intent = new Intent(context, ContentActivity.class);
				intent.putExtra("selection", 2);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The context from the first view creation is kept and reused on later calls.
		if (context == null)
			context = getActivity();

		rootView = inflater.inflate(R.layout.fragment_filter, container, false);

		// Order matters: preferences and formats come first, then the strings for the dialogs, and
		// the views are bound before loadSettings writes to them.
		initPrefsAndFormats();
		loadStrings();
		bindViews();
		loadSettings();

		return rootView;
	}

}
