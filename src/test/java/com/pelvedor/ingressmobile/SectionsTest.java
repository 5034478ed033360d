/*
 * Robolectric tests that drive the app's sections against the test server and the MariaDB database
 * reached through Site. Each test seeds rows with the door helper or direct SQL, signs in through
 * Site.mainMenu and opens a section with Site.openSection. It then steps the main looper, with
 * idle or Site.waitFor, while the app's background work talks to the server. Finally it checks
 * views, dialogs, toasts and database rows. Seeded names carry System.nanoTime so they don't
 * collide with rows left by earlier runs, and the two tests that move shared rows move them back
 * in finally blocks.
 */
package com.pelvedor.ingressmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvedor.ingressmobile.fcm.MyFirebaseMessagingService;
import com.pelvedor.ingressmobile.object.EventRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    /** A complete door row with a device per enabledflag/statusflag pair; returns the door's id. */
    private static String door(int group, int doortype, int controllerstate, int... flags) throws Exception {
        // The nanoTime suffix makes the name unique, so the lookup below finds this door's row;
        // the id is read back by name because the insert passes NULL for the key.
        String name = "Door " + System.nanoTime();
        // After the NULL key the values are name, the name with " way", group, controllerstate and
        // doortype, an order that differs from the method's parameters.
        Site.update("INSERT INTO door VALUES (NULL, ?, ?, ?, ?, ?)", name, name + " way", group, controllerstate, doortype);
        String id = Site.value("SELECT iddoor FROM door WHERE name = ?", name);
        // flags is read in pairs of enabledflag and statusflag, so its length must be even or
        // flags[i + 1] runs past the end; door(1, 0, 0, 1, 1, 1, 2) makes Reader 0 with flags 1/1
        // and Reader 1 with flags 1/2, both linked to the door.
        for (int i = 0; i < flags.length; i += 2) {
            Site.update("INSERT INTO device VALUES (NULL, ?, 9000)", name + " Reader " + i / 2);
            // MAX(iddevice) picks the row just inserted, so this read has to follow the device
            // insert directly.
            String device = Site.value("SELECT MAX(iddevice) FROM device");
            Site.update("INSERT INTO devicestatus VALUES (?, ?, ?)", device, flags[i], flags[i + 1]);
            Site.update("INSERT INTO door_device VALUES (NULL, ?, ?, 1, 0)", id, device);
        }
        return id;
    }

    private static String name(String door) throws Exception {
        return Site.value("SELECT name FROM door WHERE iddoor = ?", door);
    }

    /**
     * Matches each item's getEventTime value against the door id; returns null when the door isn't
     * listed, so callers that read a field from the result fail on a missing door.
     */
    private static EventRecord row(ContentActivity content, String door) {
        ListView list = content.findViewById(R.id.list_doorlog);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((EventRecord) list.getAdapter().getItem(i)).getEventTime().equals(door)) return (EventRecord) list.getAdapter().getItem(i);
        return null;
    }

    /**
     * Renders each adapter position into a fresh view and reads its text, so it works only where
     * every item view is a TextView.
     */
    private static List<String> labels(AdapterView<?> view) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            labels.add(((TextView) view.getAdapter().getView(i, null, view)).getText().toString());
        return labels;
    }

    /**
     * Simulates a tap on one item, building its view from the adapter and passing the position as
     * both position and id.
     */
    private static void click(AdapterView<?> view, int position) {
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    /**
     * Advances the paused main looper's clock by the given seconds, running every task due by
     * then; idle(0) runs only what is already due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void doorListsFiltersAndOpensDoors() throws Exception {
        String group = "Wing " + System.nanoTime();
        Site.update("INSERT INTO door_group (gname) VALUES (?)", group);
        // One enabled device with statusflag 4 in the new group; doorStatusColours shows that this
        // pair gives red, which is checked below.
        String door = door(Integer.parseInt(Site.value("SELECT id FROM door_group WHERE gname = ?", group)), 0, 0, 1, 4);
        ContentActivity content = Site.openSection(Site.mainMenu(), false, 1);
        ListView list = content.findViewById(R.id.list_doorlog);
        // The list holds other doors as well as the new one, before any filter applies.
        assertTrue(list.getAdapter().getCount() > 1);
        EventRecord row = row(content, door);
        // The record's fields are reused: door name in getDoorName, group name in getVerifyCode,
        // the second name column in getCardNumber and the status colour in getEventType.
        assertEquals(name(door), row.getDoorName());
        assertEquals(group, row.getVerifyCode());
        assertEquals(name(door) + " way", row.getCardNumber());
        assertEquals(Color.RED, row.getEventType());

        Spinner groups = content.findViewById(R.id.spin_doorfilter);
        // Selects the entry labelled with the new group's name; idle(0) then runs the posted
        // selection work, leaving only this group's single door.
        groups.setSelection(labels(groups).indexOf(group));
        idle(0);
        assertEquals(1, list.getAdapter().getCount());

        // The third child of the row view is the control that opens the door.
        View open = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(2);
        open.performClick();
        // A null earlier dialog means any showing alert is accepted.
        AlertDialog success = Site.dialog(null);
        assertEquals("Remote\u00a0door\u00a0open\u00a0successfully.", Site.message(success));
        // The command content names the newest remote log entry for this door with eventtype 8 and
        // userid 1, and its clientcommand row must show status 0 and iderrorlog 0.
        String log = Site.value("SELECT MAX(id) FROM door_eventlog_remote WHERE iddoor = ? AND eventtype = 8 AND userid = 1", door);
        assertEquals("0 0", Site.value("SELECT CONCAT(status, ' ', iderrorlog) FROM clientcommand WHERE command = 'Open Door'"
                + " AND cmdContent = ?", "IDEventLog_Remote_Mobile=" + log));

        // a password that the server refuses: the command stays pending, five polls two seconds apart, then the failure
        content.getSharedPreferences("IngressMobile", 0).edit().putString("password", "changed").commit();
        open.performClick();
        // Waits until a progress dialog is the latest one before the clock moves.
        Site.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Six seconds is short of the whole polling wait, so the progress dialog must still be on
        // top; two more seconds reach the failure.
        idle(6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle(2);
        // Passing the earlier success dialog makes Site.dialog wait for a different alert.
        assertEquals("Remote\u00a0door\u00a0open\u00a0failed. Please try again.", Site.message(Site.dialog(success)));

        // trailing empty columns: a door without a group, a device row without a door, and a user
        // whose role is gone (no door group); the section lists every door
        String loose = door(0, 0, 0, 1, 1);
        // door() takes the group as an int and can't write NULL, so the group is cleared
        // afterwards.
        Site.update("UPDATE door SET doorgroup = NULL WHERE iddoor = ?", loose);
        // A link row with NULL iddoor and device 0, matching no door.
        Site.update("INSERT INTO door_device (iddoor, iddevice, devicetype, controllerdoorno) VALUES (NULL, 0, 1, 0)");
        // rolesid 0 gives the user with no role; the door id in the name keeps the username
        // unique.
        Site.update("INSERT INTO system_user (username, password, rolesid) VALUES (?, 'x', 0)", "norole" + loose);
        try {
            ContentActivity all = Site.openSection(Site.mainMenu("norole" + loose), false, 1);
            // A door without a group shows an empty string, not null, in getVerifyCode.
            assertEquals("", row(all, loose).getVerifyCode());
            assertNotNull(row(all, door));
        } finally {
            // Runs even when an assertion fails, so the NULL link row and the groupless door don't
            // remain in the shared database.
            Site.update("DELETE FROM door_device WHERE iddoor IS NULL");
            Site.update("UPDATE door SET doorgroup = 0 WHERE iddoor = ?", loose);
        }
    }

    @Test
    public void epiCameraReloadsTheChosenSnapshotEveryTwoSeconds() throws Exception {
        // Only the WebView's last requested URL is checked, so nothing has to serve this loopback
        // address.
        String name = "Cam " + System.nanoTime(), url = "http://127.0.0.1/" + name + ".jpg";
        // Two cameras: a type 1 with the snapshot URL and a type 2 named with " video", whose
        // label must not reach the spinner.
        Site.update("INSERT INTO camera VALUES (NULL, ?, 1, 'C1', 'http://v', ?, 'a', 'b'), (NULL, ?, 2, 'C2', 'http://v', 'http://s', 'a', 'b')",
                name, url, name + " video");
        MainActivity main = Site.mainMenu();
        ContentActivity content;
        // the first reload tick passes before the camera list arrives (the server waits for the lock)
        try (java.sql.Connection lock = Site.db()) {
            // LOCK TABLES holds the camera table until this connection closes at the end of the
            // try block, so the section's camera query blocks while idle(3) runs the looper for
            // three seconds.
            lock.createStatement().execute("LOCK TABLES camera WRITE");
            content = Site.openSection(main, true, 2);
            idle(3);
        }
        Spinner cameras = content.findViewById(R.id.spin_epicamera);
        // The spinner becomes visible once the camera list has loaded.
        Site.waitFor(() -> cameras.getVisibility() == View.VISIBLE);
        assertFalse(labels(cameras).contains(name + " video"));

        // Choosing the snapshot camera loads its URL at once, after idle(0) runs the selection.
        cameras.setSelection(labels(cameras).indexOf(name));
        idle(0);
        WebView web = content.findViewById(R.id.webView_epicamera);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Each pass blanks the page, waits one two-second period and expects the snapshot URL
        // again, which proves the reload repeats.
        for (int i = 0; i < 2; i++) {
            web.loadUrl("about:blank");
            idle(2);
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
        }

        // the reloads end when another section replaces the camera's
        click(content.findViewById(R.id.list_sidemenu), 0);
        idle(1);
        web.loadUrl("about:blank");
        // Four seconds span two reload periods, yet the page stays blank.
        idle(4);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void epiCameraWithoutSnapshotCamerasShowsTheNoCameraRow() throws Exception {
        // Moves every type-1 camera to type 101 so that no snapshot camera is listed; the finally
        // block moves them back even on failure.
        Site.update("UPDATE camera SET cameratype = 101 WHERE cameratype = 1");
        try {
            ContentActivity content = Site.openSection(Site.mainMenu(), true, 2);
            Spinner cameras = content.findViewById(R.id.spin_epicamera);
            Site.waitFor(() -> cameras.getVisibility() == View.VISIBLE);
            // With no snapshot camera, the spinner holds exactly one row, the no-camera text.
            assertEquals(Collections.singletonList(content.getString(R.string.noavailablecamera)), labels(cameras));
        } finally {
            Site.update("UPDATE camera SET cameratype = 1 WHERE cameratype = 101");
        }
    }

    @Test
    public void enrollUserPicksADoorAndSendsTheEnrolRequest() throws Exception {
        // door has two enabled devices, with statuses 1 and 2; disabled has one device with
        // enabledflag 0.
        String door = door(1, 0, 0, 1, 1, 1, 2), name = name(door), disabled = door(1, 0, 0, 0, 1);
        MainActivity main = Site.mainMenu();
        SharedPreferences prefs = main.getSharedPreferences("IngressMobile", 0);
        // The working port is kept so it can be restored after the failed load.
        String port = prefs.getString("port", "");
        // no server: the error shows and the loading ends; a pull asks again
        prefs.edit().putString("port", Site.closedPort()).commit();
        ContentActivity content = Site.openSection(main, false, 2);
        // The error alert shows and the progress bar is hidden.
        assertTrue(Site.message(Site.dialog(null)).contains("error"));
        assertEquals(View.GONE, content.findViewById(R.id.pb_enrolluser).getVisibility());
        prefs.edit().putString("port", port).commit();
        View pull = content.findViewById(R.id.v_enrolluser);
        // A down event, then a move 1000 pixels lower, forms the pull gesture that reloads the
        // list.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1000, 0));
        ListView doors = content.findViewById(R.id.list_enrolluser);
        Site.waitFor(() -> labels(doors).contains(name));
        // a door is listed once, and only with an enabled device
        assertEquals(labels(doors).indexOf(name), labels(doors).lastIndexOf(name));
        assertFalse(labels(doors).contains(name(disabled)));

        // The adapter from before a second pull; the pull must install a different adapter object.
        Object list = doors.getAdapter();
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1000, 0));
        assertNotSame(list, doors.getAdapter());
        click(doors, labels(doors).indexOf(name));
        // Tapping a door starts SubContentActivity, and its intent is built into a live activity
        // here.
        Intent enrolIntent = shadowOf(content).getNextStartedActivity();
        SubContentActivity enrol = Robolectric.buildActivity(SubContentActivity.class, enrolIntent).setup().get();
        assertEquals(name, ((TextView) enrol.findViewById(R.id.tv_subcontent_title)).getText().toString());
        Spinner devices = enrol.findViewById(R.id.spin_enroll_device), fingers = enrol.findViewById(R.id.spin_enroll_finger);
        // Devices are listed by name, Reader 0 then Reader 1, the order they were inserted.
        assertEquals("[" + name + " Reader 0, " + name + " Reader 1]", labels(devices).toString());
        assertEquals("[0 - Left Pinky, 1 - Left Ring, 2 - Left Middle, 3 - Left Index, 4 - Left Thumb, 5 - Right Thumb,"
                + " 6 - Right Index, 7 - Right Middle, 8 - Right Ring, 9 - Right Pinky]", labels(fingers).toString());

        EditText userId = enrol.findViewById(R.id.et_enroll_userid);
        // An empty user id sets a field error and must raise no dialog, so the latest dialog stays
        // the same.
        Dialog before = ShadowDialog.getLatestDialog();
        enrol.findViewById(R.id.btn_enrolluser).performClick();
        assertEquals(enrol.getString(R.string.textfield_check), userId.getError().toString());
        assertSame(before, ShadowDialog.getLatestDialog());

        // User 15 on Reader 1 with finger position 3, labelled Left Index, must give the command
        // content UserID=15;Finger=3 on that device.
        userId.setText("15");
        devices.setSelection(1);
        fingers.setSelection(3);
        enrol.findViewById(R.id.btn_enrolluser).performClick();
        AlertDialog confirm = Site.dialog(before);
        assertTrue(Site.message(confirm).contains("Left Index"));
        // Confirming sends the request, and the toast marks it sent.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Site.waitFor(() -> enrol.getString(R.string.enrollrequestsent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("UserID=15;Finger=3", Site.value("SELECT cmdContent FROM clientcommand WHERE command = 'Enroll Finger'"
                + " AND iddevice = (SELECT iddevice FROM device WHERE devicename = ?)", name + " Reader 1"));

        // no server: the error shows and the wait ends
        prefs.edit().putString("port", Site.closedPort()).commit();
        userId.setText("16");
        enrol.findViewById(R.id.btn_enrolluser).performClick();
        // retry is the confirmation for user 16, and confirming it hits the closed port.
        AlertDialog retry = Site.dialog(confirm);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Site.message(Site.dialog(retry)).contains("error"));
        // Every progress dialog shown so far must be dismissed.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof ProgressDialog) assertFalse(shown.isShowing());

        // a door without devices: nothing to enrol on, no confirmation
        prefs.edit().putString("selecteddoorid", "0").commit();
        // The same intent is reused, so only the stored selecteddoorid differs from the run above.
        SubContentActivity none = Robolectric.buildActivity(SubContentActivity.class, enrolIntent).setup().get();
        ((EditText) none.findViewById(R.id.et_enroll_userid)).setText("15");
        Dialog last = ShadowDialog.getLatestDialog();
        none.findViewById(R.id.btn_enrolluser).performClick();
        // With no device to enrol on, tapping enrol raises no new dialog.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoOpensChoosersAndShowsTheAppRows() throws Exception {
        // Position 3 of the left grid opens the info section.
        ContentActivity content = Site.openSection(Site.mainMenu(), true, 3);
        AdapterView<?> grid = content.findViewById(R.id.gv_info);
        // The first four grid cells each start a chooser, and its wrapped intent carries these
        // actions in order.
        String[] actions = {Intent.ACTION_VIEW, Intent.ACTION_SEND, Intent.ACTION_VIEW, Intent.ACTION_SEND};
        for (int i = 0; i < 4; i++) {
            click(grid, i);
            Intent chooser = shadowOf(content).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(actions[i], ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        }
        // Cells 4 to 7 show a label, a line break, then the app name, version name, device model
        // and Android release.
        String[] rows = {content.getString(R.string.app_name), content.getPackageManager().getPackageInfo(content.getPackageName(), 0).versionName,
                Build.MODEL, Build.VERSION.RELEASE};
        for (int i = 0; i < 4; i++) assertTrue(labels(grid).get(i + 4).endsWith("\n" + rows[i]));

        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
        // resolves an intent, so the send from cell 3 finds no handler and the no-email toast is
        // expected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(grid, 3);
        assertEquals(content.getString(R.string.noemailinstall), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsAreSavedAndRead() throws Exception {
        String disabled = door(1, 0, 0, 0, 1);
        MainActivity main = Site.mainMenu();
        ContentActivity settings = Site.openSection(main, false, 3);
        // Each click flips a checkbox, and the settings are stored as the strings true and false
        // rather than as booleans.
        CheckBox sound = settings.findViewById(R.id.cb_setting_sound), showDisabled = settings.findViewById(R.id.cb_setting_disablestatus);
        sound.performClick();
        showDisabled.performClick();
        SharedPreferences prefs = settings.getSharedPreferences("IngressMobile", 0);
        assertEquals("true", prefs.getString("sound", ""));
        assertEquals("false", prefs.getString("disablestatus", ""));

        // A data message with only text; with sound on, its notification must carry DEFAULT_SOUND.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("text", "Opened")));
        assertTrue(shadowOf(settings.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> (n.defaults & Notification.DEFAULT_SOUND) != 0));
        // the door section leaves out the disabled door's status
        assertEquals(0, row(Site.openSection(main, false, 1), disabled).getEventType());
    }

    @Test
    public void doorStatusColours() throws Exception {
        // Maps door id to expected colour; with doortype 0 and one device, enabledflag 0 or
        // statusflag 0 gives gray, statusflag 1 to 3 gives white and 4 gives red.
        Map<String, Integer> doors = new HashMap<>();
        doors.put(door(1, 0, 0, 0, 2), Color.GRAY);
        doors.put(door(1, 0, 0, 1, 0), Color.GRAY);
        doors.put(door(1, 0, 0, 1, 1), Color.WHITE);
        doors.put(door(1, 0, 0, 1, 2), Color.WHITE);
        doors.put(door(1, 0, 0, 1, 3), Color.WHITE);
        doors.put(door(1, 0, 0, 1, 4), Color.RED);
        // doortype 1: the controller's state, unless the device is offline
        doors.put(door(1, 1, 4, 1, 1), Color.RED);
        // door(1, 1, 1, 1, 4) shows white from controllerstate 1 although statusflag 4 alone gives
        // red; below, statusflag 0 gives gray despite controllerstate 4.
        doors.put(door(1, 1, 1, 1, 4), Color.WHITE);
        doors.put(door(1, 1, 4, 1, 0), Color.GRAY);
        // one door, two devices: an alarm wins, and an enabled device wins over a disabled one
        doors.put(door(1, 0, 0, 1, 1, 1, 4), Color.RED);
        // A disabled device with status 1 and an enabled one with status 2: the enabled one
        // decides, so the door is white.
        doors.put(door(1, 0, 0, 0, 1, 1, 2), Color.WHITE);
        ContentActivity content = Site.openSection(Site.mainMenu(), false, 1);
        // The door id is the assertion message, so a failure names the door; HashMap order doesn't
        // matter.
        for (Map.Entry<String, Integer> door : doors.entrySet())
            assertEquals(door.getKey(), (int) door.getValue(), row(content, door.getKey()).getEventType());
    }
}
