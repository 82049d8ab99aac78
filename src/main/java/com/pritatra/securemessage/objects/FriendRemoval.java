/*
 * Records who removed whom as a friend, read from the required "remover" and "removed" keys;
 * getString throws JSONException if either is missing.
 */
package com.pritatra.securemessage.objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class FriendRemoval {
    public String remover;
    public String removed;

    public FriendRemoval() {
    }

    public FriendRemoval(JSONObject jsonObject) throws JSONException {
        remover = jsonObject.getString("remover");
        removed = jsonObject.getString("removed");
    }

    @Override
    public final String toString() {
        return "FriendRemoval [remover=" + remover + ",removed=" + removed + "]";
    }
}
