/*
 * Leaves a group for the current user: a retained, headless fragment runs the server request on a
 * background thread, then on the main thread removes the group's headers, conversation and record
 * from the local conversation data, shows a toast and reports the outcome to the attached
 * activity. While the task runs, busy is true and a non-cancelable progress dialog is shown; the
 * dialog is rebuilt for each attached activity and shown again after recreation.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.ConversationManager;
import com.pritatra.securemessage.objects.MessageGroup;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

/**
 * A headless fragment to leave a group.
 */
public class LeaveGroupFragment extends Fragment
{
	public static final String TAG = "com.pritatra.securemessage.a.ad";
	
	private LeaveGroupListener listener;
	
	public LeaveGroupTask leaveTask;
	public boolean busy;
	
	private ProgressDialog progressDialog;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		listener = (LeaveGroupListener) activity;
		// The dialog belongs to this activity, so a new one is made on every attach and dropped on
		// detach.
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

		// After a rotation the retained task may still be running, so the new activity's dialog is
		// shown again while busy is set.
		if(busy)
			showProgress();
	}
	
	private void showProgress()
	{
		if(progressDialog != null)
		{
			progressDialog.setMessage(getString(R.string.leaving_group));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	private void dismissProgress()
	{
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	public interface LeaveGroupListener
	{
		public void onGroupLeft(boolean success);
	}
	
	/**
	 * Task to leave a group.
	 */
	public final class LeaveGroupTask extends AsyncTask<Object, Object, RestResponse>
	{
		private final int groupId;
		
		public LeaveGroupTask(int groupId)
		{
			this.groupId = groupId;
		}

		@Override
		protected RestResponse doInBackground(Object... params)
		{
			String userKey = MyApp.getUserKey();
			
			RestClient client = RestClient.getInstance();
			return client.leaveGroup(userKey, groupId);
		}
		
		@Override
		protected void onPostExecute(RestResponse response)
		{
			boolean success = response.getCode() == RestResponseCode.SUCCESS;
			String message;
			
			if(success)
			{
				// Remove the group
				ConversationManager manager = MyApp.getFriendData();
				// The group is read before the three removals because its name is still needed for
				// the toast text.
				MessageGroup group = manager.getGroup(groupId);
				
				manager.removeGroupHeaders(groupId);
				manager.deleteGroupConversation(groupId);
				manager.removeGroup(groupId);
				
				message = getString(R.string.left_group, group.name);
			} else
			{
				message = getString(R.string.leave_group_error);
			}
			
			MyApp.showToastText(message);
			
			try
			{
				// The listener is null while no activity is attached; the local removal and toast
				// still happen, only the callback is skipped.
				if(listener != null)
					listener.onGroupLeft(success);
			} catch(Exception exc)
			{
				Logger.trace("Listener threw an exception");
			}
			
			// Clearing busy stops onActivityCreated(Bundle) from showing the dialog again on a
			// later recreation.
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
