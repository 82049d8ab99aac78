/*
 * Refreshes the device's contact matches on a worker thread, stores them in the application and
 * tells the hosting activity when done. loadContacts starts a LoadContactsTask only when none is
 * loading. The task sets loading, shows the dialog if requested, runs
 * ContactDiscovery.updateContacts in the background, then saves the matched and unmatched lists
 * and calls onContactsLoaded. The instance is retained, so onAttach builds a fresh dialog for each
 * activity and onActivityCreated shows it again while a load with progress is under way.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.util.ContactDiscovery;
import com.pritatra.securemessage.util.Logger;

public class ContactsFragment extends Fragment
{
    public static final String TAG = ContactsFragment.class.getName();

    private boolean loading;
    private ProgressDialog progressDialog;
    private ContactsListener listener;
    private LoadContactsTask loadTask;
    /**
     * Set by each loadContacts call that starts a task; when false showProgressDialog shows
     * nothing, but hideProgressDialog still dismisses.
     */
    private boolean showProgress;

    public interface ContactsListener
    {
        void onContactsLoaded();
    }

    private void showProgressDialog()
    {
        if(progressDialog != null && showProgress)
        {
            progressDialog.setMessage(getString(R.string.loading));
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
        // Unlike the other fragments, listener is never cleared in onDetach.
        listener = (ContactsListener)activity;
        progressDialog = new ProgressDialog(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // make sure we get called again even after orientation changes
    }

    public void loadContacts(boolean progress)
    {
        // onPreExecute sets loading on this thread inside executeOnExecutor, so a later call is
        // ignored, along with its progress choice, until onPostExecute clears the flag.
        if(!loading)
        {
            showProgress = progress;
            loadTask = new LoadContactsTask();
            // The thread pool lets this load run alongside other AsyncTasks instead of queuing
            // behind them on the default serial executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        hideProgressDialog();
        progressDialog = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(loading && showProgress)
        {
            showProgressDialog();
        }
    }

    final class LoadContactsTask extends AsyncTask<Void, Void, ContactDiscovery.MatchedContacts>
    {
        private ContactDiscovery.MatchedContacts queryContacts()
        {
            ContactDiscovery.MatchedContacts result = null;

            try
            {
                result = ContactDiscovery.updateContacts();
            }
            catch(Exception ex)
            {
                Logger.trace("Error processing contacts");
            }

            return result;
        }

        @Override
        protected ContactDiscovery.MatchedContacts doInBackground(Void... params)
        {
            return queryContacts();
        }

        @Override
        protected void onPostExecute(ContactDiscovery.MatchedContacts result)
        {
            // A failed discovery keeps the previously stored contacts, yet the listener is still
            // notified.
            if(result != null)
            {
                MyApp.setContacts(result.matchedContacts, result.unmatchedContacts);
            }

            if(listener != null)
            {
                try
                {
                    listener.onContactsLoaded();
                }
                catch(Exception ex)
                {
                    Logger.trace("Listener threw an exception");
                }
            }

            loading = false;
            hideProgressDialog();
        }

        @Override
        protected void onPreExecute()
        {
            loading = true;
            showProgressDialog();
        }
    }
}
