/*
 * An IntentService that uploads pending connection attempts on its background worker thread.
 * requestStatsTransfer decides whether to start it. A successful send deletes the uploaded rows
 * and records the time; a failed send leaves the rows in place for the next run.
 */
package com.pritatra.securemessage.stats;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.pritatra.securemessage.rest.RestClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class StatsReporterService
extends IntentService
{
	/**
	 * Held only in memory, so it is null after the process starts, and the first request always
	 * starts a transfer.
	 */
	private static Date lastReportTime;
	
	public StatsReporterService()
	{
		super(StatsReporterService.class.getSimpleName());
	}
	
	// Starts a transfer unless the last report is at most 10 minutes old
	// and fewer than 5 attempts are pending
	public static void requestStatsTransfer( Context mContext )
	{
		boolean ok=false;
		// The elapsed minutes are truncated. For example, 10 min 59 s gives 10, which is not more
		// than 10, so a transfer starts only if at least 5 attempts are pending; at 11 minutes it
		// starts regardless of the count.
		if ( lastReportTime!=null )
			ok = TimeUnit.MINUTES.convert(
					(new Date()).getTime() - lastReportTime.getTime(),
					TimeUnit.MILLISECONDS
					) > 10
					||
					StatsManager.getPendingCount() >= 5;
		else
			ok = true;
				
		if ( ok )
		{
			Intent intent = new Intent( mContext, StatsReporterService.class );
			intent.setAction(
					"com.pritatra.Messenger.stats.action.TRANSFER_STATS" );
			mContext.startService( intent );
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent!=null
				&&
				"com.pritatra.Messenger.stats.action.TRANSFER_STATS".equals( 
						intent.getAction()) )
		{
			ArrayList<ConnectAttempt> attempts =
					StatsManager.getPendingAttempts();
			if ( attempts!=null && attempts.size()!=0 )
			{
				// The rows are removed and the time is updated only when the send reports success.
				if ( RestClient.getInstance().sendConnectionAttemptStats(
						attempts ) )
				{
					StatsManager.removeSent(attempts);		
					lastReportTime = new Date();
				}
			}
		}
	}
}
