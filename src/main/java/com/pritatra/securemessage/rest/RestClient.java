/*
 * Wraps each backend web-service call the messaging app makes over HTTPS and returns a
 * RestResponse, a RestPayloadResponse or a RestBinaryResponse. Endpoint methods build a JSON body
 * or query string and pass it through the GET, POST, PUT and DELETE helpers into the routing
 * sendHttpRequest. They then read the server's "code" field with parseResponseCode and, on
 * success, build domain objects from "payload". Routing tries the primary host unless the app
 * component already holds a switch to a backup host, places that hold when the primary fails and a
 * backup exists, and releases it when the backup fails too. Multipart uploads and binary downloads
 * open their own connections to the primary host only. The endpoint wrappers catch their own
 * errors, logging them and setting NETWORK_ERROR for I/O failures.
 */
package com.pritatra.securemessage.rest;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.Account;
import com.pritatra.securemessage.objects.ConversationDeletedMsg;
import com.pritatra.securemessage.objects.ConversationHeader;
import com.pritatra.securemessage.objects.ConversationHeaders;
import com.pritatra.securemessage.objects.ContactType;
import com.pritatra.securemessage.objects.DiscoverableIdentity;
import com.pritatra.securemessage.objects.FriendList;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.objects.Invitation;
import com.pritatra.securemessage.objects.KeyTokenPayload;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.MessageGroup;
import com.pritatra.securemessage.objects.MessageGroupResponse;
import com.pritatra.securemessage.objects.MessagePage;
import com.pritatra.securemessage.objects.PublicKeyChain;
import com.pritatra.securemessage.objects.PublicKeys;
import com.pritatra.securemessage.objects.ReadState;
import com.pritatra.securemessage.objects.RegistrationResponse;
import com.pritatra.securemessage.objects.SrmVersion;
import com.pritatra.securemessage.stats.ConnectAttempt;
import com.pritatra.securemessage.stats.StatsManager;
import com.pritatra.securemessage.util.DnsUtils;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the private constructor creates instances, so callers obtain the object through getInstance
 * and share it.
 */
public class RestClient {

    public static final String URL_LOGIN = "/api/login";
    public static final String URL_CONNECT_ATTEMPT = "/api/connectattempt";
    public static final String URL_SETTINGS = "/api/settings";
    public static final String URL_GCM_SUBSCRIPTION = "/api/gcmsubscription";
    public static final String URL_UPDATE = "/api/update";
    public static final String URL_CONVERSATION = "/api/conversation";
    public static final String URL_JOINT_CONVERSATION = "/api/jointconversation";
    public static final String URL_JOINT_GROUP_CONVERSATION = "/api/jointgroupconversation";
    public static final String URL_JOINT_SECURE_CONVERSATION = "/api/jointsecureconversation";
    public static final String URL_FRIEND = "/api/friend";
    public static final String URL_INVITATION = "/api/invitation";
    public static final String URL_BLACKLIST = "/api/blacklist";
    public static final String URL_MESSAGE = "/api/message";
    public static final String URL_SECURE_MESSAGE = "/api/securemessage";
    public static final String URL_GROUP_MESSAGE = "/api/groupmessage";
    public static final String URL_JOINT_MESSAGE = "/api/jointmessage";
    public static final String URL_JOINT_SECURE_MESSAGE = "/api/jointsecuremessage";
    public static final String URL_JOINT_GROUP_MESSAGE = "/api/jointgroupmessage";
    public static final String URL_MULTIPART_MESSAGE = "/api/multipartmessage";
    public static final String URL_SECURE_MULTIPART_MESSAGE = "/api/multipartsecuremessage";
    public static final String URL_MULTIPART_GROUP_MESSAGE = "/api/multipartgroupmessage";
    public static final String URL_MSG_ATTACHMENT = "/api/messageattachment";
    public static final String URL_SECURE_MSG_ATTACHMENT = "/api/securemessageattachment";
    public static final String URL_MESSAGE_GROUP = "/api/messagegroup";
    public static final String URL_MESSAGE_GROUP_PARTICIPANT = "/api/messagegroupparticipant";
    public static final String URL_KEYS = "/api/keys";
    public static final String URL_KEY_TOKEN = "/api/keytoken";
    public static final String URL_DISCOVERABLE_IDENTITY = "/api/discoverableidentity";
    public static final String URL_DISCOVER_FRIENDS = "/api/discoverfriends";
    public static final String URL_ACCOUNT = "/api/account";
    public static final String URL_VERSION = "/api/version";
    public static final String URL_UPDATE_CONNECT_STATS = "/api/stats";

    /**
     * Shared instance, null until getInstance first runs.
     */
    private static RestClient client = null;

    // Used for communication with the backend web services
    private static final String CHAT_CLIENT_TYPE_ANDROID = "A-CHAT";
    /**
     * Read from binary download responses and passed with the body bytes into RestBinaryResponse;
     * the JSON paths never read it.
     */
    public static final String HEADER_SIGNATURE_KEY = "X-SRM-Signature";
    /**
     * Request header that carries getClientHeaderValue(). JSON and binary requests add it when the
     * value is non-empty, and the multipart senders pass it explicitly to POST_UPLOAD.
     */
    public static final String HEADER_CLIENT_KEY = "X-SRM-Client";

    /**
     * Setting names sent as the "key" field by updateSettings. The notify methods always send the
     * first two with value true; updateReadReceipts sends the third with the caller's boolean.
     */
    public static final String KEY_DISCOVERABILITY_INITIALIZED = "discoverabilityInitialized";
    public static final String KEY_SETTINGS_INITIALIZED = "settingsInitialized";
    public static final String KEY_READ_RECEIPTS = "readReceipts";

    /**
     * Connect and read timeouts in milliseconds, 20 seconds each. They are applied to JSON
     * requests and binary downloads.
     */
    private static final int TIMEOUT_CONNECTION = 20000;
    private static final int TIMEOUT_SOCKET = 20000;

    private RestClient() {
        try {
            if (!MyApp.getContext().getResources().getBoolean(R.bool.ssl_verification)) {
                disableSslVerification();
            }
        } catch (Resources.NotFoundException e) {
            Logger.error("Failed to find appropriate resource in config file.");
        }
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so the
     * constructor's configuration check runs when the first caller arrives.
     */
    public static RestClient getInstance() {
        if (client == null) {
            client = new RestClient();
        }
        return client;
    }

    @SuppressLint("TrulyRandom")
    private static void disableSslVerification() {
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public final boolean verify(final String hostname, final SSLSession session) {
                return true;
            }
        };

        final TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {

                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {

                    }

                    @Override
                    public final X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                }
        };

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only GET exposes includeStats; POST, PUT and DELETE always pass false, so connection
     * statistics are gathered only for the GET calls that ask for them.
     */
    private JSONObject GET(String urlPath, String authKey, boolean includeStats) throws RestException, UnsupportedEncodingException, MalformedURLException, ProtocolException {
        return sendHttpRequest(urlPath, "GET", authKey, null, includeStats);
    }

    /**
     * Bodiless POST: with a null payload, sendHttpRequest writes nothing and sets no Content-Type.
     */
    private JSONObject POST(String urlPath, String authKey) throws RestException, UnsupportedEncodingException, MalformedURLException, ProtocolException {
        return sendHttpRequest(urlPath, "POST", authKey, null, false);
    }

    private JSONObject POST(String urlPath, String authKey, JSONObject payload) throws RestException, UnsupportedEncodingException, MalformedURLException, ProtocolException {
        return sendHttpRequest(urlPath, "POST", authKey, payload, false);
    }

    private JSONObject PUT(String urlPath, String authKey, JSONObject payload) throws RestException, UnsupportedEncodingException, MalformedURLException, ProtocolException {
        return sendHttpRequest(urlPath, "PUT", authKey, payload, false);
    }

    private JSONObject DELETE(String urlPath, String authKey) throws RestException, UnsupportedEncodingException, MalformedURLException, ProtocolException {
        return sendHttpRequest(urlPath, "DELETE", authKey, null, false);
    }

    /**
     * Builds the value for HEADER_CLIENT_KEY, or returns null, in which case no header is sent.
     */
    private String getClientHeaderValue() {
        // signature (HTTP header) formatted as: <username>:<client_version>:<accountKeys_version>
        try {
            // Logged-out callers such as register or getSrmVersion get null, so their requests
            // carry no client header.
            if (MyApp.isLoggedIn()) {
                // Username u1, version code 42 and no account keys give the text "u1:42:0", which
                // is Base64-encoded without line breaks so it fits on one header line.
                return Base64.encodeToString((MyApp.getUsername() + ":" + MyApp.getVersionCode() + ":" +
                        (MyApp.getAccountKeys() == null ? 0 : MyApp.getAccountKeys().getLatestVersion())).getBytes(), Base64.NO_WRAP);
            }
            // Any exception while reading app state also yields null; header creation never fails
            // a request.
            return null;
        } catch (Exception e) {
            Logger.trace("Error creating client header");
            return null;
        }
    }

