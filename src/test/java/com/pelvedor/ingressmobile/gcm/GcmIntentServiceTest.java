/*
 * Tests that GcmIntentService turns each delivered intent into notification 1. The "title" and
 * "text" extras become the notification's title and text. A running count, kept in the
 * "IngressMobile" shared preferences under "msgno", becomes its number. Send-error and deleted
 * message types get a fixed title and a reporting text. Every case goes through deliver, which
 * starts the service the way a wakeful receiver does, runs its handler directly, and checks that
 * the wake lock is released once handling returns.
 */
package com.pelvedor.ingressmobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's notification manager, which records what the service posts so the tests
     * can read it back.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Delivers the intent as a wakeful receiver does and returns the notification posted. */
    private Notification deliver(Intent intent) {
        intent.setClass(app, GcmIntentService.class);
        // Acquires a wake lock and records the start request, but Robolectric does not run the
        // service by itself, so the next lines fetch both and drive the handler by hand.
        WakefulBroadcastReceiver.startWakefulService(app, intent);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Intent started = shadowOf(app).getNextStartedService();
        // Handles the recorded intent on the test thread; the lock must no longer be held once
        // this returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        assertFalse(lock.isHeld());
        // Every delivery is read back from id 1, so each new message replaces the one before and
        // the test sees only the latest.
        return notifications.getNotification(1);
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void messageBecomesNotificationAndIsCounted() throws Exception {
        // Throws, failing the test, when the service is not declared in the manifest.
        app.getPackageManager().getServiceInfo(new ComponentName(app, GcmIntentService.class), 0);

        Notification n = deliver(new Intent().putExtra("title", "Door 1").putExtra("text", "Opened"));
        assertEquals("Door 1", text(n, Notification.EXTRA_TITLE));
        assertEquals("Opened", text(n, Notification.EXTRA_TEXT));
        // The counter starts from scratch in each test, so the first message is number 1 and the
        // second, below, is number 2, the same value stored as "msgno".
        assertEquals(1, n.number);

        n = deliver(new Intent().putExtra("title", "Door 2").putExtra("text", "Closed"));
        assertEquals("Closed", text(n, Notification.EXTRA_TEXT));
        assertEquals(2, n.number);
        assertEquals(2, app.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE).getInt("msgno", 0));
    }

    @Test
    public void messageWithoutTextKeepsTitle() {
        Notification n = deliver(new Intent().putExtra("title", "Door 1"));
        assertEquals("Door 1", text(n, Notification.EXTRA_TITLE));
        // A missing "text" extra must still yield a set text, here an empty string; text() would
        // throw on null.
        assertEquals("", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void sendErrorAndDeletedTypesAreReported() {
        Notification n = deliver(new Intent().putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR));
        assertEquals("Ingress Mobile", text(n, Notification.EXTRA_TITLE));
        assertTrue(text(n, Notification.EXTRA_TEXT).startsWith("Send error: "));

        n = deliver(new Intent().putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED));
        assertTrue(text(n, Notification.EXTRA_TEXT).startsWith("Deleted messages on server: "));
    }
}
