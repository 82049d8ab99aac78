package com.pritatra.securemessage.conversation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.*;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.service.MessageSenderService;
import com.pritatra.securemessage.util.MessageCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CuiSmokeTmp {
    interface Cond { boolean ok(); }
    static void waitFor(Cond c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) fail("timeout");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void smoke() throws Exception {
        StandInServer.start();
        try {
            RestClient client = RestClient.getInstance();
            Account ann = client.register("ann", "pw-pw-pw-1", false, "push-ann", PublicKeys.fromKeys(MessageCrypto.generateAccountKeys("ann", 1))).getPayload().account;
            client.register("bob", "pw-pw-pw-1", false, "push-bob", PublicKeys.fromKeys(MessageCrypto.generateAccountKeys("bob", 1)));
            String annT = client.login("ann", "pw-pw-pw-1", "push-ann").getPayload();
            String bobT = client.login("bob", "pw-pw-pw-1", "push-bob").getPayload();
            String key = Invitation.createKey("bob", "Bobby");
            client.addInvitation(annT, key, null, null, "bob", "Bobby", "ann");
            client.acceptInvitation(bobT, key);
            for (int i = 0; i < 25; i++) client.sendMessage(bobT, "ann", "m" + i, 0);
            MyApp.getSession().copyFrom(ann);
            MyApp.getSession().token = annT;
            MyApp.getFriendData().addFriend(new Friend("bob"));

            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(app, ConversationActivity.class).putExtra(ConversationActivity.USERNAME_EXTRA, "bob").putExtra(ConversationActivity.DISPLAY_NAME_EXTRA, "Bobby");
            ConversationActivity a = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
            final ListView list = (ListView) a.findViewById(R.id.conversation_list);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
            System.out.println("title=" + a.getTitle() + " count=" + list.getAdapter().getCount() + " first=" + list.getAdapter().getItem(0));
            assertTrue(list.getAdapter().getItem(0) instanceof LoadMoreItem);
            // bind row 0 and click it
            list.layout(0, 0, 480, 4000);
            android.view.View row = list.getAdapter().getView(0, null, list);
            row.performClick();
            waitFor(() -> list.getAdapter().getCount() == 25);
            System.out.println("after more: " + list.getAdapter().getCount() + " first=" + list.getAdapter().getItem(0));

            ((EditText) a.findViewById(R.id.conversation_text)).setText("hello bob");
            a.findViewById(R.id.conversation_send).performClick();
            Intent svc = shadowOf(app).getNextStartedService();
            assertEquals(MessageSenderService.class.getName(), svc.getComponent().getClassName());
            Robolectric.buildService(MessageSenderService.class, svc).create().startCommand(0, 1);
            final Message2 last = MyApp.getFriendData().getOrCreateConversation("bob").getLastMessage();
            waitFor(() -> last.status != Message2.Status.PENDING);
            TextViewDump.dump(a);
            System.out.println("sent status=" + last.status + " server=" + last.serverId);
            assertEquals("hello bob", client.getMessages(bobT, "ann", 1).getPayload().messages.get(0).text);
        } finally {
            StandInServer.stop();
        }
    }
}
class TextViewDump {
    static void dump(android.app.Activity a) {
        android.widget.TextView s = (android.widget.TextView) a.findViewById(R.id.status_msg);
        System.out.println("status_msg vis=" + s.getVisibility() + " text=" + s.getText());
    }
}
