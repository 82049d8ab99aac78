/*
 * Asks the user to confirm leaving a group. The group id is the only argument. On confirm, a
 * LeaveGroupFragment is found by tag or added if missing, and a LeaveGroupTask starts on it unless
 * the fragment is busy. Cancel only closes the dialog.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.LeaveGroupFragment;

public class LeaveGroupDialog extends DialogFragment {
	public static final String PREFIX = "com.pritatra.securemessage.c.t";
	public static final String KEY_GROUP_ID = PREFIX + ".groupId";

	public static LeaveGroupDialog newInstance(int groupId) {
		Bundle args = new Bundle();
		args.putInt(KEY_GROUP_ID, groupId);
		LeaveGroupDialog dialog = new LeaveGroupDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// If the key is missing, getInt returns 0, and that 0 is passed to the task as the group
		// id.
		final int groupId = args.getInt(KEY_GROUP_ID);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.create();
		b.setTitle(R.string.leave_group_title);
		b.setMessage(R.string.leave_group_msg);
		b.setPositiveButton(R.string.button_pr_confirm,
				new LeaveGroupClickListener(groupId));
		b.setNegativeButton(R.string.button_cancel,
				new LeaveGroupCancelClickListener());
		return b.create();
	}

	class LeaveGroupClickListener implements DialogInterface.OnClickListener {
		private int groupId;

		LeaveGroupClickListener(int groupId) {
			this.groupId = groupId;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			LeaveGroupFragment fragment;
			FragmentManager fm = getFragmentManager();
			fragment = (LeaveGroupFragment) fm
					.findFragmentByTag(LeaveGroupFragment.TAG);
			// The tag lookup lets repeated confirms share one fragment. The commit runs later, so
			// the task can be created before the fragment is attached.
			if (fragment == null) {
				fragment = new LeaveGroupFragment();
				fm.beginTransaction()
						.add(fragment, LeaveGroupFragment.TAG)
						.commit();
			}
			// While busy is set no new task starts. Unlike the destroy dialogs, no status is
			// shown, so such a click has no visible effect apart from closing the dialog.
			if (!fragment.busy) {
				// The task is an inner class of the fragment and is kept in its leaveTask field,
				// tying it to that fragment instance.
				fragment.leaveTask = fragment.new LeaveGroupTask(groupId);
				fragment.leaveTask.execute();
			}
		}
	}

	class LeaveGroupCancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {}
	}
}
