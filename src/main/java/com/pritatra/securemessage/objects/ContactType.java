/*
 * Lists contact kinds with integer codes and maps a code back to its constant through a table
 * filled once when the enum loads.
 */
package com.pritatra.securemessage.objects;

import android.util.SparseArray;

public enum ContactType {
	UNKNOWN(-1),
	EMAIL(0),
	PHONE(1)

	;

	public final int code;

	ContactType(final int code) {
		this.code = code;
	}

	private static SparseArray<ContactType> byValue = new SparseArray<ContactType>();

	static {
		for(final ContactType item : values()) {
			byValue.put(item.code, item);
		}
	}

	/**
	 * An unlisted code, such as 7, yields null rather than UNKNOWN.
	 */
	public static ContactType fromCode(final int value) {
		return byValue.get(value);
	}


}
