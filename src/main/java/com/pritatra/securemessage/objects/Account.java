/*
 * Holds the signed-in user's account state and persists it two ways: the whole object as JSON,
 * encrypted with a password derived from the username, in a per-user file, and just the username
 * and token in a private SharedPreferences store. saveToFile and loadFile share the static lock so
 * a file write and read never interleave, and they go through writeToStream and loadFromStream,
 * which frame the ciphertext behind a 4-byte little-endian marker. toJson and fromJson must agree
 * on key names. copyFrom replaces this instance's state and rewrites the preferences, while
 * loadFromPreferences restores only username and token after clearing everything else.
 */
package com.pritatra.securemessage.objects;

import android.content.Context;
import android.content.SharedPreferences;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Account {
    /**
     * Static, so it serializes file reads and writes across all Account instances; the
     * synchronized instance methods lock on the individual object instead.
     */
    private static final Object lock = new Object();
    public String username;
    public String token;
    public boolean approved;
    public boolean tosAccepted = false;
    private String email;
    /**
     * Final, so fromJson, copyFrom and clear change its contents in place and anyone holding this
     * reference sees the updates.
     */
    public final AccountSettings settings = new AccountSettings();
    /**
     * Filled only by fromJson and copyFrom, and emptied by clear.
     */
    private final List<String> gcmSubscriptions = new ArrayList<>();
    public int serverKeyVersion;
    public Date serverKeyDate;
    /**
     * -1 marks an account that holds no loaded data; fromJson uses the current time when the JSON
     * lacks the key.
     */
    public long accountUpdated = -1;

    /**
     * Returns null if the file is missing, has the wrong marker, fails to decrypt or fails to
     * parse. The base36 form of username acts as the decryption password and must match the one
     * saveToFile uses.
     */
    public static Account loadFile(Context context, String username) {
        synchronized (lock) {
            try {
                File file = FileUtils.getSraFile(context, username);
                if (file.exists()) {
                    return loadFromStream(new FileInputStream(file), MessageCrypto.encodeBase36(username));
                }
                // Reached only when the file is absent; the method then falls through and returns
                // null.
                Logger.fatal("Account file does not exist: " + file.getAbsolutePath());
            } catch (Exception e) {
                Logger.fatal("Error loading account info from file");
            }
        }

        return null;
    }

    /**
     * Reads the 4-byte marker, decrypts the rest into memory and parses it as an Account. Returns
     * null on a wrong marker, a failed decrypt or any exception; the decrypt failure is not logged
     * here.
     */
    private static Account loadFromStream(InputStream input, String password) {
        try {
            byte[] magic = new byte[4];
            //noinspection ResultOfMethodCallIgnored
            input.read(magic);
            int fileHeader = ByteBuffer.wrap(magic).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // account files start with this fixed marker
            if (fileHeader != 0x2001ABAB) {
                Logger.fatal("Invalid file format");
                input.close();
                return null;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if (!MessageCrypto.decryptStream(password, input, baos)) {
                return null;
            }

            // toString decodes with the platform default charset, matching the default-charset
            // getBytes in writeToStream.
            Account account = fromJson(new JSONObject(baos.toString()));
            Logger.warn("Read account " + account.username + " from file");
            return account;
        } catch (Exception e) {
            Logger.fatal("Error loading account info from file");
        }
        return null;
    }

    /**
     * Only username and the settings object with its three boolean flags are required, and a
     * missing one throws JSONException. Optional fields fall back to null, false or 0, for example
     * a JSON without keyVersion gives serverKeyVersion 0.
     */
    public static Account fromJson(JSONObject jo) throws JSONException {
        Account account = new Account();
        account.username = jo.getString("username");
        account.token = jo.optString("token", null);
        account.approved = jo.optBoolean("isApproved");
        account.tosAccepted = jo.optBoolean("TOSAccepted");
        account.email = jo.optString("email", null);

        // load from settings
        JSONObject settingsJson = jo.getJSONObject("settings");
        // Built as a separate object and then copied in, because the settings field is final and
        // cannot be reassigned.
        AccountSettings settings = new AccountSettings();
        settings.settingsInitialized = settingsJson.getBoolean("settings_initialized");
        settings.discoverabilityInitialized = settingsJson.getBoolean("discoverability_initialized");
        settings.readReceipts = settingsJson.getBoolean("read_receipts");
        // Both identity lists are optional; each element goes through the DiscoverableIdentity
        // JSON constructor, which throws if any of its keys is missing.
        if (settingsJson.has("linked_emails")) {
            JSONArray linkedEmails = settingsJson.getJSONArray("linked_emails");
            for (int i = 0; i < linkedEmails.length(); i++) {
                settings.linkedEmails.add(new DiscoverableIdentity(linkedEmails.getJSONObject(i)));
            }
        }
        if (settingsJson.has("linked_phone_numbers")) {
            JSONArray linkedPhoneNumbers = settingsJson.getJSONArray("linked_phone_numbers");
            for (int i = 0; i < linkedPhoneNumbers.length(); i++) {
                settings.linkedPhoneNumbers.add(new DiscoverableIdentity(linkedPhoneNumbers.getJSONObject(i)));
            }
        }
        account.settings.copyFrom(settings);

        account.serverKeyVersion = jo.optInt("keyVersion");
        long keyDateLong = jo.optLong("keyDate");
        // A missing key or 0 gives null, which pairs with toJson leaving keyDate out when
        // serverKeyDate is null, since putOpt skips null values.
        account.serverKeyDate = keyDateLong > 0 ? new Date(keyDateLong) : null;

        account.gcmSubscriptions.clear();
        if (jo.has("gcmSubscriptions")) {
            JSONArray gcmSubscriptions = jo.getJSONArray("gcmSubscriptions");
            for (int i = 0; i < gcmSubscriptions.length(); i++) {
                account.gcmSubscriptions.add(gcmSubscriptions.getString(i));
            }
        }

        // JSON without accountUpdated is stamped with the current time rather than -1.
        account.accountUpdated = jo.has("accountUpdated") ? jo.getLong("accountUpdated") : System.currentTimeMillis();

        return account;
    }

    /**
     * Writes the marker, then the encrypted JSON, and returns what encryptStreamWithPassword
     * reports, or false on any exception. Synchronized so clear and copyFrom, which lock the same
     * object, cannot change fields while toJson reads them.
     */
    private synchronized boolean writeToStream(OutputStream output, String password) {
        try {
            InputStream input = new ByteArrayInputStream(this.toJson().toString().getBytes());
            output.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0x2001ABAB).array());

            boolean ok = MessageCrypto.encryptStreamWithPassword(password, input, output);

            Logger.warn("Wrote account " + username + " to file");
            return ok;
        } catch (Exception e) {
            Logger.trace("Error saving account info to file");
            return false;
        }
    }

    /**
     * putOpt skips null values, so token, email and keyDate are left out when null, while the
     * booleans and ints are always written; gcmSubscriptions is written only when non-empty, and
     * fromJson reads a missing key as an empty list.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("username", username);
        jo.putOpt("token", token);
        jo.putOpt("isApproved", approved);
        jo.putOpt("TOSAccepted", tosAccepted);
        jo.putOpt("email", email);
        jo.putOpt("settings", settings.toJson());
        jo.putOpt("keyVersion", serverKeyVersion);
        jo.putOpt("keyDate", serverKeyDate == null ? null : serverKeyDate.getTime());
        jo.putOpt("accountUpdated", accountUpdated);

        if (!gcmSubscriptions.isEmpty()) {
            JSONArray gcmSubscriptions = new JSONArray();

            for (String subscription : this.gcmSubscriptions) {
                gcmSubscriptions.put(subscription);
            }

            jo.put("gcmSubscriptions", gcmSubscriptions);
        }

        return jo;
    }

    /**
     * Returns every field to the value a new Account starts with; settings is reset in place
     * because it is final.
     */
    public synchronized void clear() {
        Logger.warn("Clearing account info");
        username = null;
        token = null;
        approved = false;
        email = null;
        serverKeyVersion = 0;
        serverKeyDate = null;
        accountUpdated = -1;

        settings.reset();

        gcmSubscriptions.clear();

        tosAccepted = false;
    }

    /**
     * Runs saveToFile on the app executor and discards its boolean result, so the caller gets no
     * signal of failure.
     */
    public final void saveAsync(final Context context) {
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                saveToFile(context);
            }
        });
    }

    /**
     * Copies every field from account and then overwrites the userlogin preferences with the new
     * username and token. A null argument clears this account and leaves the preferences
     * untouched.
     */
    public synchronized void copyFrom(Account account) {
        if (account != null) {
            this.username = account.username;
            this.token = account.token;
            this.approved = account.approved;
            this.email = account.email;

            this.settings.copyFrom(account.settings);

            serverKeyVersion = account.serverKeyVersion;
            serverKeyDate = account.serverKeyDate;

            gcmSubscriptions.clear();
            gcmSubscriptions.addAll(account.gcmSubscriptions);
            accountUpdated = account.accountUpdated;

            tosAccepted = account.tosAccepted;

            SharedPreferences.Editor userLogin = MyApp.getContext().getSharedPreferences("com.pritatra.securemessage.userlogin", Context.MODE_PRIVATE).edit();
            // clear() drops any other keys in that preferences file first; commit writes
            // synchronously, so the values are stored before copyFrom returns.
            userLogin.clear().putString("com.pritatra.securemessage.username", this.username).putString("com.pritatra.securemessage.token", this.token).commit();
        } else {
            clear();
        }
    }

    /**
     * Clears all state, then restores only username and token from the keys copyFrom writes.
     * Returns false, leaving the account cleared, unless both keys exist.
     */
    public synchronized boolean loadFromPreferences() {
        clear();

        SharedPreferences userlogin = MyApp.getContext().getSharedPreferences("com.pritatra.securemessage.userlogin", Context.MODE_PRIVATE);

        if (userlogin.contains("com.pritatra.securemessage.username") &&
                userlogin.contains("com.pritatra.securemessage.token")) {
            this.username = userlogin.getString("com.pritatra.securemessage.username", null);
            this.token = userlogin.getString("com.pritatra.securemessage.token", null);

            Logger.debugFormat("Account [%s] loaded from shared preferences", this.username);
            return true;
        }

        return false;
    }

    /**
     * Both the file path and the password come from the current username, so it must be set first;
     * the static lock keeps loadFile from reading a half-written file.
     */
    public final boolean saveToFile(Context context) {
        synchronized (lock) {
            try {
                return writeToStream(new FileOutputStream(FileUtils.getSraFile(context, this.username)), MessageCrypto.encodeBase36(this.username));
            } catch (Exception e) {
                Logger.trace("Error saving account info to file");
                return false;
            }
        }
    }

    @Override
    public final String toString() {
        return "Account{" +
                "username='" + username + '\'' +
                ", token='" + token + '\'' +
                ", approved=" + approved +
                ", tosAccepted=" + tosAccepted +
                ", email='" + email + '\'' +
                ", settings=" + settings +
                ", gcmSubscriptions=" + gcmSubscriptions.size() +
                ", serverKeyVersion=" + serverKeyVersion +
                ", serverKeyDate=" + serverKeyDate +
                ", accountUpdated=" + accountUpdated +
                '}';
    }
}
