/*
 * Represents one address-book entry with its phone numbers and email addresses, passed between
 * Android components as a Parcel. toJson produces a normalized form holding only the display name,
 * emails lowercased in the default locale and phone numbers with separators stripped; id, URI,
 * starred flag and lookup key are left out. The Parcel constructor reads fields in the order
 * writeToParcel writes them, with the two lists carried as ContactPhone and ContactEmail
 * parcelables.
 */
package com.pritatra.securemessage.objects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Parcelable {

    public String contactId;
    public String displayName;
    public Uri contactUri;
    public final List<ContactPhone> phoneNumbers = new ArrayList<>();
    public final List<ContactEmail> emails = new ArrayList<>();
    public boolean starred;
    public String lookupKey;

    public Contact(Parcel in) {
        // The class loader lets readParcelable and readArrayList rebuild the Uri and the
        // ContactPhone and ContactEmail elements.
        final ClassLoader classloader = getClass().getClassLoader();

        contactId = in.readString();
        displayName = in.readString();
        contactUri = in.readParcelable(classloader);
        starred = in.readInt() == 1;
        // Phones are read before emails because writeToParcel writes the lists in that order.
        phoneNumbers.addAll(in.readArrayList(classloader));
        emails.addAll(in.readArrayList(classloader));
        lookupKey = in.readString();
    }

    public Contact() {
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // put with a null value removes the key, so a contact without a name yields JSON holding
        // only the two arrays.
        json.put("displayName", displayName);

        JSONArray emailsJson = new JSONArray();
        for (ContactEmail email : emails) {
            JSONObject jo = new JSONObject();
            // Lowercasing follows the device's default locale, so the result for some letters can
            // differ between locales.
            jo.put("value", email.value.toLowerCase(Locale.getDefault()));
            jo.put("type", email.type);

            emailsJson.put(jo);
        }

        json.put("emails", emailsJson);

        JSONArray phonenumbersJson = new JSONArray();
        for (ContactPhone phoneNumber: phoneNumbers) {
            JSONObject jo = new JSONObject();
            // stripSeparators keeps only digits and dialable characters, so "(555) 123-4567"
            // becomes "5551234567".
            jo.put("value", PhoneNumberUtils.stripSeparators(phoneNumber.value));
            jo.put("type", phoneNumber.type);

            phonenumbersJson.put(jo);
        }

        json.put("phoneNumbers", phonenumbersJson);

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lists each phone and email as "value (type)" joined by commas inside brackets; starred and
     * lookupKey are not shown.
     */
    @Override
    public String toString() {
        String phoneNums = "";
        for (ContactPhone phone : phoneNumbers) {
            if (!phoneNums.isEmpty()) {
                phoneNums += ", ";
            }
            phoneNums += phone.value + " (" + phone.type + ")";
        }
        phoneNums = "[" + phoneNums + "]";

        String emailsStr = "";
        for (ContactEmail contactEmail : emails) {
            if (!emailsStr.isEmpty()) {
                emailsStr += ", ";
            }

            emailsStr += contactEmail.value + " (" + contactEmail.type + ")";
        }

        emailsStr = "[" + emailsStr + "]";

        return "Contact [mContactId=" + contactId + ", mDisplayName=" + displayName + ", mContactUri=" + contactUri + ", mPhoneNumbers=" + phoneNums + ", mEmails=" + emailsStr + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: id, name, URI, starred as 1 or 0, phones,
        // emails, lookup key.
        dest.writeString(contactId);
        dest.writeString(displayName);
        dest.writeParcelable(contactUri, flags);
        dest.writeInt(starred ? 1 : 0);
        dest.writeList(phoneNumbers);
        dest.writeList(emails);
        dest.writeString(lookupKey);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
