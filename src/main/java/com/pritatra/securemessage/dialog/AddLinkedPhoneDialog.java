/*
 * Prompts for a country dialing code and a local number, checks the combined number with
 * libphonenumber, and passes a valid number that is not already linked to an AddPhoneTask run by a
 * headless AddPhoneFragment. onCreateDialog only builds the alert, with placeholder button
 * listeners. onStart runs after the dialog's buttons exist, so it attaches the text watchers there
 * and replaces the positive button's click handling, which lets the dialog stay open while an
 * error is shown. The error TextView is the shared state: edits hide it, the click handler fills
 * it, and onSaveInstanceState stores its text so onCreateDialog can show it again after
 * recreation.
 */
package com.pritatra.securemessage.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.AddPhoneFragment;
import com.pritatra.securemessage.objects.ContactType;
import com.pritatra.securemessage.objects.DiscoverableIdentity;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.PhoneUtils;

import java.util.Locale;

/**
 * An alert dialog that prompts the user to enter a phone number.
 */
public class AddLinkedPhoneDialog extends DialogFragment {

    /**
     * Also prefixes ERROR_KEY, so the saved-state key is scoped to this dialog class.
     */
    public static final String TAG = "com.pritatra.securemessage.c.e";

    // Keys for values used during saveInstanceState()
    private static final String ERROR_KEY = TAG + ".error";

    // Builds the dialog
    @SuppressLint("InflateParams")
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the dialog has no root view yet; the InflateParams
        // suppression covers that lint warning.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_linked_phone, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();
        builder.setTitle(R.string.add_phone_title);
        builder.setView(view);

        // Reinstate error message if rotated
        if (savedInstanceState != null) {
            CharSequence error = savedInstanceState.getCharSequence(ERROR_KEY);
            // Only a non-empty saved error is restored, so a dialog recreated while no error was
            // showing keeps the error view as the layout defines it.
            if (error != null && error.length() > 0) {
                TextView errorText = (TextView) view.findViewById(R.id.add_linked_phone_error);
                errorText.setText(error);
                errorText.setVisibility(View.VISIBLE);
            }
        }

        // Builder listeners close the dialog after any click, so this one only supplies the label;
        // onStart sets a View listener on the same button that does not dismiss.
        builder.setPositiveButton(R.string.link, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // To avoid closing the fragment when the button is pressed we overrides the
                // onClickListener below. This listener is needed to set the button text and
                // prevent an NPE.
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        final AlertDialog dialog = builder.create();
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the inputs and the
        // error line stay on screen.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    // Sets up the input fields and the positive button once the dialog is shown
    @Override
    public final void onStart() {
        // super.onStart shows the dialog, and the views and buttons looked up below exist only
        // after that, so these lookups must follow it.
        super.onStart();
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        final EditText countryCodeText = (EditText) alertDialog.findViewById(R.id.add_phone_cc);
        final EditText numberEditText = (EditText) alertDialog.findViewById(R.id.add_phone_number);
        final TextView errorText = (TextView) alertDialog.findViewById(R.id.add_linked_phone_error);

        // Show valid international formatting
        numberEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                errorText.setText(null);
                errorText.setVisibility(View.GONE);
            }
        });
        // The dialing code for the default locale fills the field and its hint, so an emptied
        // field still shows the expected code.
        String cc = PhoneUtils.getDialingCode(getActivity(), Locale.getDefault());
        countryCodeText.setText(cc);
        countryCodeText.setHint(cc);
        countryCodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                // A single character that is not '+' gets '+' put before it, so typing "4" into an
                // emptied field gives "+4". The insert calls this watcher again, but the length is
                // then 2, so it does not repeat.
                if (e.length() == 1 && e.charAt(0) != '+') {
                    e.insert(0, "+");
                }
                errorText.setText(null);
                errorText.setVisibility(View.GONE);
            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Joins the trimmed code with the number stripped of separators, e.g. "+44"
                    // and "20 7946 0000" give "+442079460000".
                    String phone = countryCodeText.getText().toString().trim() + PhoneNumberUtils.stripSeparators(numberEditText.getText().toString().trim());
                    // Clear any existing error
                    if (!phone.isEmpty()) {
                        errorText.setText(null);
                        errorText.setVisibility(View.GONE);
                        com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
                        // With an empty region, libphonenumber only accepts input that starts with
                        // '+'. Anything else throws a parse exception, and the catch below turns
                        // it into the invalid-phone error.
                        com.google.i18n.phonenumbers.Phonenumber.PhoneNumber num = util.parse(phone, "");
                        if (util.isValidNumber(num)) {
                            // E.164 form is '+' followed by digits with no separators, so the
                            // number passed on has one fixed layout.
                            phone = util.format(num, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
                            boolean duplicate = false;
                            // PhoneNumberUtils.compare ignores formatting differences, so an
                            // already linked number counts as a duplicate even if it was stored
                            // with a different layout; the loop stops at the first match.
                            for (DiscoverableIdentity id : MyApp.getSession().settings.linkedPhoneNumbers) {
                                if (PhoneNumberUtils.compare(phone, id.identity)) {
                                    duplicate = true;
                                    break;
                                }
                            }
                            if (duplicate) {
                                errorText.setText(R.string.pref_auto_discovery_duplicate_phone);
                                errorText.setVisibility(View.VISIBLE);
                                Logger.fatal("Duplicate phone number [" + phone + "]");
                            } else {
                                // Reuses the headless fragment found by tag, or adds a new one.
                                // The task is started on that instance right away, even though
                                // commit() takes effect asynchronously.
                                AddPhoneFragment fragment = (AddPhoneFragment) AddLinkedPhoneDialog.this.getFragmentManager().findFragmentByTag(AddPhoneFragment.TAG);
                                if (fragment == null) {
                                    fragment = new AddPhoneFragment();
                                    AddLinkedPhoneDialog.this.getFragmentManager().beginTransaction().add(fragment, AddPhoneFragment.TAG).commit();
                                }
                                // The running flag stops a second AddPhoneTask when Link is tapped
                                // again during a request. The dialog is not dismissed here.
                                if (!fragment.running) {
                                    fragment.task = fragment.new AddPhoneTask(ContactType.PHONE, phone);
                                    fragment.task.execute();
                                }
                            }
                        } else {
                            errorText.setText(R.string.pref_auto_discovery_invalid_phone);
                            errorText.setVisibility(View.VISIBLE);
                            Logger.fatal("Invalid phone [" + phone + "]");
                        }
                    }
                } catch (Exception e) {
                    errorText.setText(R.string.pref_auto_discovery_invalid_phone);
                    errorText.setVisibility(View.VISIBLE);
                    Logger.trace("Invalid phone");
                }
            }
        });
    }

    // Saves a visible error message
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an error that is currently visible is saved; onCreateDialog reads it back under
        // ERROR_KEY.
        TextView errorText = (TextView) ((AlertDialog) getDialog()).findViewById(R.id.add_linked_phone_error);
        if (errorText.getVisibility() == View.VISIBLE) {
            // Save error text
            outState.putCharSequence(ERROR_KEY, errorText.getText());
        }
    }
}
