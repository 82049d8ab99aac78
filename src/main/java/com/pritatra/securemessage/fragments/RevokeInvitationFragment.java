/*
 * Revokes a friend invitation on the server in a background task and shows a status message on the
 * attached activity while it runs. On success it removes the invitation from the friend data's
 * sent and received lists, toasts the result and reports to the activity; on failure it only
 * toasts. RevokeInvitationTask sets revoking before the request and clears it at the end, and
 * reads the listener field at each step, so the status and callback go to whichever activity is
 * attached at that moment.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.Invitation;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class RevokeInvitationFragment extends Fragment {
	public static final String TAG = RevokeInvitationFragment.class.getName();
	
	//callback
	public interface RevokeInvitationListener {
		public void onRevoked(boolean success);
	}
	private RevokeInvitationListener listener;
	
	//state
	public boolean revoking;
	public RevokeInvitationTask revokeTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is also cast to Context for status display, so the host must be an activity
		// implementing RevokeInvitationListener.
		this.listener = (RevokeInvitationListener)activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}
	
	public final class RevokeInvitationTask extends AsyncTask<Object, Void, Boolean> {
		private final Invitation invitation;
		
		public RevokeInvitationTask(Invitation invitation) {
			this.invitation = invitation;
		}
		
		@Override
		protected void onPreExecute() {
			revoking = true;
			
			if (listener != null) {
				// Skipped when no activity is attached; the request still goes ahead.
				MyApp.showStatus((Context) listener, R.string.revoking_invitation);
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				RestClient client = RestClient.getInstance();
				String token = MyApp.getUserKey();
				// The invitation is identified to the server by its invitationKey alone.
				RestResponse response = client.revokeInvitation(token, this.invitation.invitationKey);
				if (response.getCode() == RestResponseCode.SUCCESS) {
					return true;
				}
			} catch (Exception e) {
				Logger.trace("Error updating invitation");
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			try {
				//update UI
				Context context = MyApp.getContext();
				if (listener != null) {
					// Hidden on the activity attached now, which may not be the one that showed
					// the status if it was recreated meanwhile.
					MyApp.hideStatus((Context) listener);
				}
				if (success) {
					// Removing the key from both lists means the caller need not know which list
					// holds it.
					MyApp.getFriendData().removeSentRequest(this.invitation.invitationKey);
					MyApp.getFriendData().removeReceivedRequest(this.invitation.invitationKey);
					MyApp.showToastText(context.getString(R.string.invitation_revoked, this.invitation.toDisplayName));
				} else {
					MyApp.showToastText(context.getString(R.string.friend_deleted_error, this.invitation.toDisplayName));
				}
				
				//trigger event
				try {
					if (RevokeInvitationFragment.this.listener != null) {
						// onRevoked is called only on success, so its argument is true whenever it
						// fires; failures are reported by the toast alone.
						if (success) {
							RevokeInvitationFragment.this.listener.onRevoked(success);
						}
					}
				} catch (Exception e) {
					Logger.trace("Listener threw and exception");
				}
			} catch (Exception e) {
				Logger.trace("Error processing revoke invite response");
			}
			RevokeInvitationFragment.this.revoking = false;
		}
	}
}
