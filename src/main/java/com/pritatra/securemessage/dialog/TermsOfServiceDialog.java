package com.pritatra.securemessage.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.AcceptTosFragment;

/**
 * Displays the terms of service and lets the user accept them
 */
public class TermsOfServiceDialog extends DialogFragment {

    /**
     * Used as the fragment tag and as the prefix for saved-state keys, so changing it changes the
     * key under which a saved error is restored.
     */
    public static final String TAG = "com.pritatra.securemessage.c.a";
    private static final String ERROR_KEY = TAG + ".error";

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because the AlertDialog supplies the container; the lint warning
        // is suppressed for that reason.
        View dialogView = inflater.inflate(R.layout.dialog_tos, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();
        builder.setTitle(R.string.tos_title);
        builder.setView(dialogView);

        // Restores an error shown before a configuration change; onSaveInstanceState only writes
        // the key while the error label is visible.
        if (savedInstanceState != null) {
            CharSequence error = savedInstanceState.getCharSequence(ERROR_KEY);
            if (error != null && error.length() > 0) {
                TextView errorLabel = (TextView) dialogView.findViewById(R.id.accept_tos_error);
                errorLabel.setText(error);
                errorLabel.setVisibility(View.VISIBLE);
            }
        }

        // The button's listener is replaced in onStart so that clicks don't close the dialog. We still have to set the button text here.
        builder.setPositiveButton(R.string.tos_read, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // never called
            }
        });

        // Create the AlertDialog object and return it
        AlertDialog res = builder.create();
        // Resize the dialog when the soft keyboard is shown
        res.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return res;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog's buttons exist only after it is shown, so the positive button can be fetched
        // and rewired here rather than in onCreateDialog.
        final AlertDialog dialog = (AlertDialog) getDialog();
        final CheckBox chkEmailOptin = (CheckBox) dialog.findViewById(R.id.chk_email_optin);
        final TextView errorView = (TextView) dialog.findViewById(R.id.accept_tos_error);
        WebView tosWebView = (WebView) dialog.findViewById(R.id.tos_webview);
        // The terms text is a string resource holding HTML, loaded each time the dialog starts.
        tosWebView.loadData(getResources().getString(R.string.tos), "text/html", "UTF-8");

        // Customize the dialog button color
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.srblue));

        // Replace the positive button's listener so that a click doesn't close the dialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear error if necessary
                errorView.setText(null);
                errorView.setVisibility(View.INVISIBLE);

                // Do the TOS acceptance
                boolean acceptMarketing = chkEmailOptin.isChecked();
                // Reuses a headless AcceptTosFragment if one is already attached, so repeated
                // clicks do not add duplicates.
                FragmentManager fm = getFragmentManager();
                AcceptTosFragment fragment = (AcceptTosFragment) fm.findFragmentByTag(AcceptTosFragment.TAG);

                if (fragment == null) {
                    fragment = new AcceptTosFragment();
                    fm.beginTransaction().add(fragment, AcceptTosFragment.TAG).commit();
                }

                // Called right after commit(), which is asynchronous, so accept() may run before
                // the new fragment is attached.
                fragment.accept(acceptMarketing);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Assumes the dialog still exists; getDialog() returning null here would throw.
        AlertDialog dialog = (AlertDialog) getDialog();
        TextView error = (TextView) dialog.findViewById(R.id.accept_tos_error);

        if (error.getVisibility() == View.VISIBLE) {
            outState.putCharSequence(ERROR_KEY, error.getText());
        }
    }
}
