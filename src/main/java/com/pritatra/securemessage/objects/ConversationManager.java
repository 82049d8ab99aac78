/*
 * Holds one signed-in user's messaging state in memory. There are three conversation caches (plain
 * direct, secure direct and group), a FriendList with friends, blacklist, sent requests, received
 * invitations, groups and a name cache, and a ConversationHeaders list that backs the conversation
 * list. Incoming deletion and update events first work out the other party from the source and
 * destination usernames, then update the cached conversation, then rebuild or replace the matching
 * header, which is re-sorted by date and saved asynchronously. Headers are told apart by isGroup
 * and isContact: non-contact direct headers pair with plain conversations and contact ones with
 * secure conversations. Most methods synchronize on this instance, so public methods and the
 * private helpers they call share one lock. Load timestamps and the initialized flag drive
 * needsSync, and per-user TTL values are kept as JSON in SharedPreferences.
 */
package com.pritatra.securemessage.objects;

import android.content.Context;
import android.content.SharedPreferences;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationManager {

	public static final String TAG = "com.pritatra.securemessage.objects.n";

	
	/**
	 * Works on the app-wide contact list from MyApp, not on this manager, and takes no lock. A
	 * null key returns at once. Only the first contact whose lookupKey equals the argument is
	 * removed. The break right after remove ends the for-each before its iterator advances again,
	 * so the removal does not lead to a ConcurrentModificationException.
	 */
	public static void removeContactByName(String contactLookupKey) {
		
		if(contactLookupKey == null) {
			return;
		}
		
		List<Contact> contacts = MyApp.getContacts();
		for(Contact c: contacts) {
			if(contactLookupKey.equals(c.lookupKey)) {
				contacts.remove(c);
				break;
			}
		}
	}

	/**
	 * Plain direct conversations, keyed by the other user's username and created lazily by
	 * getOrCreateConversation.
	 */
	private final Hashtable<String, Conversation> conversations;
	/**
	 * Secure conversations, keyed by the other user's username; getOrCreateSecureConversation only
	 * adds entries for users in the friend list.
	 */
	private final Hashtable<String, Conversation> secureConversations;
	/**
	 * Group conversations keyed by group id, created lazily by getGroupConversation.
	 */
	private final Hashtable<Integer, Conversation> groupConversations;

	/**
	 * loadFriendList assigns new contents into this object's fields instead of replacing it, so
	 * this final reference stays the live friend list.
	 */
	public final FriendList friendList;
	/**
	 * loadHeaders swaps the inner headers list rather than this object, so code that holds the
	 * reference keeps seeing current headers.
	 */
	public final ConversationHeaders headers;
	

	/**
	 * Rebuilt by rebuildContactLists; getContactEntry indexes into it by position.
	 */
	public List<Recipient> contactEntries;
	/**
	 * Entries built from MyApp.getOtherContacts, each carrying no friend.
	 */
	public List<Recipient> unmatchedContactEntries;

	/**
	 * Load times in milliseconds. A value of -1 means never loaded, and then needsSync reports
	 * stale because -1 + 14400000 is below any current time.
	 */
	private long friendListLoadedAt;
	private long headersLoadedAt;
	public final String username;
	/**
	 * Maps the other user's username to a TTL value. setTtl writes it to SharedPreferences and
	 * loadTtls reads it back.
	 */
	private final Map<String, Integer> ttls;
	/**
	 * Set only by markInitialized; once true, reload does nothing.
	 */
	private boolean initialized;

	/**
	 * Needs MyApp.getContext() to be usable already, because loadTtls reads SharedPreferences at
	 * the end of construction.
	 */
	public ConversationManager(String username) {
		conversations = new Hashtable<String, Conversation>();
		secureConversations = new Hashtable<String, Conversation>();
		
		groupConversations = new Hashtable<Integer, Conversation>();
		
		contactEntries = new ArrayList<Recipient>();
		unmatchedContactEntries = new ArrayList<Recipient>();


		this.friendListLoadedAt = -1;
		this.headersLoadedAt = -1;
		this.username = username;
		this.ttls = new HashMap<String, Integer>();
		this.initialized = false;

		
		this.friendList = new FriendList(username);
		this.headers = new ConversationHeaders(username);


		// Runs after ttls is created, because loadTtls clears and refills that map.
		loadTtls();	
	}
	
	/**
	 * Returns true only for an exact match in the blacklist; a null or empty key counts as not
	 * hidden.
	 */
	private synchronized boolean isHiddenContact(String lookupKey) {
		
		FriendList friendList = this.friendList;
		
		if(lookupKey == null || lookupKey.isEmpty()) {
			return false;
		}
		
		for(String s: friendList.blacklist) {
			if(s.equals(lookupKey)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Linear scan of sent requests by exact invitationKey; a null or empty key yields null.
	 * addSentRequest uses it to reject duplicates.
	 */
	private synchronized Invitation findSentRequest(String invitationKey) {		
		if(invitationKey == null || invitationKey.isEmpty()) {
			return null;
		}
		
		List<Invitation> sentRequests = friendList.requests;
		for(Invitation request: sentRequests) {
			if(request.invitationKey.equals(invitationKey)) {
				return request;
			}
		}
		
		return null;
	}
	
	/**
	 * Same lookup as findSentRequest, but over received invitations; addReceivedRequest uses it to
	 * reject duplicates.
	 */
	private synchronized Invitation findReceivedRequest(String invitationKey) {
		if(invitationKey == null || invitationKey.isEmpty()) {
			return null;
		}
		
		List<Invitation> receivedInvitations = friendList.invitations;
		for(Invitation inv: receivedInvitations) {
			if(inv.invitationKey.equals(invitationKey)) {
				return inv;
			}
		}
	
		return null;
	}
	
	/**
	 * Searches received invitations, checking each one's email, then phone, then username, and
	 * returns the first hit. Email matches case-insensitively in the default locale. Phone
	 * compares the lowercased alias with the stored value unchanged. Username needs an exact match
	 * with the original alias. For example, alias "AbC" matches toEmail "abc", but matches
	 * toUsername only if it is "AbC".
	 */
	private synchronized Invitation findRequestByAlias(String alias) {
		if(alias == null || alias.isEmpty()) {
			return null;
		}
		
		String lowerAlias = alias.toLowerCase(Locale.getDefault());
		
		// Search through invitations
		for(Invitation inv: this.friendList.invitations) {
			if(inv.toEmail != null && lowerAlias.equals(inv.toEmail.toLowerCase(Locale.getDefault()))) {
				return inv;
			}
			
			if(inv.toPhone != null && lowerAlias.equals(inv.toPhone)) {
				return inv;
			}
			
			if(inv.toUsername != null && alias.equals(inv.toUsername)) {
				return inv;
			}
		}
		
		return null;
	}
	
	/**
	 * Tries every email of the contact, then every phone, and returns the first invitation found.
	 * This method is not synchronized itself, but each findRequestByAlias call takes the lock.
	 */
	private Invitation findRequestForContact(Contact contact) {
		
		for(ContactEmail e: contact.emails) {
			Invitation invitation = findRequestByAlias(e.value);
			if(invitation != null) {
				return invitation;
			}
		}
		
		for(ContactPhone p: contact.phoneNumbers) {
			Invitation invitation = findRequestByAlias(p.value);
			if(invitation != null) {
				return invitation;
			}
		}
		
		return null;
	}
	


	/**
	 * Removes any plain direct header for the friend first, so at most one remains, then appends a
	 * header with zero unread and saves. It does not sort, so the new header stays at the end
	 * until the next sortByDate. A null friend throws NullPointerException.
	 */
	private synchronized ConversationHeader createFriendHeader(Friend f) {
		if(f == null) {
			throw new NullPointerException("friend is null");
		}

		removeDirectHeader(f.username);

		ConversationHeader newHeader = new ConversationHeader(f.username, f.getDisplayName());
		newHeader.unreadMsgs = 0;

		this.headers.headers.add(newHeader);
		this.headers.saveAsync(MyApp.getContext());

		return newHeader;
	}
	
	/**
	 * Replaces a header of the same kind. For a group header it drops every header with that
	 * groupId; for a direct one it drops only non-contact headers for that username. It then
	 * appends, sorts and saves. The remove helpers may save too, so one call can schedule two
	 * saves. A null header is ignored.
	 */
	private synchronized void addHeader(ConversationHeader newHeader) {
		
		if(newHeader == null) {
			return;
		}
		
		if(newHeader.isGroup()) {
			removeGroupHeaders(newHeader.groupId);
		}
		else {
			removeDirectHeader(newHeader.username);
		}

		this.headers.headers.add(newHeader);
		this.headers.sortByDate();
		this.headers.saveAsync(MyApp.getContext());
	}	

	
	/**
	 * Drops existing secure headers for the friend, then appends a new header and saves without
	 * sorting. A null friend throws NullPointerException.
	 */
	private synchronized ConversationHeader createSecureFriendHeader(Friend f) {
		if(f == null) {
			throw new NullPointerException("friend is null");
		}
		
		removeSecureHeader(f.username);
		
		ConversationHeader newHeader = new ConversationHeader(f.username, f.getDisplayName());
		
		this.headers.headers.add(newHeader);
		this.headers.saveAsync(MyApp.getContext());
		
		return newHeader;
	}
	
	/**
	 * Group headers are rejected with UnsupportedOperationException. A direct header replaces any
	 * secure header for the same username, then the list is sorted and saved.
	 */
	private synchronized void addSecureHeader(ConversationHeader newHeader) {
		if(newHeader == null) {
			return;
		}

		if(newHeader.isGroup()) {
			throw new UnsupportedOperationException("Secure group convos unsupported");
		}
		
		removeSecureHeader(newHeader.username);

		this.headers.headers.add(newHeader);
		this.headers.sortByDate();
		this.headers.saveAsync(MyApp.getContext());		
	}

	
	/**
	 * Reads a JSON object string from preferences; if it is missing or empty, the map stays empty.
	 * Each key becomes a username mapped to its int value, so {"u1":30} yields u1 -> 30. If
	 * parsing fails, the error is logged and any keys read before the failure remain.
	 */
	private void loadTtls() {
		ttls.clear();
		
		// setTtl uses the same preference file and key; changing either one here would lose the
		// stored values.
		SharedPreferences sp = MyApp.getContext().getSharedPreferences("com.pritatra.securemessage.userlogin", Context.MODE_PRIVATE);
		String ttlJson = sp.getString("com.pritatra.securemessage.ttl", null);
		if(ttlJson == null || ttlJson.isEmpty()) {
			return;
		}
		
		try {
			JSONObject jsonObj = new JSONObject(ttlJson);
			for(Iterator<?> iter = jsonObj.keys(); iter.hasNext(); ) {
				String key = (String)iter.next();
				ttls.put(key, jsonObj.getInt(key));
			}
		}
		catch(JSONException je) {
			Logger.fatal("Error parsing JSON: [" + ttlJson + "]");
		}
	}

	/**
	 * Returns 0 when the user has no entry; for example, getTtl("u1") is 30 after setTtl("u1",
	 * 30).
	 */
	public final synchronized int getTtl(String otherUser) {
		
		if(ttls.containsKey(otherUser)) {
			return ttls.get(otherUser);
		}
		
		return 0;
	}
	
	/**
	 * Returns null instead of throwing when id is outside 0 to size-1.
	 */
	public final synchronized Recipient getContactEntry(int id) {
		if(id < 0 || id >= contactEntries.size()) {
			return null;
		}
	
		return this.contactEntries.get(id);
	}
	
	/**
	 * Picks a conversation by header kind. A group contact header throws. A group header gets its
	 * group conversation, created if absent. A contact header gets the secure conversation, which
	 * is null when the user is not a friend. Any other header gets the plain conversation.
	 */
	public final synchronized Conversation getConversationFor(ConversationHeader header) {
		if(header == null) {
			return null;
		}
		else if(header.isGroup()) {
			if(header.isContact()) {
				throw new UnsupportedOperationException("Secure groups convos unsupported");
			}
			else {
				return this.getGroupConversation(header.groupId); 
			}
		}
		else if(header.isContact()) {
			return this.getOrCreateSecureConversation(header.username);
		}
		else {			
			return this.getOrCreateConversation(header.username);
		}
	}

	/**
	 * Falls back to the username itself when the name cache has no entry for it.
	 */
	public final synchronized String getDisplayName(String username) {
		String displayName = this.friendList.nameCache.get(username);
		if(displayName == null) {
			return username;
		}
	
		return displayName;
	}
	
	/**
	 * The friend must not be null. If a friend with the same username exists, nothing happens.
	 * Otherwise the friend is appended, the name cache is rebuilt so getDisplayName sees the new
	 * name, the list is re-sorted with friendComparator, then saved and the refresh time reset.
	 */
	public final synchronized void addFriend(Friend friend) {
	
		// Already a friend?
		Friend existingFriend = getFriend(friend.username);
		if(existingFriend != null) {
			return;
		}
		
		this.friendList.friends.add(friend);
		this.friendList.rebuildNameCache();
		Collections.sort(this.friendList.friends, this.friendList.friendComparator);
		
		this.friendList.saveAsync(MyApp.getContext());
		MyApp.resetRefreshTime();
	}
	
	/**
	 * The other party is the destination when this user sent the message, otherwise the source.
	 * For example, with username "me", src "me" and dst "x", the result is "x". The deletion is
	 * recorded, the header is refreshed, and the returned header's unread count is zeroed.
	 */
	public final synchronized void applyConversationDeleted(ConversationDeletedMsg msg) {
		final String otherUsername;
	
		if(this.username.equals(msg.srcUsername)) {
			otherUsername = msg.dstUsername;
		}
		else {
			otherUsername = msg.srcUsername;
		}
	
		Conversation conversation = getOrCreateConversation(otherUsername);
	
		if(conversation == null) {
			return;
		}
	
		conversation.addDeletedMessage(msg);
		ConversationHeader header = this.refreshConversation(otherUsername);
		header.unreadMsgs = 0;
	}

	/**
	 * Rejects a null argument or a username different from this user's. It installs the new list,
	 * stamps the load time and sorts. updateLastFetch only decides whether to save; reload passes
	 * false because the data just came from storage.
	 */
	public final synchronized void loadHeaders(ConversationHeaders newHeaders, boolean updateLastFetch) {
		
		if(newHeaders == null) {
			throw new NullPointerException("headers is null");
		}
		else if(newHeaders.username == null || 
				!newHeaders.username.equals(this.username)) {
			throw new IllegalArgumentException("Invalid username: expected[" + this.username + "], actual[" + newHeaders.username + "]");
		}
		
		this.headers.headers = newHeaders.headers;
		this.headersLoadedAt = System.currentTimeMillis();
		this.headers.sortByDate();
		
		if(updateLastFetch) {
			headers.saveAsync(MyApp.getContext());
		}
		
		Logger.info("Loaded conversation headers [" + headers.headers.size() + "]");
	}
	
	/**
	 * The username must match the current list. Each null collection is replaced with an empty one
	 * so later loops need no null checks; the rest are assigned by reference from newFriends. The
	 * name cache is rebuilt, the load time stamped, and the list saved.
	 */
	public final synchronized void loadFriendList(FriendList newFriends) {
		FriendList existingFriends = this.friendList;
		if(newFriends == null) {
			throw new NullPointerException("Friend list is null");
		}
		else if(!newFriends.username.equals(existingFriends.username)) {
			throw new IllegalArgumentException("Invalid username: expected[" + existingFriends.username + "], actual[" + newFriends.username + "]");
		}
		
		existingFriends.friends = 
				(newFriends.friends == null) ? new ArrayList<Friend>() : newFriends.friends;
		
		existingFriends.blacklist =
				(newFriends.blacklist == null) ? new ArrayList<String>() : newFriends.blacklist;
		
		existingFriends.requests =
				(newFriends.requests == null) ? new ArrayList<Invitation>() : newFriends.requests;
		
		existingFriends.invitations =
				(newFriends.invitations == null) ? new ArrayList<Invitation>() : newFriends.invitations;

		existingFriends.groups =
				(newFriends.groups == null) ? new HashMap<Integer, MessageGroup>() : newFriends.groups;
		
		existingFriends.rebuildNameCache();
		friendListLoadedAt = System.currentTimeMillis();
		
		this.friendList.saveAsync(MyApp.getContext());
		
		Logger.infoFormat("Loaded friend list: [%s]", friendList);
	}
	
	/**
	 * Ignores a request whose invitationKey is already in the sent list; otherwise it appends,
	 * saves and resets the refresh time.
	 */
	public final synchronized void addSentRequest(Invitation newRequest) {
		
		Invitation existingRequest = findSentRequest(newRequest.invitationKey);
		if(existingRequest != null) {
			return;
		}
		
		this.friendList.requests.add(newRequest);
		this.friendList.saveAsync(MyApp.getContext());
		MyApp.resetRefreshTime();
	}
	
	/**
	 * prepare runs before the message's fields are used. Direction is OUTGOING when this user sent
	 * it. getGroupConversation creates the conversation and header when missing, so conversation
	 * is never null here. The header is then refreshed and its unread count zeroed.
	 */
	public final synchronized void applyGroupConversationDeleted(Message2 m) {
		m.prepare();
		m.direction = m.srcUsername.equals(this.username) 
				? MessageDirection.OUTGOING 
				: MessageDirection.INCOMING;

		Conversation conversation = this.getGroupConversation(m.groupId);

		conversation.applyDestroyed(m);

		ConversationHeader header = this.refreshGroup(m.groupId);
		header.unreadMsgs = 0;
	}
	
	/**
	 * Only a plain conversation that is already cached is touched; none is created. A null
	 * updatedConversation removes the plain header, and otherwise addHeader replaces it with the
	 * supplied header.
	 */
	public final synchronized void applyUpdate(MessageDeleted msg) {
	    final String otherUsername;

	    if(this.username.equals(msg.srcUsername)) {
	        otherUsername = msg.dstUsername;
	    }
	    else {
	        otherUsername = msg.srcUsername;
	    }

	    Conversation conversation = this.conversations.get(otherUsername);

	    if(conversation != null) {
	        conversation.hideMessage(msg.msgId);
	    }

	    if(msg.updatedConversation == null) {
	        removeDirectHeader(otherUsername);
	    }
	    else {
	        addHeader(msg.updatedConversation);
	    }		
	}

	/**
	 * An existing group with the same id is edited in place with copyFrom. A new group is inserted
	 * and the friend list saved; only this add branch calls saveAsync.
	 */
	public final synchronized void saveGroup(MessageGroup newGroup) {
		if(newGroup == null) {
			return;
		}
		
		MessageGroup existingGroup = this.friendList.groups.get(newGroup.id);
		if(existingGroup != null) { // edit
			existingGroup.copyFrom(newGroup);
		}
		else { // add
			this.friendList.groups.put(newGroup.id, newGroup);
			this.friendList.saveAsync(MyApp.getContext());
		}
	}
	
	/**
	 * Writes the whole map back as one JSON object under the key loadTtls reads, using commit,
	 * which writes synchronously. For example, with {u1:30}, setTtl("u2", 60) stores
	 * {"u1":30,"u2":60}. If a JSON error occurs, it is logged and the keys put so far are still
	 * stored.
	 */
	public final synchronized void setTtl(String otherUser, int ttl) {
		
		this.ttls.put(otherUser, ttl);
	
		SharedPreferences sp = MyApp.getContext().getSharedPreferences("com.pritatra.securemessage.userlogin", Context.MODE_PRIVATE);
		if(this.ttls.isEmpty()) {
			sp.edit().remove("com.pritatra.securemessage.ttl").commit();
		}
		else {
			JSONObject jsonObj = new JSONObject();
			try {
				for(String key: this.ttls.keySet()) {
					jsonObj.put(key, this.ttls.get(key));
				}
			}
			catch(JSONException je) {
				Logger.fatal("Error writing JSON");
			}
			
			sp.edit().putString("com.pritatra.securemessage.ttl", jsonObj.toString()).commit();
		}
	}
	
	/**
	 * Sets the alias on the friend, if any, and on every header whose username matches, secure and
	 * plain alike. The name cache is rebuilt and the friend list saved; headers are not saved
	 * here.
	 */
	public final synchronized void setAlias(String username, String alias) {
		Friend friend = this.getFriend(username);
		if(friend != null) {
			friend.displayName = alias;
		}
		
		for(ConversationHeader header: this.headers.headers) {
			if(username.equals(header.username)) {
				header.displayName = alias;
			}
		}
		
		this.friendList.rebuildNameCache();
		this.friendList.saveAsync(MyApp.getContext());
	}
	
	/**
	 * Returns the same flag as isReady.
	 */
	public final synchronized boolean isInitialized() {
		return this.initialized;
	}
	
	/**
	 * Indexes into the date-sorted header list; returns null outside 0 to size-1.
	 */
	public final synchronized ConversationHeader getHeader(int dataPosition) {
		if(dataPosition < 0 || dataPosition >= headers.headers.size()) {
			return null;
		}
		
		return this.headers.headers.get(dataPosition);
	}
	
	/**
	 * Logs only on the first transition to initialized.
	 */
	public final synchronized void markInitialized() {
		
		if(!initialized) {
			Logger.warn("Friend data initialized");
		}
		
		this.initialized = true;
	}
	
	/**
	 * Same flow as applyConversationDeleted, but on the secure side. If the other user is not a
	 * friend and no secure conversation is cached, it returns without changes.
	 */
	public final synchronized void applySecureConversationDeleted(ConversationDeletedMsg msg) {
		final String otherUsername;

		if(this.username.equals(msg.srcUsername)) {
			otherUsername = msg.dstUsername;
		}
		else {
			otherUsername = msg.srcUsername;
		}

		Conversation conversation = getOrCreateSecureConversation(otherUsername);

		if(conversation == null) {
			return;
		}

		conversation.addDeletedMessage(msg);
		ConversationHeader header = this.refreshSecureConversation(otherUsername);
		header.unreadMsgs = 0;	
	}

	/**
	 * Ignores an invitation whose key is already received; otherwise it appends, saves and resets
	 * the refresh time.
	 */
	public final synchronized void addReceivedRequest(Invitation newRequest) {
		Invitation existingRequest = findReceivedRequest(newRequest.invitationKey);
		if(existingRequest != null) {
			return;
		}
	
		this.friendList.invitations.add(newRequest);
		this.friendList.saveAsync(MyApp.getContext());
		MyApp.resetRefreshTime();
	}
	
	/**
	 * The other party is chosen by testing the destination, which gives the same result as the
	 * deletion handlers. The destroyed message is applied only to a cached conversation, but
	 * refreshConversation still runs and can create the conversation and its header.
	 */
	public final synchronized void applyMessageToConversation(Message2 msg) {
		final String otherUsername;
	
		if(this.username.equals(msg.dstUsername)) {
			otherUsername = msg.srcUsername;
		}
		else {
			otherUsername = msg.dstUsername;
		}
	
		Conversation conversation = this.conversations.get(otherUsername);
	
		if(conversation != null) {
			conversation.applyDestroyed(msg.destroyedMessage);
		}
	
		this.refreshConversation(otherUsername);	
	}

	/**
	 * Works like applyUpdate on the secure side; addSecureHeader throws if the supplied header is
	 * a group header.
	 */
	public final synchronized void applySecureUpdate(MessageDeleted msg) {
		final String otherUsername;
	
	    if(this.username.equals(msg.srcUsername)) {
	        otherUsername = msg.dstUsername;
	    }
	    else {
	        otherUsername = msg.srcUsername;
	    }
	
	    Conversation conversation = this.secureConversations.get(otherUsername);

	    if(conversation != null) {
	        conversation.hideMessage(msg.msgId);
	    }

	    if(msg.updatedConversation == null) {
	        removeSecureHeader(otherUsername);
	    }
	    else {
	        addSecureHeader(msg.updatedConversation);
	    }		
	}
	
	/**
	 * Removes the first friend with that username; the break ends the loop before the iterator
	 * advances again. Rebuilding the cache and deleting both conversations, their files and
	 * headers happen even when no friend matched. The friend list is then saved.
	 */
	public final synchronized void removeFriend (String username) {
	
		if(username == null || username.isEmpty()) {
			return;
		}
		
		for(Friend f: this.friendList.friends) {
			if(f.username.equals(username)) {
				this.friendList.friends.remove(f);
				break;
			}
		}
		
		this.friendList.rebuildNameCache();
	
		// Delete both regular and secure conversations
		this.deleteConversation(username);
		this.deleteSecureConversation(username);
	
		this.friendList.saveAsync(MyApp.getContext());
	}

	/**
	 * Linear scan by exact username; returns null for null, empty or unknown names.
	 */
	public final synchronized Friend getFriend(String username) {
		if(username == null || username.isEmpty()) {
			return null;
		}
	
		for(Friend f: this.friendList.friends) {
			if(f.username.equals(username)) {
				return f;
			}
		}
		
		return null;
	}



	/**
	 * Ids of zero or below are treated as no group and return null.
	 */
	public final synchronized ConversationHeader getGroupHeader(int groupId) {
		if(groupId <= 0) {
			return null;
		}
		
		for(ConversationHeader h: this.headers.headers) {
			if(h.isGroup() && h.groupId == groupId) {
				return h;
			}
		}
		
		return null;		
	}	
	
	/**
	 * Secure counterpart of applyMessageToConversation. refreshSecureConversation returns null
	 * without creating anything when the user is not a friend.
	 */
	public final synchronized void applyMessageToSecureConversation(Message2 msg) {		
		final String otherUsername;
		
		if(this.username.equals(msg.dstUsername)) {
			otherUsername = msg.srcUsername;
		}
		else {
			otherUsername = msg.dstUsername;
		}
		
		Conversation conversation = this.secureConversations.get(otherUsername);

		if(conversation != null) {
			conversation.applyDestroyed(msg.destroyedMessage);
		}

		this.refreshSecureConversation(otherUsername);
	}

	/**
	 * A null updatedConversation removes every header for the group. Otherwise addHeader removes
	 * them and appends the supplied header.
	 */
	public final synchronized void applyGroupUpdate(MessageDeleted msg) {
		final int groupId = msg.groupId;
		
		Conversation conversation = this.groupConversations.get(groupId);
		
		if(conversation != null) {
			conversation.hideMessage(msg.msgId);
		}
		
		if(msg.updatedConversation == null) {
			removeGroupHeaders(groupId);
		}
		else {
			addHeader(msg.updatedConversation);
		}
	}
	
	/**
	 * Returns the inverse of needsSync.
	 */
	public final synchronized boolean isSynced() {
		return !needsSync();
	}

	public final synchronized boolean isReady() {
		return this.initialized;
	}

	/**
	 * Fills the friend list and headers from storage while nothing has come from the server yet.
	 */
	public final synchronized void reload() {
		if(this.initialized || this.username == null) {
			return;
		}
		// loadFriendList stamps friendListLoadedAt. initialized stays false, though, so needsSync
		// still reports true after a reload.
		FriendList storedFriends = FriendList.load(MyApp.getContext(), this.username);
		if(storedFriends != null) {
			loadFriendList(storedFriends);
		}
		ConversationHeaders storedHeaders = ConversationHeaders.load(MyApp.getContext(), this.username);
		if(storedHeaders != null) {
			// Passing false skips writing back headers that were just read from storage.
			loadHeaders(storedHeaders, false);
		}
	}

	/**
	 * 14400000 ms is 4 × 60 × 60 × 1000. For example, data loaded at time t becomes stale once now
	 * exceeds t + 14400000. The result is true whenever either timestamp is stale or the manager
	 * is not initialized.
	 */
	public final synchronized boolean needsSync() {
		final long now = System.currentTimeMillis();
		// Data older than 4 hours is stale
		return !this.initialized || headersLoadedAt + 14400000L < now || friendListLoadedAt + 14400000L < now;
	}
	
	/**
	 * The group must exist in the friend list, otherwise IllegalArgumentException is thrown.
	 * Existing headers for the id are removed, the new header is appended unsorted, and the list
	 * is saved.
	 */
	public final synchronized ConversationHeader createGroupHeader(int groupId) {
		MessageGroup group = this.getGroup(groupId);
		if(group == null) {
			throw new IllegalArgumentException("Unknown group [" + groupId + "]");
		}
		
		removeGroupHeaders(groupId);
		
		ConversationHeader newHeader = new ConversationHeader(groupId, group.name);
		
		this.headers.headers.add(newHeader);
		this.headers.saveAsync(MyApp.getContext());
		
		return newHeader;
	}
	
	/**
	 * Setting both timestamps to -1 makes needsSync return true on its next call.
	 */
	public final synchronized void resetTimestamps() {
		this.headersLoadedAt = -1;
		this.friendListLoadedAt = -1;
	}
	
	/**
	 * Creates the blacklist if it is null. Duplicates are added again, and nothing is saved here.
	 */
	public final synchronized void addHiddenContact(String newPendingContact) {
		FriendList friendList = this.friendList;
		if(friendList.blacklist == null) {
			friendList.blacklist = new ArrayList<String>();
		}
		 
		friendList.blacklist.add(newPendingContact);
	}

	public final synchronized int getSentRequestCount() {
		return this.friendList.requests.size();
	}

	/**
	 * The iterator's remove lets the loop drop every header for the id safely during iteration.
	 * Headers are saved only when at least one was removed.
	 */
	public final synchronized void removeGroupHeaders(int groupId) {
		if(groupId <= 0) {
			return;
		}
	
		boolean changed = false;
		for(Iterator<ConversationHeader> iter = headers.headers.iterator(); iter.hasNext(); ) {
			ConversationHeader header = iter.next();
			if(header.isGroup() && header.groupId == groupId) {
				iter.remove();
				changed = true;
			}
		}
		
		if(changed) {
			this.headers.saveAsync(MyApp.getContext());
		}
	
	}	
	
	public final synchronized boolean hasFriend(String buddy) {
		return getFriend(buddy) != null;
	}	

	/**
	 * Sums unread counts across all headers: group, plain and secure.
	 */
	public final synchronized int getUnreadCount() {
		int unreadCount = 0;
		
		for(ConversationHeader header: this.headers.headers) {
			unreadCount += header.unreadMsgs;
		}
		
		return unreadCount;
	}

	/**
	 * getGroupConversation may create the header itself, so the null branch is a second safeguard.
	 * The header takes its last-message fields from the newest message, or clears them. The group
	 * name is refreshed from the friend list, then the list is sorted and saved.
	 */
	public final synchronized ConversationHeader refreshGroup(int groupId) {
		Conversation conversation = this.getGroupConversation(groupId);

		ConversationHeader newHeader = this.getGroupHeader(groupId);
		if(newHeader == null) {
			newHeader = createGroupHeader(groupId);
		}

		Message2 newestMessage = conversation.getLastMessage();
		if(newestMessage == null) {
			newHeader.clearLastMessage();
		}
		else {
			newHeader.updateFrom(newestMessage);
		}

		MessageGroup group = this.friendList.groups.get(groupId);
		if(group != null) {
			newHeader.groupName = group.name;
		}

		this.headers.sortByDate();
		this.headers.saveAsync(MyApp.getContext());

		return newHeader;
	}

	/**
	 * Removes at most one request; saving and resetting the refresh time happen only on a hit.
	 */
	public final synchronized boolean removeSentRequest(String invitationKey) {
	
		if(invitationKey == null || invitationKey.isEmpty()) {
			return false;
		}
		
		for(Iterator<Invitation> iter = this.friendList.requests.iterator(); iter.hasNext(); ) {
			Invitation request = iter.next();
			if(request.invitationKey.equals(invitationKey)) {
				iter.remove();
				this.friendList.saveAsync(MyApp.getContext());
				MyApp.resetRefreshTime();
				return true;
			}
		}
		
		return false;		
	}
	
	/**
	 * The conversation is owned by MyApp.getUsername(). It is cached before the header check, so
	 * if createGroupHeader throws for an unknown group, the conversation stays cached.
	 */
	public final synchronized Conversation getGroupConversation(int groupId) {
		Conversation convo = this.groupConversations.get(groupId);
		if(convo == null) {
			convo = new Conversation(MyApp.getUsername(), groupId);
			this.groupConversations.put(groupId, convo);
			
			if(this.getGroupHeader(groupId) == null) {
				createGroupHeader(groupId);
			}
		}
		
		return convo;
	}	

	/**
	 * Returns the secure conversations only, as a view backed by the map, not a copy.
	 */
	public final synchronized Collection<Conversation> getConversations() {
		return this.secureConversations.values();
	}
	
	public final synchronized boolean hasSentRequest(String invitationKey) {
		return findSentRequest(invitationKey) != null;		
	}
	
	/**
	 * Empties every secure conversation but keeps it cached, removes every contact header, and
	 * saves only if one was removed.
	 */
	public final synchronized void clearSecureHeaders() {

		for(Conversation c: this.secureConversations.values()) {
			c.clearItems();
		}

		boolean changed = false;
		for(Iterator<ConversationHeader> iter = headers.headers.iterator(); iter.hasNext(); ) {
			ConversationHeader header = iter.next();
			if(header.isContact()) {
				iter.remove();
				changed = true;
			}
		}

		if(changed) {
			this.headers.saveAsync(MyApp.getContext());
		}
	}
	
	/**
	 * Compares the address exactly with fromUsername on each sent request.
	 */
	public final synchronized boolean hasRequestByAddress(String address) {
		
		if(address == null || address.isEmpty()) {
			return false;
		}
		
		List<Invitation> sentRequests = this.friendList.requests;
		for(Invitation request: sentRequests) {
			if(request.fromUsername != null && address.equals(request.fromUsername)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * The cached conversation is dropped first. The file is deleted while holding the object
	 * Conversation.lockFor returns for it. Any failure is logged and header removal still runs.
	 */
	public final synchronized void deleteGroupConversation(int groupId) {
		    this.groupConversations.remove(groupId);

		    try {
		        File convoSrcFile = FileUtils.getGroupSrcFile(MyApp.getContext(), MyApp.getUsername(), groupId);
		        synchronized(Conversation.lockFor(convoSrcFile)) {
		            if(convoSrcFile.exists()) {
		                convoSrcFile.delete();
		            }
		        }
		    }
		    catch(Exception e) {
		        Logger.fatal("Error deleting group conversation file for group " + groupId);
		    }

		    this.removeGroupHeaders(groupId);
	}
	
	/**
	 * Nulls the text of every Message2 in secure conversations and lastMsg on contact headers.
	 * Plain and group data are untouched, and nothing is saved.
	 */
	public final synchronized void clearCachedData() {
		for(Conversation c: this.secureConversations.values()) {
	        for(ConversationItem item: c.getItems()) {
	        	if(item instanceof Message2) {
	        		((Message2)item).text = null;
	        	}
	        }
		}

		for(ConversationHeader header: this.headers.headers) {
			if(header.isContact()) {
				header.lastMsg = null;
			}
		}
	}
	
	/**
	 * Clears the cached conversation's items, if present. The header match uses groupId alone, and
	 * only the first matching header is reset; the list is then sorted and saved.
	 */
	public final synchronized void resetGroup(int groupId) {
		Conversation c = this.groupConversations.get(groupId);
		if(c != null) {
			c.clearItems();
		}

		for(ConversationHeader h: this.headers.headers) {
			if(h.groupId == groupId) {
				h.unreadMsgs = 0;
				h.lastMsg = null;
				h.lastMsgDate = null;
				h.lastMsgType = null;
				h.lastMsgDirection = null;
				break;
			}
		}

		this.headers.sortByDate();
		this.headers.saveAsync(MyApp.getContext());		
	}	
	
	/**
	 * Uses the same matching rules as findRequestByAlias, returning whether any received
	 * invitation matches.
	 */
	public final synchronized boolean hasContactAliasFor(String toUsername) {
		
		if(toUsername == null || toUsername.isEmpty()) {
			return false;
		}
		
		String lowerUsername = toUsername.toLowerCase(Locale.getDefault());
		
		// Search through invitations
		for(Invitation inv: this.friendList.invitations) {
			if(inv.toEmail != null && lowerUsername.equals(inv.toEmail.toLowerCase(Locale.getDefault()))) {
				return true;
			}
			
			if(inv.toPhone != null && lowerUsername.equals(inv.toPhone)) {
				return true;
			}
			
			if(inv.toUsername != null && toUsername.equals(inv.toUsername)) {
				return true;
			}
		}
		
		return false;

	}

	/**
	 * Returns null for an unknown id.
	 */
	public final synchronized MessageGroup getGroup(int groupId) {
		return this.friendList.groups.get(groupId);
	}
	
	/**
	 * Returns a new sorted list, so callers may change it freely. String.compareTo is
	 * case-sensitive, so "Zed" sorts before "abc".
	 */
	public final synchronized List<MessageGroup> listGroups() {
		ArrayList<MessageGroup> groups = new ArrayList<MessageGroup>(this.friendList.groups.values());
		Collections.sort(groups, new Comparator<MessageGroup>() {
			@Override
			public int compare(MessageGroup lhs, MessageGroup rhs) {
				return lhs.name.compareTo(rhs.name);
			}
		});
		
		return groups;
	}
	
	/**
	 * Removes at most one invitation; saving and resetting the refresh time happen only on a hit.
	 */
	public final synchronized boolean removeReceivedRequest(String invitationKey) {
		if(invitationKey == null || invitationKey.isEmpty()) {
			return false;
		}
		
		for(Iterator<Invitation> iter = this.friendList.invitations.iterator(); iter.hasNext(); ) {
			Invitation inv = iter.next();
			if(inv.invitationKey.equals(invitationKey)) {
				iter.remove();
				this.friendList.saveAsync(MyApp.getContext());
				MyApp.resetRefreshTime();
				return true;
			}
		}
		
		return false;		
	}

	/**
	 * Returns the first header that is direct and non-contact for the username.
	 */
	public final synchronized ConversationHeader findUnsecuredHeader(String username) {
		if(username == null || username.isEmpty()) {
			return null;
		}
		
		List<ConversationHeader> headers = this.headers.headers;
		for(ConversationHeader header: headers) {
			if(header.isGroup() || !header.username.equals(username) || header.isContact()) {
				continue;
			}
			else {
				return header;
			}
		}
		
		return null;
	}

	/**
	 * Removes the group from the friend list and saves even when the id was absent. Its
	 * conversation and headers are left alone.
	 */
	public final synchronized MessageGroup removeGroup(int groupId) {
		if(groupId <= 0) {
			return null;
		}
		
		MessageGroup group = this.friendList.groups.remove(groupId);
		friendList.saveAsync(MyApp.getContext());
		return group;
	}

	/**
	 * Not synchronized itself; each helper it calls takes the lock separately. First pass:
	 * address-book contacts, each paired with the friend and request found by its lookupKey.
	 * Second pass: friends with no address-book contact. Third pass: other contacts, which go into
	 * the unmatched list with a request found through their emails and phones.
	 */
	public final void rebuildContactLists() {
		this.contactEntries = new ArrayList<Recipient>();
		this.unmatchedContactEntries = new ArrayList<Recipient>();
		
		for(Contact contact: MyApp.getContacts()) {
			Friend friend = this.getFriend(contact.lookupKey);
			Recipient entry = new Recipient(contact, friend);

			Invitation request = this.findRequestByAlias(contact.lookupKey);
			if(request != null) {
				entry.info = request;
			}
			
			// Hidden contacts are flagged pending and left out of both lists.
			if(this.isHiddenContact(contact.lookupKey)) {
				entry.pending = true;
			}
			else {
				this.contactEntries.add(entry);
			}
		}
		
		// Add any friends that aren't in address book
		for(Friend friend: this.friendList.friends) {
			// A friend with no address-book contact is listed without contact data.
			if(MyApp.findContact(friend.username) == null) {
				Recipient entry = new Recipient(friend);
				this.contactEntries.add(entry);
			}
		}
		
		for(Contact contact: MyApp.getOtherContacts()) {
			Recipient entry = new Recipient(contact, null);
			
			Invitation request = this.findRequestForContact(contact);
			if(request != null) {
				entry.info = request;
			}
			
			this.unmatchedContactEntries.add(entry);
		}
	}

	/**
	 * Matches plain and secure direct headers alike; the first one in sorted order is returned.
	 */
	public final synchronized ConversationHeader findHeaderForUser(String username) {
		if(username == null || username.isEmpty()) {
			return null;
		}
		
		List<ConversationHeader> headers = this.headers.headers;
		for(ConversationHeader header: headers) {
			if(!header.isGroup() && header.username.equals(username)) {
				return header;
			}
		}
		
		return null;
	}

	/**
	 * Only users in the friend list get a header; anyone else causes IllegalArgumentException.
	 */
	public final synchronized ConversationHeader openFriendHeader(String username) {

		Friend friend = this.getFriend(username);
		if(friend == null) {
			throw new IllegalArgumentException(username + " not confirmed");
		}
		
		return createFriendHeader(friend);
		
	}

	/**
	 * Requires a friend, like openFriendHeader, but creates a secure header.
	 */
	public final synchronized ConversationHeader openSecureFriendHeader(String username) {
		Friend friend = this.getFriend(username);
		if(friend == null) {
			throw new IllegalArgumentException(username + " not confirmed");
		}
		
		return createSecureFriendHeader(friend);
	}
	
	/**
	 * Removes every non-group, non-contact header for the username; secure headers are kept. Saves
	 * only if something was removed.
	 */
	public final synchronized void removeDirectHeader(String username) {
		
		if(username == null || username.isEmpty()){
			return;
		}
		
		boolean deleted = false;
		
		for(Iterator<ConversationHeader> iter = headers.headers.iterator(); iter.hasNext(); ) {
			ConversationHeader header = iter.next();
			if(header.isGroup() || !header.username.equals(username) || header.isContact()) {
				continue;
			}
			
			iter.remove();
			deleted = true;
		}

		if(deleted) {
			this.headers.saveAsync(MyApp.getContext());
		}
	}	
	
	/**
	 * Removes only contact headers for the username, the reverse of removeDirectHeader. Saves only
	 * if something was removed.
	 */
	public final synchronized void removeSecureHeader(String username) {
		if(username == null || username.isEmpty()){
			return;
		}
	
		boolean deleted = false;
		
		for(Iterator<ConversationHeader> iter = headers.headers.iterator(); iter.hasNext(); ) {
			ConversationHeader header = iter.next();
			if(header.isGroup() || !header.username.equals(username) || !header.isContact()) {
				continue;
			}
			
			iter.remove();
			deleted = true;
		}

		if(deleted) {
			this.headers.saveAsync(MyApp.getContext());
		}
	}	
	
	/**
	 * Finds the plain header or opens one. It then takes the last-message fields from the newest
	 * message, or clears them, and sorts and saves. openFriendHeader throws when the user is not a
	 * friend.
	 */
	public final synchronized ConversationHeader refreshConversation(String buddy) {
		Conversation conversation = this.getOrCreateConversation(buddy);
		if(conversation == null) {
			this.removeDirectHeader(buddy);
			return null;
		}

		ConversationHeader newHeader = findUnsecuredHeader(buddy);
		if(newHeader == null) {
			newHeader = openFriendHeader(buddy);
		}

		Message2 newestMessage = conversation.getLastMessage();
		if(newestMessage == null) {
			newHeader.clearLastMessage();
		}
		else {
			newHeader.updateFrom(newestMessage);
		}

		this.headers.sortByDate();
		this.headers.saveAsync(MyApp.getContext());

		return newHeader;
	}

	/**
	 * Returns null after removing the secure header when the user is not a friend and no secure
	 * conversation is cached. The header lookup uses findHeaderForUser, which can also match a
	 * plain header.
	 */
	public final synchronized ConversationHeader refreshSecureConversation(String username) {
		Conversation conversation = this.getOrCreateSecureConversation(username);
		if(conversation == null) {
			this.removeSecureHeader(username);
			return null;
		}

		ConversationHeader newHeader = this.findHeaderForUser(username);
		if(newHeader == null) {
			newHeader = openSecureFriendHeader(username);
		}

		Message2 newestMessage = conversation.getLastMessage();
		if(newestMessage == null) {
			newHeader.clearLastMessage();
		}
		else {
			newHeader.updateFrom(newestMessage);
		}

		this.headers.sortByDate();
		this.headers.saveAsync(MyApp.getContext());

		return newHeader;
	}
	
	/**
	 * Creates and caches the conversation before making sure a header exists. openFriendHeader
	 * throws for non-friends after the conversation has already been cached.
	 */
	public final synchronized Conversation getOrCreateConversation(String otherUsername) {
		Conversation convo = this.conversations.get(otherUsername);
		if(convo == null) {
			convo = new Conversation(MyApp.getUsername(), otherUsername, false);
			this.conversations.put(otherUsername, convo);
	
			if(this.findUnsecuredHeader(otherUsername) == null) {
				openFriendHeader(otherUsername);
			}
		}
	
		return convo;
	}	
	
	/**
	 * Creates a conversation only for users in the friend list; otherwise it returns null unless
	 * one is already cached.
	 */
	public final synchronized Conversation getOrCreateSecureConversation(String otherUsername) {
		
		Conversation convo = this.secureConversations.get(otherUsername);
		if(convo == null && this.getFriend(otherUsername) != null) {
			convo = new Conversation(MyApp.getUsername(), otherUsername, true);
			
			this.secureConversations.put(otherUsername, convo);
			if(this.findHeaderForUser(otherUsername) == null) {
				openSecureFriendHeader(otherUsername);
			}
		}
		
		return convo;
	}

	public final synchronized boolean hasSecureConversation(String buddy) {
		return this.secureConversations.containsKey(buddy);
	}
	
	/**
	 * Drops the cache entry, then deletes the file while holding the object Conversation.lockFor
	 * returns for it. Failures are logged, and the plain header is still removed.
	 */
	public final synchronized void deleteConversation(String buddy) {
		
		this.conversations.remove(buddy);
		
		try {
			File convoSrcFile = FileUtils.getSrcFile(MyApp.getContext(), MyApp.getUsername(), buddy);
			synchronized(Conversation.lockFor(convoSrcFile)) {
				if(convoSrcFile.exists()) {
					convoSrcFile.delete();
				}
			}
		}
		catch(Exception e) {
			Logger.fatal("Error deleting conversation file for " + buddy);
		}

		this.removeDirectHeader(buddy);
	}

	/**
	 * Secure counterpart of deleteConversation, with its own file path from getSecureSrcFile.
	 */
	public final synchronized void deleteSecureConversation(String otherUsername) {
		this.secureConversations.remove(otherUsername);

		try {
			File convoSrcFile = FileUtils.getSecureSrcFile(MyApp.getContext(), MyApp.getUsername(), otherUsername);
			synchronized(Conversation.lockFor(convoSrcFile)) {
				if(convoSrcFile.exists()) {
					convoSrcFile.delete();
				}
			}
		}
		catch(Exception e) {
			Logger.fatal("Error deleting secure conversation file for " + otherUsername);
		}

		removeSecureHeader(otherUsername);
	}

	/**
	 * Clears the cached plain conversation's items and resets only the first non-contact header
	 * with that username. The list is then sorted and saved.
	 */
	public final synchronized void resetConversation(String buddy) {
		Conversation c = this.conversations.get(buddy);
		if(c != null) {
			c.clearItems();
		}
		
		for(ConversationHeader h: this.headers.headers) {
			if(buddy.equals(h.username) && !h.isContact()) {
				h.unreadMsgs = 0;
				h.lastMsg = null;
				h.lastMsgDate = null;
				h.lastMsgType = null;
				h.lastMsgDirection = null;
				break;
			}
		}

		this.headers.sortByDate();
		this.headers.saveAsync(MyApp.getContext());		
	}

	/**
	 * Besides the message fields, this also zeroes the version counters and lastIv on the first
	 * secure header that matches.
	 */
	public final synchronized void resetSecureConversation(String buddy) {
		Conversation c = this.secureConversations.get(buddy);
		if(c != null) {
			c.clearItems();
		}

		for(ConversationHeader h: this.headers.headers) {
			if(buddy.equals(h.username) && h.isContact()) {
				h.unreadMsgs = 0;
				h.lastMsg = null;
				h.lastMsgDate = null;
				h.lastMsgType = null;
				h.lastMsgDirection = null;
				h.lastFromVersion = 0;
				h.lastToVersion = 0;
				h.lastIv = null;
				break;
			}
		}

		this.headers.sortByDate();
		this.headers.saveAsync(MyApp.getContext());
	}

	/**
	 * Clears the items of a cached secure conversation but keeps it in the map. It removes every
	 * contact header for the user and saves only if one was removed.
	 */
	public final synchronized void removeSecureHeaderAny(String buddy) {
		if(this.secureConversations.containsKey(buddy)) {
			Conversation c = this.secureConversations.get(buddy);
			c.clearItems();
		}

		boolean changed = false;
		for(Iterator<ConversationHeader> iter = this.headers.headers.iterator(); iter.hasNext(); ) {
			ConversationHeader header = iter.next();
			if(header.isContact() && header.username.equals(buddy)) {
				changed = true;
				iter.remove();
			}
		}

		if(changed) {
			this.headers.saveAsync(MyApp.getContext());
		}
	}	
}
