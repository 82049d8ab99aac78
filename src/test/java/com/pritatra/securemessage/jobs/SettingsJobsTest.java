/*
 * Drives the settings flows through the app's own screens against StandInServer, with one account
 * registered and signed in for each test. Results are checked in three places: on the server
 * through serverSettings, in the session and preferences, and in the next activity a screen
 * starts. Several tests first build a screen and recreate it, as on rotation, to count its
 * retained worker fragments. They destroy that copy before opening a fresh screen through
 * AppHarness. manageIdentities holds the identity add, verify and remove flow shared by the
 * first-run and preference discoverability screens. Dialog helpers idle before looking things up,
 * because showing a fragment and the work that follows a click are posted rather than run at once.
 */
package com.pritatra.securemessage.jobs;

import static com.pritatra.securemessage.AppHarness.idle;
import static com.pritatra.securemessage.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatra.securemessage.AppHarness;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.dialog.AddLinkedEmailDialog;
import com.pritatra.securemessage.dialog.AddLinkedPhoneDialog;
import com.pritatra.securemessage.dialog.DeleteDiscoverablePhoneDialog;
import com.pritatra.securemessage.dialog.VerifyIdentityDialog;
import com.pritatra.securemessage.fragments.AccountInfoFragment;
import com.pritatra.securemessage.fragments.AddPhoneFragment;
import com.pritatra.securemessage.fragments.NotifySettingsFragment;
import com.pritatra.securemessage.fragments.ReadReceiptsFragment;
import com.pritatra.securemessage.fragments.UpdateDiscoverabilityFragment;
import com.pritatra.securemessage.friends.FriendsActivity;
import com.pritatra.securemessage.info.AboutActivity;
import com.pritatra.securemessage.info.HelpActivity;
import com.pritatra.securemessage.keymgmt.KeyManagementActivity;
import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.objects.AccountSettings;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.settings.ConfirmDiscoverabilityActivity;
import com.pritatra.securemessage.settings.ConfirmSettingsActivity;
import com.pritatra.securemessage.settings.DiscoverabilityPreferenceActivity;
import com.pritatra.securemessage.settings.UserSettingsActivity;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        AppHarness.register("alice");
        AppHarness.signIn("alice");
    }

    @After
    public void tearDown() {
        MyApp.logout();
        StandInServer.stop();
    }

    /** What the server holds for this phone's account. */
    private static AccountSettings serverSettings() {
        // Uses the device's own key, so the result is the server's state, independent of what the
        // screens display.
        return RestClient.getInstance().getAccountInfo(MyApp.getUserKey()).getPayload().settings;
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Idling first lets a fragment from a just-clicked show() be committed; without it,
        // findFragmentByTag could miss it.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has that tag, which lets waitUntil poll for a dialog that
        // has not yet appeared.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** How many of a screen's fragments are of the given kind. */
    private static long count(List<?> fragments, Class<?> type) {
        // isInstance also counts subclasses of the given type.
        return fragments.stream().filter(type::isInstance).count();
    }

    /** Types into a dialog's field, presses a button; returns the dialog's error text when it shows one. */
    private static String press(AlertDialog dialog, int field, String text, int button, int error) {
        // A field of 0 means only the button is pressed, as for resend.
        if (field != 0) ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(button).performClick();
        idle();
        TextView errorView = (TextView) dialog.findViewById(error);
        // Returns null unless the error view is VISIBLE, so both GONE and INVISIBLE count as no
        // error.
        return errorView.getVisibility() == View.VISIBLE ? errorView.getText().toString() : null;
    }

    /** Adds, verifies (after a wrong code and a resend), removes identities on a discoverability screen; its checks show their errors. */
    private static void manageIdentities(FragmentActivity activity) {
        String email = "alice@example.com", phone = "+16502530000";
        activity.findViewById(R.id.add_linked_email).performClick();
        AlertDialog add = dialog(activity, AddLinkedEmailDialog.TAG);
        // An address without an @ is rejected inside the dialog with the invalid_email message.
        assertEquals(activity.getString(R.string.pref_auto_discovery_invalid_email), press(add,
                R.id.add_linked_email, "alice.example.com", DialogInterface.BUTTON_POSITIVE, R.id.add_linked_email_error));
        // A valid address closes the add dialog and opens the verify dialog once the server
        // accepts it.
        press(add, R.id.add_linked_email, email, DialogInterface.BUTTON_POSITIVE, R.id.add_linked_email_error);
        waitUntil(() -> dialog(activity, VerifyIdentityDialog.TAG) != null);
        assertFalse(add.isShowing());

        AlertDialog verify = dialog(activity, VerifyIdentityDialog.TAG);
        // The first code is kept because a resend replaces it, so this old code must later be
        // refused.
        int oldCode = StandInServer.verificationCode(email);
        // The neutral button resends, and nothing is typed because the field is 0.
        press(verify, 0, null, DialogInterface.BUTTON_NEUTRAL, R.id.dialog_verify_error);   // resend
        waitUntil(() -> StandInServer.verificationCode(email) != oldCode);
        String wrong = activity.getString(R.string.pref_auto_discovery_verify_invalid);
        // The input x gets the verify_invalid message straight from press, before anything goes to
        // the server.
        assertEquals(wrong, press(verify, R.id.dialog_verify_code, "x", DialogInterface.BUTTON_POSITIVE, R.id.dialog_verify_error));
        // The old code goes to the server, and its refusal arrives later, hence the wait for the
        // error to become visible.
        press(verify, R.id.dialog_verify_code, "" + oldCode, DialogInterface.BUTTON_POSITIVE, R.id.dialog_verify_error);
        waitUntil(() -> ((TextView) verify.findViewById(R.id.dialog_verify_error)).getVisibility() == View.VISIBLE);
        assertEquals(wrong, ((TextView) verify.findViewById(R.id.dialog_verify_error)).getText().toString());
        // The current code is accepted; the dialog closes and the server marks the email verified.
        press(verify, R.id.dialog_verify_code, "" + StandInServer.verificationCode(email),
                DialogInterface.BUTTON_POSITIVE, R.id.dialog_verify_error);
        waitUntil(() -> !verify.isShowing());
        assertTrue(serverSettings().linkedEmails.get(0).verified);
        ListView emails = (ListView) activity.findViewById(R.id.linked_emails);
        // The verified row hides its verify alert.
        assertEquals(View.GONE, emails.getAdapter().getView(0, null, emails).findViewById(R.id.verify_alert_text).getVisibility());
        activity.findViewById(R.id.add_linked_email).performClick();
        // A different letter case still counts as a duplicate of the stored address.
        assertEquals(activity.getString(R.string.pref_auto_discovery_duplicate_email), press(dialog(activity, AddLinkedEmailDialog.TAG),
                R.id.add_linked_email, "Alice@Example.com", DialogInterface.BUTTON_POSITIVE, R.id.add_linked_email_error));
        dialog(activity, AddLinkedEmailDialog.TAG).dismiss();

        activity.findViewById(R.id.add_linked_phone).performClick();
        AlertDialog addPhone = dialog(activity, AddLinkedPhoneDialog.TAG);
        ((EditText) addPhone.findViewById(R.id.add_phone_cc)).setText("+1");
        assertEquals(activity.getString(R.string.pref_auto_discovery_invalid_phone), press(addPhone,
                R.id.add_phone_number, "12", DialogInterface.BUTTON_POSITIVE, R.id.add_linked_phone_error));
        // Spaces in the number are accepted. The server files the code under the joined country
        // code and number, which the phone constant spells out.
        press(addPhone, R.id.add_phone_number, "650 253 0000", DialogInterface.BUTTON_POSITIVE, R.id.add_linked_phone_error);
        waitUntil(() -> dialog(activity, VerifyIdentityDialog.TAG) != null);
        AlertDialog verifyPhone = dialog(activity, VerifyIdentityDialog.TAG);
        press(verifyPhone, R.id.dialog_verify_code, "" + StandInServer.verificationCode(phone),
                DialogInterface.BUTTON_POSITIVE, R.id.dialog_verify_error);
        waitUntil(() -> !verifyPhone.isShowing());
        assertTrue(serverSettings().linkedPhoneNumbers.get(0).verified);

        ListView phones = (ListView) activity.findViewById(R.id.linked_phone_numbers);
        assertEquals(1, phones.getAdapter().getCount());
        // The long-click listener is called directly for row 0, which opens the delete
        // confirmation.
        phones.getOnItemLongClickListener().onItemLongClick(phones, null, 0, 0);
        // That confirmation dialog is tagged with DeleteDiscoverablePhoneDialog.PREFIX.
        dialog(activity, DeleteDiscoverablePhoneDialog.PREFIX).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> phones.getAdapter().getCount() == 0);
        // A result of -1 means the server no longer keeps a code for the removed phone.
        assertEquals(-1, StandInServer.verificationCode(phone));
        assertTrue(serverSettings().linkedPhoneNumbers.isEmpty());
    }

    @Test
    public void firstRunDiscoverability() {
        // a turned screen keeps its one update worker
        ActivityController<ConfirmDiscoverabilityActivity> turned = Robolectric.buildActivity(ConfirmDiscoverabilityActivity.class).setup().recreate();
        // The support FragmentManager's mAdded list is read by reflection, and it must hold
        // exactly one update worker after recreation.
        assertEquals(1, count(ReflectionHelpers.getField(turned.get().getSupportFragmentManager(), "mAdded"), UpdateDiscoverabilityFragment.class));
        // The turned copy is destroyed, so only the screen opened next takes part in the flow.
        turned.pause().stop().destroy();
        ConfirmDiscoverabilityActivity activity = AppHarness.open(ConfirmDiscoverabilityActivity.class, null);
        idle();
        manageIdentities(activity);

        // Next marks discoverability initialized on the server, finishes the screen and starts
        // KeyManagementActivity.
        activity.findViewById(R.id.discoverability_next).performClick();
        waitUntil(activity::isFinishing);
        assertTrue(serverSettings().discoverabilityInitialized);
        assertEquals(KeyManagementActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps a row of a preference screen's list; with a choice, picks that entry in the dialog it opens. */
    private static void tapPreference(View screen, int position, int choice) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Builds row view position and clicks it, passing the position as the id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        // A negative choice skips the dialog step, for checkbox rows and rows that open another
        // screen.
        if (choice >= 0) {
            // The latest alert dialog is the list the tapped row just opened.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
            idle();
        }
    }

    /** The home screen, signed in; returns the intent the given menu item starts. */
    private static Intent fromHome(int menuItem) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MessagesActivity home = AppHarness.open(MessagesActivity.class, null);
        while (shadowOf(home).getNextStartedActivity() != null) ;
        shadowOf(home).clickMenuItem(menuItem);
        // Returns null if the menu item starts nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void firstRunSettings() {
        // a turned screen keeps its one worker of each kind
        ActivityController<ConfirmSettingsActivity> turned = Robolectric.buildActivity(ConfirmSettingsActivity.class).setup().recreate();
        // These preference fragments live in the platform FragmentManager, not the support one.
        assertEquals(1, count(turned.get().getFragmentManager().getFragments(), ReadReceiptsFragment.class));
        assertEquals(1, count(turned.get().getFragmentManager().getFragments(), NotifySettingsFragment.class));
        turned.pause().stop().destroy();
        ConfirmSettingsActivity activity = AppHarness.open(ConfirmSettingsActivity.class, null);
        idle();
        // Toggling row 0 turns read receipts off in the session.
        tapPreference(activity.getWindow().getDecorView(), 0, -1);   // read receipts off
        waitUntil(() -> !MyApp.getSession().settings.readReceipts);
        // Entry 3 of the upload image size list sets the maximum to 480 pixels.
        tapPreference(activity.getWindow().getDecorView(), 1, 3);    // upload image size: low
        assertEquals(480, MyApp.getImageMaxPixels());

        // Next saves settings as initialized on the server, including the read-receipt change,
        // then finishes and starts FriendsActivity.
        activity.findViewById(R.id.confirm_settings_next).performClick();
        waitUntil(activity::isFinishing);
        AccountSettings server = serverSettings();
        assertTrue(server.settingsInitialized);
        assertFalse(server.readReceipts);
        assertEquals(FriendsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Settings from the home menu; then the discoverable identities screen it leads to (job 4). */
    @Test
    public void settingsAndDiscoverableIdentities() {
        // A separate server login turns read receipts off, so the device's copy is stale until the
        // screen refreshes it.
        RestClient.getInstance().updateReadReceipts(AppHarness.login("alice"), false);   // changed on another phone
        Intent intent = fromHome(R.id.action_settings);
        ActivityController<UserSettingsActivity> turned = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup().recreate();
        assertEquals(1, count(turned.get().getFragmentManager().getFragments(), AccountInfoFragment.class));
        assertEquals(1, count(turned.get().getFragmentManager().getFragments(), ReadReceiptsFragment.class));
        turned.pause().stop().destroy();
        UserSettingsActivity settings = AppHarness.open(UserSettingsActivity.class, intent);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Looked up by its preference key, so the wait can watch its checked state.
        CheckBoxPreference receipts = (CheckBoxPreference) fragment.findPreference("com.pritatra.securemessage.readreceipt");
        waitUntil(() -> !receipts.isChecked());   // account info refreshed from the server

        // Toggling row 0 sets read receipts on again, both in the session and on the server.
        tapPreference(fragment.getView(), 0, -1);
        waitUntil(() -> MyApp.getSession().settings.readReceipts);
        assertTrue(serverSettings().readReceipts);
        // Entry 2 gives 960 pixels and is stored as the string 2 under prefUploadImageSize. Video
        // entry 0 gives quality 0, and the language entry switches the screen's locale to fr.
        tapPreference(fragment.getView(), 1, 2);    // image size: medium
        tapPreference(fragment.getView(), 2, 0);    // video quality: low
        tapPreference(fragment.getView(), 3, 2);    // language: French
        assertEquals(960, MyApp.getImageMaxPixels());
        assertEquals(0, MyApp.getVideoQuality());
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(settings).getString("prefUploadImageSize", null));
        assertEquals("fr", settings.getResources().getConfiguration().locale.getLanguage());

        // Row 4 opens the discoverability screen instead of a dialog, so no choice is made.
        tapPreference(fragment.getView(), 4, -1);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(DiscoverabilityPreferenceActivity.class.getName(), next.getComponent().getClassName());
        manageIdentities(AppHarness.open(DiscoverabilityPreferenceActivity.class, next));

        // turned while a phone is being added (held behind other work): the old screen's progress dialog goes with it
        ActivityController<DiscoverabilityPreferenceActivity> adding = Robolectric.buildActivity(DiscoverabilityPreferenceActivity.class, next).setup();
        // Background tasks stay held until this latch is counted down, which keeps the add phone
        // request pending.
        CountDownLatch hold = AppHarness.holdTasks();
        adding.get().findViewById(R.id.add_linked_phone).performClick();
        AlertDialog addPhone = dialog(adding.get(), AddLinkedPhoneDialog.TAG);
        ((EditText) addPhone.findViewById(R.id.add_phone_cc)).setText("+1");
        press(addPhone, R.id.add_phone_number, "650 253 0001", DialogInterface.BUTTON_POSITIVE, R.id.add_linked_phone_error);
        // While the add is held, a progress dialog is showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Recreating the screen dismisses the old screen's progress dialog along with it.
        adding.recreate();
        assertFalse(progress.isShowing());
        // The worker fragment survives under its tag in the new screen's manager.
        AddPhoneFragment worker = (AddPhoneFragment) adding.get().getSupportFragmentManager().findFragmentByTag(AddPhoneFragment.TAG);
        hold.countDown();
        // The screen is destroyed only after the released task finishes, so the worker no longer
        // runs against it.
        waitUntil(() -> !worker.running);
        adding.pause().stop().destroy();
    }

    @Test
    public void aboutAndHelpFromHomeMenu() {
        AboutActivity about = AppHarness.open(AboutActivity.class, fromHome(R.id.action_about));
        // The version text is formatted from the manifest's version name and code.
        assertEquals(about.getString(R.string.about_version, "1.0", 1),   // the manifest's version
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        HelpActivity help = AppHarness.open(HelpActivity.class, fromHome(R.id.action_help));
        String text = ((TextView) help.findViewById(R.id.help_view)).getText().toString();
        assertFalse(text.isEmpty());
        // The help view shows help_text rendered from HTML, compared as plain text.
        assertEquals(Html.fromHtml(help.getString(R.string.help_text)).toString(), text);
    }
}
