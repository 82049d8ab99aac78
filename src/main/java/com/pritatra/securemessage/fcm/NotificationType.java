package com.pritatra.securemessage.fcm;

import android.util.SparseArray;

/**
 * Lists the notification kinds, each with an integer code, and maps codes back to kinds through a
 * SparseArray that is filled once when the enum class is initialised.
 */
public enum NotificationType {
    NEW_MESSAGE(0), FRIEND_REQUEST(1), FRIEND_AUTHORIZED(2), FRIEND_DELETED(3), INVITATION_PROCESSED(4),
    CONVERSATION_DELETED(5), MESSAGE_DELETED(6), MESSAGE_NOTIFICATION(7), GROUP_CREATED(8),
    GROUP_UPDATED(9), GROUP_PARTICIPANTS_ADDED(10), GROUP_PARTICIPANT_DELETED(11), NEW_GROUP_MESSAGE(12),
    GROUP_MESSAGE_DELETED(13), GROUP_CONVERSATION_DELETED(14), NEW_ENCRYPTION_KEYS(15), NEW_SECURE_MESSAGE(16),
    SECURE_MESSAGE_NOTIFICATION(17), SECURE_MESSAGE_DELETED(18), SECURE_CONVERSATION_DELETED(19), NEW_FRIEND(20),
    BLOCK_NOTICE(21);

    private static SparseArray<NotificationType> codes = new SparseArray<>();

    static {
        // Each code declared here is distinct, so every constant can be found again by its code.
        for (NotificationType type : values()) {
            codes.put(type.code, type);
        }
    }

    private int code;

    NotificationType(int code) {
        this.code = code;
    }

    public static NotificationType fromCode(int code) {
        NotificationType type = codes.get(code);
        // An unknown code, such as 22 or -1, throws instead of returning null.
        if (type == null) throw new IllegalArgumentException("invalid code [" + code + "]");
        return type;
    }
}
