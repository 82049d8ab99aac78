/*
 * Receives Firebase push messages for the signed-in account and applies them to the app's local
 * state. Each message passes through these checks in order: topic messages are dropped, the
 * encrypted target must match the current user, and the encrypted payload is decoded into JSON.
 * The payload is then dispatched by its numeric type to handlers for friend, key, invitation,
 * message and group events. Changes to friend and conversation data are posted to the main looper,
 * followed by a refresh of the foreground activity. REST acknowledgements and key downloads run on
 * the app executor, and system notifications or local broadcasts give the user feedback. Token
 * refreshes are stored, subscribed to topics and registered with the server.
 */
package com.pritatra.securemessage.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pritatra.securemessage.BaseActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.cache.CacheManager;
import com.pritatra.securemessage.imagecache.ImageLoader2;
import com.pritatra.securemessage.conversation.ConversationActivity;
import com.pritatra.securemessage.conversation.GroupConversationActivity;
import com.pritatra.securemessage.conversation.SecureConversationActivity;
import com.pritatra.securemessage.friends.FriendsActivity;
import com.pritatra.securemessage.keymgmt.KeyManager;
import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.objects.AccountKeyChain;
import com.pritatra.securemessage.objects.Contact;
import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationDeletedMsg;
import com.pritatra.securemessage.objects.ConversationItem;
import com.pritatra.securemessage.objects.ConversationManager;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.objects.FriendBlocked;
import com.pritatra.securemessage.objects.FriendRemoval;
import com.pritatra.securemessage.objects.Invitation;
import com.pritatra.securemessage.objects.InvitationStatus;
import com.pritatra.securemessage.objects.InvitationSummary;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.MessageDeleted;
import com.pritatra.securemessage.objects.MessageDirection;
import com.pritatra.securemessage.objects.MessageGroup;
import com.pritatra.securemessage.objects.MessageGroupResponse;
import com.pritatra.securemessage.objects.MessageNotification;
import com.pritatra.securemessage.objects.PublicKeyChain;
import com.pritatra.securemessage.objects.PushType;
import com.pritatra.securemessage.objects.ReadState;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.AesCipher;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.ImageUtils;
import com.pritatra.securemessage.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields; all shared state lives in the static MyApp session, its friend data
 * and GcmHelper. The callbacks run off the main thread, so each handler reads and decrypts the
 * payload on the calling thread and then posts a Runnable to a fresh Handler on the main looper
 * for any change to friend data. Every posted Runnable and executor task catches its own
 * exceptions. A failure there is only logged and never reaches the outer catch in
 * onMessageReceived.
 */
public class SrmFcmListenerService extends FirebaseMessagingService {
    
    public static final String CLASS_TAG = "com.pritatra.securemessage.fcm.SrmFcmListenerService";
    
