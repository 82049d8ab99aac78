/*
 * Sends the user's terms-of-service acceptance, with a marketing opt-in flag, to the server on a
 * background task and reports success to the hosting activity. accept starts an AcceptTosTask
 * unless the accepting flag shows one is in flight. The task sets that flag before running, posts
 * the request with the stored user key, marks and saves the session's tosAccepted on success, and
 * clears the flag when done. The fragment is retained across recreation while the listener is
 * swapped on attach and detach, so a result that lands while no activity is attached is not
 * delivered.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class AcceptTosFragment extends Fragment {
	public static final String TAG = AcceptTosFragment.class.getName();
	
	//callback
	public interface AcceptTosListener {
		public void onTosAccepted();
	}
	private AcceptTosListener listener;
	
	//state
	public boolean accepting;
	public AcceptTosTask acceptTosTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its running task and accepting flag, across activity
		// recreation, so the duplicate guard in accept still holds after a rotation.
		setRetainInstance(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement AcceptTosListener; any other activity makes this
		// cast throw ClassCastException.
		this.listener = (AcceptTosListener)activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}
	
	public void accept(boolean acceptMarketing) {
		// Calls made while a task runs are ignored; accepting is set in onPreExecute, which
		// execute runs before returning, so a second call right after the first already sees it
		// true.
		if (!accepting) {
			acceptTosTask = new AcceptTosTask(acceptMarketing);
			acceptTosTask.execute();
		}
	}
	
	public final class AcceptTosTask extends AsyncTask<Object, Void, Boolean> {
		private final Boolean accepted;
		
		public AcceptTosTask(Boolean accepted) {
			this.accepted = accepted;
		}
		
		@Override
		protected void onPreExecute() {
			AcceptTosFragment.this.accepting = true;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				RestClient client = RestClient.getInstance();
				String token = MyApp.getUserKey();
				RestResponse response = client.acceptTOS(token, this.accepted);
				if (response.getCode() == RestResponseCode.SUCCESS) {
					//saved accepted status
					MyApp.getSession().tosAccepted = true;
					MyApp.getSession().saveAsync(MyApp.getContext());
				}
				// Only a SUCCESS code yields true; any exception, including one from saving the
				// session, falls through to false.
				return  response.getCode() == RestResponseCode.SUCCESS;
			} catch (Exception e) {
				Logger.trace("Error accepting TOS");
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			try {
				//trigger event
				try {
					// The listener is not called on failure, so a failed acceptance is reported to
					// the activity only by silence.
					if (AcceptTosFragment.this.listener != null && success) {
						AcceptTosFragment.this.listener.onTosAccepted();
					}
				} catch (Exception e) {
					Logger.trace("Listener threw and exception");
				}
			} catch (Exception e) {
				Logger.trace("Error processing accept TOS response");
			}
			// Cleared after the callback so accept stays blocked until the whole result has been
			// handled.
			AcceptTosFragment.this.accepting = false;
		}
	}
}
