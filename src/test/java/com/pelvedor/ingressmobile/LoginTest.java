/*
 * Drives LoginActivity under Robolectric in its two modes. The first is the server screen: a first
 * launch opens it for result through the same class, and it takes an address and a port in the
 * username and password fields. The second is the sign-in screen, which the activity opens on once
 * Site.serverSet has run. Each test types into the two fields and clicks the login button. It then
 * checks the dialogs raised, the values in the IngressMobile shared preferences and the rows in
 * the server database read through Site.
 */
package com.pelvedor.ingressmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A fresh launch starts the server screen for result. Building a second LoginActivity from
     * that started intent gives the server-mode instance that the tests type into.
     */
    private LoginActivity serverScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Fills the two fields and clicks the login button. On the server screen the same fields hold
     * the address and the port, so first and second are named by position only.
     */
    private void type(Activity activity, String first, String second) {
        ((EditText) activity.findViewById(R.id.et_login_username)).setText(first);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(second);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Site.serverSet runs before the build so that the activity opens as the sign-in screen
     * instead of launching the server screen.
     */
    private LoginActivity signInScreen() throws Exception {
        Site.serverSet();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void connectStoresTheServerAndReturnsToSignIn() throws Exception {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.IntentForResult opened = shadowOf(first).getNextStartedActivityForResult();
        LoginActivity server = Robolectric.buildActivity(LoginActivity.class, opened.intent).setup().get();
        // The port of the server that Site.server returns, so this connect attempt reaches a
        // listener and succeeds.
        String port = String.valueOf(Site.server().getPort());
        type(server, "127.0.0.1", port);

        AlertDialog success = Site.dialog(null);
        assertEquals(server.getString(R.string.msgsuccessconnect), Site.message(success));
        // The preferences are read only after the positive button is clicked and the main looper
        // idled, so anything the click posted has already run.
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = server.getSharedPreferences("IngressMobile", 0);
        assertEquals("127.0.0.1", prefs.getString("ip", ""));
        assertEquals(port, prefs.getString("port", ""));
        assertFalse(prefs.getBoolean("firstlogin", true));
        assertTrue(server.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(server).getResultCode());

        // Hands RESULT_OK back to the first screen. That screen then shows the server button and
        // relabels the login button as sign-in.
        shadowOf(first).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, first.findViewById(R.id.btn_server).getVisibility());
        assertEquals(first.getString(R.string.btn_signin), ((Button) first.findViewById(R.id.btn_login)).getText().toString());
    }

    @Test
    public void connectErrors() throws Exception {
        LoginActivity server = serverScreen();
        // An empty address and port put an error on both fields and raise no dialog.
        type(server, "", "");
        assertNotNull(((EditText) server.findViewById(R.id.et_login_username)).getError());
        assertNotNull(((EditText) server.findViewById(R.id.et_login_password)).getError());
        assertNull(ShadowDialog.getLatestDialog());

        // a port where nothing listens: the error dialog with the connection error
        int closedPort;
        // Binding to port 0 lets the system choose a free port. Closing the socket at once leaves
        // no listener on that port, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        type(server, "127.0.0.1", String.valueOf(closedPort));
        AlertDialog refused = Site.dialog(null);
        // A refused connect shows a dialog titled with the error string, whose message contains
        // the word error.
        assertEquals(server.getString(R.string.error), shadowOf(refused).getTitle().toString());
        assertTrue(Site.message(refused).contains("error"));

        // a server that never answers: the timeout dialog
        try (ServerSocket silent = new ServerSocket(0)) {
            // The socket stays open for the whole try block, so the operating system accepts the
            // connection but nothing ever replies. This yields the timeout message instead of the
            // refused error.
            type(server, "127.0.0.1", String.valueOf(silent.getLocalPort()));
            AlertDialog timeout = Site.dialog(refused);
            assertEquals(server.getString(R.string.timeout), Site.message(timeout));
        }
    }

    @Test
    public void signInOpensTheMainMenuAndLogsOutOnReturn() throws Exception {
        // Site.signIn gives an activity that has already signed in as admin. The assertions below
        // read what that sign-in stored.
        LoginActivity login = Site.signIn();

        ShadowActivity.IntentForResult main = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
        // 999 is the request code the main menu is started with. The logout below is driven by the
        // result delivered for it.
        assertEquals(999, main.requestCode);
        SharedPreferences prefs = login.getSharedPreferences("IngressMobile", 0);
        assertEquals("127.0.0.1:3306", prefs.getString("datasource", ""));
        assertEquals("ingress", prefs.getString("database", ""));
        assertEquals("ingress", prefs.getString("database_userid", ""));
        assertEquals("ingress", prefs.getString("database_password", ""));
        assertTrue(prefs.getBoolean("isdooraccess", false));
        assertEquals("admin", prefs.getString("username", ""));
        String loginId = prefs.getString("lastloginid", "");
        // While the main menu is open, the login log row written for this sign-in has no logout
        // time.
        assertNull(Site.value("SELECT logouttime FROM system_loginlog WHERE id = ?", loginId));

        shadowOf(login).receiveResult(main.intent, Activity.RESULT_OK, null);
        // Returning from the main menu sets the logout time on that same row. The test polls for
        // it with Site.waitFor instead of reading it once.
        Site.waitFor(() -> Site.value("SELECT logouttime FROM system_loginlog WHERE id = ?", loginId) != null);

        // versions compare by two digits a part: 3.10 is newer than 3.1.1, 3.1.0 older
        try {
            // Compared part by part, 3.10 beats 3.1.1 on its second part (10 > 1), so door access
            // stays on. 3.1.0 loses on its third part (0 < 1), which turns door access off.
            Site.server().version = "3.10.0.0";
            shadowOf(Site.signIn()).getNextStartedActivityForResult();
            assertTrue(prefs.getBoolean("isdooraccess", false));
            Site.server().version = "3.1.0.0";
            shadowOf(Site.signIn()).getNextStartedActivityForResult();
            assertFalse(prefs.getBoolean("isdooraccess", true));
        } finally {
            // Puts back the version the other tests sign in against, even when an assertion above
            // fails.
            Site.server().version = "3.1.1.0";
        }
    }

    @Test
    public void signInRegistersTheDeviceAndOverwritesAnotherRegistration() throws Exception {
        // The device token that the app is expected to store in every place checked below.
        String token = FirebaseInstanceId.getInstance().getToken();
        // An empty regid for admin means no device is registered, so sign-in asks for notification
        // confirmation first.
        Site.update("UPDATE system_user SET regid = ? WHERE username = ?", "", "admin");
        LoginActivity login = signInScreen();
        type(login, "admin", "admin123");
        AlertDialog register = Site.dialog(null);
        assertEquals(login.getString(R.string.msgconfirmnotification), Site.message(register));
        register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main menu is started once the confirmed registration has gone through, so waiting
        // for its intent waits for the token to be stored.
        Site.waitFor(() -> shadowOf(login).getNextStartedActivityForResult() != null);
        SharedPreferences prefs = login.getSharedPreferences("IngressMobile", 0);
        assertEquals(token, prefs.getString("regid", ""));
        assertEquals(token, Site.value("SELECT regid FROM system_user WHERE username = ?", "admin"));
        // The token ends up in three places: the preferences, the user row and the login log row
        // of this sign-in.
        assertEquals(token, Site.value("SELECT regid FROM system_loginlog WHERE id = ?", prefs.getString("lastloginid", "")));

        // another device is registered for the user: confirm, then confirm the overwrite
        Site.update("UPDATE system_user SET regid = ? WHERE username = ?", "another-device", "admin");
        // The same screen is reused. With another device's regid stored, sign-in needs two
        // confirmations, and the second one asks to overwrite.
        type(login, "admin", "admin123");
        AlertDialog confirm = Site.dialog(register);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog overwrite = Site.dialog(confirm);
        assertEquals(login.getString(R.string.msgaoverwriteusername), Site.message(overwrite));
        overwrite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Site.waitFor(() -> shadowOf(login).getNextStartedActivityForResult() != null);
        assertEquals(token, Site.value("SELECT regid FROM system_user WHERE username = ?", "admin"));
    }

    @Test
    public void signInErrors() throws Exception {
        LoginActivity login = signInScreen();
        type(login, "", "");
        assertNotNull(((EditText) login.findViewById(R.id.et_login_username)).getError());
        assertNull(ShadowDialog.getLatestDialog());

        type(login, "admin", "wrong");
        AlertDialog invalid = Site.dialog(null);
        assertEquals(login.getString(R.string.msginvalidinfo), Site.message(invalid));
        // A rejected sign-in starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void serverButtonSwitchesToServerSettingsAndBack() throws Exception {
        LoginActivity login = signInScreen();
        login.findViewById(R.id.btn_server).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        // The server button opens the server screen with request code 0.
        assertEquals(0, opened.requestCode);

        LoginActivity server = Robolectric.buildActivity(LoginActivity.class, opened.intent).setup().get();
        // In server mode the username label shows the DNS description, and the server button
        // becomes a back button.
        assertEquals(server.getString(R.string.desc_dns), ((TextView) server.findViewById(R.id.tv_login_username)).getText().toString());
        assertEquals(server.getString(R.string.btn_back), ((Button) server.findViewById(R.id.btn_server)).getText().toString());
        server.findViewById(R.id.btn_server).performClick();
        // Back only finishes the server screen.
        assertTrue(server.isFinishing());
    }
}
