/*
 * Drives the app's conversation screens end to end under Robolectric, with the device signed in as
 * alice while bob and carol act only through RestClient calls against StandInServer. Each test
 * sets up server state through RestClient, opens screens through AppHarness, acts on views,
 * dialogs and menus, then checks both what the list rows show and what the server returns to the
 * other user. The helpers read rows straight from the conversation ListView's adapter, pick
 * context-menu items by message text, and run MessageSenderService by hand, because Robolectric
 * only records service starts. setUp must run first, since it starts the server, registers all
 * three users and signs alice in; tearDown undoes the process-wide login, contacts and cache so
 * tests stay independent.
 */
package com.pritatra.securemessage.jobs;

import static com.pritatra.securemessage.AppHarness.home;
import static com.pritatra.securemessage.AppHarness.idle;
import static com.pritatra.securemessage.AppHarness.open;
import static com.pritatra.securemessage.AppHarness.toast;
import static com.pritatra.securemessage.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.pritatra.securemessage.AppHarness;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.cache.CacheManager;
import com.pritatra.securemessage.conversation.ConversationActivity;
import com.pritatra.securemessage.conversation.ConversationFragment;
import com.pritatra.securemessage.conversation.GroupConversationActivity;
import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.messages.NewMessageActivity;
import com.pritatra.securemessage.messages.NewMessageGroupActivity;
import com.pritatra.securemessage.objects.Contact;
import com.pritatra.securemessage.objects.ConversationHeaders;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.MessageGroup;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.service.MessageSenderService;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.RecordAudioActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Conversation jobs (issue 8): this phone is alice; bob and carol are other phones played through RestClient. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationJobsTest {

    private final RestClient rest = RestClient.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * What AppHarness.login returns for bob; page() and the RestClient calls take it as their
     * first argument to act as bob.
     */
    private String bob;
    private String carol;

    @Before
    public void setUp() throws Exception {
        // The server comes up before anything else, because registering and logging in below go
        // through it.
        StandInServer.start();
        // Granted up front so screens opened later find them already granted; RECORD_AUDIO is left
        // out here and granted only in the voice-note step.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // All three users exist before any login, so friend and group calls can name any of them.
        for (String name : new String[]{"alice", "bob", "carol"}) {
            AppHarness.register(name);
        }
        bob = AppHarness.login("bob");
        carol = AppHarness.login("carol");
        // Alice signs in last and through the app, so the app's session is hers; bob and carol
        // only log in to get values for RestClient calls.
        AppHarness.signIn("alice");
    }

    @After
    public void tearDown() {
        // Logout comes first, then contacts and the cache are cleared, and the server stops last.
        MyApp.logout();
        MyApp.setContacts(null, null);
        // The cache is a process-wide singleton, so without this reset thumbnails and uploaded
        // bytes from one test would still be there in the next.
        CacheManager.getInstance().reset();   // process-wide, as a new process would start
        StandInServer.stop();
    }

    /** A 1:1 conversation as MessagesActivity opens it from a header, once its newest page is shown. */
    private ConversationActivity chat(String friend) {
        // Opened with the same extras MessagesActivity puts on the intent, using the friend's
        // username as the display name too.
        ConversationActivity chat = open(ConversationActivity.class, new Intent(app, ConversationActivity.class)
                .putExtra(ConversationActivity.USERNAME_EXTRA, friend)
                .putExtra(ConversationActivity.DISPLAY_NAME_EXTRA, friend));
        // Returns only once the fragment's conversation reports itself initialized, so callers can
        // read rows straight away.
        waitUntil(() -> fragment(chat).getConversation().isInitialized());
        return chat;
    }

    private static ConversationFragment fragment(FragmentActivity screen) {
        // Looked up by tag; if the screen has no such fragment this returns null and the caller's
        // next call throws.
        return (ConversationFragment) screen.getSupportFragmentManager().findFragmentByTag(ConversationFragment.TAG);
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.conversation_list);
    }

    /** The row the list shows at a position. */
    private static View row(Activity screen, int position) {
        ListView list = list(screen);
        // Passing no convertView makes the adapter build the row from its current data, so reading
        // it does not depend on what the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of each message row, top to bottom. */
    private static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list(screen).getAdapter().getCount(); i++) {
            TextView text = (TextView) row(screen, i).findViewById(R.id.message_text);
            // Rows without a message text view, such as the load-more row, are skipped, so an
            // index into this list can be one less than the adapter position.
            if (text != null) {
                texts.add(String.valueOf(text.getText()));
            }
        }
        return texts;
    }

    /** The date/status line of the row showing this text. */
    private static String info(Activity screen, String text) {
        for (int i = 0; i < list(screen).getAdapter().getCount(); i++) {
            View row = row(screen, i);
            TextView body = (TextView) row.findViewById(R.id.message_text);
            // The first row whose text matches wins; when no row matches the method returns null.
            if (body != null && text.equals(String.valueOf(body.getText()))) {
                return ((TextView) row.findViewById(R.id.message_info)).getText().toString();
            }
        }
        return null;
    }

    private static int position(Activity screen, String text) {
        // Turns an index in texts() into an adapter position: when item 0 is not a message it is
        // the load-more row, so one is added. In pageBack, with 21 items, "m6" is at index 0 of
        // texts() and at adapter position 1. A text not shown gives -1 plus that offset.
        return texts(screen).indexOf(text) + (list(screen).getAdapter().getItem(0) instanceof Message2 ? 0 : 1);
    }

    /** Long-presses the row showing this text and picks a context-menu item; false when it is hidden. */
    private static boolean contextItem(FragmentActivity screen, String text, int itemId) {
        int position = position(screen, text);
        // The context menu is built by hand and filled by the fragment itself, with the position
        // used as both position and id in the menu info.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        fragment(screen).onCreateContextMenu(menu, list(screen),
                new AdapterView.AdapterContextMenuInfo(row(screen, position), position, position));
        MenuItem item = menu.findItem(itemId);
        // Hidden items return false instead of being selected, so a test can assert whether an
        // action is offered for a message.
        if (!item.isVisible()) {
            return false;
        }
        // Selection goes through the activity as a context-menu feature so it reaches the
        // fragment's handler; idle() then runs the work the handler posted.
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        idle();
        return true;
    }

    /** Types a message and presses send; the started MessageSenderService runs as the system runs it. */
    private static void type(FragmentActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.conversation_text)).setText(text);
        // The click only starts MessageSenderService; runSender runs it and waits for the result.
        screen.findViewById(R.id.conversation_send).performClick();
        runSender(screen);
    }

    private static void runSender(FragmentActivity screen) {
        List<Intent> sends = new ArrayList<>();
        waitUntil(() -> {
            Intent service;
            // Drains every queued service start; starts of other services are consumed and
            // dropped.
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (MessageSenderService.class.getName().equals(service.getComponent().getClassName())) {
                    sends.add(service);
                }
            }
            // Keeps polling until at least one start of the sender has been seen.
            return !sends.isEmpty();
        });
        for (Intent service : sends) {
            // Each recorded intent runs in a fresh service instance, created and then given one
            // start command.
            Robolectric.buildService(MessageSenderService.class, service).create().startCommand(0, 1);
        }
        // Finished when no message in the conversation is still PENDING, so each send has ended
        // either sent or failed before the caller checks rows.
        waitUntil(() -> fragment(screen).getConversation().getItems().stream()
                .noneMatch(item -> item instanceof Message2 && ((Message2) item).status == Message2.Status.PENDING));
    }

    private static String status(int resource) {
        return RuntimeEnvironment.getApplication().getString(resource);
    }

    private static void confirm() {
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<Message2> page(String token, String friend) {
        // Reads the server's view of a conversation as the given user, up to 50 messages, oldest
        // first as the tests index them.
        return rest.getMessages(token, friend, 50).getPayload().messages;
    }

    private static List<String> textsOf(List<Message2> messages) {
        List<String> texts = new ArrayList<>();
        for (Message2 m : messages) {
            texts.add(m.text);
        }
        return texts;
    }

    private File file(String name, byte[] data) throws Exception {
        // Written into the app's external cache directory; a file of the same name is overwritten.
        File file = new File(app.getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    // ------------------------------------------------------------------ jobs

    /** Home → NewMessageActivity: a contact not yet a friend is saved through FriendSaveFragment, then the conversation opens. */
    @Test
    public void startConversation() {
        // Only carol adds alice here, so bob starts as a contact who is not yet a friend.
        rest.addFriend(carol, "alice", "Alice");
        Contact contact = new Contact();
        contact.displayName = "Bob B";
        contact.lookupKey = "bob";
        // The single device contact has lookupKey "bob", which is how picking it leads to the user
        // bob.
        MyApp.setContacts(Collections.singletonList(contact), null);
        MessagesActivity home = home();
        // Cleared so the later getNextStartedActivity returns the conversation that the pick
        // result starts, not an earlier start.
        shadowOf(home).clearNextStartedActivities();

        // With no conversations yet, the empty view is what starts the recipient picker.
        home.findViewById(R.id.message_list_empty).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(31, pick.requestCode);
        NewMessageActivity picker = open(NewMessageActivity.class, pick.intent);
        ListView recipients = (ListView) picker.findViewById(R.id.new_message_list);
        // bobRow stays -1 if no row shows "Bob B".
        int bobRow = -1;
        for (int i = 0; i < recipients.getAdapter().getCount(); i++) {
            View row = recipients.getAdapter().getView(i, null, recipients);
            if ("Bob B".equals(((TextView) row.findViewById(R.id.list_recipient_username)).getText().toString())) {
                bobRow = i;
            }
        }
        recipients.performItemClick(null, bobRow, bobRow);
        waitUntil(picker::isFinishing);
        // Saving the friend reaches the server: alice now appears in bob's friend list.
        assertTrue(rest.getFriends(bob).getPayload().friends.stream().anyMatch(f -> f.username.equals("alice")));

        // The picker's result is handed back to the home screen, which then starts the
        // conversation.
        shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ConversationActivity chat = open(ConversationActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals("bob", chat.friendUsername);
        assertEquals("Bob B", chat.getTitle().toString());
    }

    /** Both ways: bob's message is shown and acknowledged as read (no receipt, as alice's setting says); alice's goes out, then read and failed states show. */
    @Test
    public void sendAndReadText() {
        rest.addFriend(bob, "alice", "Alice");
        rest.sendMessage(bob, "alice", "hi alice", 0);
        home();
        // Set once home() has a session and before the conversation opens, so opening it marks
        // bob's message read without a receipt.
        MyApp.getSession().settings.readReceipts = false;   // alice's privacy setting (set on the settings screen)
        ConversationActivity chat = chat("bob");
        assertEquals(Arrays.asList("hi alice"), texts(chat));
        // Waits on the server, where bob's first message gets a readAt once alice has it on
        // screen.
        waitUntil(() -> page(bob, "alice").get(0).readAt != null);
        // read on the server, but no read receipt is pushed to bob
        assertTrue(StandInServer.takePushes("push-bob").stream().noneMatch(push -> "7".equals(push.get("type"))));

        type(chat, "hello bob");
        assertTrue(info(chat, "hello bob").endsWith(status(R.string.message_status_sent)));
        // Index 1 because bob's "hi alice" is the older message at index 0.
        Message2 sent = page(bob, "alice").get(1);
        assertEquals("hello bob", sent.text);

        // bob reads it and asks for a receipt: the push marks it read on alice's screen
        rest.acknowledgeMessagesRead(bob, "alice", Collections.singletonList(sent.serverId), true);
        // deliverPushes returns how many pushes it delivered; at least one must reach alice for
        // the row to change.
        assertTrue(AppHarness.deliverPushes() > 0);
        assertTrue(info(chat, "hello bob").endsWith(status(R.string.message_status_read)));

        // bob blocks alice: the send fails, shows so, and offers a retry
        rest.addToBlacklist(bob, "alice");
        // After bob blocks alice the same send path ends failed, and retry is then a visible
        // context item.
        type(chat, "still there?");
        assertTrue(info(chat, "still there?").endsWith(status(R.string.message_status_failed)));
        assertTrue(contextItem(chat, "still there?", R.id.action_message_retry));
    }

    /** The load-more row pages back through older messages. */
    @Test
    public void pageBack() {
        rest.addFriend(bob, "alice", "Alice");
        for (int i = 1; i <= 25; i++) {
            rest.sendMessage(bob, "alice", "m" + i, 0);
        }
        home();
        ConversationActivity chat = chat("bob");
        // 25 messages on the server but 21 rows: the newest 20 messages, "m6" to "m25", plus the
        // load-more row at position 0.
        assertEquals(21, list(chat).getAdapter().getCount());
        assertEquals("m6", texts(chat).get(0));

        // Row 0 is the load-more row; clicking it fetches the older messages.
        row(chat, 0).performClick();
        waitUntil(() -> texts(chat).size() == 25);
        assertEquals("m1", texts(chat).get(0));
        // 25 rows for 25 messages: with everything loaded the load-more row is gone.
        assertEquals(25, list(chat).getAdapter().getCount());
    }

    /** An image (scaled to the image-size setting) and a voice note go out; a file bob sent is saved to Downloads. */
    @Test
    public void attachmentsAndVoiceNotes() throws Exception {
        rest.addFriend(bob, "alice", "Alice");
        // A 3000 by 2000 bitmap, so that the check below shows the longest side scaled down to the
        // image-size limit.
        Bitmap big = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        File photo = new File(app.getExternalCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            big.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Bob's file is sent before alice's attachments, so it is index 0 on the server page.
        rest.sendMultipartMessage(bob, "alice", "see file", Uri.fromFile(file("notes.txt", "notes".getBytes())), "notes.txt", 0);
        home();
        ConversationActivity chat = chat("bob");
        // each read of the picked image is closed after it
        List<FileInputStream> reads = new CopyOnWriteArrayList<>();
        // Each stream the app opens for the photo is recorded, so the test can later check every
        // one of them was closed.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.fromFile(photo), () -> {
            try {
                FileInputStream in = new FileInputStream(photo);
                reads.add(in);
                return in;
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });

        // an image: picked, scaled and sent
        chat.findViewById(R.id.conversation_attach).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picked photo comes back to the conversation as the activity result, which queues the
        // send.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        runSender(chat);
        // Index 1: after bob's "see file" and before the voice note.
        Message2 image = page(bob, "alice").get(1);
        assertEquals("photo.jpg", image.fileName);
        // the sender keeps the uploaded bytes in the cache just after the server took them
        waitUntil(() -> CacheManager.getInstance().getDataCache().get(image.getAttachmentUrl()) != null);
        // The data cache is keyed by the attachment URL, and its entry holds the bytes that were
        // uploaded.
        byte[] uploaded = CacheManager.getInstance().getDataCache().get(image.getAttachmentUrl()).data;
        Bitmap scaled = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertTrue(Math.max(scaled.getWidth(), scaled.getHeight()) <= MyApp.getImageMaxPixels());

        // its row shows the file name (no caption) and the thumbnail, loaded from the server
        Bitmap[] shown = new Bitmap[1];
        // The thumbnail is kept in shown[0] so it can be checked after the cache drops it.
        waitUntil(() -> {
            Drawable thumbnail = ((ImageView) row(chat, position(chat, "photo.jpg")).findViewById(R.id.message_image)).getDrawable();
            return thumbnail instanceof BitmapDrawable && (shown[0] = ((BitmapDrawable) thumbnail).getBitmap()) != null;
        });
        // the memory cache running over its budget drops the thumbnail; the row still showing it can draw it
        CacheManager.getInstance().getBitmapCache().trimToSize(0);
        assertFalse(shown[0].isRecycled());
        assertFalse(reads.isEmpty());
        // Every recorded stream must be closed; a closed FileInputStream reports its channel as
        // not open.
        assertTrue(reads.stream().noneMatch(in -> in.getChannel().isOpen()));

        // a voice note: RecordAudioActivity records (the microphone's bytes written by the test) and returns the file
        chat.findViewById(R.id.conversation_record).performClick();
        ShadowActivity.IntentForResult record = shadowOf(chat).getNextStartedActivityForResult();
        // Granted only now, after the record button was pressed and before the recorder screen
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordAudioActivity recorder = open(RecordAudioActivity.class, record.intent);
        recorder.findViewById(R.id.btnRecord).performClick();
        recorder.findViewById(R.id.btnStop).performClick();
        assertTrue(recorder.isFinishing());
        // After stop, the recorder held in the activity's "recorder" field must be released; it is
        // reached by reflection.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED,
                shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "recorder")).getState());
        String note = shadowOf(recorder).getResultIntent().getStringExtra(RecordAudioActivity.EXTRA_FILENAME);
        try (FileOutputStream out = new FileOutputStream(note)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
        }
        // The recorder's result, carrying the file path, goes back to the conversation, which
        // queues the voice note.
        shadowOf(chat).receiveResult(record.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        runSender(chat);
        // Index 2: the third message after "see file" and the photo.
        assertTrue(page(bob, "alice").get(2).fileName.endsWith(".3gp"));

        // bob's file: saved through AttachmentDownloadFragment and FileDownloadManager
        assertTrue(contextItem(chat, "see file", R.id.action_message_save));
        DownloadManager manager = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        // Saving bob's file must enqueue exactly one request with DownloadManager.
        waitUntil(() -> shadowOf(manager).getRequestCount() == 1);
        Cursor cursor = manager.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        // The request's URI ends with the attachment endpoint for bob's message, index 0 on the
        // page.
        assertTrue(shadowOf(request).getUri().toString().endsWith("/api/messageattachment?msgId=" + page(bob, "alice").get(0).serverId));
        waitUntil(() -> app.getString(R.string.download_started, "notes.txt").equals(toast()));   // shown after the enqueue, from the download thread
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marking the request successful and broadcasting completion with its id is what makes the
        // app show the completion toast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        // (Robolectric's DownloadManager names no local file; the app toasts whatever name it reports)
        assertTrue(toast().startsWith(app.getString(R.string.download_complete, "")));
    }

    /** Delete and destroy a message and a conversation, from the screen and from the home list; the time limit set on the screen. */
    @Test
    public void deleteDestroyAndTimeLimit() throws Exception {
        rest.addFriend(bob, "alice", "Alice");
        rest.sendMessage(bob, "alice", "one", 0);
        rest.sendMessage(bob, "alice", "two", 0);
        home();
        ConversationActivity chat = chat("bob");

        // time limit: picked from the menu, carried by the next message; a non-image cannot carry one
        shadowOf(chat).clickMenuItem(R.id.conversation_ttl_menu);
        // The second choice in the time-limit dialog; the next message is expected to carry a ttl
        // of 10.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        type(chat, "brief");
        // Index 2, after bob's "one" and "two".
        assertEquals(10, page(bob, "alice").get(2).ttl);
        chat.findViewById(R.id.conversation_attach).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("notes.txt", "notes".getBytes()))));
        waitUntil(() -> status(R.string.conversation_ttl_not_supported).equals(toast()));

        // delete "one" for me, destroy "two" for both
        assertTrue(contextItem(chat, "one", R.id.action_message_delete));
        confirm();
        waitUntil(() -> !texts(chat).contains("one"));
        // Alice's token is MyApp.getUserKey(); after a delete her server view lacks "one" while
        // bob's still has it.
        assertEquals(Arrays.asList("two", "brief"), textsOf(page(MyApp.getUserKey(), "bob")));
        assertTrue(contextItem(chat, "two", R.id.action_message_destroy));
        confirm();
        waitUntil(() -> !texts(chat).contains("two"));
        // A destroy removes "two" for bob as well, while "one", deleted only for alice, stays on
        // bob's side.
        assertEquals(Arrays.asList("one", "brief"), textsOf(page(bob, "alice")));

        // destroy the conversation from the screen: gone for bob too
        shadowOf(chat).clickMenuItem(R.id.conversation_destroy_menu);
        confirm();
        // Destroying the whole conversation empties bob's side on the server.
        waitUntil(() -> page(bob, "alice").isEmpty());

        // delete a conversation from the home list: gone for alice only
        rest.sendMessage(bob, "alice", "three", 0);
        MessagesActivity home = home();
        ListView headers = (ListView) home.findViewById(R.id.message_list);
        waitUntil(() -> lastMessage(headers).contains("three"));
        ContextMenuBuilder menu = new ContextMenuBuilder(home);
        // The menu info is set on the builder and names position 0, the top header, which is the
        // conversation with bob.
        menu.setCurrentMenuInfo(new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        home.onCreateContextMenu(menu, headers, null);
        home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(R.id.messages_item_delete_menu));
        confirm();
        waitUntil(() -> !lastMessage(headers).contains("three"));
        // Deleting from the home list clears alice's side only; bob still has "three".
        assertTrue(page(MyApp.getUserKey(), "bob").isEmpty());
        assertEquals(Arrays.asList("three"), textsOf(page(bob, "alice")));
    }

    private static String lastMessage(ListView headers) {
        // Reads the last-message line of the top header row.
        View row = headers.getAdapter().getView(0, null, headers);
        return ((TextView) row.findViewById(R.id.list_message_last_msg)).getText().toString();
    }

    /** Home → NewMessageGroupActivity → CreateGroupFragment → GroupConversationActivity; group messages go and come. */
    @Test
    public void groupMessages() {
        rest.addFriend(bob, "alice", "Alice");
        rest.addFriend(carol, "alice", "Alice");
        MessagesActivity home = home();
        shadowOf(home).clearNextStartedActivities();

        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.action_new_msg_group, 0);
        ShadowActivity.IntentForResult create = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(32, create.requestCode);
        NewMessageGroupActivity form = open(NewMessageGroupActivity.class, create.intent);
        ((EditText) form.findViewById(R.id.group_name)).setText("Team");
        ListView people = (ListView) form.findViewById(R.id.recipient_list);
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            // Every friend offered, bob and carol, is checked as a member.
            people.setItemChecked(i, true);
        }
        form.findViewById(R.id.create_group_btn).performClick();
        waitUntil(form::isFinishing);
        shadowOf(home).receiveResult(create.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        GroupConversationActivity group = open(GroupConversationActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals("Team", group.getTitle().toString());

        type(group, "hi team");
        // Checked on the server as carol, a member who did not send it.
        waitUntil(() -> textsOf(rest.getGroupMessages(carol, group.groupId, 20).getPayload().messages).contains("hi team"));
        rest.sendGroupMessage(carol, group.groupId, "hi from carol");
        // Carol's message reaches alice's open group screen through the delivered push.
        AppHarness.deliverPushes();
        waitUntil(() -> texts(group).contains("hi from carol"));

        // turning the phone while a group is made: the old screen's progress dialog goes with it
        CountDownLatch busy = AppHarness.holdTasks();   // a slow task ahead: the group's task waits behind it
        ActivityController<NewMessageGroupActivity> turned = Robolectric.buildActivity(NewMessageGroupActivity.class, create.intent).setup();
        ((EditText) turned.get().findViewById(R.id.group_name)).setText("Crew");
        ((ListView) turned.get().findViewById(R.id.recipient_list)).setItemChecked(0, true);
        turned.get().findViewById(R.id.create_group_btn).performClick();
        idle();
        Dialog creating = ShadowDialog.getLatestDialog();
        assertTrue(creating.isShowing());
        // Recreating the activity stands for turning the phone; the dialog from the old instance
        // must not still be showing.
        turned.recreate();
        assertFalse(creating.isShowing());
        // Releasing the held tasks lets the creation finish, and the recreated screen then
        // finishes.
        busy.countDown();
        waitUntil(turned.get()::isFinishing);
    }

    /** In a group: add a participant, rename, destroy the group conversation, leave. */
    @Test
    public void groupActions() {
        rest.addFriend(bob, "alice", "Alice");
        rest.addFriend(carol, "alice", "Alice");
        // Bob creates the group with alice; carol is not in it.
        MessageGroup team = rest.createMessageGroup(bob, "Team", Arrays.asList("alice")).getPayload().group;
        rest.sendGroupMessage(bob, team.id, "welcome");
        home();
        GroupConversationActivity group = open(GroupConversationActivity.class, new Intent(app, GroupConversationActivity.class)
                .putExtra(GroupConversationActivity.GROUP_ID_EXTRA, team.id)
                .putExtra(GroupConversationActivity.GROUP_NAME_EXTRA, "Team"));
        waitUntil(() -> texts(group).contains("welcome"));

        shadowOf(group).clickMenuItem(R.id.group_add_participant_menu);
        idle();
        ListView friends = (ListView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.add_participant);
        // Alice has two friends and bob is already in the group, so only one row, carol's, is
        // expected.
        assertEquals(1, friends.getAdapter().getCount());
        friends.performItemClick(null, 0, 0);
        confirm();
        // Three participants on the server: bob, alice and carol.
        waitUntil(() -> rest.getGroup(bob, team.id).getPayload().participants.size() == 3);
        waitUntil(() -> texts(group).contains("You added carol"));
        // The system row for the addition shows no sent status.
        assertEquals(-1, info(group, "You added carol").indexOf(status(R.string.message_status_sent)));

        shadowOf(group).clickMenuItem(R.id.group_rename_menu);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Crew");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Crew".equals(group.getTitle().toString()));
        assertEquals("Crew", rest.getGroup(bob, team.id).getPayload().name);

        shadowOf(group).clickMenuItem(R.id.group_destroy_menu);
        confirm();
        waitUntil(() -> !texts(group).contains("welcome"));
        // Destroying the group conversation removes the message on the server as well, as bob sees
        // it.
        assertFalse(textsOf(rest.getGroupMessages(bob, team.id, 20).getPayload().messages).contains("welcome"));

        shadowOf(group).clickMenuItem(R.id.group_leave_menu);
        confirm();
        waitUntil(group::isFinishing);
        // Back to two participants once alice has left.
        assertEquals(2, rest.getGroup(bob, team.id).getPayload().participants.size());
    }

    /** After a restart (fresh friend data), a conversation and a group load from their stored files, even with the server gone. */
    @Test
    public void reopenFromStoredFiles() {
        rest.addFriend(bob, "alice", "Alice");
        rest.sendMessage(bob, "alice", "kept", 0);
        MessageGroup team = rest.createMessageGroup(bob, "Team", Arrays.asList("alice")).getPayload().group;
        rest.sendGroupMessage(bob, team.id, "kept in group");
        home();
        Intent groupIntent = new Intent(app, GroupConversationActivity.class)
                .putExtra(GroupConversationActivity.GROUP_ID_EXTRA, team.id)
                .putExtra(GroupConversationActivity.GROUP_NAME_EXTRA, "Team");
        ConversationActivity chat = chat("bob");
        GroupConversationActivity group = open(GroupConversationActivity.class, groupIntent);
        waitUntil(() -> texts(group).contains("kept in group"));
        // Finishing both screens is what leads to their conversations being written to stored
        // files.
        chat.finish();
        group.finish();
        // the files are written on the app's executor
        waitUntil(() -> FileUtils.getSrcFile(app, "alice", "bob").exists() && FileUtils.getGroupSrcFile(app, "alice", team.id).exists());
        // bob's conversation and the group whose last message he sent keep a header each
        waitUntil(() -> FileUtils.getSrhFile(app, "alice").exists());
        // One header for bob's conversation and one for the group.
        assertEquals(2, ConversationHeaders.load(app, "alice").headers.size());

        // Logging out and signing in again gives fresh friend data, as after a restart.
        MyApp.logout();
        AppHarness.signIn("alice");
        home();
        // With the server stopped, what is shown next can only come from the stored files.
        StandInServer.stop();
        ConversationActivity again = chat("bob");
        assertEquals(Arrays.asList("kept"), texts(again));
        GroupConversationActivity groupAgain = open(GroupConversationActivity.class, groupIntent);
        waitUntil(() -> fragment(groupAgain).getConversation().isInitialized());
        assertTrue(texts(groupAgain).contains("kept in group"));
    }
}
