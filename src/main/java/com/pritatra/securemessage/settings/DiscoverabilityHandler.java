/*
 * Applies identity results to whatever dialogs and list the given activity currently shows. The
 * activities' listener methods send code 105 for an email add, 104 for a verification and 106 for
 * a phone add, each with an error resource id in arg1 and the result in obj. dispatch finds the
 * matching dialog by its tag and either dismisses it on success or writes the error into the
 * dialog's error text view, refreshing the DiscoverabilityFragment in the shared container where
 * the case calls for it.
 */
package com.pritatra.securemessage.settings;

import android.app.AlertDialog;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.dialog.AddLinkedEmailDialog;
import com.pritatra.securemessage.dialog.AddLinkedPhoneDialog;
import com.pritatra.securemessage.dialog.VerifyIdentityDialog;
import com.pritatra.securemessage.handler.PauseHandler;
import com.pritatra.securemessage.objects.DiscoverableIdentity;
import com.pritatra.securemessage.util.Logger;

/**
 * {@link DiscoverabilityHandler} receives identity results as a {@link Message}
 * and updates the corresponding dialog
 */
public class DiscoverabilityHandler extends PauseHandler {
    /**
     * Tag under which the activities add and look up the HandlerHolderFragment holding this
     * handler.
     */
    public static final String CLASS_NAME = "com.pritatra.securemessage.settings.a";

    /**
     * Returns without acting when no activity is passed. In the two add cases, a result whose
     * dialog is no longer found by tag is ignored, while a verification result still refreshes the
     * list.
     */
    @Override
    public final void dispatch(FragmentActivity activity, Message msg) {
        if (activity == null)
            return;

        switch (msg.what) {
            case 105: {
                DiscoverableIdentity identity = (DiscoverableIdentity) msg.obj;
                int errorResourceId = msg.arg1;

                FragmentManager fm = activity.getSupportFragmentManager();
                AddLinkedEmailDialog addLinkedEmailDialog =
                        (AddLinkedEmailDialog) fm.findFragmentByTag(AddLinkedEmailDialog.TAG);

                // Update the open dialog
                if (addLinkedEmailDialog != null) {
                    // A non-null identity means the add succeeded. The dialog closes, the lists
                    // are refreshed, and onIdentitySelected opens verification unless the identity
                    // is already verified.
                    if (identity != null) {
                        addLinkedEmailDialog.dismiss();

                        // Refresh the fragment
                        DiscoverabilityFragment fragment = (DiscoverabilityFragment) fm.findFragmentById(R.id.discoverability_fragment_container);
                        if (fragment != null) {
                            fragment.refreshViews();
                            fragment.onIdentitySelected(identity);
                        }

                    } else {
                        // On failure the dialog stays open and shows the message from arg1 in its
                        // error view; the cast relies on the dialog having been built as an
                        // AlertDialog.
                        AlertDialog alertDialog = (AlertDialog) addLinkedEmailDialog.getDialog();
                        TextView errorView = (TextView) alertDialog.findViewById(R.id.add_linked_email_error);
                        errorView.setText(errorResourceId);
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            case 104: {
                // obj carries the Boolean autoboxed by onVerificationResult.
                boolean result = (Boolean) msg.obj;
                int errorResourceId = msg.arg1;

                FragmentManager fm = activity.getSupportFragmentManager();
                VerifyIdentityDialog verifyIdentityDialog =
                        (VerifyIdentityDialog) fm.findFragmentByTag(VerifyIdentityDialog.TAG);

                // Update the open dialog
                if (verifyIdentityDialog != null) {
                    if (result) {
                        verifyIdentityDialog.dismiss();

                    } else {
                        AlertDialog alertDialog = (AlertDialog) verifyIdentityDialog.getDialog();
                        TextView errorView = (TextView) alertDialog.findViewById(R.id.dialog_verify_error);
                        errorView.setText(errorResourceId);
                        errorView.setVisibility(View.VISIBLE);
                    }
                }

                // Refresh the fragment
                DiscoverabilityFragment fragment =
                        (DiscoverabilityFragment) fm.findFragmentById(R.id.discoverability_fragment_container);

                // Runs for both outcomes and even without an open dialog, so the rows are redrawn
                // after every verification attempt.
                if (fragment != null) {
                    fragment.refreshViews();
                }
                break;
            }
            case 106: {
                DiscoverableIdentity identity = (DiscoverableIdentity) msg.obj;
                int errorResourceId = msg.arg1;

                FragmentManager fm = activity.getSupportFragmentManager();
                AddLinkedPhoneDialog addLinkedPhoneDialog =
                        (AddLinkedPhoneDialog) fm.findFragmentByTag(AddLinkedPhoneDialog.TAG);

                // Update the open dialog
                if (addLinkedPhoneDialog != null) {
                    // Same handling as the email case, against the phone dialog and its own error
                    // view.
                    if (identity != null) {
                        addLinkedPhoneDialog.dismiss();

                        // Refresh the fragment
                        DiscoverabilityFragment fragment = (DiscoverabilityFragment) fm.findFragmentById(R.id.discoverability_fragment_container);
                        if (fragment != null) {
                            fragment.refreshViews();
                            fragment.onIdentitySelected(identity);
                        }

                    } else {
                        AlertDialog alertDialog = (AlertDialog) addLinkedPhoneDialog.getDialog();
                        TextView errorView = (TextView) alertDialog.findViewById(R.id.add_linked_phone_error);
                        errorView.setText(errorResourceId);
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            default:
                // Unknown codes are only logged.
                Logger.verboseFormat("Received unknown message %d", msg.what);
                break;
        }
    }
}
