// Stand-in for a Google Play services analytics tracker: it keeps what it is given and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    public final Map<String, String> fields = new HashMap<>();
    public final List<Map<String, String>> hits = new ArrayList<>();

    /** Sets a field sent with every later hit. */
    public void set(String key, String value) {
        fields.put(key, value);
    }

    /** Records a hit. */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(fields);
        sent.putAll(hit);
        hits.add(sent);
    }
}
