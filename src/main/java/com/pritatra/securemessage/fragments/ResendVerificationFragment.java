/*
 * Asks the server in the background to resend the verification message for an auto-discovery email
 * or phone, behind a non-cancelable progress dialog. resendVerification starts a task only when
 * none is running. Failure produces a type-specific error toast; success only dismisses the
 * dialog, because no listener is involved. The instance is retained, so busy and messageRes let
 * onActivityCreated reshow the right dialog after activity recreation.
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
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

/**
 * Fragment to resend an auto-discovery service email/phone verification message
 */
public class ResendVerificationFragment extends Fragment {
    public static final String TAG = "com.pritatra.securemessage.a.an";

    /**
     * Set in onPreExecute and cleared in onPostExecute; it gates new requests and the dialog
     * reshow.
     */
    public boolean busy;
    private ProgressDialog progressDialog;
    public ResendVerificationTask resendTask;
    /**
     * Set by onPreExecute from the identity type before the dialog is first shown.
     */
    private int messageRes;

    private void showProgress() {
        if (progressDialog != null) {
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
        // No listener is cast here, so any activity can host this fragment.
        progressDialog = new ProgressDialog(activity);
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
     * {@inheritDoc}
     */
    @Override
    public final void onDetach() {
        super.onDetach();
        // Dismissed and dropped because the dialog belongs to the departing activity; the task
        // continues.
        dismissProgress();
        progressDialog = null;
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
     * Ignored while busy. The identity must be non-null, because onPreExecute reads its type on
     * the calling thread.
     */
    public final void resendVerification(DiscoverableIdentity identity) {
        if (!busy) {
            resendTask = new ResendVerificationTask(identity);
            resendTask.execute();
        }
    }

    /**
     * Resend a discoverable identity verification message
     */
    public final class ResendVerificationTask extends AsyncTask<Void, Void, Boolean> {
        private final DiscoverableIdentity identity;

        /**
         * Create a resend verification request
         *
         * @param identity the identity to create a request for
         */
        public ResendVerificationTask(DiscoverableIdentity identity) {
            this.identity = identity;
        }

        private Boolean resendRequest() {
            try {
                final String token = MyApp.getUserKey();
                final int id = identity.id;
                // A null response fails on getCode and is caught, so the task reports FALSE.
                return RestClient.getInstance().resendDiscoverableIdentityVerification(token, id).getCode() == RestResponseCode.SUCCESS;
            } catch (Exception e) {
                Logger.trace("Error resending verification");
            }

            return Boolean.FALSE;
        }

        @Override
        protected final Boolean doInBackground(Void... unused) {
            return resendRequest();
        }

        @Override
        protected final void onPostExecute(Boolean success) {
            try {
                // success is never null, because resendRequest returns either the comparison or
                // FALSE.
                if (!success) {
                    // Any type other than EMAIL gets the SMS wording.
                    if (identity.type == ContactType.EMAIL) {
                        MyApp.showToastResource(R.string.pref_auto_discovery_resend_email_error);
                    } else {
                        MyApp.showToastResource(R.string.pref_auto_discovery_resend_sms_error);
                    }
                }
            } catch (Exception e) {
                Logger.trace("Error processing resend verification response");
            }

            // Cleared even if showing the toast throws, so another resend can start.
            busy = false;
            dismissProgress();
        }

        @Override
        protected final void onPreExecute() {
            busy = true;
            messageRes = (identity.type == ContactType.EMAIL) ? R.string.pref_auto_discovery_resending_verify_email : R.string.pref_auto_discovery_resending_verify_sms;
            showProgress();
        }
    }
}
