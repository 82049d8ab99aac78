// Stand-in for Firebase instance id, which no public registry serves. It makes a random token on this device when
// asked; the messaging host's part (the start command and the tests) reads it and hands pushes to the app.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The stored token, null when none was made yet; the first call makes one for the calls after it. */
    public synchronized String getToken() {
        String current = token;
        if (current == null) {
            token = UUID.randomUUID().toString();
        }
        return current;
    }
}
