/*
 * Records that one user, the blocker, has blocked another, as read from a JSON object or set field
 * by field.
 */
package com.pritatra.securemessage.objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class FriendBlocked {

    public String blocker;
    public String blocked;

    public FriendBlocked() {
    }

    /**
     * getString throws JSONException when blocker or blocked is absent, so both keys are required.
     */
    public FriendBlocked(final JSONObject jsonObject) throws JSONException {
        this.blocker = jsonObject.getString("blocker");
        this.blocked = jsonObject.getString("blocked");
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("FriendBlocked [blocker=").append(blocker).append(",removed=").append(blocked).append("]");
        return sb.toString();
    }

}
