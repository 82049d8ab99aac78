/*
 * Holds one phone number with its type label as a ContactItem. It is parcelled as two strings,
 * value then type, and the Parcel constructor reads them back in the same order.
 */
package com.pritatra.securemessage.objects;

import android.os.Parcel;

public class ContactPhone implements ContactItem {
    public String value;
    /**
     * Package-private; code outside the package reads it through getType.
     */
    String type;

    public ContactPhone(Parcel in) {
        value = in.readString();
        type = in.readString();
    }

    public ContactPhone(String number, String type) {
        this.value = number;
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

    public static final Creator<ContactPhone> CREATOR = new Creator<ContactPhone>() {
        @Override
        public ContactPhone createFromParcel(Parcel in) {
            return new ContactPhone(in);
        }

        @Override
        public ContactPhone[] newArray(int size) {
            return new ContactPhone[size];
        }
    };
}
