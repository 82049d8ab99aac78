/*
 * Tells the server that a received message has been read, one background task per message, and
 * then marks the message object READ locally. pendingMessageIds holds the server ids of messages
 * with a task in flight: acknowledgeMessage adds the id when it starts a task and refuses to start
 * another for the same id, and each task removes its id when it finishes or is cancelled. Every
 * access to the set is done while holding the set's own monitor.
 */
package com.pritatra.securemessage.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AcknowledgeMessagesFragment extends Fragment {
	public static final String TAG = AcknowledgeMessagesFragment.class.getName();
	
	//task state
	private final Set<Integer> pendingMessageIds = new HashSet<Integer>();
	/**
	 * Holds only the most recently started task; earlier tasks keep running but are no longer
	 * referenced here.
	 */
	private AcknowledgeMessagesTask acknowledgeTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	public final void acknowledgeMessage(Message2 message) {
		synchronized (this.pendingMessageIds) {
			if (!this.pendingMessageIds.contains(message.serverId)) {
				// The id is added after execute returns, but still under the lock, and the task's
				// completion callbacks are posted to the main thread this is called on, so none of
				// them can remove the id before this add.
				this.acknowledgeTask = new AcknowledgeMessagesTask(message);
				this.acknowledgeTask.execute();
				this.pendingMessageIds.add(message.serverId);
			} else {
				Logger.warn("Task already running for msg[" + message.serverId + "]");
			}
		}
	}
	
	final class AcknowledgeMessagesTask extends AsyncTask<Void, Void, Boolean> {
		private final Message2 message;
		
		public AcknowledgeMessagesTask(Message2 message) {
			this.message = message;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Acknowledges only messages not yet read and addressed to the current user;
				// anything else returns false with no request, which onPostExecute then logs as an
				// error.
				if (this.message.readAt == null && 
						MyApp.getUsername().equals(this.message.dstUsername)) {
					RestClient client = RestClient.getInstance();
					String token = MyApp.getUserKey();
					// The read-receipt preference is sent with one-to-one acknowledgements; the
					// group call takes no such flag.
					boolean withReceipts = MyApp.getSession().settings.readReceipts;
					List<Integer> messageIds = new ArrayList<Integer>();
					messageIds.add(this.message.serverId);
					RestResponse response = null;
					if (this.message.isGroupMessage()) {
						if (this.message.secure) {
							// Thrown inside the try, so a secure group message is logged and
							// reported as false rather than ending the task abnormally.
							throw new UnsupportedOperationException("Secure group convos unsupported");
						} else {
							response = client.acknowledgeGroupMessagesRead(
									token, 
									messageIds);
						}
					} else {
						if (this.message.secure) {
							response = client.acknowledgeSecureMessagesRead(
									token, 
									this.message.srcUsername, 
									messageIds,
									withReceipts);
						} else {
							response = client.acknowledgeMessagesRead(
									token, 
									this.message.srcUsername, 
									messageIds,
									withReceipts);
						}
					}
					// Only a SUCCESS code counts as acknowledged.
					return  response.getCode() == RestResponseCode.SUCCESS;
				}
			} catch (Exception e) {
				Logger.trace("Error acknowledging messages");
			}
			return false;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			synchronized (AcknowledgeMessagesFragment.this.pendingMessageIds) {
				AcknowledgeMessagesFragment.this.pendingMessageIds.remove(this.message.serverId);
			}
		}
		
		@Override
		protected void onCancelled(Boolean success) {
			super.onCancelled(success);
			synchronized (AcknowledgeMessagesFragment.this.pendingMessageIds) {
				AcknowledgeMessagesFragment.this.pendingMessageIds.remove(this.message.serverId);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// The id is released whatever the outcome, so a failed acknowledgement can be retried
			// by calling acknowledgeMessage again.
			synchronized (AcknowledgeMessagesFragment.this.pendingMessageIds) {
				AcknowledgeMessagesFragment.this.pendingMessageIds.remove(this.message.serverId);
			}
			try {
				if (success) {
					// Local read state changes only after the server confirms.
					this.message.readAt = new Date();
					this.message.status = Message2.Status.READ;					
					Logger.info("Message [" + this.message.serverId + "] acknowledged [READ]");
				} else {
					Logger.fatal("Error acknowledging message read[" + this.message.serverId + "]");
				}
			} catch (Exception e) {
				Logger.trace("Error processing ack response");
			}
		}
	}
}
