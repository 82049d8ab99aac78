/*
 * Runs account registration on a background thread while showing a non-cancelable progress dialog,
 * then reports a CreateUserResponseCode to the hosting activity. The task generates account keys
 * and sends their public part, together with the username, password, discoverable flag and push
 * token, through RestClient.register. On TOTAL_SUCCESS with an account it stores the session,
 * resets friend data, then completes, verifies and saves the key chain. The busy flag is set in
 * onPreExecute and cleared in onPostExecute. Because the instance is retained, busy lets
 * onActivityCreated reshow the dialog for a recreated activity.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fcm.GcmHelper;
import com.pritatra.securemessage.objects.AccountKeyChain;
import com.pritatra.securemessage.objects.AccountKeys;
import com.pritatra.securemessage.objects.Account;
import com.pritatra.securemessage.objects.ConversationHeaders;
import com.pritatra.securemessage.objects.ConversationManager;
import com.pritatra.securemessage.objects.FriendList;
import com.pritatra.securemessage.objects.PublicKeys;
import com.pritatra.securemessage.objects.RegistrationResponse;
import com.pritatra.securemessage.rest.CreateUserResponseCode;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

/**
 * Fragment to show a progress dialog while performing account creation
 */
public class CreateAccountFragment extends Fragment {
    public static final String TAG = "com.pritatra.securemessage.a.ak";

    /**
     * This flag is read in onActivityCreated() to show the dialog again after the activity is recreated.
     */
    private boolean busy; // a task is running
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever no activity is attached.
     */
    private CreateAccountListener listener;
    /**
     * The fragment never assigns this itself; the hosting code creates and executes the task
     * through it, and the reference survives activity recreation because the instance is retained.
     */
    public CreateAccountTask registerTask;
    /**
     * Built for the current activity in onAttach and dismissed and nulled in onDetach, so a dialog
     * is never kept across activities.
     */
    private ProgressDialog progressDialog;

    /**
     * Interface all activities using this fragment must implement
     */
    public interface CreateAccountListener {
        /**
         * The code is never null here, because onPostExecute replaces a null result with UNINIT.
         */
        public void onAccountCreated(CreateUserResponseCode code);
    }

    /**
     * Does nothing while detached; the message is set on each call because each attach creates a
     * fresh dialog.
     */
    private void showProgress() {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.registering_account));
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

        // The cast throws ClassCastException if the activity does not implement
        // CreateAccountListener.
        listener = (CreateAccountListener) activity;
        progressDialog = new ProgressDialog(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain-instance is set here, in the same place the other fragment calls
        // setRetainInstance(true).
        setRetainInstance(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDetach() {
        super.onDetach();
        // The dialog belongs to the activity being torn down, so it is dismissed before the
        // reference is dropped.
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
        // busy still holds the value from before recreation, so an unfinished task gets its dialog
        // back.
        if (busy) {
            showProgress();
        }
    }

    /**
     * Send an account creation request and generate account keys
     */
    public final class CreateAccountTask extends AsyncTask<Void, Void, CreateUserResponseCode> {
        private String username;
        private String password;
        private Boolean discoverable;

        /**
         * The autoDiscoverable argument is stored as discoverable and passed unchanged to
         * register.
         */
        public CreateAccountTask(String username, String password, Boolean autoDiscoverable) {
            this.username = username;
            this.password = password;
            this.discoverable = autoDiscoverable;
        }

        /**
         * The result is the payload code whenever the REST call itself succeeds, even when saving
         * keys later fails. A null result means an exception or a non-SUCCESS response.
         */
        private CreateUserResponseCode createAccount() {
            try {
                // The token is fetched first, so a failure here aborts before any keys are
                // generated.
                final String gcmToken = GcmHelper.getToken(MyApp.getContext());

                // 1. Generate keys
                final AccountKeys keys = MessageCrypto.generateAccountKeys(username, 1);
                // Only this PublicKeys value goes to the server; keys stays local and is completed
                // later with the server's signature and date.
                final PublicKeys publicKeys = PublicKeys.fromKeys(keys);

                // 2. Create account
                final RestPayloadResponse<RegistrationResponse> response = RestClient.getInstance().register(username, password, discoverable, gcmToken, publicKeys);
                // REST SUCCESS only means the call went through; payload.code can still report a
                // registration failure, and that code is returned as is.
                if (response != null && response.getCode().equals(RestResponseCode.SUCCESS)) {
                    final Context context = MyApp.getContext();
                    final RegistrationResponse payload = response.getPayload();
                    final CreateUserResponseCode code = payload.code;
                    final Account account = payload.account;
                    final PublicKeys responseKeys = payload.keys;

                    // 3. Save the account
                    if ((code == CreateUserResponseCode.TOTAL_SUCCESS) && (account != null)) {
                        Logger.warn("User [" + account.username + "] successfully created");

                        // Save the account session
                        MyApp.getSession().copyFrom(account);
                        // The account is copied into the in-memory session first, then persisted
                        // asynchronously.
                        MyApp.getSession().saveAsync(context);

                        // Init/clear friends data
                        ConversationManager friendData = MyApp.getFriendData();
                        friendData.markInitialized();
                        friendData.loadHeaders(new ConversationHeaders(username), true);
                        friendData.loadFriendList(new FriendList(username));

                        // Without returned keys, the session and friend data stay saved but no key
                        // chain is installed, and the code is still returned.
                        if (responseKeys == null) {
                            Logger.fatal("Server failed to return keys");
                        } else {
                            // 4. Save the account keys
                            keys.serverSignature = responseKeys.serverSignature;
                            keys.dateCreated = responseKeys.dateCreated;

                            if (keys.verifySignatures(keys.ecdsaKeys.getPublic(), username)) {
                                final AccountKeyChain accountKeys = new AccountKeyChain(username);
                                accountKeys.addKeys(keys);

                                // At this point we successfully created a user, we stored the account session, and generated keys
                                if (accountKeys.save(context)) {
                                    // Keys become the app's active chain only after save returns
                                    // true.
                                    MyApp.setAccountKeys(accountKeys);
                                } else {
                                    Logger.fatal("Error saving key file to storage");
                                    MyApp.showToastResource(R.string.gen_keys_error);
                                }
                            } else {
                                Logger.fatal("Account keys are invalid");
                            }
                        }
                    }

                    return code;
                }
            } catch (Exception e) {
                // The exception is swallowed and null is returned, which onPostExecute turns into
                // UNINIT.
                Logger.trace("Error creating user");
            }

            return null;
        }

        @Override
        protected final CreateUserResponseCode doInBackground(Void... unused) {
            return createAccount();
        }

        @Override
        protected final void onPostExecute(CreateUserResponseCode code) {
            if (listener != null) {
                try {
                    if (code == null) {
                        code = CreateUserResponseCode.UNINIT;
                    }

                    // A throwing listener is caught below, so busy is still cleared and the dialog
                    // dismissed.
                    listener.onAccountCreated(code);
                } catch (Exception e) {
                    Logger.trace("Listener threw an exception");
                }
            }

            // Cleared even when no listener was attached, so a later recreation does not reshow a
            // stale dialog.
            busy = false;
            dismissProgress();
        }

        @Override
        protected final void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so busy is already true before
            // any background work begins.
            busy = true;
            showProgress();
        }
    }
}
