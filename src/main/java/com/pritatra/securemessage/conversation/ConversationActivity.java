/*
 * Hosts the conversation fragment for one friend, taking the friend's user name and display name
 * from the intent. Its menu sets the per-friend message time limit and opens the delete and
 * destroy dialogs. isSecure decides which conversation the fragment shows, so a subclass that
 * returns true reuses this whole screen. Results of the destroy task arrive through
 * onConversationDestroyed.
 */
package com.pritatra.securemessage.conversation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.dialog.DeleteConversationDialog;
import com.pritatra.securemessage.dialog.DestroyConversationDialog;
import com.pritatra.securemessage.fragments.DestroyConversationFragment.DestroyConversationListener;

/**
 * A one-to-one conversation with a friend, sent in the clear.
 */
public class ConversationActivity extends BaseConversationActivity implements DestroyConversationListener {
	public static final String USERNAME_EXTRA = "com.pritatra.securemessage.conversation.username";
	public static final String DISPLAY_NAME_EXTRA = "com.pritatra.securemessage.conversation.displayname";

	/** Read by SrmFcmListenerService to tell whether a pushed message's conversation is on screen. */
	public String friendUsername;

	/** The secure conversation subclass keeps its messages end-to-end encrypted. */
	protected boolean isSecure() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		friendUsername = getIntent().getStringExtra(USERNAME_EXTRA);
		setTitle(getIntent().getStringExtra(DISPLAY_NAME_EXTRA));
		// A group id of 0 tells the fragment this is a friend conversation.
		showConversation(friendUsername, 0, isSecure());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.conversation_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.conversation_ttl_menu:
				showTtlDialog();
				return true;
			case R.id.conversation_delete_menu:
				// The conversation is looked up fresh from the fragment rather than kept here.
				DeleteConversationDialog.newInstance(fragment.getConversation())
						.show(getSupportFragmentManager(), DeleteConversationDialog.TAG);
				return true;
			case R.id.conversation_destroy_menu:
				DestroyConversationDialog.newInstance(fragment.getConversation())
						.show(getSupportFragmentManager(), DestroyConversationDialog.TAG);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Lets the user pick the time limit (seconds) of the messages sent to this friend.
	 */
	private void showTtlDialog() {
		// The values array and the conversation_ttl_names array are matched by index, so both must
		// have the same length and order.
		final int[] values = getResources().getIntArray(R.array.conversation_ttl_values);
		int ttl = MyApp.getFriendData().getTtl(friendUsername);
		// Preselects the row whose value equals the stored limit, falling back to row 0 when none
		// matches; with values {0, 10, 60} and a stored 60, row 2 is checked.
		int checked = 0;
		for (int i = 0; i < values.length; ++i) {
			if (values[i] == ttl) {
				checked = i;
			}
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.conversation_ttl_title)
				.setSingleChoiceItems(R.array.conversation_ttl_names, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row, so values[which] is the limit saved for this
						// friend.
						MyApp.getFriendData().setTtl(friendUsername, values[which]);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
	}

	@Override
	public void onConversationDestroyed(String username, boolean secure, boolean success) {
		// Only the success flag is used; the user name and secure flag are ignored here.
		onTaskDone(success, R.string.conversation_destroy_error);
	}
}
