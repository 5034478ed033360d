package com.pelvedor.ingressmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import com.google.firebase.iid.FirebaseInstanceId;

import server.SiteServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Joins the tests to the site's server stand-in and to MariaDB, as the app's own settings do. */
public class Site {

    /**
     * One server is shared by every test in the JVM. Port 0 lets the system choose a free port.
     */
    private static SiteServer server;

    public static SiteServer server() throws Exception {
        if (server == null) server = new SiteServer(0);
        return server;
    }

    /** The prefs that the server settings screen leaves behind. */
    public static SharedPreferences serverSet() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
        prefs.edit().putString("ip", "127.0.0.1").putString("port", String.valueOf(server().getPort()))
                .putBoolean("firstlogin", false).commit();
        return prefs;
    }

    /** Signs in as the seed user, whose device is registered, from the sign-in screen; MainActivity's intent is then the next one started. */
    public static LoginActivity signIn() throws Exception {
        serverSet();
        update("UPDATE system_user SET regid = ? WHERE username = ?", FirebaseInstanceId.getInstance().getToken(), "admin");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_username)).setText("admin");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("admin123");
        login.findViewById(R.id.btn_login).performClick();
        // peek leaves the started intent in place, so mainMenu can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        return login;
    }

    /** Signs in and opens the main menu as LoginActivity starts it. */
    public static MainActivity mainMenu() throws Exception {
        return mainMenu("admin");
    }

    /** Signs in, then opens the main menu for the given system user (the name the app reads its role by). */
    public static MainActivity mainMenu(String user) throws Exception {
        LoginActivity login = signIn();
        // The username is swapped after sign-in, so only the role lookup sees the given user.
        login.getSharedPreferences("IngressMobile", 0).edit().putString("username", user).commit();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Taps a main menu item and opens the ContentActivity that it starts. */
    public static ContentActivity openSection(MainActivity main, boolean left, int position) {
        GridView grid = main.findViewById(left ? R.id.gv_left : R.id.gv_right);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
    }

    /** A port on this machine that nothing listens on. */
    public static String closedPort() throws Exception {
        // The socket is closed on return, so the port is free and nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    public static Connection db() throws Exception {
        // Host, port and database name can be overridden by system properties. They default to a
        // local MariaDB database named ingress.
        Class.forName("com.mysql.jdbc.Driver");
        return DriverManager.getConnection("jdbc:mysql://" + System.getProperty("site.db.host", "127.0.0.1") + ":"
                + System.getProperty("site.db.port", "3306") + "/" + System.getProperty("site.db.name", "ingress"), "ingress", "ingress");
    }

    public static void update(String sql, Object... values) throws Exception {
        // Each call opens its own connection. With JDBC's default auto-commit, the change is
        // visible to the server at once.
        try (Connection db = db(); PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            statement.executeUpdate();
        }
    }

    /** The first column of the first row, or null. */
    public static String value(String sql, Object... values) throws Exception {
        try (Connection db = db(); PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            ResultSet result = statement.executeQuery();
            // Only the first row is read, and its column is returned as text.
            return result.next() ? result.getString(1) : null;
        }
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the server. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The loop gives up after 15 seconds and fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Posted callbacks run before each check. The sleep leaves time for the app's
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for a new alert dialog to show and returns it. */
    public static AlertDialog dialog(Dialog before) throws Exception {
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // ProgressDialog is a kind of AlertDialog, so it is excluded explicitly. before skips
            // a dialog that is already known, and isShowing skips dismissed ones.
            return latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest != before && latest.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
