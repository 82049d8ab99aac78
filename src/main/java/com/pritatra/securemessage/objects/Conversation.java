/*
 * Holds one chat thread, either with a single friend or with a group, as an ordered list of items
 * and stores it in a per-user file. Loading runs loadConversation or loadGroup, then
 * readFromStream, then fromJson, which rebuilds each item reflectively from its stored class name.
 * Saving runs saveAsync, then saveToFile, writeToStream and toJson, which keeps only the newest
 * ten items. Reads and writes of the same file synchronize on one shared monitor from lockFor,
 * while changes to the item list synchronize on the instance. The updatedAt field tracks load
 * state: -1 means never loaded, 0 means filled from storage by initializeFrom, and a positive
 * value is the time addMessages last ran.
 */
package com.pritatra.securemessage.objects;

import android.content.Context;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.HashUtils;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Conversation {
    /**
     * Maps a file's absolute path to the monitor used for that file. It is static, so separate
     * Conversation instances for the same file share one monitor; it is used only by lockFor,
     * which is synchronized on the class.
     */
    private static final Map<String, Object> fileLocks = new HashMap<>();

    private final String conversationId;
    private final List<ConversationItem> items;
    /**
     * Starts at -1, meaning not loaded; isInitialized, isStale and initializeFrom all read this
     * value.
     */
    private long updatedAt = -1;
    /**
     * Positive for group conversations and 0 for two-user ones; isGroup and the private
     * constructor's checks rely on this.
     */
    public final int groupId;
    public final boolean secure;
    public final String username;
    public final String friend;

    /**
     * Constructor for group conversations
     *
     * @param group    the group id to create from
     */
    public Conversation(final String username, final int group) {
        this.username = username;
        this.groupId = group;
        this.friend = null;
        // The id is a hash of the group number alone, but it comes out null when no user is logged
        // in (see groupConversationId).
        this.conversationId = Conversation.groupConversationId(group);
        this.secure = false;
        this.items = new ArrayList<>();
    }

    /**
     * Used by fromJson. It rejects data where both or neither of a friend and a positive group id
     * are set, so a loaded conversation is exactly one kind; the IllegalArgumentException is
     * turned into a JSONException by fromJson.
     */
    private Conversation(final String username, final String conversationId,
            final String friend, final int groupId, final boolean secure, final List<ConversationItem> items,
            final long update) {
        this.username = username;
        this.conversationId = conversationId;
        this.friend = friend;
        this.groupId = groupId;
        this.secure = secure;
        this.items = items;
        this.updatedAt = update;
        if (this.username == null || this.conversationId == null ||
                (this.friend == null && this.groupId <= 0) || (this.friend != null && this.groupId > 0) ||
                this.items == null) {
            throw new IllegalArgumentException("Invalid argument");
        }
    }

    // Constructor for two user conversations
    public Conversation(final String username, final String friend, final boolean secure) {
        this.username = username;
        this.friend = friend;
        this.groupId = 0;
        // The id is derived from both usernames in sorted order, so both sides of the chat compute
        // the same id.
        this.conversationId = Conversation.conversationIdFor(friend);
        this.secure = secure;
        this.items = new ArrayList<>();
    }

    /**
     * Reads, decrypts and checks the stored conversation for a group. Returns null when the
     * arguments are invalid, the file is absent, the stored owner differs from myUsername, or any
     * step throws.
     */
    public static Conversation loadGroup(final Context context, final String myUsername, final int groupId) {
        if (myUsername == null || myUsername.isEmpty() || groupId <= 0) {
            Logger.fatal("Invalid username/group");
            return null;
        }
        try {
            final File srcfile = FileUtils.getGroupSrcFile(context, myUsername, groupId);
            if (!srcfile.exists()) {
                Logger.verboseFormat("Group conversation file does not exist: %s", srcfile.getAbsolutePath());
                return null;
            }

            final Conversation convo;
            // Holds the file's shared lock while reading, so saveToFile on another thread cannot
            // rewrite the file mid-read.
            synchronized (Conversation.lockFor(srcfile)) {
                final InputStream fin = new FileInputStream(srcfile);
                // The file password is derived from the owner's username, the same way saveToFile
                // derives it when writing.
                final String password = MessageCrypto.encodeBase36(myUsername);
                convo = Conversation.readFromStream(fin,password);
                if (convo == null) {
                    return null;
                }
            }
            if (!myUsername.equals(convo.username)) {
                Logger.verboseFormat("Invalid username in group conversation file: expected[%s], actual[%s]", myUsername, convo.username);
                return null;
            }
            // In a secure conversation each Message2 is decrypted in place after loading; other
            // item types are left as they are.
            if (convo.secure) {
                // Decrypt messages
                final List<ConversationItem> list = convo.getItems();
                for (final ConversationItem item : list) {
                    if (item instanceof Message2) {
                        ((Message2) item).decrypt();
                    }
                }
            }
            return convo;
        } catch (Exception e) {
            Logger.trace("Error loading group conversation from file for group " + groupId);
            return null;
        }
    }

    /**
     * Same flow as loadGroup for a two-user conversation. The secure flag picks between two
     * separate files, so a secure and a plain conversation with the same friend are stored apart.
     */
    public static Conversation loadConversation(final Context context, final String myUsername, final String friend, final boolean secure) {
        if (myUsername == null || myUsername.isEmpty() || friend == null || friend.isEmpty()) {
            Logger.fatal("Invalid username/friend");
            return null;
        }
        try {
            // Get source file name
            final File srcfile;
            if (secure) {
                srcfile = FileUtils.getSecureSrcFile(context, myUsername, friend);
            } else {
                srcfile = FileUtils.getSrcFile(context, myUsername, friend);
            }

            if (!srcfile.exists()) {
                Logger.verboseFormat("Conversation file%s does not exist: %s", (secure ? " (secure)" : ""), srcfile.getAbsolutePath());
                return null;
            }

            final Conversation convo;
            synchronized (Conversation.lockFor(srcfile)) {
                // Read conversation from file
                final InputStream fin = new FileInputStream(srcfile);
                final String password = MessageCrypto.encodeBase36(myUsername);
                convo = Conversation.readFromStream(fin, password);
                if (convo == null) {
                    return null;
                }
            }
            if (!myUsername.equals(convo.username)) {
                Logger.verboseFormat("Invalid username in conversation file%s: expected[%s], actual[%s]",
                        (secure ? " (secure)" : ""), myUsername, convo.username);
                return null;
            }
            if (convo.secure) {
                // Decrypt messages in convo
                final List<ConversationItem> list = convo.getItems();
                for (final ConversationItem item : list) {
                    if (item instanceof Message2) {
                        ((Message2) item).decrypt();
                    }
                }
            }
            return convo;
        } catch (Exception e) {
            Logger.trace("Error loading conversation from file for " + friend);
            return null;
        }
    }

    /**
     * Expects a 4-byte little-endian marker followed by the password-encrypted JSON written by
     * writeToStream. Returns null on a wrong marker, a failed decryption or any exception.
     */
    private static Conversation readFromStream(final InputStream fin, final String password) {
        if (password == null || password.isEmpty()) {
            Logger.error("Invalid conversation file or password");
            return null;
        }
        try {
            final byte[] buffer = new byte[4];
            fin.read(buffer);
            final ByteBuffer bb = ByteBuffer.wrap(buffer);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            final int magic = bb.getInt();
            // The constant must match the one writeToStream writes; a mismatch means the file is
            // not in this format, and nothing further is read.
            if (magic != 536987815) {
                Logger.fatal("Invalid file format");
                fin.close();
                return null;
            }

            // Read the remainder of the file so that we can parse it as a string
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // decryptStream writes the plaintext into baos; a false result ends the load with
            // null.
            if (!MessageCrypto.decryptStream(password, fin, baos)) {
                return null;
            }
            return Conversation.fromJson(new JSONObject(baos.toString()));
        } catch (Exception e) {
            Logger.trace("Error loading keys from file");
            return null;
        }
    }

    /**
     * Builds a conversation from the JSON written by toJson. group_id defaults to 0 and updated to
     * -1 when absent, while a missing username, conversation_id or secure throws JSONException.
     */
    private static Conversation fromJson(final JSONObject json) throws JSONException {
        final String username = json.getString("username");
        final String friend = json.optString("friend", null);
        final String conversationId = json.getString("conversation_id");
        final int groupId = json.optInt("group_id", 0);
        final boolean secure = json.getBoolean("secure");
        final long update = json.optLong("updated", -1);
        final List<ConversationItem> items = new ArrayList<>();

        // Each entry holds an item's class name and its own JSON. The class must implement
        // ConversationItem and have a public static fromJson(JSONObject), which is called
        // reflectively; any failure here, including a class that is not an item, fails the whole
        // load as a JSONException.
        final JSONArray json_items = json.optJSONArray("items");
        if (json_items != null) {
            try {
                for (int i = 0; i < json_items.length(); ++i) {
                    final JSONObject obj = json_items.getJSONObject(i);
                    final String classname = obj.getString("class");
                    final JSONObject objJSON = obj.getJSONObject("item");

                    // Instantiate convo item
                    final Class<? extends ConversationItem> clazz = ConversationItem.class;
                    final Class<?> impl = Class.forName(classname);
                    if (clazz.isAssignableFrom(impl)) {
                        final Method method = impl.getMethod("fromJson", JSONObject.class);
                        final ConversationItem item = (ConversationItem)method.invoke(null, objJSON);
                        // Skip messages without a server ID
                        if (!(item instanceof Message2) || ((Message2)item).serverId > 0) {
                            items.add(item);
                        } else {
                            Logger.error("Ignoring message with no server ID");
                        }
                    } else {
                        throw new JSONException("Invalid class: " + impl.getName());
                    }
                }
            } catch (Exception e) {
                Logger.trace("Error instantiating conversation item");
                throw new JSONException("Error deserializing convo item: " + e.getMessage());
            }
        }

        try {
            return new Conversation(username, conversationId, friend, groupId, secure, items, update);
        } catch (Exception e) {
            Logger.trace("Error instantiating conversation");
            throw new JSONException("Error creating convo: " + e.getMessage());
        }
    }

    /**
     * Returns the single monitor for a file path, creating it on the first request. It is
     * synchronized on the class, so two threads asking for the same new path get the same object.
     * A null file yields null, and entries are never removed.
     */
    public static synchronized Object lockFor(final File file) {
        if (file == null) {
            return null;
        }
        Object lock = Conversation.fileLocks.get(file.getAbsolutePath());
        if (lock == null) {
            lock = new Object();
            Conversation.fileLocks.put(file.getAbsolutePath(), lock);
        }
        return lock;
    }

    /**
     * Hashes "group-" plus the number, e.g. "group-12" for group 12. Returns null when no user is
     * logged in or the group number is not positive.
     */
    public static String groupConversationId(final int group) {
        if (MyApp.getUsername() == null || group <= 0) {
            return null;
        }
        return HashUtils.hash("group-" + group);
    }

    /**
     * Orders the two usernames before hashing so both participants get the same id: for "alice"
     * and "bob", either side hashes "alice:bob". Returns null if either name is missing.
     */
    public static String conversationIdFor(final String friend) {
        final String myUsername = MyApp.getUsername();
        if (myUsername == null || friend == null) {
            return null;
        }
        if (myUsername.compareTo(friend) < 0) {
            return HashUtils.hash(myUsername + ":" + friend);
        } else {
            return HashUtils.hash(friend + ":" + myUsername);
        }
    }

    /**
     * Writes the 4-byte little-endian marker that readFromStream checks, then the JSON from toJson
     * encrypted with the password. It is synchronized on the instance, so the list cannot change
     * while toJson reads it. Returns false on any exception, otherwise the result of the
     * encryption.
     */
    private synchronized boolean writeToStream(final OutputStream fout, final String password) {
        try {
            final String json = this.toJson().toString();
            final InputStream fin = new ByteArrayInputStream(json.getBytes());
            final ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            fout.write(bb.putInt(536987815).array());
            final boolean ok = MessageCrypto.encryptStreamWithPassword(password, fin, fout);
            final String name = isGroup() ? "Group " + this.groupId : this.friend;
            Logger.warn("Wrote conversation for " + name + " to file");
            return ok;
        } catch (Exception e) {
            Logger.trace("Error saving keys to stream");
            return false;
        }
    }

    /**
     * Add message to conversation
     *
     * @param msg the message to add
     * @return true if the item was added at the end (unread)
     */

    private boolean addMessage(final Message2 msg) {
        // A null message throws here, before the list is touched.
        if (msg == null) {
            throw new NullPointerException("message is null");
        }

        // When the message has a server id and the list already holds a message, the list is
        // scanned from the start to merge or insert in place; otherwise it is appended. Example:
        // with server ids 3, 5 and 9, message 7 goes before 9 and returns false, while 10 matches
        // nothing and is appended, returning true. Non-message items are skipped by the scan.
        if (msg.serverId > 0 && this.getLastMessage() != null) {
            // If the message has already been received, merge it; otherwise
            // add it in the correct order so that the list stays sorted.
            for (int i = 0; i < this.items.size(); ++i) {
                final ConversationItem item = this.items.get(i);
                if (item instanceof Message2) {
                    final Message2 prev = (Message2)item;
                    if (prev.serverId == msg.serverId) {
                        // The message is already in the convo so merge changes
                        prev.mergeFrom(msg);
                        return false;
                    }
                    // Insert before a message with a higher server ID, or before
                    // a newer message that has no server ID
                    if (prev.serverId > msg.serverId || (prev.serverId <= 0 && prev.timestamp.after(msg.timestamp))) {
                        this.items.add(i, msg);
                        return false;
                    }
                }
            }
        }
        this.items.add(msg);
        return true;
    }

    /**
     * Only the last ten items are written. When there are more, a LoadMoreItem entry is written
     * first, so a reload shows a marker for the older history. Example: with 25 items the array
     * holds the marker, then items 15 to 24, eleven entries in all. Each entry stores the item's
     * class name, which fromJson uses to rebuild it.
     */
    private JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("username", this.username);
        json.put("friend", this.friend);
        json.put("conversation_id", this.conversationId);
        json.put("group_id", this.groupId);
        json.put("secure", this.secure);
        json.put("updated", this.updatedAt);

        // Serialize conversation items
        final JSONArray items = new JSONArray();
        if (this.items.size() > 10) {
            // Add load more item
            final ConversationItem loadMore = new LoadMoreItem();
            final JSONObject obj = new JSONObject();
            obj.put("class", loadMore.getClass().getName());
            obj.put("item", new JSONObject());
            items.put(obj);
        }
        for (int i = this.items.size() > 10 ? this.items.size() - 10 : 0; i < this.items.size(); ++i) {
            // Only the last 10 items are serialized
            final ConversationItem item = this.items.get(i);
            final JSONObject obj = new JSONObject();
            obj.put("class", item.getClass().getName());
            obj.put("item", item.toJson());
            items.put(obj);
        }
        json.put("items", items);
        return json;
    }

    /**
     * Removes only the first message with this local id and queues a save; if none matches,
     * nothing changes and nothing is saved.
     */
    public final synchronized void removeMessageByLocalId(final long localId) {
        for (final Iterator<ConversationItem> iter = this.items.iterator(); iter.hasNext(); ) {
            final ConversationItem item = iter.next();
            if (item instanceof Message2) {
                final Message2 msg = (Message2)item;
                if (msg.localId == localId) {
                    iter.remove();
                    this.saveAsync(MyApp.getContext());
                    return;
                }
            }
        }
    }

    // Save conversation to file on background thread
    public final void saveAsync(final Context context) {
        // The write runs on the app's executor and its result is not returned. An exception from
        // submitting the task is logged and the save is skipped.
        try {
            MyApp.getExecutor().execute(new Runnable() {
                @Override
                public final void run() {
                    Conversation.this.saveToFile(context);
                }
            });
        } catch (Exception e) {
            Logger.trace("Error creating executor thread");
        }
    }

    /**
     * Copies the items of a conversation loaded from storage into this live instance, after
     * checking that both describe the same conversation; any mismatch throws. It does nothing once
     * updatedAt is positive, that is after addMessages has run, so downloaded messages are not
     * replaced by the stored copy.
     */
    public final synchronized void initializeFrom(final Conversation convo) {
        if (this.updatedAt > 0) {
            Logger.warn("Skipping load from storage, conversation already initialized");
            return;
        }
        if (convo == null) {
            throw new NullPointerException("Conversation is null");
        }
        if (!this.username.equals(convo.username)) {
            throw new IllegalArgumentException("Invalid username: " + convo.username);
        }
        // Passes when both friends are null, as in group conversations, or when both are the same
        // non-null name.
        if ((this.friend == null || !this.friend.equals(convo.friend)) && (this.friend != null || convo.friend != null)) {
            throw new IllegalArgumentException("Invalid friend: " + convo.friend);
        }
        if (this.groupId != convo.groupId) {
            throw new IllegalArgumentException("Invalid group: " + convo.groupId);
        }
        if (this.secure != convo.secure) {
            throw new IllegalArgumentException("Invalid secure flag: " + convo.secure);
        }
        if (!this.conversationId.equals(convo.conversationId)) {
            throw new IllegalArgumentException("Invalid conversation id: " + convo.conversationId);
        }
        // items is final, so it is refilled in place; callers holding the list from getItems see
        // the new contents.
        this.items.clear();
        this.items.addAll(convo.getItems());
        // Mark as initialized
        this.updatedAt = 0;
    }

    /**
     * Applies a sender's deletion notice: every message up to and including lastMsgId is removed,
     * then the notice is appended and a save queued. Example: with server ids 5, 7 and 9 and
     * lastMsgId 7, only 9 is left, followed by the notice. If 7 were the last message, the list
     * would simply be cleared.
     */
    public final synchronized void addDeletedMessage(final ConversationDeletedMsg msg) {
        final Message2 lastMsg = this.getLastMessage();
        if (lastMsg != null && lastMsg.serverId == msg.lastMsgId) {
            // All messages have been deleted by sender
            this.clearItems();
        } else {
            // Purge any messages less than last deleted message
            for (final Iterator<ConversationItem> iter = this.items.iterator(); iter.hasNext(); ) {
                final ConversationItem item = iter.next();
                // Non-message items, including earlier notices and the load-more marker, are
                // removed along with the old messages.
                if (!(item instanceof Message2) || ((Message2)item).serverId <= msg.lastMsgId) {
                    iter.remove();
                }
            }
        }
        // Add a message saying that these messages have been deleted
        this.items.add(msg);
        this.saveAsync(MyApp.getContext());
    }

    /**
     * Refreshes the view only when addMessage put the message at the end, but always queues a
     * save, even when the message was only merged.
     */
    public final synchronized void receiveMessage(final Message2 message) {
        if (message == null) {
            throw new NullPointerException("message is null");
        }
        final boolean unread = addMessage(message);
        if (unread) {
            // Update messages view
            this.pushUpdate();
        }
        this.saveAsync(MyApp.getContext());
    }

    /**
     * Sets the delivery time and status on each message whose server id is in ids and that has no
     * delivery time yet, so already delivered messages keep their first time. A save is queued for
     * each message changed, and none when nothing matches.
     */
    public final synchronized void markDelivered(final Collection<Integer> ids) {
        final Date now = new Date();
        for (final ConversationItem item : this.items) {
            if (item instanceof Message2) {
                final Message2 msg = (Message2)item;
                if (msg.deliveredAt == null && ids.contains(msg.serverId)) {
                    msg.deliveredAt = now;
                    msg.status = Message2.Status.DELIVERED;
                    this.saveAsync(MyApp.getContext());
                }
            }
        }
    }

    /**
     * Adds each message with addMessage and refreshes the view once if any was appended. It then
     * sets updatedAt to the current time, which marks the conversation initialized and not stale
     * for four hours and makes initializeFrom skip later loads from storage.
     */
    public final synchronized void addMessages(final List<Message2> messages) {
        if (messages == null) {
            throw new NullPointerException("messages is empty");
        }

        // Add each message to convo if not already there
        boolean newMessage = false;
        for (final Message2 m : messages) {
            // The |= operator does not short-circuit, so every message is added, even after one
            // has returned true.
            newMessage |= this.addMessage(m);
        }
        if (newMessage) {
            // Update messages view
            this.pushUpdate();
        }
        this.saveAsync(MyApp.getContext());
        this.updatedAt = System.currentTimeMillis();
    }

    public final boolean isGroup() {
        return this.groupId > 0;
    }

    /**
     * Searches from the end, where the newest messages sit, and returns the match nearest the end,
     * or null.
     */
    public final synchronized Message2 findMessageByServerId(final long serverId) {
        final ListIterator<ConversationItem> iter = this.items.listIterator(this.items.size());
        while (iter.hasPrevious()) {
            final ConversationItem item = iter.previous();
            if (item instanceof Message2) {
                final Message2 msg = (Message2)item;
                if (serverId == msg.serverId) {
                    // Message already exists
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * The hidden and deleted flags are set before removal, so any other holder of the same object
     * sees it as gone. Only the first match is removed, and then a save is queued.
     */
    public final synchronized void hideMessage(final int messageId) {
        for (final Iterator<ConversationItem> iter = this.items.iterator(); iter.hasNext(); ) {
            final ConversationItem item = iter.next();
            if (item instanceof Message2) {
                final Message2 msg = (Message2)item;
                if (msg.serverId == messageId) {
                    msg.hidden = true;
                    msg.deleted = true;
                    iter.remove();
                    this.saveAsync(MyApp.getContext());
                    return;
                }
            }
        }
    }

    /**
     * Works like addDeletedMessage for a CONVERSATION_DESTROYED notification; any other type
     * throws. The list is cleared when the last message's server id equals the notification's own
     * server id. Otherwise the cut-off comes from targetId, which must parse as an int, or
     * NumberFormatException propagates.
     */
    public final synchronized void applyDestroyed(final Message2 msg) {
        // Destroy all messages
        if (msg.type != NotificationType.CONVERSATION_DESTROYED) {
            throw new IllegalArgumentException("invalid message type");
        }

        final Message2 lastMsg = this.getLastMessage();
        if (lastMsg != null && lastMsg.serverId == msg.serverId) {
            // All messages have been deleted by sender
            this.clearItems();
        } else {
            // Purge any messages less than last deleted message
            final int lastMsgId = Integer.parseInt(msg.targetId);
            for (final Iterator<ConversationItem> iter = this.items.iterator(); iter.hasNext(); ) {
                final ConversationItem item = iter.next();
                if (!(item instanceof Message2) || ((Message2)item).serverId <= lastMsgId) {
                    iter.remove();
                }
            }
        }
        // Add a message saying that these messages have been destroyed
        this.items.add(msg);
        this.saveAsync(MyApp.getContext());
    }

    /**
     * For each message whose server id is in ids, sets the read flag and status, and fills readAt
     * and deliveredAt only while they are null, so earlier times are kept. Unlike markDelivered,
     * messages already read are updated again, and a save is queued for each.
     */
    public final synchronized void markRead(final Collection<Integer> ids) {
        final Date now = new Date();
        for (final ConversationItem item : this.items) {
            if (item instanceof Message2) {
                final Message2 msg = (Message2)item;
                if (ids.contains(msg.serverId)) {
                    if (msg.readAt == null) {
                        msg.readAt = now;
                    }
                    if (msg.deliveredAt == null) {
                        msg.deliveredAt = now;
                    }
                    msg.read = true;
                    msg.status = Message2.Status.READ;
                    this.saveAsync(MyApp.getContext());
                }
            }
        }
    }

    /**
     * Returns true when the list is empty or holds only non-message items, such as the load-more
     * marker or deletion notices.
     */
    public final synchronized boolean hasNoMessages() {
        if (this.items.isEmpty()) {
            return true;
        }

        for (final ConversationItem item : this.items) {
            if (item instanceof Message2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the conversation to the file chosen by its kind, under that file's shared lock. An
     * empty item list deletes the file instead of writing one. Returns false when a secure group
     * conversation is attempted or any exception is thrown here.
     */
    public final boolean saveToFile(final Context context) {
        try {
            if (this.secure) {
                if (this.isGroup()) {
                    throw new UnsupportedOperationException("Secure group convo unsupported");
                }
                // Get source file name
                final File srcfile = FileUtils.getSecureSrcFile(context, this.username, this.friend);
                final Object lock = Conversation.lockFor(srcfile);
                if (this.items.isEmpty()) {
                    synchronized (lock) {
                        if (srcfile.exists()) {
                            srcfile.delete();
                        }
                    }
                    return true;
                }
                final String password = MessageCrypto.encodeBase36(this.username);
                synchronized (lock) {
                    // FileOutputStream truncates the existing file, so the new content replaces
                    // the old rather than being added to it.
                    final OutputStream fout = new FileOutputStream(srcfile);
                    this.writeToStream(fout, password);
                }
                return true;
            } else {
                // Get source file name
                final File srcfile;
                if (this.isGroup()) {
                    srcfile = FileUtils.getGroupSrcFile(context, this.username, this.groupId);
                } else {
                    srcfile = FileUtils.getSrcFile(context, this.username, this.friend);
                }
                final Object lock = Conversation.lockFor(srcfile);
                if (this.items.isEmpty()) {
                    // Erase conversation file if empty
                    synchronized (lock) {
                        if (srcfile.exists()) {
                            srcfile.delete();
                        }
                    }
                    return true;
                }
                final String password = MessageCrypto.encodeBase36(this.username);
                synchronized (lock) {
                    // As in the secure branch, the file is truncated and rewritten in full while
                    // the lock is held.
                    final OutputStream fout = new FileOutputStream(srcfile);
                    this.writeToStream(fout, password);
                }
                return true;
            }
        } catch (Exception e) {
            Logger.trace("Error saving conversation to file");
            return false;
        }
    }

    /**
     * Same backward search as findMessageByServerId, matching on local id instead.
     */
    public final synchronized Message2 findMessageByLocalId(final long localId) {
        final ListIterator<ConversationItem> iter = this.items.listIterator(this.items.size());
        while (iter.hasPrevious()) {
            final ConversationItem item = iter.previous();
            if (item instanceof Message2) {
                final Message2 msg = (Message2)item;
                if (localId == msg.localId) {
                    // Message already exists
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Both 0, set by initializeFrom, and any positive time count as initialized.
     */
    public final synchronized boolean isInitialized() {
        // A negative timestamp means not loaded
        return this.updatedAt >= 0;
    }

    /**
     * Four hours is 14,400,000 ms; e.g. an updatedAt of 1,000,000 is stale once the clock passes
     * 15,400,000. A conversation only initialized from storage has updatedAt 0 and so always
     * reports stale.
     */
    public final synchronized boolean isStale() {
        // The messages should be reloaded if they were never loaded or
        // haven't been downloaded in four hours
        return this.updatedAt < 0 || this.updatedAt + (4 * 60 * 60 * 1000) < System.currentTimeMillis();
    }

    /**
     * Asks the friend data store to refresh this conversation, choosing the group, secure or plain
     * refresh by kind; a secure group throws UnsupportedOperationException.
     */
    public final void pushUpdate() {
        if (this.isGroup()) {
            if (this.secure) {
                throw new UnsupportedOperationException("Secure group convos unsupported");
            }
            MyApp.getFriendData().refreshGroup(this.groupId);
        } else if (this.secure) {
            MyApp.getFriendData().refreshSecureConversation(this.friend);
        } else {
            MyApp.getFriendData().refreshConversation(this.friend);
        }
    }

    /**
     * The queued save finds an empty list and so deletes the conversation file.
     */
    public final synchronized void clearItems() {
        this.items.clear();
        this.saveAsync(MyApp.getContext());
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this conversation.
     */
    public final synchronized List<ConversationItem> getItems() {
        return this.items;
    }

    /**
     * Scans back past trailing non-message items, such as a deletion notice; returns null when the
     * list holds no message.
     */
    public final synchronized Message2 getLastMessage() {
        if (this.items.isEmpty()) {
            return null;
        }
        for (int i = this.items.size() - 1; i >= 0; --i) {
            if (this.items.get(i) instanceof Message2) {
                return (Message2)this.items.get(i);
            }
        }
        return null;
    }

    public final synchronized Message2 getFirstMessage() {
        if (this.items.isEmpty()) {
            return null;
        }
        for (final ConversationItem item : this.items) {
            if (item instanceof Message2) {
                return (Message2)item;
            }
        }
        return null;
    }

    /**
     * Keeps at most one marker at position 0.
     */
    public final synchronized void addHistoryMarker() {
        // Add a load-more marker at the beginning unless one is already there
        if (this.items.isEmpty() || !(this.items.get(0) instanceof LoadMoreItem)) {
            this.items.add(0, new LoadMoreItem());
        }
    }

    /**
     * Removes a marker only at position 0; a LoadMoreItem anywhere else is left in place.
     */
    public final synchronized void removeHistoryMarker() {
        if (this.items.isEmpty()) {
            return;
        }
        final ConversationItem item = this.items.get(0);
        if (item instanceof LoadMoreItem) {
            this.items.remove(0);
        }
    }

    /**
     * Collects, in list order, messages that have a server id and whose file name is an image
     * name.
     */
    public final synchronized List<Message2> getPendingMessages() {
        final List<Message2> list = new ArrayList<>();
        for (final ConversationItem item : this.items) {
            if (item instanceof Message2) {
                final Message2 msg = (Message2)item;
                if (msg.serverId > 0 && FileUtils.isImageName(msg.fileName)) {
                    list.add(msg);
                }
            }
        }
        return list;
    }

    @Override
    public final String toString() {
        return "Conversation{" +
                "mConversationId='" + this.conversationId + '\'' +
                ", mUsername='" + this.friend + '\'' +
                ", mGroupId=" + this.groupId +
                ", mItems=" + this.items.size() +
                ", mMessagessUpdated=" + this.updatedAt +
                '}';
    }
}
