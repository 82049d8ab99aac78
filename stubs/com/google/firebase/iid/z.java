// Stand-in for a Firebase instance-id token record: the token and the app version it was made for.
package com.google.firebase.iid;

public class z {

    public final String a;
    private final String appVersion;

    z(String token, String appVersion) {
        this.a = token;
        this.appVersion = appVersion;
    }

    /** True when the token must be made again for this app version. */
    public boolean b(String currentAppVersion) {
        return !appVersion.equals(currentAppVersion);
    }
}
