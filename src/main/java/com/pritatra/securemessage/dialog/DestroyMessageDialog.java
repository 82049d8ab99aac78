/*
 * Asks the user to confirm destroying one message in a one-to-one or group conversation.
 * newInstance turns the conversation into argument values: either a username and display name, or
 * a group id and name. It also stores the message id and two secure flags. The confirm listener
 * carries those values to initDestroyMessageFragment. That method resolves the Conversation again
 * through ConversationManager and starts a DestroyMessageTask on a fragment found or added by tag.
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
import com.pritatra.securemessage.fragments.DestroyMessageFragment;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationManager;

public class DestroyMessageDialog extends DialogFragment {
	public static final String PREFIX = "com.pritatra.securemessage.c.l";
	public static final String KEY_USERNAME = PREFIX + ".username";
	public static final String KEY_DISPLAY_NAME = PREFIX + ".displayname";
	public static final String KEY_GROUP_ID = PREFIX + ".groupId";
	public static final String KEY_GROUP_NAME = PREFIX + ".groupName";
	public static final String KEY_MSG_ID = PREFIX + ".msgid";
	public static final String KEY_SECURE = PREFIX + ".secure";
	public static final String KEY_MSECURE = PREFIX + ".msecure";

	/**
	 * For a group conversation, mgr.getGroup(convo.groupId) must return a group, or reading its
	 * name throws NullPointerException.
	 */
	public static DestroyMessageDialog newInstance(Conversation convo,
			int msgId, boolean messageSecure) {
		final ConversationManager mgr = MyApp.getFriendData();
		Bundle args = new Bundle();
		args.putInt(KEY_MSG_ID, msgId);
		// Only one of the two key pairs is written. A missing username later marks the group case:
		// for example, a group conversation leaves KEY_USERNAME absent, getString returns null,
		// and the group message is used.
		if (convo.isGroup()) {
			args.putInt(KEY_GROUP_ID, convo.groupId);
			args.putString(KEY_GROUP_NAME, mgr.getGroup(convo.groupId).name);
		} else {
			args.putString(KEY_USERNAME, convo.friend);
			args.putString(KEY_DISPLAY_NAME, mgr
					.getDisplayName(convo.friend));
		}
		// KEY_MSECURE holds the message's own secure flag, KEY_SECURE the conversation's.
		args.putBoolean(KEY_SECURE, convo.secure);
		args.putBoolean(KEY_MSECURE, messageSecure);
		DestroyMessageDialog dialog = new DestroyMessageDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final int id = args.getInt(KEY_MSG_ID);
		final String username = args.getString(KEY_USERNAME);
		String displayName = args.getString(KEY_DISPLAY_NAME);
		// For a one-to-one conversation KEY_GROUP_ID is absent, so getInt yields 0. The value is
		// still passed along, but it is ignored because username is non-null.
		final int groupId = args.getInt(KEY_GROUP_ID);
		String groupName = args.getString(KEY_GROUP_NAME);
		final boolean isSecure = args.getBoolean(KEY_SECURE);
		final boolean messageSecure = args.getBoolean(KEY_MSECURE);
		String msg;
		if (username != null) {
			// The display name fills the placeholder in the one-to-one message. The group message
			// takes no argument.
			msg = String.format(getString(R.string.conversation_msg_destroy_msg),
						displayName);
		} else {
			msg = getString(R.string.conversation_group_msg_destroy_msg);
		}
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.create();
		b.setTitle(R.string.conversation_msg_destroy_title);
		b.setMessage(msg);
		b.setPositiveButton(R.string.button_pr_confirm,
				new DestroyMessageClickListener(id, username, groupId, isSecure, messageSecure));
		b.setNegativeButton(R.string.button_cancel,
				new DestroyMessageCancelClickListener());
		return b.create();
	}

	/**
	 * Holds copies of the argument values captured when the dialog was built, so the click works
	 * from those values rather than from a Conversation object.
	 */
	class DestroyMessageClickListener implements
			DialogInterface.OnClickListener {
		private int id, groupId;
		private String username;
		private boolean isSecure, messageSecure;

		DestroyMessageClickListener(int id, String username, int groupId,
				boolean isSecure, boolean messageSecure) {
			this.id = id;
			this.username = username;
			this.groupId = groupId;
			this.isSecure = isSecure;
			this.messageSecure = messageSecure;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			MyApp.showStatus(getActivity(),
					R.string.conversation_msg_destroying);
			initDestroyMessageFragment(isSecure, id, username, groupId, messageSecure);
		}
	}

	class DestroyMessageCancelClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {}
	}

	/** Find or add the fragment that destroys the message and start its task */
	private void initDestroyMessageFragment(boolean isSecure, int id,
								String username, int groupId, boolean messageSecure) {
		DestroyMessageFragment fragment;
		FragmentManager fm = getFragmentManager();
		fragment = (DestroyMessageFragment) fm
				.findFragmentByTag(DestroyMessageFragment.TAG);
		if (fragment == null) {
			fragment = new DestroyMessageFragment();
			fm.beginTransaction()
					.add(fragment, DestroyMessageFragment.TAG).commit();
		}
		// The Conversation itself is not stored in the arguments, so it is looked up again here
		// from the stored username or group id.
		final ConversationManager mgr = MyApp.getFriendData();
		Conversation convo;
		if (username != null) {
			// The same username can map to a secure or a plain conversation. The conversation's
			// secure flag picks which one, and the getOrCreate calls may create it if it does not
			// exist.
			if (isSecure) {
				convo = mgr.getOrCreateSecureConversation(username);
			} else {
				convo = mgr.getOrCreateConversation(username);
			}
		} else {
			if (isSecure) {
				// Secure group conversations are not handled; confirming for one throws
				// UnsupportedOperationException.
				throw new UnsupportedOperationException("Secure group convos unsupported");
			} else {
				convo = mgr.getGroupConversation(groupId);
			}
		}
		// No task starts if the lookup yields null, for example an unknown group id, or if a
		// destroy is already running. The status shown by the listener is not cleared here.
		if (!fragment.destroying && convo != null) {
			// messageSecure is the flag of the message itself, passed separately from the
			// conversation's flag used to look up convo.
			fragment.destroyTask = fragment.new DestroyMessageTask(convo, id, messageSecure);
			fragment.destroyTask.execute();
		}
	}
}
