package com.pritatra.securemessage.keymgmt;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.fcm.GcmHelper;
import com.pritatra.securemessage.objects.AccountKeyChain;
import com.pritatra.securemessage.objects.AccountKeys;
import com.pritatra.securemessage.objects.ConversationHeader;
import com.pritatra.securemessage.objects.ConversationItem;
import com.pritatra.securemessage.objects.ConversationManager;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.objects.FriendKeyChains;
import com.pritatra.securemessage.objects.KeyTokenPayload;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.PublicKeyChain;
import com.pritatra.securemessage.objects.PublicKeys;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;
import com.pritatra.securemessage.util.MessageCrypto;

/**
 * Manages keys for this user and others on the network
 *
 */
public final class KeyManager {
    /**
     * Eagerly created singleton; every public method is synchronized on this one instance, so key
     * generation, download and deletion never interleave with each other.
     */
    private static final KeyManager INSTANCE = new KeyManager();

    private KeyManager() {
    }

    /**
     * @return singleton instance
     */
    public static KeyManager getInstance() {
        return INSTANCE;
    }

    /**
     * Generates a new account keys using the specified username. This method blocks
     * while communicating with the server.
     *
     * @param username the username
     * @param newKeyChain whether a new key chain should be generated
     * @return AccountKeys object of the newly-generated keys or null on failure
     * @throws IllegalArgumentException if the username is invalid
     */
    public synchronized AccountKeys generateAccountKeys(String username, boolean newKeyChain) {
        // Rejected before any login check, so a null or empty username is a caller error rather
        // than a null result.
        if (username == null || username.isEmpty()) {
            throw new IllegalArgumentException("username is required");
        }

        try {
            // Keys are only generated for the user currently logged in; any other username yields
            // null without contacting the server.
            if (MyApp.isLoggedIn() == false || username.equals(MyApp.getUsername()) == false) {
                Logger.verboseFormat("User [%s] not logged in, can't generate new keys", username);
                return null;
            }

            RestClient restClient = RestClient.getInstance();
            String userKey = MyApp.getUserKey();

            // Get the token used for the new keys
            RestPayloadResponse<KeyTokenPayload> response = restClient.getKeyToken(userKey);
            KeyTokenPayload keyTokenPayload = response.getPayload();

            if (response.getCode() == RestResponseCode.SUCCESS && keyTokenPayload != null) {
                // The token carries the latest key version on the server; the new keys take
                // version + 1, e.g. server version 3 gives new keys version 4.
                int version = keyTokenPayload.version; // last version of the keys

                // If not a new chain, make sure the keys exist on this device
                AccountKeys oldAccountKeys = null;

                // Extending an existing chain needs the previous keys on this device, because
                // their ECDSA private key signs the new set.
                if (!newKeyChain) {
                    AccountKeyChain chain = MyApp.getAccountKeys();

                    if (chain == null) {
                        Logger.fatal("No keys on device");
                        return null;
                    }

                    // Get the previous version of the keys
                    oldAccountKeys = MyApp.getAccountKeys().getKey(version);

                    if (oldAccountKeys == null) {
                        Logger.fatal("Could not find key version [" + version + "]");
                        return null;
                    }

                    // Make sure the cached key chain is valid
                    if (!chain.isValid()) {
                        Logger.fatal("Invalid key chain");
                        return null;
                    }
                }

                // Generate new keys with next version number
                AccountKeys newKeys;

                if (newKeyChain) {
                    // A new chain starts without a link to earlier keys, so no previous private
                    // key is passed.
                    newKeys = MessageCrypto.generateAccountKeys(username, version + 1);
                } else {
                    newKeys = MessageCrypto.generateAccountKeys(username, version + 1, oldAccountKeys.ecdsaKeys.getPrivate());
                }

                if (newKeys != null) {
                    // Upload the new keys
                    RestPayloadResponse<PublicKeys> uploadResponse = restClient.uploadNewPublicKeys(userKey, keyTokenPayload.token, PublicKeys.fromKeys(newKeys), GcmHelper.getToken(MyApp.getContext()));
                    PublicKeys newPublicKeys = uploadResponse.getPayload();

                    // The server signature and creation date are copied onto the new keys before
                    // verification, since verifySignatures checks them.
                    if (uploadResponse.getCode() == RestResponseCode.SUCCESS && newPublicKeys != null) {
                        // Success, update the object with data from the server
                        newKeys.serverSignature = newPublicKeys.serverSignature;
                        newKeys.dateCreated = newPublicKeys.dateCreated;

                        // Verify the new keys before saving them
                        if (!newKeys.verifySignatures((newKeyChain ? newKeys.ecdsaKeys : oldAccountKeys.ecdsaKeys).getPublic(), MyApp.getUsername())) {
                            Logger.fatal("Error validating new keys: " + newKeys);
                            return null;
                        }

                        // Create a new chain if needed
                        if (newKeyChain) {
                            // Replacing the chain only after upload and verification succeed means
                            // a failure leaves the old chain in place.
                            MyApp.setAccountKeys(new AccountKeyChain(username));
                        }

                        // Update the account keys with the new set and save them
                        MyApp.getAccountKeys().addKeys(newKeys);
                        MyApp.getAccountKeys().save(MyApp.getContext());

                        MyApp.getSession().serverKeyVersion = newPublicKeys.version;
                        MyApp.getSession().serverKeyDate = newPublicKeys.dateCreated;

                        if (newKeyChain) {
                            // Headers secured under the old chain are cleared once a new chain
                            // replaces it.
                            MyApp.getFriendData().clearSecureHeaders();
                        }

                        return newKeys;
                    } else {
                        Logger.fatal("Error uploading keys to server [" + uploadResponse.getCode() + "]");
                        return null;
                    }
                } else {
                    Logger.fatal("Error creating account keys");
                }
            } else {
                Logger.fatal("Error obtaining login token [" + response.getCode() + "]");
            }
        } catch(Exception e) {
            // Any exception, including a null response, ends in a null result.
            Logger.trace("Error generating new account keys");
        }

        return null;
    }

