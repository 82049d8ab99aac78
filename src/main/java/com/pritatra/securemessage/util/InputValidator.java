package com.pritatra.securemessage.util;

public final class InputValidator {

	/**
	 * Inclusive bounds of a password's length.
	 */
	public static final int MIN_PASSWORD_LENGTH = 8;
	public static final int MAX_PASSWORD_LENGTH = 64;

	private InputValidator() {
	}

	public static boolean isValidLength(String password) {
		return password != null && password.length() >= MIN_PASSWORD_LENGTH && password.length() <= MAX_PASSWORD_LENGTH;
	}
}
