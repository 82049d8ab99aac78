/*
 * Renames a message group on the server in a background task under a non-cancelable progress
 * dialog, then records the result locally and hands it to the hosting activity. On success the
 * returned group is saved, the accompanying notification message is prepared, marked outgoing and
 * added to the group's conversation, and the group is refreshed. The listener then receives the
 * payload, or null when the request failed. updating and the dialog are set before the request,
 * restored on a new activity in onActivityCreated, and cleared after the callback.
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

public class UpdateGroupNameFragment extends Fragment {
	public static final String TAG = UpdateGroupNameFragment.class.getName();
	
	//callback
	public interface UpdateGroupNameListener {
		public void onGroupNameUpdated(MessageGroupResponse response);
	}
	private UpdateGroupNameListener listener;
	
	//state
	public boolean updating;
	public UpdateGroupNameTask updateTask;
	private ProgressDialog progressDialog;
	
	private void showProgress() {
		// The dialog is null while detached, so these calls do nothing then.
		if (this.progressDialog != null) {
			this.progressDialog.setMessage(
					getString(R.string.updating_group));
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
	}

	private void dismissProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shows the dialog again on a recreated activity if the rename is still running.
		if (this.updating) {
			showProgress();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Requires the host to implement UpdateGroupNameListener, otherwise the cast throws
		// ClassCastException.
		this.listener = (UpdateGroupNameListener)activity;
		this.progressDialog = new ProgressDialog(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Dismissed before the reference is dropped so the departing activity does not keep a
		// showing dialog.
		dismissProgress();
		this.progressDialog = null;
		this.listener = null;
	}
	
	public final class UpdateGroupNameTask extends AsyncTask<Object, Void, RestPayloadResponse<MessageGroupResponse>> {
		private final int groupId;
		private final String groupName;
		
		public UpdateGroupNameTask(int groupId, String groupName) {
			this.groupId = groupId;
			this.groupName = groupName;
		}
		
		@Override
		protected void onPreExecute() {
			UpdateGroupNameFragment.this.updating = true;
			showProgress();
		}

		@Override
		protected RestPayloadResponse<MessageGroupResponse> doInBackground(Object... params) {
			try {
				//send update group name request
				RestClient client = RestClient.getInstance();  
				String token = MyApp.getUserKey();
				// Returns the raw response whatever its code, leaving the check to onPostExecute
				// on the main thread; an exception yields null.
				return client.updateGroupName(token, this.groupId, this.groupName);
			} catch (Exception e) {
				Logger.trace("Error updating group name");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(RestPayloadResponse<MessageGroupResponse> response) {
			try {
				MessageGroupResponse payload = null;
				
				// A null response from an exception and a non-SUCCESS code both leave payload
				// null.
				if (response != null && response.getCode() == RestResponseCode.SUCCESS) {
					//save group info update
					ConversationManager conversationManager = MyApp.getFriendData();
					payload = response.getPayload();
					// The group is saved before its conversation is looked up by payload.group.id.
					conversationManager.saveGroup(payload.group);
					
					//save updated group info notification
					Conversation conversation = conversationManager.getGroupConversation(payload.group.id);
					Message2 message = payload.message;
					// The server's notification message is prepared and marked OUTGOING before
					// receiveMessage adds it to the conversation.
					message.prepare();
					message.direction = MessageDirection.OUTGOING;
					conversation.receiveMessage(message);
					
					//refresh conversation
					conversationManager.refreshGroup(payload.group.id);
				}
				
				//trigger event
				try {
					if (UpdateGroupNameFragment.this.listener != null) {
						// payload is null on failure, so the listener must accept a null argument.
						UpdateGroupNameFragment.this.listener.onGroupNameUpdated(payload);
					}
				} catch (Exception e) {
					Logger.trace("Listener threw an exception");
				}
			} catch (Exception e) {
				Logger.trace("Error processing update group response");
			}
			// If a local step above throws, the listener is skipped, but updating is still cleared
			// and the dialog dismissed here.
			UpdateGroupNameFragment.this.updating = false;
			dismissProgress();
		}
	}
}
