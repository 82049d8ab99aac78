/*
 * Decrypts a key file with a user-given password, checks it against the current user and the
 * server's public key chain, installs it, then decrypts headers and messages that still lack text.
 * The task records a failure in failureReason and stops at the first failed check. onPostExecute
 * reports onRestoreComplete when the reason is still 0, otherwise onRestoreError with a
 * RestoreError code. The dialog appears only when the externally set visible flag is true. Stage
 * messages arrive as string resource ids through publishProgress.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.AccountKeyChain;
import com.pritatra.securemessage.objects.ConversationHeader;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationItem;
import com.pritatra.securemessage.objects.ConversationManager;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.PublicKeyChain;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

import java.io.InputStream;

/**
 * Fragment to import and check key chains
 */
public class RestoreKeysFragment extends Fragment {
    public static final String TAG = "com.pritatra.securemessage.a.ao";

    private RestoreListener listener;
    public RestoreKeysTask restoreTask;
    private ProgressDialog progressDialog;

    /**
     * Set from outside this class; while false, the task still runs but no dialog is shown or
     * updated.
     */
    public boolean visible;
    public boolean busy;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = (RestoreListener) activity;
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
        dismissProgress();
        progressDialog = null;
        listener = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both flags must hold; a restore started while hidden gets no dialog after recreation.
        if (busy && visible) {
            showProgress();
        }
    }

    private void showProgress() {
        if (progressDialog != null && visible) {
            progressDialog.setMessage(getString(R.string.restore_decrypt));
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
     * Interface all activities using this fragment must implement
     */
    public interface RestoreListener {
        /**
         * restoredChain can be null, for example with LOAD_FAILED when the file could not be read.
         */
        public void onRestoreError(int errCode, AccountKeyChain restoredChain);
        public void onRestoreComplete(AccountKeyChain restoredChain);
    }

    /**
     * Error codes used throughout the key restore/import process
     */
    public static final class RestoreError {
        /**
         * Codes start at 1 because a failureReason of 0 means the restore succeeded.
         */
        public static final int LOAD_FAILED = 1;
        public static final int INVALID_KEYS = 2;
        public static final int REVOKED = 3;
        public static final int ALREADY_IMPORTED = 4;
        public static final int SERVER_ERROR = 5;
        private static final int[] VALUES = new int[]{LOAD_FAILED, INVALID_KEYS, REVOKED, ALREADY_IMPORTED, SERVER_ERROR};

        protected RestoreError() {
        }
    }

    /**
     * Asynchronously load and validate the user's key chain against the server
     */
    public final class RestoreKeysTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Consumed by AccountKeyChain.load on the background thread.
         */
        private final InputStream keyFileStream;
        private final String password;
        private int failureReason;
        private AccountKeyChain restoredChain;

        /**
         * Create the key restore task
         *
         * @param keyIn    key file input stream
         * @param password user-provided password
         */
        public RestoreKeysTask(InputStream keyIn, String password) {
            keyFileStream = keyIn;
            this.password = password;
        }

        // Load, validate and install the key chain; failureReason stays 0 unless a check fails
        private Void restoreKeyChain() {
            // 1. Decrypt and load key file from user given input stream and password
            try {
                // A null result and an exception are both mapped to LOAD_FAILED just below.
                restoredChain = AccountKeyChain.load(keyFileStream, password);
                if (restoredChain == null) {
                    Logger.fatal("Error loading key file");
                }
            } catch (Exception e) {
                Logger.trace("Error decrypting/reading key file");
            }

            if (restoredChain == null) {
                failureReason = RestoreError.LOAD_FAILED;
                return null;
            }

            // 2. Check that the key chain belongs to the current user and is valid
            publishProgress(R.string.restore_validate);
            boolean isValid = false;
            try {
                final String username = restoredChain.username;
                // A chain for another username leaves isValid false and ends as INVALID_KEYS.
                if (!MyApp.getUsername().equals(username)) {
                    Logger.fatal("Invalid username: expected[" + MyApp.getUsername() + "], actual[" + username + "]");
                } else {
                    final int version = restoredChain.getLatestVersion();
                    // A chain with no version above 0 counts as invalid even if isValid would
                    // pass.
                    isValid = version > 0 && restoredChain.isValid();
                }
            } catch (Exception e) {
                Logger.trace("Error checking validity of key chain");
            }

            if (!isValid) {
                failureReason = RestoreError.INVALID_KEYS;
                return null;
            }

            // 3. Validate with server and retrieve latest key chain
            final RestPayloadResponse<PublicKeyChain> response = RestClient.getInstance().getPublicKeyChain(MyApp.getUserKey());
            // A missing response, a non-SUCCESS code or an empty payload all count as
            // SERVER_ERROR.
            if (response == null || response.getCode() != RestResponseCode.SUCCESS || response.getPayload() == null) {
                Logger.fatal("Error getting public key chain from server");
                failureReason = RestoreError.SERVER_ERROR;
                return null;
            }

            final PublicKeyChain serverChain = response.getPayload();

            // 4. Compare with original in app (if it exists)
            final AccountKeyChain originalChain = MyApp.getAccountKeys();
            final int newVersion = restoredChain.getLatestVersion();
            // With no installed chain oldVersion is 0, and newVersion is already known to be above
            // 0, so ALREADY_IMPORTED cannot fire.
            final int oldVersion = (originalChain == null) ? 0 : originalChain.getLatestVersion();
            final int latestVersion = serverChain.getLatestVersion();
            if (latestVersion <= 0) {
                Logger.fatal("Server version is 0");
                failureReason = RestoreError.SERVER_ERROR;
                return null;
            }

            // This check runs before the duplicate check. With server 3 and restored 2, the result
            // is REVOKED even if version 2 is already installed.
            if (latestVersion > newVersion) {
                Logger.fatal("Imported keys are revoked");
                failureReason = RestoreError.REVOKED;
                return null;
            }

            // With server 3, restored 3 and installed 3, the result is ALREADY_IMPORTED.
            if (oldVersion == newVersion) {
                Logger.error("Keys already imported");
                failureReason = RestoreError.ALREADY_IMPORTED;
                return null;
            }

            // After these checks only newVersion equal to latestVersion reaches the save. For
            // example, server 3, restored 3 and installed 2 passes.
            if (newVersion > latestVersion) {
                // Imported keys are newer than the server's; just fail
                Logger.error("Imported keys are ahead of server, should never happen");
                failureReason = RestoreError.SERVER_ERROR;
                return null;
            }

            // Save the imported keys to storage
            try {
                // The chain becomes the app's active chain only after save returns true.
                if (!restoredChain.save(MyApp.getContext())) {
                    failureReason = RestoreError.LOAD_FAILED;
                    return null;
                }
                MyApp.setAccountKeys(restoredChain);
            } catch (Exception e) {
                Logger.trace("Error saving keys");
                // A failed save is reported like an unreadable file, never as a completed restore.
                failureReason = RestoreError.LOAD_FAILED;
                return null;
            }

            // From here on, failures no longer set failureReason, so the restore is reported
            // complete even if decryption throws.
            publishProgress(R.string.restore_decrypt_msgs);
            try {
                // Decrypt contact conversation headers that have no last message yet
                final ConversationManager friendData = MyApp.getFriendData();
                // The try wraps the whole loop, so one throwing header stops decryption of the
                // headers after it.
                for (ConversationHeader header : friendData.headers.headers) {
                    if (header.isContact() && (header.lastMsg == null || header.lastMsg.isEmpty())) {
                        header.decryptHeader();
                    }
                }
            } catch (Exception e) {
                Logger.trace("Error decrypting conversation headers");
            }

            try {
                // Decrypt messages that have no decrypted text yet
                for (Conversation convo : MyApp.getFriendData().getConversations()) {
                    // The try wraps every conversation, so one failing message ends decryption for
                    // all conversations that follow.
                    for (ConversationItem item : convo.getItems()) {
                        if (item instanceof Message2) {
                            final Message2 msg = (Message2) item;
                            if ((msg.text == null) || msg.text.isEmpty()) {
                                msg.decrypt();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.fatal("Error decrpyting messages");
            }

            // The outcome travels in failureReason and restoredChain, which onPostExecute reads on
            // the UI thread.
            return null;
        }

        @Override
        protected final Void doInBackground(Void... unused) {
            return restoreKeyChain();
        }

        @Override
        protected final void onPostExecute(Void unused) {
            if (listener != null) {
                try {
                    // failureReason is read here without regard to listener state; if no listener
                    // is attached, the result is dropped.
                    if (failureReason == 0) {
                        listener.onRestoreComplete(restoredChain);
                    } else {
                        listener.onRestoreError(failureReason, restoredChain);
                    }
                } catch (Exception e) {
                    Logger.trace("Listener threw exception");
                }
            }

            // Cleared even if the listener throws, so the dialog is not reshown after recreation.
            busy = false;
            dismissProgress();
        }

        @Override
        protected final void onPreExecute() {
            busy = true;
            restoredChain = null;
            failureReason = 0;

            showProgress();
        }

        @Override
        protected final void onProgressUpdate(Integer... progress) {
            if (visible && progressDialog != null) {
                // progress[0] is a string resource id, such as restore_validate or
                // restore_decrypt_msgs. A dialog reshown after recreation starts with
                // restore_decrypt until the next stage is published.
                progressDialog.setMessage(getString(progress[0]));
            }
        }
    }
}
