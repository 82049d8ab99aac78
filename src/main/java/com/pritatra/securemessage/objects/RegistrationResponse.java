package com.pritatra.securemessage.objects;

import com.pritatra.securemessage.rest.CreateUserResponseCode;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationResponse {

	public CreateUserResponseCode code;
	public Account account;
	public PublicKeys keys;

	public RegistrationResponse() {
	}

	public RegistrationResponse(final JSONObject jsonObject) throws JSONException {
		// The code is required; "account" and "keys" are optional and stay null when absent.
		code = CreateUserResponseCode.valueOf(jsonObject.getInt("code"));
		final JSONObject mAccount = jsonObject.optJSONObject("account");
		if (mAccount != null) {
			account = Account.fromJson(mAccount);
		}
		final JSONObject mKeys = jsonObject.optJSONObject("keys");
		if (mKeys != null) {
			keys = PublicKeys.fromJson(mKeys);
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
