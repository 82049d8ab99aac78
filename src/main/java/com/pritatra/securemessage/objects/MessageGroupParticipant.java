/*
 * Parses one group member from server JSON: username is optional while date_created is required,
 * and a value of 0 or less leaves dateAdded null.
 */
package com.pritatra.securemessage.objects;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageGroupParticipant {
    public String username;

    Date dateAdded;

    public static MessageGroupParticipant fromJson(JSONObject jo) throws JSONException {
        // Fails at once on null input with a message naming the cause.
        if (jo == null) throw new NullPointerException("null json object");

        MessageGroupParticipant participant = new MessageGroupParticipant();
        participant.username = jo.optString("username", null);
        long time = jo.getLong("date_created");
        if (time > 0) participant.dateAdded = new Date(time);

        return participant;
    }

    @Override
    public final String toString() {
        return "MessageGroupParticipant{" +
                "username='" + username + '\'' +
                ", dateAdded=" + dateAdded +
                '}';
    }
}
