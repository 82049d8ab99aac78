/*
 * Shows a one-button information dialog with the restore-keys title and message. Its OK listener
 * has an empty body, so pressing OK just lets AlertDialog close the dialog.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritatra.securemessage.R;

public class RestoreKeysInfoDialog extends DialogFragment {
	public static final String PREFIX = "com.pritatra.securemessage.c.q";

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.create();
		b.setTitle(R.string.restore_keys);
		b.setMessage(R.string.key_restore_info_msg);
		b.setPositiveButton(android.R.string.ok,
				new DismissInfoClickListener());
		// The framework calls this whenever the dialog is needed, so the title and message are
		// read again from resources each time.
		return b.create();
	}

	private class DismissInfoClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// Do nothing. The alert dialog will be dismissed automatically
		}
	}
}
