/*
 * Invitation states stored as integer codes; the static block fills a SparseArray once so each
 * code maps back to its constant.
 */
package com.pritatra.securemessage.objects;

import android.util.SparseArray;

public enum InvitationStatus {
    OPEN(0), ACCEPTED(1), REJECTED(2), REVOKED(3);

    private static SparseArray<InvitationStatus> statusByCode = new SparseArray<>();
    private int code;

    static {
        InvitationStatus[] statuses = values();
        for (InvitationStatus status : statuses) {
            statusByCode.put(status.code, status);
        }
    }

    InvitationStatus(int code) {
        this.code = code;
    }

    public static int toCode(InvitationStatus status) {
        return status.code;
    }

    /**
     * Returns null for a code with no constant, such as 4.
     */
    public static InvitationStatus fromCode(int code) {
        return statusByCode.get(code);
    }
}
