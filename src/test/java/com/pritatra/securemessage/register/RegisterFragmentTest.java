/*
 * Drives the registration form inside a Robolectric RegisterActivity. Each case fills the three
 * fields, clicks the next button and reads the error set on each field and the shared error line.
 * The cases run in order on one fragment, and each overwrites the last input. The null checks
 * therefore also expect a submit to clear the errors that an earlier submit set.
 */
package com.pritatra.securemessage.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.pritatra.securemessage.AppHarness;
import com.pritatra.securemessage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

    /**
     * Returns the same fragment so calls can chain. It needs the fragment's view, so it works only
     * once the fragment is attached.
     */
    private static RegisterFragment submit(RegisterFragment form, String username, String pwd, String retype) {
        form.desiredUsername.getEditText().setText(username);
        form.password.getEditText().setText(pwd);
        form.retypePassword.getEditText().setText(retype);
        form.getView().findViewById(R.id.register_next).performClick();
        return form;
    }

    /**
     * getError gives a CharSequence that may be a styled Spanned. It is turned into a String, or
     * null, so assertEquals can compare it with the resource strings.
     */
    private static String error(android.widget.EditText field) {
        return field.getError() == null ? null : field.getError().toString();
    }

    /** Each local check of the registration form shows its own message and stops the submit. */
    @Test
    public void formChecksShowTheirMessages() {
        RegisterActivity activity = AppHarness.open(RegisterActivity.class, null);
        // Runs pending main-thread work, such as the fragment transaction, before the form is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RegisterFragment form = (RegisterFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.register_container);

        String invalidUsername = activity.getString(R.string.invalid_username);
        String invalidPassword = activity.getString(R.string.invalid_password);
        String mismatch = activity.getString(R.string.password_mismatch);

        // A two-character name flags only the username field, and the shared line shows the
        // general form message.
        submit(form, "ab", "password1", "password1");
        assertEquals(invalidUsername, error(form.desiredUsername.getEditText()));
        assertNull(error(form.password.getEditText()));
        assertEquals(View.VISIBLE, form.errorMsg.getVisibility());
        assertEquals(activity.getString(R.string.register_form_error), form.errorMsg.getText().toString());

        // A space and '!' make the name invalid as well.
        submit(form, "bad name!", "password1", "password1");
        assertEquals(invalidUsername, error(form.desiredUsername.getEditText()));

        // A valid name clears its error, while the five-character password marks both password
        // fields.
        submit(form, "alice", "short", "short");
        assertNull(error(form.desiredUsername.getEditText()));
        assertEquals(invalidPassword, error(form.password.getEditText()));
        assertEquals(invalidPassword, error(form.retypePassword.getEditText()));

        // Valid but different passwords put the mismatch text on both fields.
        submit(form, "alice", "password1", "password2");
        assertEquals(mismatch, error(form.password.getEditText()));
        assertEquals(mismatch, error(form.retypePassword.getEditText()));
    }
}
