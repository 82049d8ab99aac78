/*
 * Asks for a friend's username and an optional display name, hands them to
 * FriendSaveFragment.saveFriend, and then dismisses. It follows the same pattern as the
 * linked-phone dialog. onCreateDialog builds the alert with placeholder listeners and restores any
 * saved error text. onStart then replaces the positive button's click handling, so rejected input
 * leaves the dialog open. Problems with the input are reported by toasts. The error view is
 * cleared on each click and saved on recreation only while it is visible.
 */
package com.pritatra.securemessage.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.FriendSaveFragment;
import com.pritatra.securemessage.widget.FloatLabelEditText;

public class AddUsernameDialog extends DialogFragment {

    public static final String TAG = "com.pritatra.securemessage.c.f";

    // Keys for values used during saveInstanceState()
    private static final String ERROR_KEY = TAG + ".error";

    // Builds the dialog
    @SuppressLint("InflateParams")
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The title string is resolved through the application context, not the hosting activity.
        builder.setTitle(MyApp.getContext().getString(R.string.dialog_add_friend_username));
        // A null parent is needed because the dialog's root view does not exist yet; this explains
        // the InflateParams suppression.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_username, null);
        builder.setView(view);

        // Reinstate error message if rotated
        if (savedInstanceState != null) {
            CharSequence error = savedInstanceState.getCharSequence(ERROR_KEY);
            if (error != null && error.length() > 0) {
                TextView errorText = (TextView) view.findViewById(R.id.adduser_error);
                errorText.setText(error);
                errorText.setVisibility(View.VISIBLE);
            }
        }

        // Supplies only the button label. Builder listeners dismiss the dialog, so onStart
        // attaches the real non-dismissing handler.
        builder.setPositiveButton(R.string.dialog_add_friend_username_btn, new DialogInterface.OnClickListener() {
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
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    // Sets up the positive button once the dialog is shown
    @Override
    public final void onStart() {
        super.onStart();
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        // Must run after super.onStart, because getButton returns a button only once the dialog
        // has been shown.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are looked up on every click rather than cached in onStart.
                TextView errorText = (TextView) alertDialog.findViewById(R.id.adduser_error);
                FloatLabelEditText usernameText = (FloatLabelEditText) alertDialog.findViewById(R.id.adduserbyname_text);
                String username;

                // Clear any existing error
                errorText.setText(null);
                errorText.setVisibility(View.GONE);

                // The username is null only when the inner EditText has no Editable. Otherwise it
                // is read through FloatLabelEditText.getText().
                if (usernameText.getEditText().getText() != null) {
                    username = usernameText.getText().toString();
                } else {
                    username = null;
                }

                FloatLabelEditText displayNameText = (FloatLabelEditText) alertDialog.findViewById(R.id.adduser_displayname_text);
                String displayName = displayNameText.getEditText().getText().toString();
                // A blank display name falls back to the username: username "sam" with an empty
                // display name saves "sam" for both.
                displayName = !displayName.isEmpty() ? displayName : username;

                // A null or empty username shows the missing-username toast and keeps the dialog
                // open.
                if (username != null && !username.isEmpty()) {
                    // A case-sensitive match with the signed-in user's own name is refused, so
                    // users cannot add themselves.
                    if (username.equals(MyApp.getUsername())) {
                        MyApp.showToastResource(R.string.friend_not_allowed);
                    } else {
                        // Reuses the headless FriendSaveFragment found by tag, or adds one. The
                        // save is called on that instance immediately after commit().
                        FriendSaveFragment fragment = (FriendSaveFragment) AddUsernameDialog.this.getFragmentManager().findFragmentByTag(FriendSaveFragment.TAG);
                        if (fragment == null) {
                            fragment = new FriendSaveFragment();
                            AddUsernameDialog.this.getFragmentManager().beginTransaction().add(fragment, FriendSaveFragment.TAG).commit();
                        }
                        fragment.saveFriend(username, displayName, false);
                        // The dialog closes as soon as the save is handed off; FriendSaveFragment
                        // handles the result.
                        AddUsernameDialog.this.dismiss();
                    }
                } else {
                    MyApp.showToastResource(R.string.missing_username);
                }
            }
        });
    }

    // Saves a visible error message
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the error text only while it is visible, under ERROR_KEY, for onCreateDialog to
        // restore.
        TextView errorText = (TextView) ((AlertDialog) getDialog()).findViewById(R.id.adduser_error);
        if (errorText.getVisibility() == View.VISIBLE) {
            // Save error text
            outState.putCharSequence(ERROR_KEY, errorText.getText());
        }
    }
}
