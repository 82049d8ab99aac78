/*
 * Represents a single conversation message and moves it between three forms: the server's JSON,
 * the stored JSON that toJson writes, and a row in the conversation list. fromJson and toJson
 * share one set of keys, so stored messages round-trip; the exception is the decrypted text of
 * secure messages, which is dropped and later recovered by decrypt. A secure message derives an
 * ECDH shared secret from the user's key chain and the friend's public chain, at the versions the
 * message records, and caches it in the instance. The same secret and IV also decrypt secure
 * thumbnails. mergeFrom and update fold later server state into the local copy, and the
 * ConversationItem methods draw the row and route menu actions to a ConversationHandler.
 */
package com.pritatra.securemessage.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.cache.CacheManager;
import com.pritatra.securemessage.conversation.ConversationAdapter;
import com.pritatra.securemessage.conversation.ConversationHandler;
import com.pritatra.securemessage.imagecache.ImageLoader2;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.ImageUtils;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of a conversation (plain, secure or group), as sent by the server and kept in the
 * conversation files.
 */
public final class Message2 implements ConversationItem {

	/**
	 * The constants are declared in progress order; mergeFrom compares ordinals, so a status never
	 * moves back to an earlier one.
	 */
	public enum Status {
		PENDING, SENT, FAILED_TO_SEND, DELIVERED, READ
	}

	/**
	 * 0 until the server assigns an id; while it is 0, destroy, save and thumbnails are not
	 * offered.
	 */
	public int serverId;
	public long localId;
	/**
	 * A positive value makes this a group message.
	 */
	public int groupId;
	public String srcUsername;
	public String dstUsername;
	public boolean secure;
	public MessageDirection direction;
	public NotificationType type = NotificationType.MESSAGE;
	public String targetId;
	/** Plain text; for a secure message the decrypted text (null until decrypted). */
	public String text;
	/** Base64 ciphertext of a secure message. */
	public String encryptedText;
	/** Base64 IV of a secure message. */
	public String iv;
	/**
	 * Key versions of the sender (from) and the recipient (to) used for the shared secret; on an
	 * outgoing message, 0 and 0 mean none has been chosen yet.
	 */
	public int fromVersion;
	public int toVersion;
	public int ttl;
	public Date timestamp = new Date();
	public Date deliveredAt;
	public Date readAt;
	public boolean read;
	public boolean hidden;
	public boolean deleted;
	public Status status = Status.PENDING;
	public String fileName;
	public long fileSize;
	public Uri attachmentUri;
	public String testAction;
	public Message2 destroyedMessage;

	/**
	 * Cached result of getSecretKey. It is transient and absent from toJson, so it is derived
	 * again after loading.
	 */
	private transient byte[] sharedSecret;

	public Message2() {
	}

