package com.pritatra.securemessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pritatra.securemessage.friends.FriendsActivity;
import com.pritatra.securemessage.info.AboutActivity;
import com.pritatra.securemessage.info.HelpActivity;
import com.pritatra.securemessage.keymgmt.BackupKeysActivity;
import com.pritatra.securemessage.keymgmt.KeyManagementActivity;
import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.register.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherReachesSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MessagesActivity.class.getName(), launch.getComponent().getClassName());

        MessagesActivity home = open(MessagesActivity.class, launch);
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(30, login.requestCode);

        LoginActivity screen = open(LoginActivity.class, login.intent);
        assertNotNull(screen.findViewById(R.id.login_button));
        screen.findViewById(R.id.login_create_account).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each screen opens from the intent its caller builds, with its layout and strings. */
    @Test
    public void screensOpenFromTheirCallersIntents() {
        Application app = RuntimeEnvironment.getApplication();
        Intent loginIntent = new Intent(app, LoginActivity.class).putExtra("com.pritatra.securemessage.loginname", "alice");
        LoginActivity login = open(LoginActivity.class, loginIntent);
        assertEquals("alice", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        assertEquals(app.getString(R.string.login_header), login.getTitle().toString());

        Class<?>[] screens = {RegisterActivity.class, FriendsActivity.class, KeyManagementActivity.class,
                BackupKeysActivity.class, AboutActivity.class, HelpActivity.class};
        int[] views = {R.id.register_container, R.id.friends_connection_list, R.id.keys_generate,
                R.id.backup_save, R.id.about_version, R.id.help_view};
        for (int i = 0; i < screens.length; i++) {
            Intent intent = new Intent(app, screens[i]);
            assertNotNull(screens[i].getName(), app.getPackageManager().resolveActivity(intent, 0));
            Activity activity = open(screens[i].asSubclass(Activity.class), intent);
            assertNotNull(screens[i].getName(), activity.findViewById(views[i]));
        }
    }
}
