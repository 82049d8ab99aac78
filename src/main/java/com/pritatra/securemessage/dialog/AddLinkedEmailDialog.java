/*
 * Lets the user add another email address to link to their account, validating it before handing
 * it on. onCreateDialog builds the view and restores any saved error text. onStart then replaces
 * the positive button's click handling so a click validates without closing the dialog. A trimmed,
 * non-blank entry is checked case-insensitively against the session's linked emails and then
 * against Android's email pattern. A valid address goes to a headless
 * DiscoverableIdentityFragment; otherwise an inline error is shown, and onSaveInstanceState keeps
 * that error across recreation.
 */
package com.pritatra.securemessage.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.DiscoverableIdentityFragment;
import com.pritatra.securemessage.objects.ContactType;
import com.pritatra.securemessage.objects.DiscoverableIdentity;
import com.pritatra.securemessage.util.Logger;

import java.util.List;
import java.util.Locale;

/**
 * Allows the user to enter another linked email to their account
 */
public class AddLinkedEmailDialog extends DialogFragment {

    public static final String TAG = "com.pritatra.securemessage.c.b";
    /**
     * Bundle key for the visible error text; written in onSaveInstanceState and read back in
     * onCreateDialog.
     */
    private static final String ERROR_KEY = TAG + ".error";

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the AlertDialog supplies its own container, which is
        // what the InflateParams suppression covers.
        View dialogView = inflater.inflate(R.layout.dialog_add_linked_email, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();
        builder.setTitle(R.string.add_email_title);
        builder.setView(dialogView);

        // savedInstanceState is null on first creation; an empty or absent error leaves the label
        // in its layout state.
        if (savedInstanceState != null) {
            CharSequence error = savedInstanceState.getCharSequence(ERROR_KEY);
            if (error != null && error.length() > 0) {
                TextView errorLabel = (TextView) dialogView.findViewById(R.id.add_linked_email_error);
                errorLabel.setText(error);
                errorLabel.setVisibility(View.VISIBLE);
            }
        }

        // A listener must be set here for AlertDialog to create the positive button with its
        // label; onStart later swaps in the real handler on the button view.
        builder.setPositiveButton(R.string.link, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // never called
            }
        });

        // Cancel keeps AlertDialog's default handling, so it closes the dialog with no other
        // action.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Create the AlertDialog object
        AlertDialog res = builder.create();

        // Resize the dialog when the soft keyboard is shown
        res.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Return the dialog that was just created
        return res;
    }

    /**
     * This custom code overrides the positive button's listener to prevent dismissal
     */
    @Override
    public void onStart() {
        // After super.onStart the dialog has been shown, so getButton returns real buttons and
        // findViewById finds the inflated views.
        super.onStart();

        final AlertDialog dialog = (AlertDialog) getDialog();
        final EditText newEmail = (EditText) dialog.findViewById(R.id.add_linked_email);
        final TextView errorView = (TextView) dialog.findViewById(R.id.add_linked_email_error);

        // Setting a View.OnClickListener directly replaces AlertDialog's own handler, which would
        // dismiss after the click, so errors can be shown in place; the success path does not
        // dismiss here either.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = newEmail.getText().toString().trim();

                if (!input.isEmpty()) {
                    // Clear error if necessary
                    errorView.setText(null);
                    errorView.setVisibility(View.GONE);

                    // Shared session state; each entry's identity string is compared with the
                    // input.
                    List<DiscoverableIdentity> linkedEmails = MyApp.getSession().settings.linkedEmails;
                    boolean dup = false;
                    String lc = input.toLowerCase(Locale.getDefault());

                    for (DiscoverableIdentity id : linkedEmails) {
                        if (lc.equals(id.identity.toLowerCase(Locale.getDefault()))) {
                            dup = true;
                            break;
                        }
                    }

                    // The duplicate check runs before the format check, so an address already
                    // linked reports the duplicate message.
                    if (dup) {
                        errorView.setText(R.string.pref_auto_discovery_duplicate_email);
                        errorView.setVisibility(View.VISIBLE);
                        Logger.formatMessage("Duplicate email [" + input + "]");
                    } else if (Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
                        // Reuses the headless fragment by tag so repeated clicks don't add a
                        // second one; the new instance is used at once even though commit() runs
                        // asynchronously.
                        FragmentManager fm = getFragmentManager();
                        DiscoverableIdentityFragment identityFragment = (DiscoverableIdentityFragment) fm
                                .findFragmentByTag(DiscoverableIdentityFragment.TAG);

                        if (identityFragment == null) {
                            identityFragment = new DiscoverableIdentityFragment();
                            fm.beginTransaction().add(identityFragment, DiscoverableIdentityFragment.TAG).commit();
                        }

                        // The dialog stays open after submission; closing it is left to other
                        // code.
                        identityFragment.submitIdentity(ContactType.EMAIL, input);
                    } else {
                        errorView.setText(R.string.pref_auto_discovery_invalid_email);
                        errorView.setVisibility(View.VISIBLE);
                        Logger.formatMessage("Invalid email [" + input + "]");
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AlertDialog dialog = (AlertDialog) getDialog();
        TextView error = (TextView) dialog.findViewById(R.id.add_linked_email_error);

        // Only a visible error is saved; with the label GONE no key is written, so restoration
        // shows nothing.
        if (error.getVisibility() == View.VISIBLE) {
            outState.putCharSequence(ERROR_KEY, error.getText());
        }
    }
}
