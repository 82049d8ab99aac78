package com.pritatra.securemessage.util;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Static logging facade over android.util.Log with one tag. Callers never hand over the exception,
 * so trace() logs the current stack.
 */
public final class Logger {

	private static final String TAG = "SecureMessage";

	private Logger() {
	}

	public static void verbose(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	public static void verboseFormat(String fmt, Object... args) {
		Log.v(TAG, format(fmt, args));
	}

	public static void debug(String msg, Object... args) {
		Log.d(TAG, format(msg, args));
	}

	public static void debugFormat(String fmt, Object... args) {
		Log.d(TAG, format(fmt, args));
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void infoFormat(String fmt, Object... args) {
		Log.i(TAG, format(fmt, args));
	}

	public static void warn(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void fatal(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void formatMessage(String msg) {
		error(msg);
	}

	public static void trace(String msg) {
		Log.e(TAG, String.valueOf(msg), new Throwable());
	}

	private static String format(String fmt, Object... args) {
		if (fmt == null || args == null || args.length == 0)
			return String.valueOf(fmt);
		try {
			return String.format(Locale.US, fmt, args);
		} catch (IllegalFormatException e) {
			return fmt;
		}
	}
}
