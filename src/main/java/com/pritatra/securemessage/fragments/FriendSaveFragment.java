/*
 * Adds a friend with a nickname through the REST client on a background thread and reports success
 * to the host activity. saveFriend starts a SaveFriendTask only when none is running and both
 * strings are non-empty. The task shows a status through the host activity and sends the request.
 * On the main thread it hides the status, stores the friend locally on SUCCESS, toasts the outcome
 * and calls the listener only on success. No dialog is kept here; the listener doubles as the
 * Context for the status calls.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class FriendSaveFragment extends Fragment {

	public final static String TAG = FriendSaveFragment.class.getName();

	/**
	 * Callback interface.
	 */
	public interface FriendSaveListener {
		void onFriendSaved(final String username, final String nickname, final boolean pending, boolean accepted);
	}

	private FriendSaveListener listener;
	private boolean running;
	private SaveFriendTask saveTask;

	public FriendSaveFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement FriendSaveListener; it is also cast to Context for the
		// status display.
		listener = (FriendSaveListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so running and saveTask survive activity recreation.
		setRetainInstance(true);
	}

	public void saveFriend(String username, String nickname, boolean accepted) {
		// Calls while a task runs, or with a null or empty username or nickname, are ignored with
		// no feedback.
		if (!running && username != null && !username.isEmpty() && nickname != null && !nickname.isEmpty()) {
			saveTask = new SaveFriendTask(username, nickname, accepted);
			saveTask.execute();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Without a listener, the status calls and callback are skipped, but the local save and
		// toast still happen.
		listener = null;
	}

	final class SaveFriendTask extends AsyncTask<Void, Void, RestResponseCode> {


		private final String username;
		private final String nickname;
		private boolean accepted = false;
		/**
		 * Never set to true in this class, so listeners always receive pending as false.
		 */
		private boolean pending = false;

		public SaveFriendTask(String username, String nickname, boolean accepted) {
			this.username = username;
			this.nickname = nickname;
			this.accepted = accepted;
			this.pending = false;
		}

		@Override
		protected RestResponseCode doInBackground(Void... params) {
			try {
				RestClient client = RestClient.getInstance();
				RestResponse response = client.addFriend(MyApp.getUserKey(), username, nickname);
				return response.getCode();
			} catch (Exception e) {
				Logger.trace("Error updating invitation");
				// Any exception, including one from a null response, is reported as FAILURE so
				// onPostExecute takes the error path.
				return RestResponseCode.FAILURE;
			}
		}

		@Override
		protected void onPreExecute() {
			running = true;

			// show
			if (listener != null) {
				MyApp.showStatus((Context)listener, R.string.friend_updating);
			}
		}

		@Override
		protected void onPostExecute(RestResponseCode code) {

			try {

				// Taken from MyApp rather than the listener, so the toast text can be built while
				// detached.
				Context context = MyApp.getContext();

				// hide
				if (listener != null) {
					MyApp.hideStatus((Context)listener);
				}

				// success
				int messageId;
				Object[] params;
				if (code == RestResponseCode.SUCCESS) {

					// save locally
					Friend friend = new Friend(username, nickname);
					MyApp.getFriendData().addFriend(friend);
					// Rebuilt right after the add so the contact lists include the new friend
					// before the listener is called.
					MyApp.getFriendData().rebuildContactLists();

					// message
					messageId = R.string.friend_confirmed;
					params = new Object[]{ nickname };
				}

				// failure
				else {
					messageId = R.string.friend_confirmed_error;
					// Every non-SUCCESS code, including FAILURE from doInBackground, gets the same
					// error text with the nickname.
					params = new Object[]{ nickname };
				}

				// toast
				MyApp.showToastText(context.getString(messageId, params));

				// send result
				try {
					if (listener != null && code == RestResponseCode.SUCCESS) {
						listener.onFriendSaved(username, nickname, pending, accepted);
					}
				} catch (Exception e) {
					Logger.trace("Listener threw and exception");
				}
			} catch (Exception e) {
				Logger.trace("Error processing save friend response");
			}

			// Placed after the catch so a failure above still unlocks saveFriend.
			running = false;
		}
	}
}
