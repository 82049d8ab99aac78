/*
 * Registers an email address as a discoverable identity for the current user on a background
 * thread and hands the outcome to the host activity. submitIdentity starts an
 * AddDiscoverableIdentityTask unless one is running. The task shows a progress dialog and calls
 * the REST client with the user key, contact type and email. On the main thread it turns the
 * response code into an identity and a string resource for the listener. The running flag and the
 * task survive activity recreation, while the dialog and listener are tied to the attached
 * activity.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.ContactType;
import com.pritatra.securemessage.objects.DiscoverableIdentity;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class DiscoverableIdentityFragment extends Fragment {

	public final static String TAG = DiscoverableIdentityFragment.class.getName();

	// listener
	public interface DiscoverableIdentityListener {
		public void onIdentityResult(DiscoverableIdentity identity, int messageResource);
	}

	// attributes
	private DiscoverableIdentityListener listener;
	public AddDiscoverableIdentityTask identityTask;
	public boolean running;
	private ProgressDialog progressDialog;

	// constructor
	public DiscoverableIdentityFragment() {}

	/**************
	 * Lifecycle
	 **************/

	// show progress
	private void showProgress() {
		if (progressDialog != null) {
			progressDialog.setMessage(getString(R.string.pref_auto_discovery_adding_email));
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
		// The host activity must implement DiscoverableIdentityListener, or this cast throws
		// ClassCastException during attach.
		listener = (DiscoverableIdentityListener) activity;

		// progress dialog
		progressDialog = new ProgressDialog(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so running and identityTask persist when the activity is recreated mid-request.
		setRetainInstance(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// hide progress
		hideProgress();
		// Once cleared, a task finishing while detached skips the dialog and the listener but
		// still stores a linked identity.
		progressDialog = null;

		listener = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fresh dialog from onAttach starts hidden, so an in-flight request is shown again after
		// recreation.
		if (running) {
			showProgress();
		}
	}

	public void submitIdentity(ContactType type, String email) {
		// A second submission while one is running is ignored without feedback.
		if (!running) {
			identityTask = new AddDiscoverableIdentityTask(type, email);
			identityTask.execute();
		}
	}

	/**************
	 * Task
	 **************/

	public final class AddDiscoverableIdentityTask extends AsyncTask<Void, Void, RestPayloadResponse<DiscoverableIdentity>> {

		private final ContactType type;
		private final String email;

		public AddDiscoverableIdentityTask(ContactType type, String email) {
			this.type = type;
			this.email = email;
		}

		@Override
		protected RestPayloadResponse<DiscoverableIdentity> doInBackground(Void... params) {

			RestClient client;
			try {
				String userKey = MyApp.getUserKey();
				client = RestClient.getInstance();
				return client.addDiscoverableIdentity(userKey, type, email);

			} catch (Exception e) {
				Logger.trace("Error adding discoverable identity");
			}

			// Any exception becomes null, which onPostExecute reports with the default
			// update-error resource and a null identity.
			return null;
		}

		@Override
		protected void onPreExecute() {
			running = true;
			showProgress();
		}

		@Override
		protected void onPostExecute(RestPayloadResponse<DiscoverableIdentity> response) {

			try {

				DiscoverableIdentity identity = null;
				// Default outcome, kept for a null response and for any code not matched below.
				int messageId = R.string.pref_auto_discovery_update_error;
				if (response != null) {

					// FAILURE_UNABLE_TO_SEND_EMAIL is handled like SUCCESS: the payload is still
					// stored as a linked identity, and only an extra toast tells the user the
					// email was not sent.
					if (response.getCode() == RestResponseCode.SUCCESS || response.getCode() == RestResponseCode.FAILURE_UNABLE_TO_SEND_EMAIL) {
						identity = response.getPayload();
						// Appended to the session's linked emails on the main thread, before the
						// listener is called.
						MyApp.getSession().settings.linkedEmails.add(identity);

						if (response.getCode() != RestResponseCode.SUCCESS) {
							MyApp.showToastResource(R.string.pref_auto_discovery_send_email_error);
						}

						// On these two codes the listener gets the payload and 0. Every other path
						// that reaches it gets a null identity and one of the three error
						// resources.
						messageId = 0;
					} else if (response.getCode() == RestResponseCode.FAILURE_IDENTITY_ALREADY_LINKED) {
						messageId = R.string.pref_auto_discovery_email_linked;
						Logger.fatal("Identity already linked [" + email + "]");

					} else if (response.getCode() == RestResponseCode.FAILURE_INVALID_IDENTITY) {
						messageId = R.string.pref_auto_discovery_invalid_email;
						Logger.fatal("Invalid identity [" + email + "]");
					}

				}

				try {
					if (listener != null) {
						listener.onIdentityResult(identity, messageId);
					}
				} catch (Exception e) {
					Logger.trace("Listener threw an exception");
				}
			}
			catch (Exception e) {
				Logger.trace("Error processing email identity response");
			}

			// Runs even if handling above threw, so a later submitIdentity is not blocked.
			running = false;
			hideProgress();
		}
	}
}
