// Stand-in for a Firebase push: the sender in `a` ("from") and the data the server sent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public final Bundle a = new Bundle();
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        a.putString("from", from);
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
