/*
 * End-to-end Robolectric tests of the signed-in content screens against the server's database,
 * reached through Site. They cover the side menu's slide and section switching, the home screen,
 * event log paging, refresh errors, empty ranges and filters, the monitoring tabs and pager, and
 * sign-out. Tests seed rows with SQL, drive the UI with clicks, taps and synthetic drags, and
 * advance the main looper with idle. They wait for background loads with Site.waitFor.
 */
package com.pelvedor.ingressmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.pelvedor.ingressmobile.object.UserDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import app.ui.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * Inserts one transaction row at 01:00 on the first of the current month, plus the given
     * minutes. The parameters are minutes, serial number, user id and event type. Example: -120
     * minutes lands at 23:00 on the last day of the previous month, which is outside the default
     * month range.
     */
    private static final String LOG = "INSERT INTO device_transaction_log (checktime, serialno, userid, cardnum, eventtype, verifycode)"
            + " VALUES (DATE_FORMAT(NOW(), '%Y-%m-01 01:00:00') + INTERVAL ? MINUTE, ?, ?, '1', ?, 1)";

    /**
     * Runs whatever falls due on the main looper within the given span, so animations and posted
     * callbacks finish.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("IngressMobile", 0);
    }

    /**
     * Sends down, move and up (action codes 0, 2, 1) at the start, midpoint and end of the line,
     * 20 ms apart. Example: a drag from x=400 to x=50 passes through x=225.
     */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, new int[]{0, 2, 1}[i], x1 + (x2 - x1) * i / 2, y1 + (y2 - y1) * i / 2, 0));
    }

    /** The content's left margin once the slide has run: the menu width while the menu is open. */
    private static int shift(ContentActivity content) {
        // The slide animation needs this much looper time before the margin settles.
        idle(1000);
        return ((RelativeLayout.LayoutParams) content.findViewById(R.id.main_layout).getLayoutParams()).leftMargin;
    }

    private static void tap(ListView list, int position) {
        // The row is built through the adapter, so the click does not depend on laid-out children.
        // The idle afterwards lets the resulting screen change complete.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(1000);
    }

    private static boolean ended(ListView list) {
        // The tests treat a TextView as the first footer as meaning no pages remain. Any other
        // footer counts as still loading.
        return shadowOf(list).getFooterViews().get(0) instanceof TextView;
    }

    /** Waits for the first page, scrolls to the end until the end-of-data footer shows; gives "user, event" rows. */
    private static List<String> loadAll(ListView list) throws Exception {
        // Passes once a row besides the footer shows, or when the end footer appears first.
        Site.waitFor(() -> list.getCount() > 1 || ended(list));
        for (int page = 1; !ended(list); page++) {
            // Stops after 49 pages, so paging that never ends fails the test instead of looping
            // forever.
            assertTrue("pages never end", page < 50);
            int shown = list.getCount();
            // Selecting the last row and then reporting an idle scroll state is what makes the
            // list ask for its next page.
            list.setSelection(shown - 1);
            idle(100);
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            Site.waitFor(() -> list.getCount() > shown || ended(list));
        }
        List<String> rows = new ArrayList<>();
        // The last item is the footer and is skipped. Phone and address hold the user and event
        // columns of each row.
        for (int i = 0; i < list.getCount() - 1; i++) {
            UserDetails row = (UserDetails) list.getItemAtPosition(i);
            rows.add(row.getPhone() + ", " + row.getAddress());
        }
        return rows;
    }

    private static String newUser(String name) throws Exception {
        // The new user takes the highest existing id plus one. It is copied into user_info, and
        // its id is read back as text.
        Site.update("INSERT INTO `user` (userid, username) SELECT MAX(userid) + 1, ? FROM `user`", name);
        Site.update("INSERT INTO user_info SELECT * FROM `user` WHERE username = ?", name);
        return Site.value("SELECT userid FROM `user` WHERE username = ?", name);
    }

    /** Opens a filter row's dialog, picks the item (a list entry or a yyyy/MM/dd date), presses OK. */
    private static AlertDialog pick(Activity activity, int id, String item) {
        // Each filter row opens a dialog: a list for choices, or a date picker when getListView is
        // null.
        activity.findViewById(id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Every matching entry is tapped. An item that matches nothing, such as "", leaves the
        // current choice unchanged.
        for (int i = 0; list != null && i < list.getCount(); i++) if (list.getItemAtPosition(i).equals(item)) tap(list, i);
        String[] date = item.split("/");
        // DatePicker months count from 0, so "2100/01/01" sets month index 0.
        if (list == null) ((DatePicker) shadowOf(dialog).getView()).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Callers read this latest dialog as the validation alert when a date is refused.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sideMenuSlidesAndSwitchesSections() throws Exception {
        MainActivity main = Site.mainMenu();
        ContentActivity content = Site.openSection(main, true, 0);
        ListView menu = content.findViewById(R.id.list_sidemenu);
        View frame = content.findViewById(R.id.frame_content);
        int width = menu.getLayoutParams().width;
        // Clicking the header opens the menu, and the content shifts by exactly the menu width.
        content.findViewById(R.id.header).performClick();
        assertTrue(menu.isShown());
        assertEquals(width, shift(content));
        // A leftward drag across the content closes the menu.
        drag(frame, 400, 100, 50, 100);
        assertFalse(menu.isShown());
        assertEquals(0, shift(content));
        content.findViewById(R.id.img_content_menu).performClick();
        assertEquals(width, shift(content));
        drag(frame, 400, 100, 50, 100);
        assertEquals(0, shift(content));
        // A rightward drag opens the menu again.
        drag(frame, 50, 100, 400, 100);
        assertTrue(menu.isShown());
        assertEquals(width, shift(content));

        // Sections in menu positions 0 to 7. The loop taps 1 to 7 and then 0, so it reaches every
        // section and ends on home.
        Class<?>[] sections = {HomeFragment.class, EventLogFragment.class, MonitorFragment.class, DoorEventLogFragment.class,
                EpiCameraFragment.class, DoorListFragment.class, InfoFragment.class, SettingFragment.class};
        for (int i = 1; i <= 8; i++) {
            tap(menu, i % 8);
            assertEquals(sections[i % 8], content.getSupportFragmentManager().findFragmentById(R.id.frame_content).getClass());
        }

        // With door access off, tapping position 3 shows the refusal message and the home section
        // stays.
        prefs(main).edit().putBoolean("isdooraccess", false).commit();
        ContentActivity noDoor = Site.openSection(main, true, 0);
        tap(noDoor.findViewById(R.id.list_sidemenu), 3);
        assertEquals(noDoor.getString(R.string.msgdoor), Site.message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertTrue(noDoor.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof HomeFragment);
    }

    @Test
    public void homeShowsItsScreen() throws Exception {
        ContentActivity content = Site.openSection(Site.mainMenu(), true, 0);
        View home = ((HomeFragment) content.getSupportFragmentManager().findFragmentById(R.id.frame_content)).getView();
        assertTrue(home.isShown());
        assertEquals(content.getString(R.string.app_name), shadowOf(home).innerText());
    }

    @Test
    @Config(qualifiers = "zh") // other AM/PM markers than the server's
    public void eventLogPagesThroughTheMonth() throws Exception {
        // A unique name keeps rows from earlier runs out of the counts.
        String name = "Paging " + System.nanoTime(), id = newUser(name);
        // Twelve rows this month with event type 0, and one at -120 minutes that falls in the
        // previous month.
        for (int i = 0; i < 12; i++) Site.update(LOG, i, 1001, id, 0);
        Site.update(LOG, -120, 1001, id, 0);

        ContentActivity content = Site.openSection(Site.mainMenu(), false, 0);
        ListView list = content.findViewById(R.id.list_eventlog);
        Site.waitFor(() -> list.getCount() > 1);
        // The first page holds ten rows plus the footer, with more pages to come.
        assertEquals(11, list.getCount());
        assertFalse(ended(list));
        String start = prefs(content).getString("startdate", ""), end = prefs(content).getString("enddate", "");
        // The start date defaults to the first of the current month.
        assertEquals(new SimpleDateFormat("yyyy/MM/01").format(new Date()), start);

        List<String> rows = loadAll(list);
        // The total must equal the server's count across both log tables, from the start date
        // through the whole end day.
        assertEquals(Site.value("SELECT COUNT(*) FROM (SELECT checktime t FROM device_transaction_log UNION ALL"
                + " SELECT bit0 FROM controller_eventlog) L WHERE t >= ? AND t < ? + INTERVAL 1 DAY", start, end), "" + rows.size());
        // Only the twelve rows inside the month show, and event type 0 appears as "Access
        // granted".
        assertEquals(12, Collections.frequency(rows, name + ", Access granted"));

        // a refresh that fails shows the error, and the next refresh loads
        list.setSelection(0);
        idle(100);
        String port = prefs(content).getString("port", "");
        // Pointing the port at a closed one makes the next pull-to-refresh fail with an error
        // dialog.
        prefs(content).edit().putString("port", Site.closedPort()).commit();
        // A downward drag on the list's container starts a refresh.
        drag(content.findViewById(R.id.v_eventlog_list), 100, 10, 100, 400);
        assertTrue(Site.message(Site.dialog(null)).contains("error"));
        prefs(content).edit().putString("port", port).commit();
        drag(content.findViewById(R.id.v_eventlog_list), 100, 10, 100, 400);
        // Right after a refresh only the footer shows, until the first page arrives.
        assertEquals(1, list.getCount());
        Site.waitFor(() -> list.getCount() > 1);
        assertEquals(11, list.getCount());
    }

    @Test
    public void emptyRangeShowsNoEventLog() throws Exception {
        MainActivity main = Site.mainMenu();
        // A range with no rows hides the list and shows the no-log text instead.
        prefs(main).edit().putString("startdate", "2001/01/01").putString("enddate", "2001/01/31").commit();
        ContentActivity content = Site.openSection(main, false, 0);
        ListView list = content.findViewById(R.id.list_eventlog);
        Site.waitFor(() -> ended(list));
        assertFalse(list.isShown());
        TextView none = content.findViewById(R.id.tv_eventlog_nolog);
        assertTrue(none.isShown());
        assertEquals(content.getString(R.string.noavailableeventlog), none.getText().toString());
    }

    @Test
    public void filterNarrowsTheEventLog() throws Exception {
        String name = "Filter " + System.nanoTime(), id = newUser(name);
        // Only the rows at minutes 1 and 2 share device 1001, this user and event type 1. Each
        // other row differs in device, event type or user.
        Site.update(LOG, 1, 1001, id, 1);
        Site.update(LOG, 2, 1001, id, 1);
        Site.update(LOG, 3, 1002, id, 1);
        Site.update(LOG, 4, 1001, id, 0);
        Site.update(LOG, 5, 1001, 1, 1);

        ContentActivity content = Site.openSection(Site.mainMenu(), false, 0);
        content.findViewById(R.id.btn_filter).performClick();
        ShadowActivity.IntentForResult started = shadowOf(content).getNextStartedActivityForResult();
        // The filter screen is opened for a result with request code 1.
        assertEquals(1, started.requestCode);
        SubContentActivity filter = Robolectric.buildActivity(SubContentActivity.class, started.intent).setup().get();
        Site.waitFor(() -> filter.findViewById(R.id.v_filter_device).isShown());
        pick(filter, R.id.v_filter_priority, "Priority 2");
        pick(filter, R.id.v_filter_user, id + " - " + name);
        int priority = prefs(filter).getInt("priority", 0);
        pick(filter, R.id.v_filter_priority, ""); // OK without touching the list keeps the choice
        assertEquals(priority, prefs(filter).getInt("priority", 0));
        pick(filter, R.id.v_filter_device, "1001 - Front Reader");
        String start = prefs(filter).getString("startdate", ""), end = prefs(filter).getString("enddate", "");
        // A start date after the end, or an end date before the start, is refused with the
        // enddatelarger message, and the stored dates stay.
        assertEquals(filter.getString(R.string.enddatelarger), Site.message(pick(filter, R.id.v_filter_startdate, "2100/01/01")));
        assertEquals(filter.getString(R.string.enddatelarger), Site.message(pick(filter, R.id.v_filter_enddate, "2001/01/01")));
        assertEquals(end, prefs(filter).getString("enddate", ""));
        // An end date equal to the start is accepted, which gives a one-day range.
        pick(filter, R.id.v_filter_enddate, start);
        assertEquals(start, prefs(filter).getString("enddate", ""));

        filter.findViewById(R.id.btn_filter_ok).performClick();
        Intent back = shadowOf(filter).getNextStartedActivity();
        // OK returns to the log with a new intent that carries only FLAG_ACTIVITY_CLEAR_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        ContentActivity log = Robolectric.buildActivity(ContentActivity.class, back).setup().get();
        ListView list = log.findViewById(R.id.list_eventlog);
        Site.waitFor(() -> ended(list)); // too short for the screen: it asks for the next page itself
        // Paging the filtered range yields exactly the two matching rows, shown as "Access
        // denied".
        assertEquals(Collections.nCopies(2, name + ", Access denied"), loadAll(list));

        // users cached, devices not: the cached users show while the devices load
        prefs(log).edit().putInt("devicelistsize", 0).commit();
        log.findViewById(R.id.btn_filter).performClick();
        SubContentActivity again = Robolectric.buildActivity(SubContentActivity.class, shadowOf(log).getNextStartedActivityForResult().intent).setup().get();
        Site.waitFor(() -> again.findViewById(R.id.v_filter_device).isShown());
        assertTrue(again.findViewById(R.id.v_filter_user).isShown());
        pick(again, R.id.v_filter_user, "All");
        pick(again, R.id.v_filter_user, id + " - " + name);
        // Selecting "All" and then the user again stores that user's numeric id under userid.
        assertEquals(Integer.parseInt(id), prefs(again).getInt("userid", 0));
    }

    @Test
    public void monitoringKeepsTabsPagerAndDotsInStep() throws Exception {
        String name = "Monitor " + System.nanoTime();
        // Seeds a device, a door of the same name linked to it as door 0, and a status row. The
        // door page later shows this door as open.
        Site.update("INSERT INTO device (devicename, serialno) VALUES (?, 9001)", name);
        Site.update("INSERT INTO door (name, description, doorgroup, controllerstate, doortype) VALUES (?, ?, 1, 1, 0)", name, name);
        Site.update("INSERT INTO door_device (iddoor, iddevice, controllerdoorno) SELECT R.iddoor, D.iddevice, 0 FROM door R, device D"
                + " WHERE R.name = ? AND D.devicename = R.name", name);
        Site.update("INSERT INTO devicestatus SELECT iddevice, 1, 2 FROM device WHERE devicename = ?", name);
        MainActivity main = Site.mainMenu();
        // The event is added after the main menu starts. The three-second idle gives time for it
        // to reach the local tables the pages read.
        Site.update(LOG, 0, 1001, newUser(name), 0);
        idle(3000);

        ContentActivity content = Site.openSection(main, true, 1);
        MonitorFragment monitor = (MonitorFragment) content.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        TabHost tabs = content.findViewById(android.R.id.tabhost);
        ViewPager pager = content.findViewById(R.id.pager_monitoring);
        View dots = content.findViewById(R.id.indicator_monitoring);
        assertEquals(content.getString(R.string.doorstatus) + " " + content.getString(R.string.usermovement), shadowOf(tabs.getTabWidget()).innerText());
        String[] pages = new String[2];
        for (int i = 0; i < 2; i++) {
            // Pager fragments are found by the tag FragmentPagerAdapter gives them:
            // android:switcher, the pager id, then the position.
            ViewGroup page = (ViewGroup) monitor.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_monitoring + ":" + i).getView();
            ListAdapter rows = ((ListView) page.getChildAt(0)).getAdapter();
            pages[i] = "";
            for (int row = 0; row < rows.getCount(); row++) pages[i] += rows.getItem(row) + "\n";
        }
        assertTrue(pages[0], pages[0].contains(name + " - " + content.getString(R.string.dooropen)));
        assertTrue(pages[1], pages[1].contains(name + " - Front Door (IN)"));

        // Switching the tab must move both the pager and the dots indicator's current index.
        tabs.setCurrentTab(1);
        idle(1000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, (int) ReflectionHelpers.getField(dots, "current"));
        // A rightward drag returns to page 0, and the tab and the dots follow.
        drag(pager, 20, 100, 300, 100);
        idle(1000);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, tabs.getCurrentTab());
        assertEquals(0, (int) ReflectionHelpers.getField(dots, "current"));
    }

    @Test
    public void signOutEndsTheSessionAndLogsOut() throws Exception {
        LoginActivity login = Site.signIn();
        Intent menu = shadowOf(login).getNextStartedActivityForResult().intent;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, menu).setup();
        ContentActivity content = Site.openSection(main.get(), true, 0);
        // Pausing and stopping the menu puts it in the background, as when the content screen
        // covers it.
        main.pause().stop();
        // Position 8 is sign-out, which ends the content screen and sets issignout.
        tap(content.findViewById(R.id.list_sidemenu), 8);
        assertTrue(content.isFinishing());
        assertTrue(prefs(content).getBoolean("issignout", false));

        // Passing the content's result back to the menu must end the menu too, with no toast.
        shadowOf(main.get()).receiveResult(content.getIntent(), shadowOf(content).getResultCode(), null);
        assertTrue(main.get().isFinishing());
        assertNull(ShadowToast.getLatestToast());

        String loginId = prefs(content).getString("lastloginid", "");
        // Passing the menu's result to login leads to a logout time being recorded on the server
        // for this login id.
        shadowOf(login).receiveResult(menu, shadowOf(main.get()).getResultCode(), null);
        Site.waitFor(() -> Site.value("SELECT logouttime FROM system_loginlog WHERE id = ?", loginId) != null);
    }
}
