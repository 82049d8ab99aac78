/*
 * Holds one email address with its type label as a ContactItem. It is parcelled as two strings,
 * value then type, and the Parcel constructor reads them back in the same order.
 */
package com.pritatra.securemessage.objects;

import android.os.Parcel;

public class ContactEmail implements ContactItem {
    public String value;
    /**
     * Package-private; code outside the package reads it through getType.
     */
    String type;

    public ContactEmail(Parcel in) {
        value = in.readString();
        type = in.readString();
    }

    public ContactEmail(String email, String type) {
        value = email;
        this.type = type;
    }

    @Override
    public final String getValue() {
        return value;
    }

    @Override
    public final String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(type);
    }

    public static final Creator<ContactEmail> CREATOR = new Creator<ContactEmail>() {
        @Override
        public ContactEmail createFromParcel(Parcel in) {
            return new ContactEmail(in);
        }

        @Override
        public ContactEmail[] newArray(int size) {
            return new ContactEmail[size];
        }
    };
}
