/*
 * Presents an incoming friend request and lets the user accept it, deny it or leave it for later.
 * The serialized key is the only argument. The Invitation helpers parse a label from it for the
 * message and a username for the accept checks. Accept and deny each pass the key to their own
 * fragment, found by tag or added if missing. The not-now button only closes the dialog.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.AcceptInvitationFragment;
import com.pritatra.securemessage.fragments.RejectInvitationFragment;
import com.pritatra.securemessage.objects.Invitation;

public class FriendRequestDialog extends DialogFragment {
	public static final String PREFIX = "com.pritatra.securemessage.c.m";
	public static final String KEY_FRIEND_KEY = PREFIX + ".key";

	public static FriendRequestDialog newInstance(String serializedKey) {
		Bundle args = new Bundle();
		args.putString(KEY_FRIEND_KEY, serializedKey);
		FriendRequestDialog dialog = new FriendRequestDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final String key = args.getString(KEY_FRIEND_KEY);
		final String username = Invitation.getKeyUsername(key);
		String label = Invitation.getKeyLabel(key);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.create();
		b.setTitle(R.string.new_friend_request_title);
		b.setMessage(getString(R.string.new_friend_request_msg, label));
		// Confirm is wired to the negative button and deny to the positive one. The listener
		// decides the action, not the button slot, so moving a button means moving its listener
		// too.
		b.setNegativeButton(R.string.button_pr_confirm,
				new AcceptInvitationClickListener(key, username));
		b.setPositiveButton(R.string.button_pr_deny,
				new RejectInvitationClickListener(key));
		b.setNeutralButton(R.string.not_now, new ClearInvitationClickListener());
		return b.create();
	}

	class AcceptInvitationClickListener implements DialogInterface.OnClickListener{
		private String key, username;
		AcceptInvitationClickListener(String key, String username) {
			this.key = key;
			this.username = username;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A null key makes the click do nothing. Otherwise three cases apply: the user's own
			// username shows a status and stops; an existing friend gets only a toast; anyone else
			// gets a toast and the accept fragment. The username must be non-null here, or equals
			// throws.
			if (key != null) {
				if (username.equals(MyApp.getUsername())) {
					MyApp.showStatus(getActivity(),
							R.string.friend_not_allowed);
					// Returning ends the click without accepting; the dialog still closes because
					// AlertDialog dismisses after a button click.
					return;
				} else if (MyApp.getFriendData()
						.getFriend(username) != null) {
					// For an existing friend no fragment is involved, so nothing is done with the
					// invitation.
					MyApp.showToastResource(R.string.invitation_already_connected);
				} else {
					MyApp.showToastResource(R.string.adding_invitation_friend);
					initAcceptFragment(key);
				}
			}
		}
	}

	class RejectInvitationClickListener implements DialogInterface.OnClickListener {
		private String key;

		RejectInvitationClickListener(String key) {
			this.key = key;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			MyApp.showToastResource(R.string.rejecting_invitation);
			// Unlike accept, reject makes no self or existing-friend check and passes the key on
			// directly.
			initRejectFragment(key);
		}
	}

	private class ClearInvitationClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Do nothing. The alert dialog will be dismissed automatically
		}
	}

	/** Find or add the fragment that accepts the invitation and pass it the key */
	private void initAcceptFragment(String key) {
		AcceptInvitationFragment fragment;
		FragmentManager fm = getFragmentManager();
		fragment = (AcceptInvitationFragment) fm
				.findFragmentByTag(AcceptInvitationFragment.TAG);
		if (fragment == null) {
			fragment = new AcceptInvitationFragment();
			fm.beginTransaction()
					.add(fragment, AcceptInvitationFragment.TAG).commit();
		}
		// The commit above runs later, so acceptInvitation can be called on a fragment that is not
		// attached yet.
		fragment.acceptInvitation(key);
	}

	/** Find or add the fragment that rejects the invitation and pass it the key */
	private void initRejectFragment(String key) {
		RejectInvitationFragment fragment;
		FragmentManager fm = getFragmentManager();
		fragment = (RejectInvitationFragment) fm
				.findFragmentByTag(RejectInvitationFragment.TAG);
		if (fragment == null) {
			fragment = new RejectInvitationFragment();
			fm.beginTransaction()
					.add(fragment, RejectInvitationFragment.TAG).commit();
		}
		// Follows the same find-or-add pattern as initAcceptFragment, so repeated rejects reuse
		// the fragment with the reject tag.
		fragment.rejectInvitation(key);
	}
}