    /**
     * Picks the host for a JSON request and manages the backup-host hold around it. The primary
     * host is tried first unless a hold is active. A primary failure, including a RestException
     * for an unaccepted status, switches to the backup when one exists; a backup failure releases
     * the hold and rethrows. The return value is the parsed body or, in one case, null.
     */
    private JSONObject sendHttpRequest(
            String urlPath,
            String httpMethod,
            String authKey,
            JSONObject payload,
            boolean includeStats)
            throws RestException, UnsupportedEncodingException, MalformedURLException, ProtocolException {

        // An active hold skips the primary host entirely, so while the hold lasts every call goes
        // straight to the backup.
        boolean useBackupHost = MyApp.getAppComponent().isHeld();
        JSONObject jObj = null;

        // The resource holds a bare host name; the connection overload adds the scheme and path.
        String primaryHostname = MyApp.getContext().getString(R.string.web_services_hostname);

        if (!useBackupHost) {
            // Default connection attempt - via primary host
            try {
                // useBackup is false here, so no Host header override is applied.
                jObj = sendHttpRequest(primaryHostname, false, urlPath, httpMethod, authKey, payload);
            } catch (Exception e) {
                // Only calls that opted into statistics record the failed primary attempt.
                if (includeStats) StatsManager.recordSelfAttempt();
                // If a backup host is available, place a hold and switch to it
                if (MyApp.getAppComponent().getBackupHostname(true) != null) {
                    MyApp.getAppComponent().startHold();
                    useBackupHost = true;
                } else {
                    // No backup is available, so the primary failure, which may be a RestException
                    // or an I/O error, goes to the caller unchanged.
                    throw e;
                }
            }
        }

        // Reached when a hold was already active or was just placed after the primary failed.
        if (useBackupHost) {
            String backupHostname = MyApp.getAppComponent().getBackupHostname(false);
            String backupIpAddress = null;
            // The backup's address is resolved only when statistics are wanted, so recordAttempt
            // can report which IP was tried. It is resolved before the attempt, whatever its
            // outcome.
            if (includeStats) {
                backupIpAddress = DnsUtils.resolveHost(backupHostname);
            }
            if (backupHostname != null) {
                try {
                    jObj = sendHttpRequest(backupHostname, true, urlPath, httpMethod, authKey, payload);
                    // On success the hold stays in place, so later calls keep going to the backup
                    // until something stops the hold.
                    if(includeStats) StatsManager.recordAttempt(backupIpAddress, 1);
                } catch (Exception e) {
                    if(includeStats) StatsManager.recordAttempt(backupIpAddress, 0);
                    // The backup host failed as well - release the hold
                    MyApp.getAppComponent().stopHold();
                    // Rethrows the backup's failure after the hold has been released, so the next
                    // call tries the primary again.
                    throw e;
                }
            } else {
                // No backup host available - release the hold
                MyApp.getAppComponent().stopHold();
            }
        }
        // Null only when the backup branch ran and no backup hostname came back; callers then fail
        // inside parseResponseCode and land in their generic catch.
        return jObj;
    }

