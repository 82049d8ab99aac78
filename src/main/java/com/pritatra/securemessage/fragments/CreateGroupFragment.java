/*
 * Creates a message group on the server from a name and member ids, then records the new group
 * locally and reports it to the hosting activity. The retained fragment rebinds its listener and
 * progress dialog in onAttach, shows the dialog again from onActivityCreated while running is
 * true, and drops both in onDetach. CreateGroupTask sends the request in doInBackground. On the
 * main thread, onPostExecute saves the group, adds unknown participants as friends, places the
 * server's first message into the group conversation and refreshes it. It then calls
 * onGroupCreated with the response, or with null on failure.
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
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.MessageDirection;
import com.pritatra.securemessage.objects.MessageGroupParticipant;
import com.pritatra.securemessage.objects.MessageGroupResponse;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestPayloadResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

import java.util.List;

public class CreateGroupFragment extends Fragment
{
    public static final String TAG = CreateGroupFragment.class.getName();

    public boolean running;

    private GroupCreatedListener listener;
    private ProgressDialog progressDialog;
    public CreateGroupTask createTask;

    public interface GroupCreatedListener
    {
        /**
         * result holds the group together with its first message, or is null when the request
         * failed or handling it threw.
         */
        void onGroupCreated(MessageGroupResponse result);
    }

    private void showProgressDialog()
    {
        if(progressDialog != null)
        {
            progressDialog.setMessage(getString(R.string.creating_group));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void hideProgressDialog()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = (GroupCreatedListener)activity;
        progressDialog = new ProgressDialog(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // make sure we get called again even after orientation changes
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        hideProgressDialog();
        progressDialog = null;
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(running)
        {
            showProgressDialog();
        }
    }

    public final class CreateGroupTask extends AsyncTask<Void, Void, RestPayloadResponse<MessageGroupResponse>>
    {
        private final String groupName;
        private final List<String> memberIds;

        public CreateGroupTask(String name, List<String> members)
        {
            groupName = name;
            memberIds = members;
        }

        private RestPayloadResponse<MessageGroupResponse> createGroup()
        {
            RestPayloadResponse<MessageGroupResponse> response = null;

            try
            {
                String token = MyApp.getUserKey();
                RestClient client = RestClient.getInstance();
                // Exceptions leave the response null, which onPostExecute treats as failure and
                // reports as a null group.
                response = client.createMessageGroup(token, groupName, memberIds);
            }
            catch(Exception ex)
            {
                Logger.trace("Error creating group " + groupName);
            }

            return response;
        }

        @Override
        protected RestPayloadResponse<MessageGroupResponse> doInBackground(Void... params)
        {
            return createGroup();
        }

        @Override
        protected void onPostExecute(RestPayloadResponse<MessageGroupResponse> result)
        {
            MessageGroupResponse group = null;

            try
            {
                // Any code other than SUCCESS skips every local change, and group stays null for
                // the listener.
                if(result != null && result.getCode() == RestResponseCode.SUCCESS)
                {
                    // create the new group
                    ConversationManager manager = MyApp.getFriendData();
                    group = result.getPayload();
                    // The group is saved before its conversation is fetched by id further down.
                    manager.saveGroup(group.group);

                    // populate friend data
                    for(MessageGroupParticipant participant: group.group.participants)
                    {
                        // Known participants and the current user are skipped, so each other
                        // member gets at most one new Friend, built with the username in both
                        // arguments.
                        if(!manager.hasFriend(participant.username)
                                && !participant.username.equals(MyApp.getUsername()))
                        {
                            Friend friend = new Friend(participant.username, participant.username);
                            manager.addFriend(friend);
                        } // if
                    } // for

                    // add the first message to the conversation
                    Conversation convo = manager.getGroupConversation(group.group.id);
                    Message2 msg = group.message;
                    // The message is prepared and marked OUTGOING before receiveMessage, so the
                    // conversation records it as outgoing rather than incoming.
                    msg.prepare();
                    msg.direction = MessageDirection.OUTGOING;
                    convo.receiveMessage(msg);
                    manager.refreshGroup(group.group.id);
                }

                try
                {
                    if(listener != null)
                    {
                        listener.onGroupCreated(group);
                    }
                }
                catch(Exception ex)
                {
                    Logger.trace("Listener threw an exception");
                }
            }
            catch(Exception ex)
            {
                Logger.trace("Error processing group response");

                // A response that could not be processed is reported as a failure.
                if(listener != null)
                {
                    listener.onGroupCreated(null);
                }
            }

            // Cleared after both the success path and the failure callback in the outer catch.
            running = false;
            hideProgressDialog();
        }

        @Override
        protected void onPreExecute()
        {
            running = true;
            showProgressDialog();
        }
    }
}
