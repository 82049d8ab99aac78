// Stand-in for Firebase instance id, which no public registry serves. It makes a random token on this device when
// asked; the messaging host's part (the start command and the tests) reads it and hands pushes to the app.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    /** The app version a token was made for. */
    public static class Version {
        String version = "1";

        public String b() {
            return version;
        }
    }

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public final Version d = new Version();
    private z token;

    public static FirebaseInstanceId a() {
        return instance;
    }

    /** The stored token record, null when none was made yet. */
    public synchronized z e() {
        return token;
    }

    /** Makes a new token. */
    public synchronized void c() {
        token = new z(UUID.randomUUID().toString(), d.b());
    }
}
