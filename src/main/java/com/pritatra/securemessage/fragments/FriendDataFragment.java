package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.Account;
import com.pritatra.securemessage.objects.AccountKeyChain;
import com.pritatra.securemessage.objects.ConversationHeaders;
import com.pritatra.securemessage.objects.FriendKeyChains;
import com.pritatra.securemessage.objects.FriendList;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.objects.PublicKeyChain;
import com.pritatra.securemessage.objects.SrmVersion;
import com.pritatra.securemessage.keymgmt.KeyManager;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

/**
 * A headless fragment that loads the account, friend list, friend keys and
 * conversation headers.
 */
public class FriendDataFragment extends Fragment
{
	public static final String TAG = "com.pritatra.securemessage.a.ab";
	
	// Activity listener
	private FriendLoadListener listener;
	
	// Progress dialogs
	private ProgressDialog progressDialog;
	private boolean progressVisible;
	private int messageResId;
	private boolean loading;
	
	// Worker thread
	private FriendLoadTask loadTask;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// Throws ClassCastException if the hosting activity does not implement FriendLoadListener.
		// The dialog is rebuilt for every activity, so it never outlives the one it was made with.
		listener = (FriendLoadListener) activity;
		progressDialog = new ProgressDialog(activity);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// The dialog is dismissed and dropped on detach; onActivityCreated(Bundle) shows it again on the new
		// activity if loading is still running.
		dismissProgress();
		progressDialog = null;
		listener = null;
	}
	
	/**
	 * Receive a callback when conversations are loaded or updated.
	 */
	public interface FriendLoadListener
	{
		/**
		 * Receive a callback from the friend data worker thread once data has
		 * been loaded or refreshed.
		 * 
		 * @param conversationsLoaded
		 *            Indicates whether friend data was loaded successfully
		 *            or not.
		 */
		public void onConversationsLoaded(boolean conversationsLoaded);
		
		/**
		 * Receive a callback from the friend data worker thread once the user's
		 * session is checked that an update to the app is recommended.
		 * 
		 * @param updateRecommended
		 *            Return true if an update to the app is recommended.
		 */
		public void onSessionChecked(boolean updateRecommended);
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
		
		// progressVisible holds the caller's choice, so a silent refresh shows no dialog after
		// recreation either.
		if(loading && progressVisible)
			showProgress();
	}
	
	/**
	 * Start loading friend data: contact list, account keys, and decrypted conversation
	 * headers.
	 * 
	 * @param showProgress If true, will show progress UI until loading completes.
	 */
	public void loadFriendData(boolean showProgress)
	{
		// A repeat request while loading is ignored, and its showProgress flag is ignored too.
		if(!loading)
		{
			progressVisible = showProgress;
			loadTask = new FriendLoadTask();
			loadTask.execute();
		}
	}
	
	/**
	 * Load friend data. When invalidate is set the sync timestamps are reset first and the
	 * load shows progress; otherwise the data is current and nothing is loaded.
	 */
	public void loadFriends(boolean invalidate)
	{
		if(invalidate)
		{
			MyApp.getFriendData().resetTimestamps();
			loadFriendData(true);
		}
	}
	
	/**
	 * Silently reload friend data, e.g. after the account was loaded from storage.
	 */
	public void refresh()
	{
		loadFriendData(false);
	}
	
	private void showProgress()
	{
		if(progressDialog != null && progressVisible)
		{
			// messageResId keeps the latest stage, so the dialog shown again after recreation
			// names the current step.
			progressDialog.setMessage(getString(messageResId));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	public void dismissProgress()
	{
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	final class FriendLoadTask extends AsyncTask<Object, Object, FriendLoadResult>
	{
		private FriendLoadTask()
		{
		}
		
		private FriendLoadResult fetchFriendData()
		{
			FriendLoadResult result = new FriendLoadResult();
			
			try
			{
				RestClient client = RestClient.getInstance();
				String userKey = MyApp.getUserKey();
				boolean updateRecommended = MyApp.isUpdateRecommended();
				RestPayloadResponse<SrmVersion> verResponse;
				
				// Confirm the client is not out of date.
				if(updateRecommended)
					return result;
				
				verResponse = client.getSrmVersion();
				
				if(verResponse.getCode() == RestResponseCode.SUCCESS)
				{
					MyApp.setVersionInfo(verResponse.getPayload());
					
					// Freshly fetched version info can also stop the load.
					if(MyApp.isUpdateRecommended())
						return result;
				} else
				{
					MyApp.showToastResource(R.string.error_loading_account);
					return result;
				}
				
				
				RestPayloadResponse<Account> accountResponse = client.getAccountInfo(userKey);
				
				if(accountResponse.getCode() == RestResponseCode.SUCCESS)
				{
					result.account = accountResponse.getPayload();
				} else
				{
					MyApp.showToastResource(R.string.error_loading_account);
					return result;
				}
				
				if(result.account != null)
				{
					// A null payload on success skips the session update, but the serverKeyVersion
					// check below then throws and ends in the catch.
					MyApp.getSession().copyFrom(result.account);
					MyApp.getSession().saveAsync(MyApp.getContext());
				}
				
				// Generate new account keys when neither the server nor the device has any.
				AccountKeyChain keys = MyApp.getAccountKeys();
				
				// Keys are generated only when the server has version 0 and the device has none; a
				// key chain on either side is kept.
				if(result.account.serverKeyVersion == 0 && (keys == null || keys.keys.isEmpty()))
				{
					publishProgress(new Integer[]{ R.string.generating_new_keys });
					
					KeyManager.getInstance().generateAccountKeys(MyApp.getUsername(), true);
				}
				
				publishProgress(new Integer[]{ R.string.progress_loading_friends });
				
				RestPayloadResponse<FriendList> friendsResponse = client.getFriends(userKey);
				
				if (friendsResponse.getCode() == RestResponseCode.SUCCESS)
				{
					result.friends = friendsResponse.getPayload();
					
					KeyManager manager = KeyManager.getInstance();
					FriendKeyChains friendChains = MyApp.getFriendKeys();
					
					// Confirm we have latest keys for all friends.
					for(Friend friend : result.friends.friends)
					{
						PublicKeyChain friendKeys = friendChains.getKeyChain(friend.username);
						
						// A keyVersion of 0 means the friend has no published keys, so no
						// download. Otherwise the download runs when the local chain is missing or
						// its latest version differs.
						if(friend.keyVersion > 0 && (friendKeys == null || friend.keyVersion != (friendKeys.getLatestVersion())))
						{
							publishProgress(new Integer[]{ R.string.downloading_friend_keys });
							// Downloads run one at a time on this worker thread before the headers
							// are fetched.
							manager.downloadFriendKeyChain(friend);
						}
					}
					
					publishProgress(new Integer[]{ R.string.progress_loading_msgs });
					
					RestPayloadResponse<ConversationHeaders> headersResponse = client.getConversations(userKey);
					
					if (headersResponse.getCode() == RestResponseCode.SUCCESS)
					{
						result.conversations = headersResponse.getPayload();

						// Decrypt the headers
						result.conversations.decryptAll();
						// Set only after the headers decrypt; any earlier failure leaves it false,
						// so markInitialized is skipped.
						result.conversationsLoaded = true;
					} else
					{
						MyApp.showToastResource(R.string.loading_messages_error);
					}
				} else
				{
					MyApp.showToastResource(R.string.loading_friends_error);
				}
			} catch(Exception exc)
			{
				Logger.trace("Error loading friend data");
			}
			
			return result;
		}

		@Override
		protected FriendLoadResult doInBackground(Object... params)
		{
			return fetchFriendData();
		}
		
		@Override
		protected void onPostExecute(FriendLoadResult result)
		{
			try
			{
				// Friends are applied even when the headers failed, so the partial results still
				// reach the UI.
				if(result.friends != null)
				{
					MyApp.getFriendData().loadFriendList(result.friends);
					MyApp.getFriendData().rebuildContactLists();
				}
				
				if(result.conversations != null)
				{
					MyApp.getFriendData().loadHeaders(result.conversations, true);
				}
				
				if (result.conversationsLoaded)
				{
					MyApp.getFriendData().markInitialized();
				}
				
				try
				{
					if(listener != null)
					{
						listener.onConversationsLoaded(result.conversationsLoaded);
						
						// onSessionChecked fires only when an update is required, and receives the
						// recommended flag.
						if(MyApp.isUpdateRequired())
							listener.onSessionChecked(MyApp.isUpdateRecommended());
					}
				} catch(Exception exc)
				{
					Logger.trace("Listener threw an exception");
				}
			} catch(Exception exc)
			{
				Logger.trace("Error processing friend data response");
			}

			loading = false;
			dismissProgress();
		}
		
		@Override
		protected void onPreExecute()
		{
			loading = true;
			messageResId = R.string.progress_loading_account;
			showProgress();
		}
		
		@Override
	    protected void onProgressUpdate(Object[] values)
		{
			// Works only because every publishProgress call passes an Integer[]; only the first
			// element is read.
			Integer[] updates = (Integer[]) values;
	    	
	    	if(progressDialog != null)
	    	{
	    		messageResId = updates[0];
	    		progressDialog.setMessage(getString(messageResId));
	    	}
	    }
	}
	
	static final class FriendLoadResult
	{
		public boolean conversationsLoaded;
		public Account account;
		public FriendList friends;
		public ConversationHeaders conversations;
	}
}
