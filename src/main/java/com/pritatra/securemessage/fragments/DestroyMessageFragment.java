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

/**
 * Retained headless fragment that destroys a single message for both sides of a conversation.
 */
public class DestroyMessageFragment extends Fragment
{
   public static final String TAG = "com.pritatra.securemessage.a.u";

   public boolean destroying;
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
      // The hosting activity must implement DestroyMessageListener, or this cast throws on attach.
      listener = (DestroyMessageListener) activity;
   }


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Retention keeps destroying and destroyTask across configuration changes.
      setRetainInstance(true);
   }


   @Override
   public void onDetach()
   {
      super.onDetach();
      listener = null;
   }
   
   
   // Asynchronously destroys a message on the server
   public final class DestroyMessageTask extends AsyncTask<Void, Boolean, Boolean>
   {
      private final Conversation message;
      private final int          messageId;
      private final boolean      joint;

      public DestroyMessageTask(Conversation message, int messageId, boolean joint)
      {
         this.message   = message;
         this.messageId = messageId;
         this.joint     = joint;
      }

      private Boolean destroyMessage()
      {
         boolean success = false;

         try
         {
            RestClient client = RestClient.getInstance();
            String token = MyApp.getUserKey();
            RestResponse response;
            // Secure group messages are rejected by the throw and reported as failure through the
            // catch.
            if (message.isGroup())
            {
               if (message.secure)
                  throw new UnsupportedOperationException("Secure group convos unsupported");
               else
                  response = client.deleteJointGroupMessage(token, messageId);
            }
            else
            {
               // For direct messages the joint flag, not message.secure, selects the secure or
               // plain endpoint.
               response = joint ? client.deleteJointSecureMessage(token, messageId) : client.deleteJointMessage(token, messageId);
            }

            // There is no null check here; a null response throws and is caught as failure.
            if (response.getCode() == RestResponseCode.SUCCESS)
               success = true;
         }
         catch (Exception e)
         {
            Logger.trace("Error destroying " + (message.secure ? "secure " : "") + "message [" + messageId + "]");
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
               // Local hiding happens only after the server reports success.
               message.hideMessage(messageId);
               ConversationManager mgr = MyApp.getFriendData();

               // Evaluated after hiding, so removing the last message removes the header rather
               // than refreshing.
               boolean deleteHeader = message.hasNoMessages();
               boolean refreshConvo = !deleteHeader;
               
               if (message.isGroup())
               {
                  if (deleteHeader)
                  {
                     if (message.secure)
                        throw new UnsupportedOperationException("Group secure convos unsupported");
                     
                     mgr.removeGroupHeaders(message.groupId);
                  }
                  else if (refreshConvo)
                  {
                     if (message.secure)
                        throw new UnsupportedOperationException("Group secure convos unsupported");
                     
                     mgr.refreshGroup(message.groupId);
                  }
               }
               else
               {
                  if (deleteHeader)
                  {
                     if (message.secure)
                        mgr.removeSecureHeader(message.friend);
                     else
                        mgr.removeDirectHeader(message.friend);
                  }
                  else if (refreshConvo)
                  {
                     if (message.secure)
                        mgr.refreshSecureConversation(message.friend);
                     else
                        mgr.refreshConversation(message.friend);
                  }
               }
            }

            try
            {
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

         // Cleared outside the try blocks so an exception cannot leave destroying set.
         destroying = false;
      }
   }
} // end class DestroyMessageFragment
