/*
 * Push notification kinds, each tied to a fixed numeric code from 1 to 10 held in the public code
 * field.
 */
package com.pritatra.securemessage.objects;

public enum PushType {
	NEW_MSG(1),
	FRIEND_REQUEST(2),
	FRIEND_AUTHORIZATION(3),
	INVITATION_PROCESSED(4),
	CONVERSATION_DELETED(5),
	GROUP_PARTICIPANTS_ADDED(6),
	GROUP_PARTICIPANT_DELETED(7),
	GROUP_CREATED(8),
	CONVERSATION_DESTROYED(9),
	NEW_FRIEND(10);

	public final int code;

	private PushType(final int code) {
		this.code = code;
	}

}
