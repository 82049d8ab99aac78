/*
 * Base for the app's screens. On creation it attaches headless worker fragments for account
 * loading, friend data, update checks and contacts, plus a fragment that holds a MessageHandler,
 * and it receives those workers' listener callbacks. Dialog work for no-network, terms of service
 * and available updates is never done in place: each callback posts a message code to the held
 * handler, and the handler's dispatch later shows or dismisses the dialog on the activity it is
 * given. The static currentActivity is set in onResume and cleared in onPause under lock, and
 * finishPending lets requestFinish close every instance that resumes later. onPostResume starts
 * the periodic loads once the user is logged in and online.
 */
package com.pritatra.securemessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.pritatra.securemessage.handler.HandlerHolderFragment;
import com.pritatra.securemessage.handler.PauseHandler;
import com.pritatra.securemessage.fcm.FcmIntents;
import com.pritatra.securemessage.fcm.GcmHelper;
import com.pritatra.securemessage.fragments.AcceptInvitationFragment.AcceptInvitationListener;
import com.pritatra.securemessage.fragments.AcceptTosFragment.AcceptTosListener;
import com.pritatra.securemessage.fragments.AccountLoadTask;
import com.pritatra.securemessage.fragments.AccountLoadTask.AccountLoadListener;
import com.pritatra.securemessage.fragments.ContactsFragment;
import com.pritatra.securemessage.fragments.ContactsFragment.ContactsListener;
import com.pritatra.securemessage.fragments.FriendDataFragment;
import com.pritatra.securemessage.fragments.FriendDataFragment.FriendLoadListener;
import com.pritatra.securemessage.fragments.RejectInvitationFragment.RejectInvitationListener;
import com.pritatra.securemessage.fragments.UpdateCheckFragment;
import com.pritatra.securemessage.fragments.UpdateCheckFragment.UpdateListener;
import com.pritatra.securemessage.dialog.FriendRequestDialog;
import com.pritatra.securemessage.dialog.NoNetworkDialog;
import com.pritatra.securemessage.dialog.NoNetworkDialog.Listener;
import com.pritatra.securemessage.dialog.TermsOfServiceDialog;
import com.pritatra.securemessage.dialog.UpdateAvailableDialogFragment;
import com.pritatra.securemessage.cache.CacheManager;
import com.pritatra.securemessage.module.UpdateModuleManager;
import com.pritatra.securemessage.objects.AccountSettings;
import com.pritatra.securemessage.settings.ConfirmDiscoverabilityActivity;
import com.pritatra.securemessage.settings.ConfirmSettingsActivity;
import com.pritatra.securemessage.util.BackgroundTask;
import com.pritatra.securemessage.util.Logger;

/**
 * Implements the callbacks of every worker fragment and dialog it uses, so each subclass gets
 * these default reactions and overrides refreshState to redraw.
 */
