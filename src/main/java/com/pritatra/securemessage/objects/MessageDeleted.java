/*
 * Parses a notice that one message was deleted; src_username, dst_username and msg_id are
 * required.
 */
package com.pritatra.securemessage.objects;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageDeleted {
    final String srcUsername;
    public final String dstUsername;
    public final int groupId;
    final int msgId;
    public final ConversationHeader updatedConversation;
    private final Date timestamp;

    public MessageDeleted(JSONObject jsonObject) throws JSONException {
        srcUsername = jsonObject.getString("src_username");
        dstUsername = jsonObject.getString("dst_username");
        // optInt gives 0 when group_id is absent.
        groupId = jsonObject.optInt("group_id");
        msgId = jsonObject.getInt("msg_id");
        // Set only when the JSON carries updated_conversation; otherwise null.
        updatedConversation = jsonObject.has("updated_conversation") ?
                new ConversationHeader(jsonObject.getJSONObject("updated_conversation")) : null;
        // The time of parsing, not a value taken from the JSON.
        timestamp = new Date();
    }

    @Override
    public final String toString() {
        return "MessageDeleted [mSrcUsername=" + srcUsername + ", mDstUsername=" + dstUsername + ", mMsgId="
                + msgId + ", mUpdatedConvoHeader=" + updatedConversation + ", mTimestamp=" + timestamp + "]";
    }
}
