/*
 * Fetches the user's account record from the server in the background, copies it into the shared
 * session and saves it, then tells the hosting activity, with a non-cancelable progress dialog
 * shown meanwhile. LoadAccountTask sets loading and shows the dialog before the request and clears
 * both afterwards. The dialog is rebuilt for each new activity in onAttach and torn down in
 * onDetach, and onActivityCreated reopens it when a load is still running after recreation.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.Account;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class AccountInfoFragment extends Fragment {
	public static final String TAG = AccountInfoFragment.class.getName();

	//callback
	public interface AccountInfoListener {
		public void onAccountLoaded();
	}
	private AccountInfoListener listener;

	//state
	public boolean loading;
	public LoadAccountTask loadTask;
	private ProgressDialog progressDialog;

	private void showProgress() {
		// The dialog exists only while an activity is attached, so showing or dismissing in
		// between does nothing.
		if (this.progressDialog != null) {
			this.progressDialog.setMessage(
					getString(R.string.progress_loading_account));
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
		// Restores the dialog after a configuration change, since the previous activity's dialog
		// was dismissed in onDetach.
		if (this.loading) {
			showProgress();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.listener = (AccountInfoListener)activity;
		// A new dialog per attach, bound to the current activity's window.
		this.progressDialog = new ProgressDialog(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dismissed before the reference is dropped so the departing activity is not left with a
		// showing dialog.
		dismissProgress();
		this.progressDialog = null;
		this.listener = null;
	}

	public final class LoadAccountTask extends AsyncTask<Object, Void, Account> {
		@Override
		protected void onPreExecute() {
			AccountInfoFragment.this.loading = true;
			showProgress();
		}

		@Override
		protected Account doInBackground(Object... params) {
			try {
				RestClient client = RestClient.getInstance();
				String token = MyApp.getUserKey();
				RestPayloadResponse<Account> response = client.getAccountInfo(token);
				if (response.getCode() == RestResponseCode.SUCCESS) {
					return response.getPayload();
				}
				// A non-SUCCESS code shows an error toast and yields null; an exception is only
				// logged and also yields null.
				MyApp.showToastResource(R.string.error_loading_account);
			} catch (Exception e) {
				Logger.trace("Error getting account info");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Account account) {
			try {
				// A null account leaves the session unchanged, yet onAccountLoaded below still
				// fires, so the listener is told on failure too and must read the session to tell
				// the cases apart.
				if (account != null) {
					MyApp.getSession().copyFrom(account);
					MyApp.getSession().saveAsync(MyApp.getContext());
				}
				try {
					if (AccountInfoFragment.this.listener != null) {
						AccountInfoFragment.this.listener.onAccountLoaded();
					}
				} catch (Exception e) {
					Logger.trace("Listener threw an exception");
				}
			} catch (Exception e) {
				Logger.trace("Error processing account response");
			}
			AccountInfoFragment.this.loading = false;
			dismissProgress();
		}
	}
}
