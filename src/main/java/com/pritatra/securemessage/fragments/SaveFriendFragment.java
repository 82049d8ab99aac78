/*
 * Saves a friend's display name to the server in a background task and, on success, applies it as
 * the local alias and notifies the hosting activity. saveFriendDisplayName starts a SaveFriendTask
 * unless saving is set. The task sets saving and shows a status message on the attached activity
 * before the request, toasts the outcome through the application context, and clears saving at the
 * end so another save can start.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class SaveFriendFragment extends Fragment {
	public static final String TAG = SaveFriendFragment.class.getName();
	
	//callback
	public interface SaveFriendListener {
		public void onFriendSaved(boolean success);
	}
	private SaveFriendListener listener;
	
	//state
	public boolean saving;
	public SaveFriendTask saveTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity doubles as the Context for status messages, so it must implement
		// SaveFriendListener.
		this.listener = (SaveFriendListener)activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}
	
	public void saveFriendDisplayName(String friendId, String friendName) {
		// A call while a save runs is dropped, not queued, so that later name is never sent;
		// saving is set in onPreExecute, which execute runs before returning.
		if (!saving) {
			saveTask = new SaveFriendTask(friendId, friendName);
			saveTask.execute();
		}
	}
	
	public final class SaveFriendTask extends AsyncTask<Object, Void, Boolean> {
		private final String friendId;
		private final String friendName;
		
		public SaveFriendTask(String friendId, String friendName) {
			this.friendId = friendId;
			this.friendName = friendName;
		}
		
		@Override
		protected void onPreExecute() {
			saving = true;
			
			if (listener != null) {
				// No status is shown if no activity is attached, but the request is still sent.
				MyApp.showStatus((Context) listener, R.string.friend_updating);
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				RestClient client = RestClient.getInstance();
				String token = MyApp.getUserKey();
				RestResponse response = client.saveFriend(token, this.friendId, this.friendName);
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
					MyApp.hideStatus((Context) listener);
				}
				if (success) {
					// The alias changes locally only after the server accepted it, so a failed
					// save leaves the old local name in place.
					MyApp.getFriendData().setAlias(this.friendId, this.friendName);
					MyApp.showToastText(context.getString(R.string.friend_updated, this.friendName));
				} else {
					MyApp.showToastText(context.getString(R.string.friend_updated_error, this.friendName));
				}
				
				//trigger event
				try {
					if (SaveFriendFragment.this.listener != null) {
						if (success) {
							// onFriendSaved fires only on success, so its argument is true;
							// failure is shown by the toast alone.
							SaveFriendFragment.this.listener.onFriendSaved(success);
						}
					}
				} catch (Exception e) {
					Logger.trace("Listener threw and exception");
				}
			} catch (Exception e) {
				Logger.trace("Error processing save friend response");
			}
			// Cleared last so saveFriendDisplayName stays blocked until the result is fully
			// handled, and cleared even if a step above threw.
			SaveFriendFragment.this.saving = false;
		}
	}
}
