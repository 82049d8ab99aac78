/*
 * Models a friend invitation that is sent and stored as JSON, and builds and inspects invitation
 * keys. A key is the text sender:recipient:signature encrypted by AesCipher into a URL-safe
 * string; isValidKey, getKeyUsername and getKeyLabel decrypt it and split it on colons. toJson and
 * fromJson round-trip every instance field, storing status as its numeric code and dates as epoch
 * milliseconds, with 0 meaning no date. The key helpers catch errors and return null or false,
 * while a bad status in fromJson throws JSONException.
 */
package com.pritatra.securemessage.objects;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.util.AesCipher;
import com.pritatra.securemessage.util.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class Invitation {
    private static String baseUrl = "http://invites.example/";
    private int id;
    private Date dateCreated;
    private Date statusDate;
    String fromUsername;
    public String fromUsernameSignature;
    public String toDisplayName;
    String toEmail;
    String toPhone;
    String toUsername;
    public boolean isOpen;
    public InvitationStatus status;
    public String invitationKey;

    /**
     * Used only by fromJson, which then sets every instance field.
     */
    private Invitation() {
        id = 0;
    }

    /**
     * Builds a new open invitation and derives its key from sender, recipient and signature; email
     * and phone stay null, and both dates get the current time.
     */
    public Invitation(String fromUsername, String fromUsernameSig, String toDisplayName, String toUsername) {
        this.id = 0;
        this.toUsername = toUsername;
        this.fromUsernameSignature = fromUsernameSig;
        this.toEmail = null;
        this.toPhone = null;
        this.invitationKey = computeKey(fromUsername, toUsername, fromUsernameSig);
        this.fromUsername = fromUsername;
        this.toDisplayName = toDisplayName;
        this.toUsername = toUsername;
        this.dateCreated = new Date();
        this.isOpen = true;
        this.status = InvitationStatus.OPEN;
        this.statusDate = new Date();
    }

    /**
     * Takes the given key as is instead of computing one; id keeps its default of 0.
     */
    public Invitation(String invitationKey, String fromUsername, String toDisplayName, String toEmail, String toPhone, String toUsername, String fromUsernameSignature) {
        this.invitationKey = invitationKey;
        this.fromUsername = fromUsername;
        this.fromUsernameSignature = fromUsernameSignature;
        this.toDisplayName = toDisplayName;
        this.toEmail = toEmail;
        this.toPhone = toPhone;
        this.toUsername = toUsername;
        this.dateCreated = new Date();
        this.isOpen = true;
        this.status = InvitationStatus.OPEN;
        this.statusDate = new Date();
    }

    public static Invitation fromJson(JSONObject jsonObject) throws JSONException {
        Invitation invitation = null;
        if (jsonObject != null) {
            invitation = new Invitation();
            // optInt gives 0 when id is missing.
            invitation.id = jsonObject.optInt("id");
            invitation.invitationKey = jsonObject.optString("invitation_key", null);
            invitation.fromUsername = jsonObject.optString("from_username", null);
            // A missing signature falls back to the sender's username.
            invitation.fromUsernameSignature = jsonObject.optString("from_username_signature", invitation.fromUsername);
            invitation.toDisplayName = jsonObject.optString("to_display_name", null);
            invitation.toEmail = jsonObject.optString("to_email", null);
            invitation.toPhone = jsonObject.optString("to_phone", null);
            invitation.toUsername = jsonObject.optString("to_username", null);
            // optBoolean gives false when is_open is missing.
            invitation.isOpen = jsonObject.optBoolean("is_open");
            // optString reads the numeric code that toJson wrote as text: 1 becomes "1", which
            // parseStatus maps to ACCEPTED. A missing status passes null, parseInt throws
            // NumberFormatException, and parseStatus turns that into JSONException.
            invitation.status = parseStatus(jsonObject.optString("status", null));
            // 0 or a missing value means no date, matching toJson, which writes 0 for a null date.
            long time = jsonObject.optLong("date_created", 0L);
            invitation.dateCreated = time > 0L ? new Date(time) : null;
            time = jsonObject.optLong("status_date", 0L);
            invitation.statusDate = time > 0L ? new Date(time) : null;
            // The text "null" is treated as absent for each string field; for the signature the
            // fallback is the sender instead of null.
            if ("null".equals(invitation.invitationKey)) {
                invitation.invitationKey = null;
            }
            if ("null".equals(invitation.fromUsername)) {
                invitation.fromUsername = null;
            }
            if ("null".equals(invitation.fromUsernameSignature)) {
                invitation.fromUsernameSignature = invitation.fromUsername;
            }
            if ("null".equals(invitation.toDisplayName)) {
                invitation.toDisplayName = null;
            }
            if ("null".equals(invitation.toEmail)) {
                invitation.toEmail = null;
            }
            if ("null".equals(invitation.toPhone)) {
                invitation.toPhone = null;
            }
            if ("null".equals(invitation.toUsername)) {
                invitation.toUsername = null;
            }
        }

        return invitation;
    }

    public static InvitationStatus parseStatus(String invitationStatusStr) throws JSONException {
        try {
            // An unknown code gives null from fromCode and is reported the same way as text that
            // is not a number.
            InvitationStatus invitationStatus = InvitationStatus.fromCode(Integer.parseInt(invitationStatusStr));
            if (invitationStatus == null) {
                throw new JSONException("invalid response mStatus [" + invitationStatusStr + "]");
            } else {
                return invitationStatus;
            }
        } catch (NumberFormatException ex) {
            throw new JSONException("invalid response mStatus [" + invitationStatusStr + "]");
        }
    }

    public static String createKey(String toUsername, String fromUsernameSig) {
        // The sender is the username MyApp reports.
        String username = MyApp.getUsername();
        return computeKey(username, toUsername, fromUsernameSig);
    }

    private static String computeKey(String fromUsername, String toUsername, String fromUsernameSig) {
        String invitationKey = null;
        try {
            // Example: sender a, recipient b and signature s give "a:b:s" before encryption; the
            // readers below find each field by its position between colons.
            String data = fromUsername + ":" + toUsername + ":" + fromUsernameSig;
            invitationKey = AesCipher.encryptUrlSafe(data);
        } catch (Exception ex) {
            // On any encryption error the key is null, and the constructor stores that null.
            Logger.trace("Error generating invitation key");
        }
        return invitationKey;
    }

    public static boolean isValidKey(String invitationKey) {
        try {
            String data = AesCipher.decryptUrlSafe(invitationKey);
            String[] parts = data.split(":");
            // Needs at least two colon-separated parts; any decryption or parsing error gives
            // false.
            if (parts.length >= 2)
                return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public static String getKeyUsername(String invitationKey) {
        String keyUsername = null;
        try {
            String data = AesCipher.decryptUrlSafe(invitationKey);
            String[] parts = data.split(":");
            // For a key built by computeKey, parts[0] is the sender.
            if (parts.length >= 2)
                keyUsername = parts[0];
        } catch (Exception ex) {
            Logger.trace("Error processing key");
        }
        return keyUsername;
    }

    public static String getKeyLabel(String invitationKey) {
        String keyLabel = null;
        try {
            String data = AesCipher.decryptUrlSafe(invitationKey);
            String[] parts = data.split(":");
            if (parts.length >= 3)
                keyLabel = parts[2];
            // For a key built by computeKey, parts[2] is the signature. String.split drops
            // trailing empty strings, so "a:b:" gives two parts and the label falls back to
            // parts[0], "a"; a text with no colon also falls back to parts[0].
            keyLabel = !(keyLabel == null) && !keyLabel.isEmpty() ? keyLabel : parts[0];
        } catch (Exception ex) {
            Logger.trace("Error processing key");
        }
        return keyLabel;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("invitation_key", invitationKey);
        jsonObject.put("from_username", fromUsername);
        jsonObject.put("from_username_signature", fromUsernameSignature);
        jsonObject.put("to_display_name", toDisplayName);
        jsonObject.put("to_email", toEmail);
        jsonObject.put("to_phone", toPhone);
        jsonObject.put("to_username", toUsername);
        jsonObject.put("is_open", isOpen);
        // A null status throws NullPointerException here, because toCode reads its code field.
        jsonObject.put("status", InvitationStatus.toCode(status));
        jsonObject.put("date_created", dateCreated == null ? 0L : dateCreated.getTime());
        jsonObject.put("status_date", statusDate == null ? 0L : statusDate.getTime());
        return jsonObject;
    }

    @Override
    public final String toString() {
        return "Invitation{" + "mId=" + id + ", mInvitationKey=\'" + invitationKey + '\'' + ", mFromUsername=\'" + fromUsername + '\'' + ", mFromUsernameSignature=\'" + fromUsernameSignature + '\'' + ", mToDisplayName=\'" + toDisplayName + '\'' + ", mToEmail=\'" + toEmail + '\'' + ", mToPhone=\'" + toPhone + '\'' + ", mToUsername=\'" + toUsername + '\'' + ", mDateCreated=" + dateCreated + ", mIsOpen=" + isOpen + ", mStatus=" + status + ", mStatusDate=" + statusDate + '}';
    }
}
