/*
 * Asks whether to destroy a one-to-one conversation and, on confirmation, starts a
 * DestroyConversationTask on a headless DestroyConversationFragment. Unlike the delete dialogs, it
 * does not look up a Conversation. The task receives only the username and the secure flag from
 * the arguments. There are no group keys, so both factories always store a username.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.DestroyConversationFragment;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationHeader;
import com.pritatra.securemessage.objects.ConversationManager;

/**
 * The alert dialog that asks if the user wants to destroy a conversation
 */
public class DestroyConversationDialog extends DialogFragment {

    public static final String TAG = "com.pritatra.securemessage.c.j";

    public static final String USERNAME_KEY = TAG + ".username";
    public static final String DISPLAY_NAME_KEY = TAG + ".displayname";
    public static final String SECURE_KEY = TAG + ".secure";

    /**
     * Creates an instance for destroying the conversation.
     *
     * @param convo the conversation to be destroyed
     * @return a new instance
     */
    public static DestroyConversationDialog newInstance(Conversation convo) {
        Bundle args = new Bundle();
        ConversationManager cm = MyApp.getFriendData();

        args.putString(USERNAME_KEY, convo.friend);
        // The display name comes from ConversationManager here, while the header factory takes it
        // from the header.
        args.putString(DISPLAY_NAME_KEY, cm.getDisplayName(convo.friend));

        args.putBoolean(SECURE_KEY, convo.secure);

        DestroyConversationDialog fragment = new DestroyConversationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates an instance for destroying the conversation.
     *
     * @param header the header for the conversation to be destroyed
     * @return a new instance
     */
    public static DestroyConversationDialog newInstance(ConversationHeader header) {
        Bundle args = new Bundle();

        args.putString(USERNAME_KEY, header.username);
        args.putString(DISPLAY_NAME_KEY, header.getDisplayName());

        // For headers, the secure flag comes from isContact(), the same rule the
        // conversation-delete dialog uses.
        args.putBoolean(SECURE_KEY, header.isContact());

        DestroyConversationDialog fragment = new DestroyConversationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    // Builds the dialog
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String username = args.getString(USERNAME_KEY);
        final String displayName = args.getString(DISPLAY_NAME_KEY);
        final boolean secure = args.getBoolean(SECURE_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();
        builder.setTitle(R.string.conversation_destroy_title);
        // The message names the friend through the display name saved in the arguments.
        builder.setMessage(String.format(getString(R.string.conversation_destroy_msg), displayName));
        builder.setPositiveButton(R.string.button_pr_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The status is shown before the task is started.
                MyApp.showStatus(DestroyConversationDialog.this.getActivity(), R.string.conversation_destroying);
                DestroyConversationFragment fragment = (DestroyConversationFragment) DestroyConversationDialog.this.getFragmentManager().findFragmentByTag(DestroyConversationFragment.TAG);
                if (fragment == null) {
                    fragment = new DestroyConversationFragment();
                    DestroyConversationDialog.this.getFragmentManager().beginTransaction().add(fragment, DestroyConversationFragment.TAG).commit();
                }
                // The destroying flag stops a second destroy while one is in progress; the tap
                // then only closes the dialog.
                if (!fragment.destroying) {
                    fragment.destroyTask = fragment.new DestroyConversationTask(username, secure);
                    fragment.destroyTask.execute();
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
