/*
 * Asks the user to confirm adding one friend to a group, then starts the addition. newInstance
 * packs the group id, group name and a Parcelable Friend into the fragment arguments, and
 * onCreateDialog reads them back to build the title and message. On confirm, the friend's username
 * is wrapped in a one-element list and passed to a headless GroupParticipantFragment, which is
 * found by tag or added if absent. SelectParticipantDialog opens this dialog when a friend is
 * picked from its list.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.GroupParticipantFragment;
import com.pritatra.securemessage.objects.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * Prompts the user to confirm the addition of a friend to a group
 */
public class ConfirmAddParticipantDialog extends DialogFragment {

    public static final String TAG = "com.pritatra.securemessage.c.c";
    public static final String FRIEND_KEY = TAG + ".friend";
    public static final String GROUP_ID_KEY = TAG + ".groupId";
    public static final String GROUP_NAME_KEY = TAG + ".groupName";

    /**
     * Values go in the arguments Bundle rather than fields so they survive the fragment being
     * recreated.
     */
    public static ConfirmAddParticipantDialog newInstance(int groupId, String groupName, Friend friend) {
        Bundle args = new Bundle();
        args.putInt(GROUP_ID_KEY, groupId);
        args.putString(GROUP_NAME_KEY, groupName);
        args.putParcelable(FRIEND_KEY, friend);

        ConfirmAddParticipantDialog fragment = new ConfirmAddParticipantDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getInt yields 0 if the key is missing; friend must be present because its display name
        // is read right away.
        final int groupId = args.getInt(GROUP_ID_KEY);
        final String groupName = args.getString(GROUP_NAME_KEY);
        final Friend friend = args.getParcelable(FRIEND_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();
        builder.setTitle(getString(R.string.add_participant_confirm_title, friend.getDisplayName()));
        // The message format receives the friend's display name first and the group name second.
        builder.setMessage(getString(R.string.add_participant_confirm_msg, friend.getDisplayName(), groupName));

        builder.setPositiveButton(R.string.button_pr_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // addParticipants takes a list, so the single selected username is wrapped in one.
                List<String> usernames = new ArrayList<>();
                usernames.add(friend.username);

                // Add the friend to the group
                FragmentManager fm = getFragmentManager();
                GroupParticipantFragment addParticipant = (GroupParticipantFragment) fm.findFragmentByTag(GroupParticipantFragment.TAG);

                // Adds the worker fragment only if none with this tag exists, so repeated
                // confirmations share one instance.
                if (addParticipant == null) {
                    addParticipant = new GroupParticipantFragment();
                    fm.beginTransaction().add(addParticipant, GroupParticipantFragment.TAG).commit();
                }

                addParticipant.addParticipants(groupId, usernames);
            }
        });

        // Cancel relies on AlertDialog's default dismissal and does nothing else.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        return builder.create();
    }
}
