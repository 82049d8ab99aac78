/*
 * Keeps pending connection attempts in a single SQLite table in "SRMC.db", through one helper
 * instance shared by the whole process. saveAttempt flattens a ConnectAttempt into a row.
 * loadAttempts reads up to 50 rows back as ConnectAttempt objects that carry their row ids, and
 * deleteAttempt removes rows by those ids once they are reported. A change of schema version drops
 * the table, so any stored attempts are lost.
 */
package com.pritatra.securemessage.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public final class StatsDatabase
		extends SQLiteOpenHelper
{
	private static StatsDatabase instance;

	private StatsDatabase( Context context )
	{
		super(context, "SRMC.db", null, 1 );
	}

	/**
	 * Creates the helper lazily under a class lock; the context passed on the first call is the
	 * one kept for the process.
	 */
	public final static synchronized StatsDatabase getInstance(
			Context context)
	{
		if (instance == null)
		{
			instance = new StatsDatabase(context);
		}
		return instance;
	}

	private boolean insertAttempt(String fromIp, String host, String denIp,
			String country, int connected, long attemptTime )
	{
		// The first open of the database runs onCreate or onUpgrade as needed.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
			cv.put( COL_FROMIP, fromIp );
			cv.put( COL_HOST, host );
			cv.put( COL_DENIP, denIp );
			cv.put( COL_COUNTRY, country );
			cv.put( COL_SUCCESS, connected );
			cv.put( COL_ATTEMPTTIME, attemptTime );
		// The return value of insert is not checked, so this method returns true whether or not
		// the row was written.
		db.insert(TABLE_ATTEMPTS, null, cv );	
		return true;
	}

	public final Integer deleteAttempt(int id)
	{
		// Stays -1 if the delete throws; otherwise it holds the number of rows removed, which is 0
		// when no row has that id.
		int out = -1;
		
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			out = db.delete(
					TABLE_ATTEMPTS,  " id = " + Integer.toString(id), null);
		} catch (Exception e)
		{
		}
		
		return out;
	}

	public final ArrayList<ConnectAttempt> loadAttempts()
	{
		ArrayList<ConnectAttempt> array_list = new ArrayList<ConnectAttempt>();
		Cursor res = null;
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			// There is no ORDER BY, so SQLite chooses which 50 rows come back; any further rows
			// wait for a later load.
			res = db
					.rawQuery(
							"select * from " + TABLE_ATTEMPTS + " LIMIT "
									+ Integer.toString(50), null);
			res.moveToFirst();
			while (res.isAfterLast() == false)
			{
				array_list.add(new ConnectAttempt(
						res.getInt(res.getColumnIndex(COL_ID)),
						res.getString(res.getColumnIndex(COL_FROMIP)),
						res.getString(res.getColumnIndex(COL_HOST)),
						res.getString(res.getColumnIndex(COL_DENIP)),
						res.getString(res.getColumnIndex(COL_COUNTRY)),
						res.getInt(res.getColumnIndex(COL_SUCCESS)),
						res.getInt(res.getColumnIndex(COL_ATTEMPTTIME)) )
				);
				res.moveToNext();
			}
		} catch (Exception e)
		{
		} finally
		{
			// The cursor is closed on both the normal and the exception path.
			if (res != null)
				res.close();
		}
		return array_list;
	}

	public final boolean saveAttempt(ConnectAttempt attempt)
	{
		return insertAttempt(
				attempt.fromIp,
				attempt.host,
				attempt.denIp,
				attempt.country,
				attempt.connected ? 1 : 0,
				attempt.time);
	}

	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		// create the connection attempt table
		db.execSQL("create table " + TABLE_ATTEMPTS + "("
				+ COL_ID + " integer primary key autoincrement, "
				+ COL_FROMIP + " text, "
				+ COL_HOST + " text,"
				+ COL_DENIP + " text, "
				+ COL_COUNTRY + " text, "
				+ COL_SUCCESS + " integer,"
				+ COL_ATTEMPTTIME + " integer"
				+ ")");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion)
	{
		// on a version change the table is dropped and created again
		if (oldVersion != newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTEMPTS);
			onCreate(db);
		}
	}

	/**
	 * The table name is package-visible because StatsManager counts rows in this table directly.
	 */
	static final String TABLE_ATTEMPTS = "connect_attempt";
	static final String COL_ID = "id";
	static final String COL_FROMIP = "from_ip";
	static final String COL_HOST = "host";
	static final String COL_DENIP = "den_ip";
	static final String COL_COUNTRY = "country";
	static final String COL_SUCCESS = "success";
	static final String COL_ATTEMPTTIME = "attempt_time";
}
