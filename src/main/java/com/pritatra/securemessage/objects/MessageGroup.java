/*
 * A named group of participants with a numeric id, converted to and from JSON. fromJson returns
 * null for a null object and requires a participants array, while toJson writes each participant
 * as a username and a creation time. copyFrom updates a group in place from another.
 */
package com.pritatra.securemessage.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageGroup {
    public int id;
    public String name;
    public final List<MessageGroupParticipant> participants = new ArrayList<>();

    public static MessageGroup fromJson(JSONObject jsonObject) throws JSONException {
        MessageGroup messageGroup = null;
        if (jsonObject != null) {
            messageGroup = new MessageGroup();
            // optInt gives 0 for a missing id; FriendList keys its groups by this value.
            messageGroup.id = jsonObject.optInt("id");
            messageGroup.name = jsonObject.optString("name", null);

            // getJSONArray throws JSONException when participants is missing, and that exception
            // propagates out of fromJson.
            JSONArray participantsArray = jsonObject.getJSONArray("participants");
            for (int i = 0; i < participantsArray.length(); ++i) {
                MessageGroupParticipant participant = MessageGroupParticipant.fromJson(participantsArray.getJSONObject(i));
                messageGroup.participants.add(participant);
            }
        }

        return messageGroup;
    }

    /**
     * Copies name and participants but keeps this group's id; the participant objects are shared
     * with other, not duplicated.
     */
    public final void copyFrom(MessageGroup other) {
        name = other.name;
        participants.clear();
        participants.addAll(other.participants);
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);

        JSONArray participantsArray = new JSONArray();
        for (MessageGroupParticipant participant : participants) {
            JSONObject participantObject = new JSONObject();
            participantObject.put("username", participant.username);
            // The key is date_created although the field is dateAdded, and a null date is written
            // as 0.
            participantObject.put("date_created", participant.dateAdded == null ? 0 : participant.dateAdded.getTime());
            participantsArray.put(participantObject);
        }
        jsonObject.put("participants", participantsArray);
        return jsonObject;
    }

    @Override
    public final String toString() {
        // Joins usernames with ", ": ann and bob give "ann, bob", and an empty group gives an
        // empty string.
        String usernames = "";

        for (MessageGroupParticipant participant : participants) {
            if (!usernames.isEmpty()) {
                usernames += ", ";
            }
            usernames += participant.username;
        }
        return "MessageGroupParticipant[id=" + id + ", name=" + name + ", participants=" + usernames + "]";
    }
}
