/*
 * Holds one version of a user's key material: an ECDH and an ECDSA key pair plus a client and a
 * server signature over the same byte string. The signing constructor builds that byte string from
 * the version, the username and both public keys and signs it with the client private key, leaving
 * the server signature and creation date unset. fromJson and the Parcel constructor restore a
 * complete set as stored. verifySignatures rebuilds the byte string and checks both signatures, so
 * it passes only when the fields and the username match what was signed.
 */
package com.pritatra.securemessage.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountKeys implements Parcelable {
    public final int version;
    public Date dateCreated;
    final KeyPair ecdhKeys;
    public final KeyPair ecdsaKeys;
    final String clientSignature;
    public String serverSignature;
    final boolean root;

    /**
     * Reads fields in exactly the order writeToParcel writes them; a stored time of 0 or less
     * means no creation date.
     */
    public AccountKeys(Parcel in) {
        ecdhKeys = MessageCrypto.importKeyPair(in.readString());
        ecdsaKeys = MessageCrypto.importKeyPair(in.readString());
        version = in.readInt();
        root = in.readInt() != 0;
        clientSignature = in.readString();
        serverSignature = in.readString();

        long time = in.readLong();
        dateCreated = time > 0 ? new Date(time) : null;
    }

    /**
     * Used by fromJson to restore every field as stored, without signing anything again.
     */
    private AccountKeys(KeyPair ecdhKeys, KeyPair ecdsaKeys, int version, boolean root, String clientSignature, String serverSignature, Date dateCreated) {
        this.ecdhKeys = ecdhKeys;
        this.ecdsaKeys = ecdsaKeys;
        this.version = version;
        this.root = root;
        this.clientSignature = clientSignature;
        this.serverSignature = serverSignature;
        this.dateCreated = dateCreated;
    }

    /**
     * Creates and signs a new key set. serverSignature and dateCreated stay null, so
     * verifySignatures returns false for it until both are set.
     */
    public AccountKeys(KeyPair ecdhKeys, KeyPair ecdsaKeys, int version, boolean root, PrivateKey clientPrivateKey, String username) {
        this.ecdhKeys = ecdhKeys;
        this.ecdsaKeys = ecdsaKeys;
        this.version = version;
        this.root = root;

        // The signed bytes cover the version, the username and both public keys, so changing any
        // of them after signing invalidates clientSignature.
        byte[] data = buildSignatureData(username);
        this.clientSignature = MessageCrypto.signData(clientPrivateKey, new byte[][]{data});
        this.serverSignature = null;
        this.dateCreated = null;
    }

    /**
     * Every key is required and a missing one throws JSONException. A date_created of 0 or less
     * becomes null, which later makes verifySignatures return false.
     */
    public static AccountKeys fromJson(JSONObject json) throws JSONException {
        int version = json.getInt("version");
        boolean isRoot = json.getBoolean("is_root");
        KeyPair ecdhKeys = MessageCrypto.importKeyPair(json.getString("ecdh"));
        KeyPair ecdsaKeys = MessageCrypto.importKeyPair(json.getString("ecdsa"));
        String clientSignature = json.getString("client_signature");
        String serverSignature = json.getString("server_signature");
        long date = json.getLong("date_created");
        Date dateCreated = date > 0 ? new Date(date) : null;

        return new AccountKeys(ecdhKeys, ecdsaKeys, version, isRoot, clientSignature, serverSignature, dateCreated);
    }

    /**
     * Layout is a 4-byte little-endian version, then the username, then the PEM of the ECDH and
     * ECDSA public keys. For example, version 1 begins with bytes 01 00 00 00. Returns null if any
     * write fails.
     */
    private byte[] buildSignatureData(String username) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(version).array());
            // getBytes uses the platform default charset, so signer and verifier must agree on it
            // for non-ASCII usernames.
            baos.write(username.getBytes());
            baos.write(MessageCrypto.toPem(ecdhKeys.getPublic()).getBytes());
            baos.write(MessageCrypto.toPem(ecdsaKeys.getPublic()).getBytes());
            return baos.toByteArray();
        }
        catch (Exception e) {
            Logger.trace("Error building signature data");
        }
        return null;
    }

    /**
     * Returns false without checking anything when a key pair, a signature, the date or signingKey
     * is null, or the version is 0 or below. Otherwise the client signature is checked against
     * signingKey and the server signature with MessageCrypto's own verifier, and both must pass.
     */
    public final boolean verifySignatures(PublicKey signingKey, String username) {
        if (ecdhKeys == null || ecdsaKeys == null || version <= 0 || clientSignature == null || serverSignature == null || this.dateCreated == null || signingKey == null) {
            Logger.fatal("Invalid: Null property");
            return false;
        }

        // The data is rebuilt from username, so it must be the same string that was passed as
        // username when the keys were signed.
        byte[] data = buildSignatureData(username);
        boolean clientSigOK = MessageCrypto.verifySignature(signingKey, this.clientSignature, new byte[][]{data});
        // Both checks run even when the first fails, so the log line below can report each result.
        boolean serverSigOk = MessageCrypto.verifySignature(this.serverSignature, new byte[][]{data});

        if (clientSigOK && serverSigOk) {
            return true;
        }

        Logger.fatal("Invalid signatures: clientSig[" + (clientSigOK ? "VALID":"INVALID") + "], serverSig[" + (serverSigOk ? "VALID":"INVALID") + "]");

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "AccountKeys{" +
                "mVersion=" + version +
                ", mDateCreated=" + this.dateCreated +
                ", mRoot=" + this.root +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Whole key pairs are written through toPem, and the Parcel constructor reads them back
        // with importKeyPair.
        dest.writeString(MessageCrypto.toPem(ecdhKeys));
        dest.writeString(MessageCrypto.toPem(ecdsaKeys));
        dest.writeInt(this.version);
        dest.writeInt(this.root ? 1 : 0);
        dest.writeString(this.clientSignature);
        dest.writeString(this.serverSignature);
        // A null date is written as 0, which the Parcel constructor turns back into null.
        dest.writeLong(this.dateCreated != null ? this.dateCreated.getTime() : 0);
    }

    public static final Parcelable.Creator<AccountKeys> CREATOR = new Parcelable.Creator<AccountKeys>() {
        public AccountKeys createFromParcel(Parcel in) {
            return new AccountKeys(in);
        }

        public AccountKeys[] newArray(int size) {
            return new AccountKeys[size];
        }
    };
}
