package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.objects.Account;
import com.pritatra.securemessage.util.Logger;

/**
 * A headless fragment that loads the logged-in user's account from storage into the session.
 */
public class AccountLoadTask extends Fragment
{
	public static final String TAG = AccountLoadTask.class.getName();
	
	private AccountLoadListener listener;
	
	private LoadTask loadTask;
	private boolean busy;
	
	/**
	 * Interface to receive a callback once the account has been read from storage.
	 */
	public interface AccountLoadListener
	{
		public void onAccountLoaded(boolean success);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// The hosting activity must implement AccountLoadListener, or this cast throws
		// ClassCastException on attach.
		listener = (AccountLoadListener) activity;
	}
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		// Retained so a running load survives activity recreation. The new activity becomes the
		// listener in onAttach.
		setRetainInstance(true);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}
	
	/**
	 * Start loading the stored account of the given user, unless a load is already running.
	 */
	public void load(String userId)
	{
		// busy is set in onPreExecute, which runs inside execute on the main thread. A second call
		// is therefore ignored until onPostExecute, together with its userId.
		if(!busy)
		{
			loadTask = new LoadTask(userId);
			loadTask.execute();
		}
	}
	
	final class LoadTask extends AsyncTask<Object, Object, Boolean>
	{
		private final String userId;
		
		LoadTask(String userId)
		{
			this.userId = userId;
		}
		
		@Override
		protected Boolean doInBackground(Object... params)
		{
			try
			{
				Account account = Account.loadFile(MyApp.getContext(), userId);
				
				// A null account gives false, the same as an exception.
				if(account != null)
				{
					MyApp.getSession().copyFrom(account);
					return true;
				}
			} catch(Exception exc)
			{
				Logger.trace("Error loading account from storage");
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			try
			{
				// A result that arrives while no activity is attached is dropped and not delivered
				// later.
				if(listener != null)
					listener.onAccountLoaded(success);
			} catch(Exception exc)
			{
				Logger.trace("Listener threw an exception");
			}
			
			busy = false;
		}
		
		@Override
		protected void onPreExecute()
		{
			busy = true;
		}
	}
}
