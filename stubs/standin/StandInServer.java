package standin;

import com.pritatra.securemessage.util.AesCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * STAND-IN for the app's backend, which cannot be had. Not part of the app.
 * A small in-memory server speaking the REST contract the client uses:
 * HTTPS on 127.0.0.1:{@link #PORT} with a self-signed certificate made at start, accounts and session
 * tokens, friends, invitations, blacklist, discoverable identities, messages (plain, secure, group; one
 * id sequence), attachments, groups, public keys signed with a key of its own (made at start; the
 * app's embedded server key does not match it, so the app reports those keys invalid, as designed),
 * stats, version. Pushes are not sent anywhere: each is kept per push token (data map "type",
 * "target", "payload", encrypted with the app's AesCipher) for the start command and tests to take
 * with {@link #takePushes}. {@link #start()} runs it in the app's JVM; {@link #main} runs it alone.
 */
public final class StandInServer {

    public static final int PORT = 18443;

    // RestResponseCode numbers
    private static final int OK = 0, FAILURE = 1, BAD_CREDENTIALS = 2, TOKEN_NULL = 3, BAD_TOKEN = 4,
            INVALID_REQUEST = 13, NOT_A_USER = 14, FRIEND_EXISTS = 15, BLACKLISTED = 16, NOT_ALLOWED = 17,
            INVITATION_INVALID = 18, INVITATION_ACCEPTED = 19, IDENTITY_LINKED = 21, INVALID_IDENTITY = 24,
            NOT_IN_GROUP = 31;
    // CreateUserResponseCode numbers
    private static final int INVALID_USERNAME = 1, INVALID_PASSWORD = 2, DUPLICATE_USERNAME = 6, TOTAL_SUCCESS = 14;
    // push types (fcm.NotificationType)
    private static final int P_NEW_MESSAGE = 0, P_FRIEND_DELETED = 3, P_INVITATION = 4, P_CONVERSATION_DELETED = 5,
            P_MESSAGE_DELETED = 6, P_MESSAGE_NOTIFICATION = 7, P_GROUP_CREATED = 8, P_GROUP_UPDATED = 9,
            P_GROUP_ADDED = 10, P_GROUP_LEFT = 11, P_NEW_GROUP_MESSAGE = 12, P_GROUP_MESSAGE_DELETED = 13,
            P_GROUP_CONVERSATION_DELETED = 14, P_NEW_KEYS = 15, P_NEW_SECURE_MESSAGE = 16,
            P_SECURE_NOTIFICATION = 17, P_SECURE_MESSAGE_DELETED = 18, P_SECURE_CONVERSATION_DELETED = 19,
            P_NEW_FRIEND = 20, P_BLOCK_NOTICE = 21;
    // message kinds and message types (objects.NotificationType)
    private static final int PLAIN = 0, SECURE = 1, GROUP = 2;
    private static final int T_MESSAGE = 0, T_CONVERSATION_DESTROYED = 2, T_GROUP_CREATED = 3, T_GROUP_UPDATED = 4,
            T_GROUP_ADDED = 5, T_GROUP_LEFT = 6;

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static ExecutorService executor;
    private static KeyPair signingKey;
    private static int currentVersion = 1, floorVersion = 1;
    private static boolean unavailable;

    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();      // token -> username
    private static final Map<String, String> keyTokens = new HashMap<>();     // one-time key upload token -> username
    private static final Map<Integer, Msg> messages = new LinkedHashMap<>();  // in id order
    private static final Map<Integer, Group> groups = new HashMap<>();
    private static final Map<String, Invite> invitations = new LinkedHashMap<>();
    private static final Map<Integer, Identity> identities = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private static final List<JSONObject> stats = new ArrayList<>();
    private static final Map<String, Integer> updateCounters = new HashMap<>();
    private static int nextMessageId = 1, nextId = 1;

    private static final class User {
        String name, password, language;
        boolean promo, tos, settingsInitialized, discoverabilityInitialized, readReceipts = true;
        long updated = System.currentTimeMillis();
        final Set<String> pushTokens = new LinkedHashSet<>();
        final Map<String, String> friends = new LinkedHashMap<>();   // friend -> this user's alias for them
        final Set<String> blacklist = new LinkedHashSet<>();
        final List<JSONObject> keys = new ArrayList<>();             // full PublicKeys, version order
    }

    private static final class Msg {
        int id, kind, groupId, type, ttl, fromVersion, toVersion;
        String src, dst, text, iv, targetId, fileName;
        byte[] file, thumbnail;
        long date = System.currentTimeMillis();
        final Set<String> hidden = new HashSet<>();
        final Map<String, Long> delivered = new HashMap<>(), read = new HashMap<>();
    }

    private static final class Group {
        int id;
        String name;
        final Map<String, Long> members = new LinkedHashMap<>();    // username -> date joined
    }

    private static final class Invite {
        int id, status;
        String key, from, fromSignature, toDisplayName, toEmail, toPhone, toUsername;
        long created = System.currentTimeMillis(), statusDate = created;
    }

    private static final class Identity {
        int id, type, code;
        String owner, value;
        boolean verified, deleted;
    }

    /** A reply: HTTP status, body and its type. */
    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on https://127.0.0.1:" + PORT);
    }

    /** Starts the server unless it already runs; the state starts empty. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair tlsKey = rsa.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, tlsKey.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(tlsKey.getPrivate())));
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setKeyEntry("standin", tlsKey.getPrivate(), password, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        // trust managers passed explicitly: the default trust store fails once spongycastle is provider #1
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp521r1"));
        signingKey = ec.generateKeyPair();

        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(context));
        s.createContext("/", StandInServer::handle);
        executor = Executors.newFixedThreadPool(4);
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    /** Stops the server and drops all its state. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        synchronized (LOCK) {
            users.clear(); sessions.clear(); keyTokens.clear(); messages.clear(); groups.clear();
            invitations.clear(); identities.clear(); pushes.clear(); stats.clear(); updateCounters.clear();
            nextMessageId = 1;
            nextId = 1;
            currentVersion = 1;
            floorVersion = 1;
            unavailable = false;
        }
    }

    /** Takes (and removes) the pushes kept for a push token: data maps with "type", "target", "payload". */
    public static List<Map<String, String>> takePushes(String token) {
        synchronized (LOCK) {
            List<Map<String, String>> taken = pushes.remove(token);
            return taken == null ? new ArrayList<>() : taken;
        }
    }

    /** The verification code kept for the newest not-deleted identity with this value, or -1. */
    public static int verificationCode(String identity) {
        synchronized (LOCK) {
            int code = -1;
            for (Identity i : identities.values())
                if (!i.deleted && i.value.equalsIgnoreCase(identity)) code = i.code;
            return code;
        }
    }

    /** While set, every request is answered 503 (the backend is down); stop() clears it. */
    public static void setUnavailable(boolean down) {
        unavailable = down;
    }

    /** Sets what GET /api/version answers. */
    public static void setVersion(int current, int floor) {
        synchronized (LOCK) {
            currentVersion = current;
            floorVersion = floor;
        }
    }

    /** The connection-attempt stats received, oldest first. */
    public static List<JSONObject> stats() {
        synchronized (LOCK) {
            return new ArrayList<>(stats);
        }
    }

    // ---------------------------------------------------------------- transport

    private static void handle(HttpExchange ex) {
        Reply reply;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            synchronized (LOCK) {
                reply = unavailable ? new Reply(503, new byte[0], null) : route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                        auth, body, contentType, ex.getRemoteAddress().getAddress().getHostAddress());
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, new byte[0], null);
        }
        try {
            if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** Query values arrive unencoded except for %xx escapes; '+' stays '+'. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), unescape(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String unescape(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Reply json(int status, int code, Object payload) throws Exception {
        JSONObject o = new JSONObject().put("code", String.valueOf(code));
        if (payload != null) o.put("payload", payload);
        return new Reply(status, o.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=utf-8");
    }

    private static Reply ok(Object payload) throws Exception {
        return json(200, OK, payload);
    }

    private static Reply code(int code) throws Exception {
        return json(200, code, null);
    }

    // ---------------------------------------------------------------- routes

    private static Reply route(String method, String path, Map<String, String> q, String auth, byte[] body,
            String contentType, String caller) throws Exception {
        String route = method + " " + path;
        boolean multipart = contentType != null && contentType.startsWith("multipart/form-data");
        JSONObject in = (body.length > 0 && !multipart) ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        String basic = (auth != null && auth.startsWith("Basic ")) ? auth.substring(6).trim() : null;

        switch (route) {
            case "POST /api/login": return login(basic, in);
            case "POST /api/account": return register(in);
            case "GET /api/version":
                return ok(new JSONObject().put("current_version", currentVersion).put("floor_version", floorVersion));
            case "GET /ip":   // the caller's address (RestClient.getCurrentPublicIP, setting public_ip_url)
                return new Reply(200, caller.getBytes(StandardCharsets.UTF_8), "text/plain");
            case "POST /api/stats":
                // sent with the user's token when logged in, without one when not
                if (basic != null && !sessions.containsKey(basic)) return json(401, BAD_TOKEN, null);
                JSONArray attempts = in.optJSONArray("connectionAttempts");
                for (int i = 0; attempts != null && i < attempts.length(); i++)
                    stats.add(attempts.getJSONObject(i).put("ctype", in.optString("ctype")).put("cver", in.optString("cver")));
                return code(OK);
        }

        if (basic == null || basic.isEmpty() || basic.equals("null")) return json(401, TOKEN_NULL, null);
        User me = users.get(sessions.get(basic));
        if (me == null) return json(401, BAD_TOKEN, null);

        switch (route) {
            // accounts
            case "GET /api/account": return ok(accountJson(me, basic));
            case "PUT /api/account":
                me.tos = true;
                if (in.has("promoOptin")) me.promo = in.getBoolean("promoOptin");
                me.updated = System.currentTimeMillis();
                return code(OK);
            case "PUT /api/settings": {
                boolean value = in.getBoolean("value");
                switch (in.optString("key")) {
                    case "settingsInitialized": me.settingsInitialized = value; break;
                    case "discoverabilityInitialized": me.discoverabilityInitialized = value; break;
                    case "readReceipts": me.readReceipts = value; break;
                    default: return code(INVALID_REQUEST);
                }
                me.updated = System.currentTimeMillis();
                return code(OK);
            }
            case "POST /api/gcmsubscription":
                me.pushTokens.add(in.getString("gcmRegistrationId"));
                return code(OK);
            case "DELETE /api/gcmsubscription":
                return code(me.pushTokens.remove(q.get("gcmRegistrationId")) ? OK : INVALID_REQUEST);

            // friends and blacklist
            case "GET /api/friend": return ok(friendList(me));
            case "POST /api/friend": return addFriend(me, in.optString("friend"), in.optString("displayName", null));
            case "PUT /api/friend": {
                String friend = in.optString("friend");
                if (!me.friends.containsKey(friend)) return code(NOT_A_USER);
                me.friends.put(friend, in.optString("display_name", friend));
                return code(OK);
            }
            case "DELETE /api/friend": {
                String friend = q.get("friend");
                if (me.friends.remove(friend) == null) return code(NOT_A_USER);
                users.get(friend).friends.remove(me.name);
                push(friend, P_FRIEND_DELETED, new JSONObject().put("remover", me.name).put("removed", friend));
                return code(OK);
            }
            case "GET /api/blacklist": return ok(new JSONArray(me.blacklist));
            case "POST /api/blacklist": {
                User other = users.get(in.optString("friend"));
                if (other == null || other == me) return code(NOT_A_USER);
                if (!me.blacklist.add(other.name)) return code(BLACKLISTED);
                me.friends.remove(other.name);
                other.friends.remove(me.name);
                push(other.name, P_BLOCK_NOTICE, new JSONObject().put("blocker", me.name).put("blocked", other.name));
                return code(OK);
            }
            case "DELETE /api/blacklist":
                return code(me.blacklist.remove(q.get("friend")) ? OK : NOT_A_USER);

            // invitations
            case "POST /api/invitation": return addInvitation(me, in);
            case "PUT /api/invitation": return updateInvitation(me, in);

            // discoverable identities
            case "POST /api/discoverableidentity": return addIdentity(me, in.getInt("type"), in.getString("identity").trim());
            case "PUT /api/discoverableidentity": {
                Identity i = identities.get(in.getInt("id"));
                if (i == null || i.deleted || !i.owner.equals(me.name)) return code(INVALID_REQUEST);
                if (!in.has("code")) {
                    i.code = newCode();   // "resent": a new code
                    return code(OK);
                }
                if (i.code != in.getInt("code")) return code(INVALID_REQUEST);
                i.verified = true;
                return code(OK);
            }
            case "DELETE /api/discoverableidentity": {
                Identity i = identities.get(intParam(q, "id"));
                if (i == null || i.deleted || !i.owner.equals(me.name)) return code(INVALID_REQUEST);
                i.deleted = true;
                return code(OK);
            }
            case "POST /api/discoverfriends": return discoverFriends(me, in.getString("contactsCipher"));

            // conversations
            case "GET /api/conversation": return ok(conversations(me.name));
            case "DELETE /api/conversation":
                if (q.containsKey("groupId")) {
                    Group g = groups.get(intParam(q, "groupId"));
                    if (g == null || !g.members.containsKey(me.name)) return code(NOT_IN_GROUP);
                    for (Msg m : visible(me.name, inGroup(g.id))) m.hidden.add(me.name);
                } else {
                    int kind = "true".equals(q.get("deleteSecure")) ? SECURE : PLAIN;
                    for (Msg m : visible(me.name, between(kind, me.name, q.get("friend")))) m.hidden.add(me.name);
                }
                return code(OK);
            case "DELETE /api/jointconversation": return destroyConversation(me, PLAIN, q.get("friend"));
            case "DELETE /api/jointsecureconversation": return destroyConversation(me, SECURE, q.get("friend"));
            case "DELETE /api/jointgroupconversation": return destroyGroupConversation(me, intParam(q, "groupId"));

            // messages
            case "GET /api/message":
                return ok(page(me.name, between(PLAIN, me.name, q.get("friend")), q, false).put("username", q.get("friend")));
            case "GET /api/securemessage": {
                boolean mixed = "1".equals(q.get("mixed"));
                Predicate<Msg> p = mixed ? between(PLAIN, me.name, q.get("friend")).or(between(SECURE, me.name, q.get("friend")))
                        : between(SECURE, me.name, q.get("friend"));
                return ok(page(me.name, p, q, mixed).put("username", q.get("friend")));
            }
            case "GET /api/groupmessage": {
                Group g = groups.get(intParam(q, "groupId"));
                if (g == null || !g.members.containsKey(me.name)) return code(NOT_IN_GROUP);
                return ok(page(me.name, inGroup(g.id), q, false).put("group_id", g.id));
            }
            case "POST /api/message": return send(me, PLAIN, in, null, null, null);
            case "POST /api/securemessage": return send(me, SECURE, in, null, null, null);
            case "POST /api/groupmessage": return send(me, GROUP, in, null, null, null);
            case "POST /api/multipartmessage": return sendMultipart(me, PLAIN, body, contentType);
            case "POST /api/multipartsecuremessage": return sendMultipart(me, SECURE, body, contentType);
            case "POST /api/multipartgroupmessage": return sendMultipart(me, GROUP, body, contentType);
            case "PUT /api/message": return acknowledge(me, PLAIN, in);
            case "PUT /api/securemessage": return acknowledge(me, SECURE, in);
            case "PUT /api/groupmessage": return acknowledge(me, GROUP, in);
            case "DELETE /api/message": return hide(me, PLAIN, intParam(q, "id"));
            case "DELETE /api/securemessage": return hide(me, SECURE, intParam(q, "id"));
            case "DELETE /api/groupmessage": return hide(me, GROUP, intParam(q, "id"));
            case "DELETE /api/jointmessage": return destroyMessage(me, PLAIN, intParam(q, "id"));
            case "DELETE /api/jointsecuremessage": return destroyMessage(me, SECURE, intParam(q, "id"));
            case "DELETE /api/jointgroupmessage": return destroyMessage(me, GROUP, intParam(q, "id"));
            case "GET /api/messageattachment": return attachment(me, q, false);
            case "GET /api/securemessageattachment": return attachment(me, q, true);

            // groups
            case "POST /api/messagegroup": return createGroup(me, in.optString("groupName", null), in.getJSONArray("participants"));
            case "GET /api/messagegroup": {
                Group g = groups.get(intParam(q, "groupId"));
                if (g == null || !g.members.containsKey(me.name)) return code(NOT_IN_GROUP);
                return ok(groupJson(g));
            }
            case "PUT /api/messagegroup": {
                Group g = groups.get(in.getInt("groupId"));
                if (g == null || !g.members.containsKey(me.name)) return code(NOT_IN_GROUP);
                g.name = in.optString("groupName", g.name);
                return groupEvent(g, systemMessage(g, me.name, T_GROUP_UPDATED, g.name), P_GROUP_UPDATED, me.name);
            }
            case "POST /api/messagegroupparticipant": {
                Group g = groups.get(in.getInt("groupId"));
                if (g == null || !g.members.containsKey(me.name)) return code(NOT_IN_GROUP);
                List<String> added = new ArrayList<>();
                JSONArray list = in.getJSONArray("participants");
                for (int i = 0; i < list.length(); i++) {
                    if (!users.containsKey(list.getString(i))) return code(NOT_A_USER);
                    if (!g.members.containsKey(list.getString(i))) added.add(list.getString(i));
                }
                for (String u : added) g.members.put(u, System.currentTimeMillis());
                return groupEvent(g, systemMessage(g, me.name, T_GROUP_ADDED, String.join(",", added)), P_GROUP_ADDED, me.name);
            }
            case "DELETE /api/messagegroupparticipant": {
                Group g = groups.get(intParam(q, "groupId"));
                if (g == null || g.members.remove(me.name) == null) return code(NOT_IN_GROUP);
                Msg left = systemMessage(g, me.name, T_GROUP_LEFT, me.name);
                groupEvent(g, left, P_GROUP_LEFT, me.name);
                if (g.members.isEmpty()) {
                    groups.remove(g.id);
                    messages.values().removeIf(inGroup(g.id));
                }
                return code(OK);
            }

            // keys
            case "GET /api/keytoken": {
                String token = randomToken();
                keyTokens.put(token, me.name);
                return ok(new JSONObject().put("token", token).put("cur_version", me.keys.size()));
            }
            case "POST /api/keys": return uploadKeys(me, in);
            case "GET /api/keys": {
                User owner = q.containsKey("friend") ? users.get(q.get("friend")) : me;
                if (owner == null) return code(NOT_A_USER);
                return ok(keyChain(owner));
            }

            // update module (none registered) and connect attempts
            case "GET /api/update": return new Reply(404, new byte[0], null);
            case "PUT /api/update":
            case "PUT /api/connectattempt":
                updateCounters.merge(path + " " + in.optString("metaCipher"), 1, Integer::sum);
                return code(OK);
        }
        return json(404, INVALID_REQUEST, null);
    }

    private static int intParam(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(q.get(name));
        } catch (Exception e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- accounts

    private static Reply login(String basic, JSONObject in) throws Exception {
        if (basic == null) return json(401, TOKEN_NULL, null);
        String credentials;
        try {
            credentials = new String(Base64.getMimeDecoder().decode(basic), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return json(401, BAD_CREDENTIALS, null);
        }
        int colon = credentials.indexOf(':');
        User u = colon < 0 ? null : users.get(credentials.substring(0, colon));
        if (u == null || !u.password.equals(credentials.substring(colon + 1))) return code(BAD_CREDENTIALS);
        if (!in.optBoolean("accountInfo", true)) return code(OK);   // password check only
        String gcm = in.optString("gcmRegistrationId", null);
        if (gcm != null && !gcm.equals("empty")) u.pushTokens.add(gcm);
        return ok(newSession(u));
    }

    private static Reply register(JSONObject in) throws Exception {
        String name = in.optString("username", "");
        String password = in.optString("password", "");
        int result = !name.matches("[a-zA-Z0-9._@-]{3,50}") ? INVALID_USERNAME
                : (password.length() < 8 || password.length() > 64) ? INVALID_PASSWORD
                : users.containsKey(name) ? DUPLICATE_USERNAME : TOTAL_SUCCESS;
        if (result != TOTAL_SUCCESS) return ok(new JSONObject().put("code", result));
        User u = new User();
        u.name = name;
        u.password = password;
        u.language = in.optString("languageCode", null);
        u.promo = in.optBoolean("promoOptin");
        String gcm = in.optString("gcmRegistrationId", null);
        if (gcm != null && !gcm.equals("empty")) u.pushTokens.add(gcm);
        users.put(name, u);
        JSONObject reply = new JSONObject().put("code", TOTAL_SUCCESS);
        JSONObject keys = in.optJSONObject("keys");
        if (keys != null) reply.put("keys", storeKeys(u, keys));
        return ok(reply.put("account", accountJson(u, newSession(u))));
    }

    private static String newSession(User u) {
        String token = randomToken();
        sessions.put(token, u.name);
        return token;
    }

    private static String randomToken() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 40; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    private static JSONObject accountJson(User u, String token) throws Exception {
        JSONArray emails = new JSONArray(), phones = new JSONArray();
        for (Identity i : identities.values())
            if (i.owner.equals(u.name) && !i.deleted) (i.type == 0 ? emails : phones).put(identityJson(i));
        JSONObject settings = new JSONObject().put("settings_initialized", u.settingsInitialized)
                .put("discoverability_initialized", u.discoverabilityInitialized).put("read_receipts", u.readReceipts)
                .put("linked_emails", emails).put("linked_phone_numbers", phones);
        JSONObject a = new JSONObject().put("username", u.name).put("token", token).put("isApproved", true)
                .put("TOSAccepted", u.tos).put("settings", settings).put("keyVersion", u.keys.size())
                .put("gcmSubscriptions", new JSONArray(u.pushTokens)).put("accountUpdated", u.updated);
        if (!u.keys.isEmpty()) a.put("keyDate", u.keys.get(u.keys.size() - 1).getLong("date_created"));
        return a;
    }

    // ---------------------------------------------------------------- keys

    /** Adds server_signature (this server's own key) and date_created, and stores the keys as the user's next version. */
    private static JSONObject storeKeys(User u, JSONObject keys) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(keys.getInt("version")).array());
        data.write(u.name.getBytes());
        data.write(keys.getString("ecdh_pub").getBytes());
        data.write(keys.getString("ecdsa_pub").getBytes());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(signingKey.getPrivate());
        signer.update(data.toByteArray());
        JSONObject full = new JSONObject(keys.toString())
                .put("server_signature", Base64.getEncoder().encodeToString(signer.sign()))
                .put("date_created", System.currentTimeMillis());
        u.keys.add(full);
        u.updated = System.currentTimeMillis();
        return full;
    }

    private static Reply uploadKeys(User me, JSONObject in) throws Exception {
        if (!me.name.equals(keyTokens.remove(in.optString("token")))) return code(INVALID_REQUEST);
        JSONObject keys = in.getJSONObject("keys");
        if (keys.getInt("version") != me.keys.size() + 1) return code(INVALID_REQUEST);
        JSONObject full = storeKeys(me, keys);
        JSONObject notice = new JSONObject().put("username", me.name).put("version", full.getInt("version"))
                .put("root", full.getBoolean("is_root")).put("date_created", full.getLong("date_created"));
        push(me.name, P_NEW_KEYS, notice, in.optString("gcm_src", null));
        for (String friend : me.friends.keySet()) push(friend, P_NEW_KEYS, notice);
        return ok(full);
    }

    /** The user's keys from the newest root on. */
    private static JSONObject keyChain(User u) throws Exception {
        int root = 0;
        for (int i = 0; i < u.keys.size(); i++) if (u.keys.get(i).getBoolean("is_root")) root = i;
        JSONArray chain = new JSONArray();
        for (int i = root; i < u.keys.size(); i++) chain.put(u.keys.get(i));
        return new JSONObject().put("username", u.name).put("keys", chain).put("last_updated", u.updated);
    }

    // ---------------------------------------------------------------- friends and invitations

    private static JSONObject friendList(User me) throws Exception {
        JSONArray confirmed = new JSONArray(), requests = new JSONArray(), sent = new JSONArray(), myGroups = new JSONArray();
        for (Map.Entry<String, String> f : me.friends.entrySet())
            confirmed.put(new JSONObject().put("name", f.getKey()).put("display_name", f.getValue())
                    .put("confirmed", true).put("key_version", users.get(f.getKey()).keys.size()));
        for (Invite i : invitations.values()) {
            if (i.status != 0) continue;
            if (me.name.equals(i.toUsername)) requests.put(inviteJson(i));
            if (me.name.equals(i.from)) sent.put(inviteJson(i));
        }
        for (Group g : groups.values()) if (g.members.containsKey(me.name)) myGroups.put(groupJson(g));
        return new JSONObject().put("username", me.name).put("confirmed", confirmed).put("invite_requests", requests)
                .put("invitations", sent).put("groups", myGroups).put("blacklist", new JSONArray(me.blacklist));
    }

    private static Reply addFriend(User me, String name, String alias) throws Exception {
        User other = users.get(name);
        if (other == null || other == me) return code(NOT_A_USER);
        if (me.friends.containsKey(name)) return code(FRIEND_EXISTS);
        if (me.blacklist.contains(name)) return code(BLACKLISTED);
        if (other.blacklist.contains(me.name)) return code(NOT_ALLOWED);
        me.friends.put(name, alias == null ? name : alias);
        other.friends.put(me.name, me.name);
        push(name, P_NEW_FRIEND, new JSONObject().put("friend", name).put("username", me.name));
        return code(OK);
    }

    private static JSONObject inviteJson(Invite i) throws Exception {
        return new JSONObject().put("id", i.id).put("invitation_key", i.key).put("from_username", i.from)
                .put("from_username_signature", i.fromSignature).put("to_display_name", i.toDisplayName)
                .put("to_email", i.toEmail).put("to_phone", i.toPhone).put("to_username", i.toUsername)
                .put("is_open", i.status == 0).put("status", i.status).put("date_created", i.created)
                .put("status_date", i.statusDate);
    }

    private static void pushInvitation(Invite i, String to) throws Exception {
        push(to, P_INVITATION, new JSONObject().put("invitation_key", i.key).put("from_username", i.from)
                .put("to_display_name", i.toDisplayName == null ? String.valueOf(i.toUsername) : i.toDisplayName)
                .put("to_username", String.valueOf(i.toUsername)).put("status", i.status));
    }

    private static Reply addInvitation(User me, JSONObject in) throws Exception {
        String key = in.optString("ikey", "");
        if (key.isEmpty() || invitations.containsKey(key)) return code(INVALID_REQUEST);
        Invite i = new Invite();
        i.id = nextId++;
        i.key = key;
        i.from = me.name;
        i.fromSignature = in.optString("from", me.name);
        i.toDisplayName = in.optString("displayname", null);
        i.toEmail = in.optString("toem", null);
        i.toPhone = in.optString("toph", null);
        i.toUsername = users.containsKey(in.optString("tous")) ? in.optString("tous") : null;
        if (i.toUsername == null) {
            for (Identity d : identities.values())
                if (d.verified && !d.deleted && (d.value.equalsIgnoreCase(String.valueOf(i.toEmail)) || d.value.equals(i.toPhone)))
                    i.toUsername = d.owner;
        }
        if (i.toUsername != null && users.get(i.toUsername).blacklist.contains(me.name)) return code(NOT_ALLOWED);
        invitations.put(key, i);
        if (i.toUsername != null) pushInvitation(i, i.toUsername);
        return code(OK);
    }

    private static Reply updateInvitation(User me, JSONObject in) throws Exception {
        Invite i = invitations.get(in.optString("ikey"));
        if (i == null) return code(INVITATION_INVALID);
        String status = in.optString("status");
        boolean inviter = me.name.equals(i.from);
        if (status.equals("accepted") || status.equals("rejected")) {
            // the invitee, or whoever holds the invitation key
            if (inviter || (i.toUsername != null && !me.name.equals(i.toUsername))) return code(INVALID_REQUEST);
        } else if (!inviter) {
            return code(INVALID_REQUEST);
        }
        if (status.equals("updated")) {
            i.toDisplayName = in.optString("display", i.toDisplayName);
            return code(OK);
        }
        if (i.status == 1) return code(INVITATION_ACCEPTED);
        if (i.status != 0) return code(INVITATION_INVALID);
        switch (status) {
            case "accepted": {
                User from = users.get(i.from);
                if (from.blacklist.contains(me.name) || me.blacklist.contains(i.from)) return code(NOT_ALLOWED);
                i.status = 1;
                i.toUsername = me.name;
                from.friends.put(me.name, i.toDisplayName == null ? me.name : i.toDisplayName);
                me.friends.putIfAbsent(i.from, i.from);
                break;
            }
            case "rejected":
                i.status = 2;
                i.toUsername = me.name;
                break;
            case "revoked":
                i.status = 3;
                break;
            default:
                return code(INVALID_REQUEST);
        }
        i.statusDate = System.currentTimeMillis();
        if (i.status == 3) {
            if (i.toUsername != null) pushInvitation(i, i.toUsername);
        } else {
            pushInvitation(i, i.from);
        }
        return code(OK);
    }

    // ---------------------------------------------------------------- identities

    private static int newCode() {
        return 100000 + RANDOM.nextInt(900000);
    }

    private static JSONObject identityJson(Identity i) throws Exception {
        // the code is not told to the client: it goes "by e-mail/SMS" (here: verificationCode())
        return new JSONObject().put("id", i.id).put("username", i.owner).put("type", i.type).put("identity", i.value)
                .put("verification_code", 0).put("verified", i.verified).put("deleted", i.deleted);
    }

    private static Reply addIdentity(User me, int type, String value) throws Exception {
        boolean valid = type == 0 ? value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : type == 1 && value.matches("\\+?[0-9]{5,16}");
        if (!valid) return code(INVALID_IDENTITY);
        for (Identity d : identities.values())
            if (!d.deleted && d.value.equalsIgnoreCase(value)) return code(IDENTITY_LINKED);
        Identity i = new Identity();
        i.id = nextId++;
        i.type = type;
        i.owner = me.name;
        i.value = value;
        i.code = newCode();
        identities.put(i.id, i);
        return ok(identityJson(i));
    }

    /** contactsCipher = Base64(iv[16] | salt[16] | AES-256-GCM(gzip(contacts JSON))), key PBKDF2-SHA256(base36(username), salt, 1000). */
    private static Reply discoverFriends(User me, String contactsCipher) throws Exception {
        byte[] data = Base64.getMimeDecoder().decode(contactsCipher);
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
        gen.init(base36(me.name).getBytes(), Arrays.copyOfRange(data, 16, 32), 1000);
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(false, new ParametersWithIV((KeyParameter) gen.generateDerivedParameters(256), Arrays.copyOfRange(data, 0, 16)));
        byte[] plain = new byte[cipher.getOutputSize(data.length - 32)];
        cipher.doFinal(plain, cipher.processBytes(data, 32, data.length - 32, plain, 0));
        JSONObject contacts = new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(plain)).readAllBytes(), StandardCharsets.UTF_8));
        Set<String> wanted = new HashSet<>();
        for (String list : new String[]{"contacts", "invisibleContacts"}) {
            JSONArray people = contacts.optJSONArray(list);
            for (int p = 0; people != null && p < people.length(); p++) {
                for (String kind : new String[]{"emails", "phoneNumbers"}) {
                    JSONArray values = people.getJSONObject(p).optJSONArray(kind);
                    for (int v = 0; values != null && v < values.length(); v++)
                        wanted.add(values.getJSONObject(v).getString("value").toLowerCase(Locale.ROOT));
                }
            }
        }
        JSONArray found = new JSONArray();
        for (Identity i : identities.values())
            if (i.verified && !i.deleted && !i.owner.equals(me.name) && wanted.contains(i.value.toLowerCase(Locale.ROOT)))
                found.put(identityJson(i));
        return ok(found);
    }

    /** The client's password for contact data: each byte paired with its mirror, base 36, 4 digits each. */
    private static String base36(String text) {
        byte[] b = text.getBytes();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            int high = b[i], low = b[b.length - (i + 1)];
            String n = Integer.toString(((high + 127) + low) * 256 + ((high + 127) - low), 36);
            for (int pad = n.length(); pad < 4; pad++) s.append('0');
            s.append(n);
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- messages

    private static Predicate<Msg> between(int kind, String a, String b) {
        return m -> m.kind == kind && ((a.equals(m.src) && b != null && b.equals(m.dst)) || (a.equals(m.dst) && b != null && b.equals(m.src)));
    }

    private static Predicate<Msg> inGroup(int groupId) {
        return m -> m.kind == GROUP && m.groupId == groupId;
    }

    private static boolean sees(Msg m, String user) {
        if (m.hidden.contains(user)) return false;
        if (m.kind != GROUP) return user.equals(m.src) || user.equals(m.dst);
        Group g = groups.get(m.groupId);
        return g != null && g.members.containsKey(user);
    }

    private static List<Msg> visible(String user, Predicate<Msg> p) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages.values()) if (p.test(m) && sees(m, user)) list.add(m);
        return list;
    }

    /** A message as the given user sees it. */
    private static JSONObject msgJson(Msg m, String viewer) throws Exception {
        JSONObject j = new JSONObject().put("id", m.id).put("src_username", m.src).put("dst_username", m.dst)
                .put("group_id", m.groupId).put("type", m.type).put("target_id", m.targetId).put("ttl", m.ttl)
                .put("secure", m.kind == SECURE).put("msg", m.text).put("timestamp", m.date);
        if (m.kind == SECURE) j.put("from_version", m.fromVersion).put("to_version", m.toVersion).put("iv", m.iv);
        if (m.fileName != null) j.put("file_name", m.fileName).put("file_size", m.file.length);
        // delivery state: of the recipient for the sender, of the viewer otherwise
        String reader = viewer.equals(m.src) ? m.dst : viewer;
        if (reader != null && m.delivered.containsKey(reader)) j.put("date_delivered", m.delivered.get(reader));
        if (reader != null && m.read.containsKey(reader)) j.put("date_read", m.read.get(reader));
        return j;
    }

    /** The newest `count` messages (before `before`), oldest first, and how many older ones remain. */
    private static JSONObject page(String user, Predicate<Msg> p, Map<String, String> q, boolean byDate) throws Exception {
        List<Msg> list = visible(user, p);
        String before = q.get("before");
        if (before != null && byDate) {
            // local time, 24-hour clock
            long limit = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(before).getTime();
            list.removeIf(m -> m.date >= limit);
            list.sort((a, b) -> Long.compare(a.date, b.date));
        } else if (before != null) {
            int id = Integer.parseInt(before);
            list.removeIf(m -> m.id >= id);
        }
        int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 20;
        int from = Math.max(0, list.size() - count);
        JSONArray page = new JSONArray();
        for (Msg m : list.subList(from, list.size())) page.put(msgJson(m, user));
        return new JSONObject().put("num_older", from).put("messages", page);
    }

    private static Msg newMessage(int kind, String src) {
        Msg m = new Msg();
        m.id = nextMessageId++;
        m.kind = kind;
        m.src = src;
        messages.put(m.id, m);
        return m;
    }

    /** Stores and delivers a sent message; an attachment comes with a multipart upload. */
    private static Reply send(User me, int kind, JSONObject in, String fileName, byte[] file, byte[] thumbnail) throws Exception {
        Group g = null;
        String to = null;
        if (kind == GROUP) {
            g = groups.get(in.optInt("groupId"));
            if (g == null || !g.members.containsKey(me.name)) return code(NOT_IN_GROUP);
        } else {
            to = in.optString("friend");
            User other = users.get(to);
            if (other == null) return code(NOT_A_USER);
            if (other.blacklist.contains(me.name)) return code(NOT_ALLOWED);
            if (kind == SECURE && (in.optInt("from_version") > me.keys.size() || in.optInt("to_version") > other.keys.size()))
                return code(INVALID_REQUEST);
        }
        Msg m = newMessage(kind, me.name);
        m.dst = to;
        m.groupId = g == null ? 0 : g.id;
        m.type = T_MESSAGE;
        m.text = in.optString("msg", null);
        m.ttl = in.optInt("ttl");
        if (kind == SECURE) {
            m.fromVersion = in.optInt("from_version");
            m.toVersion = in.optInt("to_version");
            m.iv = in.optString("iv", null);
        }
        m.fileName = fileName;
        m.file = file;
        m.thumbnail = thumbnail;
        if (g == null) {
            push(to, kind == SECURE ? P_NEW_SECURE_MESSAGE : P_NEW_MESSAGE, msgJson(m, to));
        } else {
            for (String u : g.members.keySet()) if (!u.equals(me.name)) push(u, P_NEW_GROUP_MESSAGE, msgJson(m, u));
        }
        return ok(msgJson(m, me.name));
    }

    /** multipart/form-data with parts "message" (JSON), "file" and optionally "thumbnail". */
    private static Reply sendMultipart(User me, int kind, byte[] body, String contentType) throws Exception {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        String fileName = null;
        List<Integer> at = new ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) at.add(i);
        for (int n = 0; n + 1 < at.size(); n++) {
            int start = at.get(n) + delimiter.length + 2, end = at.get(n + 1) - 2;   // after CRLF, before CRLF
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
            if (headersEnd < 0 || headersEnd > end) continue;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            String name = attribute(headers, "name");
            parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end)));
            if ("file".equals(name)) fileName = attribute(headers, "filename");
        }
        if (!parts.containsKey("message") || !parts.containsKey("file")) return json(400, INVALID_REQUEST, null);
        JSONObject in = new JSONObject(new String(parts.get("message"), StandardCharsets.UTF_8));
        return send(me, kind, in, fileName, parts.get("file"), parts.get("thumbnail"));
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf(name + "=\"");
        return i < 0 ? null : headers.substring(i + name.length() + 2, headers.indexOf('"', i + name.length() + 2));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Reply attachment(User me, Map<String, String> q, boolean secure) throws Exception {
        Msg m = messages.get(intParam(q, "msgId"));
        if (m == null || m.file == null || (m.kind == SECURE) != secure || !sees(m, me.name)) return new Reply(404, new byte[0], null);
        boolean thumb = "true".equals(q.get("thumbnail"));   // Message2.getThumbnailUrl()
        byte[] data = thumb && m.thumbnail != null ? m.thumbnail : m.file;
        String type = URLConnection.guessContentTypeFromName(m.fileName);
        return new Reply(200, data, type == null ? "application/octet-stream" : type);
    }

    /** Read/received acknowledgements; the sender hears of them (read ones only when receipts are asked for). */
    private static Reply acknowledge(User me, int kind, JSONObject in) throws Exception {
        boolean read = in.getInt("type") == 1;
        String friend = in.optString("friend", null);
        JSONArray ids = in.getJSONArray("idlist"), acked = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < ids.length(); i++) {
            Msg m = messages.get(ids.getInt(i));
            if (m == null || m.kind != kind || m.src.equals(me.name) || !sees(m, me.name)) continue;
            if (kind != GROUP && !m.src.equals(friend)) continue;
            m.delivered.putIfAbsent(me.name, now);
            if (read) m.read.putIfAbsent(me.name, now);
            acked.put(m.id);
        }
        if (kind != GROUP && acked.length() > 0 && (!read || in.optBoolean("receipt")))
            push(friend, kind == SECURE ? P_SECURE_NOTIFICATION : P_MESSAGE_NOTIFICATION,
                    new JSONObject().put("friend", me.name).put("type", read ? 1 : 0).put("ids", acked));
        return code(OK);
    }

    /** Delete for me. */
    private static Reply hide(User me, int kind, int id) throws Exception {
        Msg m = messages.get(id);
        if (m == null || m.kind != kind || !sees(m, me.name)) return code(INVALID_REQUEST);
        m.hidden.add(me.name);
        return code(OK);
    }

    /** Delete for everyone; each other party gets the deletion and its conversation as it now stands. */
    private static Reply destroyMessage(User me, int kind, int id) throws Exception {
        Msg m = messages.get(id);
        if (m == null || m.kind != kind || !sees(m, me.name)) return code(kind == GROUP ? NOT_IN_GROUP : INVALID_REQUEST);
        messages.remove(id);
        List<String> others = new ArrayList<>();
        if (kind == GROUP) {
            for (String u : groups.get(m.groupId).members.keySet()) if (!u.equals(me.name)) others.add(u);
        } else {
            others.add(me.name.equals(m.src) ? m.dst : m.src);
        }
        for (String other : others) {
            JSONObject notice = new JSONObject().put("src_username", me.name).put("dst_username", other).put("msg_id", id);
            if (kind == GROUP) notice.put("group_id", m.groupId);
            JSONObject header = kind == GROUP ? groupHeader(other, groups.get(m.groupId)) : header(other, kind, me.name);
            if (header != null) notice.put("updated_conversation", header);
            push(other, kind == GROUP ? P_GROUP_MESSAGE_DELETED : kind == SECURE ? P_SECURE_MESSAGE_DELETED : P_MESSAGE_DELETED, notice);
        }
        return code(OK);
    }

    private static Reply destroyConversation(User me, int kind, String friend) throws Exception {
        if (!users.containsKey(friend)) return code(NOT_A_USER);
        int last = 0;
        for (Msg m : messages.values()) if (between(kind, me.name, friend).test(m)) last = m.id;
        messages.values().removeIf(between(kind, me.name, friend));
        JSONObject done = new JSONObject().put("src_username", me.name).put("dst_username", friend)
                .put("last_msg_id", last).put("timestamp", System.currentTimeMillis());
        push(friend, kind == SECURE ? P_SECURE_CONVERSATION_DELETED : P_CONVERSATION_DELETED, done);
        return ok(done);
    }

    private static Reply destroyGroupConversation(User me, int groupId) throws Exception {
        Group g = groups.get(groupId);
        if (g == null || !g.members.containsKey(me.name)) return code(NOT_IN_GROUP);
        int last = 0;
        for (Msg m : messages.values()) if (inGroup(groupId).test(m)) last = m.id;
        messages.values().removeIf(inGroup(groupId));
        Msg destroyed = systemMessage(g, me.name, T_CONVERSATION_DESTROYED, null);
        destroyed.targetId = String.valueOf(last);
        for (String u : g.members.keySet()) if (!u.equals(me.name)) push(u, P_GROUP_CONVERSATION_DELETED, msgJson(destroyed, u));
        return ok(msgJson(destroyed, me.name));
    }

    // ---------------------------------------------------------------- conversation headers

    private static JSONObject conversations(String user) throws Exception {
        Set<String> plain = new LinkedHashSet<>(), secure = new LinkedHashSet<>();
        for (Msg m : messages.values()) {
            if (m.kind == GROUP || !sees(m, user)) continue;
            (m.kind == SECURE ? secure : plain).add(user.equals(m.src) ? m.dst : m.src);
        }
        JSONArray headers = new JSONArray(), secureHeaders = new JSONArray();
        for (String peer : plain) headers.put(header(user, PLAIN, peer));
        for (Group g : groups.values()) {      // group headers after all 1:1 ones
            JSONObject h = g.members.containsKey(user) ? groupHeader(user, g) : null;
            if (h != null) headers.put(h);
        }
        for (String peer : secure) secureHeaders.put(header(user, SECURE, peer));
        return new JSONObject().put("username", user).put("conversations", headers).put("secure_conversations", secureHeaders);
    }

    private static JSONObject header(String user, int kind, String peer) throws Exception {
        JSONObject h = summary(user, visible(user, between(kind, user, peer)), kind == SECURE);
        if (h == null) return null;
        String alias = users.get(user).friends.get(peer);
        String[] pair = {user, peer};
        Arrays.sort(pair);
        return h.put("username", peer).put("display_name", alias == null ? peer : alias).put("group_id", 0)
                .put("conversation_id", (kind == SECURE ? "secure:" : "") + pair[0] + ":" + pair[1]);
    }

    private static JSONObject groupHeader(String user, Group g) throws Exception {
        JSONObject h = summary(user, visible(user, inGroup(g.id)), false);
        return h == null ? null : h.put("group_id", g.id).put("group_name", g.name).put("conversation_id", "group-" + g.id);
    }

    /** Unread count and the newest message of a conversation; null when it holds nothing. */
    private static JSONObject summary(String user, List<Msg> list, boolean secure) throws Exception {
        if (list.isEmpty()) return null;
        Msg last = list.get(list.size() - 1);
        int unread = 0;
        for (Msg m : list) if (!m.src.equals(user) && !m.read.containsKey(user)) unread++;
        JSONObject h = new JSONObject().put("username", last.src).put("num_unread", unread)
                .put("last_msg_type", last.type).put("last_msg_direction", last.src.equals(user) ? 0 : 1)
                .put("last_msg_date", last.date);
        if (secure) {
            h.put("last_cipher_msg", last.text).put("last_from_version", last.fromVersion)
                    .put("last_to_version", last.toVersion).put("last_iv", last.iv);
        } else {
            h.put("last_msg", last.text);
        }
        return h;
    }

    // ---------------------------------------------------------------- groups

    private static JSONObject groupJson(Group g) throws Exception {
        JSONArray members = new JSONArray();
        for (Map.Entry<String, Long> e : g.members.entrySet())
            members.put(new JSONObject().put("username", e.getKey()).put("date_created", e.getValue()));
        return new JSONObject().put("id", g.id).put("name", g.name).put("participants", members);
    }

    private static Msg systemMessage(Group g, String sender, int type, String text) {
        Msg m = newMessage(GROUP, sender);
        m.groupId = g.id;
        m.type = type;
        m.text = text;
        return m;
    }

    /** Answers {group, msg} and pushes it to every member but the caller. */
    private static Reply groupEvent(Group g, Msg m, int pushType, String caller) throws Exception {
        for (String u : g.members.keySet())
            if (!u.equals(caller)) push(u, pushType, new JSONObject().put("group", groupJson(g)).put("msg", msgJson(m, u)));
        return ok(new JSONObject().put("group", groupJson(g)).put("msg", msgJson(m, caller)));
    }

    private static Reply createGroup(User me, String name, JSONArray participants) throws Exception {
        Group g = new Group();
        long now = System.currentTimeMillis();
        g.members.put(me.name, now);
        for (int i = 0; i < participants.length(); i++) {
            if (!users.containsKey(participants.getString(i))) return code(NOT_A_USER);
            g.members.put(participants.getString(i), now);
        }
        g.id = nextId++;
        g.name = name;
        groups.put(g.id, g);
        return groupEvent(g, systemMessage(g, me.name, T_GROUP_CREATED, name), P_GROUP_CREATED, me.name);
    }

    // ---------------------------------------------------------------- pushes

    private static void push(String user, int type, JSONObject payload) throws Exception {
        push(user, type, payload, null);
    }

    /** Keeps the push for each push token of the user (but skipToken); target carries a 4-char suffix the client drops. */
    private static void push(String user, int type, JSONObject payload, String skipToken) throws Exception {
        User u = users.get(user);
        if (u == null) return;
        for (String token : u.pushTokens) {
            if (token.equals(skipToken)) continue;
            Map<String, String> data = new HashMap<>();
            data.put("type", String.valueOf(type));
            data.put("target", AesCipher.encrypt(user + randomToken().substring(0, 4)));
            data.put("payload", AesCipher.encrypt(payload.toString()));
            pushes.computeIfAbsent(token, k -> new ArrayList<>()).add(data);
        }
    }
}
