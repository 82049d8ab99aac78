/*
 * A retained fragment whose task asks the server to delete a group conversation by group id. On a
 * SUCCESS response, the task applies the returned Message2 payload to the local friend data
 * through applyGroupConversationDeleted. It then reports success or failure to the host activity,
 * which must implement DestroyGroupConversationListener. The public destroying flag is set while
 * the task runs.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class DestroyGroupConversationFragment extends Fragment
{
   public static final String TAG = "com.pritatra.securemessage.a.t";

   /**
    * True from onPreExecute until the end of onPostExecute, both on the UI thread.
    */
   public boolean destroying;
   /**
    * Public holder for a task; nothing in this class assigns or reads it.
    */
   public DestroyGroupConversationTask destroyTask;

   private DestroyGroupConversationListener listener;


   public interface DestroyGroupConversationListener
   {
      public void onGroupConversationDestroyed(boolean success);
   }

   
   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      // The cast throws ClassCastException if the activity does not implement
      // DestroyGroupConversationListener.
      listener = (DestroyGroupConversationListener) activity;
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
      // Cleared on detach so that a result arriving without an attached activity skips the
      // callback.
      listener = null;
   }
   
   
   // Asynchronously destroys a conversation on the server
   public final class DestroyGroupConversationTask extends AsyncTask<Void, String, RestPayloadResponse<Message2>>
   {
      private final int groupId;
      
      public DestroyGroupConversationTask(int groupId)
      {
         this.groupId = groupId;
      }

      /**
       * Any exception is logged and leaves the response null, which onPostExecute reports as
       * failure.
       */
      private RestPayloadResponse<Message2> destroyGroupConversation()
      {
         RestPayloadResponse<Message2> response = null;

         try
         {
            String token = MyApp.getUserKey();
            RestClient client = RestClient.getInstance();
            response = client.deleteJointGroupConversation(token, groupId);
         }
         catch (Exception e)
         {
            Logger.trace("Error deleting joint group convo");
         }

         return response;
      }
 
      @Override
      protected RestPayloadResponse<Message2> doInBackground(Void... params)
      {
         return destroyGroupConversation();
      }

      @Override
      protected void onPreExecute()
      {
         destroying = true;
      }

      @Override
      protected void onPostExecute(RestPayloadResponse<Message2> response)
      {
         try
         {
            boolean success = false;

            // Local data changes only when the server returned SUCCESS; otherwise the listener is
            // just told false.
            if ((response != null) && (response.getCode() == RestResponseCode.SUCCESS))
            {
               Message2 msg = response.getPayload();
               MyApp.getFriendData().applyGroupConversationDeleted(msg);

               success = true;
            }

            try
            {
               // Called on both success and failure; an exception it throws is logged and does not
               // stop the flag reset.
               if (listener != null)
                  listener.onGroupConversationDestroyed(success);
            }
            catch (Exception e)
            {
               Logger.trace("Listener threw an exception");
            }
         }
         catch (Exception e)
         {
            Logger.trace("Error processing destroy group convo response");
         }

         // Cleared after both catch blocks, so it resets even if applying the payload throws.
         destroying = false;
      }
   }
} // end class DestroyGroupConversationFragment
