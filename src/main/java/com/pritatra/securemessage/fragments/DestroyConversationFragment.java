/*
 * A retained fragment whose task calls the server to delete the whole direct conversation with one
 * user, through the secure or plain joint-conversation call. On success, the returned
 * ConversationDeletedMsg payload is applied to the local friend data through the matching secure
 * or plain path. The host activity must implement DestroyConversationListener. It receives the
 * username, the secure flag and the result, and the public destroying flag covers the task from
 * start to finish.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.objects.ConversationDeletedMsg;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class DestroyConversationFragment extends Fragment
{
   public static final String TAG = "com.pritatra.securemessage.a.s";

   /**
    * True from onPreExecute until the end of onPostExecute, both on the UI thread.
    */
   public boolean destroying;
   /**
    * Public holder for a task; nothing in this class assigns or reads it.
    */
   public DestroyConversationTask destroyTask;

   private DestroyConversationListener listener;


   public interface DestroyConversationListener
   {
      public void onConversationDestroyed(String username, boolean secure, boolean success);
   }

   
   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      // The cast throws ClassCastException if the activity does not implement
      // DestroyConversationListener.
      listener = (DestroyConversationListener) activity;
   }


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setRetainInstance(true);
   }


   @Override
   public void onDetach()
   {
      super.onDetach();
      // Cleared on detach so that a late result skips the callback instead of reaching a destroyed
      // activity.
      listener = null;
   }
   
   
   // Asynchronously destroys a conversation on the server
   public final class DestroyConversationTask extends AsyncTask<Void, String, RestPayloadResponse<ConversationDeletedMsg>>
   {
      private final String username;
      private final boolean secure;
      
      
      public DestroyConversationTask(String username, boolean secure)
      {
         this.username = username;
         this.secure = secure;
      }

      /**
       * Returns null on any exception, which onPostExecute treats as failure, the same as a
       * response that is not SUCCESS.
       */
      private RestPayloadResponse<ConversationDeletedMsg> destroyConversation()
      {
         RestPayloadResponse<ConversationDeletedMsg> response = null;

         try
         {
            String token = MyApp.getUserKey();
            RestClient client = RestClient.getInstance();
            if (secure)
               response = client.deleteJointSecureConversation(token, username);
            else
               response = client.deleteJointConversation(token, username);
         }
         catch (Exception e)
         {
            Logger.trace("Error deleting joint convo");
         }

         return response;
      }
 
      @Override
      protected RestPayloadResponse<ConversationDeletedMsg> doInBackground(Void... params)
      {
         return destroyConversation();
      }

      @Override
      protected void onPreExecute()
      {
         destroying = true;
      }

      @Override
      protected void onPostExecute(RestPayloadResponse<ConversationDeletedMsg> response)
      {
         try
         {
            boolean success = false;

            if ((response != null) && (response.getCode() == RestResponseCode.SUCCESS))
            {
               // The server payload is applied through the secure or plain conversation-deleted path
               // matching the conversation type.
               ConversationDeletedMsg msg = response.getPayload();
               if (secure)
                  MyApp.getFriendData().applySecureConversationDeleted(msg);
               else
                  MyApp.getFriendData().applyConversationDeleted(msg);
               
               success = true;
            }

            try
            {
               // The listener is called on both success and failure, with the task's own username
               // and secure flag, so the host can tell which conversation the result is for.
               if (listener != null)
                  listener.onConversationDestroyed(username, secure, success);
            }
            catch (Exception e)
            {
               Logger.trace("Listener threw an exception");
            }
         }
         catch (Exception e)
         {
            Logger.trace("Error processing destroy convo response");
         }

         // Cleared after both catch blocks, so it resets even if applying the payload throws.
         destroying = false;
      }
   }
} // end class DestroyConversationFragment
