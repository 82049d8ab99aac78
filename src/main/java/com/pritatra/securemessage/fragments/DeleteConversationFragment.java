/*
 * Deletes a one-to-one, secure or group conversation on the server, clears its local copy and
 * reports the server outcome to the hosting activity. The fragment is retained, so onAttach
 * rebinds the listener to each new activity, and onDestroy rather than onDetach drops it.
 * DeleteConversationTask picks the server call from the conversation's group and secure flags in
 * doInBackground. onPostExecute makes the matching choice to reset local data before calling
 * onConversationDeleted. No progress dialog is shown; running only marks that a task is in flight.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationManager;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class DeleteConversationFragment extends Fragment
{
    public static final String TAG = DeleteConversationFragment.class.getName();

    public boolean running;

    private ConversationDeletedListener listener;
    public DeleteConversationTask deleteTask;

    public interface ConversationDeletedListener
    {
        void onConversationDeleted(boolean result);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = (ConversationDeletedListener)activity;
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

    public final class DeleteConversationTask extends AsyncTask<Void, Void, Boolean>
    {
        private final Conversation conversation;

        public DeleteConversationTask(Conversation convo)
        {
            conversation = convo;
        }

        private Boolean deleteConversation()
        {
            Boolean result = false;

            try
            {
                RestClient client = RestClient.getInstance();
                String token = MyApp.getUserKey();
                RestResponse response = null;

                // The group check comes first, so a conversation that is both group and secure
                // takes the unsupported path rather than the secure one-to-one call.
                if(conversation.isGroup())
                {
                    if(conversation.secure)
                    {
                        // The exception is caught below, so such a conversation simply reports
                        // false.
                        throw new UnsupportedOperationException("Secure group convo unsupported");
                    }
                    else
                    {
                        response = client.deleteGroupConversation(token, conversation.groupId);
                    }
                }
                else if(conversation.secure)
                {
                    response = client.deleteSecureConversation(token, conversation.friend);
                } // else if
                else
                {
                    response = client.deleteConversation(token, conversation.friend);
                }

                // Only SUCCESS counts; a null response or any other code leaves the result false.
                if(response != null && response.getCode() == RestResponseCode.SUCCESS)
                {
                    result = true;
                }
            }
            catch(Exception ex)
            {
                Logger.trace("Error deleting conversation");
            }

            return result;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return deleteConversation();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            try
            {
                ConversationManager manager = MyApp.getFriendData();

                // Mirrors the branch choice in deleteConversation. The reset does not depend on
                // result, so local data is cleared even when the server call returned false. For a
                // secure group the throw skips both the reset and the listener.
                if(conversation.isGroup())
                {
                    if(conversation.secure)
                    {
                        throw new UnsupportedOperationException("Secure group convo unsupported");
                    }
                    else
                    {
                        manager.resetGroup(conversation.groupId);
                    }
                }
                else if(conversation.secure)
                {
                    manager.resetSecureConversation(conversation.friend);
                } // else if
                else
                {
                    manager.resetConversation(conversation.friend);
                }

                try
                {
                    if(listener != null)
                    {
                        listener.onConversationDeleted(result);
                    }
                }
                catch(Exception ex)
                {
                    Logger.trace("Listener threw an exception");
                }
            }
            catch(Exception ex)
            {
                Logger.trace("Error processing delete conversation response");
            }

            // Cleared after the listener runs, so the activity still sees running as true during
            // its callback.
            running = false;
        }

        @Override
        protected void onPreExecute()
        {
            running = true;
        }
    }
}
