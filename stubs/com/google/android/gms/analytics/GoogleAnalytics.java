// Stand-in for Google Play services analytics, which no public registry serves. It carries only the names the app
// calls and sends nothing anywhere: trackers keep the hits they are given.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker described by an R.xml tracker configuration. */
    public Tracker newTracker(int configResId) {
        // configResId is ignored here; the real method reads the tracker's settings from that XML
        // resource.
        return new Tracker();
    }

    /** An activity started. */
    public void reportActivityStart(Activity activity) {
    }

    /** An activity stopped. */
    public void reportActivityStop(Activity activity) {
    }
}
