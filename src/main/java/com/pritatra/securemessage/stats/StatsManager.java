/*
 * Records connection attempts in two places: in StatsDatabase for later upload, and in per-host
 * counters held in memory. StatsReporterService reads the pending attempts through
 * getPendingAttempts and removes them with removeSent after a successful upload. The static fields
 * are set when the class loads, so MyApp's context must already be available on first use.
 */
package com.pritatra.securemessage.stats;

import android.database.DatabaseUtils;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.rest.RestClient;

import java.util.ArrayList;
import java.util.HashMap;

// Records connection attempts and counts, per host, the attempts that
// succeeded or failed
public final class StatsManager
{
	static String hostname
		= MyApp.getContext().getString( R.string.web_services_hostname );
	private static StatsDatabase database =
			StatsDatabase.getInstance( MyApp.getContext());
	/**
	 * The counters live only in memory and are lost when the process ends; the map is not
	 * synchronized.
	 */
	private static HashMap<String,HostConnectionCounter> counters =
			new HashMap<String,HostConnectionCounter>();
	
	public static void recordSelfAttempt()
	{
		// Result 0 counts as a failure here and is stored as not connected.
		countAttempt( hostname, null, 0 );
		String fromIp = RestClient.getInstance().getCurrentPublicIP();
		ConnectAttempt attempt =
				new ConnectAttempt( fromIp, hostname, null, 0 );
		database.saveAttempt(attempt);
	}
	
	public static void recordAttempt( String denIp, int result )
	{
		database = StatsDatabase.getInstance( MyApp.getContext());
		String fromIp = RestClient.getInstance().getCurrentPublicIP();
		ConnectAttempt attempt =
				new ConnectAttempt( fromIp, hostname, denIp, result );
		database.saveAttempt(attempt);
		countAttempt( hostname, denIp, result );
	}

	private static void countAttempt(String host, String denIp, int result)
	{
		if ( denIp!=null )
		{
			host += "(via "+denIp+")";
		}
		HostConnectionCounter item = counters.get( host );
		if ( item==null )
		{
			item = new HostConnectionCounter( host );
			counters.put( host, item );
		}
		if ( item!=null)
		{
			if ( result==1 )
				item.successCount++;
			else
				item.failureCount++;
		}
	}

	public static void removeSent(ArrayList<ConnectAttempt> attempts)
	{
        for ( ConnectAttempt attempt : attempts )
        {
        	// The ids come from the rows loaded by loadAttempts; attempts built without a row id
        	// have id 0.
        	database.deleteAttempt( attempt.id );
        }		
	}
	
	public static ArrayList<ConnectAttempt> getPendingAttempts()
	{
		return database.loadAttempts();
	}

	public static int getPendingCount()
	{
		// Counts every stored row, which can be more than the 50 that one load returns.
		return (int) DatabaseUtils.queryNumEntries( 
				database.getReadableDatabase(), 
				StatsDatabase.TABLE_ATTEMPTS);
	}
}
