/*
 * Pairs a message group with a message from one server response; the JSON constructor requires
 * both the group and msg objects and hands each to that type's fromJson.
 */
package com.pritatra.securemessage.objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageGroupResponse {
    public MessageGroup group;
    public Message2 message;

    public MessageGroupResponse() {

    }

    public MessageGroupResponse(JSONObject json) throws JSONException {
        group = MessageGroup.fromJson(json.getJSONObject("group"));
        message = Message2.fromJson(json.getJSONObject("msg"));
    }

    @Override
    public final String toString() {
        return "MessageGroupResponse{" +
                "mGroup=" + group +
                ", mMessage=" + message +
                '}';
    }
}
