/*
 * Tests message JSON, invitation keys, signing and stream encryption in MessageCrypto, and a
 * secure message passed from one user's keys to another's. The static helpers build what the tests
 * share. signedKeys makes a fresh key set for a user and version with a fixed signature and
 * creation date, and publicChain wraps its public part as another user's chain. signIn puts a
 * user's own chain and a friend's public chain into MyApp's app-wide state. CoreFilesTest calls
 * the first two helpers as well.
 */
package com.pritatra.securemessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritatra.securemessage.objects.AccountKeyChain;
import com.pritatra.securemessage.objects.AccountKeys;
import com.pritatra.securemessage.objects.Invitation;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.MessageDirection;
import com.pritatra.securemessage.objects.PublicKeyChain;
import com.pritatra.securemessage.objects.PublicKeys;
import com.pritatra.securemessage.util.MessageCrypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Messages as JSON, invitation keys under the app-wide key, and end-to-end
 * encryption between two users' keys.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

	static AccountKeys signedKeys(String user, int version) {
		AccountKeys keys = MessageCrypto.generateAccountKeys(user, version);
		keys.serverSignature = "sig";
		keys.dateCreated = new Date(1700000000000L);
		return keys;
	}

	/**
	 * Goes through PublicKeys.toJson and then PublicKeyChain.fromJson, so the chain holds only
	 * what the public JSON form carries.
	 */
	static PublicKeyChain publicChain(String user, AccountKeys keys) throws Exception {
		return PublicKeyChain.fromJson(new JSONObject().put("username", user)
				.put("keys", new JSONArray().put(PublicKeys.fromKeys(keys).toJson())));
	}

	/**
	 * Sets the session username and the account key chain for user, and adds friend's public chain
	 * to the app-wide friend keys. After the call the app acts as user writing to friend.
	 */
	static void signIn(String user, AccountKeys own, String friend, AccountKeys friendKeys) throws Exception {
		MyApp.getSession().username = user;
		AccountKeyChain chain = new AccountKeyChain(user);
		chain.addKeys(own);
		MyApp.setAccountKeys(chain);
		MyApp.getFriendKeys().addKeyChain(publicChain(friend, friendKeys));
	}

	@Test
	public void invitationKeyReadsBack() throws Exception {
		MyApp.getSession().username = "alice";
		// createKey reads the session username set just above, which is why getKeyUsername gives
		// back "alice". The final check requires the key to contain only letters, digits,
		// underscore and hyphen.
		String key = Invitation.createKey("bob", "bobsig");
		assertTrue(Invitation.isValidKey(key));
		assertEquals("alice", Invitation.getKeyUsername(key));
		assertEquals("bobsig", Invitation.getKeyLabel(key));
		assertTrue(key.matches("[A-Za-z0-9_-]+"));
	}

	@Test
	public void signatureCoversEveryArray() throws Exception {
		AccountKeys keys = signedKeys("alice", 1);
		String sig = MessageCrypto.signData(keys.ecdsaKeys.getPrivate(), "one".getBytes(), "two".getBytes());
		assertTrue(MessageCrypto.verifySignature(keys.ecdsaKeys.getPublic(), sig, "one".getBytes(), "two".getBytes()));
	}

	@Test
	public void encryptionFailsWhenTheStreamCannotTakeItAll() throws Exception {
		// a stream that fills up: the last data and the GCM tag are written when the wrappers close
		class Full extends OutputStream {
			/**
			 * room counts the bytes still accepted; once it is at zero or below, each write
			 * throws.
			 */
			int room;
			Full(int room) { this.room = room; }
			@Override public void write(int b) throws IOException { if (room-- <= 0) throw new IOException("full"); }
		}
		// Both variants must report false rather than throw. The password variant gets 32 bytes of
		// room, and the key variant, given a 32-byte key array, gets none at all.
		assertFalse(MessageCrypto.encryptStreamWithPassword("pw", new ByteArrayInputStream("hello".getBytes()), new Full(32)));
		assertFalse(MessageCrypto.encryptStream(new byte[32], MessageCrypto.randomBytes(),
				new ByteArrayInputStream("hello".getBytes()), new Full(0)));
	}

	@Test
	public void secureMessageDecryptsWithOtherUsersKeys() throws Exception {
		AccountKeys alice = signedKeys("alice", 1);
		AccountKeys bob = signedKeys("bob", 1);

		signIn("alice", alice, "bob", bob);
		Message2 out = new Message2();
		out.srcUsername = "alice";
		out.dstUsername = "bob";
		out.secure = true;
		out.direction = MessageDirection.OUTGOING;
		out.text = "secret words";
		// The cipher text comes from the message's own secret key and IV. The next check requires
		// the plain text to appear nowhere in the JSON that toJson builds.
		out.encryptedText = MessageCrypto.encryptAesGcm(out.getSecretKey(), out.getIv(), out.text.getBytes());
		out.serverId = 9;
		JSONObject sent = out.toJson();
		assertTrue(!sent.toString().contains("secret words"));

		// Switching to bob, holding alice's public chain, lets decrypt work from his side.
		// fromJson leaves text null until decrypt runs.
		signIn("bob", bob, "alice", alice);
		Message2 in = Message2.fromJson(sent);
		assertNull(in.text);
		in.decrypt();
		assertEquals("secret words", in.text);
	}
}