	/**
	 * Reads a message as the server sends it, and as toJson writes it.
	 */
	public static Message2 fromJson(JSONObject json) throws JSONException {
		final Message2 m = new Message2();
		// Every key is optional, and each missing one falls back to a default.
		m.serverId = json.optInt("id", 0);
		m.localId = json.optLong("local_id", 0);
		m.srcUsername = json.optString("src_username", null);
		m.dstUsername = json.optString("dst_username", null);
		m.groupId = json.optInt("group_id", 0);
		final NotificationType type = NotificationType.fromCode(json.optInt("type", NotificationType.MESSAGE.code));
		// A code that fromCode does not recognise comes back null and becomes UNKNOWN.
		m.type = type == null ? NotificationType.UNKNOWN : type;
		m.targetId = json.optString("target_id", null);
		m.ttl = json.optInt("ttl", 0);
		m.iv = json.optString("iv", null);
		// Without an explicit secure flag, the presence of an IV decides. Example: a JSON object
		// with iv and msg but no secure key is read as secure, and msg goes to encryptedText.
		m.secure = json.optBoolean("secure", m.iv != null);
		if (m.secure) {
			m.encryptedText = json.optString("msg", null);
			m.fromVersion = json.optInt("from_version", 0);
			m.toVersion = json.optInt("to_version", 0);
		} else {
			m.text = json.optString("msg", null);
		}
		final long time = json.optLong("timestamp", 0);
		// A missing or zero timestamp falls back to the time of parsing.
		m.timestamp = time > 0 ? new Date(time) : new Date();
		m.fileName = json.optString("file_name", null);
		m.fileSize = json.optLong("file_size", 0);
		final long delivered = json.optLong("date_delivered", 0);
		m.deliveredAt = delivered > 0 ? new Date(delivered) : null;
		final long readTime = json.optLong("date_read", 0);
		m.readAt = readTime > 0 ? new Date(readTime) : null;
		m.read = json.optBoolean("read", m.readAt != null);
		m.hidden = json.optBoolean("hidden", false);
		m.deleted = json.optBoolean("deleted", false);
		final String uri = json.optString("attachment_uri", null);
		m.attachmentUri = uri == null ? null : Uri.parse(uri);
		// A stored status wins. Otherwise the status is inferred from the dates; for example, a
		// read date gives READ even without a delivered date. An unknown status name makes valueOf
		// throw.
		if (json.has("status")) {
			m.status = Status.valueOf(json.getString("status"));
		} else {
			m.status = m.readAt != null ? Status.READ : (m.deliveredAt != null ? Status.DELIVERED : Status.SENT);
		}
		final String me = MyApp.isLoggedIn() ? MyApp.getUsername() : null;
		// Direction is not stored; it is worked out from the logged-in user at parse time. With no
		// user logged in, every message is INCOMING.
		m.direction = (me != null && me.equals(m.srcUsername)) ? MessageDirection.OUTGOING : MessageDirection.INCOMING;
		return m;
	}

	/**
	 * The server's keys plus the local state. The decrypted text of a secure message is not
	 * written; decrypt() restores it after loading.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("id", serverId);
		json.put("local_id", localId);
		json.put("src_username", srcUsername);
		json.put("dst_username", dstUsername);
		json.put("group_id", groupId);
		json.put("type", type.code);
		json.put("target_id", targetId);
		json.put("ttl", ttl);
		json.put("secure", secure);
		if (secure) {
			json.put("msg", encryptedText);
			json.put("iv", iv);
			json.put("from_version", fromVersion);
			json.put("to_version", toVersion);
		} else {
			json.put("msg", text);
		}
		json.put("timestamp", timestamp.getTime());
		json.put("file_name", fileName);
		json.put("file_size", fileSize);
		// Missing dates are left out instead of being written as 0; fromJson reads an absent date
		// back as null.
		if (deliveredAt != null)
			json.put("date_delivered", deliveredAt.getTime());
		if (readAt != null)
			json.put("date_read", readAt.getTime());
		json.put("read", read);
		json.put("hidden", hidden);
		json.put("deleted", deleted);
		if (attachmentUri != null)
			json.put("attachment_uri", attachmentUri.toString());
		// Status is written by name, so renaming an enum constant would stop stored messages with
		// that status from loading.
		json.put("status", status.name());
		return json;
	}

	/**
	 * The message is stored now: it gets a fresh timestamp.
	 */
	public void prepare() {
		timestamp = new Date();
	}

	public boolean isGroupMessage() {
		return groupId > 0;
	}

	/**
	 * Takes the newer server state of the same message; keeps the local id and decrypted text.
	 */
	public void mergeFrom(Message2 other) {
		// Status only moves forward by ordinal. Example: a local DELIVERED stays DELIVERED against
		// a server SENT, and becomes READ against a server READ.
		if (other.status != null && other.status.ordinal() > status.ordinal())
			status = other.status;
		if (other.deliveredAt != null)
			deliveredAt = other.deliveredAt;
		if (other.readAt != null)
			readAt = other.readAt;
		// Once read, always read, because the flag is OR-ed in.
		read |= other.read;
		if (other.fileSize > 0)
			fileSize = other.fileSize;
	}

