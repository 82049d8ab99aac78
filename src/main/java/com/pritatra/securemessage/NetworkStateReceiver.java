/*
 * Turns system connectivity broadcasts into a single in-app event: it ignores the sticky broadcast
 * replayed at registration, logs the extras, and decides whether the network state is settled
 * enough to report. When it reports, it resets the timestamps on MyApp's ConversationManager and
 * sends CONNECTIVITY_CHANGE_ACTION through LocalBroadcastManager, so only receivers inside this
 * app hear it.
 */
package com.pritatra.securemessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pritatra.securemessage.util.Logger;

public class NetworkStateReceiver extends BroadcastReceiver
{
    public final static String receiverClassName = NetworkStateReceiver.class.getName();
    /**
     * The action is the receiver's class name plus a suffix, which keeps it distinct from system
     * actions.
     */
    public static final String CONNECTIVITY_CHANGE_ACTION = receiverClassName + ".connectivityChange";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Bail if this is the first time through for a startup "sticky" intent
        if (isInitialStickyBroadcast()) {
            // A sticky intent replays the last known state when the receiver is registered, so it
            // does not mark a change.
            return;
        }

        Logger.info("Received action: " + intent.getAction());

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Logger.error("No extras");
            return;
        }

        boolean isFailover = extras.getBoolean(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        boolean noConnectivity = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        String extraInfo = extras.getString(ConnectivityManager.EXTRA_EXTRA_INFO);
        String reason = extras.getString(ConnectivityManager.EXTRA_REASON);
        int networkType = extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
        // The current network comes from MyApp rather than from the intent, so it reflects the
        // state at the moment of handling.
        NetworkInfo curNetworkInfo = MyApp.getActiveNetworkInfo();
        NetworkInfo otherNetworkInfo = null;
        if (extras.containsKey(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO)) {
            otherNetworkInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        }

        Logger.info("Network state change: networkType[" + networkType + "], noConnectivity[" + noConnectivity +
                "], isFailover[" + isFailover + "], reason[" + reason +
                "], extraInfo[" + extraInfo + "], curNetworkInfo[" + curNetworkInfo +
                "], otherNetworkInfo[" + otherNetworkInfo + "]");

        // Only two cases stay silent: a failover in progress and another network still connecting.
        // Losing connectivity, being connected, and being disconnected with nothing pending all
        // report a change.
        boolean isChanged = false;

        if (noConnectivity) {

            isChanged = true;
        }
        else if (isFailover) {

            // Failover in progress, nothing to report
        }
        else if (otherNetworkInfo != null && otherNetworkInfo.getState() == NetworkInfo.State.CONNECTING) {

            // A new connection is still being established; wait for the next broadcast
        }
        else if (curNetworkInfo != null && curNetworkInfo.isConnected()) {

            isChanged = true;
        }
        else {
            // Not connected, and no connection is being established
            isChanged = true;
        }

        if (isChanged) {
            Logger.warn("Broadcasting network change event");

            if (MyApp.getFriendData() != null) {
                // Timestamps are reset before the event goes out; when nobody is logged in, this
                // acts on a freshly built placeholder manager.
                MyApp.getFriendData().resetTimestamps();
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CONNECTIVITY_CHANGE_ACTION));
        }
    }
}
