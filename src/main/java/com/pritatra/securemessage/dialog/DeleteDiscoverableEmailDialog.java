/*
 * Asks the user to confirm removing a discoverable email identity. newInstance stores the identity
 * in the fragment's arguments, and onCreateDialog reads it back so the dialog can be rebuilt when
 * recreated. Confirming passes the same identity to a RemoveIdentityFragment, which is found by
 * its tag or added if missing. Cancel only closes the dialog.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.RemoveIdentityFragment;
import com.pritatra.securemessage.objects.DiscoverableIdentity;

public class DeleteDiscoverableEmailDialog extends DialogFragment {
	public static final String PREFIX = "com.pritatra.securemessage.c.v";
	/**
	 * The same key is used to write the identity in newInstance and to read it in onCreateDialog,
	 * so both must stay in step.
	 */
	public static final String KEY_IDENTITY = PREFIX + ".identity";

	public static DeleteDiscoverableEmailDialog newInstance(DiscoverableIdentity identity) {
		Bundle args = new Bundle();
		args.putParcelable(KEY_IDENTITY, identity);
		DeleteDiscoverableEmailDialog dialog = new DeleteDiscoverableEmailDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The dialog must be created through newInstance; without arguments getArguments returns
		// null and this line throws.
		final DiscoverableIdentity identity = args.getParcelable(KEY_IDENTITY);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.create();
		b.setTitle(R.string.pref_auto_discovery_delete_email);
		b.setMessage(getResources().getString(
				R.string.pref_auto_discovery_delete_msg,
				identity.identity));
		b.setPositiveButton(R.string.button_pr_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						FragmentManager fm = getFragmentManager();
						RemoveIdentityFragment fragment;
						// The fragment is looked up by tag first so that a later confirm reuses it
						// instead of adding a second one. Commit only schedules the transaction,
						// so removeIdentity may run on a fragment that is not attached yet.
						fragment = (RemoveIdentityFragment) fm.findFragmentByTag(
								RemoveIdentityFragment.TAG);
						if (fragment == null) {
							fragment = new RemoveIdentityFragment();
							fm.beginTransaction().add(fragment, RemoveIdentityFragment.TAG)
									.commit();
						}
						fragment.removeIdentity(identity);
						dialog.dismiss();
					}
				});
		b.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
		return b.create();
	}
}
