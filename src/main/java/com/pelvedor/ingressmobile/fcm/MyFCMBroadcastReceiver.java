/*
 * Logs every extra of a received broadcast as a key and value pair and does nothing else with the
 * message; a broadcast without extras only produces the entry log line.
 */
package com.pelvedor.ingressmobile.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public class MyFCMBroadcastReceiver extends WakefulBroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("FirebaseDataReceiver", "I'm in!!!");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            Iterator<String> it = keys.iterator();

            while (it.hasNext()) {

                String key = it.next();
                // extras.get returns the raw value, so a null value is logged as the text "null".
                Log.e("FirebaseDataReceiver", "Key: " + key + " Value: " + extras.get(key));
            }
        }
    }
}
