package com.pritatra.securemessage.handler;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.util.Logger;

/**
 * Holder fragment that references a handler and is notified of the fragment's pause and resume
 * events.  Since this fragment is retained through configuration changes, it provides a means
 * of referencing the original handler and its associated message queue.
 */
public final class HandlerHolderFragment extends Fragment {
    /**
     * Only set by newInstance. A fragment built any other way has a null handler, which the resume
     * and pause checks log and skip.
     */
    public PauseHandler handler;
    private Activity activity;

    /**
     * Creates a new holder fragment with the specified handler.
     *
     * @param handler the handler instance
     *
     * @return the holder fragment instance
     */
    public static HandlerHolderFragment newInstance(PauseHandler handler) {
        // Pass the handler here rather than setting the field later, so resume never sees it null.
        final HandlerHolderFragment fragment = new HandlerHolderFragment();

        fragment.handler = handler;

        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment across configuration changes
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    // resume: attach the handler so queued messages are delivered
    @Override
    public void onResume() {
        super.onResume();

        // The stored activity is set by onAttach(Activity) and cleared by onDetach(). Without both references
        // the handler stays detached and keeps queuing.
        if (activity == null) {
            Logger.error("Activity reference null in onResume()");
            return;
        }
        if (handler == null) {
            Logger.error("Handler reference null in onResume()");
            return;
        }

        // Attaching also flushes every message queued while paused.
        handler.attach(getActivity());
    }

    // pause: detach the handler so messages are queued
    @Override
    public void onPause() {
        super.onPause();

        if (handler == null) {
            Logger.error("Handler reference null in onPause()");
            return;
        }

        // Detach does not depend on the activity reference, so pausing always stops direct
        // dispatch once a handler exists.
        handler.detach();
    }
}
