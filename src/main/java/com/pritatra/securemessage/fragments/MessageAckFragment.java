package com.pritatra.securemessage.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationItem;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Retained, UI-less fragment that sends read and received acknowledgements for one conversation on
 * a background task.
 */
public class MessageAckFragment extends Fragment {

	public final static String TAG = MessageAckFragment.class.getName();

	private AcknowledgeMessagesTask acknowledgeTask;
	private boolean running;

	public MessageAckFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * Ignored while a task is running, so a second call before onPostExecute is dropped rather
	 * than queued.
	 */
	public void acknowledge(Conversation convo) {
		if (!running) {
			acknowledgeTask = new AcknowledgeMessagesTask(convo);
			acknowledgeTask.execute();
		}
	}

	final class AcknowledgeMessagesTask extends AsyncTask<Void, Void, Void> {

		private final Conversation conversation;

		public AcknowledgeMessagesTask(Conversation convo) {
			this.conversation = convo;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// message ids to acknowledge
				List<Integer> readIds = new ArrayList<Integer>();
				List<Integer> secureReadIds = new ArrayList<Integer>();
				List<Integer> receivedIds = new ArrayList<Integer>();
				List<Integer> secureReceivedIds = new ArrayList<Integer>();

				// Only Message2 items from others are sorted into four lists; the user's own and other
				// item types are skipped.
				for (ConversationItem item : conversation.getItems()) {

					if (item instanceof Message2) {
						Message2 msg = (Message2)item;

						// skip messages sent by the user; only received ones are acknowledged
						if (MyApp.getUsername().equals(msg.srcUsername)) {
							continue;
						}

						// only messages not yet marked read or delivered
						if (msg.readAt == null || msg.deliveredAt == null) {

							// A message counts as fully read only with non-empty text and a
							// positive ttl; anything else is queued as read.
							boolean fullyRead = msg.text != null && !msg.text.isEmpty() && msg.ttl > 0;

							// read messages
							if (!fullyRead) {
								if (msg.secure) {
									secureReadIds.add(msg.serverId);
								} else {
									readIds.add(msg.serverId);
								}
							}

							// received messages
							else if (msg.deliveredAt == null) {
								if (msg.secure) {
									secureReceivedIds.add(msg.serverId);
								} else {
									receivedIds.add(msg.serverId);
								}
							}
						}
					}
				}

				RestClient client = RestClient.getInstance();
				String userKey = MyApp.getUserKey();

				/**
				 * Acknowledge read messages
				 */
				if (!readIds.isEmpty() || !secureReadIds.isEmpty()) {

					boolean withReceipts = MyApp.getSession().settings.readReceipts;
					RestResponse response = null;
					// Cleared by a failed secure call, so success covers every call made below.
					boolean success = true;

					// group conversation
					if (conversation.isGroup()) {
						// Group acknowledgements have no secure variant, so a secure group aborts
						// the whole run into the catch below.
						if (conversation.secure) {
							throw new UnsupportedOperationException("Secure group convo unsupported");
						}
						// Only readIds are sent for groups; secureReadIds collected for a group
						// are not sent.
						response = client.acknowledgeGroupMessagesRead(userKey, readIds);
					}

					// not group chat
					else {

						// send secure conversation
						if (!secureReadIds.isEmpty()) {
							// When both lists are non-empty, the second call overwrites response,
							// so the secure call's result is kept in success here.
							response = client.acknowledgeSecureMessagesRead(userKey, conversation.friend, secureReadIds, withReceipts);
							success = response.getCode() == RestResponseCode.SUCCESS;
						}

						// insecure
						if (!readIds.isEmpty()) {
							response = client.acknowledgeMessagesRead(userKey, conversation.friend, readIds, withReceipts);
						}
					}

					success = success && response != null && response.getCode() == RestResponseCode.SUCCESS;

					// mark messages as read
					if (success) {
						conversation.markRead(readIds);
						conversation.markRead(secureReadIds);
					}

					String msg = "";
					for (Integer i : readIds) {
						if (!msg.isEmpty())
							msg += ", ";
						msg += i;
					}

					// log
					if (success) {
						Logger.info((conversation.secure ? "Secure " : " ") + "Messages [" + msg + "] acknowledged [READ]");
					} else {
						Logger.fatal("Error acknowledging " + (conversation.secure ? "secure " : "") + "messages read[" + msg + "]");
					}
				}

				/**
				 * Acknowledge received messages
				 */
				// A secure conversation's received ids are collected in secureReceivedIds.
				List<Integer> ackIds = conversation.secure ? secureReceivedIds : receivedIds;
				if (!ackIds.isEmpty()) {

					RestResponse response;

					// send group conversation
					if (conversation.isGroup()) {
						if (conversation.secure) {
							throw new UnsupportedOperationException("Secure group convos unsupported");
						}
						response = client.acknowledgeGroupMessagesReceived(userKey, ackIds);
					}

					// send secure conversation
					else if (conversation.secure) {
						response = client.acknowledgeSecureMessagesReceived(userKey, conversation.friend, ackIds);
					}

					// send insecure conversation
					else {
						response = client.acknowledgeMessagesReceived(userKey, conversation.friend, ackIds);
					}

					boolean success = response != null && response.getCode() == RestResponseCode.SUCCESS;

					if (success) {
						conversation.markDelivered(ackIds);
					}

					String msg = "";
					for (Integer i : ackIds) {
						if (!msg.isEmpty()) {
							msg += ", ";
						}
						msg += i;
					}
					if (success) {
						Logger.info((conversation.secure ? "Secure " : "") + "Messages [" + msg + "] acknowledged [RECEIVED]");
					} else {
						Logger.fatal("Error acknowledging " + (conversation.secure ? "secure " : "") + "messages received[" + msg + "]");
					}
				}
			} catch (Exception e) {
				// Any failure, including the unsupported secure-group case, is swallowed here, and
				// running is still reset in onPostExecute.
				Logger.trace("Error acknowledging messages");
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			running = true;
		}

		@Override
		protected void onPostExecute(Void param) {
			running = false;
		}
	}
}
