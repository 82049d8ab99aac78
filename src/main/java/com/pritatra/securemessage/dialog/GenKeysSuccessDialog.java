/*
 * Reports successful key generation with the key version and offers to open the key backup screen.
 * newInstance stores the version, and onCreateDialog refuses zero or negative values before
 * putting it into the message. The backup button opens BackupKeysActivity only when the current
 * session and the stored keys agree. OK only closes the dialog.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.keymgmt.BackupKeysActivity;

public class GenKeysSuccessDialog extends DialogFragment {
	public static final String PREFIX = "com.pritatra.securemessage.c.s";
	public static final String KEY_VERSION = PREFIX + ".version";

	public static GenKeysSuccessDialog newInstance(int version) {
		Bundle args = new Bundle();
		args.putInt(KEY_VERSION, version);
		GenKeysSuccessDialog dialog = new GenKeysSuccessDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The default of 0 means a missing argument counts as invalid and throws, just like an
		// explicit 0.
		final int version = args.getInt(KEY_VERSION, 0);
		if (version <= 0) {
			throw new IllegalArgumentException(
					"Invalid version [" + version + "]");
		}
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.create();
		b.setTitle(R.string.gen_keys_success_title);
		b.setMessage(getString(R.string.gen_keys_success_msg, version));
		b.setNeutralButton(R.string.gen_keys_success_backup,
				new BackupKeysListener());
		b.setPositiveButton(android.R.string.ok,
				new DismissInfoClickListener());
		return b.create();
	}

	private class BackupKeysListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// The check uses the current session and account keys, not the version argument. For
			// example, server version 3 with 3 keys opens the activity; 3 with 2 keys, or 0 with 0
			// keys, shows the invalid_keys toast.
			int version = MyApp.getSession().serverKeyVersion;
			int numKeys = MyApp.getAccountKeys().getKeyCount();
			if (version == numKeys && numKeys > 0) {
				Intent intent = new Intent(getActivity(),
						BackupKeysActivity.class);
				startActivity(intent);
			} else {
				MyApp.showToastResource(R.string.invalid_keys);
			}
		}
	}

	private class DismissInfoClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// Do nothing. The alert dialog will be dismissed automatically
		}
	}
}
