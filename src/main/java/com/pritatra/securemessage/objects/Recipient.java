/*
 * A message target that can be a device contact, a friend, or both, which takes its identifiers
 * from whichever one is present.
 */
package com.pritatra.securemessage.objects;

public final class Recipient {

	/**
	 * Neither constructor sets info, so it stays null until assigned, and hasInfo reports whether
	 * it is set.
	 */
	public Invitation info;
	public Contact contact;
	public Friend friend;
	boolean pending;

	public Recipient(final Contact contact, final Friend friend) {
		this.contact = contact;
		this.friend = friend;
		this.pending = false;
	}

	public Recipient(final Friend friend) {
		this.friend = friend;
		this.contact = null;
		this.pending = false;
	}

	/**
	 * The friend comes first: when both are set the friend's username is used, the contact's
	 * lookupKey is used only without a friend, and the result is null when neither is set.
	 */
	public String getUsername() {
		if (friend != null) {
			return friend.username;
		} else if (contact != null) {
			return contact.lookupKey;
		}
		return null;
	}

	/**
	 * Priority is the reverse of getUsername: contact first, then friend.
	 */
	public String getDisplayName() {
		if (contact != null) {
			return contact.displayName;
		} else if (friend != null) {
			return friend.getDisplayName();
		}
		return null;
	}

	public boolean hasInfo() {
		return info != null;
	}
}
