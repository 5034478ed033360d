/*
 * Receives messaging intents handed over by a WakefulBroadcastReceiver and shows each one as a
 * notification. onHandleIntent runs on the worker thread and picks a text by message type. Error
 * and deleted reports are shown as they are, under a fixed title. Regular messages are joined as
 * "title<>text" and split again in sendNotification. Every notification uses id 1, so each
 * replaces the last and shows a running count kept under "msgno" in preferences. The wake lock is
 * released after handling, whether or not handling threw.
 */
package com.pelvedor.ingressmobile.gcm;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.pelvedor.ingressmobile.ContentActivity;
import com.pelvedor.ingressmobile.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GcmIntentService extends IntentService {

    private NotificationManager notificationManager;

    public GcmIntentService() {
        // This name is used for the service's worker thread.
        super("IntentService");
    }

    /**
     * The count is reloaded from preferences on each call, so the field only mirrors the last
     * stored count.
     */
    int messageCount = 0;

    private void sendNotification(String msg, boolean needParsing) {
        Log.d("sendNotification", msg);
        String title = "Ingress Mobile";
        String message = msg;
        if (needParsing){
            // keep empty parts so a message without text still has both fields
            String[] parts = msg.split("<>", -1);
            // Without any separator, parts has length 1 and index 1 throws.
            title = parts[0];
            // For example, title "Alert" with empty text arrives as "Alert<>" and splits to
            // ["Alert", ""], giving an empty message body.
            message = parts[1];
        }


        final Vibrator vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates once for 2000 ms.
        vibrate.vibrate(2000);

        Intent intent = new Intent(this, ContentActivity.class);
        intent.putExtra("selection", 3);
        intent.putExtra("isnotification", true);
        // Request code 0 means all notifications share one PendingIntent. FLAG_UPDATE_CURRENT
        // refreshes its extras, which are the same every time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder noti = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_gcm)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent);

        SharedPreferences prefs = getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
        if (prefs.getString("sound", "false").equalsIgnoreCase("true"))
            noti.setDefaults(Notification.DEFAULT_SOUND);

        // For example, a stored 4 becomes 5, is committed, and shows as the notification number 5;
        // nothing in this class resets it.
        messageCount = prefs.getInt("msgno", 0);
        messageCount++;
        prefs.edit().putInt("msgno", messageCount).commit();

        noti.setNumber(messageCount);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(1, noti.build());

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        try{
            String messageType = gcm.getMessageType(intent);
            Log.d("messageType", messageType);
            // An empty bundle shows nothing. A null bundle throws here and ends in the catch
            // below.
            if (!extras.isEmpty()){  // has effect of unparcelling Bundle
                // Filter messages based on message type; any other type is ignored.
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    sendNotification("Send error: " + extras.toString(), false);
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    sendNotification("Deleted messages on server: " +
                            extras.toString(), false);
                    // If it's a regular GCM message, do some work.
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                    Log.i("Completed work @ ", String.valueOf(SystemClock.elapsedRealtime()));
                    // Post notification of received message.
                    final String message = (extras.getString("title", "") + "<>" + extras.getString("text", ""));
                    sendNotification(message, true);
                    Log.i("Received: ", message);
                }
            }
        } catch (Exception e){
            // Any failure while building or posting is only logged, so control still reaches the
            // wake lock release.
            Log.e("GcmIntentService", "message not shown", e);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

}
