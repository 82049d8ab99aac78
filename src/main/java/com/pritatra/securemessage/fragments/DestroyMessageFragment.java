/*
 * A retained fragment whose task deletes one message on the server through the joint delete calls,
 * then updates local conversation data the same way a normal delete does. For direct messages the
 * message's own secure flag picks the call. Secure group conversations are rejected by throwing an
 * exception. On success the message is hidden, and the conversation is either dropped when empty
 * or refreshed. The host activity must implement DestroyMessageListener.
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

public class DestroyMessageFragment extends Fragment
{
   public static final String TAG = "com.pritatra.securemessage.a.u";

   /**
    * True from onPreExecute until the end of onPostExecute, both on the UI thread.
    */
   public boolean destroying;
   /**
    * Public holder for a task; nothing in this class assigns or reads it.
    */
   public DestroyMessageTask destroyTask;

   private DestroyMessageListener listener;


   public interface DestroyMessageListener
   {
      public void onMessageDestroyed(boolean success);
   }

   
   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      // The cast throws ClassCastException if the activity does not implement
      // DestroyMessageListener.
      listener = (DestroyMessageListener) activity;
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
      // Cleared on detach so that a task finishing later skips the callback instead of reaching
      // the old activity.
      listener = null;
   }
   
   
   // Asynchronously destroys a message on the server
   public final class DestroyMessageTask extends AsyncTask<Void, Boolean, Boolean>
   {
      private final Conversation conversation;
      private final int          messageId;
      /**
       * The message's own secure flag. It is used only to choose the server call; the local
       * cleanup and the log text use conversation.secure.
       */
      private final boolean      messageSecure;

      public DestroyMessageTask(Conversation conversation, int messageId, boolean messageSecure)
      {
         this.conversation  = conversation;
         this.messageId     = messageId;
         this.messageSecure = messageSecure;
      }

      /**
       * Returns true only when the response code is SUCCESS. A null response, a rejected secure
       * group conversation or any other exception is logged and gives false.
       */
      private Boolean destroyMessage()
      {
         boolean success = false;

         try
         {
            RestClient client = RestClient.getInstance();
            String token = MyApp.getUserKey();
            RestResponse response;
            if (conversation.isGroup())
            {
               if (conversation.secure)
                  throw new UnsupportedOperationException("Secure group convos unsupported");
               else
                  response = client.deleteJointGroupMessage(token, messageId);
            }
            else
            {
               // For direct messages the message's own secure flag, not conversation.secure, selects
               // the secure or plain endpoint.
               response = messageSecure ? client.deleteJointSecureMessage(token, messageId) : client.deleteJointMessage(token, messageId);
            }

            if (response.getCode() == RestResponseCode.SUCCESS)
               success = true;
         }
         catch (Exception e)
         {
            Logger.trace("Error destroying " + (conversation.secure ? "secure " : "") + "message [" + messageId + "]");
         }

         return success;
      }
 
      @Override
      protected Boolean doInBackground(Void... params)
      {
         return destroyMessage();
      }

      @Override
      protected void onPreExecute()
      {
         destroying = true;
      }

      @Override
      protected void onPostExecute(Boolean success)
      {
         try
         {
            // If destruction was successful, hide the message from the user
            if (success)
            {
               // The message is hidden locally only after the server has confirmed the delete.
               conversation.hideMessage(messageId);
               ConversationManager mgr = MyApp.getFriendData();

               // deleteHeader is true when no messages remain after hiding, and refreshConvo is
               // always its opposite. So exactly one of the two cleanups runs, unless the
               // secure-group check throws first.
               boolean deleteHeader = conversation.hasNoMessages();
               boolean refreshConvo = !deleteHeader;
               
               if (conversation.isGroup())
               {
                  if (deleteHeader)
                  {
                     if (conversation.secure)
                        throw new UnsupportedOperationException("Group secure convos unsupported");
                     
                     mgr.removeGroupHeaders(conversation.groupId);
                  }
                  else if (refreshConvo)
                  {
                     if (conversation.secure)
                        throw new UnsupportedOperationException("Group secure convos unsupported");
                     
                     mgr.refreshGroup(conversation.groupId);
                  }
               }
               else
               {
                  if (deleteHeader)
                  {
                     // An emptied secure direct conversation only has its secure header removed; a
                     // plain one has its direct header removed.
                     if (conversation.secure)
                        mgr.removeSecureHeader(conversation.friend);
                     else
                        mgr.removeDirectHeader(conversation.friend);
                  }
                  else if (refreshConvo)
                  {
                     if (conversation.secure)
                        mgr.refreshSecureConversation(conversation.friend);
                     else
                        mgr.refreshConversation(conversation.friend);
                  }
               }
            }

            try
            {
               // The listener is told the result on both success and failure, after the local
               // updates. Its own exceptions are caught and logged here.
               if (listener != null)
                  listener.onMessageDestroyed(success);
            }
            catch (Exception e)
            {
               Logger.trace("Listener threw an exception");
            }
         }
         catch (Exception e)
         {
            Logger.trace("Error processing destroy message response");
         }

         // Cleared after both catch blocks, so it resets even when processing throws.
         destroying = false;
      }
   }
} // end class DestroyMessageFragment
