/*
 * Summarizes one conversation for a list, either one-to-one (groupId 0) or a group (groupId above
 * 0): the last message preview with its date, type and direction, and an unread count. A header is
 * built from a server JSON object, from a Message2 through updateFrom, or field by field by
 * ConversationHeaders when restoring from file, which is why several fields are package-private.
 * For a secure last message it keeps the Base64 IV, the ciphertext and the key versions of both
 * sides, and decryptHeader later turns these into lastMsg. mergeFrom folds a second header for the
 * same contact into this one.
 */
package com.pritatra.securemessage.objects;

import android.util.Base64;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationHeader {

	/**
	 * Holds the id that came with an insecure message; secureConversationId holds the one from a
	 * secure message, and the JSON constructor fills only one of the two.
	 */
	String     conversationId;
	public MessageDirection     lastMsgDirection;
	public NotificationType     lastMsgType;
	String    displayName;
	public String     groupName;
	public String     lastMsg;
	public String     username;
	public int     groupId;
	public int     unreadMsgs;
	public int     lastMsgTtl;
	public Date    lastMsgDate;
	String    lastCipherMsg;
	String    lastIv;
	String    secureConversationId;
	boolean   lastMessageIsSecure;
	/**
	 * Sender and recipient key versions of the last secure message; decryptHeader uses
	 * lastMsgDirection to decide which of the two is its own.
	 */
	int       lastFromVersion;
	int       lastToVersion;

	public ConversationHeader(final String username, final String displayName) {
		this.username = username;
		this.displayName = displayName;
		this.unreadMsgs = 0;
	}

	public ConversationHeader(final int groupId, final String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.unreadMsgs = 0;
	}

	// only used for saving/restoring from file
	ConversationHeader() {
	}

	public ConversationHeader(final JSONObject object) throws JSONException {
		this.username = object.optString("username", null);
		// A missing display_name falls back to username, which may itself be null.
		this.displayName = object.optString("display_name", username);
		this.groupId = object.optInt("group_id");
		this.groupName = object.optString("group_name", null);
		// getInt throws when num_unread is absent, so the whole header fails to parse.
		this.unreadMsgs = object.getInt("num_unread");
		this.lastMsg = object.optString("last_msg", null);
		this.lastMsgType = NotificationType.fromCode(object.optInt("last_msg_type", 0));
		this.lastMsgDirection = MessageDirection.fromCode(object.optInt("last_msg_direction", 0));
		final long lastMsgMS = object.optLong("last_msg_date", -1);
		// A missing date reads as -1 and zero is also skipped, so in both cases lastMsgDate stays
		// null.
		if(lastMsgMS > 0) {
			this.lastMsgDate = new Date(lastMsgMS);
		}
		
		// The presence of last_cipher_msg alone marks the header secure and routes conversation_id
		// into secureConversationId.
		if(object.has("last_cipher_msg")) {
			secureConversationId = object.optString("conversation_id", null);
			lastCipherMsg = object.optString("last_cipher_msg", null);
			lastFromVersion = object.optInt("last_from_version", 0);
			lastToVersion = object.optInt("last_to_version", 0);
			lastIv = object.optString("last_iv", null);
			lastMessageIsSecure = true;
		} else {
			conversationId = object.optString("conversation_id", null);
			lastMessageIsSecure = false;
		}
	}
	
	/**
	 * Unread counts add up, e.g. 2 and 3 give 5; the conversation ids are merged whatever the
	 * dates, while the last-message fields are taken from that only when its date is strictly
	 * later, so equal dates keep this header's preview.
	 */
	public void mergeFrom(final ConversationHeader that) {
		// add the other header's unread messages to the unread msg count
		this.unreadMsgs += that.unreadMsgs;

		// if we're now getting a secure message, update secure conversation id
		// if we're now getting an insecure message, update the old secure conversation id 
		if(that.lastMessageIsSecure) {
			this.secureConversationId = that.secureConversationId;
		} else {
			if(this.lastMessageIsSecure) {
				this.secureConversationId = this.conversationId;
			}
			this.conversationId = that.conversationId;
		}

		// if the other header is newer, use the info from it
		if(that.lastMsgDate != null && (this.lastMsgDate == null || that.lastMsgDate.after(this.lastMsgDate))) {
			this.lastMsg = that.lastMsg;
			this.lastMsgType = that.lastMsgType;
			this.lastMsgDirection = that.lastMsgDirection;
			this.lastMsgDate = that.lastMsgDate;
			this.lastCipherMsg = that.lastCipherMsg;
			this.lastFromVersion = that.lastFromVersion;
			this.lastToVersion = that.lastToVersion;
			this.lastIv = that.lastIv;
			this.lastMessageIsSecure = that.lastMessageIsSecure;
		}
	}

	/**
	 * A null message empties the preview; otherwise every last-message field, including
	 * lastMsgTtl, is copied from msg.
	 */
	public void updateFrom(Message2 msg) {
		if(msg == null) {
			clearLastMessage();
			return;
		}
		
		this.lastMsg = msg.text;
		this.lastMsgDate = msg.timestamp;
		this.lastMsgType = msg.type;
		this.lastMsgDirection = msg.direction;
		this.lastMsgTtl = msg.ttl;
		this.lastCipherMsg = msg.encryptedText;
		this.lastFromVersion = msg.fromVersion;
		this.lastToVersion = msg.toVersion;
		this.lastIv = msg.iv;
		this.lastMessageIsSecure = msg.secure;
		
		// In a group, username and display name follow the sender of the latest message, with the
		// name looked up through the app's friend data.
		if(isGroup()) {
			this.username = msg.srcUsername;
			this.displayName = MyApp.getFriendData().getDisplayName(username);
		}
	}
	
	public boolean isContact() {
		// True only for a one-to-one header whose username has a stored key chain.
		return groupId == 0 && MyApp.getFriendKeys().hasKeyChain(username);
	}

	public String getDisplayName() {
		// An empty display name counts as missing, so username is shown instead.
		return((displayName != null) && (!displayName.isEmpty()) ? displayName : username);
	}

	public void incrementUnread(){
		this.unreadMsgs++;
	}

	public boolean isGroup() {
		return groupId > 0;
	}
	
	public void clearLastMessage() {
		this.lastMsg = null;
		this.lastMsgDate = null;
		this.lastMsgType = null;
		this.lastMsgDirection = null;
		this.lastMsgTtl = 0;
		this.lastCipherMsg = null;
		this.lastFromVersion = 0;
		this.lastToVersion = 0;
		this.lastIv = null;
		
		// if this is a group, also remove the user that sent this message 
		if(isGroup()) {
			this.username = null;
			this.displayName = null;
		}
	}

	/**
	 * Returns true when there is nothing to do (insecure, or lastMsg already set) and false on any
	 * failure, exceptions included, leaving lastMsg null so a later call can try again.
	 */
	public boolean decryptHeader() {
		try {
			if(!lastMessageIsSecure || lastMsg != null) {
				return true;
			}

			if((lastCipherMsg == null) || lastCipherMsg.isEmpty()) {
				Logger.fatal("No last cipher message, nothing to decrypt");
				return false;
			}

			final AccountKeyChain accountKeys = MyApp.getAccountKeys();
			if(!MyApp.isKeyVersionCurrent() || accountKeys.keys.isEmpty()) {
				Logger.fatal("Invalid account keys, not decrypting secure convo header");
				return false;
			}
			
			// For a group this looks up the keys of the last sender, since updateFrom stores that
			// sender in username.
			final PublicKeyChain friendKeys = MyApp.getFriendKeys().getKeyChain(username);
			if(friendKeys == null) {
				Logger.fatal("Error decrypting convo header for " + (isGroup() ? groupName : username));
				return false;
			}

			// For an incoming message the friend was the sender, so my version is the recipient
			// one; e.g. INCOMING with from 3 and to 5 gives mine 5 and the friend's 3, and any
			// other direction swaps them.
			final int myVersion = (lastMsgDirection == MessageDirection.INCOMING) ? lastToVersion : lastFromVersion;
			final int friendVersion = (lastMsgDirection == MessageDirection.INCOMING) ? lastFromVersion : lastToVersion;

			if(!accountKeys.hasVersion(myVersion) || !friendKeys.hasVersion(friendVersion)) {
				Logger.verboseFormat("Don't have correct key version(s): mine[%d], %s[%d]", myVersion, username, friendVersion);
				return false;
			}

			// The secret comes from my ECDH private key of myVersion and the friend's ECDH public
			// key of friendVersion, so both must be the versions used when the message was
			// encrypted.
			final byte[] sharedSecret = MessageCrypto.deriveSharedSecret(accountKeys.getKey(myVersion).ecdhKeys.getPrivate(), friendKeys.getKey(friendVersion).ecdhPublicKey);
			final byte[] iv = Base64.decode(lastIv, Base64.DEFAULT);
			
			if((sharedSecret == null) || (iv == null)) {
				Logger.verboseFormat("Error deriving shared secret/iv: sharedSecret[%s], iv[%s]",
					(sharedSecret == null) ? "null" : "" + sharedSecret.length, 
					(iv == null) ? "null" : "" + iv.length);
			}

			final byte[] plain = MessageCrypto.decryptWithSharedSecret(sharedSecret, iv, lastCipherMsg);
			if(plain == null) {
				Logger.fatal("Error decrypting convo header [" + (isGroup() ? groupName : username) + "]");
				return false;
			}
			
			// Decodes the plaintext bytes with the platform default charset.
			lastMsg = new String(plain);
			return true;
		} catch(Exception e) {
			Logger.trace("Error decrypting convo header [" + (isGroup() ? groupName : username) + "]");
			return false;
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ConversationHeader{");
		sb.append("mConversationId='").append(conversationId).append('\'');
		sb.append(", mUsername='").append(username).append('\'');
		sb.append(", mDisplayName='").append(displayName).append('\'');
		sb.append(", mGroupId=").append(groupId);
		sb.append(", mGroupName='").append(groupName).append('\'');
		sb.append(", mUnreadMsgs=").append(unreadMsgs);
		sb.append(", mLastMsg='").append(lastMsg).append('\'');
		sb.append(", mLastMsgDate=").append(lastMsgDate);
		sb.append(", mLastMsgType=").append(lastMsgType);
		sb.append(", mLastMsgDirection=").append(lastMsgDirection);
		sb.append(", mLastMsgTtl=").append(lastMsgTtl);
		sb.append(", mLastMessageIsSecure=").append(lastMessageIsSecure);
		sb.append(", mLastCipherMsg='").append(lastCipherMsg).append('\'');
		sb.append(", mLastFromVersion=").append(lastFromVersion);
		sb.append(", mLastToVersion=").append(lastToVersion);
		sb.append(", mLastIV='").append(lastIv).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
