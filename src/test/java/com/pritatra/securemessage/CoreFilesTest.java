/*
 * Checks, under Robolectric, that the application object comes from the manifest and that each
 * per-user file type saves and loads back what it held for "alice". The round-trip test works
 * through the account, friend list, conversation headers, one conversation, the account key chain
 * and friends' key chains, in that order. Each file is saved with the shared application context
 * and read back by username alone. The key-chain steps reuse CryptoTest's key helpers.
 */
package com.pritatra.securemessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pritatra.securemessage.objects.Account;
import com.pritatra.securemessage.objects.AccountKeyChain;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationHeader;
import com.pritatra.securemessage.objects.ConversationHeaders;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.objects.FriendKeyChains;
import com.pritatra.securemessage.objects.FriendList;
import com.pritatra.securemessage.objects.LoadMoreItem;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.MessageGroup;
import com.pritatra.securemessage.util.MessageCrypto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts from its manifest, and each per-user encrypted file reads back what was written.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreFilesTest {

	/**
	 * Builds a Message2 through the JSON parser rather than by setting fields. The timestamp adds
	 * the id to a fixed base, so a higher id is always a later message: id 5 gets base+5 and sorts
	 * after id 4.
	 */
	static Message2 message(int id, String from, String to, String text) throws Exception {
		return Message2.fromJson(new JSONObject().put("id", id).put("src_username", from).put("dst_username", to)
				.put("msg", text).put("timestamp", 1700000000000L + id));
	}

	@Test
	public void appStartsFromManifest() {
		// Robolectric builds the application class named in the manifest, so this check fails if
		// the manifest names another class. The next lines require MyApp to hand back that same
		// instance as its context and a non-null component.
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
		assertEquals(RuntimeEnvironment.getApplication(), MyApp.getContext());
		assertNotNull(MyApp.getAppComponent());
	}

	@Test
	public void perUserFilesRoundTrip() throws Exception {
		// The session object from MyApp is changed in place, so these values are what saveToFile
		// writes. loadFile then finds the file by username alone, which is why the token and key
		// version are checked on the newly loaded object.
		Context ctx = MyApp.getContext();
		Account session = MyApp.getSession();
		session.username = "alice";
		session.token = "tok";
		session.serverKeyVersion = 3;
		assertTrue(session.saveToFile(ctx));
		Account account = Account.loadFile(ctx, "alice");
		assertEquals("tok", account.token);
		assertEquals(3, account.serverKeyVersion);

		FriendList friends = new FriendList("alice");
		friends.friends.add(new Friend("bob", "Bobby"));
		// a group member whose join date the server gave as 0
		friends.groups.put(7, MessageGroup.fromJson(new JSONObject().put("id", 7).put("name", "Team").put("participants",
				new JSONArray().put(new JSONObject().put("username", "bob").put("date_created", 0)))));
		// Saving must cope with the group built above, whose one participant has a date_created of
		// 0. Each lookup below loads the file again, so it checks the stored copy, not the list in
		// memory.
		assertTrue(friends.save(ctx));
		assertEquals("Team", FriendList.load(ctx, "alice").groups.get(7).name);
		assertEquals("Bobby", FriendList.load(ctx, "alice").friends.get(0).getDisplayName());
		// Hands the friend list to the app-wide friend data, so the shared state knows bob for the
		// remaining steps.
		MyApp.getFriendData().loadFriendList(friends);

		ConversationHeaders headers = new ConversationHeaders("alice");
		ConversationHeader header = new ConversationHeader("bob", "Bobby");
		// updateFrom copies the message text into the header, so the saved header must read back
		// "hi there" as its lastMsg.
		header.updateFrom(message(5, "bob", "alice", "hi there"));
		headers.headers.add(header);
		assertTrue(headers.save(ctx));
		assertEquals("hi there", ConversationHeaders.load(ctx, "alice").headers.get(0).lastMsg);
		// bob's header as the server gave it, last message secure, then a plain message; an empty header for bob
		// folds into it
		header = new ConversationHeader(new JSONObject().put("username", "bob").put("num_unread", 1)
				.put("last_cipher_msg", "c2VjcmV0").put("last_msg_date", 1700000000006L));
		header.updateFrom(message(7, "bob", "alice", "plain again"));
		headers.headers.set(0, header);
		headers.headers.add(new ConversationHeader("bob", "Bobby"));
		assertTrue(headers.save(ctx));
		// Two headers for bob were saved, yet the file must load back exactly one. Its lastMsg
		// must be the plain text of message 7, not empty.
		assertEquals(1, ConversationHeaders.load(ctx, "alice").headers.size());
		assertEquals("plain again", ConversationHeaders.load(ctx, "alice").headers.get(0).lastMsg);

		// More than ten items: the file keeps the newest ten behind a "load more" marker.
		Conversation convo = new Conversation("alice", "bob", false);
		List<Message2> msgs = new ArrayList<>();
		// Twelve messages alternate sender: odd i go from bob to alice, even i from alice to bob,
		// with texts m1 to m12.
		for (int i = 1; i <= 12; i++)
			msgs.add(message(i, i % 2 == 0 ? "alice" : "bob", i % 2 == 0 ? "bob" : "alice", "m" + i));
		convo.addMessages(msgs);
		assertTrue(convo.saveToFile(ctx));
		List<?> items = Conversation.loadConversation(ctx, "alice", "bob", false).getItems();
		// Eleven items are one LoadMoreItem first, then the newest ten messages, m3 to m12. m1 and
		// m2 are not among the loaded items.
		assertEquals(11, items.size());
		assertTrue(items.get(0) instanceof LoadMoreItem);
		assertEquals("m3", ((Message2) items.get(1)).text);
		assertEquals("m12", ((Message2) items.get(10)).text);

		AccountKeyChain keys = new AccountKeyChain("alice");
		// The round trip is checked by comparing the ECDSA key pair as PEM text, so the loaded
		// chain must hold the same key material for version 1.
		keys.addKeys(CryptoTest.signedKeys("alice", 1));
		assertTrue(keys.save(ctx));
		AccountKeyChain loaded = AccountKeyChain.load(ctx, "alice");
		assertEquals(1, loaded.getLatestVersion());
		assertEquals(MessageCrypto.toPem(keys.getKey(1).ecdsaKeys), MessageCrypto.toPem(loaded.getKey(1).ecdsaKeys));

		FriendKeyChains friendKeys = new FriendKeyChains("alice");
		// bob's keys go in as a public-only chain and must load back under his name with version 1
		// as the latest.
		friendKeys.addKeyChain(CryptoTest.publicChain("bob", CryptoTest.signedKeys("bob", 1)));
		assertTrue(friendKeys.save(ctx));
		assertEquals(1, FriendKeyChains.load(ctx, "alice").getKeyChain("bob").getLatestVersion());
	}
}
