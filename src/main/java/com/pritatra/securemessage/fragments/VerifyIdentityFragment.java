/*
 * Submits a verification code for a linked email address or phone number to the server in a
 * background task, under a progress dialog whose text depends on the identity type. On success it
 * marks the matching entry in the session settings' linkedEmails or linkedPhoneNumbers list as
 * verified and shows a toast. The listener then gets the outcome and, on failure, a string
 * resource that separates an invalid request from other errors. verifyCode ignores calls while
 * verifying is set; the flag and dialog are set before the request, restored on a new activity in
 * onActivityCreated, and cleared after the callback.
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
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class VerifyIdentityFragment extends Fragment {
	public static final String TAG = VerifyIdentityFragment.class.getName();
	
	//callback
	public interface VerifyIdentityListener {
		public void onVerificationResult(boolean success, int messageResourceId);
	}
	private VerifyIdentityListener listener;
	
	//state
	public boolean verifying;
	public VerifyIdentityTask verifyTask;
	/**
	 * String resource for the dialog text, chosen in onPreExecute and kept in a field so
	 * onActivityCreated can show the same text after recreation.
	 */
	private int progressMessageId;
	private ProgressDialog progressDialog;
	
	private void showProgress() {
		if (this.progressDialog != null) {
			// Reads the stored id, so progressMessageId must be set before the first show.
			this.progressDialog.setMessage(
					getString(this.progressMessageId));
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
		// Re-shows with progressMessageId still holding the text chosen when the task began.
		if (this.verifying) {
			showProgress();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.listener = (VerifyIdentityListener)activity;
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
		dismissProgress();
		this.progressDialog = null;
		this.listener = null;
	}
	
	public void verifyCode(DiscoverableIdentity identity, int code) {
		// Duplicate calls are ignored while a verification runs; verifying is set in onPreExecute,
		// which runs inside execute.
		if (!verifying) {
			verifyTask = new VerifyIdentityTask(identity, code);
			verifyTask.execute();
		}
	}
	
	public final class VerifyIdentityTask extends AsyncTask<Object, Void, RestResponse> {
		private final DiscoverableIdentity identity;
		private final int code;
		
		public VerifyIdentityTask(DiscoverableIdentity identity, int code) {
			this.identity = identity;
			this.code = code;
		}
		
		@Override
		protected void onPreExecute() {
			VerifyIdentityFragment.this.verifying = true;
			// Any type other than EMAIL gets the phone wording.
			if (this.identity.type == ContactType.EMAIL) {
				VerifyIdentityFragment.this.progressMessageId = R.string.pref_auto_discovery_verifying;
			} else {
				VerifyIdentityFragment.this.progressMessageId = R.string.pref_auto_discovery_verifying_phone;
			}
			showProgress();
		}

		@Override
		protected RestResponse doInBackground(Object... params) {
			try {
				RestClient client = RestClient.getInstance();
				String token = MyApp.getUserKey(); 
				// The response is returned whatever its code; a thrown exception yields null.
				return client.verifyDiscoverableIdentity(token, this.identity.id, this.code);
			} catch (Exception e) {
				Logger.trace("Error verifying identity");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(RestResponse response) {
			try {
				boolean success = true;
				// 0 means no message; only the failure branch sets a resource id.
				int messageResourceId = 0;
				
				if (response != null && response.getCode() == RestResponseCode.SUCCESS) {
					// The list is picked by the same EMAIL test; the first entry with a matching
					// id is marked, and if none matches nothing changes but the success toast and
					// result still follow.
					for (DiscoverableIdentity di : this.identity.type == ContactType.EMAIL ?
							MyApp.getSession().settings.linkedEmails :
							MyApp.getSession().settings.linkedPhoneNumbers) {
						if (di.id == this.identity.id) {
							di.verified = true;
							break;
						}
					}
					
					if (this.identity.type == ContactType.EMAIL) {
						MyApp.showToastResource(R.string.pref_auto_discovery_verified_email);
					} else {
						MyApp.showToastResource(R.string.pref_auto_discovery_verified_phone);
					}
				} else {
					success = false;
					// FAILURE_INVALID_REQUEST gets its own message; a null response or any other
					// code gets the generic error.
					if (response != null && response.getCode() == RestResponseCode.FAILURE_INVALID_REQUEST) {
						messageResourceId = R.string.pref_auto_discovery_verify_invalid;
					} else {
						messageResourceId = R.string.pref_auto_discovery_verify_error;
					}
				}
				
				//trigger event
				try {
					if (VerifyIdentityFragment.this.listener != null) {
						// For example, a FAILURE_INVALID_REQUEST response arrives as (false,
						// pref_auto_discovery_verify_invalid) and a success as (true, 0).
						VerifyIdentityFragment.this.listener.onVerificationResult(success, messageResourceId);
					}
				} catch (Exception e) {
					Logger.trace("Listener threw an exception");
				}
			} catch (Exception e) {
				Logger.trace("Error processing verify identity response");
			}
			// Cleared even when processing threw, so verifyCode accepts the next attempt.
			VerifyIdentityFragment.this.verifying = false;
			dismissProgress();
		}
	}
}
