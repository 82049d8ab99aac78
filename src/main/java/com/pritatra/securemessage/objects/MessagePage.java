/*
 * Parses one page of messages from a JSON object into numOlder and a Message2 list kept in array
 * order. The conversation id, username and group id are optional, while a missing num_older or
 * messages throws JSONException.
 */
package com.pritatra.securemessage.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessagePage {

    public int numOlder;
    public List<Message2> messages;

    private String conversationId;
    private String username;
    private int groupId;

    public MessagePage() { }

    public MessagePage(final JSONObject obj) throws JSONException {
        this.conversationId = obj.optString("conversation_id", null);
        this.username = obj.optString("username", null);
        // optInt without a default yields 0 when group_id is absent.
        this.groupId = obj.optInt("group_id");
        this.numOlder = obj.getInt("num_older");
        this.messages = new ArrayList<>();

        final JSONArray msgs = obj.getJSONArray("messages");
        for (int i = 0, size = msgs.length(); i < size; ++i) {
            this.messages.add(Message2.fromJson(msgs.getJSONObject(i)));
        }
    }
}