    /**
     * The checks run in a fixed order, and each failure ends processing of this message. Missing
     * keys in the data map, a failed decrypt, a bad integer type or malformed JSON all throw
     * inside the single outer try. They are logged by the final catch, so a bad push is dropped
     * silently and never retried.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        
        try {
            // Any sender path under /topics/ is a topic broadcast. Messages on the topics that
            // onNewToken subscribes to arrive here and are discarded after logging.
            if (from.startsWith("/topics/")) {
                Logger.error("Ignoring GCM topic message friend [" + from + "]");
            } else {
                // Falls back to the stored login preference when no live session exists. A push
                // that starts a cold process can therefore still be matched to the account that
                // last logged in.
                String myUsername = getUsername();
                if (myUsername == null || myUsername.isEmpty()) {
                    Logger.error("No user logged in, dropping incoming GCM message.");
                } else {
                    String encryptedTarget = data.get("target");
                    // The target is decrypted with the same cipher as the payload. The last four
                    // characters are then cut off before comparing to the username, so a decrypted
                    // value of 12 characters keeps its first 8. A value shorter than four
                    // characters makes substring throw, and the message is dropped by the outer
                    // catch.
                    String target = AesCipher.decrypt(encryptedTarget);
                    target = target.substring(0, target.length()-4);
                    if (!myUsername.equals(target)) {
                        Logger.error("Received GCM message for another user, dropping it.");
                    } else {
                        final String type = data.get("type");
                        // The type arrives as a decimal string and is mapped to NotificationType.
                        // A missing or non-numeric value throws NumberFormatException before the
                        // payload is touched. PushType, used later with showNotification, is a
                        // separate enum that only picks the tap target.
                        final NotificationType pushType = NotificationType.fromCode(Integer.parseInt(type));
                        Logger.info("New GCM message received [" + pushType + "]");
                        String encryptedPayload = data.get("payload");
                        // The payload is only decrypted once the target check passes, so messages
                        // for other users are never decoded.
                        String payload = AesCipher.decrypt(encryptedPayload);
                        final JSONObject pushPayload = new JSONObject(payload);
                        
                        switch (pushType) {
                            // Key-change notice. When username equals target, the notice concerns
                            // the receiving account's own keys and updates the session's server
                            // key version. Otherwise a friend's keys changed, and their key chain
                            // is downloaded again.
                            case NEW_ENCRYPTION_KEYS:
                                String username = pushPayload.getString("username");
                                final int version = pushPayload.getInt("version");
                                final boolean root = pushPayload.getBoolean("root");
                                long dateCreated = pushPayload.getLong("date_created");

                                // A zero or negative creation time is stored as a null date, not
                                // the epoch.
                                final Date dateCreatedTime = dateCreated > 0 ? new Date(dateCreated) : null;
                                Logger.warn("Received key notification from " + username + ": to[" + target + "] version[" + version + "] root[" + root + "]");

                                // Own-key branch: it acts only when logged in and the live session
                                // user is the target. Without a live session the notice is
                                // dropped, because there is no session to update.
                                if (username.equals(target)) {
                                    if (MyApp.isLoggedIn() && target.equals(MyApp.getUsername())) {
                                        // Ignore the update if the keys of this version are already loaded
                                        AccountKeyChain keyChain = MyApp.getAccountKeys();
                                        // If the local key chain already holds a key for this
                                        // version, the update is a repeat. The break leaves the
                                        // switch before the session is changed or any toast is
                                        // shown. A null key chain falls through and the update
                                        // proceeds.
                                        if (keyChain != null) {
                                            if (keyChain.getKey(version) != null) {
                                                Logger.warn("Ignoring key update, keys already loaded");
                                                break;
                                            }
                                        }

                                        // The new server version and date are written and
                                        // persisted on the receiving thread, before the UI work is
                                        // posted. The saved session therefore reflects the change
                                        // even if the posted Runnable fails.
                                        MyApp.getSession().serverKeyVersion = version;
                                        MyApp.getSession().serverKeyDate = dateCreatedTime;
                                        MyApp.getSession().saveToFile(MyApp.getContext());
                                        // The friend data change and the toast must run on the
                                        // main thread. A root change clears the secure headers,
                                        // while any other change only clears cached data. The
                                        // toast text is the revoked-key warning formatted with the
                                        // version number.
                                        new Handler(getMainLooper()).post(() -> {
                                            try {
                                                if (root) {
                                                    MyApp.getFriendData().clearSecureHeaders();
                                                } else {
                                                    MyApp.getFriendData().clearCachedData();
                                                }
                                                // Give some instant visual feedback
                                                Logger.info("Broadcasting toast message");
                                                Intent regIntent = new Intent(FcmIntents.ACTION_SHOW_MESSAGE);
                                                regIntent.putExtra(FcmIntents.EXTRA_MESSAGE, getString(R.string.revoked_key_warning, version));
                                                // Inside a lambda, this still refers to the service,
                                                // so the service is the Context given to
                                                // LocalBroadcastManager.
                                                LocalBroadcastManager.getInstance(this).sendBroadcast(regIntent);

                                                Logger.error("Keys have been revoked!!");
                                                refreshCurrentActivity();

                                            } catch (Exception e) {
                                                Logger.trace("Error processing GCM message");
                                            }
                                        });
                                    }
                                } else {
                                    // Friend-key branch. The update is skipped when no private
                                    // file named after the target exists on the device, which ties
                                    // the update to an account that has local data here.
                                    if (!FileUtils.isPrivateFileExisting(SrmFcmListenerService.this, target)) {
                                        Logger.warn("Ignoring key update, no user directory exists");
                                    } else {
                                        if (MyApp.isLoggedIn() && MyApp.getUsername().equals(target)) {
                                            // A root change for a friend removes that friend's
                                            // secure header on the main thread. This happens only
                                            // when the live session belongs to the target.
                                            if (root) {
                                                // Clear conversation of revoked friend
                                                new Handler(getMainLooper()).post(() -> {
                                                    try {
                                                        MyApp.getFriendData().removeSecureHeaderAny(username);
                                                        refreshCurrentActivity();
                                                    } catch (Exception e) {
                                                        Logger.trace("Error processing GCM message");
                                                    }
                                                });
                                            }
                                        }
                                        // Called whether or not a session is live.
                                        // updateFriendKeys rechecks the username, token and
                                        // friendship on the executor before downloading anything.
                                        updateFriendKeys(target, username);
                                    }
                                }
                                break;
                            // In the new-friend payload, friend names the account being befriended
                            // and username names the new friend. Only the account named in friend
                            // reacts, and only once. A repeat for an existing friend leaves title
                            // null and shows nothing.
                            case NEW_FRIEND:
                                final String newFriend = pushPayload.getString("friend");
                                final String newFriendUsername = pushPayload.getString("username");
                                if (MyApp.isLoggedIn()) {
                                    new Handler(getMainLooper()).post(() -> {
                                        try {
                                            String title = null;
                                            String content = null;
                                            if (MyApp.getUsername().equals(newFriend)) {
                                                if (!MyApp.getFriendData().hasFriend(newFriendUsername)) {
                                                    // The display name comes from the device contact
                                                    // matched to the username, and falls back to the
                                                    // bare username when no contact is found.
                                                    Contact contact = MyApp.findContact(newFriendUsername);
                                                    String displayName = newFriendUsername;
                                                    if (contact != null) {
                                                        displayName = contact.displayName;
                                                    }
                                                    Friend friend = new Friend(newFriendUsername, displayName, true);
                                                    MyApp.getFriendData().addFriend(friend);
                                                    // Contact lists are rebuilt after the friend is
                                                    // added and before the activity refresh, so the
                                                    // refreshed screen sees the new entry.
                                                    MyApp.getFriendData().rebuildContactLists();
                                                    refreshCurrentActivity();
                                                    title = String.format(getString(R.string.notification_new_friend), displayName);
                                                    content = getString(R.string.notification_friend_authorization_text) + ": " + displayName;
                                                    // Give some instant visual feedback
                                                    Logger.info("Broadcasting toast message");
                                                    Intent regIntent = new Intent(FcmIntents.ACTION_SHOW_MESSAGE);
                                                    regIntent.putExtra(FcmIntents.EXTRA_MESSAGE, title);
                                                    LocalBroadcastManager.getInstance(SrmFcmListenerService.this).sendBroadcast(regIntent);
                                                    // Queued after addFriend has run in this same
                                                    // Runnable, so the friendship check inside
                                                    // updateFriendKeys finds the new friend and the key
                                                    // download goes ahead.
                                                    updateFriendKeys(MyApp.getUsername(), newFriendUsername);
                                                }
                                            }

                                            if (title != null) {
                                                showNotification(title, content, PushType.NEW_FRIEND);
                                            }
                                        } catch (Exception e) {
                                            Logger.trace("Error processing GCM message");
                                        }
                                    });
                                }
                                break;
                            // Acts only when the current user is the blocked party. The blocker is
                            // removed from friends, from the stored key chains and from the
                            // contact list. No system notification or toast is shown.
                            case BLOCK_NOTICE:
                                final FriendBlocked blockNotice = new FriendBlocked(pushPayload);
                                if (MyApp.isLoggedIn() && MyApp.getUsername().equals(blockNotice.blocked)) {
                                    new Handler(getMainLooper()).post(() -> {
                                        try {
                                            MyApp.getFriendData().removeFriend(blockNotice.blocker);
                                            // Must follow removeFriend, because deleteFriendKeys
                                            // performs no friendship lookup. It only checks that
                                            // the target is the current user and that the friend
                                            // is someone else.
                                            deleteFriendKeys(blockNotice.blocked, blockNotice.blocker);
                                            // Remove from contact list
                                            ConversationManager.removeContactByName(blockNotice.blocker);
                                            refreshCurrentActivity();
                                        } catch (Exception e) {
                                            Logger.trace("Error processing GCM message");
                                        }
                                    });
                                }
                                break;
                            // Acts only when the current user is the one removed. The remover's
                            // friendship and keys are dropped, and a toast naming the remover by
                            // username is broadcast after the refresh.
                            case FRIEND_DELETED:
                                final FriendRemoval deletion = new FriendRemoval(pushPayload);
                                if (MyApp.isLoggedIn() && MyApp.getUsername().equals(deletion.removed)) {
                                    new Handler(getMainLooper()).post(() -> {
                                        try {
                                            MyApp.getFriendData().removeFriend(deletion.remover);
                                            deleteFriendKeys(deletion.removed, deletion.remover);
                                            refreshCurrentActivity();

                                            // Give some instant visual feedback
                                            Logger.info("Broadcasting toast message");
                                            Intent regIntent = new Intent(FcmIntents.ACTION_SHOW_MESSAGE);
                                            regIntent.putExtra(FcmIntents.EXTRA_MESSAGE, getString(R.string.no_longer_a_friend, deletion.remover));
                                            LocalBroadcastManager.getInstance(SrmFcmListenerService.this).sendBroadcast(regIntent);
                                        } catch (Exception e) {
                                            Logger.trace("Error processing GCM message");
                                        }
                                    });
                                }
                                break;
                            // Invitation status change, handled from two sides. If the current
                            // user is the recipient, OPEN stores a new request and REVOKED removes
                            // it. If the current user is the sender, REJECTED removes the pending
                            // request, and ACCEPTED adds the recipient as a friend. Other statuses
                            // and unrelated users change nothing.
                            case INVITATION_PROCESSED:
                                InvitationSummary summary = new InvitationSummary(pushPayload);
                                if (MyApp.isLoggedIn()) {
                                    new Handler(getMainLooper()).post(() -> {
                                        try {
                                            String title = null;
                                            String notificationTitle = null;
                                            if (MyApp.getUsername().equals(summary.toUsername)) {
                                                // The invitation is rebuilt from the summary. Its
                                                // key, open flag and status are copied across, so
                                                // later lookups and removals by invitationKey match
                                                // the same entry.
                                                Invitation invite = new Invitation(summary.fromUsername, summary.fromUsername, summary.toUsername, summary.toUsername);
                                                invite.invitationKey = summary.invitationKey;
                                                invite.isOpen = true;
                                                invite.status = summary.status;
                                                if (summary.status == InvitationStatus.OPEN) {
                                                    // An OPEN invitation whose key is already stored
                                                    // counts as a duplicate and is only logged. Title
                                                    // stays null, so no notification follows.
                                                    if (MyApp.getFriendData().hasSentRequest(invite.invitationKey)) {
                                                        Logger.error("Received duplicate invitation [" + invite.invitationKey + "], ignoring.");
                                                    } else {
                                                        MyApp.getFriendData().addSentRequest(invite);
                                                        refreshCurrentActivity();
                                                        title = String.format(getString(R.string.notification_new_invitation), invite.fromUsernameSignature);
                                                        notificationTitle = getString(R.string.notification_friend_request_text) + ": " + invite.fromUsernameSignature;
                                                        // Give some instant visual in app feedback
                                                        Logger.info("Broadcasting friend request: key[" + invite.invitationKey + "]");
                                                        // The friend-request broadcast carries only the
                                                        // invitation key. Receivers look the request up in
                                                        // friend data, which addSentRequest has already
                                                        // updated.
                                                        Intent regIntent = new Intent(FcmIntents.ACTION_FRIEND_REQUEST);
                                                        regIntent.putExtra(FcmIntents.EXTRA_FRIEND_ID, invite.invitationKey);
                                                        LocalBroadcastManager.getInstance(SrmFcmListenerService.this).sendBroadcast(regIntent);
                                                    }
                                                } else if (summary.status == InvitationStatus.REVOKED) {
                                                    // A revocation produces feedback only when
                                                    // removeSentRequest reports that something was
                                                    // removed. A revoke for an unknown key is silent.
                                                    if (MyApp.getFriendData().removeSentRequest(summary.invitationKey)) {
                                                        refreshCurrentActivity();
                                                        title = String.format(getString(R.string.notification_invitation_revoked), invite.fromUsernameSignature);
                                                        notificationTitle = getString(R.string.notification_revoked) + ": " + invite.fromUsernameSignature;
                                                        // Give some instant visual feedback
                                                        Logger.info("Broadcasting toast message");
                                                        Intent regIntent = new Intent(FcmIntents.ACTION_SHOW_MESSAGE);
                                                        regIntent.putExtra(FcmIntents.EXTRA_MESSAGE, title);
                                                        LocalBroadcastManager.getInstance(SrmFcmListenerService.this).sendBroadcast(regIntent);
                                                    }
                                                }
                                            } else if (summary.fromUsername.equals(MyApp.getUsername())) {
                                                // This side initiated the invitation
                                                if (summary.status == InvitationStatus.REJECTED) {
                                                    // The other user rejected the invitation
                                                    if (MyApp.getFriendData().removeReceivedRequest(summary.invitationKey)) {
                                                        refreshCurrentActivity();
                                                        title = String.format(getString(R.string.notification_invitation_rejected), summary.toDisplayName);
                                                        notificationTitle = getString(R.string.notification_rejected) + ": " + summary.toDisplayName;
                                                        // Give some instant visual feedback
                                                        Logger.info("Broadcasting toast message");
                                                        Intent regIntent = new Intent(FcmIntents.ACTION_SHOW_MESSAGE);
                                                        regIntent.putExtra(FcmIntents.EXTRA_MESSAGE, title);
                                                        LocalBroadcastManager.getInstance(SrmFcmListenerService.this).sendBroadcast(regIntent);
                                                    }
                                                } else if (summary.status == InvitationStatus.ACCEPTED) {
                                                    // The other user accepted the invitation
                                                    MyApp.getFriendData().removeReceivedRequest(summary.invitationKey);
                                                    if (!MyApp.getFriendData().hasFriend(summary.toUsername)) {
                                                        Friend friend = new Friend(summary.toUsername, summary.toDisplayName, true);
                                                        MyApp.getFriendData().addFriend(friend);
                                                        refreshCurrentActivity();
                                                        title = String.format(getString(R.string.notification_invitation_accepted), summary.toDisplayName);
                                                        notificationTitle = getString(R.string.notification_friend_authorization_text) + ": " + summary.toDisplayName;
                                                        // Give some instant visual feedback
                                                        Logger.info("Broadcasting toast message");
                                                        Intent regIntent = new Intent(FcmIntents.ACTION_SHOW_MESSAGE);
                                                        regIntent.putExtra(FcmIntents.EXTRA_MESSAGE, title);
                                                        LocalBroadcastManager.getInstance(SrmFcmListenerService.this).sendBroadcast(regIntent);
                                                        // The key download is queued after addFriend, so the
                                                        // friendship check in updateFriendKeys passes for
                                                        // the new friend.
                                                        updateFriendKeys(MyApp.getUsername(), summary.toUsername);
                                                    }
                                                }
                                            }

                                            // Title is set only in the branches that changed
                                            // state, so duplicates, unknown keys and unhandled
                                            // statuses never raise a system notification.
                                            if (title != null) {
                                                showNotification(title, notificationTitle, PushType.INVITATION_PROCESSED);
                                            }
                                        } catch (Exception e) {
                                            Logger.trace("Error processing GCM message");
                                        }
                                    });
                                }
                                break;
                            // Plain and secure new messages share one handler. It decides secure
                            // handling from the parsed message's own secure flag, not from the
                            // push type.
                            case NEW_MESSAGE:
                            case NEW_SECURE_MESSAGE:
                                handleNewMessage(pushPayload);
                                break;
                            case NEW_GROUP_MESSAGE:
                                handleGroupMessage(pushPayload);
                                break;
                            case CONVERSATION_DELETED:
                                handleConversationDeleted(pushPayload, false);
                                break;
                            case SECURE_CONVERSATION_DELETED:
                                handleConversationDeleted(pushPayload, true);
                                break;
                            case MESSAGE_DELETED:
                                // The deletion is parsed on the receiving thread and applied on
                                // the main thread. Nothing happens when no session is live.
                                final MessageDeleted msgDeletedPayload = new MessageDeleted(pushPayload);
                                if (MyApp.isLoggedIn()) {
                                    new Handler(getMainLooper()).post(() -> {
                                        try {
                                            MyApp.getFriendData().applyUpdate(msgDeletedPayload);
                                            refreshCurrentActivity();
                                        } catch (Exception e) {
                                            Logger.trace("Error processing GCM message");
                                        }
                                    });
                                }
                                break;
                            case SECURE_MESSAGE_DELETED:
                                final MessageDeleted secureMsgDeletedPayload = new MessageDeleted(pushPayload);
                                // The updated conversation in the deletion payload has its last
                                // message cleared on the receiving thread, before
                                // applySecureUpdate sees it.
                                if (secureMsgDeletedPayload.updatedConversation != null) {
                                    secureMsgDeletedPayload.updatedConversation.clearLastMessage();
                                }
                                if (MyApp.isLoggedIn()) {
                                    new Handler(getMainLooper()).post(() -> {
                                        try {
                                            MyApp.getFriendData().applySecureUpdate(secureMsgDeletedPayload);
                                            refreshCurrentActivity();
                                        } catch (Exception e) {
                                            Logger.trace("Error processing GCM message");
                                        }
                                    });
                                }
                                break;
                            case MESSAGE_NOTIFICATION:
                                handleMessageNotification(pushPayload, false);
                                break;
                            case SECURE_MESSAGE_NOTIFICATION:
                                handleMessageNotification(pushPayload, true);
                                break;
                            // Group creation. The group and its first event message are stored
                            // only when the group id is unknown, so a repeated push neither adds a
                            // second event nor notifies again. With no live session, the
                            // notification is shown without storing anything.
                            case GROUP_CREATED:
                                final MessageGroupResponse msg = new MessageGroupResponse(pushPayload);
                                Logger.info("New group created: " + msg.group.name);
                                if (MyApp.isLoggedIn()) {
                                    new Handler(getMainLooper()).post(() -> {
                                        try {
                                            ConversationManager friendData = MyApp.getFriendData();
                                            if (friendData.getGroup(msg.group.id) == null) {
                                                friendData.saveGroup(msg.group);
                                                Conversation conversation = friendData.getGroupConversation(msg.group.id);
                                                // prepare runs before the direction is set. The
                                                // direction defaults to OUTGOING and flips to
                                                // INCOMING when someone else sent the event; for
                                                // example, a creator of x seen by user y gives
                                                // INCOMING.
                                                msg.message.prepare();
                                                msg.message.direction = MessageDirection.OUTGOING;
                                                if (!MyApp.getUsername().equals(msg.message.srcUsername)) {
                                                    msg.message.direction = MessageDirection.INCOMING;
                                                }
                                                conversation.receiveMessage(msg.message);
                                                friendData.refreshGroup(msg.group.id);
                                                refreshCurrentActivity();

                                                // Display system notification
                                                final String title = getString(R.string.group_created_notification, msg.group.name);
                                                showNotification(title, title, PushType.GROUP_CREATED);
                                            }
                                        } catch (Exception e) {
                                            Logger.trace("Error processing GCM message");
                                        }
                                    });
                                } else {
                                    // Display system notification
                                    final String title = getString(R.string.group_created_notification, msg.group.name);
                                    showNotification(title, title, PushType.GROUP_CREATED);
                                }
                                break;
                            // Group update. The group is saved unconditionally and the event
                            // message appended. No system notification is shown for updates.
                            case GROUP_UPDATED:
                                final MessageGroupResponse msgGrpUpdate = new MessageGroupResponse(pushPayload);
                                Logger.info("Group " + msgGrpUpdate.group.id + " updated: " + msgGrpUpdate.group.name);
                                if (MyApp.isLoggedIn()) {
                                    new Handler(getMainLooper()).post(() -> {
                                        try {
                                            ConversationManager friendData = MyApp.getFriendData();
                                            // saveGroup overwrites the stored group with the
                                            // pushed one before the conversation is fetched, so
                                            // getGroupConversation resolves against the new group
                                            // data.
                                            friendData.saveGroup(msgGrpUpdate.group);
                                            Conversation conversation = friendData.getGroupConversation(msgGrpUpdate.group.id);
                                            msgGrpUpdate.message.prepare();
                                            msgGrpUpdate.message.direction = MessageDirection.OUTGOING;
                                            if (!MyApp.getUsername().equals(msgGrpUpdate.message.srcUsername)) {
                                                msgGrpUpdate.message.direction = MessageDirection.INCOMING;
                                            }
                                            conversation.receiveMessage(msgGrpUpdate.message);
                                            friendData.refreshGroup(msgGrpUpdate.group.id);
                                            refreshCurrentActivity();
                                        } catch (Exception e) {
                                            Logger.trace("Error processign GCM message");
                                        }
                                    });
                                }
                                break;
                            case GROUP_PARTICIPANTS_ADDED:
                                handleGroupParticipantsAdded(pushPayload);
                                break;
                            // Participant removal. The departing user is taken from the event
                            // message's source username, not from a separate field.
                            case GROUP_PARTICIPANT_DELETED:
                                final MessageGroupResponse msgPartDeleted = new MessageGroupResponse(pushPayload);
                                final String deletedUsername = msgPartDeleted.message.srcUsername;
                                Logger.info("User " + deletedUsername + " left group " + msgPartDeleted.group.name);
                                if (MyApp.isLoggedIn()) {
                                    new Handler(getMainLooper()).post(() -> {
                                        try {
                                            ConversationManager friendData = MyApp.getFriendData();
                                            friendData.saveGroup(msgPartDeleted.group);
                                            Conversation conversation = friendData.getGroupConversation(msgPartDeleted.group.id);
                                            msgPartDeleted.message.prepare();
                                            msgPartDeleted.message.direction = MessageDirection.OUTGOING;
                                            if (!MyApp.getUsername().equals(msgPartDeleted.message.srcUsername)) {
                                                msgPartDeleted.message.direction = MessageDirection.INCOMING;
                                            }
                                            conversation.receiveMessage(msgPartDeleted.message);
                                            friendData.refreshGroup(msgPartDeleted.group.id);
                                            refreshCurrentActivity();
                                        } catch (Exception e) {
                                            Logger.trace("Error processing GCM message");
                                        }
                                    });
                                }

                                // Runs on the receiving thread whether or not a session is live.
                                // The notice is suppressed only when the departing user is the
                                // current user. When no session exists, MyApp.getUsername() yields
                                // no match and the notice is shown.
                                if (!deletedUsername.equals(MyApp.getUsername())) {
                                    // Display system notification
                                    final String title = getString(R.string.participant_deleted_notification, MyApp.getFriendData().getDisplayName(deletedUsername), msgPartDeleted.group.name);
                                    Logger.warn(title);
                                    showNotification(title, title, PushType.GROUP_PARTICIPANT_DELETED);
                                }
                                break;
                            case GROUP_MESSAGE_DELETED:
                                final MessageDeleted groupMsgDeletedPayload = new MessageDeleted(pushPayload);
                                // Rejected unless the deletion is addressed to the current user
                                // and names a positive group id. A push with group id 0 is logged
                                // and ignored.
                                if (!groupMsgDeletedPayload.dstUsername.equals(MyApp.getUsername()) || groupMsgDeletedPayload.groupId <= 0) {
                                    Logger.fatal("Invalid [MessageDeleted] message, ignoring...");
                                } else {
                                    if (MyApp.isLoggedIn()) {
                                        new Handler(getMainLooper()).post(() -> {
                                            try {
                                                MyApp.getFriendData().applyGroupUpdate(groupMsgDeletedPayload);
                                                refreshCurrentActivity();
                                            } catch (Exception e) {
                                                Logger.trace("Error processing GCM message");
                                            }
                                        });
                                    }
                                }
                                break;
                            // Group conversation wipe. It is parsed as a message event, applied on
                            // the main thread and followed by a refresh.
                            case GROUP_CONVERSATION_DELETED:
                                final Message2 delEvent = Message2.fromJson(pushPayload);
                                if (MyApp.isLoggedIn()) {
                                    new Handler(getMainLooper()).post(() -> {
                                        try {
                                            ConversationManager friendData = MyApp.getFriendData();
                                            friendData.applyGroupConversationDeleted(delEvent);
                                            refreshCurrentActivity();

                                            // If message was from OTHER person, show system notification
                                            if (!MyApp.getUsername().equals(delEvent.srcUsername)) {
                                                MessageGroup group = friendData.getGroup(delEvent.groupId);
                                                if (group != null) {
                                                    String displayName = friendData.getDisplayName(delEvent.srcUsername);
                                                    final String title = getString(R.string.event_group_convo_destroyed, displayName);
                                                    showNotification(title, title, PushType.CONVERSATION_DESTROYED);
                                                }
                                            }

                                        } catch (Exception e) {
                                            Logger.trace("Error processing GCM message");
                                        }
                                    });
                                }
                                break;

                            // Any NotificationType without a case here is only logged, and the
                            // message is dropped.
                            default:
                                Logger.error("Unhandled payload type [" + pushType + "]");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Final catch for every failure in the checks, decryption, parsing or per-type setup
            // that is not caught inside a posted Runnable.
            Logger.trace("Error parsing incoming GCM message");
        }
    }
    
    /**
     * Called if InstanceID updates a registration token.
     */
    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        Logger.info("NEW_TOKEN");
        // Saved before any network call, so the token is kept even if subscription or registration
        // fails below.
        GcmHelper.saveToken(MyApp.getContext(), token);