    /**
     * Downloads a user's public key chain from the server
     *
     * @param friend the user to download the key chain for
     * @return the user's PublicKeyChain or null on error
     * @throws IllegalArgumentException if the friend object is null
     */
    public synchronized PublicKeyChain downloadFriendKeyChain(Friend friend) {
        if (friend == null) {
            throw new IllegalArgumentException("Friend is required");
        }

        try {
            if (MyApp.isLoggedIn() == false) {
                Logger.fatal("User must be logged in");
                return null;
            }

            RestPayloadResponse<PublicKeyChain> response = RestClient.getInstance().getPublicKeyChain(MyApp.getUserKey(), friend.username);

            if (response != null && response.getCode() == RestResponseCode.SUCCESS && response.getPayload() != null) {
                PublicKeyChain newKeyChain = response.getPayload();
                // An empty chain is still returned as non-null, so callers must check
                // keys.isEmpty() to tell "no keys" from an error.
                if (newKeyChain != null && !newKeyChain.keys.isEmpty()) {
                    // See if this user already exists in our keys database
                    PublicKeyChain oldKeyChain = MyApp.getFriendKeys().getKeyChain(friend.username);
                    int oldVersion = oldKeyChain == null ? 0 : oldKeyChain.getLatestVersion();

                    // A chain with the same latest version is not revalidated or stored again; the
                    // cached chain is returned.
                    if (oldVersion > 0 && oldVersion == newKeyChain.getLatestVersion()) {
                        Logger.warn("Already have version [" + oldVersion + "] of " + friend.username + "'s keys");
                        return oldKeyChain;
                    }

                    // Make sure found keys belong to expected user and hash & verification test out
                    if (newKeyChain.username.equals(friend.username) == false ||
                            newKeyChain.isValid() == false) {
                        Logger.fatal("Invalid key chain downloaded for [" + friend.username + "]");
                        return null;
                    }

                    // Set update date and save
                    newKeyChain.lastUpdated = System.currentTimeMillis();
                    MyApp.getFriendKeys().addKeyChain(newKeyChain);

                    // Update the user's stored keys for this friend
                    friend.keyVersion = newKeyChain.getLatestVersion();

                    // The chain is kept both in the in-memory store and in the per-user saved
                    // file; both must be updated together.
                    FriendKeyChains storedChains = FriendKeyChains.load(MyApp.getContext(), MyApp.getUsername());

                    if (storedChains == null) {
                        storedChains = new FriendKeyChains(MyApp.getUsername());
                    }

                    storedChains.addKeyChain(newKeyChain);
                    storedChains.save(MyApp.getContext());

                    ConversationManager manager = MyApp.getFriendData();

                    // Messages and headers that could not be decrypted before are retried now that
                    // the new keys are in place.
                    if (manager.hasSecureConversation(friend.username)) {
                        // Retry decryption of the conversation's messages with the new keys
                        for (ConversationItem item : manager.getOrCreateSecureConversation(friend.username).getItems()) {
                            if (item instanceof Message2) {
                                ((Message2) item).decrypt();
                            }
                        }
                    }

                    ConversationHeader header = manager.findHeaderForUser(friend.username);

                    if (header != null) {
                        header.decryptHeader();
                    }

                    return newKeyChain;
                } else {
                    Logger.warn(friend.username + " has no keys");
                    return newKeyChain;
                }
            } else {
                Logger.fatal("Error downloading friend key chain [" + friend.username + "]");
                return null;
            }
        } catch (Exception e) {
            Logger.trace("Error downloading friend key chain [" + friend.username + "]");
            return null;
        }
    }

    /**
     * Deletes a user's PublicKeyChain on the local device only
     *
     * @param username the user to delete the chain for
     * @return true if deleted
     */
    public synchronized boolean deleteFriendKeyChain(String username) {
        try {
            // Removes the chain from memory and from the saved file; returns true even when no
            // chain existed for this username.
            MyApp.getFriendKeys().removeKeyChain(username);

            // Remove from saved keys list
            FriendKeyChains storedChains = FriendKeyChains.load(MyApp.getContext(), MyApp.getUsername());

            if (storedChains != null && storedChains.hasKeyChain(username)) {
                storedChains.removeKeyChain(username);
                storedChains.save(MyApp.getContext());
            }

            return true;
        } catch (Exception e) {
            Logger.trace("Error deleting friend key chain");
            return false;
        }
    }
}
