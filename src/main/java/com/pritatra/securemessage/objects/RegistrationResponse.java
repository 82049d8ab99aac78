/*
 * Reads the reply to a user-creation request: a required numeric result code, plus an account and
 * public keys that are each optional.
 */
package com.pritatra.securemessage.objects;

import com.pritatra.securemessage.rest.CreateUserResponseCode;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationResponse {

	public CreateUserResponseCode code;
	public Account account;
	public PublicKeys keys;

	/**
	 * Leaves every field null for callers to fill in.
	 */
	public RegistrationResponse() {
	}

	public RegistrationResponse(final JSONObject jsonObject) throws JSONException {
		code = CreateUserResponseCode.valueOf(jsonObject.getInt("code"));
		// optJSONObject returns null when the key is missing or not an object, so account and keys
		// stay null in that case, while a missing code throws JSONException.
		final JSONObject accountJson = jsonObject.optJSONObject("account");
		if (accountJson != null) {
			account = Account.fromJson(accountJson);
		}
		final JSONObject keysJson = jsonObject.optJSONObject("keys");
		if (keysJson != null) {
			keys = PublicKeys.fromJson(keysJson);
		}
	}

	@Override
	public String toString() {
		return "RegistrationResponse{" +
				"code=" + code +
				", account=" + account +
				", keys=" + keys +
				'}';
	}
}
