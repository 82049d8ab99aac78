package com.pritatra.securemessage.conversation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.pritatra.securemessage.BaseActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.dialog.DeleteConversationDialog;
import com.pritatra.securemessage.dialog.DestroyConversationDialog;
import com.pritatra.securemessage.fragments.AttachmentFragment.AttachmentListener;
import com.pritatra.securemessage.fragments.DeleteConversationFragment.ConversationDeletedListener;
import com.pritatra.securemessage.fragments.DeleteMessageFragment.DeleteMessageListener;
import com.pritatra.securemessage.fragments.DestroyConversationFragment.DestroyConversationListener;
import com.pritatra.securemessage.fragments.DestroyMessageFragment.DestroyMessageListener;

/**
 * A one-to-one conversation with a friend, sent in the clear.
 */
public class ConversationActivity extends BaseActivity implements DeleteMessageListener, DestroyMessageListener,
		ConversationDeletedListener, DestroyConversationListener, AttachmentListener {
	public static final String USERNAME_EXTRA = "com.pritatra.securemessage.conversation.username";
	public static final String DISPLAY_NAME_EXTRA = "com.pritatra.securemessage.conversation.displayname";

	/** Read by SrmFcmListenerService to tell whether a pushed message's conversation is on screen. */
	public String friendUsername;
	private ConversationFragment fragment;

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

		FragmentManager fm = getSupportFragmentManager();
		fragment = (ConversationFragment) fm.findFragmentByTag(ConversationFragment.TAG);
		if (fragment == null) {
			fragment = ConversationFragment.newInstance(friendUsername, 0, isSecure());
			fm.beginTransaction().add(R.id.conversation_container, fragment, ConversationFragment.TAG).commit();
		}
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
		final int[] values = getResources().getIntArray(R.array.conversation_ttl_values);
		int ttl = MyApp.getFriendData().getTtl(friendUsername);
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
						MyApp.getFriendData().setTtl(friendUsername, values[which]);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
	}

	@Override
	public void refreshState() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (fragment != null) {
					fragment.refresh();
				}
			}
		});
	}

	@Override
	public void onAttachmentReady(Uri processedUri, String originalFileName) {
		fragment.onAttachmentReady(processedUri, originalFileName);
	}

	@Override
	public void onMessageDeleted(boolean success) {
		if (success) {
			refreshState();
		} else {
			MyApp.showToastResource(R.string.conversation_msg_delete_error);
		}
		MyApp.hideStatus(this);
	}

	@Override
	public void onMessageDestroyed(boolean success) {
		if (success) {
			refreshState();
		} else {
			MyApp.showToastResource(R.string.conversation_msg_destroy_error);
		}
		MyApp.hideStatus(this);
	}

	@Override
	public void onConversationDeleted(boolean success) {
		if (success) {
			refreshState();
		} else {
			MyApp.showToastResource(R.string.conversation_delete_error);
		}
		MyApp.hideStatus(this);
	}

	@Override
	public void onConversationDestroyed(String username, boolean secure, boolean success) {
		if (success) {
			refreshState();
		} else {
			MyApp.showToastResource(R.string.conversation_destroy_error);
		}
		MyApp.hideStatus(this);
	}
}