public abstract class BaseActivity extends FragmentActivity
        implements AcceptInvitationListener, FriendLoadListener, AccountLoadListener,
            RejectInvitationListener, AcceptTosListener, UpdateListener, ContactsListener, Listener
{
    public static final String TAG = "com.pritatra.securemessage.b";
    /**
     * Non-null only between a BaseActivity's onResume and onPause. Writes happen under lock, but
     * getCurrentActivity reads it without locking.
     */
    private static FragmentActivity currentActivity;
    public static final Object lock = new Object();
    /**
     * Static, so it outlives the instance that set it: every BaseActivity that resumes while it is
     * true finishes itself, until a subclass calls clearFinishPending.
     */
    protected static boolean finishPending = false;

    public static FragmentActivity getCurrentActivity() { return currentActivity; }

    protected static void clearFinishPending() { finishPending = false; }

    @Override
    public void onConversationsLoaded(boolean showSetup) {
        this.refreshState();
        if (!MyApp.isTosAccepted()) {
            HandlerHolderFragment holder = (HandlerHolderFragment) this.getSupportFragmentManager()
                    .findFragmentByTag(MessageHandler.TAG);
            PauseHandler handler;
            // If the holder fragment is not found, the message is dropped without a log; only a
            // holder with no handler is logged as fatal.
            if (holder != null) {
                if ((handler = holder.handler) != null) {
                    handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_SHOW_TOS));
                } else {
                    Logger.fatal("PauseHandler handler is null");
                }
            }
        }

        if (showSetup) {
            AccountSettings settings = MyApp.getSession().settings;
            if (!settings.discoverabilityInitialized) {
                startActivity(new Intent(this, ConfirmDiscoverabilityActivity.class));
            }
            else if (!settings.settingsInitialized) {
                startActivity(new Intent(this, ConfirmSettingsActivity.class));
            }
        }
        else if (!MyApp.isNetworkConnected()) {
            this.showNoNetwork(false);
        }
    }

    @Override
    public final void onAccountLoaded(boolean success) {
        // Only a successful load with the friend worker in place refreshes; a failed load leaves
        // state untouched.
        if (success && this.friendDataTask != null) {
            this.refreshState();
            this.friendDataTask.refresh();
        }
    }

    @Override
    public final void onSessionChecked(boolean required) {
        HandlerHolderFragment holder = (HandlerHolderFragment) this.getSupportFragmentManager()
                .findFragmentByTag(MessageHandler.TAG);
        PauseHandler handler;
        if (holder != null) {
            if ((handler = holder.handler) != null) {
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_UPDATE_AVAILABLE,
                        required));
            } else {
                Logger.fatal("PauseHandler handler is null");
            }
        }
    }

    @Override
    public void onInvitationAccepted(boolean success) {
        this.refreshState();
    }

    @Override
    public void onInvitationRejected(boolean success) {
        this.refreshState();
    }

    @Override
    public final void onRetry() {
        if (MyApp.isLoggedIn()) {
            this.loadFriends(true);
        }
    }

    /**
     * invalidate is passed straight to the worker. onRetry passes true, while reloadFriendsIfReady
     * and onPostResume pass true only while friend data is not synced.
     */
    public final void loadFriends(boolean invalidate) {
        if (this.friendDataTask != null) {
            this.friendDataTask.loadFriends(invalidate);
        } else {
            Logger.error("Friend data task is null");
        }
    }

    @Override
    public void onContactsLoaded() {

    }

    public final void loadContacts(boolean refresh) {
        if (this.contactsTask != null) {
            this.contactsTask.loadContacts(refresh);
        } else {
            Logger.error("Contacts task is null");
        }
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        if (!MyApp.isNetworkConnected()) {
            this.showNoNetwork(false);
            return;
        } else {
            HandlerHolderFragment holder = (HandlerHolderFragment) this.getSupportFragmentManager()
                    .findFragmentByTag(MessageHandler.TAG);
            PauseHandler handler;
            if (holder != null) {
                if ((handler = holder.handler) != null) {
                    handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_DISMISS_NO_NET));
                } else {
                    Logger.fatal("PauseHandler handler is null");
                }
            }
        }

        if (MyApp.isLoggedIn()) {
            CacheManager cache = CacheManager.getInstance();
            String currentUser = MyApp.getUsername();
            // The cache is rebuilt when the logged-in name differs from the cached userId or
            // either one is null. For example, a cache built for user A while B is logged in is
            // reset and re-initialised with B's key and name.
            boolean sameUser = currentUser != null
                && cache.userId != null
                && currentUser.equals(cache.userId);
            if (!sameUser) {
                cache.reset();
                cache.init(MyApp.getUserKey(), MyApp.getUsername());
            }
            // Friends load only once friend data is ready, with invalidate true until the data is
            // synced.
            if (MyApp.getFriendData().isReady()) {
                this.loadFriends(!MyApp.getFriendData().isSynced());
            }
            if (MyApp.isDailyDue()) {
                // A failure to start the daily background task is only logged, so the contacts and
                // module steps still run.
                try {
                    MyApp.getExecutor().execute(new BackgroundTask());
                } catch (Exception e) {
                    Logger.trace("Error starting new thread");
                }
            }
            // Contacts refresh needs both the permission and a due refresh; false is passed as the
            // refresh flag.
            if (MyApp.hasContactsPermission() && MyApp.isRefreshDue()) {
                this.loadContacts(false);
            }
            // Module updates run only after a full sync, and at most once a week.
            if (MyApp.getFriendData().isSynced() && MyApp.isWeeklyDue()) {
                UpdateModuleManager.getInstance()
                        .executeAsync();
            }
        }
    }

    @Override
    public final void onTosAccepted() {
        HandlerHolderFragment holder = (HandlerHolderFragment) this.getSupportFragmentManager()
                .findFragmentByTag(MessageHandler.TAG);
        PauseHandler handler;
        if (holder != null) {
            if ((handler = holder.handler) != null) {
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_DISMISS_TOS));
            } else {
                Logger.fatal("PauseHandler handler is null");
            }
        }
    }

    /**
     * Package-private, unlike the other worker references below.
     */
    UpdateCheckFragment syncTask;
    private FriendDataFragment friendDataTask;
    private AccountLoadTask accountLoadTask;
    private BroadcastReceiver gcmReceiver;
    private ContactsFragment contactsTask;

    /**
     * retry travels in msg.obj. dispatch reuses an existing no-network dialog and only updates its
     * retry flag and message, so repeated calls do not open a second copy while one is showing.
     */
    protected final void showNoNetwork(boolean retry) {
        HandlerHolderFragment holder = (HandlerHolderFragment) this.getSupportFragmentManager()
                .findFragmentByTag(MessageHandler.TAG);
        PauseHandler handler;
        if (holder != null) {
            if ((handler = holder.handler) != null) {
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_SHOW_NO_NET, retry));
            } else {
                Logger.fatal("PauseHandler handler is null");
            }
        }
    }

    /**
     * Hook called after conversation loads, account loads and invitation results; it is empty
     * here.
     */
    public void refreshState() {
    }

    /**
     * Same as the friend reload in onPostResume, but without waiting for friend data to be ready.
     */
    public void reloadFriendsIfReady() {
        if (MyApp.isLoggedIn()) {
            this.loadFriends(!MyApp.getFriendData().isSynced());
        }
    }

    /**
     * Loads the stored account of the current username through the account worker, and logs
     * instead when nobody is logged in.
     */
    public final void loadAccount() {
        if (MyApp.isLoggedIn()) {
            if (this.accountLoadTask != null) {
                this.accountLoadTask.load(MyApp.getUsername());
            } else {
                Logger.error("Load account task is null");
            }
        } else {
            Logger.warn("Skipping load account from storage, no user logged in.");
        }
    }

    /**
     * Sets the static flag before finishing, so other BaseActivity instances also finish as they
     * resume.
     */
    public void requestFinish() {
        finishPending = true;
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per instance. It is registered in onResume and unregistered in onPause, so
        // only the resumed activity receives these local broadcasts.
        this.gcmReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(FcmIntents.ACTION_REGISTRATION)) {
                    // A registration broadcast warns the user only when someone is logged in and
                    // the token has not yet reached the server.
                    if (MyApp.isLoggedIn() && !GcmHelper.isTokenSentToServer()) {
                        MyApp.showToastResource(R.string.login_gcm_error);
                    }
                }
                else if (action.equals(FcmIntents.ACTION_FRIEND_REQUEST)) {
                    String id = intent.getStringExtra(FcmIntents.EXTRA_FRIEND_ID);
                    if (id != null) {
                        // The tag carries the id's hashCode, so requests from different friends
                        // are shown under different tags.
                        FriendRequestDialog.newInstance(id).show(BaseActivity.this.getSupportFragmentManager(),
                                FriendRequestDialog.PREFIX + "." + id
                                    .hashCode());
                    }
                }
                else if (action.equals(FcmIntents.ACTION_SHOW_MESSAGE)) {
                    String message = intent.getStringExtra(FcmIntents.EXTRA_MESSAGE);
                    MyApp.showToastText(message);
                }
            }
        };

        // All headless worker fragments and the handler holder are added in one transaction so
        // they attach together; the holder is added only on a fresh start, because after
        // recreation the fragment manager restores it under the same tag, and a worker restored
        // under its tag is taken up instead of adding another.
        FragmentTransaction ft = this.getSupportFragmentManager()
                .beginTransaction();
        if (savedInstanceState == null) {
            ft.add(HandlerHolderFragment.newInstance(new MessageHandler()),
                    MessageHandler.TAG);
        }
        // findFragmentByTag sees fragments restored from saved state, not the ones queued in ft,
        // which exist only after the commit.
        this.accountLoadTask = (AccountLoadTask) this.getSupportFragmentManager().findFragmentByTag(AccountLoadTask.TAG);
        if (this.accountLoadTask == null) {
            this.accountLoadTask = new AccountLoadTask();
            ft.add(this.accountLoadTask, AccountLoadTask.TAG);
        }
        this.friendDataTask = (FriendDataFragment) this.getSupportFragmentManager().findFragmentByTag(FriendDataFragment.TAG);
        if (this.friendDataTask == null) {
            this.friendDataTask = new FriendDataFragment();
            ft.add(this.friendDataTask, FriendDataFragment.TAG);
        }
        this.syncTask = (UpdateCheckFragment) this.getSupportFragmentManager().findFragmentByTag(UpdateCheckFragment.TAG);
        if (this.syncTask == null) {
            this.syncTask = new UpdateCheckFragment();
            ft.add(this.syncTask, UpdateCheckFragment.TAG);
        }
        this.contactsTask = (ContactsFragment) this.getSupportFragmentManager().findFragmentByTag(ContactsFragment.TAG);
        if (this.contactsTask == null) {
            this.contactsTask = new ContactsFragment();
            ft.add(this.contactsTask, ContactsFragment.TAG);
        }
        // Commits only when something was queued; after a full restore the transaction is empty.
        if (!ft.isEmpty()) {
            ft.commit();
        }

        // A saved session is read from preferences only when nobody is logged in, and then that
        // user's account is loaded.
        if (!MyApp.isLoggedIn() && MyApp.getSession()
                .loadFromPreferences()) {
            this.loadAccount();
        }

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);
        // A nonzero result means Play services are not ready. A resolvable error shows the
        // library's dialog with 9000 as its request code and no cancel listener; otherwise the
        // activity finishes.
        if (result != 0) {
            if (api.isUserResolvableError(result)) {
                api.getErrorDialog(this, result, 9000,
                        null).show();
            } else {
                Logger.warn("This device is not supported.");
                this.finish();
            }
        }
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, mirroring onResume, which sets it before super.onResume.
        synchronized (lock) {
            currentActivity = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.gcmReceiver);

        super.onPause();
    }

    @Override
    public void onResume() {
        synchronized (lock) {
            currentActivity = this;
        }
        super.onResume();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(FcmIntents.ACTION_REGISTRATION);
        filter.addAction(FcmIntents.ACTION_FRIEND_REQUEST);
        filter.addAction(FcmIntents.ACTION_SHOW_MESSAGE);
        manager.registerReceiver(this.gcmReceiver, filter);

        // Checked after the receiver is registered; the finish that follows leads to onPause,
        // which unregisters it.
        if (finishPending) {
            this.requestFinish();
        }
    }

    /**
     * Acts only when the activity passed to dispatch is a BaseActivity. Each case runs inside
     * try/catch, so a failed dialog operation is logged instead of thrown.
     */
    static class MessageHandler extends PauseHandler {
        public static final String TAG = "com.pritatra.securemessage.b$a";

        /**
         * These message codes are the values dispatched in dispatch. Any other code is only
         * logged.
         */
        static final int MSG_SHOW_NO_NET = 101;
        static final int MSG_DISMISS_NO_NET = 102;
        static final int MSG_UPDATE_AVAILABLE = 103;
        static final int MSG_SHOW_TOS = 107;
        static final int MSG_DISMISS_TOS = 108;

        @Override
        public final void dispatch(FragmentActivity activity, Message msg) {
            if (activity != null && activity instanceof BaseActivity) {
                NoNetworkDialog noNet;
                TermsOfServiceDialog tos;
                switch (msg.what) {
                    case MSG_SHOW_NO_NET:
                        // Unboxed outside the try block, so obj must hold a Boolean for this code.
                        boolean retry = (boolean) msg.obj;
                        try {
                            Logger.warn("Processing no network show message...");
                            // Reuses a dialog already registered under the no-network tag, so its
                            // retry flag and message are updated in place.
                            noNet = findDialogFragment(activity);
                            if (noNet == null) {
                                noNet = NoNetworkDialog.newInstance(retry);
                            }
                            noNet.setRetryable(retry);
                            noNet.updateMessage();
                            // Shown only if it is not already visible, so a repeated message
                            // updates the live dialog instead of showing it again.
                            if (noNet.getDialog() == null || !noNet.getDialog().isShowing()) {
                                Logger.warn("Showing dialog");
                                noNet.show(activity.getSupportFragmentManager(),
                                        NoNetworkDialog.PREFIX);
                            }
                        } catch (Exception e) {
                            Logger.trace("Error processing no network show message");
                        }
                        break;
                    case MSG_DISMISS_NO_NET:
                        try {
                            noNet = findDialogFragment(activity);
                            if (noNet != null) {
                                noNet.dismiss();
                            }
                        } catch (Exception e) {
                            Logger.trace("Error processing no network dismiss message");
                        }
                        break;
                    case MSG_SHOW_TOS:
                        try {
                            Logger.warn("Processing TOS acceptance dialog");
                            // Rechecked when dispatched, since the terms may have been accepted
                            // after the message was posted. The dialog cannot be cancelled, so the
                            // user must go through it.
                            if (!MyApp.isTosAccepted()) {
                                tos = new TermsOfServiceDialog();
                                tos.setCancelable(false);
                                tos.show(activity.getSupportFragmentManager(),
                                        TermsOfServiceDialog.TAG);
                            }
                        } catch (Exception e) {
                            Logger.trace("Error processing show TOS accept dialog");
                        }
                        break;
                    case MSG_DISMISS_TOS:
                        try {
                            Fragment dialog = activity.getSupportFragmentManager()
                                    .findFragmentByTag(TermsOfServiceDialog.TAG);
                            tos = dialog == null ? null : (TermsOfServiceDialog) dialog;
                            if (tos != null) {
                                tos.dismiss();
                            }
                        } catch (Exception e) {
                            Logger.trace("Error processing show tos dismiss message");
                        }
                        break;
                    case MSG_UPDATE_AVAILABLE:
                        boolean required = (boolean) msg.obj;
                        try {
                            Logger.debugFormat("Processing update available message " +
                                            "(required = %s)...", required);
                            // Example: required=false with the optional update skipped shows
                            // nothing, while required=true always proceeds to the dialog.
                            if (required || !MyApp.isOptionalUpdateSkipped()) {
                                FragmentManager manager = activity.getSupportFragmentManager();
                                DialogFragment update = (DialogFragment)
                                        manager.findFragmentByTag(UpdateAvailableDialogFragment.TAG);
                                // An existing update dialog is reused, and it is shown only when
                                // it is not already visible.
                                if (update == null) {
                                    update = UpdateAvailableDialogFragment.newInstance(required);
                                }
                                if (update.getDialog() == null || !update.getDialog().isShowing()) {
                                    update.show(manager, UpdateAvailableDialogFragment.TAG);
                                }
                            }
                        } catch (Exception e) {
                            Logger.trace("Error processing update available message");
                        }
                        break;
                    default:
                        // Codes other than the five constants reach here and are only logged.
                        Logger.verboseFormat("Received unknown message %d", msg.what);
                        break;
                }
            }
        }

        private static NoNetworkDialog findDialogFragment(FragmentActivity activity) {
            // Both the show and the dismiss cases find the dialog by NoNetworkDialog.PREFIX, the
            // tag it is shown under.
            Fragment frag = activity.getSupportFragmentManager().findFragmentByTag(NoNetworkDialog.PREFIX);
            return frag == null ? null : (NoNetworkDialog) frag;
        }
    }
}
