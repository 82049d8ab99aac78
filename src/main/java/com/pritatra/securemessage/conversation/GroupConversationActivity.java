/*
 * Hosts the conversation fragment for the group whose id and name come from the intent. Each menu
 * action opens a dialog or starts a task in a retained fragment. Those tasks report back through
 * the listener methods, which refresh the list, update the title, show an error toast or close the
 * screen. groupName follows the server's name after a rename, so the title, the rename dialog and
 * the add-participant dialog all use the current name.
 */
package com.pritatra.securemessage.conversation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.dialog.DeleteConversationDialog;
import com.pritatra.securemessage.dialog.DestroyGroupConversationDialog;
import com.pritatra.securemessage.dialog.LeaveGroupDialog;
import com.pritatra.securemessage.dialog.SelectParticipantDialog;
import com.pritatra.securemessage.fragments.DestroyGroupConversationFragment.DestroyGroupConversationListener;
import com.pritatra.securemessage.fragments.GroupParticipantFragment.ParticipantListener;
import com.pritatra.securemessage.fragments.LeaveGroupFragment.LeaveGroupListener;
import com.pritatra.securemessage.fragments.UpdateGroupNameFragment;
import com.pritatra.securemessage.fragments.UpdateGroupNameFragment.UpdateGroupNameListener;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.objects.MessageGroup;
import com.pritatra.securemessage.objects.MessageGroupParticipant;
import com.pritatra.securemessage.objects.MessageGroupResponse;

import java.util.ArrayList;

/**
 * A group conversation, with the group's actions: add a participant, rename, leave, destroy.
 */
public class GroupConversationActivity extends BaseConversationActivity implements DestroyGroupConversationListener,
		ParticipantListener, UpdateGroupNameListener, LeaveGroupListener {
	public static final String GROUP_ID_EXTRA = "com.pritatra.securemessage.conversation.groupid";
	public static final String GROUP_NAME_EXTRA = "com.pritatra.securemessage.conversation.groupname";

	/** Read by SrmFcmListenerService to tell whether a pushed group message is on screen. */
	public int groupId;
	public String groupName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		// Defaults to 0 when the extra is missing.
		groupId = getIntent().getIntExtra(GROUP_ID_EXTRA, 0);
		groupName = getIntent().getStringExtra(GROUP_NAME_EXTRA);
		setTitle(groupName);
		// No friend name and never secure: the fragment shows the group's conversation.
		showConversation(null, groupId, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group_conversation_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager fm = getSupportFragmentManager();
		switch (item.getItemId()) {
			case R.id.group_add_participant_menu:
				// The candidates are worked out each time the menu entry is tapped, so they
				// reflect the friend list at that moment.
				SelectParticipantDialog.newInstance(groupId, groupName, getFriendsNotInGroup())
						.show(fm, SelectParticipantDialog.TAG);
				return true;
			case R.id.group_rename_menu:
				showRenameDialog();
				return true;
			case R.id.group_leave_menu:
				LeaveGroupDialog.newInstance(groupId).show(fm, LeaveGroupDialog.PREFIX);
				return true;
			case R.id.conversation_delete_menu:
				DeleteConversationDialog.newInstance(fragment.getConversation()).show(fm, DeleteConversationDialog.TAG);
				return true;
			case R.id.group_destroy_menu:
				DestroyGroupConversationDialog.newInstance(groupId, groupName).show(fm, DestroyGroupConversationDialog.PREFIX);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private ArrayList<Friend> getFriendsNotInGroup() {
		MessageGroup group = MyApp.getFriendData().getGroup(groupId);
		ArrayList<Friend> friends = new ArrayList<>();
		for (Friend friend : MyApp.getFriendData().friendList.friends) {
			boolean inGroup = false;
			// Every participant is checked, with no early exit; the |= keeps any match, so a
			// friend is left out if any participant has the same user name.
			for (MessageGroupParticipant participant : group.participants) {
				inGroup |= participant.username.equals(friend.username);
			}
			if (!inGroup) {
				friends.add(friend);
			}
		}
		return friends;
	}

	private void showRenameDialog() {
		final EditText name = new EditText(this);
		// The field is prefilled with the current name.
		name.setText(groupName);
		new AlertDialog.Builder(this)
				.setTitle(R.string.group_rename_title)
				.setView(name)
				.setPositiveButton(R.string.button_pr_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is trimmed and sent without further checks.
						String newName = name.getText().toString().trim();
						FragmentManager fm = getSupportFragmentManager();
						// One update fragment is reused through its tag; its task is started on
						// the instance directly, even though the add is committed later.
						UpdateGroupNameFragment update = (UpdateGroupNameFragment) fm.findFragmentByTag(UpdateGroupNameFragment.TAG);
						if (update == null) {
							update = new UpdateGroupNameFragment();
							fm.beginTransaction().add(update, UpdateGroupNameFragment.TAG).commit();
						}
						// While a rename runs, confirming again does nothing.
						if (!update.updating) {
							update.updateTask = update.new UpdateGroupNameTask(groupId, newName);
							update.updateTask.execute();
						}
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
	}

	@Override
	public void onGroupConversationDestroyed(boolean success) {
		onTaskDone(success, R.string.conversation_destroy_error);
	}

	@Override
	public void onParticipantAdded(MessageGroupResponse response) {
		// A null response means adding the participant failed.
		if (response != null) {
			refreshState();
		} else {
			MyApp.showToastResource(R.string.add_participant_error);
		}
	}

	@Override
	public void onGroupNameUpdated(MessageGroupResponse response) {
		if (response != null) {
			// The title takes the name the server returned, not the text that was typed.
			groupName = response.group.name;
			setTitle(groupName);
			refreshState();
		} else {
			MyApp.showToastResource(R.string.group_rename_error);
		}
	}

	@Override
	public void onGroupLeft(boolean success) {
		// The fragment has told the user; the group is gone, so is its screen
		if (success) {
			// On failure the screen stays open.
			finish();
		}
	}
}