	/**
	 * Copies the server's copy of a just-sent message into this pending one.
	 */
	public void update(Message2 sent) {
		serverId = sent.serverId;
		timestamp = sent.timestamp;
		if (sent.fileName != null)
			fileName = sent.fileName;
		// fileSize is copied even when it is 0, while fileName is kept when the server sent none.
		fileSize = sent.fileSize;
		if (sent.secure) {
			fromVersion = sent.fromVersion;
			toVersion = sent.toVersion;
			iv = sent.iv;
			encryptedText = sent.encryptedText;
		}
		// status becomes SENT whatever it was before.
		status = Status.SENT;
	}

	private String getFriend() {
		// The friend is the sender of an incoming message and the recipient of an outgoing one.
		return direction == MessageDirection.INCOMING ? srcUsername : dstUsername;
	}

	/**
	 * The shared secret of this secure message: our ECDH private key with the friend's public
	 * key, at the versions the message names. A new outgoing message takes the latest versions.
	 */
	public byte[] getSecretKey() {
		// The cached secret is returned without checking whether the versions have changed since;
		// decrypt clears the cache first.
		if (sharedSecret != null)
			return sharedSecret;
		final AccountKeyChain myKeys = MyApp.getAccountKeys();
		final PublicKeyChain friendKeys = MyApp.getFriendKeys().getKeyChain(getFriend());
		if (myKeys == null || friendKeys == null) {
			Logger.fatal("No keys for secure message with " + getFriend());
			return null;
		}
		final boolean incoming = direction == MessageDirection.INCOMING;
		// Only an outgoing message with both versions unset picks the latest ones. It writes them
		// into its fields, so later calls and toJson keep the same versions.
		if (!incoming && fromVersion == 0 && toVersion == 0) {
			fromVersion = myKeys.getLatestVersion();
			toVersion = friendKeys.getLatestVersion();
		}
		// Example: an incoming message with from 3 and to 5 uses my version 5 and the friend's
		// version 3; an outgoing one with the same fields uses my version 3 and the friend's
		// version 5.
		final int myVersion = incoming ? toVersion : fromVersion;
		final int friendVersion = incoming ? fromVersion : toVersion;
		// If either side lacks the needed version, null is returned and nothing is cached, so a
		// later call tries again.
		if (!myKeys.hasVersion(myVersion) || !friendKeys.hasVersion(friendVersion)) {
			Logger.verboseFormat("Don't have correct key version(s): mine[%d], %s[%d]", myVersion, getFriend(), friendVersion);
			return null;
		}
		sharedSecret = MessageCrypto.deriveSharedSecret(myKeys.getKey(myVersion).ecdhKeys.getPrivate(),
				friendKeys.getKey(friendVersion).ecdhPublicKey);
		return sharedSecret;
	}

	/**
	 * The IV of this secure message; a new message gets a random one.
	 */
	public byte[] getIv() {
		// A new message gets random bytes from MessageCrypto, stored as unwrapped Base64 so that
		// toJson saves the same IV.
		if (iv == null)
			iv = Base64.encodeToString(MessageCrypto.randomBytes(), Base64.NO_WRAP);
		return Base64.decode(iv, Base64.DEFAULT);
	}

	/**
	 * Decrypts encryptedText into text; leaves text null when keys are missing or it fails.
	 */
	public void decrypt() {
		try {
			if (!secure || encryptedText == null || iv == null)
				return;
			// Clearing the cache forces a fresh derivation, so any change in versions or keys
			// since the last call is picked up.
			sharedSecret = null;
			final byte[] secret = getSecretKey();
			if (secret == null)
				return;
			final byte[] plain = MessageCrypto.decryptWithSharedSecret(secret, Base64.decode(iv, Base64.DEFAULT), encryptedText);
			// A null result leaves text as it was; any exception is logged and swallowed.
			if (plain != null)
				text = new String(plain);
		} catch (Exception e) {
			Logger.trace("Error decrypting message " + serverId);
		}
	}

