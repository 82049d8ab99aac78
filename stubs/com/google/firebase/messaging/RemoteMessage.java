// Stand-in for a Firebase push: the sender ("from") and the data the server sent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle extras = new Bundle();
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        extras.putString("from", from);
        this.data = new HashMap<>(data);
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        return data;
    }
}
