/*
 * Maps numeric notification codes to enum constants through a SparseArray that is filled once when
 * the enum loads.
 */
package com.pritatra.securemessage.objects;

import android.util.SparseArray;

public enum NotificationType {
	UNKNOWN(-1),
	MESSAGE(0),
	MESSAGE_DESTROYED(1),
	CONVERSATION_DESTROYED(2),
	GROUP_CREATED(3),
	GROUP_UPDATED(4),
	GROUP_PARTICIPANT_ADDED(5),
	GROUP_PARTICIPANT_DELETED(6);

	final int code;

	private NotificationType(final int code) {
		this.code = code;
	}

	private static SparseArray<NotificationType> codeMap = new SparseArray<>();
	static {
		for (final NotificationType type : NotificationType.values()) {
			codeMap.put(type.code, type);
		}
	}

	/**
	 * A code with no constant, such as 7, returns null rather than UNKNOWN; UNKNOWN comes back
	 * only for -1.
	 */
	public static NotificationType fromCode(final int code) {
		return codeMap.get(code);
	}
}
