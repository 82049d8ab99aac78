/*
 * A retained fragment whose task deletes one message on the server and then updates local
 * conversation data. The task chooses the group, secure or plain delete call. On success it hides
 * the message locally, then either drops the conversation when nothing is left or refreshes it.
 * The hosting activity must implement DeleteMessageListener, which receives the result.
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

public class DeleteMessageFragment extends Fragment
{
   public static final String TAG = "com.pritatra.securemessage.a.r";

   /**
    * Set in onPreExecute and cleared at the end of onPostExecute, both on the UI thread, so it
    * shows whether a delete is still in progress.
    */
   public boolean deleting;
   /**
    * Public holder for a task; nothing in this class assigns or reads it.
    */
   public DeleteMessageTask deleteTask;

   private DeleteMessageListener listener;


   public interface DeleteMessageListener
   {
      public void onMessageDeleted(boolean success);
   }

   
   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      // The cast throws ClassCastException if the activity does not implement
      // DeleteMessageListener.
      listener = (DeleteMessageListener) activity;
   }


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Retention keeps the fields the task writes, deleting and listener, on one fragment
      // instance across activity recreation.
      setRetainInstance(true);
   }


   @Override
   public void onDetach()
   {
      super.onDetach();
      // Cleared on detach so that a task finishing while no activity is attached skips the
      // callback instead of reaching the old activity.
      listener = null;
   }
   
   
   // Asynchronously deletes a message from the server
   public final class DeleteMessageTask extends AsyncTask<Void, Boolean, Boolean>
   {
      private final Conversation conversation;
      private final int          messageId;

      public DeleteMessageTask(Conversation conversation, int messageId)
      {
         this.conversation = conversation;
         this.messageId    = messageId;
      }

      /**
       * Only a non-null response with code SUCCESS counts as success. Secure group conversations
       * are rejected by throwing an exception, and this and any other exception are logged and
       * give false.
       */
      private Boolean deleteMessage()
      {
         boolean success = false;

         try
         {
            RestResponse response;

            RestClient client = RestClient.getInstance();
            String token = MyApp.getUserKey();
            
            // Group conversations use the group delete call; direct ones choose the secure or
            // plain call by conversation.secure.
            if (conversation.isGroup())
            {
               if (conversation.secure)
                  throw new UnsupportedOperationException("Secure group convos unsupported");
               
               response = client.deleteGroupMessage(token, messageId);
            }
            else
            {
               response = conversation.secure ? client.deleteSecureMessage(token, messageId) : client.deleteMessage(token, messageId);
            }

            if ((response != null) && (response.getCode() == RestResponseCode.SUCCESS))
               success = true;
         }
         catch (Exception e)
         {
            Logger.trace("Error deleting message");
         }

         return success;
      }
 
      @Override
      protected Boolean doInBackground(Void... params)
      {
         return deleteMessage();
      }

      @Override
      protected void onPreExecute()
      {
         deleting = true;
      }

      @Override
      protected void onPostExecute(Boolean success)
      {
         try
         {
            // If deletion was successful, hide the message from the user
            if (success)
            {
               // The message is hidden locally only after the server has confirmed the delete.
               conversation.hideMessage(messageId);
               ConversationManager mgr = MyApp.getFriendData();

               // deleteHeader is true when hiding left the conversation empty, and refreshConvo is
               // always its opposite. For example, deleting the last message removes the
               // conversation, while deleting one of three refreshes it.
               boolean deleteHeader = conversation.hasNoMessages();
               boolean refreshConvo = !deleteHeader;
               
               if (conversation.isGroup())
               {
                  if (deleteHeader)
                  {
                     if (conversation.secure)
                        throw new UnsupportedOperationException("Secure group convos unsupported");
                     
                     mgr.removeGroupHeaders(conversation.groupId);
                  }
                  else if (refreshConvo)
                  {
                     if (conversation.secure)
                        throw new UnsupportedOperationException("Secure group convos unsupported");
                     
                     mgr.refreshGroup(conversation.groupId);
                  }
               }
               else
               {
                  if (deleteHeader)
                  {
                     // An emptied secure direct conversation is removed with
                     // deleteSecureConversation; an emptied plain one only has its direct header
                     // removed.
                     if (conversation.secure)
                        mgr.deleteSecureConversation(conversation.friend);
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

            // The listener is called whether or not the delete succeeded, after the local updates.
            // Its own exceptions are caught here and logged separately from the processing errors.
            try
            {
               if (listener != null)
                  listener.onMessageDeleted(success);
            }
            catch (Exception e)
            {
               Logger.trace("Listener threw and exception");
            }
         }
         catch (Exception e)
         {
            Logger.trace("Error processing delete message response");
         }

         // Reached even when processing or the listener throws, so the flag cannot stay set after
         // the task ends.
         deleting = false;
      }
   }
} // end class DeleteMessageFragment
