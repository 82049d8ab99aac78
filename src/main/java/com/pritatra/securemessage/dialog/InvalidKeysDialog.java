/*
 * Shows a message about invalid keys that the caller supplies as text, with OK to close and a
 * button that opens KeyManagementActivity. The message travels through the arguments as a plain
 * string, so the caller builds the final text and this dialog shows it unchanged.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.keymgmt.KeyManagementActivity;

public class InvalidKeysDialog extends DialogFragment {
	public static final String PREFIX = "com.pritatra.securemessage.c.n";
	/**
	 * Holds the message string itself, not a resource id, so it is passed to setMessage as text.
	 */
	public static final String KEY_MESSAGE = PREFIX + ".message";

	public static InvalidKeysDialog newInstance(String message) {
		Bundle args = new Bundle();
		args.putString(KEY_MESSAGE, message);
		InvalidKeysDialog dialog = new InvalidKeysDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final String message = args.getString(KEY_MESSAGE);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.create();
		b.setTitle(R.string.invalid_keys_title);
		b.setMessage(message);
		b.setPositiveButton(android.R.string.ok,
				new DismissInfoClickListener());
		b.setNeutralButton(R.string.update_keys,
				new UpdateKeyClickListener());
		return b.create();
	}

	private class DismissInfoClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Do nothing. The alert dialog will be dismissed automatically
		}
	}

	private class UpdateKeyClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Uses the host activity as the context for the intent. The dialog closes on its own
			// after the click, while the new activity starts above the host.
			Intent intent = new Intent(getActivity(),
					KeyManagementActivity.class);
			startActivity(intent);
		}
	}
}
