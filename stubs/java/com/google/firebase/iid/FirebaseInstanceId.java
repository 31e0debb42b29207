// Stand-in for Firebase's FirebaseInstanceId (the push service is not available here): one random token per app process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    static final FirebaseInstanceId instance = new FirebaseInstanceId();

    final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
