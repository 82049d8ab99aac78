/*
 * Holds one account's friends, pending requests, invitations, message groups keyed by id and a
 * blacklist of usernames, and stores them all in one encrypted JSON file. load reads the account's
 * file, checks a 4-byte little-endian marker, decrypts the rest with a password derived from the
 * username, and fromJson rebuilds the collections. save serializes through toJson and write,
 * putting the same marker first. A static lock serializes load and save across instances, and
 * failures are caught, logged and returned as null or false. A name cache maps usernames to
 * display names, and a comparator orders friends by display name.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FriendList {
    /**
     * Static and separate from the lock in FriendKeyChains, so a friends file and a key chain file
     * can be read or written at the same time.
     */
    private static final Object fileLock = new Object();
    public final String username;
    public List<Friend> friends = new ArrayList<>();
    public List<Invitation> requests = new ArrayList<>();
    public List<Invitation> invitations = new ArrayList<>();
    public Map<Integer, MessageGroup> groups = new HashMap<>();
    public List<String> blacklist = new ArrayList<>();
    /**
     * Maps username to display name. load does not fill it; rebuildNameCache clears it and refills
     * it from friends.
     */
    final Map<String, String> nameCache = new HashMap<>();
    /**
     * Raw Comparator that casts both arguments to Friend, so sorting a list of any other type
     * throws ClassCastException.
     */
    public final Comparator friendComparator = new DisplayNameComparator(this);

    /**
     * Unlike FriendKeyChains, accepts a null or empty username without checking.
     */
    public FriendList(String username) {
        this.username = username;
    }

    public static FriendList load(Context context, String username) {
        FriendList friendList;
        synchronized (fileLock) {
            friendList = null;
            try {
                File file = FileUtils.getSrfFile(context, username);
                if (file.exists()) {
                    // Same derivation as save, so a file written for a username decrypts with that
                    // username.
                    String password = MessageCrypto.encodeBase36(username);
                    friendList = read(new FileInputStream(file), password);
                } else {
                    Logger.fatal("Friends file file does not exist: " + file.getAbsolutePath());
                }
            } catch (Exception ex) {
                Logger.fatal("Error loading friends from file");
            }
        }
        return friendList;
    }

    /**
     * static synchronized locks on the class object, in addition to fileLock, which load already
     * holds.
     */
    private static synchronized FriendList read(InputStream inputStream, String password) {
        FriendList friendList = null;
        try {
            byte[] bytes = new byte[4];
            inputStream.read(bytes);
            // The first 4 bytes are read as a little-endian int and compared with the marker that
            // write puts first; any other value ends the read with null.
            int magic = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (magic != 537001469) {
                Logger.fatal("Invalid file format");
                inputStream.close();
            } else {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                // Only on a successful decrypt is the plaintext parsed; toString uses the platform
                // default charset, matching getBytes in write.
                if (MessageCrypto.decryptStream(password, inputStream, outputStream)) {
                    JSONObject jsonObject = new JSONObject(outputStream.toString());
                    // fromJson returns null when the username is missing, and the result then
                    // stays null.
                    friendList = fromJson(jsonObject);
                    Logger.warn("Read friends for " + friendList.username + " from file");
                }
            }
        } catch (Exception ex) {
            Logger.fatal("Error loading account info from file");
        }
        return friendList;
    }

    private static FriendList fromJson(JSONObject jsonObject) throws JSONException {
        // With a null fallback, a missing username becomes null and the whole load yields null.
        String username = jsonObject.optString("username", null);
        if (username == null) {
            Logger.fatal("Username is null");
            return null;
        } else {
            FriendList friendList = new FriendList(username);
            // "confirmed" is optional: optJSONArray gives null when it is absent, and friends
            // stays empty.
            JSONArray confirmedArray = jsonObject.optJSONArray("confirmed");
            int i;
            if (confirmedArray != null) {
                for (i = 0; i < confirmedArray.length(); ++i) {
                    Friend friend = Friend.fromJson(confirmedArray.getJSONObject(i));
                    friendList.friends.add(friend);
                }
            }

            // The remaining four arrays are required. getJSONArray throws JSONException when a key
            // is absent, read catches it, and the load returns null.
            JSONArray requestsArray = jsonObject.getJSONArray("requests");
            if (requestsArray != null) {
                for (i = 0; i < requestsArray.length(); ++i) {
                    Invitation request = Invitation.fromJson(requestsArray.getJSONObject(i));
                    friendList.requests.add(request);
                }
            }

            JSONArray invitationsArray = jsonObject.getJSONArray("invitations");
            if (invitationsArray != null) {
                for (i = 0; i < invitationsArray.length(); ++i) {
                    Invitation invitation = Invitation.fromJson(invitationsArray.getJSONObject(i));
                    friendList.invitations.add(invitation);
                }
            }

            JSONArray groupsArray = jsonObject.getJSONArray("groups");
            if (groupsArray != null) {
                for (i = 0; i < groupsArray.length(); ++i) {
                    MessageGroup group = MessageGroup.fromJson(groupsArray.getJSONObject(i));
                    // Groups are keyed by id, so two entries with the same id leave only the later
                    // one.
                    friendList.groups.put(group.id, group);
                }
            }

            JSONArray blacklistArray = jsonObject.getJSONArray("blacklist");
            if (blacklistArray != null) {
                for (i = 0; i < blacklistArray.length(); ++i) {
                    String usernameToBlacklist = blacklistArray.getString(i);
                    friendList.blacklist.add(usernameToBlacklist);
                }
            }

            return friendList;
        }
    }

    /**
     * Instance-synchronized; toJson, called from here, takes the same monitor again, which Java
     * allows because the lock is reentrant.
     */
    private synchronized boolean write(OutputStream outputStream, String password) {
        boolean success = false;
        try {
            JSONObject jsonObject = toJson();
            String dataStr = jsonObject.toString();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(dataStr.getBytes());
            outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(537001469).array());
            success = MessageCrypto.encryptStreamWithPassword(password, inputStream, outputStream);
            Logger.warn("Wrote friends for " + username + " to file");
        } catch (Exception e) {
            Logger.trace("Error saving friends to file");
        }
        return success;
    }

    private synchronized JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("username", username);

        JSONArray confirmedArray = new JSONArray();
        JSONObject friendObject;
        // Friends are written inline with these five keys rather than through a Friend method;
        // Friend.fromJson receives these same objects on load.
        for (Friend friend : friends) {
            friendObject = new JSONObject();
            friendObject.put("id", friend.id);
            friendObject.put("name", friend.username);
            friendObject.put("display_name", friend.displayName);
            friendObject.put("confirmed", friend.confirmed);
            friendObject.put("key_version", friend.keyVersion);
            confirmedArray.put(friendObject);
        }
        jsonObject.put("confirmed", confirmedArray);

        JSONArray pendingArray = new JSONArray();
        for (Invitation request : requests) {
            pendingArray.put(request.toJson());
        }
        jsonObject.put("requests", pendingArray);

        JSONArray invitedArray = new JSONArray();
        for (Invitation invitation : invitations) {
            invitedArray.put(invitation.toJson());
        }
        jsonObject.put("invitations", invitedArray);

        JSONArray groupsArray = new JSONArray();
        // Order follows HashMap iteration, so group order in the file can change between saves;
        // load keys groups by id again.
        for (MessageGroup group : groups.values()) {
            groupsArray.put(group.toJson());
        }
        jsonObject.put("groups", groupsArray);

        JSONArray blacklistedArray = new JSONArray();
        for (String usernameToBlacklist : blacklist) {
            blacklistedArray.put(usernameToBlacklist);
        }
        jsonObject.put("blacklist", blacklistedArray);

        return jsonObject;
    }

    /**
     * Clearing first removes entries for friends who are gone; a username that appears twice in
     * friends keeps the display name of its last entry.
     */
    public final void rebuildNameCache() {
        nameCache.clear();
        for (Friend friend : friends) {
            nameCache.put(friend.username, friend.getDisplayName());
        }
    }

    public final void saveAsync(final Context context) {
        // Queues save on the app executor and discards its result; save takes fileLock on that
        // thread.
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                save(context);
            }
        });
    }

    /**
     * Overwrites the account's file; the result is whatever encryptStreamWithPassword returned, or
     * false if an exception was thrown.
     */
    public final boolean save(Context context) {
        boolean success = false;
        synchronized (fileLock) {
            try {
                File file = FileUtils.getSrfFile(context, username);
                String password = MessageCrypto.encodeBase36(username);
                success = write(new FileOutputStream(file), password);
            } catch (Exception e) {
                Logger.trace("Error saving friends to file");
            }
        }
        return success;
    }

    @Override
    public final String toString() {
        // The null checks let it print counts even if a public list or map field has been set to
        // null.
        return "FriendList{" + "mUsername=" + username + ", mConfirmed="
                + (friends == null ? 0 : friends.size()) + ", mRequests=" + (requests == null ? 0 : requests.size())
                + ", mInvitations=" + (invitations == null ? 0 : invitations.size()) + ", mGroups="
                + (groups == null ? 0 : groups.size()) + ", mBlacklist=" + (blacklist == null ? 0 : blacklist.size())
                + '}';
    }

    private static final class DisplayNameComparator implements Comparator {
        final FriendList friendList;

        DisplayNameComparator(FriendList friendList) {
            this.friendList = friendList;
        }

        @Override
        public final int compare(Object first, Object second) {
            Friend friend1 = (Friend) first;
            Friend friend2 = (Friend) second;
            // Case-sensitive String.compareTo on display names: "Zoe" sorts before "adam" because
            // 'Z' (90) is less than 'a' (97).
            return friend1.getDisplayName().compareTo(friend2.getDisplayName());
        }
    }
}
