package com.pritatra.securemessage.fcm;

/**
 * Local broadcasts sent by SrmFcmListenerService and received by BaseActivity.
 */
public final class FcmIntents {

    /**
     * The class name prefix keeps these action and extra strings distinct from broadcasts of other
     * components.
     */
    private static final String PREFIX = FcmIntents.class.getName();

    /** Push registration finished; the receiver checks GcmHelper for the result. */
    public static final String ACTION_REGISTRATION = PREFIX + ".registration";
    /** A friend request arrived; EXTRA_FRIEND_ID holds the invitation key. */
    public static final String ACTION_FRIEND_REQUEST = PREFIX + ".friendRequest";
    public static final String EXTRA_FRIEND_ID = PREFIX + ".friendId";
    /** A text to show to the user; EXTRA_MESSAGE holds it. */
    public static final String ACTION_SHOW_MESSAGE = PREFIX + ".showMessage";
    public static final String EXTRA_MESSAGE = PREFIX + ".message";

    /**
     * Holds constants only and is never instantiated.
     */
    private FcmIntents() {
    }
}
