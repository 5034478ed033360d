/*
 * Turns each incoming data message into a grouped notification that opens ContentActivity.
 * onMessageReceived reads title, text, group_id and message_id from the data map and stores the
 * two ids both in the "IngressMobile" preferences and as intent extras. It then vibrates and posts
 * one notification under a random id plus a group summary under id 0. On API 26 and later it first
 * registers a channel, with sound or silent according to the "sound" preference. Older releases
 * add color, grouping and the summary only where each API level supports them.
 */
package com.pelvedor.ingressmobile.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelvedor.ingressmobile.ContentActivity;
import com.pelvedor.ingressmobile.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Both fields are reassigned on every message and used only within onMessageReceived.
     */
    private Intent contentIntent;
    private NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage == null)
            return;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Only messages with a non-empty data map get here; any other message is dropped
            // without a notification.
            Log.e("Firebase", "Data Payload: " + remoteMessage.getData().toString() + " | hello");
            // Missing keys come back as null and pass unchanged into the notification text and the
            // stored ids.
            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("text");
            String group_id = remoteMessage.getData().get("group_id");
            String message_id = remoteMessage.getData().get("message_id");


            final Vibrator vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            SharedPreferences prefs = getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);

            // Each put uses its own editor with asynchronous apply; the stored ids always belong
            // to the latest message and are overwritten by the next one.
            prefs.edit().putString("gcmService_groupid",group_id).apply();
            prefs.edit().putString("gcmService_messageid",message_id).apply();
            // The ids also travel as extras, so a tap on an older notification still carries that
            // message's ids after the preferences have moved on.
            contentIntent = new Intent(this, ContentActivity.class);
            contentIntent.putExtra("selection", 3);
            contentIntent.putExtra("isnotification", true);
            contentIntent.putExtra("isgcmnotification", true);
            contentIntent.putExtra("gcmService_groupid",group_id);
            contentIntent.putExtra("gcmService_messageid",message_id);
            // Creates an Intent for the Activity
            int random = generateNotificationId();
            // The random request code gives each message its own PendingIntent. With a shared
            // code, FLAG_UPDATE_CURRENT would rewrite the extras of earlier notifications to the
            // latest ids.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, random, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                if (vibrate != null) {
                    // Waits 0 ms, vibrates 500 ms, pauses 250 ms, then vibrates 500 ms; -1 means
                    // the pattern plays once. Vibration is turned off on the channel below, so
                    // this is the only buzz.
                    vibrate.vibrate(VibrationEffect.createWaveform(new long[]{0, 500, 250, 500}, -1));
                }
                // A channel's sound is fixed once it is created and overrides the notification's
                // defaults, so a notification without the sound setting goes to a silent channel.
                boolean sound = prefs.getString("sound", "false").equalsIgnoreCase("true");
                String CHANNEL_ID = sound ? "my_channel_01" : "my_channel_02";
                CharSequence name = "Acme Access";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // A channel is created on every message. When its ID already exists, the platform
                // keeps that channel's sound and importance, so these settings only count the
                // first time.
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                if (!sound) mChannel.setSound(null, null);
                // The summary shows the latest title and text. Because it is posted under the
                // fixed id 0, it replaces the previous summary each time, while the children keep
                // their random ids.
                Notification.Builder summary = new Notification.Builder(this, CHANNEL_ID)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(title)
                        .setStyle(new Notification.InboxStyle())
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setGroup("INGRESS")
                        .setColor(Color.parseColor("#0070AC"))
                        .setContentIntent(pendingIntent)
                        .setGroupSummary(true);
                NotificationCompat.Builder noti = new NotificationCompat.Builder(this)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icn_fcm_foreground))
                        .setSmallIcon(getNotificationIcon())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setChannelId(CHANNEL_ID)
                        .setGroup("INGRESS")
                        .setColor(Color.parseColor("#0070AC"))
                        .setContentIntent(pendingIntent);

                if (prefs.getString("sound", "false").equalsIgnoreCase("true"))
                    noti.setDefaults(Notification.DEFAULT_SOUND);
                mChannel.setShowBadge(true);
                mChannel.enableVibration(false);

                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);
                // The child is posted first and then the summary; the pre-O branch posts them in
                // the reverse order.
                notificationManager.notify(random, noti.build());
                notificationManager.notify(0, summary.build());

            } else {

                // Below API 26 there are no channels. Sound comes from the notification defaults,
                // and vibration comes from the call below.
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (vibrate != null) {
                    vibrate.vibrate(new long[]{0, 500, 250, 500}, -1);

                }
                // The summary starts empty and is filled and posted only on API 20 and above,
                // where Notification.Builder offers grouping. Below that, only the single
                // notification appears.
                Notification.Builder summary = new Notification.Builder(this);
                NotificationCompat.Builder noti = new NotificationCompat.Builder(this)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icn_fcm_foreground))
                        .setSmallIcon(getNotificationIcon())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setColor(Color.parseColor("#0070AC"))
                        .setContentIntent(pendingIntent);

                if (prefs.getString("sound", "false").equalsIgnoreCase("true"))
                    noti.setDefaults(Notification.DEFAULT_SOUND);

                // The platform builder gets setColor only from API 21, hence the guard; noti
                // already had its color set in the chain above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    noti.setColor(Color.parseColor("#0070AC"));
                    summary.setColor(Color.parseColor("#0070AC"));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    noti.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    noti.setGroup("INGRESS");
                    summary.setGroup("INGRESS");
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    summary.setSmallIcon(getNotificationIcon())
                            .setContentTitle(title)
                            .setStyle(new Notification.InboxStyle())
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setGroup("INGRESS")
                            .setGroupSummary(true);
                    notificationManager.notify(0, summary.build());
                }
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(random, noti.build());
            }

        }

    }
    /**
     * Returns a value from 0 to 999,999,998, because nextInt excludes its bound.
     */
    private int generateNotificationId() {
        Random rand = new Random();
        return rand.nextInt(999999999);
    }

    /**
     * From API 21 the small icon is the icn_fcm_ingress drawable; before that it is the launcher
     * icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icn_fcm_ingress : R.drawable.ic_launcher;
    }
}
