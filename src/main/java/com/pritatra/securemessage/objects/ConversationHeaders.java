/*
 * Saves and restores a user's conversation header list as a file made of a four-byte little-endian
 * marker followed by the list's JSON form, encrypted with the Base36 encoding of the username as
 * the password. load and save hold the same static lock around file access, and loading returns
 * null on any failure. Secure headers are stored without their plaintext preview, so after a load
 * a caller uses decryptAll to fill it in and sortByDate to put the newest first. Duplicate
 * one-to-one entries met while reading are merged into a single header.
 */
package com.pritatra.securemessage.objects;

import android.content.Context;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// stores a list of ConversationHeader objects in an encrypted file
public final class ConversationHeaders {

    /**
     * Static, so loads and saves for every user and every instance run one at a time.
     */
    private static final Object  fileLock = new Object();
    public final         String  username;
    /**
     * Public and reassignable; the two-argument constructor keeps the caller's list itself.
     */
    public       List<ConversationHeader> headers;

    public ConversationHeaders(final String username) {
        this.username = username;
        this.headers = new ArrayList<ConversationHeader>();
    }

    public ConversationHeaders(final String username, final List<ConversationHeader> headers) {
        this.username = username;
        this.headers = headers;
    }

    /**
     * Returns the first one-to-one header whose username equals the given one; group headers are
     * skipped and a null username never matches.
     */
    private static ConversationHeader findHeader(final List<ConversationHeader> headers, final String username) {
        for(final ConversationHeader header : headers) {
            if(!header.isGroup() && username != null && username.equals(header.username)) {
                return header;
            }
        }
        return null;
    }

    /**
     * The path comes from FileUtils.getSrhFile for this username; a missing file and any exception
     * both give null, so callers must check the result.
     */
    public static ConversationHeaders load(final Context context, final String username) {
        synchronized(fileLock) {
            try {
                final File file = FileUtils.getSrhFile(context, username);
                if(file.exists()) {
                    return readFromStream(new FileInputStream(file), MessageCrypto.encodeBase36(username));
                } else {
                    Logger.fatal("Convo headers file does not exist: " + file.getAbsolutePath());
                    return null;
                }
            } catch(Exception e) {
                Logger.fatal("Error loading convo headers info from file");
                return null;
            }
        }
    }

    private static synchronized ConversationHeaders readFromStream(final InputStream in, final String password) {
        try {
            // the first four bytes mark the file format
            final byte[] header = new byte[4];
            in.read(header);
            // The marker must equal the one writeToStream puts first, in the same byte order; a
            // mismatch rejects the file before any decryption.
            if(ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt() != 536972973) {
                Logger.fatal("Invalid file format");
                in.close();
                return null;
            }

            final ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
            // Decrypts the rest of the stream into memory; a false result means the content could
            // not be decrypted, and null is returned.
            if(!MessageCrypto.decryptStream(password, in, jsonBytes)) {
                return null;
            }

            // A null from fromJson makes the log line throw, which lands in the catch and also
            // returns null.
            final ConversationHeaders result = fromJson(new JSONObject(jsonBytes.toString()));
            Logger.warn("Read " + result.headers.size() + " headers for " + result.username + " from file");
            return result;
        } catch(Exception e) {
            Logger.fatal("Error loading account info from file");
            return null;
        }
    }

    /**
     * Returns null when the top-level "username" is missing. One-to-one entries that share a
     * username are merged into one header instead of being duplicated; group entries stay apart.
     */
    private static ConversationHeaders fromJson(final JSONObject json) throws JSONException {
        final String username = json.optString("username", null);
        if(username == null) {
            Logger.fatal("Username is null");
            return null;
        }

        final ConversationHeaders conversationHeaders = new ConversationHeaders(username);
        final JSONArray jsonHeaders = json.optJSONArray("conversation_headers");
        if(jsonHeaders != null) {
            for(int i = 0; i < jsonHeaders.length(); ++i) {
                ConversationHeader header = null;

                final JSONObject jsonHeader = jsonHeaders.getJSONObject(i);
                if(jsonHeader != null) {
                    header = new ConversationHeader();
                    header.conversationId = jsonHeader.optString("conversation_id", null);
                    header.secureConversationId = jsonHeader.optString("secure_conversation_id", null);
                    header.username = jsonHeader.optString("username", null);
                    header.displayName = jsonHeader.optString("display_name", header.username);
                    header.groupId = jsonHeader.optInt("group_id");
                    header.groupName = jsonHeader.optString("group_name", null);
                    // getInt throws when num_unread is absent, which aborts the whole load rather
                    // than skipping one entry.
                    header.unreadMsgs = jsonHeader.getInt("num_unread");
                    header.lastMsg = jsonHeader.optString("last_msg", null);
                    header.lastMsgType = NotificationType.fromCode(jsonHeader.optInt("last_msg_type", 0));
                    header.lastMsgDirection = MessageDirection.fromCode(jsonHeader.optInt("last_msg_direction", 0));
                    header.lastMsgTtl = jsonHeader.optInt("last_msg_ttl", 0);
                    final long lastMsgMS = jsonHeader.optLong("last_msg_date", -1);
                    if(lastMsgMS > 0) {
                        header.lastMsgDate = new Date(lastMsgMS);
                    }
                    // An entry without the secure flag reads as insecure, and its cipher fields
                    // stay at their defaults.
                    header.lastMessageIsSecure = jsonHeader.optBoolean("last_message_is_secure", false);
                    if(header.lastMessageIsSecure) {
                        header.lastCipherMsg = jsonHeader.optString("last_cipher_msg", null);
                        header.lastFromVersion = jsonHeader.optInt("last_from_version", 0);
                        header.lastToVersion = jsonHeader.optInt("last_to_version", 0);
                        header.lastIv = jsonHeader.optString("last_iv", null);
                    }
                }

                // A one-to-one header uses the first earlier one-to-one header with this username;
                // a later duplicate is merged into it through mergeFrom.
                final ConversationHeader existingHeader = header.isGroup() ? null : findHeader(conversationHeaders.headers, header.username);
                if(existingHeader == null) {
                    conversationHeaders.headers.add(header);
                } else {
                    existingHeader.mergeFrom(header);
                }
            }
        }

        return conversationHeaders;
    }

