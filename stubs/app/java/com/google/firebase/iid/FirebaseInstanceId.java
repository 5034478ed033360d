// Stand-in for Firebase's FirebaseInstanceId, written for this app's calls: one instance whose
// token is an id made once per install (kept for the life of the process).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String TOKEN = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Never null, unlike Firebase's getToken.
        return TOKEN;
    }
}
