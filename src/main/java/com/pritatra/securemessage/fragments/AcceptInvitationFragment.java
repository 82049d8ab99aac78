package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.objects.Invitation;
import com.pritatra.securemessage.keymgmt.KeyManager;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

/**
 * A headless fragment to accept a friend invitation.
 */
public class AcceptInvitationFragment extends Fragment
{
	public static final String TAG = "com.pritatra.securemessage.a.a";
	
	private AcceptInvitationListener listener;
	
	private AcceptInvitationTask acceptTask;
	private boolean busy;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// Throws ClassCastException if the hosting activity does not implement
		// AcceptInvitationListener.
		listener = (AcceptInvitationListener) activity;
	}
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		// Retain-instance is set during onCreate(Bundle), the step where headless fragments keep their instance across
		// activity recreation, so a running task survives a rotation.
		setRetainInstance(true);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so a task finishing after detach does not call into a destroyed activity; every
		// callback checks for null.
		listener = null;
	}
	
	/**
	 * Interface to receive callbacks when the fragment completes its task.
	 */
	public interface AcceptInvitationListener
	{
		public void onInvitationAccepted(boolean accepted);
	}
	
	/**
	 * Start accepting an invitation, unless a request is already running or
	 * no invitation data is given.
	 */
	public void acceptInvitation(String encryptedData)
	{
		// The busy check drops a second request while one is in flight, and null or empty data is
		// ignored without a toast.
		if( busy || encryptedData == null || encryptedData.isEmpty() ) return;
		
		acceptTask = new AcceptInvitationTask(encryptedData);
		acceptTask.execute();
	}
	
	/**
	 * The friend id and label are parsed from the invitation data up front, on the caller's
	 * thread, before the background request starts.
	 */
	final class AcceptInvitationTask extends AsyncTask<Object, Object, Boolean>
	{
		private final String invitation;
		private final String friendId;
		private final String displayName;
		
		public AcceptInvitationTask(String inviteData)
		{
			invitation = inviteData;
			friendId = Invitation.getKeyUsername(inviteData);
			displayName = Invitation.getKeyLabel(inviteData);
		}
		
		private Boolean requestAcceptance()
		{
			try
			{
				RestClient client = RestClient.getInstance();
				
				// Only a SUCCESS code counts as accepted; any exception becomes false.
				return client.acceptInvitation(MyApp.getUserKey(), invitation).getCode() == RestResponseCode.SUCCESS;
			} catch (Exception exc)
			{
				Logger.trace("Error accepting invitation");
				return false;
			}
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
			return requestAcceptance();
		}
		
		@Override
		protected void onPostExecute(Boolean accepted)
		{
			try
			{
				// On success the friend is added locally and the matching sent request removed
				// before the key download is queued.
				if (accepted)
				{
					final Friend friend = new Friend(friendId, displayName, true);
					MyApp.getFriendData().addFriend(friend);
					
					// Remove from sent requests
					MyApp.getFriendData().removeSentRequest(invitation);
					
					// Download the friend's public keys in the background
					MyApp.getExecutor().execute(new Runnable()
					{
						@Override
						public void run()
						{
							KeyManager.getInstance().downloadFriendKeyChain(friend);
						}
					});

					MyApp.showToastText(MyApp.getContext().getString(R.string.friend_confirmed, displayName));
				} else
				{
					MyApp.showToastText(MyApp.getContext().getString(R.string.friend_confirmed_error, displayName));
				}
				
				try
				{
					// The listener hears only about acceptance; failures surface only as a toast.
					if (listener != null && accepted)
						listener.onInvitationAccepted(accepted);
				} catch (Exception exc)
				{
					Logger.trace("Listener threw and exception");
				}
				
			} catch (Exception exc)
			{
				Logger.trace("Error processing invitation response");
			}
			
			// Reset even when processing threw, so a later attempt is not blocked.
			busy = false;
		}
		
		@Override
		protected void onPreExecute()
		{
			busy = true;
			
			// The confirming toast is shown only while getActivity() is non-null.
			if(getActivity() != null)
				MyApp.showToastResource(R.string.friend_confirming);
		}
	}
}