        try {
            // Subscribe to topic channels (only global)
            for (String topic : DEFAULT_TOPICS) {
                // Topic subscription is requested for every default topic on each new token,
                // whatever the login state.
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            }
            
            if (MyApp.isLoggedIn()) {
                // Registration is skipped when GcmHelper already records the token as sent, and
                // also when no session is live.
                if (!GcmHelper.isTokenSentToServer()) {
                    Logger.warn("Sending GCM registration token");
                    boolean subscribed = true;
                    String userKey = MyApp.getUserKey();
                    // A null user key short-circuits the network call and counts as not
                    // subscribed. Any response code other than SUCCESS does the same. The recorded
                    // flag then stays false, so a later token event tries again.
                    if (userKey == null || RestClient.getInstance().subscribeForMessages(userKey, token).getCode() != RestResponseCode.SUCCESS) {
                        subscribed = false;
                    }

                    GcmHelper.setTokenSentToServer(subscribed);
                }
            }
        } catch (Exception e) {
            Logger.debug("Failed to complete token update");
            // An exception from subscription or registration clears the sent flag, so the token is
            // offered to the server again on the next token event.
            GcmHelper.clearTokenSentToServer();
        }

        // Notify UI that registration has completed
        Intent registrationComplete = new Intent(FcmIntents.ACTION_REGISTRATION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
    
    /**
     * Posts a single system notification whose tap target depends on the push type. Message, group
     * and conversation-destroyed types open MessagesActivity. NEW_FRIEND, INVITATION_PROCESSED,
     * CONVERSATION_DELETED and any other type open FriendsActivity.
     */
    final void showNotification(final String title, final String message, final PushType pushType) {
        NotificationManager mNM = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        final Class targetActivity;
        if (pushType == PushType.NEW_MSG || pushType == PushType.GROUP_PARTICIPANTS_ADDED ||
                pushType == PushType.GROUP_PARTICIPANT_DELETED || pushType == PushType.GROUP_CREATED ||
                pushType == PushType.CONVERSATION_DESTROYED) {
            targetActivity = MessagesActivity.class;
        } else {
            targetActivity = FriendsActivity.class;
        }
        // Request code 0 and an intent with no extras are used for every call, so Android reuses
        // one PendingIntent per target activity. FLAG_IMMUTABLE keeps the intent from being
        // altered by the notification host.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, targetActivity), PendingIntent.FLAG_IMMUTABLE);

        // build notification
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "SRMSNGR") : new Notification.Builder(this))
                .setSmallIcon(R.drawable.notification_bubble)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(title)
                .setTicker(message)
                .setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        
        // Auto-cancel removes the notification once tapped. Because the id passed to notify is
        // always 1, each new notification replaces the one before it.
        Notification notification = builder.build();
        
