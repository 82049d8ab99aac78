package com.pritatra.securemessage.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import com.pritatra.securemessage.AppHarness;
import com.pritatra.securemessage.LoginActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.conversation.ConversationActivity;
import com.pritatra.securemessage.dialog.FriendRequestDialog;
import com.pritatra.securemessage.fcm.GcmHelper;
import com.pritatra.securemessage.fcm.SrmFcmListenerService;
import com.pritatra.securemessage.friends.FriendsActivity;
import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationManager;
import com.pritatra.securemessage.objects.Invitation;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.PublicKeys;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.util.MessageCrypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Pushes the stand-in server keeps for this phone (signed in as alice), handed to SrmFcmListenerService. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final RestClient rest = RestClient.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * bob's login token, taken in setUp and used for every call made as bob.
     */
    private String bob;
    /**
     * The home screen opened in setUp; the invitation check looks up its dialog fragment here.
     */
    private MessagesActivity home;

    @Before
    public void setUp() throws Exception {
        // alice signs in last, after bob's token is taken, so the app's own session is hers.
        StandInServer.start();
        AppHarness.register("alice");
        AppHarness.register("bob");
        bob = AppHarness.login("bob");
        AppHarness.signIn("alice");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The home screen is open and idle before any test delivers pushes, so its adapter and
        // fragment manager are live.
        home = AppHarness.open(MessagesActivity.class, new Intent(app, MessagesActivity.class));
        AppHarness.idle();
    }

    @After
    public void tearDown() {
        // Unlike the friends tests, teardown does not wait for background executors.
        AppHarness.closeScreens();
        MyApp.logout();
        StandInServer.stop();
    }

    /** The notification on the SRMSNGR channel says text and opens screen; it is then cleared. */
    private void assertNotified(String text, Class<?> screen) {
        // Always reads notification id 1. cancelAll at the end means the next call sees only a
        // notification posted after this one. Example: two unread messages give the plural text
        // formatted with 2.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull("no notification for: " + text, n);
        assertEquals("SRMSNGR", n.getChannelId());
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent must target the given screen class, compared by its
        // name.
        assertEquals(screen.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        nm.cancelAll();
    }

    /** The pushes the server keeps for bob's phone, waiting for the app's background acknowledgement. */
    private static List<JSONObject> bobsPushes(int count) throws Exception {
        // The non-short-circuit | makes the size check run after every addAll. The wait ends as
        // soon as a poll takes any push or the running total reaches count, so taken can hold
        // fewer than count.
        List<Map<String, String>> taken = new ArrayList<>();
        AppHarness.waitUntil(() -> taken.addAll(StandInServer.takePushes("push-bob")) | taken.size() >= count);
        List<JSONObject> payloads = new ArrayList<>();
        for (Map<String, String> push : taken) {
            // Each payload is decrypted with AesCipher and parsed as JSON; the push's type is
            // added under push_type so callers can check both together.
            payloads.add(new JSONObject(com.pritatra.securemessage.util.AesCipher.decrypt(push.get("payload")))
                    .put("push_type", push.get("type")));
        }
        return payloads;
    }

    @Test
    public void friendPushesUpdateTheFriendListAndNotify() throws Exception {
        ConversationManager data = MyApp.getFriendData();
        rest.addFriend(bob, "alice", null);
        // A friend push changes the data, shows a toast and posts a notification that opens the
        // friends screen.
        assertEquals(1, AppHarness.deliverPushes());
        assertTrue(data.hasFriend("bob"));
        assertEquals(app.getString(R.string.notification_new_friend, "bob"), AppHarness.toast());
        assertNotified(app.getString(R.string.notification_new_friend, "bob"), FriendsActivity.class);

        rest.deleteFriend(bob, "alice");
        AppHarness.deliverPushes();
        assertFalse(data.hasFriend("bob"));
        assertEquals(app.getString(R.string.no_longer_a_friend, "bob"), AppHarness.toast());

        // The key is only ever compared, both in the friend data and as the dialog fragment tag
        // suffix through its hashCode.
        String key = Invitation.createKey("alice", "Alice");
        rest.addInvitation(bob, key, null, null, "alice", "Alice", "bob");
        AppHarness.deliverPushes();
        assertTrue(data.hasSentRequest(key));
        // The invitation dialog is attached to the open home screen under the tag PREFIX + "." +
        // key.hashCode().
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(FriendRequestDialog.PREFIX + "." + key.hashCode()));
        assertNotified(app.getString(R.string.notification_new_invitation, "bob"), FriendsActivity.class);

        rest.revokeInvitation(bob, key);
        AppHarness.deliverPushes();
        assertFalse(data.hasSentRequest(key));

        // Befriending and then blacklisting yields two pushes, and after both are applied bob is
        // not a friend.
        rest.addFriend(bob, "alice", null);
        rest.addToBlacklist(bob, "alice");
        assertEquals(2, AppHarness.deliverPushes());
        assertFalse(data.hasFriend("bob"));
    }

    @Test
    public void messagePushesAreStoredNotifiedAndAcknowledged() throws Exception {
        // A plain message is stored under its server id, counted as unread, listed on the home
        // screen and notified.
        int id = rest.sendMessage(bob, "alice", "hello alice", 0).getPayload().serverId;
        AppHarness.deliverPushes();
        Conversation convo = MyApp.getFriendData().getOrCreateConversation("bob");
        assertEquals("hello alice", convo.findMessageByServerId(id).text);
        assertEquals(1, MyApp.getFriendData().findUnsecuredHeader("bob").unreadMsgs);
        assertEquals(1, home.getMessagesAdapter().getCount());
        assertNotified(app.getString(R.string.notification_new_msg_text), MessagesActivity.class);
        // the app tells the server it got the message; bob's phone hears it was delivered
        JSONObject receipt = bobsPushes(1).get(0);
        // The receipt bob's phone gets has push type "7" and lists the message's server id.
        assertEquals("7", receipt.getString("push_type"));
        assertEquals(id, receipt.getJSONArray("ids").getInt(0));
        // The sender side sees DELIVERED only after the acknowledgement, so this is polled rather
        // than checked at once.
        AppHarness.waitUntil(() -> convo.findMessageByServerId(id).status == Message2.Status.DELIVERED);

        // a secure message goes to the secure conversation
        int secureId = rest.sendSecureMessage(bob, "alice", "c2VjcmV0", 1, 1, "aXY=", 0).getPayload().serverId;
        // The secure message lands in the secure conversation; together with the first one the
        // unread total becomes 2, which switches the notification to the plural text.
        AppHarness.deliverPushes();
        assertNotNull(MyApp.getFriendData().getOrCreateSecureConversation("bob").findMessageByServerId(secureId));
        assertEquals(2, MyApp.getFriendData().getUnreadCount());
        assertNotified(app.getString(R.string.notification_new_msg_text_plural, 2), MessagesActivity.class);

        // with bob's plain conversation on screen, his next message shows there at once and is acknowledged as read
        ConversationActivity screen = AppHarness.open(ConversationActivity.class, new Intent(app, ConversationActivity.class)
                .putExtra(ConversationActivity.USERNAME_EXTRA, "bob"));
        int seen = rest.sendMessage(bob, "alice", "Message while you look", 0).getPayload().serverId;
        AppHarness.deliverPushes();
        ListView list = screen.findViewById(R.id.conversation_list);
        // Builds the last row of the conversation list to read the message that just arrived.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("Message while you look", ((TextView) row.findViewById(R.id.message_text)).getText().toString());
        // With the conversation on screen, the message reaches READ, not only DELIVERED.
        AppHarness.waitUntil(() -> convo.findMessageByServerId(seen).status == Message2.Status.READ);
    }

    /** Alice sends "hi bob" from the plain conversation screen; returns the conversation once it went out. */
    private Conversation sendFromConversationScreen() throws Exception {
        // bob befriends alice first, and the push is delivered, before the conversation screen
        // opens.
        rest.addFriend(bob, "alice", null);
        AppHarness.deliverPushes();
        ConversationActivity screen = AppHarness.open(ConversationActivity.class, new Intent(app, ConversationActivity.class)
                .putExtra(ConversationActivity.USERNAME_EXTRA, "bob"));
        AppHarness.idle();
        ((EditText) screen.findViewById(R.id.conversation_text)).setText("hi bob");
        screen.findViewById(R.id.conversation_send).performClick();
        // runStartedServices is called after the send click; the wait then holds until the last
        // message has a server id above 0, the point at which the send counts as gone out.
        AppHarness.runStartedServices();
        Conversation convo = MyApp.getFriendData().getOrCreateConversation("bob");
        AppHarness.waitUntil(() -> convo.getLastMessage() != null && convo.getLastMessage().serverId > 0);
        return convo;
    }

    @Test
    public void receiptPushesMarkSentMessages() throws Exception {
        Conversation convo = sendFromConversationScreen();
        Message2 sent = convo.getLastMessage();
        rest.acknowledgeMessagesReceived(bob, "alice", Arrays.asList(sent.serverId));
        AppHarness.deliverPushes();
        // The receipt pushes update the same Message2 object read before them: DELIVERED after the
        // received acknowledgement, READ after the read one.
        assertEquals(Message2.Status.DELIVERED, sent.status);
        rest.acknowledgeMessagesRead(bob, "alice", Arrays.asList(sent.serverId), true);
        AppHarness.deliverPushes();
        assertEquals(Message2.Status.READ, sent.status);
    }

    @Test
    public void deletionPushesRemoveMessagesAndConversations() throws Exception {
        Conversation convo = sendFromConversationScreen();
        int first = convo.getLastMessage().serverId;
        int second = rest.sendMessage(bob, "alice", "and hi alice", 0).getPayload().serverId;
        // Only the first message is deleted here; the second is left to go with the whole
        // conversation.
        rest.deleteJointMessage(bob, first);
        AppHarness.deliverPushes();
        assertNull(convo.findMessageByServerId(first));

        rest.deleteJointConversation(bob, "alice");
        AppHarness.deliverPushes();
        // Looks the conversation up again instead of reusing convo before checking that the second
        // message is gone.
        assertNull(MyApp.getFriendData().getOrCreateConversation("bob").findMessageByServerId(second));
        assertNotified(app.getString(R.string.notification_convo_deleted, "bob"), FriendsActivity.class);
    }

    @Test
    public void groupPushesKeepTheGroupAndItsMessages() throws Exception {
        AppHarness.register("carol");
        String carol = AppHarness.login("carol");
        // bob creates the group with alice only; carol joins later so her leaving can be checked.
        int groupId = rest.createMessageGroup(bob, "Trip", Arrays.asList("alice")).getPayload().group.id;
        AppHarness.deliverPushes();
        ConversationManager data = MyApp.getFriendData();
        assertEquals("Trip", data.getGroup(groupId).name);
        assertNotified(app.getString(R.string.group_created_notification, "Trip"), MessagesActivity.class);

        rest.updateGroupName(bob, groupId, "Holiday");
        rest.addGroupParticipants(bob, groupId, Arrays.asList("carol"));
        // The rename and the added participant arrive as two pushes; afterwards the group has the
        // new name and three members.
        assertEquals(2, AppHarness.deliverPushes());
        assertEquals("Holiday", data.getGroup(groupId).name);
        assertEquals(3, data.getGroup(groupId).participants.size());
        assertNotified(app.getString(R.string.participant_added_notification, "carol", "Holiday"), MessagesActivity.class);

        rest.leaveGroup(carol, groupId);
        AppHarness.deliverPushes();
        assertEquals(2, data.getGroup(groupId).participants.size());
        assertNotified(app.getString(R.string.participant_deleted_notification, "carol", "Holiday"), MessagesActivity.class);

        int msgId = rest.sendGroupMessage(bob, groupId, "hi all").getPayload().serverId;
        AppHarness.deliverPushes();
        Conversation convo = data.getGroupConversation(groupId);
        assertEquals("hi all", convo.findMessageByServerId(msgId).text);
        assertEquals(1, data.getGroupHeader(groupId).unreadMsgs);
        assertNotified(app.getString(R.string.notification_new_msg_text), MessagesActivity.class);
        // Group messages are acknowledged like plain ones and reach DELIVERED.
        AppHarness.waitUntil(() -> convo.findMessageByServerId(msgId).status == Message2.Status.DELIVERED);

        rest.deleteJointGroupMessage(bob, msgId);
        AppHarness.deliverPushes();
        assertNull(convo.findMessageByServerId(msgId));
        // A fresh message is sent before the group conversation is deleted, so the deletion
        // applies to a conversation that holds a message.
        rest.sendGroupMessage(bob, groupId, "again");
        rest.deleteJointGroupConversation(bob, groupId);
        AppHarness.deliverPushes();
        assertNotified(app.getString(R.string.event_group_convo_destroyed, "bob"), MessagesActivity.class);
    }

    @Test
    public void keyPushesMarkOwnKeysOutOfDateAndClearFriendsSecureConversation() throws Exception {
        rest.addFriend(bob, "alice", null);
        // The secure message must be present first so the later clearing can be seen.
        rest.sendSecureMessage(bob, "alice", "c2VjcmV0", 1, 1, "aXY=", 0);
        AppHarness.deliverPushes();
        ConversationManager data = MyApp.getFriendData();
        assertFalse(data.getOrCreateSecureConversation("bob").getItems().isEmpty());

        // bob made new root keys: his secure conversation is cleared
        rest.uploadNewPublicKeys(bob, rest.getKeyToken(bob).getPayload().token,
                PublicKeys.fromKeys(MessageCrypto.generateAccountKeys("bob", 2)), "push-bob");
        AppHarness.deliverPushes();
        // New keys from bob empty the secure conversation held for him.
        assertTrue(data.getOrCreateSecureConversation("bob").getItems().isEmpty());

        // alice made new keys on her other phone
        String otherPhone = rest.login("alice", AppHarness.PASSWORD, "push-alice-2").getPayload();
        rest.uploadNewPublicKeys(otherPhone, rest.getKeyToken(otherPhone).getPayload().token,
                PublicKeys.fromKeys(MessageCrypto.generateAccountKeys("alice", 2)), "push-alice-2");
        AppHarness.deliverPushes();
        assertEquals(2, MyApp.getSession().serverKeyVersion);
        assertEquals(app.getString(R.string.revoked_key_warning, 2), AppHarness.toast());
    }

    @Test
    public void pushesNotMeantForTheSignedInUserAreDropped() throws Exception {
        // The phone's own push token; carol's login below registers it for her as well.
        String token = GcmHelper.getToken(app);
        // carol signed in on this phone before: the server still sends her pushes to its token
        AppHarness.register("carol");
        rest.login("carol", AppHarness.PASSWORD, token);
        rest.sendMessage(bob, "carol", "hi carol", 0);
        rest.sendMessage(bob, "alice", "hi alice", 0);
        // The test relies on takePushes returning them in send order: carol's message first, then
        // alice's.
        List<Map<String, String>> pushes = StandInServer.takePushes(token);
        SrmFcmListenerService service = Robolectric.buildService(SrmFcmListenerService.class).create().get();
        // carol's push comes from "server"; alice's comes from the topic sender "/topics/global";
        // neither may produce a notification.
        service.onMessageReceived(new RemoteMessage("server", pushes.get(0)));
        service.onMessageReceived(new RemoteMessage("/topics/global", pushes.get(1)));
        AppHarness.idle();
        // signed out, the phone keeps nothing either
        AppHarness.open(LoginActivity.class, new Intent(app, LoginActivity.class));
        // alice's push from "server" again after the login screen opens; no notification may
        // follow.
        service.onMessageReceived(new RemoteMessage("server", pushes.get(1)));
        AppHarness.idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
