/*
 * Checks the client-side key rules under Robolectric. Keys come from
 * MessageCrypto.generateAccountKeys, and passing the previous version's private key chains them.
 * They are then checked through signedBy and through PublicKeyChain.fromJson, which parses JSON
 * built by the json helper.
 */
package com.pritatra.securemessage.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritatra.securemessage.util.MessageCrypto;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the key jobs rest on: the client's own signatures on new keys, and a key chain's version order. */
@RunWith(RobolectricTestRunner.class)
public class KeyRulesTest {

	/**
	 * True when the signer's ECDSA public key verifies the client signature in keys. The signed
	 * data is what PublicKeys builds for the username "alice", so the check only fits keys
	 * generated for that name.
	 */
	private static boolean signedBy(AccountKeys keys, AccountKeys signer) {
		return MessageCrypto.verifySignature(signer.ecdsaKeys.getPublic(), keys.clientSignature,
				PublicKeys.fromKeys(keys).buildSignatureData("alice"));
	}

	@Test
	public void newKeysAreSignedByTheChainsPreviousKey() throws Exception {
		AccountKeys v1 = MessageCrypto.generateAccountKeys("alice", 1);
		// Passing version 1's private key is what ties version 2 to it. The asserts below expect a
		// non-root key signed by version 1.
		AccountKeys v2 = MessageCrypto.generateAccountKeys("alice", 2, v1.ecdsaKeys.getPrivate());
		assertTrue(v1.root && signedBy(v1, v1));
		assertTrue(!v2.root && signedBy(v2, v1));
		// The new pair does not verify its own signature, so the check above really shows that
		// version 1 signed it.
		assertFalse(signedBy(v2, v2));
		// keys the server has not signed yet read back from their JSON
		PublicKeys unsigned = PublicKeys.fromJson(PublicKeys.fromKeys(v2).toJson());
		// fromKeys holds no server fields. After the JSON round trip the version survives, while
		// the server signature and the creation date stay null.
		assertTrue(unsigned.version == 2 && unsigned.serverSignature == null && unsigned.dateCreated == null);
	}

	@Test
	public void keyChainVersionsRunInOrderWithoutGaps() throws Exception {
		AccountKeys v1 = MessageCrypto.generateAccountKeys("alice", 1);
		AccountKeys v2 = MessageCrypto.generateAccountKeys("alice", 2, v1.ecdsaKeys.getPrivate());
		AccountKeys v3 = MessageCrypto.generateAccountKeys("alice", 3, v2.ecdsaKeys.getPrivate());
		// Listed newest first on purpose, so the asserts show the chain sorts by version.
		// getLatestVersion must give 2, not 1, which was listed last.
		JSONArray listed = new JSONArray().put(json(v2)).put(json(v1));
		PublicKeyChain chain = PublicKeyChain.fromJson(new JSONObject().put("username", "alice").put("keys", listed));
		assertEquals("[1, 2]", chain.keys.keySet().toString());
		assertEquals(2, chain.getLatestVersion());
		try {
			// Versions 1 and 3 leave out 2, so parsing is expected to throw
			// IllegalArgumentException. Reaching the next line fails the test.
			PublicKeyChain.fromJson(new JSONObject().put("username", "alice").put("keys", new JSONArray().put(json(v1)).put(json(v3))));
			throw new AssertionError("a gap in the versions was taken");
		} catch (IllegalArgumentException expected) {
		}
	}

	private static JSONObject json(AccountKeys keys) throws Exception {
		// Adds a server signature and a fixed creation time, so each entry carries the fields keys
		// from the server have.
		return PublicKeys.fromKeys(keys).toJson().put("server_signature", "sig").put("date_created", 1700000000000L);
	}
}
