package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.keymgmt.KeyManager;
import com.pritatra.securemessage.objects.AccountKeys;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.util.Logger;

/**
 * A fragment to perform key generation for the current user, with or without
 * password verification.
 * 
 */
public class KeyGenerationFragment extends Fragment
{
	public static final String TAG = "com.pritatra.securemessage.a.ac";
	
	private KeyGenerationListener listener;
	
	public KeyGenerationTask keyTask;
	public boolean busy;
	
	private ProgressDialog progressDialog;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		listener = (KeyGenerationListener) activity;
		// Throws ClassCastException if the hosting activity does not implement
		// KeyGenerationListener.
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
		
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);
		
		// Shows the dialog again on the recreated activity while generation is still running.
		if(busy)
			showProgress();
	}
	
	private void showProgress()
	{
		if(progressDialog != null)
		{
			progressDialog.setMessage(getString(R.string.generating_new_keys));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	private void dismissProgress()
	{
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	/**
	 * Interface to receive callbacks when the fragment completes its task.
	 */
	public interface KeyGenerationListener
	{
		public void onKeysGenerated(AccountKeys keys);
		public void onKeysMissing();
		public void onPasswordRejected();
	}
	
	/**
	 * Task to generate keys for the current user.
	 * 
	 */
	public final class KeyGenerationTask extends AsyncTask<Object, Object, Void>
	{

		private final String username;
		private final String password;
		private final boolean createNewKeys;
		private final boolean checkPassword;
		
		private AccountKeys keys;
		private boolean passwordValid;
		
		/**
		 * Generate new keys for the given user without checking a password.
		 */
		public KeyGenerationTask(String username)
		{
			// The password check is skipped.
			this.username = username;
			createNewKeys = true;
			password = null;
			checkPassword = false;
		}
		
		/**
		 * Generate keys for the given user after the password has been
		 * checked with the server.
		 * 
		 * @param username
		 *            The user to generate keys for.
		 * @param password
		 *            The password to check.
		 * @param createNewKeys
		 *            Passed on to the key manager when generating the keys.
		 */
		public KeyGenerationTask(String username, String password, boolean createNewKeys)
		{
			this.username = username;
			this.createNewKeys = createNewKeys;
			this.password = password;
			checkPassword = true;
		}
		
		/**
		 * Check the password if required, then generate the keys.
		 * 
		 * @return Always null; the results are kept in the task.
		 */
		private Void generateKeys()
		{
			try
			{
				RestClient client = RestClient.getInstance();
				
				if(checkPassword)
					passwordValid = client.checkPassword(username, password);
				else
					passwordValid = true;
				
				// A rejected password ends the task before any key is generated.
				if(!passwordValid)
					return null;
				
				keys = KeyManager.getInstance().generateAccountKeys(username, createNewKeys);
			} catch (Exception exc)
			{
				// An exception leaves keys null, which reports as onKeysMissing unless the
				// password was rejected.
				Logger.trace("Error generating keys");
			}
			
			return null;
		}
		
		@Override
		protected Void doInBackground(Object... params)
		{
			return generateKeys();
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if(listener != null)
			{
				try
				{
					// Order matters: a password rejection wins over missing keys.
					if(!passwordValid)
						listener.onPasswordRejected();
					else if(keys == null)
						listener.onKeysMissing();
					else
						listener.onKeysGenerated(keys);
				} catch(Exception exc)
				{
					Logger.trace("Listener threw exception");
				}
			}
			
			busy = false;
			dismissProgress();
		}
		
		@Override
		protected void onPreExecute()
		{
			busy = true;
			showProgress();
		}
	}
}
