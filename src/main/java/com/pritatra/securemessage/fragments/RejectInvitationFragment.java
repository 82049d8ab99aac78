/*
 * Asks the server in the background to reject an invitation, showing progress and outcome as
 * toasts instead of a dialog. rejectInvitation starts a task only when none is running and the id
 * is non-empty. On success the sent request is removed from friend data and the listener is told.
 * Both outcomes produce a toast that names the invitation's key label. The instance is retained,
 * so the running task and busy flag survive activity recreation.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.Invitation;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

/**
 * Fragment to reject a sent invitation
 */
public class RejectInvitationFragment extends Fragment {
    public static final String TAG = "com.pritatra.securemessage.a.al";

    /**
     * busy is never read back in onActivityCreated(), because this fragment shows toasts rather than a progress
     * dialog.
     */
    private boolean busy;
    private RejectInvitationTask rejectTask;
    /**
     * Set in onAttach, cleared in onDetach; the task checks it for null before calling back.
     */
    private RejectInvitationListener listener;

    /**
     * Interface all activities using this fragment must implement
     */
    public interface RejectInvitationListener {
        void onInvitationRejected(boolean success);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the activity does not implement RejectInvitationListener.
        listener = (RejectInvitationListener) activity;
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
        listener = null;
    }

    /**
     * Create and execute the reject invitation request task
     *
     * @param invitationId the invitation id
     */
    public final void rejectInvitation(String invitationId) {
        // Calls made while busy, or with a null or empty id, are silently ignored. execute runs
        // onPreExecute synchronously, so busy is already true when this method returns.
        if (!busy && (invitationId != null) && !invitationId.isEmpty()) {
            rejectTask = new RejectInvitationTask(invitationId);
            rejectTask.execute();
        }
    }

    /**
     * Task to reject a sent invitation
     */
    final class RejectInvitationTask extends AsyncTask<Void, Void, Boolean> {
        private final String invitationId;
        private final String displayName;

        public RejectInvitationTask(String invitationId) {
            this.invitationId = invitationId;
            // The label is computed once when the task is created, so both toasts use the same
            // text.
            this.displayName = Invitation.getKeyLabel(invitationId);
        }

        private Boolean rejectRequest() {
            try {
                // A failing request or a null response raises an exception here, and both end up
                // as false.
                return RestClient.getInstance().rejectInvitation(MyApp.getUserKey(), invitationId).getCode() == RestResponseCode.SUCCESS;
            } catch (Exception e) {
                Logger.trace("Error rejecting invitation");
            }

            return false;
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            return rejectRequest();
        }

        /**
         * If the reject request was successful:
         * - Delete the sent request
         * <p/>
         * Fire the listener
         *
         * @param success status flag
         */
        @Override
        protected final void onPostExecute(Boolean success) {
            try {
                // success is never null, because rejectRequest returns either the comparison or
                // false.
                if (success.booleanValue()) {
                    MyApp.getFriendData().removeSentRequest(invitationId);
                }
                MyApp.showToastText((success.booleanValue()) ? getString(R.string.friend_denied, displayName) : getString(R.string.friend_denied_error, displayName));

                try {
                    // The listener fires only on success, so it always receives true; a failure is
                    // shown only by the toast.
                    if ((listener != null) && success.booleanValue()) {
                        listener.onInvitationRejected(success.booleanValue());
                    }
                } catch (Exception e) {
                    Logger.trace("Listener threw and exception");
                }

            } catch (Exception e) {
                Logger.trace("Error processing reject invite response");
            }

            // Cleared even when processing or the listener throws, so later requests are accepted
            // again.
            busy = false;
        }

        @Override
        protected final void onPreExecute() {
            busy = true;
            MyApp.showToastResource(R.string.friend_denying);
        }
    }
}
