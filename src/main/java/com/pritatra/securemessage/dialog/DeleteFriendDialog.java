/*
 * Asks whether to remove a friend and offers three choices. Confirm starts a DeleteFriendTask on a
 * headless DeleteFriendFragment. The neutral button blacklists the friend through
 * BlacklistFragment. Cancel only closes the dialog. The username and display name travel in the
 * fragment arguments, so the dialog can be rebuilt and both actions still work after recreation.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.BlacklistFragment;
import com.pritatra.securemessage.fragments.DeleteFriendFragment;
import com.pritatra.securemessage.objects.Friend;

/**
 * The alert dialog that asks if the user wants to delete a friend, or blacklist them instead
 */
public class DeleteFriendDialog extends DialogFragment {

    public static final String TAG = "com.pritatra.securemessage.c.h";

    public static final String USERNAME_KEY = TAG + ".username";
    public static final String DISPLAY_NAME_KEY = TAG + ".displayName";

    /**
     * The display name is captured when the dialog is created, so it stays fixed even if the
     * friend is renamed while the dialog is open.
     */
    public static DeleteFriendDialog newInstance(Friend friend) {
        Bundle args = new Bundle();
        args.putString(USERNAME_KEY, friend.username);
        args.putString(DISPLAY_NAME_KEY, friend.getDisplayName());

        DeleteFriendDialog fragment = new DeleteFriendDialog();
        fragment.setArguments(args);
        return fragment;
    }

    // Builds the dialog
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String username = args.getString(USERNAME_KEY);
        final String displayName = args.getString(DISPLAY_NAME_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();
        // The confirmation title is formatted with the display name.
        builder.setTitle(getString(R.string.confirm_delete, displayName));
        builder.setPositiveButton(R.string.button_pr_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DeleteFriendFragment fragment = (DeleteFriendFragment) DeleteFriendDialog.this.getFragmentManager().findFragmentByTag(DeleteFriendFragment.TAG);
                if (fragment == null) {
                    fragment = new DeleteFriendFragment();
                    DeleteFriendDialog.this.getFragmentManager().beginTransaction().add(fragment, DeleteFriendFragment.TAG).commit();
                }
                // The task starts only when no delete is running and both strings are non-empty.
                // Otherwise the tap just closes the dialog.
                if (!fragment.running && username != null && !username.isEmpty()
                        && displayName != null && !displayName.isEmpty()) {
                    fragment.deleteTask = fragment.new DeleteFriendTask(username, displayName);
                    fragment.deleteTask.execute();
                }
            }
        });
        builder.setNeutralButton(R.string.blacklist_friend, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BlacklistFragment fragment = (BlacklistFragment) DeleteFriendDialog.this.getFragmentManager().findFragmentByTag(BlacklistFragment.TAG);
                if (fragment == null) {
                    fragment = new BlacklistFragment();
                    DeleteFriendDialog.this.getFragmentManager().beginTransaction().add(fragment, BlacklistFragment.TAG).commit();
                }
                // Uses the current Friend from the manager when there is one. If not, it builds a
                // Friend from the saved arguments, so blacklisting still has an object to work
                // with.
                Friend friend = MyApp.getFriendData().getFriend(username);
                if (friend == null) {
                    friend = new Friend(username, displayName);
                }
                fragment.blacklist(friend);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        return builder.create();
    }
}
