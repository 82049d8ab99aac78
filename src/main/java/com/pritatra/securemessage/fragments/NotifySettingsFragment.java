/*
 * Tells the server that the user's settings have been initialised, on a background task under a
 * non-cancelable progress dialog, and passes the boolean outcome to the hosting activity.
 * NotifySettingsTask raises notifying and shows the dialog before the request and clears both
 * after the listener is called. The dialog follows the current activity through onAttach and
 * onDetach, and onActivityCreated shows it again if a request is still running after recreation.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class NotifySettingsFragment extends Fragment {
	public static final String TAG = NotifySettingsFragment.class.getName();

	//callback
	public interface NotifySettingsListener {
		public void onSettingsNotified(boolean success);
	}
	private NotifySettingsListener listener;

	//state
	public boolean notifying;
	public NotifySettingsTask notifyTask;
	private ProgressDialog progressDialog;

	private void showProgress() {
		// No dialog exists while detached, so these calls do nothing then.
		if (this.progressDialog != null) {
			this.progressDialog.setMessage(
					getString(R.string.updating_settings));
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reopens the progress dialog on the new activity when the task outlived the old one.
		if (this.notifying) {
			showProgress();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement NotifySettingsListener.
		this.listener = (NotifySettingsListener)activity;
		this.progressDialog = new ProgressDialog(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		dismissProgress();
		this.progressDialog = null;
		this.listener = null;
	}

	public final class NotifySettingsTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			NotifySettingsFragment.this.notifying = true;
			showProgress();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				RestClient client = RestClient.getInstance();
				String token = MyApp.getUserKey();
				RestResponse response = client.notifySettingsInitialized(token);
				// Any non-SUCCESS code or exception ends as false.
				if (response.getCode() == RestResponseCode.SUCCESS) {
					return true;
				}
			} catch (Exception e) {
				Logger.trace("Error notifying settings initialized");
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			//trigger event
			try {
				// The listener hears failure as well as success; with no activity attached the
				// result is lost, though notifying is still cleared below.
				if (NotifySettingsFragment.this.listener != null) {
					NotifySettingsFragment.this.listener.onSettingsNotified(success);
				}
			} catch (Exception e) {
				Logger.trace("Listener threw an exception");
			}
			NotifySettingsFragment.this.notifying = false;
			dismissProgress();
		}
	}
}
