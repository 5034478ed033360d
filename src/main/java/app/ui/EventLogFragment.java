/*
 * Shows a paged event log fetched from the server over a socket for a date range kept in shared
 * preferences, in offset steps of ten. refreshLogs resets paging and sends the first request. The
 * worker thread's reply comes back on the UI thread to parseLogs, which turns comma-separated
 * lines into list rows. After each page the rows are measured, and while they do not fill the
 * screen the next page is requested at once; after that, the scroll listener asks for more when
 * the footer comes into view. The loading and endReached flags are shared by these paths; they
 * keep requests from overlapping and stop paging after an empty reply.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedor.ingressmobile.R;
import com.pelvedor.ingressmobile.object.SocketClient;
import com.pelvedor.ingressmobile.object.UserDetails;

import helper.DialogHelper;
import adapter.EventLogAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventLogFragment extends Fragment {
    private View rootView, footerView;
    private SwipeRefreshLayout refreshLayout;
    private SocketClient logClient;
    /**
     * pageOffset counts records already requested, in steps of ten. pageState is 0 for the first
     * page and 1 for every later one.
     */
    private int pageState, pageOffset = -10;
    private Context context;
    /**
     * endReached stops further paging after an empty reply. loading blocks a second request while
     * one is in flight.
     */
    private boolean endReached = false, loading = false;
    private EventLogAdapter adapter;
    private DialogHelper loadingHelper;
    private List<UserDetails> logs;
    private ListView logList;
    private String noLogText, startDate, endDate;
    private TextView emptyText;
    private SharedPreferences prefs;
    /**
     * Labels from resources that parseLogs pairs with each row's values. formattedDate and
     * formattedTime hold the values of the last parsed row.
     */
    private String dateLabel, colonLabel, timeLabel, userLabel, doorLabel, eventLabel,
            formattedDate, formattedTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context == null) context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_eventlog, container, false);
        initPrefs();
        loadStrings();
        setupList();
        // The first request goes out as soon as the view is built, on a fresh empty list.
        refreshLogs();
        return rootView;
    }

    /**
     * Sets loading, which blocks pull-to-refresh and the next page until the reply clears it
     * (parseLogs, or a failed request). The request runs on a worker thread.
     */
    public void requestLogs() {
        loading = true;
        String plusOneDay = endDate;
        String pageNumber;

        try {
            // The dates are read from prefs first, falling back to the fields that refreshLogs
            // set.
            prefs = context.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            Date date = sdf.parse(prefs.getString("enddate", endDate));
            cal.setTimeInMillis(date.getTime());
            // The end date is moved one day later, and Calendar rolls the month and year as
            // needed. If parsing fails, plusOneDay keeps endDate unchanged.
            cal.add(Calendar.DATE, 1);
            date.setTime(cal.getTimeInMillis());
            plusOneDay = sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        pageNumber = String.valueOf(pageOffset);
        // Six fields separated by semicolons: offset, priority, user id, serial number, start date
        // and the shifted end date; the three numbers default to 0. The command is prefixed with
        // no separator, so a first page starts "-4980;".
        String data = pageNumber + ";" +
                String.valueOf(prefs.getInt("priority", 0)) + ";" +
                String.valueOf(prefs.getInt("userid", 0)) + ";" +
                String.valueOf(prefs.getInt("serialno", 0)) + ";" +
                prefs.getString("startdate", startDate) + ";" +
                plusOneDay;

        LogConnectTask connectTask = new LogConnectTask();
        connectTask.ip = prefs.getString("ip", "");
        connectTask.port = Integer.parseInt(prefs.getString("port", ""));
        // First page and follow-up pages use different server commands.
        connectTask.command = (pageState == 0) ? "-498" + data : "-499" + data;

        new Thread(connectTask).start();
    }

    private void parseLogs(String response) {
        Log.d("handleServerMessage", response);
        // Closed first: loadNextPage's request replaces logClient.
        logClient.close();

        // An empty or whitespace-only reply means no more rows. Paging then stays off until
        // refreshLogs resets endReached.
        if (response.trim().isEmpty()) {
            endReached = true;
            logList.removeFooterView(footerView);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // The loading footer is swapped for the end-of-data footer.
            footerView = inflater.inflate(R.layout.enddatafooter_eventlog, null,
                    false);
            logList.addFooterView(footerView);
            // The empty-log message replaces the list only when no rows arrived at all.
            if (logs.isEmpty()) {
                logList.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
            loading = false;
        } else {
            // Each line is one event. Fields are comma-separated, and a line needs at least five
            // of them to be used.
            String[] lines = response.split("\n");

            SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat sdfNewDate = new SimpleDateFormat("yyyy-MM-dd");
            // The server's AM/PM markers are English ones.
            SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm:ss a", Locale.US);
            SimpleDateFormat sdfNewTime = new SimpleDateFormat("HH:mm:ss");

            for (int i = 0; i < lines.length; i++) {
                String[] detail = lines[i].split(",");
                if (detail.length > 4) {
                    try {
                        UserDetails user = new UserDetails();
                        // detail[0] holds the date, the time and AM/PM separated by spaces. The
                        // time goes from 12-hour to 24-hour form, so "01:15:30 PM" becomes
                        // "13:15:30", and the date goes from dd/MM/yyyy to yyyy-MM-dd. A field
                        // with fewer than three parts, or one that fails to parse, throws, and
                        // that row is skipped.
                        String[] dateTime = detail[0].split(" ");
                        for (int x = 0; x < dateTime.length; x++) {
                            formattedDate = sdfNewDate.format(sdfDate.parse(dateTime[0]));
                            formattedTime = sdfNewTime.format(sdfTime.parse(dateTime[1] + " " + dateTime[2]));
                        }

                        // Each row is stored as label/value pairs: date, time, user from
                        // detail[2], door from detail[4] and event from detail[3].
                        user.setUserId(dateLabel + colonLabel);
                        user.setUsername(formattedDate);
                        user.setPassword(timeLabel + colonLabel);
                        user.setFullName(formattedTime);
                        user.setDepartment(userLabel + colonLabel);
                        user.setPhone(detail[2]);
                        user.setPhoto(doorLabel + colonLabel);
                        user.setRemarks(detail[4]);
                        user.setEmail(eventLabel + colonLabel);
                        user.setAddress(detail[3]);

                        logs.add(user);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Catch Error", Log.getStackTraceString(e));
                    }
                }
            }

            adapter.notifyDataSetChanged();
            // Stops the refresh indicator that onRefresh may have started.
            refreshLayout.setRefreshing(false);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int screenHeight;
            // Display.getSize needs API 13, so older devices use getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                screenHeight = size.y;
            } else {
                screenHeight = display.getHeight();
            }

            // Every row is measured without limits and the heights are summed to estimate the
            // list's full content height.
            int totalHeight = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                View adapterView = adapter.getView(i, null, logList);
                adapterView.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
                totalHeight += adapterView.getMeasuredHeight();
            }
            // On the next-page branch loading stays true, because requestLogs sets it again. It is
            // cleared only once the rows fill the screen.
            Log.d("screenHeight " + String.valueOf(screenHeight), "Content: " + String.valueOf(totalHeight));
            // Keep loading pages while the list does not yet fill the screen.
            if (screenHeight > totalHeight) loadNextPage();
            else loading = false;
        }
    }

    /**
     * Sends one request and routes the reply back to the UI thread.
     */
    private class LogConnectTask implements Runnable {
        public String ip;
        public int port;
        public String command;

        public void run() {
            Log.d("ip - " + ip + ": " + String.valueOf(port), command);

            // logClient is replaced on each request, which is why parseLogs closes the current one
            // before the next page is requested.
            logClient = new SocketClient(ip, port, command,
                    new SocketClient.MessageCallback() {
                        @Override
                        public void onMessage(final String message) {
                            // A reply after the fragment is detached has no screen to show on.
                            Activity activity = getActivity();
                            if (activity == null) return;
                            // parseLogs and the loading flag are touched only on the UI thread,
                            // through runOnUiThread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (message != null) {
                                        // A failed request ends the loading as parseLogs does.
                                        if (message.equalsIgnoreCase("timeout")) {
                                            loading = false;
                                            loadingHelper.showServerError(true, "");
                                        } else if (!message.contains("error")) {
                                            parseLogs(message);
                                        } else {
                                            loading = false;
                                            loadingHelper.showServerError(false, message);
                                        }
                                    }
                                }
                            });
                        }
                    }
            );
            logClient.connect();
        }
    }

    /**
     * Restarts from the first page: clears endReached, resets the footer, resolves the date range
     * and requests offset 0. It does not clear logs itself; onRefresh does that first.
     */
    public void refreshLogs() {
        endReached = false;

        if (footerView != null) logList.removeFooterView(footerView);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.loadingfooter_eventlog,
                null, false);
        logList.addFooterView(footerView);

        logList.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        startDate = prefs.getString("startdate", "");
        endDate = prefs.getString("enddate", "");
        if (startDate.isEmpty()) {
            // Default range: the whole current month.
            Calendar cal = Calendar.getInstance();
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            // Day 1 of this month is the start. Adding a month and then subtracting a day gives
            // the month's last day, whether that is the 28th, 30th or 31st.
            cal.set(Calendar.DATE, 1);
            date.setTime(cal.getTimeInMillis());
            startDate = sdf.format(date);
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DATE, -1);
            date.setTime(cal.getTimeInMillis());
            endDate = sdf.format(date);
            // Saved so that requestLogs and later refreshes read the same range.
            prefs.edit().putString("startdate", startDate).commit();
            prefs.edit().putString("enddate", endDate).commit();
        }

        pageOffset = 0;
        pageState = 0;
        requestLogs();
    }

    /**
     * Each follow-up page asks from ten records further on, so offsets run 0, 10, 20 and so on.
     */
    private void loadNextPage() {
        pageOffset += 10;
        pageState = 1;
        requestLogs();
    }

    private void loadStrings() {
        noLogText = getResources().getString(R.string.noavailableeventlog);
        dateLabel = getResources().getString(R.string.date);
        colonLabel = getResources().getString(R.string.colon);
        timeLabel = getResources().getString(R.string.m_time);
        userLabel = getResources().getString(R.string.user);
        doorLabel = getResources().getString(R.string.m_door);
        eventLabel = getResources().getString(R.string.m_event);
    }

    private void initPrefs() {
        prefs = context.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
        loadingHelper = new DialogHelper(context, getActivity());
    }

    private void setupList() {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.v_eventlog_list);
        logList = (ListView) refreshLayout.findViewById(R.id.list_eventlog);
        emptyText = (TextView) rootView.findViewById(R.id.tv_eventlog_nolog);
        emptyText.setText(noLogText);

        logs = new ArrayList<UserDetails>();

        // footerView is null on the first build, and this removes a footer left from an earlier
        // view.
        if (footerView != null) logList.removeFooterView(footerView);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.loadingfooter_eventlog,
                null, false);
        logList.addFooterView(footerView);
        // The adapter shares the logs list, so adding to or clearing logs and then calling
        // notifyDataSetChanged updates the view.
        adapter = new EventLogAdapter(context, logs);
        logList.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // While a page is loading the pull is ignored, and the indicator is turned off
                // either way.
                if (!loading) {
                    logs.clear();
                    adapter.notifyDataSetChanged();
                    refreshLogs();
                }
                refreshLayout.setRefreshing(false);
            }
        });
        logList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastVisible, totalCount, scrollState;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Pull-to-refresh only when the list is scrolled to the very top.
                int topOfFirstItem = (logList == null || logList.getChildCount() == 0) ?
                        0 : logList.getChildAt(0).getTop();
                refreshLayout.setEnabled(firstVisibleItem == 0 &&
                        topOfFirstItem >= 0);

                // Kept for activateLoadMore. totalItemCount includes the footer, so lastVisible
                // equals it once the footer is on screen.
                lastVisible = firstVisibleItem + visibleItemCount;
                totalCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load-more is checked only when the scroll state changes, not on every scroll
                // step.
                this.scrollState = scrollState;
                this.activateLoadMore();
            }

            private void activateLoadMore() {
                // Fires only when the last item, including the footer, is visible, scrolling has
                // stopped and no page is loading.
                if (lastVisible == totalCount && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (!endReached && !loading) {
                        if (logs == null)
                            logs = new ArrayList<UserDetails>();
                        loadNextPage();
                    }
                }
            }
        });
    }
}
