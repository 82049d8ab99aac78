/*
 * Sends one blacklist request for a friend on a background thread and reports the result to the
 * host activity. blacklist starts an AddToBlacklistTask unless one is already running. The task
 * sets running, shows a progress dialog and calls the REST client with the user key and username.
 * Back on the main thread it toasts a message chosen by the response code, removes the friend
 * locally on SUCCESS and notifies the listener. The fragment is retained, so running and the task
 * outlive activity recreation, while the dialog and listener are rebuilt in onAttach and dropped
 * in onDetach.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class BlacklistFragment extends Fragment {

	public final static String TAG = BlacklistFragment.class.getName();

	private AddToBlacklistTask blacklistTask;
	private boolean running;
	private ProgressDialog progressDialog;

	private BlacklistListener listener;

	public interface BlacklistListener {
		public void onBlacklistResult(boolean success, Friend friend);
	}

	private void showProgress() {
		if (progressDialog != null) {
			progressDialog.setMessage(getString(R.string.blacklist_loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement BlacklistListener, or this cast throws
		// ClassCastException during attach.
		listener = (BlacklistListener) activity;

		// progress dialog
		progressDialog = new ProgressDialog(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps running and the task across configuration changes, so a
		// request in flight is neither restarted nor lost.
		setRetainInstance(true);
	}

	public BlacklistFragment() {
		// Required empty public constructor
	}

	public void blacklist(Friend friend) {
		// Only one request at a time: a call made while a task runs is dropped without feedback.
		if (!running) {
			blacklistTask = new AddToBlacklistTask(friend);
			blacklistTask.execute();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// hide progress
		hideProgress();
		// With the dialog and listener cleared, a task that finishes while detached skips both and
		// only resets running.
		progressDialog = null;

		listener = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onAttach builds a fresh, hidden dialog after recreation, so a request still in flight is
		// shown again here.
		if (running) {
			showProgress();
		}
	}

	final class AddToBlacklistTask extends AsyncTask<Void, Void, RestResponse> {

		private Friend friend;

		public AddToBlacklistTask(Friend friend) {
			this.friend = friend;
		}

		@Override
		protected RestResponse doInBackground(Void... params) {

			try {
				RestClient client = RestClient.getInstance();
				return client.addToBlacklist(MyApp.getUserKey(), friend.username);
			} catch (Exception e) {
				Logger.trace("Error adding user " + friend.username + " to blacklist. ");
			}

			// On null, getCode in onPostExecute throws and its outer catch logs it, so no toast or
			// listener call follows.
			return null;
		}

		@Override
		protected void onPreExecute() {
			running = true;
			showProgress();
		}

		@Override
		protected void onPostExecute(RestResponse response) {

			try {

				// success
				RestResponseCode code = response.getCode();
				if (code == RestResponseCode.SUCCESS) {
					MyApp.showToastText(getString(R.string.blacklist_added, friend.username));

					// remove friend
					MyApp.getFriendData().removeFriend(friend.username);

					// call listener
					try {
						if (listener != null) {
							// Reached only on SUCCESS, so the first argument is always true; other
							// codes only toast and never call the listener.
							listener.onBlacklistResult(response.getCode() == RestResponseCode.SUCCESS, friend);
						}
					} catch (Exception e) {
						Logger.trace("Listener threw an exception");
					}
				}

                // not found
                else if (code == RestResponseCode.FAILURE_NOT_A_VALID_USER) {
                    MyApp.showToastResource(R.string.not_a_valid_user);
                }

                // friend exists
                else if (code == RestResponseCode.FAILURE_FRIEND_ALREADY_EXISTS) {
                    MyApp.showToastResource(R.string.friend_already_in_list);
                }

                // already blacklisted
                else if (code == RestResponseCode.FAILURE_FRIEND_ALREADY_BLACKLISTED) {
                    MyApp.showToastResource(R.string.user_already_blacklisted);
                }

                // unknown error
                else {
                    MyApp.showToastResource(R.string.blacklist_add_error);
                }
			} catch (Exception e) {
				Logger.trace("Error processing add blacklist response");
			}

			// Placed after the catch so a failure while handling the response still unlocks
			// blacklist and dismisses the dialog.
			running = false;
			hideProgress();
		}
	}
}
