/*
 * Keeps every version of one user's public keys in a TreeMap ordered by version, and checks that
 * the chain is well formed and correctly signed. fromJson collects the keys, and the private
 * constructor rejects any gap in the version numbers. isValid relies on that when it fetches the
 * previous version to verify each non-root key. getFingerprint hashes all the signatures into a
 * short string that users can compare, and toJson writes the chain back in the shape fromJson
 * reads.
 */
package com.pritatra.securemessage.objects;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PublicKeyChain {

	public final TreeMap<Integer, PublicKeys> keys;
	public final String username;
	public long lastUpdated;

	/**
	 * Versions must be consecutive, such as 3, 4, 5; a map holding only 3 and 5 throws
	 * IllegalArgumentException, which also escapes fromJson. The first version can be any number,
	 * and the given map is copied into a new TreeMap rather than kept.
	 */
	private PublicKeyChain(final String username, final TreeMap<Integer, PublicKeys> keys, final long lastUpdated) {
		this.keys = new TreeMap<>();
		this.username = username;
		this.lastUpdated = lastUpdated;

		for (final Entry<Integer, PublicKeys> entry : keys.entrySet()) {
			final int version = entry.getKey();
			final PublicKeys key = entry.getValue();
			if (!this.keys.isEmpty() && (this.keys.lastKey() + 1) != version) {
				throw new IllegalArgumentException("Invalid version sequence");
			}
			this.keys.put(version, key);
		}
	}

	public static PublicKeyChain fromJson(final JSONObject json) throws JSONException {
		final String username = json.getString("username");
		final TreeMap<Integer, PublicKeys> keys = new TreeMap<>();
		final JSONArray jsonKeys = json.getJSONArray("keys");
		for (int i = 0; i < jsonKeys.length(); i++) {
			final PublicKeys key = PublicKeys.fromJson(jsonKeys.getJSONObject(i));
			// Keys are indexed by their own version field, so when two JSON entries share a
			// version, only the later one is kept.
			keys.put(key.version, key);
		}
		// A missing last_updated reads as 0.
		final long lastUpdated = json.optLong("last_updated");

		return new PublicKeyChain(username, keys, lastUpdated);
	}

	public PublicKeys getLatestKey() {
		if (keys.isEmpty()) {
			return null;
		}
		return keys.lastEntry().getValue();
	}

	public PublicKeys getKey(final int version) {
		return keys.get(version);
	}

	/**
	 * Returns 0 for an empty chain and otherwise the highest version held.
	 */
	public int getLatestVersion() {
		if (keys.isEmpty()) {
			return 0;
		}
		return keys.lastKey();
	}

	public boolean hasVersion(final int version) {
		return keys.containsKey(version);
	}

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	/**
	 * Takes the SHA-1 of all client and server signatures concatenated in version order and prints
	 * it as 40 uppercase hex digits in five space-separated groups of eight, so byte 0xAB becomes
	 * "AB". An empty chain or any error returns the invalid-fingerprint string resource instead.
	 */
	public String getFingerprint() {
		if (!keys.isEmpty()) {
			try {
				final StringBuilder signatureBuffer = new StringBuilder();
				for (final PublicKeys key : keys.values()) {
					signatureBuffer.append(key.clientSignature);
					signatureBuffer.append(key.serverSignature);
				}
				final String fingerprintSource = signatureBuffer.toString();
				final MessageDigest crypt = MessageDigest.getInstance("SHA1");
				crypt.update(fingerprintSource.getBytes());
				final byte[] fingerprintBytes = crypt.digest();
				final StringBuilder fingerprintFormatted = new StringBuilder();
				for (int i = 0; i < fingerprintBytes.length; i++) {
					final int d = fingerprintBytes[i] & 0xff;
					// A space goes before bytes 4, 8, 12 and 16, which gives groups of four bytes.
					if ((i > 0) && ((i % 4) == 0)) {
						fingerprintFormatted.append(' ');
					}
					fingerprintFormatted.append(HEX_DIGITS[d >>> 4]);
					fingerprintFormatted.append(HEX_DIGITS[d & 0xf]);
				}
				return fingerprintFormatted.toString();
			} catch (final Exception e) {
				Logger.trace("Error formating signature");
			}
		}
		return MyApp.getContext().getString(R.string.invalid_fingerprint);
	}

	// Validity is logged; the method reports the result, or false if checking throws
	public boolean isValid() {
		try {
			final long startTime = System.currentTimeMillis();
			boolean result = true;
			// The lowest version must be a root key and every later version must not be, so a
			// second root anywhere fails the chain; an empty chain skips the loop and reports
			// valid.
			boolean rootExpected = true;
			for (final Entry<Integer, PublicKeys> entry : keys.entrySet()) {
				final int version = entry.getKey();
				final PublicKeys pKey = entry.getValue();

				if (!((rootExpected) ? pKey.root : !pKey.root)) {
					Logger.fatal("Invalid root flag [" + pKey.root + "] for version [" + pKey.version + "]");
					result = false;
					break;
				}

				boolean sigMatch = false;
				// A root key is signed with its own ECDSA key, later keys with the previous version's
				final PublicKey signingKey = pKey.root ? pKey.ecdsaPublicKey : keys.get(version - 1).ecdsaPublicKey;
				// Every key property must be present and the version positive before any signature
				// is checked; otherwise the key fails.
				if ((pKey.ecdhPublicKey != null) && (pKey.ecdsaPublicKey != null) && (pKey.version > 0) && (pKey.clientSignature != null) && (pKey.serverSignature != null) && (pKey.dateCreated != null)) {
					// The client signature is verified with the chosen signing key and the server
					// signature through the two-argument check, both over the same data rebuilt
					// with this chain's username, and both must pass.
					final boolean clientSigMatch = MessageCrypto.verifySignature(signingKey, pKey.clientSignature, pKey.buildSignatureData(username));
					final boolean serverSigMatch = MessageCrypto.verifySignature(pKey.serverSignature, pKey.buildSignatureData(username));
					if (clientSigMatch && serverSigMatch) {
						sigMatch = true;
					} else {
						sigMatch = false;
						Logger.fatal("Invalid signatures: clientSig[" + (clientSigMatch ? "VALID" : "INVALID") + "], serverSig[" + (serverSigMatch ? "VALID" : "INVALID") + "]");
					}
				} else {
					sigMatch = false;
					Logger.fatal("Invalid: Null property");
				}
				// The first failing key stops the loop, so later versions are not examined.
				if (!sigMatch) {
					Logger.fatal("Invalid signature for key version [" + version + "]");
					result = false;
					break;
				}
				rootExpected = false;
			}
			// Converts elapsed milliseconds to seconds, so 1234 ms is logged as 1.234 sec.
			final double time = (float) (System.currentTimeMillis() - startTime) / 1000f;
			Logger.info(String.format("Public key chain " + (result ? "valid" : "not valid") + " [%s] [%.3f sec]", username, time));
			return result;
		} catch (final Exception e) {
			Logger.trace("Error checking validity of key chain");
			return false;
		}
	}

	/**
	 * Keys are written in ascending version order, and last_updated is always included.
	 */
	public JSONObject toJson() throws JSONException {
		final JSONObject result = new JSONObject();
		result.put("username", username);
		final JSONArray jsonKeys = new JSONArray();
		for (final PublicKeys key : keys.values()) {
			jsonKeys.put(key.toJson());
		}
		result.put("keys", jsonKeys);
		result.put("last_updated", lastUpdated);
		return result;
	}

	@Override
	public String toString() {
		return "PublicKeyChain{" +
				"mUsername='" + username + '\'' +
				", mKeys=" + keys.size() +
				", mLastUpdated=" + lastUpdated +
				'}';
	}
}
