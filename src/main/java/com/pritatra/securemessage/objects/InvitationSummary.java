/*
 * Parses a short view of an invitation; all five keys are required, getString throws JSONException
 * on a missing one, and parseStatus throws the same for a status that is not a known numeric code.
 */
package com.pritatra.securemessage.objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class InvitationSummary {
    public String invitationKey;
    public String fromUsername;
    public String toDisplayName;
    public String toUsername;
    public InvitationStatus status;

    public InvitationSummary(JSONObject jsonObject) throws JSONException {
        invitationKey = jsonObject.getString("invitation_key");
        fromUsername = jsonObject.getString("from_username");
        toDisplayName = jsonObject.getString("to_display_name");
        toUsername = jsonObject.getString("to_username");
        status = Invitation.parseStatus(jsonObject.getString("status"));
    }
}