    /**
     * Writes the same marker readFromStream checks, then the encrypted JSON; the return reflects
     * only the encryption result.
     */
    private synchronized boolean writeToStream(final OutputStream out, final String password) {
        try {
            final JSONObject json = toJson();
            // The JSON text becomes bytes in the platform default charset, the same charset
            // jsonBytes.toString uses when reading back.
            final ByteArrayInputStream bis = new ByteArrayInputStream(json.toString().getBytes());
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(536972973).array());
            final boolean ok = MessageCrypto.encryptStreamWithPassword(password, bis, out);
            Logger.warn("Wrote convo headers for " + username + " to file");
            return ok;
        } catch(Exception e) {
            Logger.trace("Error saving convo headers to file");
            return false;
        }
    }

    private JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("username", username);

        final JSONArray jsonHeaders = new JSONArray();
        for(ConversationHeader header : headers) {
            final JSONObject jsonHeader = new JSONObject();
            jsonHeader.put("conversation_id", header.conversationId);
            jsonHeader.put("secure_conversation_id", header.secureConversationId);
            jsonHeader.put("username", header.username);
            jsonHeader.put("display_name", header.displayName);
            jsonHeader.put("group_id", header.groupId);
            jsonHeader.put("group_name", header.groupName);
            jsonHeader.put("num_unread", header.unreadMsgs);
            // The plaintext preview of a secure header is left out of the file; only its
            // ciphertext, IV and key versions are written.
            if(!header.lastMessageIsSecure) {
                jsonHeader.put("last_msg", header.lastMsg);
            }
            // With a null value, org.json's put removes the key, so a missing type, direction or
            // date reads back as 0, 0 and -1, the last leaving lastMsgDate null.
            jsonHeader.put("last_msg_type", (header.lastMsgType == null) ? null : header.lastMsgType.code);
            jsonHeader.put("last_msg_direction", (header.lastMsgDirection == null) ? null : header.lastMsgDirection.code);
            jsonHeader.put("last_msg_date", (header.lastMsgDate == null) ? null : header.lastMsgDate.getTime());
            jsonHeader.put("last_msg_ttl", header.lastMsgTtl);
            jsonHeader.put("last_message_is_secure", header.lastMessageIsSecure);
            if(header.lastMessageIsSecure) {
                jsonHeader.put("last_cipher_msg", header.lastCipherMsg);
                jsonHeader.put("last_from_version", header.lastFromVersion);
                jsonHeader.put("last_to_version", header.lastToVersion);
                jsonHeader.put("last_iv", header.lastIv);
            }
            jsonHeaders.put(jsonHeader);
        }
        json.put("conversation_headers", jsonHeaders);
        return json;
    }

    /**
     * Runs save on the app's executor and drops its result, so a failed save shows only in the
     * log.
     */
    public final void saveAsync(final Context context) {
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                save(context);
            }
        });
    }

    /**
     * Every header is tried even after one fails, and the result is the AND of all of them; a null
     * or empty list gives true without checking key versions.
     */
    public final boolean decryptAll() {
        boolean success = true;
        if((headers != null) && !headers.isEmpty()) {
            if(!MyApp.isKeyVersionCurrent()) {
                return false;
            }

            for(final ConversationHeader header : headers) {
                success &= header.decryptHeader();
            }
        }
        return success;
    }

    /**
     * Orders newest first with undated headers last; dates 5, null and 9 become 9, 5, null.
     */
    public final void sortByDate() {
        if((headers != null) && !headers.isEmpty()) {
            Collections.sort(headers, new Comparator() {
                @Override
                @SuppressWarnings("NullableProblems")
                public final int compare(final Object o1, final Object o2) {
                    final ConversationHeader head1 = (ConversationHeader) o1;
                    final ConversationHeader head2 = (ConversationHeader) o2;

                    final Date date1 = (head1 == null) ? null : head1.lastMsgDate;
                    final Date date2 = (head2 == null) ? null : head2.lastMsgDate;

                    if((date1 == null) && (date2 == null)) {
                        return 0;
                    } else if((date1 != null) && (date2 != null)) {
                        return date2.compareTo(date1);
                    } else {
                        return(date1 == null) ? 1 : -1;
                    }
                }
            });
        }
    }

    /**
     * FileOutputStream replaces the existing file contents; the password is the Base36 username,
     * matching load.
     */
    public final boolean save(final Context context) {
        synchronized(fileLock) {
            try {
                return writeToStream(new FileOutputStream(FileUtils.getSrhFile(context, username)), MessageCrypto.encodeBase36(username));
            } catch(Exception e) {
                Logger.trace("Error saving convo headers to file");
                return false;
            }
        }
    }

    @Override
    public final String toString() {
        // Shows only the header count, so no message text or ids reach the log.
        return "ConversationHeaders{" + "mUsername='" + username + '\'' + ", mHeaders=" + ((headers == null) ? 0 : headers.size()) + '}';
    }


}
