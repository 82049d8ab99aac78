/*
 * Shows and sends the messages of one conversation: a friend (plain or secure) or a group, chosen
 * by its arguments. The list is drawn from the conversation object held in the friend data. When
 * that object is not yet initialized or is stale, onResume runs LoadMessagesTask for the stored
 * copy and a server page; otherwise it acknowledges the messages. Sending first adds a pending
 * outgoing message locally, then starts MessageSenderService with the conversation id and the
 * message's local id. The service's broadcasts for this id then update the status and the list
 * while the fragment is resumed.
 */
package com.pritatra.securemessage.conversation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.dialog.DeleteMessageDialog;
import com.pritatra.securemessage.dialog.DestroyMessageDialog;
import com.pritatra.securemessage.fragments.AttachmentDownloadFragment;
import com.pritatra.securemessage.fragments.AttachmentFragment;
import com.pritatra.securemessage.fragments.MessageAckFragment;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationItem;
import com.pritatra.securemessage.objects.ConversationManager;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.MessageDirection;
import com.pritatra.securemessage.objects.MessagePage;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.service.MessageSenderService;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.RecordAudioActivity;

import java.io.File;

/**
 * The message list and compose bar of one conversation: a friend (plain or secure) or a group.
 * Shared by the three conversation activities; attachments come back to it through the host
 * activity's AttachmentListener.
 */
public class ConversationFragment extends Fragment implements ConversationHandler {
	public static final String TAG = ConversationFragment.class.getName();
	private static final String KEY_USERNAME = TAG + ".username";
	private static final String KEY_GROUP_ID = TAG + ".groupId";
	private static final String KEY_SECURE = TAG + ".secure";
	/**
	 * Number of messages asked for in each server request.
	 */
	private static final int PAGE_SIZE = 20;
	private static final int REQUEST_ATTACH = 1;
	private static final int REQUEST_RECORD = 2;

