/*
 * Runs the app's RestClient through one long scenario against the HTTPS server in StandInServer.
 * The scenario covers accounts and login, an invitation that makes two users friends, then plain,
 * group, secure and multipart messages. It ends with the conversation list and a delete for
 * everyone. Each step feeds the next through the session tokens that login returns and the ids in
 * earlier replies, so the order of calls matters. start does nothing when the server already runs,
 * so every test of the class shares one server and its state until stop clears it after the class.
 */
package com.pritatra.securemessage.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.objects.Account;
import com.pritatra.securemessage.objects.Invitation;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.MessageGroupResponse;
import com.pritatra.securemessage.objects.MessagePage;
import com.pritatra.securemessage.objects.PublicKeys;
import com.pritatra.securemessage.objects.RegistrationResponse;
import com.pritatra.securemessage.util.MessageCrypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The app's RestClient against the stand-in backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /**
     * Shared by every account. At thirteen characters it falls inside the eight to sixty-four the
     * server accepts.
     */
    private static final String PASSWORD = "correct-horse";
    private final RestClient client = RestClient.getInstance();

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * Registers with a push token named after the user and a first key version generated for that
     * name. The server therefore stores version 1 of each user's keys, which the secure message
     * later relies on.
     */
    private RestPayloadResponse<RegistrationResponse> register(String name) {
        return client.register(name, PASSWORD, false, "push-" + name,
                PublicKeys.fromKeys(MessageCrypto.generateAccountKeys(name, 1)));
    }

    /**
     * Returns texts in page order; the server sends a page oldest first.
     */
    private static List<String> texts(MessagePage page) {
        List<String> texts = new ArrayList<>();
        for (Message2 m : page.messages) texts.add(m.text);
        return texts;
    }

    @Test
    public void usersBefriendMessageGroupAndShareFiles() throws Exception {
        Account annAccount = register("ann").getPayload().account;
        assertEquals(CreateUserResponseCode.TOTAL_SUCCESS, register("bob").getPayload().code);
        // The login payload is the session token that every later call for that user passes.
        String ann = client.login("ann", PASSWORD, "push-ann").getPayload();
        String bob = client.login("bob", PASSWORD, "push-bob").getPayload();
        MyApp.getSession().copyFrom(annAccount);
        // Confirms the token maps to the account it was issued for.
        assertEquals("ann", client.getAccountInfo(ann).getPayload().username);

        // ann invites bob, bob accepts: they are friends
        String key = Invitation.createKey("bob", "Bobby");
        // The invitee is given by username, so the server addresses the invitation to that account
        // directly. Accepting it with the invitee's token and the same key makes both users
        // friends.
        assertEquals(RestResponseCode.SUCCESS, client.addInvitation(ann, key, null, null, "bob", "Bobby", "ann").getCode());
        assertEquals(RestResponseCode.SUCCESS, client.acceptInvitation(bob, key).getCode());
        // The inviter has exactly one friend at this point, so the first entry is the invitee.
        assertEquals("bob", client.getFriends(ann).getPayload().friends.get(0).username);

        // a 1:1 message, read back in bob's page, then destroyed
        Message2 hello = client.sendMessage(ann, "bob", "hello bob", 0).getPayload();
        // Read with the receiver's token against the sender's name. Only one plain message exists
        // between them so far.
        assertEquals(Collections.singletonList("hello bob"), texts(client.getMessages(bob, "ann", 20).getPayload()));

        // a group and a group message
        MessageGroupResponse group = client.createMessageGroup(ann, "team", Collections.singletonList("bob")).getPayload();
        // The receiver can post because the server enrolls the listed participants beside the
        // creator.
        client.sendGroupMessage(bob, group.group.id, "hi team");
        // Uses contains rather than an exact list, because the group page also holds the system
        // message the server stores when the group is made.
        assertTrue(texts(client.getGroupMessages(ann, group.group.id, 20).getPayload()).contains("hi team"));
        // a group whose last word is cyril's keeps its own row beside cyril's secure conversation
        register("cyril");
        String cy = client.login("cyril", PASSWORD, "push-cyril").getPayload();
        String cyKey = Invitation.createKey("cyril", "Cyril");
        assertEquals(RestResponseCode.SUCCESS, client.addInvitation(ann, cyKey, null, null, "cyril", "Cyril", "ann").getCode());
        assertEquals(RestResponseCode.SUCCESS, client.acceptInvitation(cy, cyKey).getCode());
        client.sendGroupMessage(cy, client.createMessageGroup(ann, "duo", Collections.singletonList("cyril")).getPayload().group.id, "hi duo");
        // Both accounts hold key version 1 from registration. The server rejects a secure message
        // that names a version above either side's key count, so the two 1s are the only versions
        // that pass.
        client.sendSecureMessage(cy, "ann", "c2VjcmV0", 1, 1, "aXY=", 0);
        // Expects four rows: the plain conversation with the second user, the two groups, and the
        // secure one with the third user. The server sends secure conversations in a separate
        // list, so this count expects the client to merge both lists.
        assertEquals(4, client.getConversations(ann).getPayload().headers.size());

        // an attachment goes up with ann's message
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "attached bytes".getBytes());
        // The accented and euro characters check that the text survives the multipart upload,
        // where the server decodes the message part as UTF-8.
        client.sendMultipartMessage(ann, "bob", "see the café file €", Uri.fromFile(file), "notes.txt", 0);
        // Index 1 because the page is oldest first and the earlier plain message sits at index 0.
        assertEquals("notes.txt", client.getMessages(bob, "ann", 20).getPayload().messages.get(1).fileName);
        assertEquals("see the café file €", client.getMessages(bob, "ann", 20).getPayload().messages.get(1).text);
        // one picked from a documents provider goes up whole, though its stream has nothing available between pieces
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = "com.example.documents";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        Uri document = DocumentsContract.buildDocumentUri("com.example.documents", "report.txt");
        // Robolectric's content resolver hands back this stream for the document URI, which reads
        // as one stream made of two pieces.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(document, new SequenceInputStream(
                new ByteArrayInputStream("first part, ".getBytes()), new ByteArrayInputStream("second part".getBytes())));
        // 23 is 12 characters in the first piece plus 11 in the second, as the server reports the
        // stored file's length. A shorter count would mean the upload stopped at the boundary
        // between the pieces.
        assertEquals(23, client.sendMultipartMessage(ann, "bob", "see report", document, "report.txt", 0).getPayload().fileSize);

        // Deletes the first plain message for both sides, using the server id from its send reply.
        // The receiver's page must then lack its text.
        assertEquals(RestResponseCode.SUCCESS, client.deleteJointMessage(ann, hello.serverId).getCode());
        assertFalse(texts(client.getMessages(bob, "ann", 20).getPayload()).contains("hello bob"));
    }
}
