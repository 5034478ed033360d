/*
 * Exercises MainActivity, the menu that a signed-in LoginActivity starts, against the database
 * behind Site. It covers the two menu grids and the sections they open, and the door rows copied
 * into the local SQLite store read through IngressDbHelper. It also covers event rows polled from
 * the server tables into the local eventlog table, the server listener's alerts, and the session
 * ending after the app is left. Helpers insert complete door and device rows with numbers above
 * every existing one, and read local tables back as maps keyed by the first column. Time moves by
 * idling the Robolectric main looper, except where the listener works on its own thread.
 */
package com.pelvedor.ingressmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelvedor.ingressmobile.object.IngressDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * The query is keyed by cardnum, so each test row's card text names it; the joined rest reads
     * as door, user and direction.
     */
    private static final String LOG = "SELECT cardnum, doorname, username, inoutstate FROM eventlog";

    /** The main menu that the signed-in LoginActivity starts. */
    private static ActivityController<MainActivity> main(LoginActivity login) {
        // Takes the login's next started activity, so each LoginActivity yields one main menu.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivityForResult().intent).setup();
    }

    private static void idle(Duration time) {
        // Advances the main looper's clock and runs the posted tasks that fall due in that time.
        // This is how polling and countdowns are made to fire.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static void tap(Activity activity, int id, int position) {
        AdapterView<?> view = activity.findViewById(id);
        // Passes a view from the adapter for that position, so the click listener gets the same
        // arguments as a real tap. The position also serves as the id.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    private static TextView cell(Activity main, int grid, int position) {
        AdapterView<?> view = main.findViewById(grid);
        // getView with no convertView builds a new cell from the adapter's current state, so it
        // shows the selection after the latest tap.
        return (TextView) view.getAdapter().getView(position, null, view);
    }

    private static boolean highlighted(Activity main, int grid, int position) {
        // A cell counts as selected when its background is the highlight color. The cast needs the
        // background to be a ColorDrawable.
        return ((ColorDrawable) cell(main, grid, position).getBackground()).getColor() == Color.parseColor("#45728d");
    }

    private static void ended(Activity activity) {
        assertTrue(activity.isFinishing());
        // A session end both finishes the activity and sets RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Repeats the action each second (the listener connects on its own thread) until a new alert of the activity shows. */
    private static AlertDialog alertOf(Activity activity, Callable<?> action) throws Exception {
        // Dialogs already shown are excluded, so an older alert with the same text cannot end the
        // wait.
        List<Dialog> before = new ArrayList<>(ShadowDialog.getShownDialogs());
        // The time of the next allowed call lives in an array so the lambda can change it.
        // Starting at 0 makes the first check call the action at once.
        long[] next = {0};
        Site.waitFor(() -> {
            if (System.currentTimeMillis() > next[0]) {
                action.call();
                next[0] = System.currentTimeMillis() + 1000;
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            // A dialog's context wraps the activity, so the base context shows which activity
            // raised the alert.
            return latest != null && !before.contains(latest) && ((ContextWrapper) latest.getContext()).getBaseContext() == activity;
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int id(String sql, Object... values) throws Exception {
        // Site.value gives the query's single result as text. A null result makes parseInt throw.
        return Integer.parseInt(Site.value(sql, values));
    }

    /** A number free as device id, serial number and slave id, with the numbers after it. */
    private static int serial() throws Exception {
        // The largest device id, serial number and slave id plus one, with no slaves counted as 0.
        // Example: maxima 40, 52 and 7 give 53, so the test uses 53, 54 and so on.
        return id("SELECT GREATEST(MAX(iddevice), MAX(serialno), (SELECT COALESCE(MAX(id), 0) FROM door_deviceslave)) + 1 FROM device");
    }

    /** A door, its entry device, and a device per serial number (also its id): complete rows, as the app reads them. */
    private static int door(String name, int group, int doorNo, int entry, int... serials) throws Exception {
        Site.update("INSERT INTO door (name, description, doorgroup, controllerstate, doortype) VALUES (?, 'Test', ?, 1, 0)", name, group);
        // Reads the door just inserted back as the highest iddoor.
        int door = id("SELECT MAX(iddoor) FROM door");
        Site.update("INSERT INTO door_accesscontrol VALUES (?, ?)", door, entry);
        for (int serial : serials) {
            // The serial is used as both device id and serial number, so log rows by serial and
            // door_device rows by device id name the same device.
            Site.update("INSERT INTO device VALUES (?, 'Reader', ?)", serial, serial);
            Site.update("INSERT INTO devicestatus VALUES (?, 1, 2)", serial);
            // controllerdoorno 1 marks the controller doors whose events come from
            // controller_eventlog; the other doors use 0.
            Site.update("INSERT INTO door_device (iddoor, iddevice, devicetype, controllerdoorno) VALUES (?, ?, 1, ?)", door, serial, doorNo);
        }
        return door;
    }

    private static void deviceLog(int serial, int user, String card, int verifyCode) throws Exception {
        // eventtype is fixed at 0. verifycode comes from the caller, and 101 is the value that
        // turns an entry-device row into OUT.
        Site.update("INSERT INTO device_transaction_log (checktime, serialno, userid, cardnum, eventtype, verifycode)"
                + " VALUES (NOW(), ?, ?, ?, 0, ?)", serial, user, card, verifyCode);
    }

    /** The local table's rows by their first column, the other columns joined by spaces. */
    private static Map<String, String> local(Activity activity, String sql) {
        Map<String, String> rows = new HashMap<>();
        // Reads the app's local SQLite store, not the server database.
        Cursor cursor = new IngressDbHelper(activity).getReadableDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String row = cursor.getString(1);
            // Every column after the second is appended after a space. With two columns the value
            // is the second column alone. A later row with the same key replaces the earlier one.
            for (int i = 2; i < cursor.getColumnCount(); i++) row += " " + cursor.getString(i);
            rows.put(cursor.getString(0), row);
        }
        cursor.close();
        return rows;
    }

    @Test
    public void menuGridsOpenSectionsAndKeepTheSelection() throws Exception {
        LoginActivity login = Site.signIn();
        // Door access is turned off before the menu is built, so the door item shows a message
        // instead of opening a section.
        login.getSharedPreferences("IngressMobile", 0).edit().putBoolean("isdooraccess", false).commit();
        ActivityController<MainActivity> controller = main(login);
        MainActivity main = controller.get();
        int[] labels = {R.string.home, R.string.eventlog, R.string.monitoring, R.string.door,
                R.string.epicamera, R.string.enrolluser, R.string.info, R.string.settings};
        // Items alternate between the grids: index i is in the left grid when even and the right
        // when odd, at position i / 2. So index 3, door, is right position 1.
        for (int i = 0; i < 8; i++)
            assertEquals(main.getString(labels[i]), cell(main, i % 2 == 0 ? R.id.gv_left : R.id.gv_right, i / 2).getText().toString());

        tap(main, R.id.gv_right, 1);
        assertEquals(main.getString(R.string.msgdoor), Site.message(Site.dialog(null)));
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        tap(main, R.id.gv_left, 2);
        assertTrue(highlighted(main, R.id.gv_left, 2));
        // The selection passed on is the item index plus one: left position 2 is index 4, so
        // selection 5.
        assertEquals(5, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("selection", 0));

        ContentActivity content = Site.openSection(main, false, 3);
        // Right position 3 is index 7, so selection 8, and that cell stays highlighted.
        assertEquals(8, content.getIntent().getIntExtra("selection", 0));
        assertTrue(highlighted(main, R.id.gv_right, 3));
        // The menu is stopped while the content page is in front and restarted afterwards, as when
        // the page covers it.
        controller.pause().stop();
        // the content page's side menu moves on to info, which is left item 3 back on the main menu
        tap(content, R.id.list_sidemenu, 6);
        controller.restart().resume();
        assertTrue(highlighted(main, R.id.gv_left, 3));
        // Once the menu restarts, only the new selection is highlighted.
        assertFalse(highlighted(main, R.id.gv_right, 3));
    }

    @Test
    public void startUpStoresTheDoorsOfTheUsersDoorGroups() throws Exception {
        Site.update("INSERT INTO door_group (gname) VALUES ('Guarded'), ('Other')");
        // group is the first of the two rows just inserted and group + 1 the second. Each door
        // gets its own device, so the two stay apart.
        int group = id("SELECT MAX(id) - 1 FROM door_group"), serial = serial();
        int guarded = door("Guarded door", group, 0, 0, serial), other = door("Other door", group + 1, 0, 0, serial + 1);
        Site.update("INSERT INTO system_user_roles (doorgroup) VALUES (?)", String.valueOf(group));
        // The new user takes the role inserted last, whose door group is group.
        Site.update("INSERT INTO system_user (username, password, rolesid) SELECT ?, 'x', MAX(id) FROM system_user_roles", "guard" + serial);
        String doors = "SELECT DISTINCT doorid, doorname, enabledflag, statusflag, controllerstate, doortype FROM door";

        // the seed admin's role has door group '0': every door
        Map<String, String> all = local(Site.mainMenu(), doors);
        // After the name come the enabled flag, status flag, controller state and door type as
        // stored locally.
        assertEquals("Guarded door 1 2 1 0", all.get("" + guarded));
        assertEquals("Other door 1 2 1 0", all.get("" + other));

        // a user whose role has a door group: only its doors
        LoginActivity login = Site.signIn();
        // Changing the stored username before the menu starts makes start-up load that user's
        // doors.
        login.getSharedPreferences("IngressMobile", 0).edit().putString("username", "guard" + serial).commit();
        Map<String, String> own = local(main(login).get(), doors);
        assertEquals("Guarded door 1 2 1 0", own.get("" + guarded));
        assertFalse(own.containsKey("" + other));

        // a role with both groups stores each door as often as one group does; a user without a
        // role (no door group) and an untyped door (trailing empty columns) list every door; a
        // user with no system user row lists none
        Site.update("INSERT INTO system_user_roles (doorgroup) VALUES (?)", group + "," + (group + 1));
        Site.update("INSERT INTO system_user (username, password, rolesid) SELECT ?, 'x', MAX(id) FROM system_user_roles", "both" + serial);
        Site.update("INSERT INTO system_user (username, password, rolesid) VALUES (?, 'x', 0)", "norole" + serial);
        int untyped = door("Untyped door", group, 0, 0, serial + 2);
        Site.update("UPDATE door SET doortype = NULL WHERE iddoor = ?", untyped);
        try {
            String counts = "SELECT doorid, COUNT(*) FROM door GROUP BY doorid";
            // Counts rows per door id: a role listing both groups must store a door as often as a
            // role that matches it through one group.
            String once = stored("guard" + serial, counts).get("" + guarded);
            assertEquals(once, stored("both" + serial, counts).get("" + guarded));
            Map<String, String> noRole = stored("norole" + serial, doors);
            assertEquals("Other door 1 2 1 0", noRole.get("" + other));
            // The null door type is stored as empty text, which leaves a trailing space after the
            // joined columns.
            assertEquals("Untyped door 1 2 1 ", noRole.get("" + untyped));
            assertTrue(stored("nobody" + serial, doors).isEmpty());
        } finally {
            // Removes the untyped door so that later tests do not meet a door with a null type.
            Site.update("DELETE FROM door WHERE iddoor = ?", untyped);
        }
    }

    /** The local door rows that the given user's main menu stores, in place of those before. */
    private static Map<String, String> stored(String user, String sql) throws Exception {
        // Clearing the local door table first leaves only the rows this start-up stored.
        new IngressDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("door", null, null);
        return local(Site.mainMenu(user), sql);
    }

    @Test
    public void pollingImportsNewRowsWithTheirDoorUserAndDirection() throws Exception {
        // The user id is one above the largest in both user tables, so it is free in each.
        int s = serial(), user = id("SELECT MAX(userid) + 1 FROM (SELECT userid FROM `user` UNION SELECT userid FROM user_info) u");
        Site.update("INSERT INTO `user` VALUES (?, 'Dee Log')", user);
        Site.update("INSERT INTO user_info VALUES (?, 'Dee Log')", user);
        // An entry device of 0 matches none of the door's devices, so its rows get no direction.
        door("No entry", 1, 0, 0, s);
        // Both devices belong to one door, but only s + 1 is its entry device.
        door("Two devices", 1, 0, s + 1, s + 1, s + 2);
        door("One device", 1, 0, s + 3, s + 3);
        // controller doors: IN when the slave device's id is the negated entry device
        int slaveDoor = door("Slave entry", 1, 1, -(s + 4), s + 4), otherDoor = door("Other entry", 1, 1, s + 5, s + 5);
        // Links each slave device to its controller door; the slave id is the device's serial.
        Site.update("INSERT INTO door_deviceslave VALUES (?, ?), (?, ?)", s + 4, slaveDoor, s + 5, otherDoor);
        MainActivity main = Site.mainMenu();

        deviceLog(s, user, "no entry", 1);
        deviceLog(s + 1, user, "entry of two", 1);
        deviceLog(s + 2, user, "other of two", 1);
        deviceLog(s + 3, user, "one", 1);
        deviceLog(s + 3, user, "one 101", 101);
        // bit1 holds the user, bit2 the card text used as the key, and serialno the device. bit4
        // and bit5 are set per row.
        String event = "INSERT INTO controller_eventlog (bit0, bit1, bit2, bit3, bit4, bit5, bit6, serialno) VALUES (NOW(), ?, ?, 1, ?, ?, 0, ?)";
        Site.update(event, user, "slave entry", 0, 1, s + 4);
        Site.update(event, user, "other entry", 0, 0, s + 5);
        Site.update(event, user, "bit5 two", 0, 2, s + 4);
        // A bit4 of 8 is the row that is not imported. On the slave door, a bit5 of 1 gives IN and
        // a bit5 of 2 gives no direction.
        Site.update(event, user, "filtered", 8, 0, s + 4);
        // Five seconds of looper time let the polling import every row above.
        idle(Duration.ofSeconds(5));
        Map<String, String> log = local(main, LOG);
        assertEquals("No entry Dee Log None", log.get("no entry"));
        assertEquals("Two devices Dee Log IN", log.get("entry of two"));
        assertEquals("Two devices Dee Log OUT", log.get("other of two"));
        assertEquals("One device Dee Log IN", log.get("one"));
        // Same door and entry device as the row above, but verify code 101 makes it OUT.
        assertEquals("One device Dee Log OUT", log.get("one 101"));
        assertEquals("Slave entry Dee Log IN", log.get("slave entry"));
        assertEquals("Other entry Dee Log OUT", log.get("other entry"));
        assertEquals("Slave entry Dee Log None", log.get("bit5 two"));
        assertFalse(log.containsKey("filtered"));

        // a controller door without slave devices, and no date format: the rows are skipped
        door("No slave", 1, 1, s + 6, s + 6);
        Site.update(event, user, "no slave", 0, 1, s + 6);
        idle(Duration.ofSeconds(5));
        assertFalse(local(main, LOG).containsKey("no slave"));
        // While the time format setting is missing, new device rows are not imported. The finally
        // block puts the setting back for the other tests.
        Site.update("DELETE FROM systemsettings WHERE settingname = 'TimeFormat'");
        try {
            deviceLog(s, user, "no format", 1);
            idle(Duration.ofSeconds(3));
            assertFalse(local(main, LOG).containsKey("no format"));
        } finally {
            Site.update("INSERT INTO systemsettings VALUES ('TimeFormat', '24')");
        }
    }

    @Test
    public void aGapOfMoreThanTenIdsResyncsWithoutImporting() throws Exception {
        int serial = serial();
        door("Gap door", 1, 0, 0, serial);
        MainActivity main = Site.mainMenu();

        // Eleven new ids arrive between two polls. The polling moves past them and imports none.
        for (int i = 0; i < 11; i++) deviceLog(serial, 0, "gap " + i, 1);
        idle(Duration.ofMillis(2500));
        assertTrue(local(main, LOG).isEmpty());

        deviceLog(serial, 0, "after gap", 1);
        idle(Duration.ofMillis(2500));
        // The next row after the resync is imported on its own.
        assertEquals("[after gap]", local(main, LOG).keySet().toString());
    }

    @Test
    public void theServerListenerShowsErrorsAndALostConnectionEndsTheSession() throws Exception {
        // Listeners left by earlier tests are dropped first, so only this menu's listener receives
        // the pushed message.
        Site.server().dropListeners();
        MainActivity main = Site.mainMenu();

        // The push repeats each second until the menu's listener, which connects on its own
        // thread, shows it.
        AlertDialog error = alertOf(main, () -> { Site.server().push("controller 3 error: offline"); return null; });
        assertEquals("controller 3 error: offline", Site.message(error));
        // the listener that start-up's resume replaced is closed: one dialog
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && Site.message((AlertDialog) d).equals(Site.message(error))).count());

        AlertDialog lost = alertOf(main, () -> { Site.server().dropListeners(); return null; });
        // Dropping the listeners closes this menu's connection, which raises the socket error
        // alert. Confirming it ends the session.
        assertEquals(main.getString(R.string.conn_socket_error), Site.message(lost));
        lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ended(main);
    }

    @Test
    public void leavingTheAppStartsTheSessionCountdownAndComingBackCancelsIt() throws Exception {
        ActivityController<MainActivity> controller = main(Site.signIn());
        controller.pause().stop();
        // The app is left for four minutes, then two more minutes pass after coming back: six in
        // all. The menu is still open, so returning cancelled the countdown instead of pausing it.
        idle(Duration.ofMinutes(4));
        controller.restart().resume();
        idle(Duration.ofMinutes(2));
        assertFalse(controller.get().isFinishing());

        controller.pause().stop();
        idle(Duration.ofMinutes(5));
        // Five minutes away without returning ends the session.
        ended(controller.get());
    }

    @Test
    public void aSessionEndedOnTheContentPageEndsTheMainMenu() throws Exception {
        // the content page ends the session while the main menu is stopped: the timeout toast
        ActivityController<MainActivity> controller = main(Site.signIn());
        ContentActivity content = Site.openSection(controller.get(), true, 0);
        controller.pause().stop();
        // The content page's result arrives while the menu is stopped, which is the case that
        // shows the timeout toast.
        shadowOf(controller.get()).receiveResult(content.getIntent(), Activity.RESULT_OK, null);
        assertEquals(content.getString(R.string.sessiontimeout), ShadowToast.getTextOfLatestToast());
        ended(controller.get());

        // signed out on purpose: no toast
        controller = main(Site.signIn());
        content = Site.openSection(controller.get(), true, 0);
        controller.pause().stop();
        // Side menu item 8 signs out, which ends the content page itself.
        tap(content, R.id.list_sidemenu, 8);
        ended(content);
        int toasts = ShadowToast.shownToastCount();
        shadowOf(controller.get()).receiveResult(content.getIntent(), Activity.RESULT_OK, null);
        // A deliberate sign-out adds no toast, yet the menu still ends.
        assertEquals(toasts, ShadowToast.shownToastCount());
        ended(controller.get());
    }
}
