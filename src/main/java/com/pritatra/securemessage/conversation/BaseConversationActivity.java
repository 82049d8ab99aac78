package com.pritatra.securemessage.conversation;

import android.net.Uri;
import android.support.v4.app.FragmentManager;

import com.pritatra.securemessage.BaseActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.AttachmentFragment.AttachmentListener;
import com.pritatra.securemessage.fragments.DeleteConversationFragment.ConversationDeletedListener;
import com.pritatra.securemessage.fragments.DeleteMessageFragment.DeleteMessageListener;
import com.pritatra.securemessage.fragments.DestroyMessageFragment.DestroyMessageListener;

/**
 * What the friend and the group conversation screens share: the conversation fragment, and how
 * they answer the tasks that change it.
 */
abstract class BaseConversationActivity extends BaseActivity implements DeleteMessageListener, DestroyMessageListener,
		ConversationDeletedListener, AttachmentListener {
	ConversationFragment fragment;

	/**
	 * Adds the conversation fragment, unless it came back with a recreated activity.
	 */
	void showConversation(String username, int groupId, boolean secure) {
		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the fragment manager restores the fragment under its tag;
		// adding another would stack two lists.
		fragment = (ConversationFragment) fm.findFragmentByTag(ConversationFragment.TAG);
		if (fragment == null) {
			fragment = ConversationFragment.newInstance(username, groupId, secure);
			fm.beginTransaction().add(R.id.conversation_container, fragment, ConversationFragment.TAG).commit();
		}
	}

	@Override
	public void refreshState() {
		// Listeners may call from a worker thread; the fragment's refresh must run on the main
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null until showConversation has run.
				if (fragment != null) {
					fragment.refresh();
				}
			}
		});
	}

	@Override
	public void onAttachmentReady(Uri processedUri, String originalFileName) {
		// Relies on showConversation having set the fragment in onCreate.
		fragment.onAttachmentReady(processedUri, originalFileName);
	}

	/**
	 * Redraws after a delete or destroy task, or tells the user it failed; the status shown while
	 * it ran goes either way.
	 */
	void onTaskDone(boolean success, int errorMessage) {
		if (success) {
			refreshState();
		} else {
			MyApp.showToastResource(errorMessage);
		}
		MyApp.hideStatus(this);
	}

	@Override
	public void onMessageDeleted(boolean success) {
		onTaskDone(success, R.string.conversation_msg_delete_error);
	}

	@Override
	public void onMessageDestroyed(boolean success) {
		onTaskDone(success, R.string.conversation_msg_destroy_error);
	}

	@Override
	public void onConversationDeleted(boolean success) {
		onTaskDone(success, R.string.conversation_delete_error);
	}
}
