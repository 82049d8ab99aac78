/*
 * Holds one version of a user's public ECDH and ECDSA keys together with their client and server
 * signatures, and converts them to and from JSON with the keys in PEM form. PublicKeyChain, in the
 * same package, reads the package-private fields directly and calls buildSignatureData to rebuild
 * the exact bytes those signatures cover.
 */
package com.pritatra.securemessage.objects;

import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PublicKey;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class PublicKeys {

	/**
	 * Package-private; PublicKeyChain reads these fields directly when it verifies the chain.
	 */
	final PublicKey ecdhPublicKey;
	final PublicKey ecdsaPublicKey;
	public final int version;
	final String clientSignature;
	public final String serverSignature;
	public final Date dateCreated;
	final boolean root;

	private PublicKeys(final PublicKey ecdhPublicKey, final PublicKey ecdsaPublicKey, final int version, final boolean root, final String clientSignature, final String serverSignature, final Date dateCreated) {
		this.ecdhPublicKey = ecdhPublicKey;
		this.ecdsaPublicKey = ecdsaPublicKey;
		this.version = version;
		this.clientSignature = clientSignature;
		this.serverSignature = serverSignature;
		this.dateCreated = dateCreated;
		this.root = root;
	}

	/**
	 * Takes getPublic() from each of accountKeys' ECDH and ECDSA key holders along with its
	 * version, root flag, signatures and date, so only public keys end up stored.
	 */
	public static PublicKeys fromKeys(final AccountKeys accountKeys) {
		return new PublicKeys(accountKeys.ecdhKeys.getPublic(), accountKeys.ecdsaKeys.getPublic(), accountKeys.version, accountKeys.root, accountKeys.clientSignature, accountKeys.serverSignature, accountKeys.dateCreated);
	}

	/**
	 * "client_signature" is required here; "server_signature" and "date_created" may be absent, as
	 * toJson omits them for keys the server has not signed yet, and are then left null.
	 */
	public static PublicKeys fromJson(final JSONObject json) throws JSONException {
		final int version = json.getInt("version");
		final boolean root = json.getBoolean("is_root");
		final PublicKey pubEcdh = MessageCrypto.importPublicKey(json.getString("ecdh_pub"));
		final PublicKey pubEcdsa = MessageCrypto.importPublicKey(json.getString("ecdsa_pub"));
		final String clientSignature = json.getString("client_signature");
		final String serverSignature = json.optString("server_signature", null);
		final long timeCreated = json.optLong("date_created", 0);
		// A missing or zero timestamp becomes a null date, which toJson then leaves out, so an
		// undated key stays undated after a round trip.
		final Date dateCreated = (timeCreated > 0 ) ? new Date(timeCreated) : null;
		return new PublicKeys(pubEcdh, pubEcdsa, version, root, clientSignature, serverSignature, dateCreated);
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject result = new JSONObject();

		result.put("version", version);
		result.put("is_root", root);
		result.put("ecdh_pub", MessageCrypto.toPem(ecdhPublicKey));
		result.put("ecdsa_pub", MessageCrypto.toPem(ecdsaPublicKey));
		result.put("client_signature", clientSignature);
		// Only non-null optional values are written, which matches what fromJson accepts as
		// absent.
		if (serverSignature != null) {
			result.put("server_signature", serverSignature);
		}
		if (dateCreated != null) {
			result.put("date_created", dateCreated.getTime());
		}
		return result;
	}

	/**
	 * Any failure while encoding returns null instead of throwing.
	 */
	byte[] buildSignatureData(final String username) {
		try {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Build signature data
			// Version number (4 bytes, LE), username, ecdhPub and ecdsaPub (PEM formatted)
			buffer.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(version).array());
			// For version 1 the buffer starts with bytes 01 00 00 00, followed by the username and
			// both PEM strings with no separators, so the data must be built in exactly this order
			// for signatures to match.
			buffer.write(username.getBytes());
			buffer.write(MessageCrypto.toPem(ecdhPublicKey).getBytes());
			buffer.write(MessageCrypto.toPem(ecdsaPublicKey).getBytes());

			return buffer.toByteArray();
		} catch (final Exception e) {
			Logger.trace("Error building signature data");
			return null;
		}

	}

	@Override
	public String toString() {
		return "PublicKeys{" +
				"mVersion=" + version +
				", mDateCreated=" + dateCreated +
				", mRoot=" + root +
				'}';
	}
}