	/**
	 * URL of this message's attachment (also its key in the file cache).
	 */
	public String getAttachmentUrl() {
		// Secure and plain attachments use different endpoints, both keyed by serverId; the host
		// comes from a string resource.
		return MyApp.getContext().getString(R.string.web_services_host) + (secure ? "/api/securemessageattachment" : "/api/messageattachment") + "?msgId=" + serverId;
	}

	public String getThumbnailUrl() {
		return getAttachmentUrl() + "&thumbnail=true";
	}

	/**
	 * The memory-cache key the image loaders use for this message's thumbnail.
	 */
	public String getBitmapCacheKey() {
		// Combines the maximum width (half the smaller display side), height 0 and the
		// CENTER_INSIDE ordinal with the thumbnail URL; getView passes the same size and scale
		// type to the loaders.
		return "#W" + ImageUtils.getHalfDisplayMinSize(MyApp.getContext()) + "#H0#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal() + getThumbnailUrl();
	}

	private boolean hasPicture() {
		// Image names and video names both count as having a picture.
		return FileUtils.isImageName(fileName) || FileUtils.isVideoName(fileName);
	}

	//-------------- ConversationItem --------------

	@Override
	public int getViewType() {
		return 0;
	}

	@Override
	public View getView(Context context, ConversationAdapter adapter, int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled view is reused only when it has the message_row id; any other view is
		// replaced by a fresh inflation.
		if (v == null || v.getId() != R.id.message_row) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.conversation_row_message, parent, false);
		}
		final boolean outgoing = direction == MessageDirection.OUTGOING;
		((LinearLayout) v).setGravity(outgoing ? Gravity.END : Gravity.START);

		TextView sender = v.findViewById(R.id.message_sender);
		// The sender line appears only on incoming group messages.
		sender.setVisibility(isGroupMessage() && !outgoing ? View.VISIBLE : View.GONE);
		sender.setText(isGroupMessage() ? MyApp.getFriendData().getDisplayName(srcUsername) : null);

		TextView body = v.findViewById(R.id.message_text);
		String event = getEventText(context, type, outgoing, srcUsername, text);
		// Order of choice: the group event text, then a placeholder for a secure message not yet
		// decrypted, then the file name when there is no text, then the text itself.
		body.setText(event != null ? event : text == null && secure ? context.getString(R.string.encrypted_msg_placeholder)
				: text == null || text.isEmpty() ? fileName : text);

		final ImageView image = v.findViewById(R.id.message_image);
		// Cleared first because rows are recycled; otherwise an earlier message's picture could
		// stay visible.
		image.setImageBitmap(null);
		image.setVisibility(View.GONE);
		// Thumbnails load only once the server has assigned an id, because the URL is built from
		// it.
		if (hasPicture() && serverId > 0) {
			final String url = getThumbnailUrl();
			image.setVisibility(View.VISIBLE);
			// The URL tag lets the async callbacks check that the view still shows this message
			// before they set the bitmap.
			image.setTag(url);
			CacheManager cache = CacheManager.getInstance();
			Bitmap bitmap = cache.getBitmapCache().getBitmap(getBitmapCacheKey());
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			} else {
				int size = ImageUtils.getHalfDisplayMinSize(context);
				// Secure thumbnails go through ImageLoader2, which is given the shared secret and
				// the IV; plain thumbnails go through the Volley ImageLoader.
				if (secure) {
					cache.getSecureImageLoader().get(url, new ImageLoader2.ImageListener() {
						@Override
						public void onResponse(ImageLoader2.ImageContainer container, boolean isImmediate) {
							if (container.bitmap != null && url.equals(image.getTag()))
								image.setImageBitmap(container.bitmap);
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							Logger.error("Error loading thumbnail: " + error.getMessage());
						}
					}, getSecretKey(), getIv(), size, ImageView.ScaleType.CENTER_INSIDE);
				} else {
					cache.getImageLoader().get(url, new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
							if (container.getBitmap() != null && url.equals(image.getTag()))
								image.setImageBitmap(container.getBitmap());
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							Logger.error("Error loading thumbnail: " + error.getMessage());
						}
					}, size, 0, ImageView.ScaleType.CENTER_INSIDE);
				}
			}
		}

		TextView info = v.findViewById(R.id.message_info);
		// Today's messages show only the time; older ones show both date and time.
		DateFormat format = DateUtils.isToday(timestamp.getTime())
				? DateFormat.getTimeInstance(DateFormat.SHORT)
				: DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		String when = format.format(timestamp);
		// Outgoing rows that are not events add the status text from getStatusText after the time.
		info.setText(outgoing && event == null ? when + " " + context.getString(getStatusText()) : when);
		return v;
	}

	/** A group event in words, with the sender's display name or "You" for the user's own; null for a message. */
	public static String getEventText(Context context, NotificationType type, boolean outgoing, String username, String text) {
		// For an outgoing message, the localised "you" string itself is passed to getDisplayName.
		String sender = MyApp.getFriendData().getDisplayName(outgoing ? context.getString(R.string.you) : username);
		switch (type) {
			case GROUP_CREATED: return context.getString(R.string.event_group_created, sender, text);
			case GROUP_UPDATED: return context.getString(R.string.event_group_updated, sender, text);
			case GROUP_PARTICIPANT_ADDED: return context.getString(R.string.event_group_participant_added, sender, text);
			// The participant-removed event and the conversation-destroyed event take no text
			// argument.
			case GROUP_PARTICIPANT_DELETED: return context.getString(R.string.event_group_participant_deleted, sender);
			case CONVERSATION_DESTROYED: return context.getString(R.string.event_group_convo_destroyed, sender);
			default: return null;
		}
	}

	private int getStatusText() {
		switch (status) {
			case FAILED_TO_SEND: return R.string.message_status_failed;
			case DELIVERED: return R.string.message_status_delivered;
			case READ: return R.string.message_status_read;
			case SENT: return R.string.message_status_sent;
			// PENDING, and any status not listed above, shows the sending text.
			default: return R.string.sending;
		}
	}

	@Override
	public void createContextMenu(ContextMenu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.conversation_message_menu, menu);
		// Destroy needs a server id and is not offered on group messages; save needs a server id
		// and a file name.
		menu.findItem(R.id.action_message_destroy).setVisible(serverId > 0 && !isGroupMessage());
		menu.findItem(R.id.action_message_save).setVisible(serverId > 0 && fileName != null);
		menu.findItem(R.id.action_message_retry).setVisible(status == Status.FAILED_TO_SEND);
	}

	@Override
	public void bindView(final ConversationHandler handler, View view) {
		// Tapping the image saves the attachment through the handler, just as the save menu item
		// does.
		view.findViewById(R.id.message_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.onSaveAttachment(Message2.this);
			}
		});
	}

	@Override
	public boolean isClickable() {
		return true;
	}

	@Override
	public boolean handleContextItem(ConversationHandler handler, MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == R.id.action_message_delete) {
			handler.onDeleteMessage(this);
		} else if (id == R.id.action_message_destroy) {
			handler.onDestroyMessage(this);
		} else if (id == R.id.action_message_save) {
			handler.onSaveAttachment(this);
		} else if (id == R.id.action_message_retry) {
			handler.onRetrySend(this);
		} else {
			// Unrecognised items return false, so other code can handle them.
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Message2{serverId=" + serverId + ", localId=" + localId + ", src=" + srcUsername + ", dst=" + dstUsername
				+ ", groupId=" + groupId + ", secure=" + secure + ", type=" + type + ", status=" + status + "}";
	}
}
