package com.pritatra.securemessage.jobs;

import static com.pritatra.securemessage.AppHarness.deliverPushes;
import static com.pritatra.securemessage.AppHarness.idle;
import static com.pritatra.securemessage.AppHarness.login;
import static com.pritatra.securemessage.AppHarness.register;
import static com.pritatra.securemessage.AppHarness.signIn;
import static com.pritatra.securemessage.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatra.securemessage.AppHarness;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.friends.FriendsActivity;
import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.objects.ContactType;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.objects.FriendList;
import com.pritatra.securemessage.objects.Invitation;
import com.pritatra.securemessage.objects.Recipient;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.widget.FloatLabelEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Friends jobs (issue 7): this phone is alice; bob and carol are other phones played through RestClient. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {

    /**
     * The one RestClient instance; every call names the user through the token passed first, so a
     * single client can act for alice, bob and carol.
     */
    private final RestClient rest = RestClient.getInstance();

    @Before
    public void setUp() throws Exception {
        // Paired with StandInServer.stop in tearDown, and started before any account is
        // registered.
        StandInServer.start();
        // READ_CONTACTS is not granted here; only contacts() grants it, in the tests that read the
        // address book.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // All three accounts exist before every test; bob and carol are later reached through
        // login(name) tokens, never through the app's own session.
        for (String name : new String[]{"alice", "bob", "carol"}) {
            register(name);
        }
        signIn("alice");
        // alice went through the first-run screens (terms, discoverability, settings)
        rest.acceptTOS(MyApp.getUserKey(), false);
        // These calls use MyApp.getUserKey(), so they must come after signIn("alice") to land on
        // alice's account.
        rest.updateSettings(MyApp.getUserKey(), RestClient.KEY_DISCOVERABILITY_INITIALIZED, true);
        rest.updateSettings(MyApp.getUserKey(), RestClient.KEY_SETTINGS_INITIALIZED, true);
    }

    @After
    public void tearDown() {
        AppHarness.closeScreens();
        // the screens' background work ends before the server goes, so none of it reaches the next test
        waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && ((ThreadPoolExecutor) MyApp.getExecutor()).getActiveCount() == 0);
        // Logout and clearing the app's contacts run only after the executors are idle, as the
        // wait above requires.
        MyApp.logout();
        MyApp.setContacts(null, null);
        StandInServer.stop();
    }

    /** The device's address book: one row per (name, e-mail). */
    public static final class Contacts extends ContentProvider {
        /**
         * Each entry is {display name, e-mail}. The list is static, so it outlives a test;
         * contacts() clears it before refilling.
         */
        static final List<String[]> PEOPLE = new ArrayList<>();
        /** While set and not counted down, reading the address book waits (a slow phone). */
        static volatile CountDownLatch slow;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                // A null latch means no delay. Once counted down, await returns at once, so a
                // latch left in place from an earlier test does not slow later reads.
                if (slow != null) slow.await();
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of returning a partial cursor.
                throw new AssertionError(e);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            // Because the URI check sits in the loop condition, other URIs skip the loop and fall
            // through to the empty cursor.
            for (int id = 0; uri.equals(ContactsContract.Data.CONTENT_URI) && id < PEOPLE.size(); id++) {
                List<String> columns = Arrays.asList(projection);
                Object[] row = new Object[projection.length];
                row[columns.indexOf(ContactsContract.Data.CONTACT_ID)] = String.valueOf(id + 1);
                row[columns.indexOf(ContactsContract.Data.MIMETYPE)] = Email.CONTENT_ITEM_TYPE;
                row[columns.indexOf(ContactsContract.Data.DISPLAY_NAME)] = PEOPLE.get(id)[0];
                row[columns.indexOf(ContactsContract.Data.IN_VISIBLE_GROUP)] = 1;
                row[columns.indexOf(Email.ADDRESS)] = PEOPLE.get(id)[1];
                row[columns.indexOf(Email.TYPE)] = Email.TYPE_HOME;
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Returning true reports the provider as loaded; it needs no setup because PEOPLE is
         * filled from outside.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are ignored: inserts return no URI, and delete and update report zero rows, so
         * the address book changes only through contacts().
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void contacts(String... nameEmail) {
        Contacts.PEOPLE.clear();
        for (int i = 0; i < nameEmail.length; i += 2) {
            Contacts.PEOPLE.add(new String[]{nameEmail[i], nameEmail[i + 1]});
        }
        // Registers the provider under the real contacts authority, so the app's queries on
        // ContactsContract URIs reach query() above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** The friends screen as the home screen's menu opens it. */
    private static FriendsActivity openFriends() {
        // Clicks the home menu entry and reuses the intent it started, so the friends screen gets
        // exactly the extras the home screen sends. The home screen is closed before the friends
        // screen opens.
        MessagesActivity home = AppHarness.home();
        shadowOf(home).clickMenuItem(R.id.action_friends);
        Intent intent = shadowOf(home).getNextStartedActivity();
        AppHarness.closeScreens();
        return AppHarness.open(FriendsActivity.class, intent);
    }

    /** The row of the connection list whose name reads {@code name}, or null. */
    private static View row(FriendsActivity activity, String name) {
        // Builds each row fresh with no view to recycle and matches the name text exactly. The
        // first match wins; with no match the result is null, which the tests poll on.
        ListView list = activity.findViewById(R.id.friends_connection_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.connection_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Collects adapter items, not views, in list order. In the request and blocked lists the tests
     * compare these items directly with username strings.
     */
    private static List<Object> items(FriendsActivity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    /**
     * One getFriends payload carries friends, invitations and blacklist; the tests read all three
     * from it.
     */
    private FriendList serverList(String token) {
        return rest.getFriends(token).getPayload();
    }

    /**
     * Compares the username, not the display name, so a renamed friend still matches.
     */
    private boolean friends(String token, String name) {
        for (Friend friend : serverList(token).friends) {
            if (friend.username.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The latest dialog can be one that is already dismissed, so callers also check isShowing or
     * compare it with an earlier dialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Formats the string with the app's own resources, so expected texts match the app's.
     */
    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void friendsScreenShowsServerData() {
        // bob befriends alice, carol invites her, bob creates two groups that include alice, and
        // alice blocks carol, all before the screen opens, so everything must come from loading
        // server data.
        String bob = login("bob"), carol = login("carol");
        rest.addFriend(bob, "alice", null);
        rest.addInvitation(carol, new Invitation("carol", "carol", "Alice", "alice").invitationKey, null, null,
                "alice", "Alice", "carol");
        rest.createMessageGroup(bob, "Team", Arrays.asList("alice"));
        rest.createMessageGroup(bob, "Crew", Arrays.asList("alice"));
        rest.addToBlacklist(MyApp.getUserKey(), "carol");

        FriendsActivity activity = openFriends();
        // Waits for both the connection row and the blocked list before the assertions read
        // either.
        waitUntil(() -> row(activity, "bob") != null && !items(activity, R.id.friends_blocked_list).isEmpty());
        assertEquals(Arrays.asList("carol"), items(activity, R.id.friends_request_list));
        assertEquals(Arrays.asList("carol"), items(activity, R.id.friends_blocked_list));

        // a group row opens from its toggle; opening another closes it, and a second click closes that one
        ListView groups = activity.findViewById(R.id.friends_group_list);
        // Both group rows are built before any click; each later getView call passes the same view
        // back in so the adapter rebinds it and applies the current open or closed state.
        View first = groups.getAdapter().getView(0, null, groups), second = groups.getAdapter().getView(1, null, groups);
        first.findViewById(R.id.expandable_toggle_button).performClick();
        // Visibility is read only after this rebind, so the assertions check the state the adapter
        // applies when a row is bound.
        groups.getAdapter().getView(0, first, groups);
        assertEquals(View.VISIBLE, first.findViewById(R.id.expandable).getVisibility());
        second.findViewById(R.id.expandable_toggle_button).performClick();
        groups.getAdapter().getView(0, first, groups);
        groups.getAdapter().getView(1, second, groups);
        assertEquals(View.GONE, first.findViewById(R.id.expandable).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.expandable).getVisibility());
        second.findViewById(R.id.expandable_toggle_button).performClick();
        groups.getAdapter().getView(1, second, groups);
        assertEquals(View.GONE, second.findViewById(R.id.expandable).getVisibility());
    }

    /** Turning the phone while the blocked list, then the contacts load: the old screen's progress dialog goes with it. */
    @Test
    public void turnWhileLoading() {
        // The steps of openFriends are written out here because the screen must be built through
        // an ActivityController, so that it can be recreated.
        MessagesActivity home = AppHarness.home();
        shadowOf(home).clickMenuItem(R.id.action_friends);
        Intent intent = shadowOf(home).getNextStartedActivity();
        AppHarness.closeScreens();
        // The latch keeps a task busy so the blocked list's load stays pending while the progress
        // dialog is checked; countDown below releases it.
        CountDownLatch busy = AppHarness.holdTasks();   // a slow task ahead: the blocked list's load waits behind it
        ActivityController<FriendsActivity> screen = Robolectric.buildActivity(FriendsActivity.class, intent).setup();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.blacklist_loading), shadowOf(loading).getMessage().toString());
        // Recreating destroys the old screen, and the check that follows shows its progress dialog
        // was not left showing.
        screen.recreate();
        assertFalse(loading.isShowing());
        busy.countDown();

        // The latch is set before the contacts are registered, so the discover click's query
        // blocks until the countdown further down.
        Contacts.slow = new CountDownLatch(1);
        contacts("Carol", "carol@example.com");
        screen.get().findViewById(R.id.friends_discover).performClick();
        loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.loading), shadowOf(loading).getMessage().toString());
        screen.recreate();
        assertFalse(loading.isShowing());
        Contacts.slow.countDown();
        // After the release, the recreated screen still gets Carol's row, so the result of the
        // load started on the old screen is not lost.
        waitUntil(() -> row(screen.get(), "Carol") != null);
        // Drives the controller-built screen through to destroy, since it was built outside
        // openFriends.
        screen.pause().stop().destroy();
    }

    /**
     * Opens the add-by-name dialog only when none is showing, so repeated calls type into a dialog
     * that stayed open after a rejected name.
     */
    private static void addByName(FriendsActivity activity, String name) {
        if (dialog() == null || !dialog().isShowing()) {
            activity.findViewById(R.id.friends_add_username).performClick();
            idle();
        }
        ((FloatLabelEditText) dialog().findViewById(R.id.adduserbyname_text)).getEditText().setText(name);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addFriendByUsername() {
        FriendsActivity activity = openFriends();
        // An empty name and alice's own name are rejected with a toast checked at once, without a
        // wait; an unknown name is answered only after a wait.
        addByName(activity, "");
        assertEquals(string(R.string.missing_username), AppHarness.toast());
        addByName(activity, "alice");
        assertEquals(string(R.string.friend_not_allowed), AppHarness.toast());
        addByName(activity, "nobody");
        waitUntil(() -> string(R.string.friend_confirmed_error, "nobody").equals(AppHarness.toast()));

        addByName(activity, "bob");
        waitUntil(() -> row(activity, "bob") != null);
        assertEquals(string(R.string.friend_confirmed, "bob"), AppHarness.toast());
        // The friendship shows from bob's side too: his own server list now holds alice.
        assertTrue(friends(login("bob"), "alice"));
    }

    @Test
    public void inviteContact() {
        contacts("Carol", "carol@example.com");
        FriendsActivity activity = openFriends();
        activity.findViewById(R.id.friends_discover).performClick();
        waitUntil(() -> row(activity, "Carol") != null);
        // The add button opens a list dialog; item 0 is the option that ends in the mail intent
        // checked below.
        row(activity, "Carol").findViewById(R.id.list_connection_add).performClick();
        shadowOf(dialog()).clickOnItem(0);

        // A one-slot array lets the lambda store the captured intent, since lambdas capture only
        // effectively final locals.
        Intent[] send = new Intent[1];
        waitUntil(() -> (send[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SENDTO, send[0].getAction());
        assertEquals("mailto:carol@example.com", send[0].getDataString());
        // The invitation is on the server before the mail intent is read; its key carries alice as
        // the inviting user and appears in the mail text after "?ik=".
        List<Invitation> sent = serverList(MyApp.getUserKey()).invitations;
        assertEquals(1, sent.size());
        String key = sent.get(0).invitationKey;
        assertEquals("alice", Invitation.getKeyUsername(key));
        assertTrue(send[0].getStringExtra(Intent.EXTRA_TEXT).contains("?ik=" + key));
    }

    @Test
    public void acceptOrRejectInvitationFromLink() {
        String bob = login("bob"), carol = login("carol");
        // The key comes from bob's invitation to alice, and the link passes it as the ik query
        // parameter.
        String bobKey = new Invitation("bob", "bob", "Alice", "alice").invitationKey;
        rest.addInvitation(bob, bobKey, "alice@example.com", null, null, "Alice", "bob");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://invites.example/?ik=" + bobKey));
        AppHarness.open(MessagesActivity.class, link);
        waitUntil(() -> dialog() != null && dialog().isShowing());
        // In this dialog the negative button leads to acceptance: afterwards bob is in alice's
        // friend data and alice is in bob's server list.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> MyApp.getFriendData().getFriend("bob") != null);
        assertTrue(friends(bob, "alice"));

        String carolKey = new Invitation("carol", "carol", "Alice", "alice").invitationKey;
        rest.addInvitation(carol, carolKey, "alice@example.com", null, null, "Alice", "carol");
        // The first dialog is kept so the wait below can tell the new dialog apart from it.
        AlertDialog first = dialog();
        // This time the key is the link's path, not a query parameter, and the same kind of dialog
        // appears.
        Intent path = new Intent(Intent.ACTION_VIEW, Uri.parse("https://invites.example/" + carolKey));
        AppHarness.open(MessagesActivity.class, path);
        waitUntil(() -> dialog() != first && dialog().isShowing());
        // The positive button leads to rejection: carol's invitation is gone, she has no friends,
        // and alice's data has no carol.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> serverList(carol).invitations.isEmpty());
        assertTrue(serverList(carol).friends.isEmpty());
        assertNull(MyApp.getFriendData().getFriend("carol"));
    }

    @Test
    public void acceptInvitationFromPush() {
        // The screen is already open when bob's invitation arrives, so the dialog comes from the
        // delivered push, not from loading the screen.
        FriendsActivity activity = openFriends();
        String bob = login("bob");
        rest.addInvitation(bob, new Invitation("bob", "bob", "alice", "alice").invitationKey, null, null,
                "alice", "alice", "bob");
        assertTrue(deliverPushes() > 0);
        waitUntil(() -> dialog() != null && dialog().isShowing());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> row(activity, "bob") != null);
        assertTrue(friends(bob, "alice"));
    }

    @Test
    public void renameFriend() {
        // bob befriends alice first, so bob is her only friend and get(0) below is his entry.
        rest.addFriend(login("bob"), "alice", null);
        FriendsActivity activity = openFriends();
        waitUntil(() -> row(activity, "bob") != null);
        row(activity, "bob").findViewById(R.id.list_connection_edit).performClick();
        idle();
        ((FloatLabelEditText) dialog().findViewById(R.id.friendDisplayName)).getEditText().setText("Bobby");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> row(activity, "Bobby") != null);
        // The rename reaches the server as bob's display name in alice's list.
        assertEquals("Bobby", serverList(MyApp.getUserKey()).friends.get(0).getDisplayName());
    }

    @Test
    public void deleteBlockAndUnblockFriends() {
        String bob = login("bob");
        rest.addFriend(bob, "alice", null);
        rest.addFriend(login("carol"), "alice", null);
        FriendsActivity activity = openFriends();
        waitUntil(() -> row(activity, "carol") != null);

        // On the delete dialog the positive button only removes the friendship, and the server
        // shows it gone on bob's side as well.
        row(activity, "bob").findViewById(R.id.list_connection_delete).performClick();
        idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> row(activity, "bob") == null);
        assertTrue(serverList(bob).friends.isEmpty());

        row(activity, "carol").findViewById(R.id.list_connection_delete).performClick();
        idle();
        // The neutral button removes carol and blocks her: she leaves the connection list, joins
        // the blocked list, and the server blacklist holds just her.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> items(activity, R.id.friends_blocked_list).contains("carol"));
        assertNull(row(activity, "carol"));
        assertEquals(Arrays.asList("carol"), serverList(MyApp.getUserKey()).blacklist);

        ListView blocked = activity.findViewById(R.id.friends_blocked_list);
        // Clicking the single blocked entry opens a dialog whose positive button unblocks,
        // emptying both the list and the server blacklist.
        blocked.performItemClick(null, 0, 0);
        idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> items(activity, R.id.friends_blocked_list).isEmpty());
        assertTrue(serverList(MyApp.getUserKey()).blacklist.isEmpty());
    }

    @Test
    public void revokeInvitation() {
        contacts("Carol", "carol@example.com");
        // The pending invitation is created on the server before the screen opens, keyed from
        // carol's e-mail and alice, so discovery marks carol's row as invited.
        rest.addInvitation(MyApp.getUserKey(), Invitation.createKey("carol@example.com", "alice"), "carol@example.com",
                null, null, "Carol", "alice");
        FriendsActivity activity = openFriends();
        activity.findViewById(R.id.friends_discover).performClick();
        waitUntil(() -> row(activity, "Carol") != null);
        View carol = row(activity, "Carol");
        assertEquals(string(R.string.contact_invited), ((TextView) carol.findViewById(R.id.connection_discovered_name)).getText().toString());
        carol.findViewById(R.id.list_connection_delete).performClick();
        waitUntil(() -> serverList(MyApp.getUserKey()).invitations.isEmpty());
        // After revoking, the row turns back into an addable contact, which its visible add button
        // shows.
        waitUntil(() -> row(activity, "Carol").findViewById(R.id.list_connection_add).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.invitation_revoked, "Carol"), AppHarness.toast());
    }

    @Test
    public void discoverContacts() {
        String bob = login("bob");
        // bob registers his e-mail as a discoverable identity and verifies it with the server's
        // code; otherwise his contact row would not match his account.
        int id = rest.addDiscoverableIdentity(bob, ContactType.EMAIL, "bob@example.com").getPayload().id;
        rest.verifyDiscoverableIdentity(bob, id, StandInServer.verificationCode("bob@example.com"));
        contacts("Bob", "bob@example.com", "Carol", "carol@example.com");

        FriendsActivity activity = openFriends();
        activity.findViewById(R.id.friends_discover).performClick();
        waitUntil(() -> row(activity, "Bob") != null && row(activity, "Carol") != null);
        View bobRow = row(activity, "Bob");
        // The matched row shows bob's username, while the unmatched Carol only offers the add
        // button.
        assertEquals("bob", ((TextView) bobRow.findViewById(R.id.connection_discovered_name)).getText().toString());
        assertEquals(View.VISIBLE, row(activity, "Carol").findViewById(R.id.list_connection_add).getVisibility());

        // chat with the matched contact: bob is saved as a friend, then the secure way stops at alice's missing keys
        bobRow.findViewById(R.id.list_connection_chat_secure).performClick();
        waitUntil(() -> dialog() != null && dialog().isShowing());
        assertEquals(string(R.string.no_keys_warning, 1), shadowOf(dialog()).getMessage().toString());
        assertTrue(friends(MyApp.getUserKey(), "bob"));
        assertEquals("Bob", MyApp.getFriendData().getFriend("bob").getDisplayName());
        // At least one connection item now carries a friend, so the list reflects the saved
        // friendship.
        assertTrue(items(activity, R.id.friends_connection_list).stream().anyMatch(r -> ((Recipient) r).friend != null));
    }
}
