/*
 * Names numeric result codes and converts both ways: valueOf(RestResponseCode) gives the number
 * and valueOf(int) finds the constant, returning null for an unlisted number such as 25.
 */
package com.pritatra.securemessage.rest;

import android.util.SparseArray;

public enum RestResponseCode
{
	SUCCESS(0),
	UNINITIALIZED(-1),
	FAILURE_GCM_REGISTRATION(-2),
	NETWORK_ERROR(-3),
	FAILURE(1),
	FAILURE_INVALID_CREDENTIALS(2),
	FAILURE_WEBSERVICE_TOKEN_IS_NULL(3),
	FAILURE_INVALID_WEB_SERVICE_TOKEN(4),
	FAILURE_RADIUS_CREDENTIALS_ARE_INVALID(5),
	FAILURE_USER_HAS_ACCESS_TO_ZERO_NODES(6),
	FAILURE_USER_LOCKED_OUT(7),
	FAILURE_USER_ACCOUNT_NOT_VERIFIED(8),
	FAILURE_TOKEN_DOES_NOT_MATCH_ACCOUNT(9),
	FAILURE_UNABLE_TO_UPDATE_DATABASE(10),
	FAILURE_UNABLE_TO_CREATE_ACCOUNT(11),
	FAILURE_PARTIAL_SUCCESS_NO_DIST_CALC_PERFORMED(12),
	FAILURE_INVALID_REQUEST(13),
	FAILURE_NOT_A_VALID_USER(14),
	FAILURE_FRIEND_ALREADY_EXISTS(15),
	FAILURE_FRIEND_ALREADY_BLACKLISTED(16),
	FAIlURE_FRIEND_NOT_ALLOWED(17),
	FAILURE_INVITATION_NO_LONGER_VALID(18),
	FAILURE_INVITATION_ALREADY_ACCEPTED(19),
	FAILURE_APP_OUT_OF_DATE(20),
	FAILURE_IDENTITY_ALREADY_LINKED(21),
	FAILURE_UNABLE_TO_SEND_EMAIL(22),
	FAILURE_UNABLE_TO_SEND_SMS(23),
	FAILURE_INVALID_IDENTITY(24),
	FAILURE_USER_NOT_IN_GROUP(31);

	/**
	 * Filled once when the enum loads; the numbers are distinct, so no put replaces an earlier
	 * entry.
	 */
	private static SparseArray<RestResponseCode> map = new SparseArray<>();
	static {
		for (RestResponseCode errorCode : RestResponseCode.values()) {
			map.put(errorCode.code, errorCode);
		}
	}

	private int code;

	RestResponseCode(int code)
	{
		this.code = code;
	}

	/**
	 * A null argument throws NullPointerException.
	 */
	public static int valueOf(RestResponseCode code)
	{
		return code.code;
	}

	/**
	 * Gives back the constant for any number that valueOf(RestResponseCode) returns, so 31 maps to
	 * FAILURE_USER_NOT_IN_GROUP.
	 */
	public static RestResponseCode valueOf(int code)
	{
		return map.get(code);
	}
}
