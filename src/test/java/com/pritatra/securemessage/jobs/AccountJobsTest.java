/*
 * Drives the account tasks through real screens against StandInServer: registering, signing in,
 * the home screen's list and context menu, signing out, the terms, update prompts, the no-network
 * dialog and the language switch. Each test starts with the server running, permissions granted,
 * MyApp signed out and no version info, and ends signed out with the server stopped.
 * AppHarness.waitUntil polls while background work finishes. Direct RestClient calls then check
 * what the server holds. The private helpers read and type into fields by id, find list rows by
 * name, pick context-menu items and confirm dialogs.
 */
package com.pritatra.securemessage.jobs;

import static com.pritatra.securemessage.AppHarness.PASSWORD;
import static com.pritatra.securemessage.AppHarness.idle;
import static com.pritatra.securemessage.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatra.securemessage.AppHarness;
import com.pritatra.securemessage.LoginActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.conversation.ConversationActivity;
import com.pritatra.securemessage.dialog.DeleteConversationDialog;
import com.pritatra.securemessage.dialog.DestroyConversationDialog;
import com.pritatra.securemessage.dialog.NoNetworkDialog;
import com.pritatra.securemessage.dialog.TermsOfServiceDialog;
import com.pritatra.securemessage.dialog.UpdateAvailableDialogFragment;
import com.pritatra.securemessage.fragments.FriendDataFragment;
import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.objects.ConversationHeader;
import com.pritatra.securemessage.register.RegisterActivity;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.settings.ConfirmDiscoverabilityActivity;
import com.pritatra.securemessage.widget.FloatLabelEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** Issue 6: the account jobs, each from its start in the running app, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MyApp's session and version info are app-wide, so clearing them here keeps sign-in or
        // update state from one test out of the next.
        MyApp.logout();
        MyApp.setVersionInfo(null);
    }

    @After
    public void tearDown() {
        MyApp.logout();
        StandInServer.stop();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String value) {
        View field = screen.findViewById(id);
        // A field may be a FloatLabelEditText wrapper or a plain EditText; for the wrapper, its
        // inner EditText is the one that takes the text.
        EditText edit = field instanceof FloatLabelEditText ? ((FloatLabelEditText) field).getEditText() : (EditText) field;
        edit.setText(value);
    }

    /**
     * Works only on a FloatLabelEditText field; it returns null when the field shows no error.
     */
    private static String error(Activity screen, int id) {
        CharSequence error = ((FloatLabelEditText) screen.findViewById(id)).getEditText().getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void createAccount() {
        // "taken" is registered first, so the later attempt with that name must meet a duplicate.
        AppHarness.register("taken");
        LoginActivity login = AppHarness.open(LoginActivity.class, null);
        login.findViewById(R.id.login_create_account).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        RegisterActivity register = AppHarness.open(RegisterActivity.class, next);
        idle();

        // mistakes the form checks
        type(register, R.id.reg_desired_username, "ab");
        type(register, R.id.reg_password, PASSWORD);
        type(register, R.id.reg_retypepassword, "other-password");
        // Both mistakes go in one submission, so a single click must mark the username and the
        // retyped password at once.
        register.findViewById(R.id.register_next).performClick();
        assertEquals(register.getString(R.string.invalid_username), error(register, R.id.reg_desired_username));
        assertEquals(register.getString(R.string.password_mismatch), error(register, R.id.reg_retypepassword));
        type(register, R.id.reg_desired_username, "bad name!");
        register.findViewById(R.id.register_next).performClick();
        assertEquals(register.getString(R.string.invalid_username), error(register, R.id.reg_desired_username));

        // a taken username
        type(register, R.id.reg_desired_username, "taken");
        type(register, R.id.reg_retypepassword, PASSWORD);
        register.findViewById(R.id.register_next).performClick();
        // The duplicate is only known once the server answers, so the test polls until the general
        // error text appears before reading the field error.
        waitUntil(() -> text(register, R.id.register_error_msg).length() > 0);
        assertEquals(register.getString(R.string.duplicate_username), error(register, R.id.reg_desired_username));
        assertEquals(register.getString(R.string.register_failed), text(register, R.id.register_error_msg));

        // a new one: keys made on the phone, account on the server, signed in, on to the first-run screens
        type(register, R.id.reg_desired_username, "alice");
        register.findViewById(R.id.register_next).performClick();
        // On success the register screen finishes. Its next start must be
        // ConfirmDiscoverabilityActivity, with MyApp signed in as alice.
        waitUntil(register::isFinishing);
        assertEquals(ConfirmDiscoverabilityActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertEquals("alice", MyApp.getUsername());
        // the server holds the account and the public keys made on the phone
        assertEquals(1, RestClient.getInstance().getAccountInfo(AppHarness.login("alice")).getPayload().serverKeyVersion);
    }

    @Test
    public void signIn() {
        AppHarness.register("bob");
        // the launcher activity leads a signed-out user to the sign-in screen (request 30)
        ActivityController<MessagesActivity> home = Robolectric.buildActivity(MessagesActivity.class).setup();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(home.get()).getNextStartedActivityForResult();
        // The result for this request is delivered by hand further down with receiveResult.
        assertEquals(30, request.requestCode);
        LoginActivity login = AppHarness.open(LoginActivity.class, request.intent);

        type(login, R.id.login_username, "bob");
        type(login, R.id.login_password, "wrong-password");
        login.findViewById(R.id.login_button).performClick();
        // A wrong password keeps the screen open; the error view turns visible once the server
        // answers.
        waitUntil(() -> login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.login_invalid_credentials), text(login, R.id.login_error));

        type(login, R.id.login_password, PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // ShadowActivity does not hand the login result to the waiting screen by itself, so it is
        // passed in here. Pausing and resuming then runs the home screen's resume path again,
        // after which the friend data must load.
        shadowOf(home.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        home.pause().resume();
        waitUntil(() -> MyApp.getFriendData().isInitialized());
        assertEquals(home.get().getString(R.string.logged_in_as, "bob"), text(home.get(), R.id.messages_logged_in_as));

        // turned, the screen takes up its restored worker fragments instead of adding a second set
        Object worker = home.get().getSupportFragmentManager().findFragmentByTag(FriendDataFragment.TAG);
        // recreate destroys and rebuilds the activity as a rotation would. The rebuilt screen must
        // hold the very same fragment object under FriendDataFragment.TAG.
        home.recreate();
        idle();
        assertSame(worker, home.get().getSupportFragmentManager().findFragmentByTag(FriendDataFragment.TAG));
    }

    /** This phone signed in as bob, on the home screen with the account, friends and conversations loaded. */
    private static MessagesActivity bobsHome() {
        AppHarness.signIn("bob");
        return AppHarness.home();
    }

    /** The row of the conversation list that names the user, or null. */
    private static View row(MessagesActivity home, String name) {
        ListView list = home.findViewById(R.id.message_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh by getView with no recycled view, and its name is read from
            // it; the first match is returned.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.list_message_name)).getText().toString())) return row;
        }
        return null;
    }

    /** Picks an item of the conversation list's context menu on the row that names the user. */
    private static void contextMenu(MessagesActivity home, String name, int itemId) {
        ListView list = home.findViewById(R.id.message_list);
        int position = 0;
        while (!name.equals(((ConversationHeader) list.getAdapter().getItem(position)).getDisplayName())) position++;
        // onContextItemSelected reads the row through getMenuInfo, so the anonymous RoboMenuItem
        // returns info holding only the position. The view is null and the id is 0.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        home.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    private static void confirm(MessagesActivity home, String tag) {
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> serverConversations(String token) {
        List<String> names = new ArrayList<>();
        // Lists the usernames of the conversations the server returns for the token, in the
        // server's order.
        for (ConversationHeader header : RestClient.getInstance().getConversations(token).getPayload().headers) {
            names.add(header.username);
        }
        return names;
    }

    @Test
    public void homeScreen() {
        AppHarness.register("bob");
        AppHarness.register("carol");
        AppHarness.register("dave");
        String carol = AppHarness.login("carol"), dave = AppHarness.login("dave");
        RestClient rest = RestClient.getInstance();
        // carol and dave add bob, and carol sends twice, before bob signs in. His first load must
        // therefore already show carol's row with 2 unread.
        rest.addFriend(carol, "bob", null);
        rest.addFriend(dave, "bob", null);
        rest.sendMessage(carol, "bob", "hello bob", 0);
        rest.sendMessage(carol, "bob", "are you there?", 0);

        MessagesActivity home = bobsHome();
        assertEquals(home.getString(R.string.logged_in_as, "bob"), text(home, R.id.messages_logged_in_as));
        View row = row(home, "carol");
        assertEquals("are you there?", ((TextView) row.findViewById(R.id.list_message_last_msg)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.list_message_unread_count)).getText().toString());

        // the refresh item reloads from the server
        rest.sendMessage(dave, "bob", "hi from dave", 0);
        shadowOf(home).clickMenuItem(R.id.action_refresh);
        waitUntil(() -> row(home, "dave") != null);

        // context menu: open, delete (bob's messages go; the row stays, emptied), destroy (gone for both)
        contextMenu(home, "carol", R.id.messages_item_convo_menu);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        // The open item must start ConversationActivity with carol's username as the extra.
        assertEquals("carol", open.getStringExtra(ConversationActivity.USERNAME_EXTRA));

        contextMenu(home, "carol", R.id.messages_item_delete_menu);
        confirm(home, DeleteConversationDialog.TAG);
        // Delete clears only bob's side. The row stays with an empty last message and a hidden
        // unread count, and the server no longer lists carol for bob while it still lists bob for
        // carol.
        waitUntil(() -> ((TextView) row(home, "carol").findViewById(R.id.list_message_last_msg)).length() == 0);
        assertEquals(View.GONE, row(home, "carol").findViewById(R.id.list_message_unread_count).getVisibility());
        assertEquals(Arrays.asList("dave"), serverConversations(MyApp.getUserKey()));
        assertEquals(Arrays.asList("bob"), serverConversations(carol));

        contextMenu(home, "dave", R.id.messages_item_destroy_menu);
        confirm(home, DestroyConversationDialog.TAG);
        // Destroy removes the conversation for both users: the row goes, and the server lists
        // nothing for bob or for dave.
        waitUntil(() -> row(home, "dave") == null);
        assertEquals(Arrays.asList(), serverConversations(MyApp.getUserKey()));
        assertEquals(Arrays.asList(), serverConversations(dave));
    }

    @Test
    public void signOut() {
        AppHarness.register("bob");
        MessagesActivity home = bobsHome();
        shadowOf(home).clickMenuItem(R.id.main_action_logout);
        // Logout must start LoginActivity for result. The checks below then require the session to
        // be cleared in memory, in the friend data, in preferences and on the home screen's label.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        LoginActivity login = AppHarness.open(LoginActivity.class, request.intent);

        assertFalse(MyApp.isLoggedIn());
        assertNull(MyApp.getUserKey());
        assertFalse(MyApp.getFriendData().isInitialized());
        assertFalse(MyApp.getSession().loadFromPreferences());
        assertEquals("", text(home, R.id.messages_logged_in_as));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void termsOfService() {
        AppHarness.register("bob");
        MessagesActivity home = bobsHome();
        // The terms dialog must be showing on bob's first home screen and must not be cancelable.
        TermsOfServiceDialog tos = (TermsOfServiceDialog) home.getSupportFragmentManager()
                .findFragmentByTag(TermsOfServiceDialog.TAG);
        assertTrue(tos.getDialog().isShowing());
        assertFalse(tos.isCancelable());

        ((AlertDialog) tos.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting removes the dialog fragment and must record acceptance both in MyApp and on
        // the server.
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag(TermsOfServiceDialog.TAG) == null);
        assertTrue(MyApp.isTosAccepted());
        assertTrue(RestClient.getInstance().getAccountInfo(MyApp.getUserKey()).getPayload().tosAccepted);
    }

    private static UpdateAvailableDialogFragment updateDialog(MessagesActivity home) {
        return (UpdateAvailableDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(UpdateAvailableDialogFragment.TAG);
    }

    private static boolean updateShowing(MessagesActivity home) {
        // Counts as showing only when the fragment exists, has a dialog and that dialog is
        // showing; each test guards the next against null.
        return updateDialog(home) != null && updateDialog(home).getDialog() != null
                && updateDialog(home).getDialog().isShowing();
    }

    /** Reloads with the refresh item and waits until the load is over. */
    private static void refresh(MessagesActivity home) {
        shadowOf(home).clickMenuItem(R.id.action_refresh);
        // The refresh shows a progress dialog, taken here as the latest dialog; the load counts as
        // done once it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
    }

    @Test
    public void updatePrompt() {
        AppHarness.register("bob");
        MessagesActivity home = bobsHome();
        assertFalse(updateShowing(home));

        // a newer optional version: the optional dialog; "not now" is remembered
        StandInServer.setVersion(MyApp.getVersionCode() + 1, MyApp.getVersionCode());
        refresh(home);
        AlertDialog optional = (AlertDialog) updateDialog(home).getDialog();
        assertEquals(home.getString(R.string.update_optional_msg), shadowOf(optional).getMessage().toString());
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After "not now", a refresh with the same versions must not bring the dialog back.
        refresh(home);
        assertFalse(updateShowing(home));

        // a floor above the app: the required dialog, which cannot be put off
        StandInServer.setVersion(MyApp.getVersionCode() + 2, MyApp.getVersionCode() + 1);
        refresh(home);
        AlertDialog required = (AlertDialog) updateDialog(home).getDialog();
        assertEquals(home.getString(R.string.update_required_msg), shadowOf(required).getMessage().toString());
        assertFalse(updateDialog(home).isCancelable());
        // The required dialog cannot be cancelled and hides its negative button.
        assertEquals(View.GONE, required.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void noNetwork() {
        AppHarness.register("bob");
        AppHarness.signIn("bob");
        // The active network is saved so it can be put back; a null network makes the app see no
        // connection when the home screen opens.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MessagesActivity home = AppHarness.open(MessagesActivity.class, null);
        idle();
        NoNetworkDialog noNet = (NoNetworkDialog) home.getSupportFragmentManager().findFragmentByTag(NoNetworkDialog.PREFIX);
        AlertDialog dialog = (AlertDialog) noNet.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.no_network_dialog_msg), ((TextView) dialog.findViewById(R.id.no_network_msg)).getText().toString());
        Button retry = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.try_again), retry.getText().toString());

        retry.performClick();
        idle();
        // A retry while still offline must leave the dialog showing.
        assertTrue(dialog.isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        retry.performClick();
        // With the network restored, the retry must load the friend data and close the dialog.
        waitUntil(() -> MyApp.getFriendData().isInitialized());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void language() {
        AppHarness.register("bob");
        MessagesActivity home = bobsHome();
        // Choosing Arabic finishes the home screen and starts a new MessagesActivity. The rebuilt
        // screen must have Arabic as its first locale and lay out right to left.
        shadowOf(home).clickMenuItem(R.id.select_arabic);
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());

        MessagesActivity again = AppHarness.open(MessagesActivity.class, next);
        idle();
        assertEquals("ar", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, again.getWindow().getDecorView().getLayoutDirection());
    }
}
