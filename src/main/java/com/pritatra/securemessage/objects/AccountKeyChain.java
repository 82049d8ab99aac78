/*
 * Holds one user's own key sets in a map ordered by version, and converts the whole chain to and
 * from an encrypted file format. The format is a four-byte little-endian marker followed by the
 * chain's JSON, encrypted by MessageCrypto under a password. save and the Context-based load use
 * the Base36 encoding of the username as that password, together with the file FileUtils gives for
 * the user; backups use a password the caller supplies. A static lock keeps file reads and writes
 * apart across instances, and isValid checks the version sequence and each key's signatures.
 */
package com.pritatra.securemessage.objects;

import android.content.Context;

import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PublicKey;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's own key chain (private keys), version to keys. Kept in the user's private
 * storage and written to backups with the user's password.
 */
public final class AccountKeyChain {
    /**
     * Static, so saves and loads of every chain in the process share this one lock, whichever
     * instance they come from.
     */
    private static final Object fileLock = new Object();
    /**
     * Written first, in little-endian order, and checked on load so that other files are turned
     * away before any decryption is tried.
     */
    private static final int MAGIC = 0x2001CDCD;

    public final String username;
    /**
     * A TreeMap keeps the versions sorted, so lastKey is the newest and both isValid and toJson
     * iterate from oldest to newest.
     */
    public final TreeMap<Integer, AccountKeys> keys = new TreeMap<>();

    public AccountKeyChain(String username) {
        // A null or empty username is rejected; the file location and the storage password both
        // come from it.
        if (username == null || username.isEmpty()) {
            throw new IllegalArgumentException("null username");
        }
        this.username = username;
    }

    /**
     * The stored chain of this user, or null when there is none.
     */
    public static AccountKeyChain load(Context context, String username) {
        synchronized (fileLock) {
            try {
                File file = FileUtils.getSrkFile(context, username);
                // A missing file is logged and gives null, just as any read failure does, so
                // callers cannot tell the two cases apart.
                if (!file.exists()) {
                    Logger.fatal("Account key chain file does not exist: " + file.getAbsolutePath());
                    return null;
                }
                // The local file is decrypted with the Base36 form of the username as its
                // password, the same one save uses.
                return load(new FileInputStream(file), MessageCrypto.encodeBase36(username));
            } catch (Exception e) {
                Logger.trace("Error reading account key chain file");
                return null;
            }
        }
    }

    /**
     * Reads a chain written by save or writeBackup; null on error.
     */
    public static AccountKeyChain load(InputStream in, String password) {
        try {
            byte[] bytes = new byte[4];
            // The first four bytes are decoded little-endian, the same order writeBackup uses for
            // the marker.
            in.read(bytes);
            if (ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() != MAGIC) {
                Logger.fatal("Invalid file format");
                in.close();
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // When decryptStream reports failure, load returns null without parsing anything.
            if (!MessageCrypto.decryptStream(password, in, out)) {
                return null;
            }
            // out.toString uses the platform default charset, as getBytes() does in writeBackup.
            JSONObject json = new JSONObject(out.toString());
            AccountKeyChain chain = new AccountKeyChain(json.getString("username"));
            JSONArray array = json.getJSONArray("keys");
            for (int i = 0; i < array.length(); i++) {
                AccountKeys k = AccountKeys.fromJson(array.getJSONObject(i));
                // Keys are indexed by their own version field; if a version appears twice in the
                // file, the last one read is kept.
                chain.keys.put(k.version, k);
            }
            Logger.warn("Read " + chain.keys.size() + " account key(s) for " + chain.username);
            return chain;
        } catch (Exception e) {
            Logger.trace("Error reading account key chain");
            return null;
        }
    }

    public boolean writeBackup(OutputStream out, String password) {
        try {
            // Only the JSON is encrypted; the marker in front of it is written as plain bytes.
            byte[] data = toJson().toString().getBytes();
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(MAGIC).array());
            // The return value is the success flag from the encryption step.
            boolean ok = MessageCrypto.encryptStreamWithPassword(password, new ByteArrayInputStream(data), out);
            Logger.warn("Wrote " + keys.size() + " account key(s) for " + username);
            return ok;
        } catch (Exception e) {
            Logger.trace("Error writing account key chain");
            return false;
        }
    }

    public boolean save(Context context) {
        synchronized (fileLock) {
            try {
                // Runs under the same lock as the Context-based load, so within this process the
                // two never interleave.
                return writeBackup(new FileOutputStream(FileUtils.getSrkFile(context, username)), MessageCrypto.encodeBase36(username));
            } catch (Exception e) {
                Logger.trace("Error writing account key chain file");
                return false;
            }
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("username", username);
        JSONArray array = new JSONArray();
        for (AccountKeys k : keys.values()) {
            JSONObject jk = new JSONObject();
            jk.put("version", k.version);
            jk.put("is_root", k.root);
            // Both key pairs are written as PEM text by MessageCrypto.
            jk.put("ecdh", MessageCrypto.toPem(k.ecdhKeys));
            jk.put("ecdsa", MessageCrypto.toPem(k.ecdsaKeys));
            jk.put("client_signature", k.clientSignature);
            jk.put("server_signature", k.serverSignature);
            // A missing creation date is stored as 0.
            jk.put("date_created", k.dateCreated == null ? 0 : k.dateCreated.getTime());
            array.put(jk);
        }
        json.put("keys", array);
        return json;
    }

    public int getLatestVersion() {
        // An empty chain reports version 0. Example: versions 1, 2 and 3 give 3.
        return keys.isEmpty() ? 0 : keys.lastKey();
    }

    public int getKeyCount() {
        return keys.size();
    }

    public boolean hasVersion(int version) {
        return keys.containsKey(version);
    }

    public AccountKeys getKey(int version) {
        return keys.get(version);
    }

    public void addKeys(AccountKeys k) {
        // A key whose version already exists replaces the old entry.
        keys.put(k.version, k);
    }

    /**
     * Versions ascend one by one, only the first key is root, and each key's signatures check
     * out: a root key signed with its own ECDSA key, later keys with the previous version's.
     */
    public boolean isValid() {
        try {
            // Walks the versions from oldest upward: only the first entry may be root, and each
            // later entry needs its predecessor. An empty map passes.
            boolean rootExpected = true;
            for (Entry<Integer, AccountKeys> entry : keys.entrySet()) {
                int version = entry.getKey();
                AccountKeys k = entry.getValue();
                // Example: {1 root, 2, 3} passes; {1 root, 3} fails at 3 because 2 is missing; {1
                // root, 2 root} fails at 2; {2 root, 3} passes, since the lowest entry only has to
                // be root.
                if (rootExpected != k.root || (!rootExpected && !keys.containsKey(version - 1))) {
                    Logger.fatal("Invalid key sequence at version [" + version + "]");
                    return false;
                }
                // A root key is verified with its own ECDSA public key, and each later key with
                // the previous version's key, which links every key back to the root.
                PublicKey signingKey = k.root ? k.ecdsaKeys.getPublic() : keys.get(version - 1).ecdsaKeys.getPublic();
                if (!k.verifySignatures(signingKey, username)) {
                    Logger.fatal("Invalid signature for key version [" + version + "]");
                    return false;
                }
                rootExpected = false;
            }
            return true;
        } catch (Exception e) {
            Logger.trace("Error checking validity of account key chain");
            return false;
        }
    }

    @Override
    public String toString() {
        return "AccountKeyChain{username='" + username + "', keys=" + keys.keySet() + "}";
    }
}