        // Show system notification
        mNM.notify(1, notification);
    }
    
    /**
     * Returns the live session username, or else the username stored at login in private
     * preferences. It returns null when neither exists, and callers must handle that.
     */
    final String getUsername() {
        String myUsername = MyApp.getUsername();
        if (myUsername == null) {
            myUsername = getSharedPreferences("com.pritatra.securemessage.userlogin", Context.MODE_PRIVATE)
                    .getString("com.pritatra.securemessage.username", null);
        }
        return myUsername;
    }

    /**
     * Same fallback order as getUsername, but for the user key. The executor tasks use it to
     * confirm that an account is signed in on this device.
     */
    final String getToken() {
        String token = MyApp.getUserKey();
        if (token == null) {
            token = getSharedPreferences("com.pritatra.securemessage.userlogin", Context.MODE_PRIVATE)
                    .getString("com.pritatra.securemessage.token", null);
        }
        return token;
    }

    // Lets the foreground activity refresh its state
    static void refreshCurrentActivity() {
        // Every caller in this class invokes this from a Runnable posted to the main looper, so
        // refreshState runs on the UI thread. Nothing happens when the current activity is missing
        // or not a BaseActivity.
        Activity activity = BaseActivity.getCurrentActivity();
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).refreshState();
        }
    }

    /**
     * A whole conversation was deleted by the other side. With a live session, the deletion is
     * applied only when the sender is a known friend. An unknown sender is ignored with no
     * notification. Without a session, a notification naming the raw sender username is shown.
     */
    private void handleConversationDeleted(final JSONObject jsonObject, final boolean secure) throws JSONException {
        final ConversationDeletedMsg payload = ConversationDeletedMsg.fromJson(jsonObject);
        if (MyApp.isLoggedIn()) {
            new Handler(getMainLooper()).post(() -> {
                try {
                    ConversationManager friendData = MyApp.getFriendData();
                    Friend friend = friendData.getFriend(payload.srcUsername);
                    if (friend == null) {
                        return;
                    }

                    // The secure flag comes from the push type and picks which of the friend's two
                    // conversations is wiped.
                    if (secure) {
                        friendData.applySecureConversationDeleted(payload);
                    } else {
                        friendData.applyConversationDeleted(payload);
                    }
                    refreshCurrentActivity();

                    // Known friends are named by display name. The logged-out path can only use
                    // the username.
                    String displayName = friend.getDisplayName();
                    final String title = String.format(getString(R.string.notification_convo_deleted), displayName);
                    showNotification(title, title, PushType.CONVERSATION_DELETED);
                } catch (Exception e) {
                    Logger.trace("Error processing GCM message");
                }
            });
        } else {
            // Show system notification
            final String title = String.format(getString(R.string.notification_convo_deleted), payload.srcUsername);
            showNotification(title, title, PushType.CONVERSATION_DELETED);
        }
    }

    /**
     * Delivery or read receipts from the other side. The conversation for payload.friend is
     * fetched or created, and the listed ids are marked delivered or read. Any other state leaves
     * the messages untouched but still refreshes. No system notification is shown.
     */
    private void handleMessageNotification(final JSONObject jsonObject, final boolean secure) throws JSONException {
        final MessageNotification payload = new MessageNotification(jsonObject);
        if (MyApp.isLoggedIn()) {
            new Handler(getMainLooper()).post(() -> {
                try {
                    ConversationManager friendData = MyApp.getFriendData();
                    Conversation conversation;
                    if (secure) {
                        conversation = friendData.getOrCreateSecureConversation(payload.friend);
                    } else {
                        conversation = friendData.getOrCreateConversation(payload.friend);
                    }
                    // A null conversation skips both the marking and the refresh.
                    if (conversation != null) {
                        if (payload.type == ReadState.RECEIVED) {
                            conversation.markDelivered(payload.ids);
                        } else if (payload.type == ReadState.READ) {
                            conversation.markRead(payload.ids);
                        }

                        refreshCurrentActivity();
                    }

                } catch (Exception e) {
                    Logger.trace("Error processing GCM message");
                }
            });
        }
    }
    
    /**
     * Handles one new direct message. With a live session, the message is deduplicated, decrypted
     * when keys allow, stored on the main thread, acknowledged to the server on the executor and
     * announced in a notification. Without a session, only a notification is shown. Steps before
     * the main-thread post run on the receiving thread.
     */
    private void handleNewMessage(final JSONObject jsonObject) throws JSONException {
        final Message2 msg = Message2.fromJson(jsonObject);
        if (MyApp.isLoggedIn()) {
            final ConversationManager friendData = MyApp.getFriendData();
            Friend friend = friendData.getFriend(msg.srcUsername);
            // A message from someone not in friend data makes that sender a friend at once. Their
            // keys are then queued for download, and updateFriendKeys will find the new entry.
            if (friend == null) {
                // Auto-confirm the unknown sender as a friend
                Logger.error("Received message friend unconfirmed friend [" + msg.srcUsername + "], auto-confirming.");
                friend = new Friend(msg.srcUsername);
                friendData.addFriend(friend);
                updateFriendKeys(MyApp.getUsername(), friend.username);
            }
            Conversation conversation = msg.secure ? friendData.getOrCreateSecureConversation(msg.srcUsername) : friendData.getOrCreateConversation(msg.srcUsername);
            // If no secure conversation can be returned, the plain conversation with the sender is
            // used for the duplicate scan below.
            if (conversation == null) {
                conversation = friendData.getOrCreateConversation(msg.srcUsername);
            }
            // Deduplicate messages
            for (ConversationItem item : conversation.getItems()) {
                if (item instanceof Message2 && ((Message2)item).serverId == msg.serverId) {
                    Logger.error("Received duplicate message with id[" + msg.serverId + "], ignoring...");
                    return;
                } else if (item instanceof ConversationDeletedMsg) {
                    ConversationDeletedMsg deleted = (ConversationDeletedMsg)item;
                    if (msg.serverId <= deleted.lastMsgId) {
                        Logger.error("Received deleted message with id [" + msg.serverId + "], ignoring...");
                        return;
                    }
                }
            }

            if (msg.secure) {
                // Decryption is attempted only when the account's key version is current.
                // Otherwise the message is stored still encrypted.
                if (MyApp.isKeyVersionCurrent()) {
                    boolean hasKeys = false;
                    if (msg.secure) {
                        String friendUsername = msg.direction == MessageDirection.INCOMING ? msg.srcUsername : msg.dstUsername;
                        AccountKeyChain accountKeys = MyApp.getAccountKeys();
                        PublicKeyChain friendKeys = MyApp.getFriendKeys().getKeyChain(friendUsername);
                        // The key versions depend on direction. For an incoming message with
                        // fromVersion 3 and toVersion 5, the account must hold version 5 and the
                        // friend's chain version 3. An outgoing message swaps the two.
                        int accountVersion = msg.direction == MessageDirection.INCOMING ? msg.toVersion : msg.fromVersion;
                        int friendVersion = msg.direction == MessageDirection.INCOMING ? msg.fromVersion : msg.toVersion;
                        hasKeys = accountKeys != null && friendKeys != null && accountKeys.hasVersion(accountVersion) && friendKeys.hasVersion(friendVersion);
                    }

                    if (hasKeys) {
                        msg.decrypt();
                    } else {
                        // Without the matching key versions, the message stays encrypted and the
                        // sender's keys are downloaded again. Its text may then be null, and the
                        // notification below uses a placeholder.
                        updateFriendKeys(MyApp.getUsername(), msg.srcUsername);
                    }
                }
            }
            
            new Handler(getMainLooper()).post(() -> {
                try {
                    ConversationManager friendData1 = MyApp.getFriendData();
                    // The conversation is fetched again on the main thread by the message's secure
                    // flag, and the message is appended to it there.
                    final Conversation conversation1 = msg.secure ? friendData1.getOrCreateSecureConversation(msg.srcUsername) : friendData1.getOrCreateConversation(msg.srcUsername);
                    conversation1.receiveMessage(msg);

                    if (FileUtils.isImageName(msg.fileName) || FileUtils.isVideoName(msg.fileName)) {
                        // The thumbnail preload is posted again, so it runs after the current
                        // Runnable has finished storing and announcing the message. It only warms
                        // the image cache: the response callbacks do nothing, and errors are only
                        // logged.
                        new Handler(getMainLooper()).post(() -> {
                            CacheManager cacheManager = CacheManager.getInstance();
                            int size = ImageUtils.getHalfDisplayMinSize(MyApp.getContext());

                            if (msg.secure) {
                                // Preload the thumbnail into the cache
                                cacheManager.getSecureImageLoader().get(msg.getThumbnailUrl(), new ImageLoader2.ImageListener() {
                                    @Override
                                    public void onResponse(ImageLoader2.ImageContainer imageContainer, boolean isImmediate) {
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Logger.error("Error loading thumbnail: " + error.getMessage());
                                    }
                                }, msg.getSecretKey(), msg.getIv(), size, ImageView.ScaleType.CENTER_INSIDE);
                            } else {
                                // Preload the thumbnail into the cache
                                cacheManager.getImageLoader().get(msg.getThumbnailUrl(), new ImageLoader.ImageListener() {
                                    @Override
                                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Logger.error("Error loading thumbnail: " + error.getMessage());
                                    }
                                }, size, 0, ImageView.ScaleType.CENTER_INSIDE);
                            }
                        });
                    }

                    boolean foreground = false;
                    Activity activity = BaseActivity.getCurrentActivity();
                    // instanceof binds tighter than ==, so the check is: the current activity is a
                    // conversation screen, its secure type matches the message, and it shows the
                    // sender. A secure screen for the same friend does not count for a plain
                    // message, and the reverse also holds.
                    if (activity instanceof ConversationActivity && activity instanceof SecureConversationActivity == msg.secure) {
                        ConversationActivity conversationActivity = (ConversationActivity) activity;
                        String publicUsername = conversationActivity.friendUsername;
                        if (msg.srcUsername.equals(publicUsername)) {
                            foreground = true;
                            Logger.info("Conversation with [" + publicUsername + "] is in foreground.");
                        }
                    }

                    // Unread counters rise only when the matching conversation is not on screen.
                    // Secure and plain messages keep separate headers.
                    if (!foreground) {
                        if (msg.secure) {
                            friendData1.findHeaderForUser(msg.srcUsername).incrementUnread();
                        } else {
                            friendData1.findUnsecuredHeader(msg.srcUsername).incrementUnread();
                        }
                    }

                    refreshCurrentActivity();

                    // A message with a non-empty file name and a positive size counts as delayed.
                    // It is acknowledged only as received, even when its conversation is on
                    // screen. For example, an on-screen text message is acknowledged as READ,
                    // while an on-screen photo of 2048 bytes is acknowledged as RECEIVED.
                    boolean updateDelayed = msg.fileName != null && !msg.fileName.isEmpty() && msg.fileSize > 0;
                    ReadState state = ReadState.RECEIVED;
                    if (foreground && !updateDelayed) {
                        state = ReadState.READ;
                    }

                    try {
                        final ReadState readState = state;
                        // The acknowledgement runs on the app executor, off the main thread. It
                        // sends one id, the message's server id, to the endpoint chosen by secure
                        // flag and read state.
                        MyApp.getExecutor().execute(() -> {
                            try {
                                RestResponse response = null;
                                RestClient restClient = RestClient.getInstance();
                                String userKey = MyApp.getUserKey();
                                List<Integer> messageIds = new ArrayList<>();
                                messageIds.add(msg.serverId);
                                if (readState == ReadState.RECEIVED) {
                                    if (msg.secure) {
                                        response = restClient.acknowledgeSecureMessagesReceived(userKey, msg.srcUsername, messageIds);
                                    } else {
                                        response = restClient.acknowledgeMessagesReceived(userKey, msg.srcUsername, messageIds);
                                    }
                                } else if (readState == ReadState.READ) {
                                    // Read acknowledgements pass the user's read-receipts setting
                                    // along with the ids.
                                    boolean readReceipts = MyApp.getSession().settings.readReceipts;
                                    if (msg.secure) {
                                        response = restClient.acknowledgeSecureMessagesRead(userKey, msg.srcUsername, messageIds, readReceipts);
                                    } else {
                                        response = restClient.acknowledgeMessagesRead(userKey, msg.srcUsername, messageIds, readReceipts);
                                    }
                                }

                                // Messages are marked delivered or read locally only after the
                                // server confirms with SUCCESS. A failed or missing response
                                // leaves the local state unchanged and is only logged.
                                if (response != null && response.getCode() == RestResponseCode.SUCCESS) {
                                    Conversation target;
                                    if (msg.secure) {
                                        target = MyApp.getFriendData().getOrCreateSecureConversation(msg.srcUsername);
                                    } else {
                                        target = MyApp.getFriendData().getOrCreateConversation(msg.srcUsername);
                                    }
                                    if (target != null) {
                                        if (readState == ReadState.RECEIVED) {
                                            target.markDelivered(messageIds);
                                        } else if (readState == ReadState.READ) {
                                            target.markRead(messageIds);
                                        }

                                        Logger.info("Message [" + messageIds.get(0) + "] acknowledged [" + readState + "]");
                                    }
                                } else {
                                    Logger.fatal("Error acknowledging message [" + messageIds.get(0) + "]: " + (response == null ? "unknown" : response.getCode()));
                                }
                            } catch (Exception e) {
                                Logger.trace("Error acknowledging message");
                            }
                        });
                    } catch (Exception e) {
                        Logger.trace("Error creating executor thread");
                    }

                    // The title uses the plural form when more than one message is unread across
                    // all conversations; for example, a count of 3 is formatted into the plural
                    // text. A count of 0 or 1 gives the singular text.
                    int count = friendData1.getUnreadCount();
                    String title;
                    if (count > 1) {
                        title = String.format(getString(R.string.notification_new_msg_text_plural), count);
                    } else {
                        title = getString(R.string.notification_new_msg_text);
                    }
                    // Display system notification
                    String notification;

                    String text = msg.text;
                    if (msg.secure && text == null) {
                        text = getString(R.string.encrypted_msg_placeholder);
                    }
                    // The notification shows the sender's username, not the display name, followed
                    // by the text. The notification appears even when the conversation is on
                    // screen.
                    notification = msg.srcUsername + ": " + text;
                    showNotification(title, notification, PushType.NEW_MSG);
                } catch (Exception e) {
                    Logger.trace("Error processing GCM message");
                }
            });
        } else {
            // Display system notification
            String title = getString(R.string.notification_new_msg_text);
            String text = msg.text;
            if (msg.secure && text == null) {
                text = getString(R.string.encrypted_msg_placeholder);
            }
            String notification = msg.srcUsername + ": " + text;
            showNotification(title, notification, PushType.NEW_MSG);
        }
    }

    /**
     * Members were added to a group. The added usernames come from the event message text, split
     * on commas, and the group and event are stored on the main thread when a session is live. The
     * system notification is shown whether or not anyone is logged in.
     */
    private void handleGroupParticipantsAdded(final JSONObject pushPayload) throws JSONException {
        final MessageGroupResponse msg = new MessageGroupResponse(pushPayload);
        final String[] addedUsernames = msg.message.text.split(",");
        boolean weAdded = false;
        for (String name : addedUsernames) {
            // Names are trimmed before comparing with the current user, so "alice, bob" finds bob.
            // If getUsername returns null, equals throws, and the outer handler drops the push.
            if (getUsername().equals(name.trim())) {
                weAdded = true;
                break;
            }
        }
        
        if (MyApp.isLoggedIn()) {
            new Handler(getMainLooper()).post(() -> {
                try {
                    ConversationManager friendData = MyApp.getFriendData();
                    friendData.saveGroup(msg.group);
                    Conversation conversation = friendData.getGroupConversation(msg.group.id);
                    msg.message.prepare();
                    msg.message.direction = MessageDirection.OUTGOING;
                    if (!MyApp.getUsername().equals(msg.message.srcUsername)) {
                        msg.message.direction = MessageDirection.INCOMING;
                    }
                    conversation.receiveMessage(msg.message);
                    friendData.refreshGroup(msg.group.id);
                    refreshCurrentActivity();
                } catch (Exception e) {
                    Logger.trace("Error processing GCM message");
                }
            });
        }
        
        String title = "";
        if (weAdded) {
            title = getString(R.string.im_added_notification, msg.group.name);
        } else {
            // Notice wording has three cases. If the current user was added, the notice says so.
            // If several names were added, it shows the count; for example, "alice, bob" gives 2.
            // A single name is shown by its display name, looked up with the untrimmed entry.
            if (addedUsernames.length > 1) {
                title = getString(R.string.participants_added_notification, addedUsernames.length, msg.group.name);
            } else {
                title = getString(R.string.participant_added_notification, MyApp.getFriendData().getDisplayName(addedUsernames[0]), msg.group.name);
            }
        }
        
        // Display system notification
        showNotification(title, title, PushType.GROUP_PARTICIPANTS_ADDED);
        
        Logger.warn(title);
    }

    /**
     * Handles one new group message. An unknown group triggers a reload instead of storing the
     * message. For a known group, the message is deduplicated like direct messages, stored on the
     * main thread, acknowledged on the executor and announced in a notification. Without a
     * session, only a notification is shown.
     */
    private void handleGroupMessage(final JSONObject jsonObject) throws JSONException {
        final ConversationManager friendData = MyApp.getFriendData();
        final Message2 msg = Message2.fromJson(jsonObject);
        if (MyApp.isLoggedIn()) {
            MessageGroup group = friendData.getGroup(msg.groupId);
            // When the group id is not known locally, the sync timestamps are reset and the
            // current activity reloads friends on its UI thread. The message itself is neither
            // stored nor announced.
            if (group == null) {
                // Unknown group: reset the timestamps and reload the friends
                MyApp.getFriendData().resetTimestamps();
                Activity activity = BaseActivity.getCurrentActivity();
                if (activity != null && activity instanceof BaseActivity) {
                    activity.runOnUiThread(() -> ((BaseActivity)activity).reloadFriendsIfReady());
                }
            } else {
                Conversation conversation = friendData.getGroupConversation(msg.groupId);

                // Deduplicate messages
                for (ConversationItem item : conversation.getItems()) {
                    if (item instanceof Message2 && ((Message2) item).serverId == msg.serverId) {
                        Logger.error("Received duplicate message with id[" + msg.serverId + "], ignoring...");
                        return;
                    } else if (item instanceof ConversationDeletedMsg) {
                        ConversationDeletedMsg deleted = (ConversationDeletedMsg) item;
                        if (msg.serverId <= deleted.lastMsgId) {
                            Logger.error("Received deleted message with id [" + msg.serverId + "], ignoring...");
                            return;
                        }
                    }
                }

                new Handler(getMainLooper()).post(() -> {
                    try {
                        ConversationManager friendData1 = MyApp.getFriendData();
                        final Conversation conversation1 = friendData1.getGroupConversation(msg.groupId);
                        conversation1.receiveMessage(msg);

                        // The thumbnail preload is deferred by a second post and only fills the
                        // cache, exactly as for direct messages.
                        if (FileUtils.isImageName(msg.fileName) || FileUtils.isVideoName(msg.fileName)) {
                            new Handler(getMainLooper()).post(() -> {
                                CacheManager cacheManager = CacheManager.getInstance();
                                int size = ImageUtils.getHalfDisplayMinSize(MyApp.getContext());

                                if (msg.secure) {
                                    // Preload the thumbnail into the cache
                                    cacheManager.getSecureImageLoader().get(msg.getThumbnailUrl(), new ImageLoader2.ImageListener() {
                                        @Override
                                        public void onResponse(ImageLoader2.ImageContainer imageContainer, boolean isImmediate) {
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Logger.error("Error loading thumbnail: " + error.getMessage());
                                        }
                                    }, msg.getSecretKey(), msg.getIv(), size, ImageView.ScaleType.CENTER_INSIDE);
                                } else {
                                    // Preload the thumbnail into the cache
                                    cacheManager.getImageLoader().get(msg.getThumbnailUrl(), new ImageLoader.ImageListener() {
                                        @Override
                                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Logger.error("Error loading thumbnail: " + error.getMessage());
                                        }
                                    }, size, 0, ImageView.ScaleType.CENTER_INSIDE);
                                }
                            });
                        }

                        boolean foreground = false;
                        Activity activity = BaseActivity.getCurrentActivity();
                        // The group counts as on screen when a group conversation activity shows
                        // the same group id. In that case the unread counter is left alone.
                        if (activity != null && activity instanceof GroupConversationActivity) {
                            GroupConversationActivity conversationActivity = (GroupConversationActivity) activity;
                            if (msg.groupId == conversationActivity.groupId) {
                                foreground = true;
                                Logger.info("Conversation with group [" + conversationActivity.groupName + "] is in foreground.");
                            }
                        }

                        if (!foreground) {
                            friendData1.getGroupHeader(msg.groupId).incrementUnread();
                        }

                        refreshCurrentActivity();

                        // Unlike direct messages, attachments do not delay a read acknowledgement
                        // here. An on-screen group message is always acknowledged as READ.
                        ReadState state = ReadState.RECEIVED;
                        if (foreground) {
                            state = ReadState.READ;
                        }

                        try {
                            final ReadState readState = state;
                            MyApp.getExecutor().execute(() -> {
                                try {
                                    RestResponse response = null;
                                    RestClient restClient = RestClient.getInstance();
                                    String userKey = MyApp.getUserKey();
                                    List<Integer> messageIds = new ArrayList<>();
                                    messageIds.add(msg.serverId);
                                    if (readState == ReadState.RECEIVED) {
                                        response = restClient.acknowledgeGroupMessagesReceived(userKey, messageIds);
                                    } else if (readState == ReadState.READ) {
                                        response = restClient.acknowledgeGroupMessagesRead(userKey, messageIds);
                                    }

                                    if (response != null && response.getCode() == RestResponseCode.SUCCESS) {
                                        // After a SUCCESS response, the conversation is looked up
                                        // again by group id, so marking applies to the stored
                                        // group conversation.
                                        Conversation target = MyApp.getFriendData().getGroupConversation(conversation1.groupId);
                                        if (readState == ReadState.RECEIVED) {
                                            target.markDelivered(messageIds);
                                        } else if (readState == ReadState.READ) {
                                            target.markRead(messageIds);
                                        }

                                        Logger.info("Group Message [" + messageIds.get(0) + "] acknowledged [" + readState + "]");
                                    } else {
                                        Logger.fatal("Error acknowledging group message [" + messageIds.get(0) + "]: " + (response == null ? "unknown" : response.getCode()));
                                    }
                                } catch (Exception e) {
                                    Logger.trace("Error acknowledging group message");
                                }
                            });
                        } catch (Exception e) {
                            Logger.trace("Error creating executor thread");
                        }

                        int count = friendData1.getUnreadCount();
                        String title;
                        if (count > 1) {
                            title = String.format(getString(R.string.notification_new_msg_text_plural), count);
                        } else {
                            title = getString(R.string.notification_new_msg_text);
                        }
                        // The notification reads group name and message text when the group is
                        // still known, and falls back to the count title otherwise. Sender names
                        // are not shown.
                        MessageGroup group1 = friendData1.getGroup(msg.groupId);
                        String notification = title;
                        if (group1 != null) {
                            notification = group1.name + ": " + msg.text;
                        }

                        // Display system notification
                        showNotification(title, notification, PushType.NEW_MSG);
                    } catch (Exception e) {
                        Logger.trace("Error processing GCM message");
                    }
                });
            }
        } else {
            // Display system notification
            String title = getString(R.string.notification_new_msg_text);
            showNotification(title, title, PushType.NEW_MSG);
        }
    }

    // Topics subscribed to whenever the token changes.
    private static final String[] DEFAULT_TOPICS = {"global"};

    /**
     * Downloads a friend's key chain on the app executor. The download needs a username and token
     * (taken from the session or stored preferences), a target equal to the current user, a friend
     * other than the current user, and a confirmed friend entry. For example, target bob with
     * current user alice skips the download. If the executor rejects the task, the error is logged
     * instead of thrown.
     */
    public void updateFriendKeys(final String targetUsername, final String friend) {
        try {
            MyApp.getExecutor().execute(() -> {
                try {
                    String myUsername = getUsername();
                    String token = getToken();

                    if (myUsername != null && token != null) {
                        if (!myUsername.equals(friend) && targetUsername.equals(myUsername)) {
                            // Download friend keys if applicable
                            Friend friendObj = MyApp.getFriendData().getFriend(friend);
                            // A friend missing from friend data is skipped. This is why callers
                            // add a new friend before queuing this download.
                            if (friendObj == null) {
                                Logger.verboseFormat("%s is not a confirmed friend, skipping key download", friend);
                            } else {
                                KeyManager.getInstance().downloadFriendKeyChain(friendObj);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.trace("Error updating friend keys");
                }
            });
        } catch (Exception e) {
            Logger.fatal("Error creating executor thread.");
        }
    }

    /**
     * Removes a former friend's stored key chain on the executor, under the same user, token and
     * target checks as updateFriendKeys. It performs no friendship lookup, because both callers
     * have already removed the friend from friend data.
     */
    private void deleteFriendKeys(final String targetUsername, final String friend) {
        try {
            MyApp.getExecutor().execute(() -> {
                try {
                    String myUsername = getUsername();
                    String token = getToken();
                    if (myUsername != null && token != null && !myUsername.equals(friend) && targetUsername.equals(myUsername)) {
                        KeyManager.getInstance().deleteFriendKeyChain(friend);
                    }
                } catch (Exception e) {
                    Logger.trace("Error deleting friend keys");
                }
            });
        } catch (Exception e) {
            Logger.fatal("Error creating executor thread.");
        }
    }
}
