/*
 * Reads the device's email and phone entries into contacts split by visibility, sends them
 * encrypted to the server's friend-discovery call, and tags each visible contact with the username
 * the server links to one of its addresses or numbers. updateContacts drives the flow:
 * queryContacts builds a ContactSnapshot, lookupDiscoverableContacts turns the server reply into a
 * ContactLookup of identity-to-username maps, and the contacts are then split into a
 * MatchedContacts. A static lock lets only one update run at a time, and a second caller gets null
 * at once instead of waiting. sortByDisplayName is a separate helper for ordering contact lists.
 */
package com.pritatra.securemessage.util;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.objects.Contact;
import com.pritatra.securemessage.objects.ContactEmail;
import com.pritatra.securemessage.objects.ContactPhone;
import com.pritatra.securemessage.objects.DiscoverableIdentity;
import com.pritatra.securemessage.objects.ContactType;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactDiscovery {
    public static final String TAG = "com.pritatra.securemessage.util.b";
    public static final String CONTACTS_CHANGED_ACTION = TAG + ".contactsChanged";

    /**
     * Shared by every call of updateContacts. tryLock makes overlapping calls skip rather than
     * queue, and because the lock is reentrant a nested call on the same thread would acquire it
     * again.
     */
    private static final Lock updateLock = new ReentrantLock();

    /**
     * Returns the matched and unmatched visible contacts, or null when another update holds the
     * lock or any step throws. Only visible contacts reach the result; invisible ones are sent to
     * the server but never returned.
     */
    public static MatchedContacts updateContacts() {
        if (updateLock.tryLock()) {
            MatchedContacts result = null;

            try {
                // Milliseconds are held as a double so the division below yields fractional
                // seconds, e.g. 1534 ms becomes 1.534 sec.
                double startTime = System.currentTimeMillis();

                result = new MatchedContacts();
                final ContactSnapshot querySnapshot = queryContacts();
                // With no contacts at all the server call is skipped, and an empty result is still
                // logged and returned.
                boolean hasContacts = !querySnapshot.visibleContacts.isEmpty() ||
                        !querySnapshot.invisibleContacts.isEmpty();

                if (hasContacts) {
                    ContactLookup lookupResults = lookupDiscoverableContacts(querySnapshot);
                    // Emails are checked before phones and each hit overwrites lookupKey, so the
                    // last matching phone wins; e.g. an email mapped to u1 and a phone mapped to
                    // u2 leaves lookupKey as u2.
                    for (Contact contact : querySnapshot.visibleContacts) {
                        for (ContactEmail email : contact.emails) {
                            // Keys line up because both sides were lowercased with the default
                            // locale, in queryContacts and in lookupDiscoverableContacts.
                            if (lookupResults.emailIds.containsKey(email.value)) {
                                contact.lookupKey = lookupResults.emailIds.get(email.value);
                            }
                        }

                        for (ContactPhone phone : contact.phoneNumbers) {
                            // Phone keys are compared exactly as stored, so the server identity
                            // must equal the number string taken from the contacts provider.
                            if (lookupResults.phoneIds.containsKey(phone.value)) {
                                contact.lookupKey = lookupResults.phoneIds.get(phone.value);
                            }
                        }

                        // Contacts left with neither an email nor a phone are dropped from both
                        // lists.
                        boolean hasMethodOfContact = !contact.emails.isEmpty() || !contact.phoneNumbers.isEmpty();
                        if (hasMethodOfContact) {
                            // Contacts with a lookup key were discovered; the rest are kept as
                            // unmatched only when starred
                            if (contact.lookupKey != null) {
                                result.matchedContacts.add(contact);
                            } else if (contact.starred) {
                                result.unmatchedContacts.add(contact);
                            }
                        }
                    }
                }

                double endTime = System.currentTimeMillis();
                double timeElapsed = (endTime - startTime) / 1000.0;
                Logger.info(String.format("Discovery: v[%d], i[%d], d[%d], u[%d], elapsed[%.3f sec]",
                        querySnapshot.visibleContacts.size(), querySnapshot.invisibleContacts.size(),
                        result.matchedContacts.size(), result.unmatchedContacts.size(), timeElapsed));

            } catch (Exception ex) {
                // Any exception, including one from the contacts query, discards partial results,
                // so callers see null just as when the lock was busy.
                result = null;
                Logger.error("Error processing contacts");

            } finally {
                // Released in finally so a failed run does not block every later update.
                updateLock.unlock();
            }

            return result;

        } else {
            Logger.info("Update contacts in-progress, skipping.");
            return null;
        }
    }

    /**
     * Never returns null: after an encryption failure, a non-success reply or any exception it
     * returns whatever maps were filled so far, usually empty, and updateContacts then simply
     * finds no matches.
     */
    private static ContactLookup lookupDiscoverableContacts(ContactSnapshot snapshot) {
        // Send the encrypted contact list to the server to find discoverable friends.
        ContactLookup discovered = new ContactLookup();

        try {
            // Visible and invisible contacts go into one JSON object as separate "contacts" and
            // "invisibleContacts" arrays.
            if (!snapshot.visibleContacts.isEmpty() || !snapshot.invisibleContacts.isEmpty()) {
                JSONObject payloadObject = new JSONObject();

                JSONArray visibleContacts = new JSONArray();
                JSONArray invisibleContacts = new JSONArray();

                for (Contact visibleContact : snapshot.visibleContacts) {
                    visibleContacts.put(visibleContact.toJson());
                }

                for (Contact invisibleContact : snapshot.invisibleContacts) {
                    invisibleContacts.put(invisibleContact.toJson());
                }

                payloadObject.put("contacts", visibleContacts);
                payloadObject.put("invisibleContacts", invisibleContacts);


                // The JSON text, turned into bytes with the platform default charset, is encrypted
                // with a password made by MessageCrypto.encodeBase36 of the current username, then
                // Base64-encoded without line breaks so it travels as one string.
                byte[] contactsEnc = MessageCrypto.encryptWithPassword(MessageCrypto.encodeBase36(MyApp.getUsername()),
                        payloadObject.toString().getBytes());

                if (contactsEnc == null) {
                    Logger.warn("Error encrypting contacts, cannot discover friends");
                    return discovered;
                }

                String payload = Base64.encodeToString(contactsEnc, Base64.NO_WRAP);
                RestPayloadResponse<List<DiscoverableIdentity>> response =
                        RestClient.getInstance().discoverFriends(MyApp.getUserKey(), payload);

                // Only a SUCCESS code is read; any other code leaves both maps empty.
                if (response.getCode() == RestResponseCode.SUCCESS) {
                    List<DiscoverableIdentity> discoveries = response.getPayload();

                    for (DiscoverableIdentity discoverableIdentity : discoveries) {
                        // Null or empty identities and deleted entries are skipped; a duplicate
                        // identity overwrites the earlier username in its map.
                        if ((discoverableIdentity.identity != null) && !discoverableIdentity.identity.isEmpty()) {

                            if ((discoverableIdentity.type == ContactType.EMAIL) && !discoverableIdentity.deleted) {
                                // Emails are lowercased here to match the lowercased addresses
                                // from queryContacts; phone identities are stored as given.
                                discovered.emailIds.put(discoverableIdentity.identity.toLowerCase(Locale.getDefault()),
                                        discoverableIdentity.username);

                            } else if ((discoverableIdentity.type == ContactType.PHONE) && !discoverableIdentity.deleted) {
                                discovered.phoneIds.put(discoverableIdentity.identity, discoverableIdentity.username);
                            }
                        }
                    }

                } else {
                    Logger.warn("Failed to discover friends");
                }
            }

        } catch (Exception ex) {
            Logger.error("Error discovering friends");
        }

        return discovered;
    }

    /**
     * Sorts in place by displayName with String.compareTo, which is case-sensitive: "Zulu" sorts
     * before "alpha" because uppercase letters have lower code points. A null contact counts as a
     * null name, null names go last, and two nulls compare equal.
     */
    public static void sortByDisplayName(List<Contact> values) {
        Collections.sort(values, new Comparator<Contact>() {
            @Override
            public int compare(Contact contact1, Contact contact2) {
                String name1 = contact1 == null ? null : contact1.displayName;
                String name2 = contact2 == null ? null : contact2.displayName;

                if ((name1 != null) || (name2 != null)) {
                    // At least one name present
                    if (name1 == null) {
                        // Nulls sort last
                        return 1;
                    } else if (name2 == null) {
                        return -1;
                    } else {
                        // Both valid
                        return name1.compareTo(name2);
                    }

                } else {
                    // Both null
                    return 0;
                }
            }
        });
    }

    /**
     * Reads every email and phone data row in one query and groups the rows by CONTACT_ID into one
     * Contact each, kept in a visible or an invisible map by IN_VISIBLE_GROUP. A null cursor
     * yields an empty snapshot, and a row that throws is logged and skipped without stopping the
     * loop.
     */
    private static ContactSnapshot queryContacts() {
        ContactSnapshot snapshot = new ContactSnapshot();

        Map<String, Contact> visibleMap = new HashMap<>();
        Map<String, Contact> invisibleMap = new HashMap<>();

        String[] projections = new String[]{ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.IN_VISIBLE_GROUP,

                // Email
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.LABEL,

                // Phone
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL};

        // Two placeholders bound to selectionArgs limit the Data table to email and phone rows,
        // keeping the MIME strings out of the SQL text.
        String selection = ContactsContract.Data.MIMETYPE + "=? OR " +
                ContactsContract.Data.MIMETYPE + "=?";

        String[] selectionArgs = new String[]{
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

        Cursor cursor = MyApp.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projections, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // An IN_VISIBLE_GROUP of 1 puts the row's contact in the visible map; any
                        // other value, including 0, puts it in the invisible map.
                        boolean contactVisible = false;

                        try {
                            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                            int inVisibleGroup = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.IN_VISIBLE_GROUP));
                            contactVisible = inVisibleGroup == 1;

                            // Only the map for this row's visibility is searched, so one id can
                            // end up in both maps if its rows disagree.
                            Contact contact = contactVisible ? visibleMap.get(contactId) : invisibleMap.get(contactId);
                            if (contact == null) {
                                // Contact not seen yet, so add it to its map
                                contact = new Contact();
                                contact.contactId = contactId;
                                // starred is set from visibility, so each newly created visible
                                // contact is starred and each invisible one is not; updateContacts
                                // uses this flag when keeping unmatched contacts.
                                contact.starred = contactVisible;

                                if (contactVisible) {
                                    visibleMap.put(contactId, contact);
                                } else {
                                    invisibleMap.put(contactId, contact);
                                }
                            }

                            // Overwritten by every row of the contact, so the name from its last
                            // row is kept.
                            contact.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

                            String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                            // Built once per Contact: the contacts URI with the numeric id and the
                            // photo directory appended, e.g. id 42 gives .../contacts/42/photo.
                            // Long.parseLong throws on a non-numeric id, which skips the row.
                            if (contact.contactUri == null) {
                                contact.contactUri = Uri.withAppendedPath(
                                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                                Long.parseLong(contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                            }

                            if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                                // Process phone details
                                String normalizedNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                                if (normalizedNumber != null) {
                                    normalizedNumber = normalizedNumber.trim();
                                }

                                if ((normalizedNumber == null) || normalizedNumber.isEmpty()) {
                                    normalizedNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    if (normalizedNumber != null) {
                                        normalizedNumber = normalizedNumber.trim();
                                    }
                                }

                                String phoneLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                                // getTypeLabel gives the localized type name, or the custom label
                                // for custom types.
                                String phoneTypeName = ContactsContract.CommonDataKinds.Phone.getTypeLabel(MyApp.getContext().getResources(),
                                        phoneType, phoneLabel).toString();

                                // A number still null or empty after the fallback adds nothing to
                                // the contact.
                                if ((normalizedNumber != null) && !normalizedNumber.isEmpty()) {
                                    ContactPhone phone = new ContactPhone(normalizedNumber, phoneTypeName);
                                    contact.phoneNumbers.add(phone);
                                }
                            }

                            if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                                // Process email details
                                String address = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                                if (address != null) {
                                    address = address.trim();
                                }

                                String emailLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                                int emailType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                                String emailTypeName = ContactsContract.CommonDataKinds.Email.getTypeLabel(MyApp.getContext().getResources(),
                                        emailType, emailLabel).toString();

                                if ((address != null) && !address.isEmpty()) {
                                    // Lowercased with the default locale to match the server keys
                                    // built the same way in lookupDiscoverableContacts.
                                    ContactEmail email = new ContactEmail(address.toLowerCase(Locale.getDefault()),
                                            emailTypeName);
                                    contact.emails.add(email);
                                }
                            }

                            // Checked after every row: a visible contact that has not yet gained
                            // an email or phone is removed, and a later row with data for the same
                            // id creates a fresh Contact. Invisible contacts are never removed
                            // here.
                            if (contact.emails.isEmpty() && contact.phoneNumbers.isEmpty()) {
                                // No emails and no phone numbers, so remove from visible contacts
                                visibleMap.remove(contactId);
                            }

                        } catch (Exception e) {
                            Logger.error("Error parsing cursor result");
                        }
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // List order follows HashMap iteration rather than the cursor, so it is unspecified;
        // sortByDisplayName can order the lists.
        snapshot.visibleContacts.addAll(visibleMap.values());
        snapshot.invisibleContacts.addAll(invisibleMap.values());

        Logger.debug("Queried contacts: v[%d], i[%d]", snapshot.visibleContacts.size(),
                snapshot.invisibleContacts.size());

        return snapshot;
    }

    /**
     * Result of updateContacts: contacts given a server lookupKey, and starred ones without one.
     */
    public static final class MatchedContacts {
        public final List<Contact> matchedContacts = new ArrayList<>();
        public final List<Contact> unmatchedContacts = new ArrayList<>();
    }

    /**
     * The private constructor means only ContactDiscovery creates snapshots.
     */
    static final class ContactSnapshot {
        public final List<Contact> visibleContacts = new ArrayList<>();
        public final List<Contact> invisibleContacts = new ArrayList<>();

        private ContactSnapshot() {
        }
    }

    static final class ContactLookup {
        /**
         * emailIds maps a lowercased email identity to a username; phoneIds maps a phone identity,
         * as sent by the server, to a username.
         */
        public final Map<String, String> emailIds = new HashMap<>();
        public final Map<String, String> phoneIds = new HashMap<>();

        private ContactLookup() {
        }
    }
}
