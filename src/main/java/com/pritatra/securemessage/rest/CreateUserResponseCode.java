/*
 * Names the numeric results of account creation; a SparseArray filled from values() when the enum
 * loads lets valueOf(int) turn a number back into its constant, or null for an unlisted number
 * such as 3.
 */
package com.pritatra.securemessage.rest;

import android.util.SparseArray;

public enum CreateUserResponseCode
{
	UNINIT(-1),
	CREATE_USER_SUCCESS(0),
	INVALID_USERNAME(1),
	INVALID_PASSWORD(2),
	INVALID_EMAIL(5),
	DUPLICATE_USERNAME(6),
	DUPLICATE_EMAIL(7),
	USER_REJECTED(8),
	NOLAB_EMAIL(13),
	TOTAL_SUCCESS(14),
	DUPLICATE_HARDWARE_ID(19);

	private static SparseArray<CreateUserResponseCode> map = new SparseArray<>();
	static {
		for (CreateUserResponseCode code : CreateUserResponseCode.values()) {
			map.put(code.code, code);
		}
	}

	private int code;
	CreateUserResponseCode(int code)
	{
		this.code = code;
	}

	public static CreateUserResponseCode valueOf(int code)
	{
		return map.get(code);
	}
}