    /**
     * Performs one HTTPS exchange with a given host and returns the parsed JSON body. Only
     * statuses 200, 201, 202 and 401 are accepted. For 401 the body is read from the error stream,
     * so its code field still reaches the caller. Any other status becomes a RestException.
     * Streams and the connection are closed in finally whatever the outcome.
     */
    private JSONObject sendHttpRequest(
            String hostname,
            boolean useBackup,
            String urlPath,
            String httpMethod,
            String authKey,
            JSONObject payload)
            throws RestException, UnsupportedEncodingException, MalformedURLException, ProtocolException {

        try {
            InputStream is = null;
            OutputStream os = null;
            JSONObject jObj = null;
            HttpsURLConnection conn = null;
            // Stays -1 when getResponseCode throws, and the failure log line then shows -1.
            int responseCode = -1;
            long starttime;
            long endtime;
            double deltatime;

            try {
                //create connection
                starttime = System.currentTimeMillis();
                // The scheme is fixed here, unlike sendBinaryHttpRequest, which takes a whole
                // prefix from resources.
                String urlString = "https://" + hostname + urlPath;
                URL urlToRequest = new URL(urlString);
                // Proxy.NO_PROXY connects directly and ignores any configured system proxy.
                conn = (HttpsURLConnection) urlToRequest.openConnection(Proxy.NO_PROXY);

                if (useBackup) {
                    // When the backup is used, the Host header is "chat." plus the backup name:
                    // for hostname h the server sees host "chat.h" while the socket goes to h.
                    conn.setRequestProperty("Host", "chat." + hostname);
                }

                // Sets a JVM-wide system property rather than a per-connection option, and it is
                // set again on every request.
                System.setProperty("http.keepAlive", "false");

                //config connection
                conn.setRequestMethod(httpMethod);
                conn.setConnectTimeout(TIMEOUT_CONNECTION);
                conn.setReadTimeout(TIMEOUT_SOCKET);

                conn.setUseCaches(false);

                conn.setRequestProperty("Cache-Control", "no-cache");
                // A null or empty key sends no Authorization header; register and getSrmVersion
                // rely on this for their unauthenticated calls.
                if (authKey != null && !authKey.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Basic " + authKey);
                }

                // Computed per request, so the username and key version in the header follow the
                // app state at call time.
                String signatureValue = getClientHeaderValue();
                if (signatureValue != null && !signatureValue.isEmpty()) {
                    conn.setRequestProperty(HEADER_CLIENT_KEY, signatureValue);
                }

                // Only a non-null payload turns on output; GET, DELETE and the bodiless POST write
                // nothing.
                if (payload != null) {
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    //write message
                    os = conn.getOutputStream();
                    // The JSON text is encoded as UTF-8, matching the charset declared in
                    // Content-Type.
                    os.write(payload.toString().getBytes("UTF-8"));
                    os.flush();
                }

                try {
                    // getResponseCode sends the request if needed and waits for the status line,
                    // subject to the read timeout; a timeout or connection error lands in the
                    // catch below.
                    responseCode = conn.getResponseCode();
                    endtime = System.currentTimeMillis();
                    // Elapsed seconds with millisecond precision: a start at 1000 ms and an end at
                    // 2534 ms give 1.534, logged as "[1.534 sec]".
                    deltatime = (double) (endtime - starttime) / 1000;

                    String msg = String.format("HTTP [%s] response from [%s]: [%d] [%.3f sec]", httpMethod, urlPath, responseCode, deltatime);
                    // Accepted statuses are logged at warn level and the rest at fatal. 401 counts
                    // as accepted because its body still carries a code.
                    if (responseCode == HttpsURLConnection.HTTP_OK ||
                            responseCode == HttpsURLConnection.HTTP_CREATED ||
                            responseCode == HttpsURLConnection.HTTP_ACCEPTED ||
                            responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                        Logger.warn(msg);
                    } else {
                        Logger.fatal(msg);
                    }

                } catch (Throwable t) {
                    endtime = System.currentTimeMillis();
                    deltatime = (double) (endtime - starttime) / 1000;

                    String msg = String.format("HTTP [%s] response from [%s]: [%d] [%.3f sec]", httpMethod, urlPath, responseCode, deltatime);
                    Logger.fatal(msg);
                    // Logs the timing with code -1, then rethrows the original failure so the
                    // routing overload can fall back.
                    throw t;
                }

                // The same four accepted statuses as the log check above; the two lists must stay
                // in step.
                if (responseCode == HttpsURLConnection.HTTP_OK ||
                        responseCode == HttpsURLConnection.HTTP_CREATED ||
                        responseCode == HttpsURLConnection.HTTP_ACCEPTED ||
                        responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    //read the result from the server
                    if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                        is = conn.getErrorStream();
                    } else {
                        is = conn.getInputStream();
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Each line gets "\n" back before the text is handed to JSONObject; the
                    // newlines do not change the parsed result.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    //create the jObject with the results of the request
                    jObj = new JSONObject(sb.toString());
                } else {
                    // Any other status, such as 404 or 500, becomes a RestException with that
                    // code. The routing overload catches it like an I/O error and may switch to
                    // the backup.
                    throw new RestException(responseCode, "Invalid HTTP response code [" + responseCode + "]");
                }

            } finally {
                //closing writing and reading streams and connection
                if (os != null) {
                    // Close failures are only logged, so they cannot replace the returned result
                    // or the exception already in flight.
                    try {
                        os.close();
                    } catch (Exception e) {
                        Logger.fatal("Error closing HTTP ouptut stream");
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        Logger.fatal("Error closing HTTP input stream");
                    }
                }
                if (conn != null) {
                    // Runs on success and failure alike, after the streams are closed.
                    conn.disconnect();
                }
            }
            return jObj;
        } catch (Throwable undeclared) {
            // I/O, JSON and SSL setup errors reach the caller without being declared
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Downloads raw bytes with a GET and pairs them with the HEADER_SIGNATURE_KEY response header.
     * A 404 gives null, a 200 gives a RestBinaryResponse and anything else throws a RestException.
     * There is no backup-host fallback.
     */
    private RestBinaryResponse sendBinaryHttpRequest(String urlPath, String authKey) throws IOException {

        HttpsURLConnection conn = null;
        int responseCode = -1;
        RestBinaryResponse binaryResponse = null;
        long starttime;
        long endtime;
        double deltatime;

        try {
            //create connection
            starttime = System.currentTimeMillis();
            // This resource is used as the full URL prefix, so unlike web_services_hostname it
            // must include the scheme.
            String urlString = MyApp.getContext().getString(R.string.web_services_host) + urlPath;
            URL urlToRequest = new URL(urlString);
            conn = (HttpsURLConnection) urlToRequest.openConnection(Proxy.NO_PROXY);

            System.setProperty("http.keepAlive", "false");

            //config connection
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_CONNECTION);
            conn.setReadTimeout(TIMEOUT_SOCKET);

            conn.setUseCaches(false);

            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Authorization", "Basic " + authKey);

            String signatureValue = getClientHeaderValue();
            if (signatureValue != null && !signatureValue.isEmpty()) {
                conn.setRequestProperty(HEADER_CLIENT_KEY, signatureValue);
            }

            try {

                responseCode = conn.getResponseCode();

                endtime = System.currentTimeMillis();
                deltatime = (double) (endtime - starttime) / 1000;

                String msg = String.format("HTTP [%s] response from [%s]: [%d] [%.3f sec]", "GET", urlPath, responseCode, deltatime);
                // 404 is logged at error rather than fatal because below it is an expected outcome
                // that maps to null.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    Logger.warn(msg);
                } else if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                    Logger.error(msg);
                } else {
                    Logger.fatal(msg);
                }
            } catch (Throwable t) {
                endtime = System.currentTimeMillis();
                deltatime = (double) (endtime - starttime) / 1000;

                String msg = String.format("HTTP [%s] response from [%s]: [%d] [%.3f sec]", "GET", urlPath, responseCode, deltatime);
                Logger.fatal(msg);
                throw t;
            }

            // A missing resource returns null instead of throwing, so getUpdateModule's caller
            // sees the same null it gets after any failure.
            if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                binaryResponse = null;
            } else if (responseCode == HttpsURLConnection.HTTP_OK) {
                //read the headers and data of the response
                String signatureHeader = conn.getHeaderField(HEADER_SIGNATURE_KEY);
                // The whole body is read into memory; the connection is released by disconnect in
                // finally.
                byte[] data = IOUtils.toByteArray(conn.getInputStream());
                Logger.debugFormat("Read %d bytes from HTTP response", data.length);
                // The signature header may be null if the server omits it; it is passed on as is.
                binaryResponse = new RestBinaryResponse(signatureHeader, data);
            } else {
                // Any status other than 200 or 404 throws a RestException, and getUpdateModule
                // catches it.
                throw new RestException(responseCode, "Invalid HTTP response code [" + responseCode + "]");
            }

        } finally {
            //closing the connection
            if (conn != null) {
                conn.disconnect();
            }
        }
        return binaryResponse;
    }

    /**
     * Sends a multipart POST to the primary host. The JSON request data goes first, then the
     * attachment as "file" and an optional "thumbnail". The method returns the parsed response
     * body, which carries the server code even for 400 and 401. Used by the three multipart
     * senders.
     */
    JSONObject POST_UPLOAD(String urlPath, String authKey, String headerKey, String headerValue, String filname,
            Uri attachmentUri, byte[] attachment,
            Uri thumbnailUri, JSONObject requestdata) throws IOException {

        JSONObject jObj = null;
        // Always the primary host: there is no hold check and no backup fallback here.
        String hostname = MyApp.getContext().getString(R.string.web_services_hostname);
        DataOutputStream outputStream;
        HttpsURLConnection conn = null;
        int responseCode = -1;
        long starttime;
        long endtime;
        double deltatime;
        try {
            //create connection
            starttime = System.currentTimeMillis();
            String urlString = "https://" + hostname + urlPath;
            URL urlToRequest = new URL(urlString);
            conn = (HttpsURLConnection) urlToRequest.openConnection(Proxy.NO_PROXY);

            // config connection
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            // Asks for keep-alive on the upload, whereas the JSON path sets http.keepAlive to
            // false.
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The caller picks the extra header; the multipart senders pass HEADER_CLIENT_KEY with
            // the client value, and a null or empty value adds nothing.
            if (headerValue != null && !headerValue.isEmpty()) {
                conn.setRequestProperty(headerKey, headerValue);
            }
            if (authKey != null && !authKey.isEmpty()) {
                conn.setRequestProperty("Authorization", "Basic " + authKey);
            }
            // The boundary in Content-Type must be the same constant MultipartUtility writes
            // between parts, or the server cannot split the body.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + MultipartUtility.MULTIPART_BOUNDARY);

            //write message
            outputStream = new DataOutputStream(conn.getOutputStream());
            // Part order is fixed: request data first, then the file, then an optional thumbnail,
            // then the closing boundary written last.
            MultipartUtility.startMultipartMessage(outputStream, requestdata);
            MultipartUtility.writeFilePart(outputStream, "file", filname, attachmentUri);
            if (attachment != null) {
                // Precomputed thumbnail bytes take precedence over a thumbnail Uri. With neither,
                // no thumbnail part is written. Every part reuses the same filname.
                MultipartUtility.writeFilePart(outputStream, "thumbnail", filname, attachment);
            } else if (thumbnailUri != null) {
                MultipartUtility.writeFilePart(outputStream, "thumbnail", filname, thumbnailUri);
            }
            // The closing boundary must come after all parts; anything written later would lie
            // outside the multipart body.
            MultipartUtility.writeClosing(outputStream);
            outputStream.flush();

            try {
                responseCode = conn.getResponseCode();

                endtime = System.currentTimeMillis();
                deltatime = (double) (endtime - starttime) / 1000;

                String msg = String.format("HTTP [%s] response from [%s]: [%d] [%.3f sec]", "POST", urlPath, responseCode, deltatime);
                // 400 is accepted here as well, so a bad-request reply is parsed for its code
                // instead of throwing.
                if (responseCode == HttpsURLConnection.HTTP_OK ||
                        responseCode == HttpsURLConnection.HTTP_CREATED ||
                        responseCode == HttpsURLConnection.HTTP_ACCEPTED ||
                        responseCode == HttpsURLConnection.HTTP_BAD_REQUEST ||
                        responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    Logger.warn(msg);
                } else {
                    Logger.fatal(msg);
                }

            } catch (Throwable t) {
                endtime = System.currentTimeMillis();
                deltatime = (double) (endtime - starttime) / 1000;

                String msg = String.format("HTTP [%s] response from [%s]: [%d] [%.3f sec]", "POST", urlPath, responseCode, deltatime);
                Logger.fatal(msg);
                throw t;
            }

            //read the result from the server
            if (responseCode == HttpsURLConnection.HTTP_OK ||
                    responseCode == HttpsURLConnection.HTTP_CREATED ||
                    responseCode == HttpsURLConnection.HTTP_ACCEPTED ||
                    responseCode == HttpsURLConnection.HTTP_BAD_REQUEST ||
                    responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {

                // 401 and 400 bodies come from the error stream and the success codes from the
                // input stream.
                InputStream is = (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED ||
                        responseCode == HttpsURLConnection.HTTP_BAD_REQUEST)
                        ? conn.getErrorStream() : conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                //closing writing stream and connection
                outputStream.close();
                if (conn != null) {
                    conn.disconnect();
                }

                //create the jObject with the results of the request
                jObj = new JSONObject(sb.toString());
            } else {
                // Other statuses throw a RestException, which this method does not catch; it
                // reaches the sender's RestException handler.
                throw new RestException(responseCode, "Invalid HTTP response code [" + responseCode + "]");
            }
        } catch (MalformedURLException e) {
            // the result stays null
        } catch (JSONException e) {
            // the result stays null
        }
        // Null after a malformed URL or an unparsable body; the caller's parseResponseCode then
        // throws and its generic catch logs it.
        return jObj;
    }

    TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }

            }
    };

    HostnameVerifier allHostsValid = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Reads the public-IP service URL from resources and returns the whole response body as text,
     * or null when the fetch raises an IOException.
     */
    public String getCurrentPublicIP() {
        String publicIp = null;

        try {
            // The "\A" delimiter matches only at input start, so next() returns the entire stream
            // as a single token.
            publicIp = new Scanner(new URL(MyApp.getContext().getString(R.string.public_ip_url)).openStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            // address stays unknown
        }
        return publicIp;
    }

    /**
     * Converts the server's "code" field into a RestResponseCode. The field is read as a string
     * and parsed as a base-10 integer: "12a" fails with NumberFormatException, and a number that
     * RestResponseCode.valueOf does not know gives null. Both cases become a JSONException, so
     * callers treat them like a malformed body.
     */
    private static RestResponseCode parseResponseCode(JSONObject jObj) throws JSONException {
        RestResponseCode result;
        // getString throws a JSONException when "code" is absent.
        String sCode = jObj.getString("code");

        try {
            // Parsed as a base-10 integer; surrounding spaces are not accepted.
            int code = Integer.parseInt(sCode);
            result = RestResponseCode.valueOf(code);
            // A number with no matching enum constant is rejected the same way as non-numeric
            // text.
            if (result == null) {
                throw new JSONException("invalid response code [" + sCode + "]");
            }
        } catch (NumberFormatException e) {
            throw new JSONException("invalid response code [" + sCode + "]");
        }
        return result;
    }

    /**
     * Linear search returning the first one-to-one conversation whose username equals the given
     * one, or null when none matches.
     */
    private ConversationHeader getConversationForUser(List<ConversationHeader> conversations, String username) {
        for (ConversationHeader header : conversations) {
            // Group headers are skipped, so a secure conversation never merges into a group that
            // happens to share the name.
            if (!header.isGroup() && header.username.equals(username)) {
                return header;
            }
        }
        return null;
    }

    /**
     * Sends a PUT to the invitation endpoint with the invitation key and status "accepted".
     * rejectInvitation, revokeInvitation and updateInvitation reuse this shape with another
     * status. The result carries only the server code.
     */
    public RestResponse acceptInvitation(String authKey, String ikey) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("ikey", ikey);
            jReq.put("status", "accepted");
            JSONObject jObj = PUT(URL_INVITATION, authKey, jReq);

            // A 401 reply arrives here as a parsed body, so its code, not an exception, becomes
            // the response code.
            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            // Non-success codes are only logged; callers must inspect the returned code.
            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on acceptInvitation: " + statusCode);
            }
        } catch (RestException e) {
            // A RestException, thrown for an unaccepted HTTP status, is only logged, so the
            // response keeps whatever code it was constructed with.
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            // I/O failures reach this handler because sendHttpRequest rethrows them undeclared;
            // this is the only path that sets NETWORK_ERROR.
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            // Anything else, such as a JSONException from a body without a valid code or a null
            // body from the backup path, is logged and swallowed.
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Updates the account with a PUT carrying the current session's username and the promotion
     * opt-in. A null promoOptin leaves the field out, because JSONObject.put with a null value
     * removes the key.
     */
    public RestResponse acceptTOS(String authKey, Boolean promoOptin) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("username", MyApp.getSession().username);
            jReq.put("promoOptin", promoOptin);
            JSONObject jObj = PUT(URL_ACCOUNT, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on acceptTOS: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Marks group messages as read. The ids go in "idlist" with type READ and no friend field,
     * since group message ids are sent without a conversation partner. An empty list sends an
     * empty array.
     */
    public RestResponse acknowledgeGroupMessagesRead(String authKey, List<Integer> idList) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            JSONArray array = new JSONArray();
            // Each Integer is unboxed, so a null element throws before anything is sent and the
            // generic catch logs it.
            for (Integer id : idList) {
                array.put(id.intValue());
            }
            jReq.put("idlist", array);
            jReq.put("type", ReadState.READ.code);

            JSONObject jObj = PUT(URL_GROUP_MESSAGE, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on acknowledgeGroupMessagesRead: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Same as acknowledgeGroupMessagesRead but with type RECEIVED; both use PUT on the group
     * message endpoint.
     */
    public RestResponse acknowledgeGroupMessagesReceived(String authKey, List<Integer> idList) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            JSONArray array = new JSONArray();
            for (Integer id : idList) {
                array.put(id.intValue());
            }
            jReq.put("idlist", array);
            jReq.put("type", ReadState.RECEIVED.code);

            JSONObject jObj = PUT(URL_GROUP_MESSAGE, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on acknowledgeGroupMessagesReceived: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Marks one-to-one messages with friend as read. withReceipts goes in the "receipt" field,
     * which the received variant does not send.
     */
    public RestResponse acknowledgeMessagesRead(String authKey, String friend, List<Integer> idList, boolean withReceipts) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            JSONArray array = new JSONArray();
            for (Integer id : idList) {
                array.put(id.intValue());
            }
            jReq.put("idlist", array);
            jReq.put("friend", friend);
            jReq.put("type", ReadState.READ.code);
            jReq.put("receipt", withReceipts);

            JSONObject jObj = PUT(URL_MESSAGE, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on acknowledgeMessagesRead: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Marks one-to-one messages with friend as received, with type RECEIVED and no receipt flag.
     */
    public RestResponse acknowledgeMessagesReceived(String authKey, String friend, List<Integer> idList) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            JSONArray array = new JSONArray();
            for (Integer id : idList) {
                array.put(id.intValue());
            }
            jReq.put("idlist", array);
            jReq.put("friend", friend);
            jReq.put("type", ReadState.RECEIVED.code);

            JSONObject jObj = PUT(URL_MESSAGE, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on acknowledgeMessagesReceived: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Secure-message counterpart of acknowledgeMessagesRead: same fields, including the receipt
     * flag, but sent to the secure message endpoint.
     */
    public RestResponse acknowledgeSecureMessagesRead(String authKey, String friend, List<Integer> idList, boolean withReceipts) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            JSONArray array = new JSONArray();
            for (Integer id : idList) {
                array.put(id.intValue());
            }
            jReq.put("idlist", array);
            jReq.put("friend", friend);
            jReq.put("type", ReadState.READ.code);
            jReq.put("receipt", withReceipts);

            JSONObject jObj = PUT(URL_SECURE_MESSAGE, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on acknowledgeSecureMessagesRead: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Secure-message counterpart of acknowledgeMessagesReceived, sent to the secure message
     * endpoint without a receipt flag.
     */
    public RestResponse acknowledgeSecureMessagesReceived(String authKey, String friend, List<Integer> idList) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            JSONArray array = new JSONArray();
            for (Integer id : idList) {
                array.put(id.intValue());
            }
            jReq.put("idlist", array);
            jReq.put("friend", friend);
            jReq.put("type", ReadState.RECEIVED.code);

            JSONObject jObj = PUT(URL_SECURE_MESSAGE, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on acknowledgeSecureMessagesReceived: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Registers a contact identity of the given type with a POST and returns the stored
     * DiscoverableIdentity built from the payload.
     */
    public RestPayloadResponse<DiscoverableIdentity> addDiscoverableIdentity(String authKey, ContactType type, String identity) {
        RestPayloadResponse<DiscoverableIdentity> response = new RestPayloadResponse<DiscoverableIdentity>();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("type", type.code);
            jReq.put("identity", identity);
            JSONObject jObj = POST(URL_DISCOVERABLE_IDENTITY, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            // The payload is also parsed when the server reports FAILURE_UNABLE_TO_SEND_EMAIL or
            // FAILURE_UNABLE_TO_SEND_SMS, so callers get the created identity together with that
            // code.
            if (statusCode == RestResponseCode.SUCCESS ||
                    statusCode == RestResponseCode.FAILURE_UNABLE_TO_SEND_EMAIL ||
                    statusCode == RestResponseCode.FAILURE_UNABLE_TO_SEND_SMS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(new DiscoverableIdentity(jPayload));
            } else {
                Logger.fatal("Error on addDiscoverableIdentity: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * POSTs a new friend with the key "displayName"; saveFriend updates the same friend through
     * PUT using "display_name", so each endpoint's key spelling must be kept.
     */
    public RestResponse addFriend(String authKey, String friend, String displayName) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("friend", friend);
            jReq.put("displayName", displayName);
            JSONObject jObj = POST(URL_FRIEND, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on addFriend: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Adds usernames to an existing group with a POST to the participant endpoint and returns the
     * server's MessageGroupResponse on success.
     */
    public RestPayloadResponse<MessageGroupResponse> addGroupParticipants(String authKey, int groupId, List<String> participants) {
        RestPayloadResponse<MessageGroupResponse> response = new RestPayloadResponse<MessageGroupResponse>();

        try {
            JSONObject jReq = new JSONObject();
            JSONArray array = new JSONArray();
            for (String param : participants) {
                array.put(param);
            }
            jReq.put("groupId", groupId);
            jReq.put("participants", array);

            // leaveGroup uses the same endpoint with DELETE.
            JSONObject jObj = POST(URL_MESSAGE_GROUP_PARTICIPANT, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(new MessageGroupResponse(jPayload));
            } else {
                Logger.fatal("Error on addGroupParticipants: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * POSTs an invitation to an email address, a phone number or a username under the short keys
     * "toem", "toph" and "tous". Null targets are dropped from the body by JSONObject.put.
     */
    public RestResponse addInvitation(String authKey, String ikey, String toEmail, String toPhone, String toUsername, String displayName, String from) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("ikey", ikey);
            jReq.put("toem", toEmail);
            jReq.put("toph", toPhone);
            jReq.put("tous", toUsername);
            jReq.put("displayname", displayName);
            jReq.put("from", from);
            JSONObject jObj = POST(URL_INVITATION, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on addInvitation: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Blocks a user by POSTing the name under "friend"; removeFromBlacklist undoes it with a
     * DELETE on the same endpoint.
     */
    public RestResponse addToBlacklist(String authKey, String username) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("friend", username);
            JSONObject jObj = POST(URL_BLACKLIST, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on addToBlacklist: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Checks credentials by calling the login endpoint and returns true only when the code is
     * SUCCESS. Network failures, 401 bodies with other codes and parse errors all give false, so
     * callers cannot tell a wrong password from a network failure.
     */
    public boolean checkPassword(String username, String password) {
        try {
            String authKey = Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);

            JSONObject jObj = new JSONObject();
            jObj.put("version", MyApp.getVersionName());
            // "accountInfo" false is sent with the version, while login sends an optional push
            // registration id with the version instead.
            jObj.put("accountInfo", false);

            jObj = POST(URL_LOGIN, authKey, jObj);

            RestResponseCode statusCode = parseResponseCode(jObj);
            // A 401 reply still parses, and any code other than SUCCESS returns false.
            return (statusCode == RestResponseCode.SUCCESS);
        } catch (Exception e) {
            Logger.trace("checkPassword failure");
        }
        return false;
    }

    /**
     * Creates a group with a name and initial participant usernames via POST and returns the
     * MessageGroupResponse payload on success.
     */
    public RestPayloadResponse<MessageGroupResponse> createMessageGroup(String authKey, String groupName, List<String> participants) {
        RestPayloadResponse<MessageGroupResponse> response = new RestPayloadResponse<MessageGroupResponse>();

        try {
            JSONObject jReq = new JSONObject();
            JSONArray array = new JSONArray();
            for (String param : participants) {
                array.put(param);
            }
            jReq.put("groupName", groupName);
            jReq.put("participants", array);

            JSONObject jObj = POST(URL_MESSAGE_GROUP, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(new MessageGroupResponse(jPayload));
            } else {
                Logger.fatal("Error on createMessageGroup: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Deletes the plain conversation with friend: deleteConversation(k, "u1") sends DELETE
     * "/api/conversation?friend=u1". deleteSecureConversation adds "&deleteSecure=true" to the
     * same endpoint.
     */
    public RestResponse deleteConversation(String authKey, String friend) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_CONVERSATION + "?friend=" + friend, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on deleteConversation: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Removes a friend with a DELETE whose friend name travels in the query string.
     */
    public RestResponse deleteFriend(String authKey, String friend) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_FRIEND + "?friend=" + friend, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on deleteFriend: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Uses the conversation endpoint with groupId instead of friend, so the server tells group
     * from one-to-one deletion by the parameter name.
     */
    public RestResponse deleteGroupConversation(String authKey, int groupId) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_CONVERSATION + "?groupId=" + groupId, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on deleteGroupConversation: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Deletes one group message by id, passed in the query string.
     */
    public RestResponse deleteGroupMessage(String authKey, int message_id) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_GROUP_MESSAGE + "?id=" + message_id, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on deleteGroupMessage: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Deletes a conversation with friend through the joint endpoint; unlike deleteConversation, a
     * success returns a ConversationDeletedMsg parsed from the payload.
     */
    public RestPayloadResponse<ConversationDeletedMsg> deleteJointConversation(String authKey, String friend) {
        RestPayloadResponse<ConversationDeletedMsg> response = new RestPayloadResponse<ConversationDeletedMsg>();

        try {
            JSONObject jObj = DELETE(URL_JOINT_CONVERSATION + "?friend=" + friend, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(ConversationDeletedMsg.fromJson(jPayload));
            } else {
                Logger.fatal("Error on deleteJointConversation: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Joint group deletion returns the payload as a Message2 rather than a ConversationDeletedMsg.
     */
    public RestPayloadResponse<Message2> deleteJointGroupConversation(String authKey, int groupId) {
        RestPayloadResponse<Message2> response = new RestPayloadResponse<Message2>();

        try {
            JSONObject jObj = DELETE(URL_JOINT_GROUP_CONVERSATION + "?groupId=" + groupId, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(Message2.fromJson(jPayload));
            } else {
                Logger.fatal("Error on deleteJointGroupConversation: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Deletes one group message by id through the joint group endpoint; only the code is returned.
     */
    public RestResponse deleteJointGroupMessage(String authKey, int message_id) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_JOINT_GROUP_MESSAGE + "?id=" + message_id, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on deleteJointGroupMessage: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Joint counterpart of deleteMessage, with the message id in the query string.
     */
    public RestResponse deleteJointMessage(String authKey, int message_id) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_JOINT_MESSAGE + "?id=" + message_id, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on deleteJointMessage: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Secure variant of deleteJointConversation; it also parses a ConversationDeletedMsg on
     * success.
     */
    public RestPayloadResponse<ConversationDeletedMsg> deleteJointSecureConversation(String authKey, String friend) {
        RestPayloadResponse<ConversationDeletedMsg> response = new RestPayloadResponse<ConversationDeletedMsg>();

        try {
            JSONObject jObj = DELETE(URL_JOINT_SECURE_CONVERSATION + "?friend=" + friend, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(ConversationDeletedMsg.fromJson(jPayload));
            } else {
                Logger.fatal("Error on deleteJointSecureConversation: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Joint counterpart of deleteSecureMessage, with the message id in the query string.
     */
    public RestResponse deleteJointSecureMessage(String authKey, int message_id) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_JOINT_SECURE_MESSAGE + "?id=" + message_id, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on deleteJointSecureMessage: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Deletes one plain message by id; the secure and joint variants differ only in endpoint.
     */
    public RestResponse deleteMessage(String authKey, int message_id) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_MESSAGE + "?id=" + message_id, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on deleteMessage: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Shares the conversation endpoint with deleteConversation; the extra deleteSecure flag
     * selects the secure conversation.
     */
    public RestResponse deleteSecureConversation(String authKey, String friend) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_CONVERSATION + "?friend=" + friend + "&deleteSecure=true", authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on deleteSecureConversation: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Deletes one secure message by id.
     */
    public RestResponse deleteSecureMessage(String authKey, int message_id) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_SECURE_MESSAGE + "?id=" + message_id, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on deleteSecureMessage: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * POSTs the caller's contactsCipher and turns each element of the payload array into a
     * DiscoverableIdentity. An empty array gives an empty list, not null.
     */
    public RestPayloadResponse<List<DiscoverableIdentity>> discoverFriends(String authKey, String contactsCipher) {
        RestPayloadResponse<List<DiscoverableIdentity>> response = new RestPayloadResponse<List<DiscoverableIdentity>>();

        try {
            JSONObject jObj = new JSONObject();
            jObj.put("contactsCipher", contactsCipher);
            jObj = POST(URL_DISCOVER_FRIENDS, authKey, jObj);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                List<DiscoverableIdentity> identities = new ArrayList<DiscoverableIdentity>();

                // The payload must be an array here; any other shape throws a JSONException after
                // the code was already set to SUCCESS, leaving no payload.
                JSONArray jcontacts = jObj.getJSONArray("payload");
                for (int i = 0; i < jcontacts.length(); i++) {
                    DiscoverableIdentity identity = new DiscoverableIdentity(jcontacts.getJSONObject(i));
                    identities.add(identity);
                }
                response.setPayload(identities);
            } else {
                Logger.fatal("Error on discoverFriends: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Fetches the account with statistics enabled and builds it through Account.fromJson.
     */
    public RestPayloadResponse<Account> getAccountInfo(String authKey) {
        RestPayloadResponse<Account> response = new RestPayloadResponse<Account>();

        try {
            // includeStats true: primary and backup attempts made by this call are recorded.
            JSONObject jObj = GET(URL_ACCOUNT, authKey, true);

            RestResponseCode statusCode = parseResponseCode(jObj);
            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                Account account = Account.fromJson(jPayload);
                response.setPayload(account);
            } else {
                Logger.fatal("Error on getAccountInfo: " + statusCode);
            }
            // The code is set only after parsing, so a payload parse failure leaves the code as
            // constructed rather than SUCCESS without a payload; getGroup, getPublicKeyChain and
            // register follow the same order.
            response.setCode(statusCode);
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Loads blocked usernames; the payload is an array of plain strings, not objects.
     */
    public RestPayloadResponse<List<Friend>> getBlacklist(String authKey) {
        RestPayloadResponse<List<Friend>> response = new RestPayloadResponse<List<Friend>>();

        try {
            JSONObject jObj = GET(URL_BLACKLIST, authKey, false);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                List<Friend> friends = new ArrayList<Friend>();

                JSONArray jfriends = jObj.getJSONArray("payload");
                for (int i = 0; i < jfriends.length(); i++) {
                    String blackfriend = jfriends.getString(i);
                    // Each name fills both name arguments of Friend, with false as the third
                    // argument.
                    Friend friend = new Friend(blackfriend, blackfriend, false);
                    friends.add(friend);
                }

                response.setPayload(friends);
            } else {
                Logger.fatal("Error on getBlacklist: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Loads all conversation headers, merging secure headers into the matching plain ones. With
     * plain [u1, group g] and secure [u1, u2], u1 is merged, u2 is appended and the result holds
     * three headers.
     */
    public RestPayloadResponse<ConversationHeaders> getConversations(String authKey) {
        RestPayloadResponse<ConversationHeaders> response = new RestPayloadResponse<ConversationHeaders>();

        try {
            // Both flags are always on, and statistics are recorded for this call.
            JSONObject jObj = GET(URL_CONVERSATION + "?includeGroups=true&includeSecure=true", authKey, true);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                // Missing username gives null rather than throwing, because of the explicit null
                // default.
                String username = jPayload.optString("username", null);

                //get basic conversations
                List<ConversationHeader> conversationHeaders = new ArrayList<ConversationHeader>();

                JSONArray array = jPayload.getJSONArray("conversations");
                int recordCount = array.length();
                for (int i = 0; i < recordCount; i++) {
                    JSONObject jHeaderObj = array.getJSONObject(i);
                    ConversationHeader header = new ConversationHeader(jHeaderObj);
                    conversationHeaders.add(header);
                }

                //merge in secure conversations
                JSONArray sarray = jPayload.getJSONArray("secure_conversations");
                recordCount = sarray.length();
                for (int i = 0; i < recordCount; i++) {
                    JSONObject jHeaderObj = sarray.getJSONObject(i);
                    ConversationHeader header = new ConversationHeader(jHeaderObj);
                    // Merging matches by username against the list built so far, so a second
                    // secure header for the same user also merges into the first match.
                    ConversationHeader existingHeader = getConversationForUser(conversationHeaders, header.username);
                    if (existingHeader == null) {
                        conversationHeaders.add(header);
                    } else {
                        existingHeader.mergeFrom(header);
                    }
                }

                ConversationHeaders srmConversations = new ConversationHeaders(username, conversationHeaders);
                response.setPayload(srmConversations);
            } else {
                Logger.fatal("Error on getConversations: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Builds a FriendList from one payload holding confirmed friends, incoming requests, sent
     * invitations, groups and an optional blacklist.
     */
    public RestPayloadResponse<FriendList> getFriends(String authKey) {
        RestPayloadResponse<FriendList> response = new RestPayloadResponse<FriendList>();

        try {
            JSONObject jObj = GET(URL_FRIEND, authKey, false);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jFriendList = jObj.getJSONObject("payload");
                String username = jFriendList.optString("username", null);
                FriendList friendList = new FriendList(username);

                //get confirmed friends
                List<Friend> friends = new ArrayList<Friend>();

                // "confirmed", "invite_requests", "invitations" and "groups" are all required; a
                // missing one aborts parsing after the code was set to SUCCESS.
                JSONArray jfriends = jFriendList.getJSONArray("confirmed");
                int length = jfriends.length();
                for (int i = 0; i < length; i++) {
                    JSONObject friendObj = jfriends.getJSONObject(i);
                    Friend friend = Friend.fromJson(friendObj);
                    friends.add(friend);
                }
                friendList.friends = friends;

                //get invitation requests
                List<Invitation> requests = new ArrayList<Invitation>();

                JSONArray jrequests = jFriendList.getJSONArray("invite_requests");
                int reqCount = jrequests.length();
                for (int i = 0; i < reqCount; i++) {
                    JSONObject reqObj = jrequests.getJSONObject(i);
                    requests.add(Invitation.fromJson(reqObj));
                }
                friendList.requests = requests;

                //get invitations
                List<Invitation> invitations = new ArrayList<Invitation>();

                JSONArray jinvitations = jFriendList.getJSONArray("invitations");
                int invCount = jinvitations.length();
                for (int i = 0; i < invCount; i++) {
                    JSONObject invObj = jinvitations.getJSONObject(i);
                    invitations.add(Invitation.fromJson(invObj));
                }
                friendList.invitations = invitations;

                //get groups
                Map<Integer, MessageGroup> groupMap = new HashMap<Integer, MessageGroup>();

                JSONArray jgroups = jFriendList.getJSONArray("groups");
                int groupCount = jgroups.length();
                for (int i = 0; i < groupCount; i++) {
                    JSONObject groupObj = jgroups.getJSONObject(i);
                    MessageGroup group = MessageGroup.fromJson(groupObj);
                    // Groups are keyed by id, so a duplicate id keeps the last group read.
                    groupMap.put(group.id, group);
                }
                friendList.groups = groupMap;

                //get the blacklist
                List<String> blacklist = new ArrayList<String>();
                try {
                    // Only the blacklist is optional: its absence throws a JSONException that is
                    // caught just below, leaving an empty list.
                    JSONArray jblacklist = jFriendList.getJSONArray("blacklist");
                    if (jblacklist != null) {
                        int blackCount = jblacklist.length();
                        for (int i = 0; i < blackCount; i++) {
                            blacklist.add(jblacklist.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    // non-existant optional block
                }
                friendList.blacklist = blacklist;

                response.setPayload(friendList);
            } else {
                Logger.fatal("Error on connectAttempt: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Fetches one group by id and builds it with MessageGroup.fromJson.
     */
    public RestPayloadResponse<MessageGroup> getGroup(String authKey, int groupId) {
        RestPayloadResponse<MessageGroup> response = new RestPayloadResponse<MessageGroup>();

        try {
            JSONObject jObj = GET(URL_MESSAGE_GROUP + "?groupId=" + groupId, authKey, false);

            RestResponseCode statusCode = parseResponseCode(jObj);
            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                MessageGroup group = MessageGroup.fromJson(jPayload);
                response.setPayload(group);
            } else {
                Logger.fatal("Error on getGroup: " + statusCode);
            }
            // Set after parsing, so a malformed payload leaves the code as constructed.
            response.setCode(statusCode);
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Without a before id it passes 0, which omits the "before" parameter and fetches the newest
     * page.
     */
    public RestPayloadResponse<MessagePage> getGroupMessages(String authKey, int groupId, int count) {
        return getGroupMessages(authKey, groupId, count, 0);
    }

    /**
     * Requests up to count group messages, optionally older than before_id, and wraps the payload
     * in a MessagePage.
     */
    public RestPayloadResponse<MessagePage> getGroupMessages(String authKey, int groupId, int count, int before_id) {
        RestPayloadResponse<MessagePage> response = new RestPayloadResponse<MessagePage>();

        try {
            String url = URL_GROUP_MESSAGE + "?count=" + count + "&groupId=" + groupId;
            // Only positive ids add a cursor: before_id 120 gives "&before=120", while 0 or -1
            // adds nothing.
            if (before_id > 0) {
                url += "&before=" + Integer.toString(before_id);
            }

            JSONObject jObj = GET(url, authKey, false);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(new MessagePage(jPayload));
            } else {
                Logger.fatal("Error on getGroupMessages: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Fetches a key token and the current key version; both fields must be present or parsing
     * fails after the code is set.
     */
    public RestPayloadResponse<KeyTokenPayload> getKeyToken(String authKey) {
        RestPayloadResponse<KeyTokenPayload> response = new RestPayloadResponse<KeyTokenPayload>();

        try {
            JSONObject jObj = GET(URL_KEY_TOKEN, authKey, false);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                // The token and cur_version are copied into KeyTokenPayload unchanged.
                String token = jPayload.getString("token");
                int curVersion = jPayload.getInt("cur_version");
                response.setPayload(new KeyTokenPayload(token, curVersion));
            } else {
                Logger.fatal("Error on getSrmVersion: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Passes -1 for the newest page; like 0, it fails the positive check below.
     */
    public RestPayloadResponse<MessagePage> getMessages(String authKey, String friend, int count) {
        return getMessages(authKey, friend, count, -1);
    }

    /**
     * Pages one-to-one messages with friend; count and friend go in the query, and a positive
     * before_id adds a cursor.
     */
    public RestPayloadResponse<MessagePage> getMessages(String authKey, String friend, int count, int before_id) {
        RestPayloadResponse<MessagePage> response = new RestPayloadResponse<MessagePage>();

        try {
            String url = URL_MESSAGE + "?count=" + count + "&friend=" + friend;
            // A message id cursor, unlike getMixedMessages, which pages by date.
            if (before_id > 0) {
                url += "&before=" + Integer.toString(before_id);
            }

            JSONObject jObj = GET(url, authKey, false);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(new MessagePage(jPayload));
            } else {
                Logger.fatal("Error on getMessages: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * A null date fetches the newest mixed page.
     */
    public RestPayloadResponse<MessagePage> getMixedMessages(String authKey, String friend, int count) {
        return getMixedMessages(authKey, friend, count, null);
    }

    /**
     * Pages plain and secure messages with friend together through the secure endpoint with
     * "mixed=1", using a timestamp cursor instead of an id.
     */
    public RestPayloadResponse<MessagePage> getMixedMessages(String authKey, String friend, int count, Date before) {
        RestPayloadResponse<MessagePage> response = new RestPayloadResponse<MessagePage>();

        try {
            // The mixed flag selects the combined listing on the secure message endpoint.
            String url = URL_SECURE_MESSAGE + "?friend=" + friend + "&count=" + count + "&mixed=1";
            if (before != null) {
                // The date is formatted in the device's default time zone and locale, so the
                // server must read it in the same zone.
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Uri.encode escapes the space as %20 and each colon as %3A, so the timestamp
                // survives as one query value.
                String before_dt = Uri.encode(dateformat.format(before));
                url += "&before=" + before_dt;
            }

            JSONObject jObj = GET(url, authKey, false);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(new MessagePage(jPayload));
            } else {
                Logger.fatal("Error on getSecureMessages: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Null user requests the caller's own key chain.
     */
    public RestPayloadResponse<PublicKeyChain> getPublicKeyChain(String authKey) {
        return getPublicKeyChain(authKey, null);
    }

    /**
     * Fetches a public key chain, either the caller's own or a friend's, and builds it with
     * PublicKeyChain.fromJson.
     */
    public RestPayloadResponse<PublicKeyChain> getPublicKeyChain(String authKey, String user) {
        RestPayloadResponse<PublicKeyChain> response = new RestPayloadResponse<PublicKeyChain>();

        try {
            // Both null and empty select the caller's own chain; otherwise the friend name is
            // added as a query parameter.
            String url = (user == null || user.isEmpty()) ? URL_KEYS : URL_KEYS + "?friend=" + user;
            JSONObject jObj = GET(url, authKey, false);

            RestResponseCode statusCode = parseResponseCode(jObj);
            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                PublicKeyChain chain = PublicKeyChain.fromJson(jPayload);
                response.setPayload(chain);
            } else {
                Logger.fatal("Error on uploadNewPublicKeys: " + statusCode);
            }
            // Set after parsing, so a malformed chain leaves the code as constructed.
            response.setCode(statusCode);
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Passes -1, which skips the before cursor.
     */
    public RestPayloadResponse<MessagePage> getSecureMessages(String authKey, String friend, int count) {
        return getSecureMessages(authKey, friend, count, -1);
    }

    /**
     * Pages secure messages only, with the same id cursor rule as getMessages.
     */
    public RestPayloadResponse<MessagePage> getSecureMessages(String authKey, String friend, int count, int before_id) {
        RestPayloadResponse<MessagePage> response = new RestPayloadResponse<MessagePage>();

        try {
            String url = URL_SECURE_MESSAGE + "?count=" + count + "&friend=" + friend;
            if (before_id > 0) {
                url += "&before=" + Integer.toString(before_id);
            }

            JSONObject jObj = GET(url, authKey, false);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(new MessagePage(jPayload));
            } else {
                Logger.fatal("Error on getSecureMessages: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Fetches version information without authentication and builds SrmVersion from the payload.
     */
    public RestPayloadResponse<SrmVersion> getSrmVersion() {
        RestPayloadResponse<SrmVersion> response = new RestPayloadResponse<SrmVersion>();

        try {
            // A null auth key sends no Authorization header, and statistics are recorded for this
            // call.
            JSONObject jObj = GET(URL_VERSION, null, true);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(new SrmVersion(jPayload));
            } else {
                Logger.fatal("Error on getSrmVersion: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Downloads an update module through the binary path and returns null on a 404 or on any
     * failure.
     */
    public RestBinaryResponse getUpdateModule(String authKey, String metaCipher) {
        RestBinaryResponse response = null;

        try {
            String url = URL_UPDATE;
            if (metaCipher != null) {
                // A non-null metaCipher is appended as the "version" query value.
                url += "?version=" + metaCipher;
            }
            // Any exception, including a RestException for an unexpected status, is caught and
            // turned into the null result.
            response = sendBinaryHttpRequest(url, authKey);
        } catch (Exception ex) {
            Logger.verboseFormat("getUpdateModule() error", ex.getMessage());
        }
        return response;
    }

    /**
     * Reports a connection attempt by PUTting metaCipher to the connect-attempt endpoint; only the
     * code is returned.
     */
    public RestResponse incrementConnectAttempt(String authKey, String metaCipher) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("metaCipher", metaCipher);
            JSONObject jObj = PUT(URL_CONNECT_ATTEMPT, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on incrementConnectAttempt: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * The group id is the only parameter; the server identifies the leaving member from the auth
     * key.
     */
    public RestResponse leaveGroup(String authKey, int groupId) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_MESSAGE_GROUP_PARTICIPANT + "?groupId=" + groupId, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on leaveGroup: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Logs in with Basic credentials and returns the string payload the server sends back on
     * SUCCESS.
     */
    public RestPayloadResponse<String> login(String username, String password, String gcmRegistrationId) {

        RestPayloadResponse<String> response = new RestPayloadResponse<String>();

        try {
            // The key is the Base64 of "username:password" in UTF-8: "u1:pw" becomes "dTE6cHc=".
            String authKey = Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);

            JSONObject jObj = new JSONObject();
            // The push registration id is optional; a null id leaves the field out.
            if (gcmRegistrationId != null) {
                jObj.put("gcmRegistrationId", gcmRegistrationId);
            }
            jObj.put("version", MyApp.getVersionName());

            jObj = POST(URL_LOGIN, authKey, jObj);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                // The payload is read as a plain string, not an object.
                String resKey = jObj.getString("payload");
                response.setPayload(resKey);
            } else {
                Logger.fatal("Login error: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Sends the discoverability-initialized setting with value true.
     */
    public RestResponse notifyDiscoverabilityInitialized(String authKey) {
        return updateSettings(authKey, RestClient.KEY_DISCOVERABILITY_INITIALIZED, true);
    }

    /**
     * Sends the settings-initialized setting with value true.
     */
    public RestResponse notifySettingsInitialized(String authKey) {
        return updateSettings(authKey, RestClient.KEY_SETTINGS_INITIALIZED, true);
    }

    /**
     * Reports a delivered update by PUTting metaCipher to the update endpoint, the same path
     * getUpdateModule downloads from with GET.
     */
    public RestResponse notifyUpdateDelivered(String authKey, String metaCipher) {
        RestResponse response = new RestResponse();
        try {
            JSONObject jReq = new JSONObject();
            jReq.put("metaCipher", metaCipher);
            JSONObject jObj = PUT(URL_UPDATE, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on notifyUpdateDelivered: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Creates an account without authentication, sending the credentials, language, app version,
     * opt-in, optional push id and public keys in one body. On success the payload becomes a
     * RegistrationResponse.
     */
    public RestPayloadResponse<RegistrationResponse> register(String username, String password, Boolean promoOptin, String gcmRegistrationId, PublicKeys keys) {

        RestPayloadResponse<RegistrationResponse> response = new RestPayloadResponse<RegistrationResponse>();

        try {
            // The device's default language code, such as "en", is sent as languageCode.
            String language = Locale.getDefault().getLanguage();
            JSONObject jReq = new JSONObject();
            jReq.put("username", username);
            jReq.put("password", password);
            jReq.put("languageCode", language);
            jReq.put("version", MyApp.getVersionName());
            jReq.put("promoOptin", promoOptin);
            if (gcmRegistrationId != null) {
                jReq.put("gcmRegistrationId", gcmRegistrationId);
            }
            jReq.put("keys", keys.toJson());
            // A null auth key: this call carries no Authorization header, and the password travels
            // only in the body.
            JSONObject jObj = POST(URL_ACCOUNT, null, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                RegistrationResponse regResp = new RegistrationResponse(jPayload);
                response.setPayload(regResp);
            } else {
                Logger.fatal("Error on register: " + statusCode);
            }
            // Set after parsing, so a malformed payload leaves the code as constructed.
            response.setCode(statusCode);
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Same request as acceptInvitation with status "rejected".
     */
    public RestResponse rejectInvitation(String authKey, String ikey) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("ikey", ikey);
            jReq.put("status", "rejected");
            JSONObject jObj = PUT(URL_INVITATION, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on rejectInvitation: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Removes a discoverable identity by numeric id, given in the query string.
     */
    public RestResponse removeDiscoverableIdentity(String authKey, int id) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_DISCOVERABLE_IDENTITY + "?id=" + id, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on removeDiscoverableIdentity: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Counterpart of addToBlacklist: a DELETE with the name in the query string.
     */
    public RestResponse removeFromBlacklist(String authKey, String username) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_BLACKLIST + "?friend=" + username, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on removeFromBlacklist: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * PUTs only the identity id; verifyDiscoverableIdentity PUTs to the same endpoint with a code
     * as well.
     */
    public RestResponse resendDiscoverableIdentityVerification(String authKey, int id) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("id", id);
            JSONObject jObj = PUT(URL_DISCOVERABLE_IDENTITY, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on resendDiscoverableIdentityVerification: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Same request as acceptInvitation with status "revoked".
     */
    public RestResponse revokeInvitation(String authKey, String ikey) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("ikey", ikey);
            jReq.put("status", "revoked");
            JSONObject jObj = PUT(URL_INVITATION, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on revokeInvitation: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Updates a friend's display name through PUT using the key "display_name".
     */
    public RestResponse saveFriend(String authKey, String friend, String displayName) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("friend", friend);
            jReq.put("display_name", displayName);
            JSONObject jObj = PUT(URL_FRIEND, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on saveFriend: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Posts collected connection-attempt records with the client type and version. It returns true
     * only when the server answers SUCCESS; any failure, including a network error, gives false.
     */
    public Boolean sendConnectionAttemptStats(ArrayList<ConnectAttempt> stats) {
        Boolean result = false;
        // The key comes from app state rather than a parameter, so this works without the caller
        // holding a key.
        String authKey = MyApp.getUserKey();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("ctype", CHAT_CLIENT_TYPE_ANDROID);
            jReq.put("cver", MyApp.getVersionName());

            // A null list sends only the client type and version, with no "connectionAttempts"
            // field; an empty list sends an empty array.
            if (stats != null) {
                JSONArray jConnectAttemptStats = new JSONArray();
                for (ConnectAttempt stat : stats) {
                    jConnectAttemptStats.put(stat.toJson());
                }
                jReq.put("connectionAttempts", jConnectAttemptStats);
            }
            JSONObject jObj = POST(URL_UPDATE_CONNECT_STATS, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            if (statusCode == RestResponseCode.SUCCESS) {
                result = true;
            }
        } catch (Exception ex) {
            Logger.fatal(ex.getMessage());
        }
        return result;
    }

    /**
     * POSTs a text message to a group and returns the stored Message2 parsed from the payload.
     */
    public RestPayloadResponse<Message2> sendGroupMessage(String authKey, int groupId, String msg) {
        RestPayloadResponse<Message2> response = new RestPayloadResponse<Message2>();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("groupId", groupId);
            jReq.put("msg", msg);
            JSONObject jObj = POST(URL_GROUP_MESSAGE, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(Message2.fromJson(jPayload));
            } else {
                Logger.fatal("Error on sendGroupMessage: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * POSTs a plain message to friend with a ttl and returns the stored Message2.
     */
    public RestPayloadResponse<Message2> sendMessage(String authKey, String friend, String msg, int ttl) {
        RestPayloadResponse<Message2> response = new RestPayloadResponse<Message2>();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("friend", friend);
            jReq.put("msg", msg);
            jReq.put("ttl", ttl);
            JSONObject jObj = POST(URL_MESSAGE, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(Message2.fromJson(jPayload));
            } else {
                Logger.fatal("Error on sendMessage: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Sends a group message with a file attachment through POST_UPLOAD; the thumbnail is produced
     * locally from the attachment.
     */
    public RestPayloadResponse<Message2> sendMultipartGroupMessage(String authKey, int groupId, String msg, Uri attachment, String filename) {
        RestPayloadResponse<Message2> response = new RestPayloadResponse<Message2>();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("groupId", groupId);
            jReq.put("msg", msg);
            // compressImage produces the thumbnail bytes, which POST_UPLOAD prefers over a
            // thumbnail Uri.
            byte[] thumbnail = FileUtils.compressImage(filename, attachment);
            // POST_UPLOAD does not add the client header itself, so it is passed here together
            // with its header name.
            JSONObject jObj = POST_UPLOAD(URL_MULTIPART_GROUP_MESSAGE, authKey, HEADER_CLIENT_KEY,
                    getClientHeaderValue(), filename, attachment, thumbnail, null, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(Message2.fromJson(jPayload));
            } else {
                Logger.fatal("Error on sendMultipartGroupMessage: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Multipart one-to-one counterpart of sendMessage: the friend, text and ttl go in the request
     * data, the attachment as the file and a locally compressed thumbnail as bytes.
     */
    public RestPayloadResponse<Message2> sendMultipartMessage(String authKey, String friend, String msg, Uri attachment, String filename, int ttl) {
        RestPayloadResponse<Message2> response = new RestPayloadResponse<Message2>();
        try {
            JSONObject jReq = new JSONObject();
            jReq.put("friend", friend);
            jReq.put("msg", msg);
            jReq.put("ttl", ttl);

            byte[] thumbnail = FileUtils.compressImage(filename, attachment);
            JSONObject jObj = POST_UPLOAD(URL_MULTIPART_MESSAGE, authKey, HEADER_CLIENT_KEY,
                    getClientHeaderValue(), filename, attachment, thumbnail, null, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(Message2.fromJson(jPayload));
            } else {
                Logger.fatal("Error on sendMultipartMessage: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * POSTs an encrypted message with the key versions used on each side and the Base64 IV, then
     * returns the stored Message2.
     */
    public RestPayloadResponse<Message2> sendSecureMessage(String authKey, String friend, String msg, int from_version, int to_version, String iv_base64, int ttl) {
        RestPayloadResponse<Message2> response = new RestPayloadResponse<Message2>();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("friend", friend);
            jReq.put("msg", msg);
            jReq.put("from_version", from_version);
            jReq.put("to_version", to_version);
            jReq.put("iv", iv_base64);
            jReq.put("ttl", ttl);
            JSONObject jObj = POST(URL_SECURE_MESSAGE, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(Message2.fromJson(jPayload));
            } else {
                Logger.fatal("Error on sendSecureMessage: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Multipart secure send: the same fields as sendSecureMessage, plus the attachment and a
     * thumbnail supplied as a Uri rather than compressed here.
     */
    public RestPayloadResponse<Message2> sendSecureMultipartMessage(String authKey, String friend, String msg, String iv_base64, int from_version, int to_version, Uri attachment, Uri thumbnail, String filename, int ttl) {
        RestPayloadResponse<Message2> response = new RestPayloadResponse<Message2>();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("friend", friend);
            jReq.put("msg", msg);
            jReq.put("from_version", from_version);
            jReq.put("to_version", to_version);
            jReq.put("iv", iv_base64);
            jReq.put("ttl", ttl);

            // With the byte thumbnail set to null, POST_UPLOAD writes the thumbnail from the Uri,
            // or writes no thumbnail part when the Uri is also null.
            JSONObject jObj = POST_UPLOAD(URL_SECURE_MULTIPART_MESSAGE, authKey, HEADER_CLIENT_KEY,
                    getClientHeaderValue(), filename, attachment, null, thumbnail, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(Message2.fromJson(jPayload));
            } else {
                Logger.fatal("Error on sendMultipartMessage: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Registers a push registration id for message delivery via POST.
     */
    public RestResponse subscribeForMessages(String authKey, String gcmRegistrationId) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("gcmRegistrationId", gcmRegistrationId);
            JSONObject jObj = POST(URL_GCM_SUBSCRIPTION, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on subscribeForMessages: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Removes a push registration by passing its id in the query string of a DELETE.
     */
    public RestResponse unsubscribeForMessages(String authKey, String gcmRegistrationId) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jObj = DELETE(URL_GCM_SUBSCRIPTION + "?gcmRegistrationId=" + gcmRegistrationId, authKey);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on unsubscribeForMessages: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Renames a group through PUT and returns the MessageGroupResponse payload on success.
     */
    public RestPayloadResponse<MessageGroupResponse> updateGroupName(String authKey, int groupId, String groupName) {
        RestPayloadResponse<MessageGroupResponse> response = new RestPayloadResponse<MessageGroupResponse>();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("groupId", groupId);
            jReq.put("groupName", groupName);
            JSONObject jObj = PUT(URL_MESSAGE_GROUP, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPayload = jObj.getJSONObject("payload");
                response.setPayload(new MessageGroupResponse(jPayload));
            } else {
                Logger.fatal("Error on updateGroupName: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Same request as acceptInvitation with status "updated" and a display name under the key
     * "display".
     */
    public RestResponse updateInvitation(String authKey, String ikey, String displayName) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("ikey", ikey);
            jReq.put("status", "updated");
            jReq.put("display", displayName);
            JSONObject jObj = PUT(URL_INVITATION, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on updateInvitation: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * Sends the read-receipt setting with the caller's boolean value.
     */
    public RestResponse updateReadReceipts(String authorization, boolean readReceipts) {
        return updateSettings(authorization, RestClient.KEY_READ_RECEIPTS, readReceipts);
    }

    /**
     * Generic setting update: PUTs one key and value to the settings endpoint. The notify methods
     * and updateReadReceipts are thin wrappers around it.
     */
    public RestResponse updateSettings(String authKey, String key, Object value) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("key", key);
            // value is stored as given, so a boolean becomes a JSON boolean and a null value drops
            // the field.
            jReq.put("value", value);
            JSONObject jObj = PUT(URL_SETTINGS, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on updateSettings: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * POSTs a token, the new public keys and gcmSrc, and returns the keys the server echoes back,
     * parsed with PublicKeys.fromJson.
     */
    public RestPayloadResponse<PublicKeys> uploadNewPublicKeys(String authKey, String token, PublicKeys keys, String gcmSrc) {
        RestPayloadResponse<PublicKeys> response = new RestPayloadResponse<PublicKeys>();

        try {
            JSONObject jPayload = new JSONObject();
            jPayload.put("token", token);
            jPayload.put("keys", keys.toJson());
            jPayload.put("gcm_src", gcmSrc);
            JSONObject jObj = POST(URL_KEYS, authKey, jPayload);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);
            if (statusCode == RestResponseCode.SUCCESS) {
                JSONObject jPub = jObj.getJSONObject("payload");
                PublicKeys pubKeys = PublicKeys.fromJson(jPub);
                response.setPayload(pubKeys);
            } else {
                Logger.fatal("Error on uploadNewPublicKeys: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    /**
     * PUTs an identity id with a numeric code to the discoverable-identity endpoint; the presence
     * of "code" is what separates it from the resend request.
     */
    public RestResponse verifyDiscoverableIdentity(String authKey, int id, int code) {
        RestResponse response = new RestResponse();

        try {
            JSONObject jReq = new JSONObject();
            jReq.put("id", id);
            jReq.put("code", code);
            JSONObject jObj = PUT(URL_DISCOVERABLE_IDENTITY, authKey, jReq);

            RestResponseCode statusCode = parseResponseCode(jObj);
            response.setCode(statusCode);

            if (statusCode != RestResponseCode.SUCCESS) {
                Logger.fatal("Error on verifyDiscoverableIdentity: " + statusCode);
            }
        } catch (RestException e) {
            Logger.verboseFormat("REST Exception: %s", e.getMessage());
        } catch (IOException e) {
            Logger.verboseFormat("Network error: %s", e.getMessage());
            response.setCode(RestResponseCode.NETWORK_ERROR);
        } catch (Exception e) {
            Logger.trace("Unknown REST error");
        }
        return response;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast checks nothing and the original throwable is thrown as
        // is. At the call site T is inferred as RuntimeException, which lets "throw
        // sneakyThrow(x)" compile without a throws clause.
        throw (T) thrown;
    }

}
