/*
 * Fetches the current version information from the server in the background, stores it in the
 * application and alerts the hosting activity when an update is required. The fragment is
 * retained, rebinding its listener in onAttach and clearing it in onDestroy. CheckUpdateTask sets
 * running, stores the payload on SUCCESS, and in onPostExecute asks MyApp for the required and
 * recommended flags.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.objects.SrmVersion;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class UpdateCheckFragment extends Fragment
{
    public static final String TAG = UpdateCheckFragment.class.getName();

    public boolean running;
    private UpdateListener listener;
    public CheckUpdateTask updateTask;

    public interface UpdateListener
    {
        void onSessionChecked(boolean force);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = (UpdateListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // make sure we get called again even after orientation changes
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        listener = null;
    }

    public final class CheckUpdateTask extends AsyncTask<Void, Void, Void>
    {
        private Void checkForUpdate()
        {
            try
            {
                RestPayloadResponse<SrmVersion> response = RestClient.getInstance()
                        .getSrmVersion();
                // Codes other than SUCCESS keep the previous version info; a null response throws
                // and is logged the same way.
                if(response.getCode() == RestResponseCode.SUCCESS)
                {
                    MyApp.setVersionInfo(response.getPayload());
                }
            }
            catch(Exception ex)
            {
                Logger.trace("Error checking for update");
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return checkForUpdate();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // The listener is called only when an update is required, and it receives
                // isUpdateRecommended as its force argument; otherwise nothing is reported.
                if(listener != null && MyApp.isUpdateRequired())
                {
                    listener.onSessionChecked(MyApp.isUpdateRecommended());
                }
            }
            catch(Exception ex)
            {
                Logger.trace("Listener threw an exception");
            }

            // Reset outside the try, so a listener that throws still clears it.
            running = false;
        }

        @Override
        protected void onPreExecute()
        {
            running = true;
        }
    }
}
