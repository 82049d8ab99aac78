/*
 * Describes one email or phone identity a user has linked for discovery, with its verification
 * code and its verified and deleted flags. It round-trips through JSON, as Account.fromJson does
 * for the settings lists, and through Parcel. Both readers map an unrecognised type code to
 * ContactType.UNKNOWN, and the default constructor starts from UNKNOWN too, so none of the
 * constructors leaves type null.
 */
package com.pritatra.securemessage.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverableIdentity implements Parcelable {
    public int id;
    public String username;
    public ContactType type;
    public String identity;
    public boolean verified;
    public boolean deleted;
    /**
     * Set only by the Parcel and JSON constructors; the default constructor leaves it 0.
     */
    private int verificationCode;

    /**
     * Blank entry with id -1 and type UNKNOWN, not yet tied to a user or an identity.
     */
    public DiscoverableIdentity() {
        this.id = -1;
        this.username = null;
        this.type = ContactType.UNKNOWN;
        this.identity = null;
        this.verified = false;
        this.deleted = false;
    }

    /**
     * Reads in writeToParcel order: id, username, type code, identity, verification code, then
     * verified and deleted as 1 or 0.
     */
    public DiscoverableIdentity(Parcel in) {
        this.id = in.readInt();
        this.username = in.readString();
        type = ContactType.fromCode(in.readInt());
        if (type == null)
            type = ContactType.UNKNOWN;

        this.identity = in.readString();
        this.verificationCode = in.readInt();
        this.verified = in.readInt() == 1;
        this.deleted = in.readInt() == 1;
    }

    public DiscoverableIdentity(JSONObject jo) throws JSONException {
        this.id = jo.getInt("id");
        this.username = jo.getString("username");
        this.type = ContactType.fromCode(jo.getInt("type"));
        if (type == null)
            type = ContactType.UNKNOWN;

        this.identity = jo.getString("identity").trim();
        this.verificationCode = jo.getInt("verification_code");
        this.verified = jo.getBoolean("verified");
        this.deleted = jo.getBoolean("deleted");
    }

    /**
     * putOpt drops a null username or identity; the int and boolean fields are always written. Key
     * names mirror the JSON constructor.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject identity = new JSONObject();
        identity.putOpt("id", this.id);
        identity.putOpt("username", this.username);
        identity.putOpt("type", this.type.code);
        identity.putOpt("identity", this.identity);
        identity.putOpt("verification_code", this.verificationCode);
        identity.putOpt("verified", this.verified);
        identity.putOpt("deleted", this.deleted);
        return identity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "DiscoverableIdentity [id=" + id
                + ", username=" + username +
                ", type=" + type +
                ", identity=" + identity +
                ", verificationCode=" + verificationCode +
                ", verified=" + verified +
                ", deleted=" + deleted + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.username);
        dest.writeInt(this.type.code);
        dest.writeString(this.identity);
        dest.writeInt(this.verificationCode);
        dest.writeInt(this.verified ? 1 : 0);
        dest.writeInt(this.deleted ? 1 : 0);
    }

    public static final Creator<DiscoverableIdentity> CREATOR = new Creator<DiscoverableIdentity>() {
        public DiscoverableIdentity createFromParcel(Parcel source) {
            return new DiscoverableIdentity(source);
        }

        public DiscoverableIdentity[] newArray(int size) {
            return new DiscoverableIdentity[size];
        }
    };
}
