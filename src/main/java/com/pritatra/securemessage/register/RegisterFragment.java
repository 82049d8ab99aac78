/*
 * Shows the sign-up form, checks it on the client when Next is tapped, and hands a passing
 * username, password and email opt-in to the host activity through Listener. onAttach casts the
 * activity to Listener and onDetach clears it, so taps after detaching submit nothing. Each failed
 * check puts an error on its field, and the first failing field takes focus. The host later writes
 * server-side errors into the same package-private views. Only the banner text survives
 * recreation, through the saved-state bundle.
 */
package com.pritatra.securemessage.register;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.util.InputValidator;
import com.pritatra.securemessage.widget.FloatLabelEditText;

public class RegisterFragment extends Fragment
{
	/**
	 * Package-private so RegisterActivity can set errors on these views and move focus to them.
	 */
	FloatLabelEditText				desiredUsername;
	FloatLabelEditText				password;
	FloatLabelEditText				retypePassword;
	TextView						errorMsg;
	private Button					nextButton;
	private WebView					tosWebView;
	CheckBox						optinCheckBox;
	Listener						listener;

	public static final String		CLASS_NAME = "com.pritatra.securemessage.register.a";
	/**
	 * Bundle key for the banner text, built from CLASS_NAME.
	 */
	private static final String		ERROR_MSG_KEY = CLASS_NAME + ".errorMsg";
	/**
	 * Inclusive bounds for the username length check in the Next handler; with 3 and 50, "ab"
	 * fails and "abc" passes.
	 */
	public static  int				MIN_USERNAME_LENGTH = 3;
	public static  int				MAX_USERNAME_LENGTH = 50;

	public RegisterFragment()
	{
		super();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement Listener.
		listener = (Listener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_register_username, container, false);
		desiredUsername = (FloatLabelEditText) rootView.findViewById(R.id.reg_desired_username);
		password = (FloatLabelEditText) rootView.findViewById(R.id.reg_password);
		retypePassword = (FloatLabelEditText) rootView.findViewById(R.id.reg_retypepassword);
		errorMsg = (TextView) rootView.findViewById(R.id.register_error_msg);
		nextButton = (Button) rootView.findViewById(R.id.register_next);
		tosWebView = (WebView) rootView.findViewById(R.id.register_tos_webview);
		optinCheckBox = (CheckBox) rootView.findViewById(R.id.register_chk_email_optin);

		// Both password fields mask their characters and use the default typeface.
		password.getEditText().setTypeface(Typeface.DEFAULT);
		password.getEditText().setTransformationMethod (new PasswordTransformationMethod ());
		retypePassword.getEditText().setTypeface(Typeface.DEFAULT);
		retypePassword.getEditText().setTransformationMethod (new PasswordTransformationMethod ());

		// Shows the terms text from a string resource as HTML in the WebView.
		tosWebView.loadData(getResources().getString(R.string.tos), "text/html", "UTF-8");

		if (savedInstanceState != null) {
			// Restores only the banner's text, not its visibility.
			errorMsg.setText(savedInstanceState.getCharSequence(ERROR_MSG_KEY));
		}

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Records whether an earlier check failed, so only the first failing field
				// requests focus.
				boolean invalidForm = false;

				// Clears the banner and all field errors from the last attempt before checking
				// again.
				errorMsg.setText("");
				errorMsg.setVisibility(View.GONE);

				String username = desiredUsername.getText();
				String pwd = password.getText();
				String retypePwd = retypePassword.getText();

				desiredUsername.getEditText().setError(null);
				password.getEditText().setError(null);
				retypePassword.getEditText().setError(null);

				if (username.isEmpty()) {
					invalidForm = true;
					desiredUsername.getEditText().setError(getString(R.string.fieldmissing));
					desiredUsername.getEditText().requestFocus();
				}

				if (pwd.isEmpty()) {
					password.getEditText().setError(getString(R.string.fieldmissing));
					if (!invalidForm) {
						password.getEditText().requestFocus();
					}
					invalidForm = true;
				}

				if (retypePwd.isEmpty()) {
					retypePassword.getEditText().setError(getString(R.string.fieldmissing));
					if (!invalidForm) {
						retypePassword.getEditText().requestFocus();
					}
					invalidForm = true;
				}

				// Exact, case-sensitive comparison; two empty fields match, so only the empty
				// checks above flag them.
				if (!pwd.equals(retypePwd)) {
					password.getEditText().setError(getString(R.string.password_mismatch));
					retypePassword.getEditText().setError(getString(R.string.password_mismatch));
					if (!invalidForm) {
						password.getEditText().requestFocus();
					}
					invalidForm = true;
				}

				// Username can only have alphanumeric, period, at symbol, underscore, and dash.
				// Also makes sure its length is between MIN_USERNAME_LENGTH and MAX_USERNAME_LENGTH.
				boolean invalidUsername = !username.matches("[a-zA-Z0-9._@-]+")
						|| username.length() < MIN_USERNAME_LENGTH
						|| username.length() > MAX_USERNAME_LENGTH;
				// The regex needs at least one character, so an empty username also fails here and
				// its fieldmissing message is replaced by invalid_username; setError keeps only
				// the last message per field.
				if (invalidUsername) {
					desiredUsername.getEditText().setError(getString(R.string.invalid_username));
					if (!invalidForm) {
						desiredUsername.getEditText().requestFocus();
					}
					invalidForm = true;
				}

				// Runs after the mismatch check, so a password failing isValidLength shows
				// invalid_password instead of password_mismatch.
				if (!InputValidator.isValidLength(pwd)) {
					password.getEditText().setError(getString(R.string.invalid_password));
					if (!invalidForm) {
						password.getEditText().requestFocus();
					}
					invalidForm = true;
				}

				if (!InputValidator.isValidLength(retypePwd)) {
					retypePassword.getEditText().setError(getString(R.string.invalid_password));
					if (!invalidForm) {
						retypePassword.getEditText().requestFocus();
					}
					invalidForm = true;
				}

				// Any failure shows the form banner, vibrates for 500 ms and returns without
				// calling the listener.
				if (invalidForm) {
					errorMsg.setText(R.string.register_form_error);
					errorMsg.setVisibility(View.VISIBLE);
					Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(500);
					return;
				}
				else {
					// Null after onDetach, in which case the tap is dropped.
					if (listener != null) {
						listener.onSubmit(username, pwd, optinCheckBox.isChecked());
					}
				}
			}
		});
		return rootView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the banner text under ERROR_MSG_KEY for onCreateView to restore.
		outState.putCharSequence(ERROR_MSG_KEY, errorMsg.getText());
	}

	/**
	 * Implemented by the host activity, which receives the validated form values.
	 */
	public interface Listener
	{
		void onSubmit(String username, String password, Boolean receiveEmails);
	}
}
