/*
 * Links a phone or other contact identity to the user's account on a worker thread and reports the
 * outcome to the hosting activity. The fragment keeps its instance across activity recreation, so
 * the running flag and the task outlive the activity. onAttach binds each new activity as the
 * listener and builds a fresh progress dialog, onActivityCreated shows it again if a task is still
 * in flight, and onDetach dismisses and drops both. AddPhoneTask sets running and shows the dialog
 * in onPreExecute, sends the request in doInBackground, then in onPostExecute stores the identity,
 * notifies the listener and clears running.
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

public class AddPhoneFragment extends Fragment
{
    public static final String TAG = AddPhoneFragment.class.getName();

    /**
     * True from the task's onPreExecute until the end of its onPostExecute; onActivityCreated
     * reads it to restore the dialog after the activity is recreated.
     */
    public boolean running;

    private PhoneAddedListener listener;
    private ProgressDialog progressDialog;
    public AddPhoneTask task;

    public interface PhoneAddedListener
    {
        /**
         * identity is the linked identity on success or null otherwise; result is 0 on success,
         * including when the SMS could not be sent, or a string resource id describing the
         * failure.
         */
        void onIdentityAdded(DiscoverableIdentity identity, int result);
    }

    private void showProgressDialog()
    {
        // The dialog is null while detached, so calls made between onDetach and the next onAttach
        // do nothing.
        if(progressDialog != null)
        {
            progressDialog.setMessage(getString(R.string.pref_auto_discovery_adding_phone));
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
        // The host activity must implement PhoneAddedListener; any other activity makes this cast
        // throw ClassCastException.
        listener = (PhoneAddedListener)activity;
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
        // Dismissing before dropping the reference keeps the dialog from outliving the old
        // activity; a running task then finds both fields null until the next attach.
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

    public final class AddPhoneTask extends AsyncTask<Void, Void, RestPayloadResponse<DiscoverableIdentity>>
    {
        private final ContactType type;
        private final String identityValue;

        public AddPhoneTask(ContactType type, String val)
        {
            this.type = type;
            this.identityValue = val;
        }

        private RestPayloadResponse<DiscoverableIdentity> addIdentityRequest()
        {
            RestPayloadResponse<DiscoverableIdentity> response = null;

            try
            {
                String token = MyApp.getUserKey();
                RestClient client = RestClient.getInstance();
                // Any exception, such as a failed network call, leaves response null, which
                // onPostExecute must then cope with.
                response = client.addDiscoverableIdentity(
                        token, type, identityValue);
            }
            catch(Exception ex)
            {
                Logger.trace("Error adding phone identity");
            }

            return response;
        }

        @Override
        protected RestPayloadResponse<DiscoverableIdentity> doInBackground(Void... params)
        {
            return addIdentityRequest();
        }

        @Override
        protected void onPostExecute(RestPayloadResponse<DiscoverableIdentity> result)
        {
            DiscoverableIdentity identity = null;
            // Stays 0 for the two accepted codes, so the listener treats 0 as success; for example
            // FAILURE_INVALID_IDENTITY yields the invalid-phone string id instead.
            int resultCode = 0;

            try
            {
                // FAILURE_UNABLE_TO_SEND_SMS still carries a created identity, so it is stored
                // like a success and only a toast marks the SMS error. A null result makes getCode
                // throw here; the outer catch logs it and the listener is not called, though
                // running is still cleared below.
                if(result.getCode() == RestResponseCode.SUCCESS
                        || result.getCode() == RestResponseCode.FAILURE_UNABLE_TO_SEND_SMS)
                {
                    identity = result.getPayload();
                    MyApp.getSession().settings.linkedPhoneNumbers.add(identity);

                    if(result.getCode() != RestResponseCode.SUCCESS)
                    {
                        MyApp.showToastResource(R.string.pref_auto_discovery_send_sms_error);
                    }
                } // if
                else
                {
                    if(result.getCode() == RestResponseCode.FAILURE_IDENTITY_ALREADY_LINKED)
                    {
                        resultCode = R.string.pref_auto_discovery_phone_linked;
                        Logger.fatal("Identity already linked [" + identityValue + "]");
                    } // if
                    else if(result.getCode() == RestResponseCode.FAILURE_INVALID_IDENTITY)
                    {
                        resultCode = R.string.pref_auto_discovery_invalid_phone;
                        Logger.fatal("Invalid identity [" + identityValue + "]");
                    } // else if
                    else
                    {
                        resultCode = R.string.pref_auto_discovery_update_error;
                    }
                }

                // The listener call has its own catch, so an exception thrown by the activity is
                // logged apart from one raised while reading the response.
                try
                {
                    if(listener != null)
                    {
                        listener.onIdentityAdded(identity, resultCode);
                    }
                }
                catch(Exception ex)
                {
                    Logger.trace("Listener threw an exception");
                }
            }
            catch(Exception ex)
            {
                Logger.trace("Error processing phone identity response");
            }

            // Runs after both catches, so the flag and the dialog are reset whether or not the
            // response was handled.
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
