/*
 * Maps a message direction to an integer code and back; fromCode returns null for any code other
 * than 0 or 1.
 */
package com.pritatra.securemessage.objects;

import android.util.SparseArray;

public enum  MessageDirection {
    OUTGOING(0), INCOMING(1);

    private static SparseArray<MessageDirection> byCode = new SparseArray<>();
    final int code;

    private MessageDirection(int code) {
        this.code = code;
    }

    public static MessageDirection fromCode(int code) {
        return byCode.get(code);
    }

    static {
        MessageDirection[] directions = values();
        for (MessageDirection direction : directions) {
            byCode.put(direction.code, direction);
        }
    }
}
