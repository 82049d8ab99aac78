/*
 * Lets the user change the display name of an existing friend while showing the username
 * read-only. newInstance stores the username and the current display name in the arguments, and
 * onCreateDialog fills two FloatLabelEditText fields from them. Save passes the new name to a
 * headless SaveFriendFragment, found by tag or added, but only when it differs from the stored
 * one. Both buttons close the dialog through AlertDialog's default handling.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.SaveFriendFragment;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.widget.FloatLabelEditText;

/**
 * Allows user to edit the display name for an existing friend
 */
public class EditFriendDialog extends DialogFragment {

    public static final String TAG = "com.pritatra.securemessage.c.aa";
    public static final String USERNAME_KEY = TAG + ".username";
    public static final String DISPLAY_NAME_KEY = TAG + ".displayName";

    /**
     * The display name is captured when the dialog is created; that snapshot is what the save
     * button compares against.
     */
    public static EditFriendDialog newInstance(Friend friend) {
        Bundle args = new Bundle();
        args.putString(USERNAME_KEY, friend.username);
        args.putString(DISPLAY_NAME_KEY, friend.getDisplayName());

        EditFriendDialog fragment = new EditFriendDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String username = args.getString(USERNAME_KEY);
        final String displayName = args.getString(DISPLAY_NAME_KEY);

        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_edit_friend, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();
        builder.setView(dialogView);
        builder.setTitle(R.string.edit_friend_title);

        // Populate the controls on this dialog
        final FloatLabelEditText friendUsername = (FloatLabelEditText) dialogView.findViewById(R.id.friendUsername);
        final FloatLabelEditText friendDisplayName = (FloatLabelEditText) dialogView.findViewById(R.id.friendDisplayName);
        friendUsername.getEditText().setText(username);
        // Not focusable, so the username stays visible but cannot be edited; it is the key passed
        // to the save call.
        friendUsername.getEditText().setFocusable(false);
        friendDisplayName.getEditText().setText(displayName);

        // Set up the buttons
        builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The text is not trimmed, so " Bob" counts as different from "Bob" and would be
                // saved.
                String newDisplayName = friendDisplayName.getEditText().getText().toString();

                // An unchanged name skips the save: with the original "Bob" and the field still
                // "Bob", nothing is sent.
                if (newDisplayName != null && !newDisplayName.equals(displayName)) {
                    FragmentManager fm = getFragmentManager();
                    SaveFriendFragment friendStore = (SaveFriendFragment) fm.findFragmentByTag(SaveFriendFragment.TAG);

                    // Reuses an existing SaveFriendFragment by tag so only one is added.
                    if (friendStore == null) {
                        friendStore = new SaveFriendFragment();
                        fm.beginTransaction().add(friendStore, SaveFriendFragment.TAG).commit();
                    }

                    // The friend is identified by username, which the user could not edit.
                    friendStore.saveFriendDisplayName(username, newDisplayName);
                }
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
