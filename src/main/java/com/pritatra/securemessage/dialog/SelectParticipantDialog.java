/*
 * Shows the friends who can be added to a group; tapping one opens ConfirmAddParticipantDialog and
 * closes this list. newInstance stores the group id, group name and friends as fragment arguments,
 * and onCreateDialog builds the ListView adapter from the friends. onStart attaches the item-click
 * listener once the dialog exists and forwards the group id and name unchanged to the confirmation
 * dialog.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.messages.FriendListAdapter;
import com.pritatra.securemessage.objects.Friend;

import java.util.ArrayList;

/**
 * Presents a list of friends to be added to the given group
 */
public class SelectParticipantDialog extends DialogFragment {

    public static final String TAG = "com.pritatra.securemessage.c.d";
    public static final String FRIENDS_KEY = TAG + ".friends";
    public static final String GROUP_ID_KEY = TAG + ".groupId";
    public static final String GROUP_NAME_KEY = TAG + ".groupName";

    /**
     * friends must be an ArrayList because putParcelableArrayList requires one.
     */
    public static SelectParticipantDialog newInstance(int groupId, String groupName, ArrayList<Friend> friends) {
        Bundle args = new Bundle();
        args.putInt(GROUP_ID_KEY, groupId);
        args.putString(GROUP_NAME_KEY, groupName);
        args.putParcelableArrayList(FRIENDS_KEY, friends);

        SelectParticipantDialog fragment = new SelectParticipantDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The list is rebuilt from the arguments each time the dialog is created, so it survives
        // recreation.
        final ArrayList<Friend> friends = getArguments().getParcelableArrayList(FRIENDS_KEY);

        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_add_participant, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();
        builder.setTitle(R.string.add_participant_title);
        builder.setView(dialogView);

        // The adapter is reached again in onStart through the ListView rather than kept in a
        // field.
        FriendListAdapter friendListAdapter = new FriendListAdapter(getActivity(), friends);
        ListView friendListView = (ListView) dialogView.findViewById(R.id.add_participant);
        friendListView.setAdapter(friendListAdapter);

        // Cancel closes the list without adding anyone.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Create the dialog for displaying
        return builder.create();
    }

    @Override
    public void onStart() {
        // The listener is attached after super.onStart, when getDialog returns the created dialog
        // and its ListView can be found.
        super.onStart();

        // Bundle arguments
        Bundle args = getArguments();
        final int groupId = args.getInt(GROUP_ID_KEY);
        final String groupName = args.getString(GROUP_NAME_KEY);

        // Set up listener when the user makes a selection. Pop up confirmation dialog then launch
        final AlertDialog dialog = (AlertDialog) getDialog();
        final ListView friendListView = (ListView) dialog.findViewById(R.id.add_participant);

        friendListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendListAdapter adapter = (FriendListAdapter) friendListView.getAdapter();
                // position indexes the adapter's items, so the tapped row maps directly to a
                // Friend.
                Friend friend = adapter.getItem(position);

                // Ask the user to confirm adding the selected friend
                ConfirmAddParticipantDialog
                        .newInstance(groupId, groupName, friend)
                        .show(getFragmentManager(), ConfirmAddParticipantDialog.TAG);

                // Dismiss the participant list
                dialog.dismiss();
            }
        });
    }
}
