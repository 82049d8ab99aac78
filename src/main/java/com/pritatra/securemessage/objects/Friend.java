/*
 * Represents another user on the friend list, built from server JSON or passed between components
 * as a Parcel. getDisplayName falls back to the username when no non-empty display name is set.
 * The public constructors differ in the id they assign: -1 for the two-string form, and 0 for the
 * three-argument form and the one-string form that delegates to it.
 */
package com.pritatra.securemessage.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend implements Parcelable {
    int id;
    public String username;
    public String displayName;
    boolean confirmed;
    public int keyVersion;

    /**
     * Used only by fromJson, which fills the fields itself.
     */
    private Friend() {

    }

    public Friend(Parcel in) {
        id = in.readInt();
        username = in.readString();
        displayName = in.readString();
        confirmed = in.readInt() == 1;
        keyVersion = in.readInt();
    }

    /**
     * Delegates with a null display name and confirmed true, so id ends up 0, not -1 as in the
     * two-string constructor.
     */
    public Friend(String username) {
        this(username, null, true);
    }

    public Friend(String username, String displayName) {
        id = -1;
        this.username = username;
        this.displayName = displayName;
        this.confirmed = true;
    }

    public Friend(String username, String displayName, boolean confirmed) {
        id = 0;
        this.username = username;
        this.displayName = displayName;
        this.confirmed = confirmed;
    }

    /**
     * Returns null for null input. Only confirmed is required; id and key_version default to 0 and
     * display_name falls back to name, so {"name":"bob","confirmed":true} gives displayName "bob".
     */
    public static Friend fromJson(JSONObject friendJson) throws JSONException {
        if (friendJson == null)
            return null;

        Friend friend = new Friend();
        friend.id = friendJson.optInt("id");
        friend.username = friendJson.optString("name", null);
        friend.displayName = friendJson.optString("display_name", friend.username);

        friend.confirmed = friendJson.getBoolean("confirmed");
        friend.keyVersion = friendJson.optInt("key_version");

        return friend;
    }

    /**
     * An empty display name counts as missing: displayName "" with username "bob" returns "bob".
     */
    public final String getDisplayName() {
        return (displayName != null && !displayName.isEmpty()) ? displayName : username;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Friend{" +
                "mId=" + id +
                ", mUsername='" + username + '\'' +
                ", mDisplayName='" + displayName + '\'' +
                ", mConfirmed=" + confirmed +
                ", mKeyVersion=" + keyVersion +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor, with confirmed written as 1 or 0.
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(displayName);
        dest.writeInt(confirmed ? 1 : 0);
        dest.writeInt(keyVersion);
    }

    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        public Friend createFromParcel(Parcel source) {
            return new Friend(source);
        }

        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
