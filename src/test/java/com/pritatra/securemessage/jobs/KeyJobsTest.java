package com.pritatra.securemessage.jobs;

import static com.pritatra.securemessage.AppHarness.PASSWORD;
import static com.pritatra.securemessage.AppHarness.home;
import static com.pritatra.securemessage.AppHarness.idle;
import static com.pritatra.securemessage.AppHarness.open;
import static com.pritatra.securemessage.AppHarness.toast;
import static com.pritatra.securemessage.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatra.securemessage.AppHarness;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.conversation.ConversationActivity;
import com.pritatra.securemessage.conversation.SecureConversationActivity;
import com.pritatra.securemessage.dialog.GenKeysSuccessDialog;
import com.pritatra.securemessage.keymgmt.BackupKeysActivity;
import com.pritatra.securemessage.keymgmt.KeyManagementActivity;
import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.messages.NewMessageActivity;
import com.pritatra.securemessage.objects.AccountKeyChain;
import com.pritatra.securemessage.objects.AccountKeys;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.KeyTokenPayload;
import com.pritatra.securemessage.objects.PublicKeys;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.service.MessageSenderService;
import com.pritatra.securemessage.util.MessageCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Issue 9: the key jobs, each from its start in the running app, against the stand-in server. The stand-in signs
 * keys with its own key, so the app's check against its embedded server key fails, as it is built to.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyJobsTest {

    private final RestClient rest = RestClient.getInstance();
    /**
     * Kept in the test, since only it holds bob's private keys for bobSendsSecure.
     */
    private AccountKeys aliceKeys, bobKeys;
    private String bob;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        aliceKeys = register("alice");
        bobKeys = register("bob");
        // bob saves alice as "Alice" before this phone signs in as her.
        bob = AppHarness.login("bob");
        rest.addFriend(bob, "alice", "Alice");
        AppHarness.signIn("alice");
    }

    @After
    public void tearDown() {
        // Friend keys are static, so each test starts with none.
        MyApp.setFriendKeys(null);   // process-wide, as a new process would start
        MyApp.logout();
        StandInServer.stop();
    }

    /** Registers as CreateAccountFragment does and keeps the keys, with the stand-in's signature on them. */
    private AccountKeys register(String name) {
        // Version 1, the first key set an account has.
        AccountKeys keys = MessageCrypto.generateAccountKeys(name, 1);
        // The server returns its signed copy; its signature and date go onto the local keys so
        // they match what the server holds.
        PublicKeys signed = rest.register(name, PASSWORD, false, "push-" + name, PublicKeys.fromKeys(keys)).getPayload().keys;
        keys.serverSignature = signed.serverSignature;
        keys.dateCreated = signed.dateCreated;
        return keys;
    }

    private AccountKeyChain chain(AccountKeys keys) {
        // The chain is named for alice; every call here passes her keys.
        AccountKeyChain chain = new AccountKeyChain("alice");
        chain.addKeys(keys);
        return chain;
    }

    /** The next activity or service of this type that was started (the first-run screens come first), or null. */
    private static Intent started(Supplier<Intent> starts, Class<?> type) {
        Intent next;
        // Intents of other types are taken and lost; null once none are left.
        do {
            next = starts.get();
        } while (next != null && !next.getComponent().getClassName().equals(type.getName()));
        return next;
    }

    private static String waitForToast(Runnable action) {
        // Counted before the action, so a toast already on screen is not taken as its answer.
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        return toast();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void generateKeys() {
        KeyManagementActivity screen = open(KeyManagementActivity.class, null);
        EditText password = (EditText) screen.findViewById(R.id.keys_password);
        password.setText("wrong-password");
        screen.findViewById(R.id.keys_generate).performClick();
        // A wrong password shows as a field error, not a toast.
        waitUntil(() -> password.getError() != null);
        assertEquals(string(R.string.keys_password_rejected), password.getError().toString());

        // the server takes and signs the new keys; the app then finds the signature invalid and keeps none
        password.setText(PASSWORD);
        assertEquals(string(R.string.gen_keys_error), waitForToast(() -> screen.findViewById(R.id.keys_generate).performClick()));
        // Version 2, since registration made version 1.
        assertEquals(2, rest.getPublicKeyChain(AppHarness.login("alice")).getPayload().getLatestVersion());
        assertEquals(0, MyApp.getAccountKeys().getKeyCount());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(GenKeysSuccessDialog.PREFIX));
    }

    @Test
    public void backUpKeys() {
        // the phone holds no accepted keys, so the success dialog's backup refuses, and so does the backup screen
        KeyManagementActivity keys = open(KeyManagementActivity.class, null);
        // Shown directly for version 1; neutral is its backup button.
        GenKeysSuccessDialog.newInstance(1).show(keys.getSupportFragmentManager(), GenKeysSuccessDialog.PREFIX);
        idle();
        assertEquals(string(R.string.invalid_keys), waitForToast(() -> dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()));
        // The refused backup opens no screen.
        assertNull(shadowOf(keys).getNextStartedActivity());

        BackupKeysActivity backup = open(BackupKeysActivity.class, null);
        EditText password = (EditText) backup.findViewById(R.id.backup_password);
        // An empty password is refused on the spot, without a wait.
        backup.findViewById(R.id.backup_save).performClick();
        assertEquals(string(R.string.invalid_password), password.getError().toString());
        password.setText("backup-pass");
        assertEquals(string(R.string.backup_failed), waitForToast(() -> backup.findViewById(R.id.backup_save).performClick()));

        backup.findViewById(R.id.backup_skip).performClick();
        idle();
        assertEquals(string(R.string.skip_backup_keys_info_msg), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void backupFileOpensOnlyWithItsPassword() throws Exception {
        // keys as a phone that accepted the server's signature would hold them (this one never can)
        MyApp.setAccountKeys(chain(aliceKeys));
        BackupKeysActivity backup = open(BackupKeysActivity.class, null);
        ((EditText) backup.findViewById(R.id.backup_password)).setText("backup-pass");
        backup.findViewById(R.id.backup_save).performClick();
        // The screen finishes once the file is written.
        waitUntil(backup::isFinishing);
        // Named username-v<version>.srk in the public Downloads folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "alice-v1.srk");
        assertEquals(string(R.string.backup_saved, file.getAbsolutePath()), toast());
        AccountKeyChain back = AccountKeyChain.load(new FileInputStream(file), "backup-pass");
        assertEquals(MessageCrypto.toPem(aliceKeys.ecdsaKeys), MessageCrypto.toPem(back.getKey(1).ecdsaKeys));
        // A wrong password gives null, not an exception.
        assertNull(AccountKeyChain.load(new FileInputStream(file), "wrong-pass"));
    }

    @Test
    public void restoreKeys() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "alice-v1.srk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // writeBackup reports success as true.
            assertTrue(chain(aliceKeys).writeBackup(out, "backup-pass"));
        }
        KeyManagementActivity screen = open(KeyManagementActivity.class, null);
        // A wrong password fails at opening the file, before any key check.
        assertEquals(string(R.string.keys_restore_load_failed), restore(screen, file, "wrong-pass"));
        // the file opens, but the server's signature on the keys does not check out
        assertEquals(string(R.string.keys_restore_invalid), restore(screen, file, "backup-pass"));
        assertEquals(0, MyApp.getAccountKeys().getKeyCount());
    }

    private static String restore(KeyManagementActivity screen, File file, String password) {
        ((EditText) screen.findViewById(R.id.keys_password)).setText(password);
        screen.findViewById(R.id.keys_restore).performClick();
        // Restore asks for the file through a GET_CONTENT picker; the file comes back as its
        // result.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        return waitForToast(() -> shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file))));
    }

    @Test
    public void openSecureConversation() throws Exception {
        // this phone accepted bob's first chain earlier; bob's phone then makes new keys and writes
        MyApp.getFriendKeys().addKeyChain(rest.getPublicKeyChain(bob).getPayload());
        // Uploading new keys needs a key token first; the upload makes bob's version 2.
        KeyTokenPayload token = rest.getKeyToken(bob).getPayload();
        rest.uploadNewPublicKeys(bob, token.token, PublicKeys.fromKeys(MessageCrypto.generateAccountKeys("bob", 2)), null);
        rest.sendMessage(bob, "alice", "hi", 0);
        MessagesActivity home = home();
        ListView list = (ListView) home.findViewById(R.id.message_list);
        // The session's server key version is read from the server before the list is used.
        waitUntil(() -> list.getAdapter().getCount() == 1 && MyApp.getSession().serverKeyVersion == 1);

        // no keys of her own on the phone: the invalid-keys dialog leads to key management
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(string(R.string.no_keys_warning, 1), shadowOf(dialog()).getMessage().toString());
        // Neutral leads to key management.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNotNull(started(shadowOf(home)::getNextStartedActivity, KeyManagementActivity.class));

        // with her keys on the phone as above, bob's new chain is fetched and fails the check
        MyApp.setAccountKeys(chain(aliceKeys));
        list.performItemClick(null, 0, 0);
        TextView status = (TextView) home.findViewById(R.id.status_msg);
        waitUntil(() -> status.getText().length() > 0);
        assertEquals(string(R.string.download_keychain_error, "bob"), status.getText().toString());
        assertNull(started(shadowOf(home)::getNextStartedActivity, SecureConversationActivity.class));
        // The failed chain is not kept: bob stays at version 1.
        assertEquals(1, MyApp.getFriendKeys().getKeyChain("bob").getLatestVersion());
    }

    @Test
    public void sendAndReadSecureMessages() throws Exception {
        bobSendsSecure("psst", 0);
        MessagesActivity home = home();
        // No chain for bob yet, so opening the conversation has to fetch it.
        assertNull(MyApp.getFriendKeys().getKeyChain("bob"));
        assertTrue(shadowOf(home).getOptionsMenu().performIdentifierAction(R.id.action_new_msg_secure, 0));
        Intent pick = started(shadowOf(home)::getNextStartedActivity, NewMessageActivity.class);
        NewMessageActivity recipients = open(NewMessageActivity.class, pick);
        ListView people = (ListView) recipients.findViewById(R.id.new_message_list);
        // bob is the only friend, at position 0.
        people.performItemClick(null, 0, 0);
        // The picker's result goes back to home, which then starts the secure conversation.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(recipients).getResultIntent());
        Intent next = started(shadowOf(home)::getNextStartedActivity, SecureConversationActivity.class);

        // bob's keys failed the check, so nothing can be read or encrypted
        SecureConversationActivity convo = open(SecureConversationActivity.class, next);
        ListView list = (ListView) convo.findViewById(R.id.conversation_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // A message that cannot be decrypted shows the placeholder.
        assertEquals(string(R.string.encrypted_msg_placeholder), rowText(list, 0, R.id.message_text));
        ((EditText) convo.findViewById(R.id.conversation_text)).setText("hello");
        convo.findViewById(R.id.conversation_send).performClick();
        Intent send = started(shadowOf(RuntimeEnvironment.getApplication())::getNextStartedService, MessageSenderService.class);
        assertTrue(send.getBooleanExtra(MessageSenderService.EXTRA_SECURE, false));
        // Robolectric does not run started services, so the send is run by hand.
        Robolectric.buildService(MessageSenderService.class, send).create().startCommand(0, 1);
        waitUntil(() -> rowText(list, 1, R.id.message_info).endsWith(string(R.string.message_status_failed)));
        // Only bob's message reached the server.
        assertEquals(1, rest.getSecureMessages(bob, "alice", 20, 0).getPayload().messages.size());
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Reading the secure conversation acknowledges bob's messages: read, or received when they self-destruct. */
    @Test
    public void readingSecureMessagesAcknowledgesThem() throws Exception {
        // With both keys in place the app can read bob's messages.
        MyApp.setAccountKeys(chain(aliceKeys));
        MyApp.getFriendKeys().addKeyChain(rest.getPublicKeyChain(bob).getPayload());
        // ttl 0 is the plain message; ttl 5 self-destructs.
        int read = bobSendsSecure("psst", 0), timed = bobSendsSecure("gone soon", 5);
        home();
        open(SecureConversationActivity.class, new Intent(RuntimeEnvironment.getApplication(), SecureConversationActivity.class)
                .putExtra(ConversationActivity.USERNAME_EXTRA, "bob"));
        Conversation convo = MyApp.getFriendData().getOrCreateSecureConversation("bob");
        // The plain message counts as read on the phone.
        waitUntil(() -> convo.findMessageByServerId(read) != null && convo.findMessageByServerId(read).readAt != null);
        // The timed one only counts as delivered on the server.
        waitUntil(() -> rest.getSecureMessages(bob, "alice", 20, 0).getPayload().messages.stream()
                .anyMatch(m -> m.serverId == timed && m.deliveredAt != null));
    }

    /** Bob's phone encrypts for alice with its private and her public ECDH key and sends it; returns its id. */
    private int bobSendsSecure(String text, int ttl) throws Exception {
        Parcel parcel = Parcel.obtain();
        // The first string AccountKeys writes to a parcel must be its ECDH key pair, as it is read
        // back that way.
        bobKeys.writeToParcel(parcel, 0);
        // Rewound, so reading starts at the first value written.
        parcel.setDataPosition(0);
        KeyPair bobEcdh = MessageCrypto.importKeyPair(parcel.readString());
        // A fresh IV for every message.
        byte[] iv = MessageCrypto.randomBytes();
        // bob's private and alice's public ECDH key give the secret her phone derives from the
        // other halves.
        byte[] secret = MessageCrypto.deriveSharedSecret(bobEcdh.getPrivate(),
                MessageCrypto.importPublicKey(PublicKeys.fromKeys(aliceKeys).toJson().getString("ecdh_pub")));
        return rest.sendSecureMessage(bob, "alice", MessageCrypto.encryptAesGcm(secret, iv, text.getBytes()), 1, 1,
                Base64.encodeToString(iv, Base64.NO_WRAP), ttl).getPayload().serverId;
    }
}
