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

/**
 * Fragment to update read receipts setting
 */
public class ReadReceiptsFragment extends Fragment {
    /**
     * The tag is an opaque string that other code uses to find this fragment; it is not derived
     * from the class name.
     */
    public static final String TAG = "com.pritatra.securemessage.a.aj";

    /**
     * True from onPreExecute until onPostExecute, so a second update is ignored while one is in
     * flight.
     */
    private boolean busy;
    private ReadReceiptsTask receiptTask;
    private ReadReceiptsListener listener;
    private ProgressDialog progressDialog;

    /**
     * Interface all activities using this fragment must implement
     */
    public interface ReadReceiptsListener {
        public void onReadReceiptsUpdated(boolean success);
    }

    private void showProgress() {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.updating_settings));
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
     * Create and execute the read receipts request task
     *
     * @param enabled whether or not to enable read receipts
     */
    public final void updateReadReceipts(boolean enabled) {
        // Calls made while busy are dropped silently, and the caller is never notified.
        if (!busy) {
            receiptTask = new ReadReceiptsTask(enabled);
            receiptTask.execute();
        }
    }

    /**
     * Update the progress dialog if necessary
     * When an activity is destroyed, this fragment remains even though the progress dialog must be dismissed
     * When the activity is recreated, this method will recreate the progress dialog if necessary
     *
     * @param savedInstanceState saved state bundle
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (busy) {
            showProgress();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = (ReadReceiptsListener) activity;
        progressDialog = new ProgressDialog(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance outlives activity recreation, so busy, the running task and its
        // callbacks carry over to the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The dialog belongs to the old activity and must be dismissed here, or that window leaks
        // when the activity is destroyed.
        dismissProgress();
        progressDialog = null;
        listener = null;
    }

    /**
     * Send the read receipts setting update request
     */
    final class ReadReceiptsTask extends AsyncTask<Void, Void, RestResponse> {
        private final boolean receiptsEnabled;

        public ReadReceiptsTask(boolean enabled) {
            receiptsEnabled = enabled;
        }

        private RestResponse sendRequest() {
            try {
                // Any exception, or a null response, is treated as failure in onPostExecute.
                return RestClient.getInstance().updateReadReceipts(MyApp.getUserKey(), receiptsEnabled);
            } catch (Exception e) {
                Logger.trace("Error updating read receipts");
            }

            return null;
        }

        @Override
        protected final RestResponse doInBackground(Void... unused) {
            return sendRequest();
        }

        /**
         * If the read receipts setting was updated successfully:
         * - Update the account session
         * <p/>
         * Fire the listener
         *
         * @param response rest response object (or null)
         */
        @Override
        protected final void onPostExecute(RestResponse response) {
            try {
                // A null response or any code other than SUCCESS counts as failure, and the
                // session setting is then left unchanged.
                boolean success = (response != null && response.getCode() == RestResponseCode.SUCCESS);
                if (success) {
                    // The local session is updated only after the server accepts the change, so
                    // both agree on success.
                    MyApp.getSession().settings.readReceipts = receiptsEnabled;
                }

                if (listener != null) {
                    try {
                        listener.onReadReceiptsUpdated(success);
                    } catch (Exception e) {
                        Logger.trace("Listener threw an exception");
                    }
                }
            } catch (Exception e) {
                Logger.trace("Error processing read receipts response");
            }

            // busy is cleared even if the work above threw, so later updates are not blocked
            // forever.
            busy = false;
            dismissProgress();
        }

        @Override
        protected final void onPreExecute() {
            busy = true;
            showProgress();
        }
    }
}
