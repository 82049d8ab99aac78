// Stand-in for Firebase messaging's topic subscriptions: it keeps the topics this device asked for.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public final Set<String> topics = new CopyOnWriteArraySet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * No name check here; Firebase throws IllegalArgumentException for a malformed topic name.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
