/*
 * Keeps the Firebase registration token and a flag that records whether it was sent to the server.
 * getToken prefers the live token from FirebaseInstanceId and falls back to the copy that
 * saveToken wrote to the private "_" preferences. The sent flag is stored in the default
 * preferences together with the app's version code, so after the version changes the flag reads
 * false and is reset.
 */
package com.pritatra.securemessage.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pritatra.securemessage.MyApp;

public class GcmHelper {

    public static final String TAG = "com.pritatra.securemessage.fcm.c";

    public static String getToken(Context context) {
        String registrationToken = FirebaseInstanceId.getInstance().getToken();

        if(registrationToken == null) {
            // When there is neither a live token nor a saved one, the string "empty" is returned.
            registrationToken = context.getSharedPreferences("_", Context.MODE_PRIVATE).getString("fb", "empty");
        }

        return registrationToken;
    }

    public static void saveToken(Context context, String token) {
        context.getSharedPreferences("_", Context.MODE_PRIVATE).edit().putString("fb", token).apply();
    }

    public static void setTokenSentToServer(boolean sentToServer) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApp.getContext());
        int versionCode = MyApp.getVersionCode();
        sharedPreferences.edit()
                .putBoolean("sentTokenToServer", sentToServer)
                .putInt("sentTokenToServerVersion", versionCode)
                .apply();
    }

    public static boolean isTokenSentToServer() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApp.getContext());
        // If the flag was written under version 12 and the app is now 13, the flag is cleared and
        // false is returned. A flag that was never written reads version 0 and also fails this
        // check.
        if (MyApp.getVersionCode() != sharedPreferences.getInt("sentTokenToServerVersion", 0)) {
            clearTokenSentToServer();
            return false;
        }
        return sharedPreferences.getBoolean("sentTokenToServer", false);
    }

    public static void clearTokenSentToServer() {
        PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).edit()
                .putBoolean("sentTokenToServer", false)
                .putInt("sentTokenToServerVersion", 0)
                .apply();
    }

}