	private String friend;
	private int groupId;
	private boolean secure;
	/**
	 * Key that matches this conversation against the service's broadcasts and its pending status.
	 */
	private String convoId;
	private Conversation conversation;
	private ConversationAdapter adapter;
	private ListView listView;
	private EditText composeText;
	/**
	 * Set when a row's context menu is built and read when an entry is picked.
	 */
	private ConversationItem contextItem;
	/**
	 * True from loadMessages until LoadMessagesTask's onPostExecute, so loads never overlap.
	 */
	private boolean loading;

	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other conversations are ignored; calling equals on convoId means a
			// missing extra simply fails to match.
			if (convoId.equals(intent.getStringExtra(MessageSenderService.EXTRA_CONVO_ID))) {
				showStatus(intent.getStringExtra(MessageSenderService.EXTRA_STATUS));
				refresh();
			}
		}
	};

	/**
	 * A friend conversation (groupId 0) or a group conversation (username null).
	 */
	public static ConversationFragment newInstance(String username, int groupId, boolean secure) {
		Bundle args = new Bundle();
		args.putString(KEY_USERNAME, username);
		args.putInt(KEY_GROUP_ID, groupId);
		args.putBoolean(KEY_SECURE, secure);
		ConversationFragment fragment = new ConversationFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		friend = args.getString(KEY_USERNAME);
		groupId = args.getInt(KEY_GROUP_ID);
		secure = args.getBoolean(KEY_SECURE);
		// A positive group id picks the group id; otherwise the id is derived from the friend's
		// user name.
		convoId = groupId > 0 ? Conversation.groupConversationId(groupId) : Conversation.conversationIdFor(friend);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_conversation, container, false);
		listView = (ListView) root.findViewById(R.id.conversation_list);
		composeText = (EditText) root.findViewById(R.id.conversation_text);
		registerForContextMenu(listView);
		root.findViewById(R.id.conversation_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = composeText.getText().toString().trim();
				if (!text.isEmpty()) {
					composeText.setText(null);
					send(text, null, null);
				}
			}
		});
		root.findViewById(R.id.conversation_attach).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, REQUEST_ATTACH);
			}
		});
		root.findViewById(R.id.conversation_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), RecordAudioActivity.class), REQUEST_RECORD);
			}
		});
		// listView is set by now, so this first refresh draws the list.
		refresh();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver only runs while resumed; getPendingStatus on the next line catches up on
		// any status sent while paused.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver,
				new IntentFilter(MessageSenderService.ACTION_MSG_QUEUED));
		showStatus(MessageSenderService.getPendingStatus(convoId));
		refresh();
		// conversation can still be null here if refresh found none and finished the activity.
		if (conversation != null) {
			if (!conversation.isInitialized() || conversation.isStale()) {
				loadMessages(false);
			} else {
				acknowledge();
			}
		}
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
		super.onPause();
	}

	/**
	 * The conversation as the friend data holds it now; it is looked up again on every refresh
	 * because deleting the last message drops it from the friend data.
	 */
	public Conversation getConversation() {
		ConversationManager cm = MyApp.getFriendData();
		if (groupId > 0) {
			return cm.getGroupConversation(groupId);
		}
		// Friend conversations are created on demand; only a group lookup can return null, which
		// makes refresh close the screen.
		return secure ? cm.getOrCreateSecureConversation(friend) : cm.getOrCreateConversation(friend);
	}

	/**
	 * Redraws the list; must run on the main thread.
	 */
	public void refresh() {
		if (listView == null) {
			return;
		}
		Conversation current = getConversation();
		if (current == null) {
			Logger.error("No conversation for " + friend);
			getActivity().finish();
			return;
		}
		// A new adapter is needed when the friend data holds a different object than the current
		// one, for example after it was dropped and created again.
		if (current != conversation || adapter == null) {
			conversation = current;
			adapter = new ConversationAdapter(getActivity(), this, conversation);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void showStatus(String status) {
		if (status == null) {
			MyApp.hideStatus(getActivity());
		} else {
			MyApp.showStatusText(getActivity(), status);
		}
	}

	private void acknowledge() {
		FragmentManager fm = getFragmentManager();
		MessageAckFragment ack = (MessageAckFragment) fm.findFragmentByTag(MessageAckFragment.TAG);
		// One acknowledgement fragment is reused through its tag; acknowledge is called on the
		// instance directly, even though the add is committed later.
		if (ack == null) {
			ack = new MessageAckFragment();
			fm.beginTransaction().add(ack, MessageAckFragment.TAG).commit();
		}
		ack.acknowledge(conversation);
	}

	/**
	 * Loads the stored copy if the conversation is not yet initialized, then the newest page from
	 * the server, or with older the page before the first message.
	 */
	private void loadMessages(boolean older) {
		// A request made while a load runs is dropped, not queued.
		if (!loading) {
			loading = true;
			new LoadMessagesTask(conversation, older).execute();
		}
	}

	@Override
	public void onLoadMoreClick(View itemView) {
		// Only installs the click listener on the row; loading starts when the row is tapped.
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMessages(true);
			}
		});
	}

	/**
	 * Adds a pending outgoing message to the conversation and hands it to MessageSenderService.
	 */
	private void send(String text, Uri attachmentUri, String fileName) {
		Message2 msg = new Message2();
		// The current time in milliseconds serves as the local id, which is passed to the service
		// and used to remove a message that never reached the server.
		msg.localId = System.currentTimeMillis();
		msg.srcUsername = MyApp.getUsername();
		msg.dstUsername = friend;
		msg.groupId = groupId;
		msg.secure = secure;
		msg.direction = MessageDirection.OUTGOING;
		msg.text = text;
		msg.attachmentUri = attachmentUri;
		msg.fileName = fileName;
		// Only friend messages carry the friend's time limit; group messages keep the default.
		if (groupId <= 0) {
			msg.ttl = MyApp.getFriendData().getTtl(friend);
		}
		// Added before the service starts so the pending row shows at once.
		conversation.receiveMessage(msg);
		refresh();
		startSend(msg);
	}

	private void startSend(Message2 msg) {
		Intent intent = new Intent(getActivity(), MessageSenderService.class);
		intent.putExtra(MessageSenderService.EXTRA_TOKEN, MyApp.getUserKey());
		intent.putExtra(MessageSenderService.EXTRA_CONVO_ID, convoId);
		// The service gets either the group id or the friend's name, never both.
		if (groupId > 0) {
			intent.putExtra(MessageSenderService.EXTRA_GROUP_ID, groupId);
		} else {
			intent.putExtra(MessageSenderService.EXTRA_FRIEND, friend);
		}
		intent.putExtra(MessageSenderService.EXTRA_CLIENT_ID, msg.localId);
		intent.putExtra(MessageSenderService.EXTRA_SECURE, secure);
		getActivity().startService(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or recording, or one with no data, sends nothing.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		Uri uri;
		if (requestCode == REQUEST_RECORD) {
			// The recorder returns a file path under EXTRA_FILENAME, while the picker returns a
			// content Uri.
			uri = Uri.fromFile(new File(data.getStringExtra(RecordAudioActivity.EXTRA_FILENAME)));
		} else {
			uri = data.getData();
		}
		// Checked and copied by the attachment fragment; the result comes back through the
		// activity's onAttachmentReady. Only images may carry a time limit.
		FragmentManager fm = getFragmentManager();
		AttachmentFragment fragment = (AttachmentFragment) fm.findFragmentByTag(AttachmentFragment.TAG);
		if (fragment == null) {
			fragment = new AttachmentFragment();
			fm.beginTransaction().add(fragment, AttachmentFragment.TAG).commit();
		}
		// While the attachment fragment is busy, a new pick is dropped.
		if (!fragment.busy) {
			// Only friend conversations with a positive time limit ask for one; group
			// conversations never do.
			boolean ttlRequired = groupId <= 0 && MyApp.getFriendData().getTtl(friend) > 0;
			fragment.attachmentTask = fragment.new AttachmentTask(uri, ttlRequired);
			fragment.attachmentTask.execute();
		}
	}

	/**
	 * Called by the host activity's AttachmentListener; sends the attachment with the typed text.
	 */
	public void onAttachmentReady(Uri processedUri, String originalFileName) {
		// A null Uri sends nothing and leaves the typed text in place.
		if (processedUri != null) {
			String text = composeText.getText().toString().trim();
			composeText.setText(null);
			send(text, processedUri, originalFileName);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The long-pressed position picks the item, and that item fills the menu.
		contextItem = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		contextItem.createContextMenu(menu, getActivity().getMenuInflater());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns false when no item was chosen, so the event goes on to other handlers.
		return contextItem != null && contextItem.handleContextItem(this, item);
	}

	@Override
	public void onDeleteMessage(Message2 message) {
		// A positive server id means the server holds the message, so deleting it needs the
		// confirm dialog and a server call.
		if (message.serverId > 0) {
			DeleteMessageDialog.newInstance(conversation, message.serverId)
					.show(getFragmentManager(), DeleteMessageDialog.TAG);
		} else {
			// Never reached the server: only the local copy exists
			conversation.removeMessageByLocalId(message.localId);
			refresh();
		}
	}

	@Override
	public void onDestroyMessage(Message2 message) {
		// The dialog's last flag picks the secure or plain destroy endpoint
		DestroyMessageDialog.newInstance(conversation, message.serverId, message.secure)
				.show(getFragmentManager(), DestroyMessageDialog.PREFIX);
	}

	@Override
	public void onSaveAttachment(Message2 message) {
		FragmentManager fm = getFragmentManager();
		AttachmentDownloadFragment fragment = (AttachmentDownloadFragment) fm.findFragmentByTag(AttachmentDownloadFragment.TAG);
		if (fragment == null) {
			fragment = new AttachmentDownloadFragment();
			fm.beginTransaction().add(fragment, AttachmentDownloadFragment.TAG).commit();
		}
		// A new download task starts on every call, even when one is already running.
		fragment.new DownloadTask(message).execute();
	}

	@Override
	public void onRetrySend(Message2 message) {
		// Marked pending and redrawn before the service is started again with the same local id.
		message.status = Message2.Status.PENDING;
		refresh();
		startSend(message);
	}

	private final class LoadMessagesTask extends AsyncTask<Void, Void, RestPayloadResponse<MessagePage>> {
		private final Conversation convo;
		private final boolean older;
		/**
		 * Set on the worker thread only when the conversation was not initialized, and applied on
		 * the UI thread.
		 */
		private Conversation stored;

		LoadMessagesTask(Conversation convo, boolean older) {
			this.convo = convo;
			this.older = older;
		}

		@Override
		protected RestPayloadResponse<MessagePage> doInBackground(Void... params) {
			Context context = MyApp.getContext();
			String me = MyApp.getUsername();
			if (!convo.isInitialized()) {
				stored = groupId > 0 ? Conversation.loadGroup(context, me, groupId)
						: Conversation.loadConversation(context, me, friend, secure);
			}
			// Without older, beforeId stays 0 and the server returns the newest page; with older
			// and a first message of server id 140, it returns up to 20 messages before 140.
			Message2 first = older ? convo.getFirstMessage() : null;
			int beforeId = first == null ? 0 : first.serverId;
			RestClient client = RestClient.getInstance();
			String token = MyApp.getUserKey();
			RestPayloadResponse<MessagePage> response;
			if (groupId > 0) {
				response = client.getGroupMessages(token, groupId, PAGE_SIZE, beforeId);
			} else if (secure) {
				response = client.getSecureMessages(token, friend, PAGE_SIZE, beforeId);
			} else {
				response = client.getMessages(token, friend, PAGE_SIZE, beforeId);
			}
			// Secure messages are decrypted here on the worker thread, before the UI sees them.
			if (secure && response.getCode() == RestResponseCode.SUCCESS) {
				for (Message2 m : response.getPayload().messages) {
					m.decrypt();
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(RestPayloadResponse<MessagePage> response) {
			if (stored != null) {
				// The stored copy is applied first, so the server page is added on top of it.
				convo.initializeFrom(stored);
			}
			if (response.getCode() == RestResponseCode.SUCCESS) {
				MessagePage page = response.getPayload();
				convo.addMessages(page.messages);
				// numOlder above 0 adds the row that loads the previous page; otherwise that row
				// is removed.
				if (page.numOlder > 0) {
					convo.addHistoryMarker();
				} else {
					convo.removeHistoryMarker();
				}
			} else {
				MyApp.showToastResource(R.string.loading_messages_error);
			}
			// Cleared on failure too, so a later resume or tap can load again.
			loading = false;
			// The conversation is updated even when the fragment has been detached, but the views
			// are only touched while it is attached.
			if (isAdded()) {
				refresh();
				acknowledge();
			}
		}
	}
}
