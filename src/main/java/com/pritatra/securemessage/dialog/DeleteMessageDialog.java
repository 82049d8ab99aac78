/*
 * Confirms deletion of a single message and starts a DeleteMessageTask with the conversation and
 * message id on a headless DeleteMessageFragment. The factory stores the message id, the
 * conversation's identity and the secure flag in the arguments. In onCreateDialog, the presence of
 * a username chooses both the message text and how the Conversation is looked up again from
 * ConversationManager when the user confirms.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.DeleteMessageFragment;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationManager;

public class DeleteMessageDialog extends DialogFragment {

    public static final String TAG = "com.pritatra.securemessage.c.i";

    public static final String USERNAME_KEY = TAG + ".username";
    public static final String DISPLAY_NAME_KEY = TAG + ".displayname";
    public static final String GROUP_ID_KEY = TAG + ".groupId";
    public static final String GROUP_NAME_KEY = TAG + ".groupName";
    public static final String MSG_ID_KEY = TAG + ".msgid";
    public static final String SECURE_KEY = TAG + ".secure";

    /**
     * Creates an instance for deletion of a message in the conversation.
     *
     * @param convo the conversation containing the message
     * @param msgId the ID of the message to be deleted
     * @return a new instance
     */
    public static DeleteMessageDialog newInstance(Conversation convo, int msgId) {
        ConversationManager cm = MyApp.getFriendData();
        Bundle args = new Bundle();
        // The message id is stored for both conversation kinds; it identifies the message inside
        // the conversation.
        args.putInt(MSG_ID_KEY, msgId);

        // Group conversations store the group id and name and leave USERNAME_KEY unset, which
        // onCreateDialog treats as the group case.
        if (convo.isGroup()) {
            args.putInt(GROUP_ID_KEY, convo.groupId);
            args.putString(GROUP_NAME_KEY, cm.getGroup(convo.groupId).name);
        } else {
            args.putString(USERNAME_KEY, convo.friend);
            args.putString(DISPLAY_NAME_KEY, cm.getDisplayName(convo.friend));
        }

        args.putBoolean(SECURE_KEY, convo.secure);

        DeleteMessageDialog fragment = new DeleteMessageDialog();
        fragment.setArguments(args);
        return fragment;
    }

    // Builds the dialog
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int msgId = args.getInt(MSG_ID_KEY);
        final String username = args.getString(USERNAME_KEY);
        final String displayName = args.getString(DISPLAY_NAME_KEY);
        // This is 0 when the key is missing, which is the one-to-one case, and is then not used.
        final int groupId = args.getInt(GROUP_ID_KEY);
        final String groupName = args.getString(GROUP_NAME_KEY);
        final boolean secure = args.getBoolean(SECURE_KEY);

        String message;
        // The one-to-one text names the friend and the group text names the group, each through
        // String.format.
        if (username != null) {
            message = String.format(getString(R.string.conversation_msg_delete_msg), displayName);
        } else {
            message = String.format(getString(R.string.conversation_group_msg_delete_msg), groupName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();
        builder.setTitle(R.string.conversation_msg_delete_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_pr_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The status is shown before the fragment is found and the task is started.
                MyApp.showStatus(DeleteMessageDialog.this.getActivity(), R.string.conversation_msg_deleting);
                DeleteMessageFragment fragment = (DeleteMessageFragment) DeleteMessageDialog.this.getFragmentManager().findFragmentByTag(DeleteMessageFragment.TAG);
                if (fragment == null) {
                    fragment = new DeleteMessageFragment();
                    DeleteMessageDialog.this.getFragmentManager().beginTransaction().add(fragment, DeleteMessageFragment.TAG).commit();
                }
                ConversationManager cm = MyApp.getFriendData();
                Conversation convo;
                // The secure flag chooses between the secure and the ordinary conversation lookup
                // for the username.
                if (username != null) {
                    if (secure) {
                        convo = cm.getOrCreateSecureConversation(username);
                    } else {
                        convo = cm.getOrCreateConversation(username);
                    }
                } else {
                    if (secure) {
                        // A secure group conversation makes this click handler throw instead of
                        // deleting.
                        throw new UnsupportedOperationException("Secure group convos unsupported");
                    }
                    convo = cm.getGroupConversation(groupId);
                }
                // The deleting flag stops a second task during a delete, and a null lookup skips
                // the delete.
                if (!fragment.deleting && convo != null) {
                    fragment.deleteTask = fragment.new DeleteMessageTask(convo, msgId);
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
