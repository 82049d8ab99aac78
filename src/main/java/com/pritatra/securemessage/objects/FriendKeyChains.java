/*
 * Keeps one account's public key chains in a map keyed by each chain's username and stores them in
 * an encrypted file. load opens the account's file, checks a 4-byte little-endian marker, decrypts
 * the rest with a password derived from the username, and rebuilds the map from JSON through
 * fromJson. save runs the reverse path through toJson and write, which puts the same marker in
 * front of the ciphertext. One static lock is shared by every instance, so a load in this class
 * never overlaps a save. load and save catch exceptions and report failure as null or false.
 */
package com.pritatra.securemessage.objects;

import android.content.Context;

import com.pritatra.securemessage.MyApp;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FriendKeyChains {
    /**
     * Static, so it guards the file across all instances; load and save hold it for the whole read
     * or write.
     */
    private static final Object fileLock = new Object();
    public final String mUsername;
    /**
     * Keyed by PublicKeyChain.username, so adding a chain whose username is already present
     * replaces the earlier chain.
     */
    public final Map<String, PublicKeyChain> keyChains = new HashMap<>();

    /**
     * Rejecting null or empty means every instance, including those built by fromJson, has a
     * username to derive its file and password from.
     */
    public FriendKeyChains(String username) {
        if (username == null || username.isEmpty()) {
            throw new IllegalArgumentException("null username");
        } else {
            mUsername = username;
        }
    }

    public static FriendKeyChains load(Context context, String username) {
        FriendKeyChains friendKeyChains;
        synchronized (fileLock) {
            friendKeyChains = null;
            try {
                File file = FileUtils.getSrpFile(context, username);
                if (file.exists()) {
                    // Same derivation as save, so a file written for a username decrypts with that
                    // username.
                    String password = MessageCrypto.encodeBase36(username);
                    // read returns null on a wrong marker or a failed decrypt, and load passes
                    // that null on.
                    friendKeyChains = read(new FileInputStream(file), password);
                } else {
                    Logger.fatal("Friend key chain file does not exist: " + file.getAbsolutePath());
                }
            } catch (Exception ex) {
                Logger.trace("Error reading friend key chain file");
            }
        }
        return friendKeyChains;
    }

    private static FriendKeyChains read(InputStream inputStream, String password) {
        FriendKeyChains friendKeyChains = null;
        try {
            byte[] bytes = new byte[4];
            inputStream.read(bytes);
            // The first 4 bytes are read as a little-endian int and compared with the fixed marker
            // that write puts before the ciphertext; any other value ends the read with null.
            int magic = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (magic != 536997871) {
                Logger.fatal("Invalid file format");
                inputStream.close();
            } else {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                // decryptStream consumes the rest of the stream after the marker. Only on true is
                // the plaintext parsed; toString uses the platform default charset, as getBytes
                // does in write.
                if (MessageCrypto.decryptStream(password, inputStream, outputStream)) {
                    JSONObject jsonObject = new JSONObject(outputStream.toString());
                    friendKeyChains = fromJson(jsonObject);
                    Logger.warn("Read " + friendKeyChains.keyChains.size() + " friend key chain(s) from file for " + friendKeyChains.mUsername);
                }
            }
        } catch (Exception ex) {
            Logger.trace("Error reading friend key chain file");
        }
        return friendKeyChains;
    }

    private static FriendKeyChains fromJson(JSONObject jsonObject) throws JSONException {
        // getString and getJSONArray throw JSONException when a key is missing; read catches it,
        // so such a file loads as null.
        String username = jsonObject.getString("username");
        FriendKeyChains friendKeyChains = new FriendKeyChains(username);

        JSONArray keyChainsArray = jsonObject.getJSONArray("key_chains");
        for (int i = 0; i < keyChainsArray.length(); i++) {
            PublicKeyChain publicKeyChain = PublicKeyChain.fromJson(keyChainsArray.getJSONObject(i));
            // addKeyChain puts into the map, so two chains in the file with the same username load
            // as one, the later winning.
            friendKeyChains.addKeyChain(publicKeyChain);
        }

        return friendKeyChains;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("username", mUsername);
        JSONArray keyChainsArray = new JSONArray();
        for (PublicKeyChain keyChain : keyChains.values()) {
            // Chains with no keys are left out, so they are dropped from the file and absent after
            // the next load.
            if (!keyChain.keys.isEmpty()) {
                keyChainsArray.put(keyChain.toJson());
            }
        }
        jsonObject.put("key_chains", keyChainsArray);
        return jsonObject;
    }

    private boolean write(OutputStream outputStream, String password) {
        boolean success = false;
        try {
            JSONObject jsonObject = toJson();
            String dataStr = jsonObject.toString();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(dataStr.getBytes());
            outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(536997871).array());
            success = MessageCrypto.encryptStreamWithPassword(password, inputStream, outputStream);
            Logger.warn("Wrote " + keyChains.size() + " friend key chains to file for " + mUsername);
        } catch (Exception ex) {
            Logger.trace("Error writing friend key chains to file");
        }
        return success;
    }

    public final void addKeyChain(PublicKeyChain publicKeyChain) {
        keyChains.put(publicKeyChain.username, publicKeyChain);
    }

    public final PublicKeyChain getKeyChain(String username) {
        return keyChains.get(username);
    }

    public final boolean hasKeyChain(String username) {
        return keyChains.containsKey(username);
    }

    public final PublicKeyChain removeKeyChain(String username) {
        return keyChains.remove(username);
    }

    /**
     * Overwrites the account's file; the result is whatever encryptStreamWithPassword returned, or
     * false if an exception was thrown.
     */
    public final boolean save(Context context) {
        boolean success = false;
        synchronized (fileLock) {
            try {
                File file = FileUtils.getSrpFile(context, mUsername);
                String password =  MessageCrypto.encodeBase36(mUsername);
                success = write(new FileOutputStream(file), password);
            } catch (Exception ex) {
                Logger.trace("Error writing friend key chains to file");
            }
        }
        return success;
    }

    /**
     * Queues save on the app executor and discards its result, so the caller gets no success
     * signal; save still takes fileLock on that thread.
     */
    public final void saveAsync(final Context context) {
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                save(context);
            }
        });
    }

    @Override
    public final String toString() {
        return "FriendKeyChains{mUsername='" + mUsername + "', mKeyChains=" + keyChains + "}";
    }
}
