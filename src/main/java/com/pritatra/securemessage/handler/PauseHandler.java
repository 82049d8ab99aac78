package com.pritatra.securemessage.handler;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handler base class that queues messages while nothing is attached and dispatches them once attached.
 */
public abstract class PauseHandler extends Handler {
    /**
     * Synchronized so the queue can be touched outside the handler's own locked methods; attach
     * and handleMessage also lock the handler itself.
     */
    private final List<Message> pendingMessages = Collections.synchronizedList(new ArrayList<Message>());

    /**
     * Null means detached, so handleMessage queues instead of dispatching.
     */
    private FragmentActivity activity;

    /**
     * Detaches the activity when it is intentionally paused (e.g. in onPause()).
     */
    public final synchronized void detach() {
        this.activity = null;
    }

    /**
     * Attaches the activity when it is ready to process messages (e.g. in OnResume()).  Re-sends
     * any pending messages.
     *
     * @param activity the activity that is ready
     */
    public final synchronized void attach(FragmentActivity activity) {
        this.activity = activity;

        // Process any pending messages...
        while (pendingMessages.size() > 0) {
            Message message = pendingMessages.get(0);
            pendingMessages.remove(0);
            // Re-posting sends each message back through handleMessage in FIFO order. If the
            // handler is detached before it runs, the message is queued again rather than lost.
            sendMessage(message);
        }
    }

    /**
     * Dispatch the message while the activity is attached.
     *
     * @param activity the activity to dispatch the message to
     * @param message  the message object
     */
    protected abstract void dispatch(FragmentActivity activity, Message message);

    /**
     * Handles the message and either dispatches it directly via {@link #dispatch} or queues it
     * until an activity is attached.
     * {@inheritDoc}
     */
    @Override
    public final synchronized void handleMessage(Message message) {
        // Queue the message while nothing is attached...
        if (activity == null) {
            // The activity is paused, so store the message for processing later...
            // It is necessary to clone the existing message and store the new
            // one for later processing.
            Message newMessage = new Message();
            // The Looper recycles the original Message after handleMessage returns, so only the
            // copy survives until a later attach.
            newMessage.copyFrom(message);
            pendingMessages.add(newMessage);
        } else {
            dispatch(activity, message);
        }
    }
}
