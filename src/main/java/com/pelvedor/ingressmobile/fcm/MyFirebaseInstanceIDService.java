/*
 * When the messaging token changes, fetches the new token and stores it under "regid" in the
 * private "IngressMobile" preferences. It then logs the token and sends a local
 * "registrationComplete" broadcast carrying it in the "token" extra.
 */
package com.pelvedor.ingressmobile.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Keeps the current messaging token in the shared "IngressMobile" preferences and announces it
 * inside the app.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        saveToken(refreshedToken);
        logToken(refreshedToken);
        Intent registrationCompleted = new Intent("registrationComplete");
        registrationCompleted.putExtra("token", refreshedToken);
        // Only receivers registered with LocalBroadcastManager in this app's process get this. It
        // is sent after the save, so they can read "regid" at once.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationCompleted);
    }

    private void saveToken(String token){
        SharedPreferences prefs = getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regid", token);
        // commit writes synchronously, so the value is already stored when onTokenRefresh goes on
        // to broadcast.
        editor.commit();
    }

    private void logToken(String refreshedToken) {
        Log.e(TAG, "sendRegistrationToServer: " + refreshedToken);
    }
}
