/*
 * Holds one connection attempt. It is built either from a stored database row, which includes its
 * id, or fresh at the current time when there is no id. It is turned into JSON for reporting. The
 * time is kept in seconds, and the Date is built from it in milliseconds.
 */
package com.pritatra.securemessage.stats;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectAttempt
{
	public static final String TAG = "a";
	int id;
	String fromIp;
	String host;
	String denIp;
	String country;
	boolean connected;
	private Date date;
	long time;
	

	public ConnectAttempt(int id, String fromIp, String host, String denIp,
			String country, int connected, long attemptTime)
	{
		this.id = id;
		this.fromIp = fromIp;
		this.host = host;
		this.denIp = denIp;
		this.country = country;
		this.connected = connected==1;
		// attemptTime is in seconds since the epoch, so it is scaled for Date; for example, 1700
		// becomes 1,700,000 ms.
		this.date = new Date(attemptTime*1000);
		this.time = attemptTime;
	}
	
	public ConnectAttempt(String fromIp, String host, String denIp,
			int connected)
	{
		this.fromIp = fromIp;
		this.host = host;
		this.denIp = denIp;
		this.country = null;
		this.connected = connected==1;
		date = new Date();
		// Integer division drops the milliseconds; for example, 1,234,567 ms gives 1234 s.
		time = date.getTime() / 1000;
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		
		try
		{
			json.put( "fromip", fromIp );
			json.put( "host", host );
			json.put( "denip", denIp );
			json.put( "connected", connected );
			json.put( "time", time );
			if ( country!=null && country.length() < 2 )
				json.put( "co", country );
		} catch (JSONException e)
		{
			// conversion errors are ignored; the partly filled object is returned
		}
		return json;
	}
}
