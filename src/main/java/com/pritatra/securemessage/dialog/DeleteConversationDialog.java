/*
 * Confirms deletion of one conversation, either one-to-one or group. On confirmation it starts a
 * DeleteConversationTask on a headless DeleteConversationFragment. The two factories copy the
 * identifying data into the fragment arguments, so the dialog can be rebuilt from that bundle
 * alone. onCreateDialog reads the arguments back, and the presence of a username chooses the
 * one-to-one path. When the user confirms, the Conversation is looked up again in
 * ConversationManager, either by username and secure flag or by group id, before the task is
 * created.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.DeleteConversationFragment;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationHeader;
import com.pritatra.securemessage.objects.ConversationManager;

public class DeleteConversationDialog extends DialogFragment {

    public static final String TAG = "com.pritatra.securemessage.c.g";

    /**
     * Argument keys are prefixed with TAG so they cannot clash with other bundle entries.
     */
    public static final String USERNAME_KEY = TAG + ".username";
    public static final String DISPLAY_NAME_KEY = TAG + ".displayName";
    public static final String GROUP_ID_KEY = TAG + ".groupId";
    public static final String GROUP_NAME_KEY = TAG + ".groupName";
    public static final String SECURE_KEY = TAG + ".secure";

    /**
     * Creates an instance for deletion of the conversation.
     *
     * @param convo the conversation to be deleted
     * @return a new instance
     */
    public static DeleteConversationDialog newInstance(Conversation convo) {
        ConversationManager cm = MyApp.getFriendData();
        Bundle args = new Bundle();

        // A group conversation stores only the group id and name. Leaving USERNAME_KEY unset is
        // what marks it as a group in onCreateDialog.
        if (convo.isGroup()) {
            args.putInt(GROUP_ID_KEY, convo.groupId);
            // The group name is read from the manager's group record, so the group must exist
            // there when the dialog is created.
            args.putString(GROUP_NAME_KEY, cm.getGroup(convo.groupId).name);
        } else {
            args.putString(USERNAME_KEY, convo.friend);
            args.putString(DISPLAY_NAME_KEY, cm.getDisplayName(convo.friend));
        }

        // The secure flag is stored for both kinds, but onCreateDialog refuses it for groups.
        args.putBoolean(SECURE_KEY, convo.secure);

        DeleteConversationDialog fragment = new DeleteConversationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates an instance for deletion of the conversation.
     *
     * @param header the header for the conversation to be deleted
     * @return a new instance
     */
    public static DeleteConversationDialog newInstance(ConversationHeader header) {
        ConversationManager cm = MyApp.getFriendData();
        Bundle args = new Bundle();

        if (header.isGroup()) {
            args.putInt(GROUP_ID_KEY, header.groupId);
            // This factory takes the group name from the header itself rather than from
            // ConversationManager.
            args.putString(GROUP_NAME_KEY, header.groupName);
        } else {
            args.putString(USERNAME_KEY, header.username);
            args.putString(DISPLAY_NAME_KEY, cm.getDisplayName(header.username));
        }

        // For headers, the secure flag comes from isContact().
        args.putBoolean(SECURE_KEY, header.isContact());

        DeleteConversationDialog fragment = new DeleteConversationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    // Builds the dialog
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // This is null for groups because the factories never set it there. That null drives both
        // the message text and the conversation lookup.
        final String username = args.getString(USERNAME_KEY);
        final String displayName = args.getString(DISPLAY_NAME_KEY);
        final boolean secure = args.getBoolean(SECURE_KEY);
        // getInt returns 0 when the key is missing, which happens for one-to-one conversations;
        // the value is then not used.
        final int groupId = args.getInt(GROUP_ID_KEY);
        args.getString(GROUP_NAME_KEY);

        String message;
        if (username != null) {
            // The display name is formatted into the one-to-one message. The group message takes
            // no argument.
            message = String.format(getString(R.string.conversation_delete_msg), displayName);
        } else {
            message = getString(R.string.conversation_delete_group_msg);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();
        builder.setTitle(R.string.conversation_delete_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_pr_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The status is shown before the task is looked up or started.
                MyApp.showStatus(DeleteConversationDialog.this.getActivity(), R.string.conversation_deleting);
                DeleteConversationFragment fragment = (DeleteConversationFragment) DeleteConversationDialog.this.getFragmentManager().findFragmentByTag(DeleteConversationFragment.TAG);
                if (fragment == null) {
                    fragment = new DeleteConversationFragment();
                    DeleteConversationDialog.this.getFragmentManager().beginTransaction().add(fragment, DeleteConversationFragment.TAG).commit();
                }
                ConversationManager cm = MyApp.getFriendData();
                Conversation convo;
                // The secure flag chooses between the secure and the ordinary conversation lookup
                // for the same username.
                if (username != null) {
                    if (secure) {
                        convo = cm.getOrCreateSecureConversation(username);
                    } else {
                        convo = cm.getOrCreateConversation(username);
                    }
                } else {
                    if (secure) {
                        // A group saved with secure set makes this click handler throw.
                        throw new UnsupportedOperationException("Secure group convo unsupported");
                    }
                    convo = cm.getGroupConversation(groupId);
                }

                // No task starts while a delete is already running, or if the lookup returned
                // null, for example for a group id the manager does not know.
                if (!fragment.running && convo != null) {
                    fragment.deleteTask = fragment.new DeleteConversationTask(convo);
                    fragment.deleteTask.execute();
                }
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
