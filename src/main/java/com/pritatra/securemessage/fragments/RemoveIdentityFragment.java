/*
 * Removes an email or phone identity from the auto-discovery service in the background behind a
 * non-cancelable progress dialog. removeIdentity starts a task unless one is running. On success
 * the matching entry is dropped from the session's linked emails or phone numbers; on failure an
 * error toast is shown. The hosting activity's RemoveIdentityListener is told the outcome either
 * way. The fragment is retained, and the busy flag together with messageRes lets onActivityCreated
 * reshow the same dialog after recreation.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.AccountSettings;
import com.pritatra.securemessage.objects.ContactType;
import com.pritatra.securemessage.objects.DiscoverableIdentity;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

import java.util.Iterator;

/**
 * Fragment to remove an email/phone from the auto-discovery service
 */
public class RemoveIdentityFragment extends Fragment {
    public static final String TAG = "com.pritatra.securemessage.a.am";

    /**
     * True from onPreExecute until onPostExecute finishes; it blocks new requests and drives the
     * dialog reshow.
     */
    private boolean busy;
    private RemoveIdentityListener listener;
    private RemoveIdentityTask removeTask;
    private ProgressDialog progressDialog;
    /**
     * This is chosen in onPreExecute by identity type, so the dialog reshown in onActivityCreated() keeps the same
     * text.
     */
    private int messageRes;

    /**
     * Interface all activities using this fragment must implement
     */
    public interface RemoveIdentityListener {
        public void onIdentityRemoved(boolean success);
    }

    private void showProgress() {
        if (progressDialog != null) {
            // Relies on messageRes being set; onPreExecute sets it before the first call, and
            // onActivityCreated calls this only while busy.
            progressDialog.setMessage(getString(messageRes));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        progressDialog = new ProgressDialog(activity);
        // Throws ClassCastException if the activity does not implement RemoveIdentityListener.
        listener = (RemoveIdentityListener) activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Create and execute the remove identity request task
     *
     * @param identity the contact to remove
     */
    public final void removeIdentity(DiscoverableIdentity identity) {
        // Ignored while a removal is running. The identity must be non-null, because onPreExecute
        // reads its type on the calling thread.
        if (!busy) {
            removeTask = new RemoveIdentityTask(identity);
            removeTask.execute();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDetach() {
        super.onDetach();
        // The dialog is tied to the departing activity, so it is dismissed and dropped here; the
        // task keeps running.
        dismissProgress();
        progressDialog = null;
        listener = null;
    }

    /**
     * Update the progress dialog if necessary
     * When an activity is destroyed, this fragment remains even though the progress dialog must be dismissed
     * When the activity is recreated, this method will recreate the progress dialog if necessary
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (busy) {
            showProgress();
        }
    }

    /**
     * Remove an email/phone from the auto-discovery service
     */
    final class RemoveIdentityTask extends AsyncTask<Void, Void, Boolean> {
        private final DiscoverableIdentity identity;

        /**
         * Create a remove discoverable identity request
         *
         * @param identity the identity to remove
         */
        public RemoveIdentityTask(DiscoverableIdentity identity) {
            this.identity = identity;
        }

        /**
         * A null response fails on getCode and is caught, so any failure yields FALSE rather than
         * null.
         */
        private Boolean removeRequest() {
            try {
                final String token = MyApp.getUserKey();
                final RestResponse response = RestClient.getInstance().removeDiscoverableIdentity(token, identity.id);
                return (response.getCode() == RestResponseCode.SUCCESS);
            } catch (Exception e) {
                Logger.trace("Error removing discoverable identity");
            }

            return Boolean.FALSE;
        }

        @Override
        protected final Boolean doInBackground(Void... unused) {
            return removeRequest();
        }

        @Override
        protected final void onPostExecute(Boolean statusFlag) {
            try {
                // Unboxing is safe from null because removeRequest never returns null.
                boolean success = statusFlag;
                if (success) {
                    // Update account settings
                    final AccountSettings settings = MyApp.getSession().settings;
                    // Any type other than EMAIL is treated as a phone number.
                    if (identity.type == ContactType.EMAIL) {
                        final int id = identity.id;

                        // Removes only the first entry whose id matches, then stops. For example,
                        // ids [3, 7, 9] with id 7 become [3, 9]. If no entry matches, the list is
                        // unchanged.
                        for (Iterator<DiscoverableIdentity> iterator = settings.linkedEmails.iterator(); iterator.hasNext(); ) {
                            DiscoverableIdentity curr = iterator.next();
                            if (curr.id == id) {
                                iterator.remove();
                                break;
                            }
                        }
                    } else {
                        final int id = identity.id;

                        for (Iterator<DiscoverableIdentity> iterator = settings.linkedPhoneNumbers.iterator(); iterator.hasNext(); ) {
                            DiscoverableIdentity curr = iterator.next();
                            if (curr.id == id) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                } else {
                    // Failure shows a toast here, but the listener below is still called with
                    // false.
                    MyApp.showToastResource(R.string.pref_auto_discovery_update_error);
                }

                try {
                    if (listener != null) {
                        listener.onIdentityRemoved(success);
                    }
                } catch (Exception e) {
                    Logger.trace("Listener threw an exception");
                }
            } catch (Exception e) {
                Logger.trace("Error processing remove identity response");
            }

            // Reached even when list editing or the listener throws, so the fragment accepts new
            // requests afterwards.
            busy = false;
            dismissProgress();
        }

        @Override
        protected final void onPreExecute() {
            busy = true;
            // The message is chosen before showProgress so the first and any reshown dialog read
            // the same.
            messageRes = (identity.type == ContactType.EMAIL) ? R.string.pref_auto_discovery_removing_email : R.string.pref_auto_discovery_removing_phone;
            showProgress();
        }
    }
}
