/*
 * Robolectric tests for the Firebase messaging classes: MyFirebaseMessagingService turning data
 * messages into notifications, MyFirebaseInstanceIDService storing and broadcasting a refreshed
 * token, and MyFCMBroadcastReceiver logging intent extras. Each message test builds a fresh
 * service through receive and inspects what was posted through the shadow notification manager
 * held in the fields. posted separates the message notification from the group summary. The sound
 * and content-intent checks read the IngressMobile preferences and the ContentActivity extras.
 */
package com.pelvedor.ingressmobile.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvedor.ingressmobile.ContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FcmTest {

    /**
     * Robolectric gives each test a new application, so these fields and the posted notifications
     * start empty in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * Creates the service through Robolectric so that its context is attached before the message
     * is delivered.
     */
    private void receive(Map<String, String> data) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Builds a payload with group_id 7 and message_id 42; the message id is checked later on the
     * opened intent.
     */
    private static Map<String, String> message(String title, String text) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("text", text);
        data.put("group_id", "7");
        data.put("message_id", "42");
        return data;
    }

    /**
     * Returns the first notification without FLAG_GROUP_SUMMARY, or fails the test when only the
     * summary was posted.
     */
    private Notification posted() {
        for (Notification n : notifications.getAllNotifications())
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0)
                return n;
        throw new AssertionError("no message notification");
    }

    @Test
    public void dataMessagePostsNotificationAndSummaryThatOpenMonitoring() throws Exception {
        receive(message("Door 1", "Forced open"));

        // One message gives two notifications; getNotification(0) looks up by id, so the summary
        // must be the one posted with id 0.
        assertEquals(2, notifications.size());
        Notification summary = notifications.getNotification(0);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("INGRESS", summary.getGroup());
        Notification n = posted();
        assertEquals("Door 1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Forced open", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("INGRESS", n.getGroup());
        // Without the sound pref, neither the notification defaults nor its channel carry a sound.
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertNull(manager.getNotificationChannel(n.getChannelId()).getSound());

        // Firing the content intent starts ContentActivity with selection 3 and the message id
        // under gcmService_messageid.
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("selection", 0));
        assertEquals("42", opened.getStringExtra("gcmService_messageid"));
    }

    @Test
    public void soundSettingAddsSound() {
        // The sound setting is stored as the string "true", the form the settings screen writes.
        app.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE).edit().putString("sound", "true").commit();
        receive(message("Door 1", "Opened"));
        assertNotEquals(0, posted().defaults & Notification.DEFAULT_SOUND);
        assertNotNull(manager.getNotificationChannel(posted().getChannelId()).getSound());
    }

    @Test
    public void messageWithoutDataPostsNothing() {
        // An empty data map leaves the manager with no notification at all.
        receive(new HashMap<String, String>());
        assertEquals(0, notifications.size());
    }

    @Test
    public void tokenRefreshStoresRegidAndBroadcastsToken() {
        // A one-element array lets the anonymous receiver hand the token back to the test.
        final String[] token = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                token[0] = intent.getStringExtra("token");
            }
        }, new IntentFilter("registrationComplete"));

        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // LocalBroadcastManager delivers on the main looper, so the looper must run before the
        // token is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The stored regid must be non-empty and equal to the broadcast token.
        String regid = app.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE).getString("regid", "");
        assertTrue(regid.length() > 0);
        assertEquals(regid, token[0]);
    }

    @Test
    public void broadcastReceiverLogsEachExtra() {
        // Each extra is expected as an error-level line under the tag FirebaseDataReceiver, and
        // the loop joins those lines for the contains checks.
        new MyFCMBroadcastReceiver().onReceive(app, new Intent().putExtra("title", "Door 1").putExtra("text", "Opened"));

        String logged = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseDataReceiver"))
            if (item.type == Log.ERROR)
                logged += item.msg + "\n";
        assertTrue(logged.contains("Key: title Value: Door 1"));
        assertTrue(logged.contains("Key: text Value: Opened"));
    }
}
