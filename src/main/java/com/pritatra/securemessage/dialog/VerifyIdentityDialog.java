package com.pritatra.securemessage.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.ResendVerificationFragment;
import com.pritatra.securemessage.fragments.VerifyIdentityFragment;
import com.pritatra.securemessage.objects.ContactType;
import com.pritatra.securemessage.objects.DiscoverableIdentity;

/**
 * Presents a dialog that allows the user to enter a received verification code for a linked contact. If the user wishes to resend the
 * code, it should be done from here.
 */
public class VerifyIdentityDialog extends DialogFragment {

    /**
     * Also the prefix for the argument and saved-state keys.
     */
    public static final String TAG = "com.pritatra.securemessage.c.ab";
    public static final String IDENTITY_KEY = TAG + ".identity";
    private static final String ERROR_KEY = TAG + ".error";

    public static VerifyIdentityDialog newInstance(DiscoverableIdentity identity) {
        Bundle args = new Bundle();
        args.putParcelable(IDENTITY_KEY, identity);

        VerifyIdentityDialog fragment = new VerifyIdentityDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from arguments so the identity survives recreation of the fragment.
        final DiscoverableIdentity identity = getArguments().getParcelable(IDENTITY_KEY);

        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_verify, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();

        // Set the title based on the type of confirmation
        int stringResourceId = (identity.type == ContactType.EMAIL) ? R.string.pref_auto_discovery_verify_email_title
                : R.string.pref_auto_discovery_verify_phone_title;
        builder.setTitle(stringResourceId);
        builder.setView(dialogView);

        if (savedInstanceState != null) {
            CharSequence error = savedInstanceState.getCharSequence(ERROR_KEY);
            if (error != null && error.length() > 0) {
                TextView errorLabel = (TextView) dialogView.findViewById(R.id.dialog_verify_error);
                errorLabel.setText(error);
                errorLabel.setVisibility(View.VISIBLE);
            }
        }

        // Put in the text about the confirmation
        String formattedId;
        if (identity.type == ContactType.EMAIL) {
            formattedId = identity.identity;
        } else {
            // Only non-email identities are formatted as phone numbers before being put into the
            // message.
            formattedId = PhoneNumberUtils.formatNumber(identity.identity);
        }

        TextView confirmationText = (TextView) dialogView.findViewById(R.id.dialog_verify_msg);
        stringResourceId = (identity.type == ContactType.EMAIL) ? R.string.pref_auto_discovery_verify_email_msg
                : R.string.pref_auto_discovery_verify_phone_msg;
        confirmationText.setText(getResources().getString(stringResourceId, formattedId));

        // The positive and neutral listeners are replaced in onStart so that clicks don't close the dialog. We still have to set the button
        // text here.
        builder.setPositiveButton(R.string.pref_auto_discovery_verify, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // never called
            }
        });

        // The resend button text matches the delivery channel: email for email identities, SMS
        // otherwise.
        int neutralId = identity.type == ContactType.EMAIL ? R.string.pref_auto_discovery_resend_email : R.string.pref_auto_discovery_resend_sms;
        builder.setNeutralButton(neutralId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // never called
            }
        });

        // The negative button keeps its default behaviour and closes the dialog.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Create the AlertDialog object
        AlertDialog res = builder.create();

        // Resize the dialog when the soft keyboard is shown
        res.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Return the dialog for display
        return res;
    }

    /**
     * This custom code overrides the neutral and positive buttons' listeners to prevent dismissal
     */
    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog dialog = (AlertDialog) getDialog();
        // If the dialog was destroyed before this was called, don't bother continuing
        if (dialog == null) {
            return;
        }

        // Override the neutral button click listener to prevent dismissal of the dialog
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView errorView = (TextView) dialog.findViewById(R.id.dialog_verify_error);
                errorView.setText(null);
                errorView.setVisibility(View.GONE);

                // Read from arguments again rather than captured, so the click uses the identity
                // this fragment was created with.
                DiscoverableIdentity identity = getArguments().getParcelable(IDENTITY_KEY);

                FragmentManager fm = getFragmentManager();
                ResendVerificationFragment resendVerificationFragment = (ResendVerificationFragment) fm
                        .findFragmentByTag(ResendVerificationFragment.TAG);

                if (resendVerificationFragment == null) {
                    resendVerificationFragment = new ResendVerificationFragment();
                    fm.beginTransaction().add(resendVerificationFragment, ResendVerificationFragment.TAG).commit();
                }

                // The resend fragment may have just been added with an asynchronous commit, so
                // this call can run before it is attached.
                resendVerificationFragment.resendVerification(identity);
            }
        });

        // Replace the positive button's listener so that a click doesn't close the dialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView errorView = (TextView) dialog.findViewById(R.id.dialog_verify_error);
                EditText verificationCode = (EditText) dialog.findViewById(R.id.dialog_verify_code);

                // Clear error if necessary
                errorView.setText(null);
                errorView.setVisibility(View.GONE);

                // A non-numeric code, or one beyond int range, is rejected below; leading zeros
                // are lost in parsing, so "0123" is sent as 123.
                int code = 0;

                try {
                    // Whitespace is trimmed first, so " 42 " parses as 42; an empty field throws
                    // and shows the invalid-code error.
                    code = Integer.parseInt(verificationCode.getText().toString().trim());
                } catch (Exception ex) {
                    errorView.setText(R.string.pref_auto_discovery_verify_invalid);
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }

                DiscoverableIdentity identity = getArguments().getParcelable(IDENTITY_KEY);
                FragmentManager fm = getFragmentManager();
                VerifyIdentityFragment verificationCodeFragment = (VerifyIdentityFragment) fm.findFragmentByTag(VerifyIdentityFragment.TAG);

                if (verificationCodeFragment == null) {
                    verificationCodeFragment = new VerifyIdentityFragment();
                    fm.beginTransaction().add(verificationCodeFragment, VerifyIdentityFragment.TAG).commit();
                }

                // The dialog stays open; any later result is expected to update or dismiss it.
                verificationCodeFragment.verifyCode(identity, code);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AlertDialog dialog = (AlertDialog) getDialog();
        TextView error = (TextView) dialog.findViewById(R.id.dialog_verify_error);

        // Only a visible error is saved; cleared errors use GONE and are not kept.
        if (error.getVisibility() == View.VISIBLE) {
            outState.putCharSequence(ERROR_KEY, error.getText());
        }
    }
}
