/*
 * Signs a user in by sending the user name, password and this device's push token to the server on
 * a background task. On success it puts the returned token in the shared session and saves the
 * session to its file before returning RESULT_OK. Each failure code maps to its own message in the
 * inline error view. The loginTask field keeps one request in flight at a time and is cleared when
 * any result arrives. Opening the screen while signed in logs out first, and onResume closes the
 * screen as soon as a session exists.
 */
package com.pritatra.securemessage;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pritatra.securemessage.fcm.GcmHelper;
import com.pritatra.securemessage.objects.Account;
import com.pritatra.securemessage.register.RegisterActivity;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

/**
 * Signs a user in; started by MessagesActivity for result 30, optionally with the user name to
 * fill in under "com.pritatra.securemessage.loginname". Returns RESULT_OK once the session holds
 * the user name and token.
 */
public class LoginActivity extends BaseActivity {
    public static final String EXTRA_LOGIN_NAME = "com.pritatra.securemessage.loginname";

    private EditText usernameInput;
    private EditText passwordInput;
    private TextView errorView;
    private Button loginButton;
    /**
     * Non-null while a sign-in request runs, so extra taps on the button send nothing until
     * onLoginResult clears it.
     */
    private LoginTask loginTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened while signed in means the user asked to log out.
        if (MyApp.isLoggedIn()) {
            // Must happen before onResume's check; otherwise onResume would see the old session
            // and return RESULT_OK at once.
            MyApp.logout();
        }
        setTitle(R.string.login_header);
        setContentView(R.layout.activity_login);

        usernameInput = (EditText) findViewById(R.id.login_username);
        passwordInput = (EditText) findViewById(R.id.login_password);
        errorView = (TextView) findViewById(R.id.login_error);
        loginButton = (Button) findViewById(R.id.login_button);

        // Only the user name is filled in; the password field always starts empty.
        String pendingUsername = getIntent().getStringExtra(EXTRA_LOGIN_NAME);
        if (pendingUsername != null) {
            usernameInput.setText(pendingUsername);
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so a name of only spaces counts as missing; the password is
                // taken exactly as typed.
                String username = usernameInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                if (username.isEmpty() || password.isEmpty()) {
                    showError(R.string.login_missing_fields);
                } else if (loginTask == null) {
                    // Hides the error from the previous attempt before the new one starts.
                    errorView.setVisibility(View.GONE);
                    loginTask = new LoginTask(username, password);
                    loginTask.execute();
                }
            }
        });
        findViewById(R.id.login_create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // An account created from here signs the user in; hand back to the caller.
        if (MyApp.isLoggedIn()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Without a signed-in user the caller would only open this screen again, so back leaves the
     * app.
     */
    @Override
    public void onBackPressed() {
        // Sends the whole task to the background without finishing this activity or setting a
        // result.
        moveTaskToBack(true);
    }

    private void showError(int resourceId) {
        errorView.setText(resourceId);
        errorView.setVisibility(View.VISIBLE);
    }

    private void onLoginResult(String username, RestPayloadResponse<String> response) {
        // Cleared first so that after any outcome, failures included, the button can start a new
        // attempt.
        loginTask = null;
        // Removes the status that onPreExecute showed.
        MyApp.hideStatus(this);
        RestResponseCode code = response.getCode();
        if (code == RestResponseCode.SUCCESS) {
            Account account = new Account();
            account.username = username;
            account.token = response.getPayload();
            MyApp.getSession().copyFrom(account);
            // saved before returning: MessagesActivity loads the account from this file (AccountLoadTask)
            MyApp.getSession().saveToFile(this);
            setResult(RESULT_OK);
            finish();
        } else if (code == RestResponseCode.FAILURE_INVALID_CREDENTIALS) {
            showError(R.string.login_invalid_credentials);
        } else if (code == RestResponseCode.FAILURE_USER_LOCKED_OUT) {
            showError(R.string.login_locked_out);
        } else if (code == RestResponseCode.FAILURE_USER_ACCOUNT_NOT_VERIFIED) {
            showError(R.string.login_not_verified);
        } else if (code == RestResponseCode.FAILURE_APP_OUT_OF_DATE) {
            showError(R.string.login_out_of_date);
        } else if (code == RestResponseCode.NETWORK_ERROR) {
            showError(R.string.login_network_error);
            // A network failure shows the inline message and also calls the base activity's
            // showNoNetwork(true).
            showNoNetwork(true);
        } else {
            // Any code not handled above is logged by name and shown as a generic failure.
            Logger.error("Login failed: " + code);
            showError(R.string.login_failed);
        }
    }

    /**
     * Checks the user name and password with the server off the UI thread.
     */
    final class LoginTask extends AsyncTask<Void, Void, RestPayloadResponse<String>> {
        private final String username;
        private final String password;

        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            MyApp.showStatus(LoginActivity.this, R.string.login_signing_in);
        }

        @Override
        protected RestPayloadResponse<String> doInBackground(Void... params) {
            // Runs on a worker thread; the push token is sent along with the credentials.
            return RestClient.getInstance().login(username, password, GcmHelper.getToken(MyApp.getContext()));
        }

        @Override
        protected void onPostExecute(RestPayloadResponse<String> response) {
            // Runs on the UI thread, so onLoginResult can touch the views and finish the activity.
            onLoginResult(username, response);
        }
    }
}
