package com.pritatra.securemessage.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's contact on the service, with a confirmation state and the version of their key.
 */
public class Friend implements Parcelable {
    int mId;
    public String mUsername;
    public String mDisplayName;
    boolean mConfirmed;
    public int mKeyVersion;

    private Friend() {

    }

    public Friend(Parcel in) {
        mId = in.readInt();
        mUsername = in.readString();
        mDisplayName = in.readString();
        mConfirmed = in.readInt() == 1;
        mKeyVersion = in.readInt();
    }

    /**
     * Delegates to the three-argument constructor, so the id is 0 here, while the two-argument
     * constructor uses -1.
     */
    public Friend(String username) {
        this(username, null, true);
    }

    public Friend(String username, String displayName) {
        mId = -1;
        mUsername = username;
        mDisplayName = displayName;
        mConfirmed = true;
    }

    public Friend(String username, String displayName, boolean confirmed) {
        mId = 0;
        mUsername = username;
        mDisplayName = displayName;
        mConfirmed = confirmed;
    }

    /**
     * A null input gives null rather than an exception. Only "confirmed" is required; the id and
     * key version default to 0 when absent.
     */
    public static Friend fromJson(JSONObject friendJson) throws JSONException {
        if (friendJson == null)
            return null;

        Friend friend = new Friend();
        friend.mId = friendJson.optInt("id");
        friend.mUsername = friendJson.optString("name", null);
        // A missing display name falls back to the username, which may itself be null.
        friend.mDisplayName = friendJson.optString("display_name", friend.mUsername);

        friend.mConfirmed = friendJson.getBoolean("confirmed");
        friend.mKeyVersion = friendJson.optInt("key_version");

        return friend;
    }

    /**
     * An empty display name counts as missing, so the username is shown instead.
     */
    public final String getDisplayName() {
        return (mDisplayName != null && !mDisplayName.isEmpty()) ? mDisplayName : mUsername;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Friend{" +
                "mId=" + mId +
                ", mUsername='" + mUsername + '\'' +
                ", mDisplayName='" + mDisplayName + '\'' +
                ", mConfirmed=" + mConfirmed +
                ", mKeyVersion=" + mKeyVersion +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mUsername);
        dest.writeString(mDisplayName);
        dest.writeInt(mConfirmed ? 1 : 0);
        dest.writeInt(mKeyVersion);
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
