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
import android.widget.TextView;

import com.pritatra.securemessage.AppHarness;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.dialog.FriendRequestDialog;
import com.pritatra.securemessage.friends.FriendsActivity;
import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationManager;
import com.pritatra.securemessage.objects.Invitation;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.rest.RestClient;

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
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Pushes the stand-in server keeps for this phone (signed in as alice), handed to SrmFcmListenerService. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final RestClient rest = RestClient.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private String bob;
    private MessagesActivity home;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StandInServer.start();
        AppHarness.register("alice");
        AppHarness.register("bob");
        bob = AppHarness.login("bob");
        AppHarness.signIn("alice");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(MessagesActivity.class, new Intent(app, MessagesActivity.class)).setup().get();
        AppHarness.idle();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** The notification on the SRMSNGR channel says text and opens screen; it is then cleared. */
    private void assertNotified(String text, Class<?> screen) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull("no notification for: " + text, n);
        assertEquals("SRMSNGR", n.getChannelId());
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(screen.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        nm.cancelAll();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg_text)).getText().toString();
    }

    /** The pushes the server keeps for bob's phone, waiting for the app's background acknowledgement. */
    private static List<JSONObject> bobsPushes(int count) throws Exception {
        List<Map<String, String>> taken = new ArrayList<>();
        AppHarness.waitUntil(() -> taken.addAll(StandInServer.takePushes("push-bob")) | taken.size() >= count);
        List<JSONObject> payloads = new ArrayList<>();
        for (Map<String, String> push : taken) {
            payloads.add(new JSONObject(com.pritatra.securemessage.util.AesCipher.decrypt(push.get("payload")))
                    .put("push_type", push.get("type")));
        }
        return payloads;
    }

    @Test
    public void friendPushesUpdateTheFriendListAndNotify() throws Exception {
        ConversationManager data = MyApp.getFriendData();
        rest.addFriend(bob, "alice", null);
        assertEquals(1, AppHarness.deliverPushes());
        assertTrue(data.hasFriend("bob"));
        assertEquals(app.getString(R.string.notification_new_friend, "bob"), toast());
        assertNotified(app.getString(R.string.notification_new_friend, "bob"), FriendsActivity.class);

        rest.deleteFriend(bob, "alice");
        AppHarness.deliverPushes();
        assertFalse(data.hasFriend("bob"));
        assertEquals(app.getString(R.string.no_longer_a_friend, "bob"), toast());

        String key = Invitation.createKey("alice", "Alice");
        rest.addInvitation(bob, key, null, null, "alice", "Alice", "bob");
        AppHarness.deliverPushes();
        assertTrue(data.hasSentRequest(key));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(FriendRequestDialog.PREFIX + "." + key.hashCode()));
        assertNotified(app.getString(R.string.notification_new_invitation, "bob"), FriendsActivity.class);

        rest.revokeInvitation(bob, key);
        AppHarness.deliverPushes();
        assertFalse(data.hasSentRequest(key));

        rest.addFriend(bob, "alice", null);
        rest.addToBlacklist(bob, "alice");
        assertEquals(2, AppHarness.deliverPushes());
        assertFalse(data.hasFriend("bob"));
    }

    @Test
    public void messagePushesAreStoredNotifiedAndAcknowledged() throws Exception {
        int id = rest.sendMessage(bob, "alice", "hello alice", 0).getPayload().serverId;
        AppHarness.deliverPushes();
        Conversation convo = MyApp.getFriendData().getOrCreateSecureConversation("bob");
        assertEquals("hello alice", convo.findMessageByServerId(id).text);
        assertEquals(1, MyApp.getFriendData().findHeaderForUser("bob").unreadMsgs);
        assertEquals(1, home.getMessagesAdapter().getCount());
        assertNotified(app.getString(R.string.notification_new_msg_text), MessagesActivity.class);
        // the app tells the server it got the message; bob's phone hears it was delivered
        JSONObject receipt = bobsPushes(1).get(0);
        assertEquals("7", receipt.getString("push_type"));
        assertEquals(id, receipt.getJSONArray("ids").getInt(0));
        assertEquals(Message2.Status.SENT, convo.findMessageByServerId(id).status);

        rest.sendSecureMessage(bob, "alice", "c2VjcmV0", 1, 1, "aXY=", 0);
        AppHarness.deliverPushes();
        assertEquals(2, convo.getItems().size());
        assertEquals(2, MyApp.getFriendData().getUnreadCount());
        assertNotified(app.getString(R.string.notification_new_msg_text_plural, 2), MessagesActivity.class);
    }
}
