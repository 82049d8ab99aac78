/*
 * Runs the app's background work end to end under Robolectric against StandInServer, with two
 * registered accounts: bob is only logged in for a server key, and alice is signed in on the
 * device. Each test triggers real entry points (the FCM service, the conversation screen's send
 * and attach buttons, a menu refresh, system broadcasts). It then lets the work run through
 * AppHarness.idle, runStartedServices or waitUntil polling. Results are checked on the server
 * through RestClient with bob's key, or through app state. The DownloadManager shadow reports
 * where each request was saved, so the download-complete handling can find and decrypt the file.
 */
package com.pritatra.securemessage.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pritatra.securemessage.AppHarness;
import com.pritatra.securemessage.LoginActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.NetworkStateReceiver;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.conversation.ConversationActivity;
import com.pritatra.securemessage.download.FileDownloadManager;
import com.pritatra.securemessage.fcm.GcmHelper;
import com.pritatra.securemessage.fcm.SrmFcmListenerService;
import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.stats.StatsManager;
import com.pritatra.securemessage.util.MessageCrypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import standin.StandInServer;

/** The app's background parts: push token, message sending, stats upload, connectivity, secure downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceJobsTest.SystemDownloads.class)
public class ServiceJobsTest {

    /** Robolectric's download cursor leaves out the file the system wrote; this one gives it, as the system does. */
    @Implements(DownloadManager.class)
    public static class SystemDownloads extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The cursor has only the two columns this shadow fills, status and local filename,
            // with one row per queried id.
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_FILENAME});
            // The ids set on the Query are read by reflection from its mIds field, because the
            // query carries them only internally.
            for (long id : (long[]) ReflectionHelpers.getField(query, "mIds")) {
                // getRequest(id) returns the request the app enqueued under that id, and its
                // ShadowRequest exposes the status and destination set on it.
                ShadowRequest request = Shadow.extract(getRequest(id));
                // The destination is the file URI the app asked for, which is the path the
                // download test writes the encrypted bytes to.
                cursor.addRow(new Object[] {request.getStatus(), request.getDestination().getPath()});
            }
            // A cursor with no rows comes back when the query holds no ids.
            return cursor;
        }
    }

    /**
     * Acts on the server directly, as bob or for reads, without going through any screen.
     */
    private final RestClient rest = RestClient.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Session key from a server login, used to send as bob and to read bob's side of the
     * conversation.
     */
    private String bob;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the accounts are registered, because registration goes
        // through it.
        StandInServer.start();
        AppHarness.register("alice");
        AppHarness.register("bob");
        // A login without signing in returns a key, so bob can act on the server while alice stays
        // the device's user.
        bob = AppHarness.login("bob");
        AppHarness.signIn("alice");
        // Granted up front so code guarded by these permissions runs in every test without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Undoes setUp in reverse: screens first, then the device session, then the server.
        AppHarness.closeScreens();
        MyApp.logout();
        StandInServer.stop();
    }

    private List<String> textsOnServer() {
        List<String> texts = new ArrayList<>();
        // Reads up to 20 messages of bob's conversation with alice. A file message contributes its
        // file name instead of its text, so a list such as [one, two, notes.txt] can be compared
        // directly.
        for (Message2 m : rest.getMessages(bob, "alice", 20).getPayload().messages) texts.add(m.fileName != null ? m.fileName : m.text);
        return texts;
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        AppHarness.open(MessagesActivity.class, null);
        // create() runs the service's onCreate, so onNewToken below is called on a fully set-up
        // instance.
        SrmFcmListenerService service = Robolectric.buildService(SrmFcmListenerService.class).create().get();
        service.onNewToken("token-2");
        // The token upload runs as background work, so idle() lets it finish before the flag is
        // read.
        AppHarness.idle();
        assertTrue(GcmHelper.isTokenSentToServer());
        rest.sendMessage(bob, "alice", "hi", 0);
        // A message from bob produces exactly one push addressed to the token just registered,
        // which proves the server stored it.
        assertEquals(1, StandInServer.takePushes("token-2").size());

        // the server is down: the screen in front says registration failed
        GcmHelper.clearTokenSentToServer();
        StandInServer.setUnavailable(true);
        service.onNewToken("token-3");
        AppHarness.idle();
        assertFalse(GcmHelper.isTokenSentToServer());
        // The failure is reported as a toast carrying the login_gcm_error string.
        assertEquals(app.getString(R.string.login_gcm_error), AppHarness.toast());
    }

    @Test
    public void queuedMessagesGoOutInOrderAndFailuresAreMarked() throws Exception {
        // bob befriends alice on the server, and deliverPushes hands the resulting push to the
        // device so the conversation can open.
        rest.addFriend(bob, "alice", null);
        AppHarness.deliverPushes();
        ConversationActivity screen = AppHarness.open(ConversationActivity.class, new Intent(app, ConversationActivity.class)
                .putExtra(ConversationActivity.USERNAME_EXTRA, "bob"));
        AppHarness.idle();
        TextView status = screen.findViewById(R.id.status_msg);
        List<String> shown = new ArrayList<>();
        // Records every text the status line takes, so the test can check the progress messages
        // shown between sends.
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        EditText text = screen.findViewById(R.id.conversation_text);
        // Each click queues one text message, without waiting for the previous one to go out.
        for (String t : new String[] {"one", "two"}) {
            text.setText(t);
            screen.findViewById(R.id.conversation_send).performClick();
        }
        // a file goes as the third message
        File file = new File(app.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "my notes".getBytes(StandardCharsets.UTF_8));
        // The attach button starts a file picker. Its result is answered with a file URI, as a
        // picker would return it.
        screen.findViewById(R.id.conversation_attach).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Three items must exist locally before the services run, otherwise fewer sends would be
        // started.
        AppHarness.waitUntil(() -> MyApp.getFriendData().getOrCreateConversation("bob").getItems().size() == 3);
        // Three started services, one for each queued message.
        assertEquals(3, AppHarness.runStartedServices());
        // The wait includes the status going GONE, so the progress text has stopped changing
        // before it is checked.
        AppHarness.waitUntil(() -> textsOnServer().size() == 3 && status.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("one", "two", "notes.txt"), textsOnServer());
        // the screen showed the sends' progress ("Sending...", "Sending i of n..." as they queue up), then hid it
        assertTrue(shown.toString(), shown.get(0).startsWith("Sending") && shown.get(shown.size() - 1).isEmpty());

        // bob blocked alice: the send fails and is kept as failed
        rest.addToBlacklist(bob, "alice");
        text.setText("four");
        screen.findViewById(R.id.conversation_send).performClick();
        // Captured right after the click, so the wait below follows this exact message object.
        Message2 four = MyApp.getFriendData().getOrCreateConversation("bob").getLastMessage();
        AppHarness.runStartedServices();
        // The server refuses the send from a blacklisted user, and the message keeps the
        // FAILED_TO_SEND status.
        AppHarness.waitUntil(() -> four.status == Message2.Status.FAILED_TO_SEND);

        // the user left the screen and signed out before it went: the send is dropped
        rest.removeFromBlacklist(bob, "alice");
        text.setText("five");
        screen.findViewById(R.id.conversation_send).performClick();
        // The screens close and alice signs in again before the queued send of five is run.
        AppHarness.closeScreens();
        AppHarness.open(LoginActivity.class, new Intent(app, LoginActivity.class));
        AppHarness.signIn("alice");
        AppHarness.runStartedServices();
        // A fixed pause, because no local state signals that the send was dropped.
        Thread.sleep(500);
        // Still three: neither four nor five reached the server.
        assertEquals(3, textsOnServer().size());
    }

    @Test
    public void connectionAttemptsAreUploadedAndCleared() throws Exception {
        // the server is down when the user refreshes: the attempt is recorded
        StandInServer.setUnavailable(true);
        // A refresh from the home menu while the server is down fails and is counted as a pending
        // connection attempt.
        shadowOf(AppHarness.open(MessagesActivity.class, null)).clickMenuItem(R.id.action_refresh);
        AppHarness.waitUntil(() -> StatsManager.getPendingCount() > 0);

        StandInServer.setUnavailable(false);
        // Going home starts the stats upload, which runStartedServices then executes now that the
        // server is back.
        AppHarness.home();
        AppHarness.runStartedServices();
        AppHarness.waitUntil(() -> StatsManager.getPendingCount() == 0);
        // The uploaded record names the configured web_services_hostname as its host.
        assertEquals(app.getString(R.string.web_services_hostname), StandInServer.stats().get(0).getString("host"));
    }

    @Test
    public void connectivityChangeResetsSyncTimesAndTellsTheApp() throws Exception {
        AppHarness.home();
        // Sync must have finished first, so the later false value can only come from the
        // connectivity change.
        AppHarness.waitUntil(() -> MyApp.getFriendData().isSynced());
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(NetworkStateReceiver.CONNECTIVITY_CHANGE_ACTION));
        // A system connectivity broadcast saying there is no connection, delivered to the
        // manifest-registered receiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        AppHarness.idle();
        // The receiver clears the synced state, so the next sync starts fresh.
        assertFalse(MyApp.getFriendData().isSynced());
        // The receiver relays the change exactly once as a local broadcast on
        // CONNECTIVITY_CHANGE_ACTION.
        assertEquals(1, heard.size());
    }

    @Test
    public void finishedSecureDownloadIsDecryptedIntoDownloads() throws Exception {
        // A 32-byte key and a 12-byte IV filled with fixed bytes, so the test can encrypt the same
        // content the app will decrypt.
        byte[] secret = new byte[32], iv = new byte[12];
        Arrays.fill(secret, (byte) 7);
        Arrays.fill(iv, (byte) 3);
        // startSecureDownload enqueues the request and returns the DownloadManager id, which is
        // the key for everything below.
        long id = FileDownloadManager.startSecureDownload(app, "alice", FileDownloadManager.DownloadType.FILE, 5,
                "https://127.0.0.1:18443/api/securemessageattachment?msgId=5", "notes.txt", iv, secret);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // the system downloads the encrypted file where it was asked to
        DownloadManager.Request request = shadowDm.getRequest(id);
        // Writes the ciphertext where the app asked the system to save the download, which the
        // custom cursor later reports back.
        try (FileOutputStream out = new FileOutputStream(shadowOf(request).getDestination().getPath())) {
            assertTrue(MessageCrypto.encryptStream(secret, iv, new ByteArrayInputStream("my notes".getBytes()), out));
        }
        // Marks the request successful, then broadcasts completion, which is the order the system
        // uses.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        // The completed-downloads count rises once the app registers the decrypted file with
        // DownloadManager.
        AppHarness.waitUntil(() -> shadowDm.getCompletedDownloadsCount() == 1);
        // The public Downloads copy holds the plaintext, so decryption used the same key and IV.
        assertEquals("my notes", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        AppHarness.waitUntil(() -> AppHarness.toast().equals(app.getString(R.string.download_complete, "notes.txt")));

        // Clicking the download notification opens the system's downloads view.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHarness.idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
