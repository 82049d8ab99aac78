/*
 * Adds a list of usernames to a message group on a background thread and updates local group and
 * conversation state from the server's reply. addParticipants starts an AddParticipantsTask unless
 * one is running. The task shows a progress dialog and calls the REST client with the user key,
 * group id and names. On SUCCESS it saves the returned group, stores the returned message as
 * outgoing in that group's conversation and refreshes the group, then tells the listener. The
 * running flag and the task survive activity recreation, while the dialog and listener follow the
 * attached activity.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationManager;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.MessageDirection;
import com.pritatra.securemessage.objects.MessageGroupResponse;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

import java.util.List;

public class GroupParticipantFragment extends Fragment {

	public final static String TAG = GroupParticipantFragment.class.getName();

	// listener
	public interface ParticipantListener {
		public void onParticipantAdded(final MessageGroupResponse response);
	}

	// attributes
	private ParticipantListener listener;
	public AddParticipantsTask participantsTask;
	public boolean running;
	private ProgressDialog progressDialog;

	// constructor
	public GroupParticipantFragment() {}

	/**************
	 * Lifecycle
	 **************/

	// show progress
	private void showProgress() {
		if (progressDialog != null) {
			progressDialog.setMessage(getString(R.string.adding_participant));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	// hide progress
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ParticipantListener, or this cast throws
		// ClassCastException during attach.
		listener = (ParticipantListener) activity;

		// progress dialog
		progressDialog = new ProgressDialog(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so running and participantsTask persist across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// hide progress
		hideProgress();
		// Once cleared, a task finishing while detached still updates local group state but skips
		// the dialog and listener.
		progressDialog = null;

		listener = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The dialog created in onAttach starts hidden, so a request still in flight is shown
		// again after recreation.
		if (running) {
			showProgress();
		}
	}

	public void addParticipants(int groupId, List<String> participants) {
		// Only one request at a time; a call during a running task is dropped without feedback.
		if (!running) {
			participantsTask = new AddParticipantsTask(groupId, participants);
			participantsTask.execute();
		}
	}

	/**************
	 * Task
	 **************/

	public final class AddParticipantsTask extends AsyncTask<Void, Void, RestPayloadResponse<MessageGroupResponse>> {

		private final int groupId;
		/**
		 * The caller's list is held as is and passed to the request on the background thread.
		 */
		private final List<String> participants;

		public AddParticipantsTask(int groupId, List<String> participants) {
			this.groupId = groupId;
			this.participants = participants;
		}

		@Override
		protected RestPayloadResponse<MessageGroupResponse> doInBackground(Void... params) {

			RestClient client;
			try {
				String userKey = MyApp.getUserKey();
				client = RestClient.getInstance();
				return client.addGroupParticipants(userKey, groupId, participants);
			} catch (Exception e) {
				Logger.trace("Error adding participant");
			}

			// A null result leads onPostExecute to pass null to the listener and change nothing
			// locally.
			return null;
		}

		@Override
		protected void onPreExecute() {
			running = true;
			showProgress();
		}

		@Override
		protected void onPostExecute(RestPayloadResponse<MessageGroupResponse> response) {

			try {
				MessageGroupResponse groupResponse;
				if (response != null && response.getCode() == RestResponseCode.SUCCESS) {

					ConversationManager friendData = MyApp.getFriendData();

					groupResponse = response.getPayload();

					// save group
					friendData.saveGroup(groupResponse.group);

					// save message
					Conversation conversation = friendData.getGroupConversation(groupResponse.group.id);
					Message2 message = groupResponse.message;

					// The reply's message is prepared and marked OUTGOING before receiveMessage
					// stores it in the conversation.
					message.prepare();
					message.direction = MessageDirection.OUTGOING;
					// If no conversation is found for the id, this call throws, the outer catch
					// logs it and the listener is not called.
					conversation.receiveMessage(message);

					// refresh group conversation
					friendData.refreshGroup(groupResponse.group.id);
				} else {
					// A null response or any non-SUCCESS code gives the listener null, with no
					// local changes.
					groupResponse = null;
				}

				try {
					if (listener != null) {
						listener.onParticipantAdded(groupResponse);
					}
				} catch (Exception e) {
					Logger.trace("Listener threw an exception");
				}
			}
			catch (Exception e) {
				Logger.trace("Error processing participant response");
			}

			// Placed after the catch so a failure above still unlocks addParticipants and
			// dismisses the dialog.
			running = false;
			hideProgress();
		}
	}
}
