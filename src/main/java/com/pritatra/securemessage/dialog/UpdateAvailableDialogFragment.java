/*
 * Builds an alert that tells the user an update exists, with a button that opens this app's store
 * page. newInstance stores the required flag in the fragment arguments so it survives re-creation,
 * and onCreateDialog reads it back to pick the message and buttons. A required update gets no skip
 * button and cannot be dismissed by back press or an outside tap. An optional one gets a "not now"
 * button that records the skip in the default shared preferences.
 */
package com.pritatra.securemessage.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.util.Logger;

/**
 * Tells the user a newer version exists. A required update can only be taken; an optional one
 * can be skipped, which MyApp.isOptionalUpdateSkipped reads back.
 */
public class UpdateAvailableDialogFragment extends DialogFragment {
    public static final String TAG = "com.pritatra.securemessage.dialog.UpdateAvailableDialogFragment";
    public static final String PREF_SKIP_OPTIONAL_UPDATE = "prefSkipOptionalUpdate";
    private static final String REQUIRED_KEY = TAG + ".required";

    public static UpdateAvailableDialogFragment newInstance(boolean required) {
        Bundle args = new Bundle();
        args.putBoolean(REQUIRED_KEY, required);

        UpdateAvailableDialogFragment fragment = new UpdateAvailableDialogFragment();
        fragment.setArguments(args);
        // Ties dismissal to the flag: a required dialog ignores back press and outside taps, so
        // the update button is the only way forward.
        fragment.setCancelable(!required);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires creation through newInstance; with any other construction the arguments bundle
        // is missing here.
        boolean required = getArguments().getBoolean(REQUIRED_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.update_available_title);
        builder.setMessage(required ? R.string.update_required_msg : R.string.update_optional_msg);
        builder.setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's page in the store
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getActivity().getPackageName()));
                // startActivity throws when no installed app handles the market: scheme. Catching
                // it keeps the tap from crashing the activity, and the dialog still closes.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.trace("No store to open for the update");
                }
            }
        });
        if (!required) {
            builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // apply writes in the background. The flag is only ever set to true here and
                    // nothing in this class clears it.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean(PREF_SKIP_OPTIONAL_UPDATE, true).apply();
                }
            });
        }
        return builder.create();
    }
}
