/*
 * Asks the user to confirm destroying a group conversation. newInstance stores the group id and
 * name in the arguments. The name only fills the message, while the id goes to the confirm
 * listener. That listener shows a status and then starts a DestroyGroupConversationTask on a
 * DestroyGroupConversationFragment, which is found by tag or added if missing. Cancel does nothing
 * beyond closing.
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
import com.pritatra.securemessage.fragments.DestroyGroupConversationFragment;

public class DestroyGroupConversationDialog extends DialogFragment {
	public static final String PREFIX = "com.pritatra.securemessage.c.k";
	public static final String KEY_GROUP_ID = PREFIX + ".groupId";
	/**
	 * The group name is used only as the format argument of the message.
	 */
	public static final String KEY_GROUP_NAME = PREFIX + ".groupName";

	public static DestroyGroupConversationDialog newInstance(int groupId,
				String name) {
		Bundle args = new Bundle();
		args.putInt(KEY_GROUP_ID, groupId);
		args.putString(KEY_GROUP_NAME, name);
		DestroyGroupConversationDialog dialog = new DestroyGroupConversationDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// If the key is missing, getInt returns 0, and that 0 would then be passed on as the group
		// id.
		final int groupId = args.getInt(KEY_GROUP_ID);
		final String groupName = args.getString(KEY_GROUP_NAME);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.create();
		b.setTitle(R.string.group_conversation_destroy_title);
		b.setMessage(getString(R.string.group_conversation_destroy_msg,
				groupName));
		b.setPositiveButton(R.string.button_pr_confirm,
				new DestroyGroupConversationClickListener(groupId));
		b.setNegativeButton(R.string.button_cancel,
				new DestroyGroupConversationCancelClickListener());
		return b.create();
	}

	/**
	 * Keeps its own copy of the group id taken when the dialog was built, and uses it when the
	 * user confirms.
	 */
	class DestroyGroupConversationClickListener implements
			DialogInterface.OnClickListener {
		private int groupId;

		DestroyGroupConversationClickListener(int groupId) {
			this.groupId = groupId;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			MyApp.showStatus(getActivity(),
					R.string.conversation_destroying);
			initDestroyFragment(groupId);
		}
	}

	class DestroyGroupConversationCancelClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {}
	}

	/** Find or add the fragment that destroys the group conversation and start its task */
	private void initDestroyFragment(int groupId) {
		DestroyGroupConversationFragment fragment;
		FragmentManager fm = getFragmentManager();
		fragment = (DestroyGroupConversationFragment) fm
				.findFragmentByTag(DestroyGroupConversationFragment.TAG);
		if (fragment == null) {
			fragment = new DestroyGroupConversationFragment();
			fm.beginTransaction()
					.add(fragment, DestroyGroupConversationFragment.TAG)
					.commit();
		}
		// When the fragment reports destroying, no new task is started. A repeated confirm during
		// a running task therefore only shows the status again.
		if (!fragment.destroying) {
			// The task is an inner class of the fragment and is stored in its destroyTask field,
			// so the fragment, not this dialog, holds the running task.
			fragment.destroyTask = fragment.new DestroyGroupConversationTask(groupId);
			fragment.destroyTask.execute();
		}
	}
}
