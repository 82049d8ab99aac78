/*
 * Two message read states with numeric codes; fromCode looks a code up in a SparseArray built when
 * the enum loads and returns null for any other code.
 */
package com.pritatra.securemessage.objects;

import android.util.SparseArray;

public enum ReadState {
	RECEIVED(0),
	READ(1);

	public final int code;

	private ReadState(final int code) {
		this.code = code;
	}

	private static SparseArray<ReadState> codeMap = new SparseArray<>();
	static {
		for (final ReadState type : ReadState.values()) {
			codeMap.put(type.code, type);
		}
	}

	public static ReadState fromCode(final int code) {
		return codeMap.get(code);
	}
}
