/*
 * Removes a friend on the server and, on success, removes them locally and deletes their stored
 * key chain, with a status indicator and a toast for the user. The retained fragment binds the
 * activity as listener in onAttach and clears it only in onDestroy. DeleteFriendTask shows a
 * status on the listener activity in onPreExecute and calls the server in doInBackground. In
 * onPostExecute it updates local data, toasts the result, hides the status and calls
 * onFriendDeleted.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.keymgmt.KeyManager;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class DeleteFriendFragment extends Fragment
{
    public static final String TAG = DeleteFriendFragment.class.getName();

    public boolean running;

    private FriendDeletedListener listener;
    public DeleteFriendTask deleteTask;

    public interface FriendDeletedListener
    {
        void onFriendDeleted(boolean result);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = (FriendDeletedListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // make sure we get called again even after orientation changes
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        listener = null;
    }

    public final class DeleteFriendTask extends AsyncTask<Void, Void, Boolean>
    {
        final String friendId;
        private final String friendName;

        public DeleteFriendTask(String friend, String name)
        {
            friendId = friend;
            friendName = name;
        }

        private Boolean deleteFriend()
        {
            Boolean result = false;

            try
            {
                RestClient client = RestClient.getInstance();
                String token = MyApp.getUserKey();
                RestResponse response = client.deleteFriend(token, friendId);
                // A null response makes getCode throw; the catch then leaves the result false, as
                // for any code other than SUCCESS.
                if(response.getCode() == RestResponseCode.SUCCESS)
                {
                    result = true;
                }
            }
            catch(Exception ex)
            {
                Logger.trace("Error updating invitation");
            }

            return result;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return deleteFriend();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            try
            {
                Context ctx = MyApp.getContext();

                int msgResource;
                Object[] params;
                if(result)
                {
                    // The friend is removed before the contact lists are rebuilt, so the rebuilt
                    // lists no longer include them.
                    MyApp.getFriendData().removeFriend(friendId);
                    MyApp.getFriendData().rebuildContactLists();

                    // Key chain deletion runs on the application executor, so the main thread does
                    // not wait for it, and it may finish after the listener has been called.
                    MyApp.getExecutor().execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            KeyManager.getInstance().deleteFriendKeyChain(friendId);
                        }
                    });

                    msgResource = R.string.friend_deleted;
                    // Both outcomes format their message with the friend's name as the only
                    // argument.
                    params = new Object[] { friendName };
                }
                else
                {
                    msgResource = R.string.friend_deleted_error;
                    params = new Object[] { friendName };
                }

                MyApp.showToastText(ctx.getString(msgResource, params));

                try
                {
                    if(listener != null)
                    {
                        // The listener is the attached activity, so it also serves as the Context
                        // for hiding the status shown in onPreExecute; with no listener the status
                        // is not hidden here.
                        MyApp.hideStatus((Context)listener);
                        listener.onFriendDeleted(result);
                    }
                }
                catch(Exception ex)
                {
                    Logger.trace("Listener threw and exception");
                }
            }
            catch(Exception ex)
            {
                Logger.trace("Error processing delete friend response");
            }

            running = false;
        }

        @Override
        protected void onPreExecute()
        {
            running = true;
            if(listener != null)
            {
                // The status appears only when an activity is attached as the task starts.
                MyApp.showStatus((Context) listener, R.string.friend_deleting);
            }
        }
    }
}
