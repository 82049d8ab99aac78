package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.keymgmt.KeyManager;
import com.pritatra.securemessage.objects.PublicKeyChain;
import com.pritatra.securemessage.util.Logger;

/**
 * A headless fragment that downloads a friend's public key chain.
 */
public class KeyChainUpdateFragment extends Fragment
{
	public static final String TAG = KeyChainUpdateFragment.class.getName();
	
	private KeyChainListener listener;
	
	private KeyChainTask keyChainTask;
	private boolean busy;
	private boolean progressVisible;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Interface to receive callbacks when the key chain download completes.
	 */
	public interface KeyChainListener
	{
		public void onKeyChainReady(PublicKeyChain keyChain);
		public void onKeyChainFailed(String username);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// The activity must implement KeyChainListener. A new dialog is made per attach because a
		// dialog is bound to its activity's window.
		listener = (KeyChainListener) activity;
		progressDialog = new ProgressDialog(activity);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		dismissProgress();
		progressDialog = null;
		listener = null;
	}
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		// Retained so a running download and its busy flag survive activity recreation.
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);
		
		// After recreation, a running download shows its dialog again on the new activity. This
		// happens only if it was started with progress.
		if(busy)
			showProgress();
	}
	
	/**
	 * Start downloading the key chain of the given friend, unless a download is already running.
	 * 
	 * @param showProgress If true, shows progress UI until the download completes.
	 */
	public void fetchKeyChain(String username, boolean showProgress)
	{
		// While a download runs, further calls are ignored, including their username and
		// showProgress.
		if(!busy)
		{
			progressVisible = showProgress;
			keyChainTask = new KeyChainTask(username);
			keyChainTask.execute();
		}
	}
	
	private void showProgress()
	{
		// A null dialog means the fragment is detached. progressVisible is the flag given to
		// fetchKeyChain.
		if(progressDialog != null && progressVisible)
		{
			progressDialog.setMessage(getString(R.string.downloading_friend_keys));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	private void dismissProgress()
	{
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	final class KeyChainTask extends AsyncTask<Object, Object, PublicKeyChain>
	{
		private final String username;
		
		KeyChainTask(String username)
		{
			this.username = username;
		}
		
		@Override
		protected PublicKeyChain doInBackground(Object... params)
		{
			try
			{
				// Any exception here becomes a null chain, which the listener receives as
				// onKeyChainFailed.
				return KeyManager.getInstance().downloadFriendKeyChain(MyApp.getFriendData().getFriend(username));
			} catch(Exception exc)
			{
				Logger.trace("Error downloading key chain");
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(PublicKeyChain keyChain)
		{
			// busy is cleared before the callback, so the listener may start another fetch from
			// inside it.
			busy = false;
			dismissProgress();
			
			try
			{
				if(listener != null)
				{
					// A null chain is a failed download; an empty one is passed on for the
					// listener to report.
					if(keyChain == null)
						listener.onKeyChainFailed(username);
					else
						listener.onKeyChainReady(keyChain);
				}
			} catch(Exception exc)
			{
				Logger.trace("Listener threw an exception");
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			busy = true;
			showProgress();
		}
	}
}
