/*
 * Fetches the user's blocked friends from the server on a worker thread and delivers the list to
 * the hosting activity. Because the instance is retained, onAttach rebinds the listener and
 * creates a new progress dialog for each activity. onActivityCreated shows that dialog again when
 * running is true, and onDetach dismisses and drops both. LoadBlacklistTask marks running and
 * shows the dialog before the request, then reports a success flag and the list, clearing running
 * and the dialog afterwards.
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
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

import java.util.List;

public class BlacklistFragment2 extends Fragment
{
    public static final String TAG = BlacklistFragment2.class.getName();

    public boolean running;

    private BlacklistListener listener = null;
    private ProgressDialog progressDialog = null;
    public LoadBlacklistTask blacklistTask = null;

    public interface BlacklistListener
    {
        void onBlacklistLoaded(boolean result, List<Friend> blocked);
    }

    private void showProgressDialog()
    {
        if(progressDialog != null)
        {
            progressDialog.setMessage(getString(R.string.blacklist_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void hideProgressDialog()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement BlacklistListener.
        listener = (BlacklistListener)activity;
        progressDialog = new ProgressDialog(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // make sure we get called again even after orientation changes
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        hideProgressDialog();
        progressDialog = null;
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(running)
        {
            showProgressDialog();
        }
    }

    public final class LoadBlacklistTask extends AsyncTask<Void, Void, RestPayloadResponse<List<Friend>>>
    {
        private RestPayloadResponse<List<Friend>> fetchBlacklist()
        {
            RestPayloadResponse<List<Friend>> response = null;

            try
            {
                // Any exception, such as a failed network call, leaves the response null.
                response = RestClient.getInstance().getBlacklist(MyApp.getUserKey());
            }
            catch(Exception ex)
            {
                Logger.trace("Error getting blacklist");
            }

            return response;
        }

        @Override
        protected RestPayloadResponse<List<Friend>> doInBackground(Void... params)
        {
            return fetchBlacklist();
        }

        @Override
        protected void onPostExecute(RestPayloadResponse<List<Friend>> result)
        {
            try
            {
                // A null response and any code other than SUCCESS both give false, so the listener
                // gets (false, null); only SUCCESS passes the payload on.
                boolean blacklistResult = result != null
                        && result.getCode() == RestResponseCode.SUCCESS;
                List<Friend> blacklist = null;

                if(blacklistResult)
                {
                    blacklist = result.getPayload();
                }

                try
                {
                    // When no activity is attached the listener is null and the result is dropped.
                    if(listener != null)
                    {
                        listener.onBlacklistLoaded(blacklistResult, blacklist);
                    }
                }
                catch(Exception ex)
                {
                    Logger.trace("Listener threw an exception");
                }
            }
            catch(Exception ex)
            {
                Logger.fatal("Error processing blaclist response");
            }

            // Reset after both catches, so a failure in the callback cannot leave the dialog
            // showing.
            running = false;
            hideProgressDialog();
        }

        @Override
        protected void onPreExecute()
        {
            running = true;
            showProgressDialog();
        }
    }
}
