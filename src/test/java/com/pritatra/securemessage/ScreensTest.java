/*
 * Follows a first launch through the screens. The package's launch intent must name
 * MessagesActivity, which starts LoginActivity for result with request code 30. The create-account
 * button there must start RegisterActivity. Permissions are granted first, as StartApp does for a
 * first start.
 */
package com.pritatra.securemessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.register.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void launcherReachesSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MessagesActivity.class.getName(), launch.getComponent().getClassName());

        MessagesActivity home = AppHarness.open(MessagesActivity.class, launch);
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // 30 is the request code the home screen uses for sign-in; AccountJobsTest checks the same
        // value.
        assertEquals(30, login.requestCode);

        LoginActivity screen = AppHarness.open(LoginActivity.class, login.intent);
        assertNotNull(screen.findViewById(R.id.login_button));
        // The click must start RegisterActivity as a plain start, read with getNextStartedActivity
        // rather than the for-result queue.
        screen.findViewById(R.id.login_create_account).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
