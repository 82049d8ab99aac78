// Stand-in for Firebase instance id, which no public registry serves. It makes a random token on this device when
// asked; the messaging host's part (the start command and the tests) reads it and hands pushes to the app.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    /** A token record: the token and the app version it was made for. */
    private static class Token {
        final String value;
        private final String appVersion;

        Token(String value, String appVersion) {
            this.value = value;
            this.appVersion = appVersion;
        }

        /** True when the token must be made again for this app version. */
        boolean needsRefresh(String currentAppVersion) {
            return !appVersion.equals(currentAppVersion);
        }
    }

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    /** The app version a token is made for. */
    private final String appVersion = "1";
    private Token token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * The stored token, null when none was made yet. A new token is made when there is none or the stored one was
     * made for another app version; the token in hand, if any, is still returned.
     */
    public synchronized String getToken() {
        Token current = token;
        if (current == null || current.needsRefresh(appVersion)) {
            token = new Token(UUID.randomUUID().toString(), appVersion);
        }
        return current != null ? current.value : null;
    }
}
