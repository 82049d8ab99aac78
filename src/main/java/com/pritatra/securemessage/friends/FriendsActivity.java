/*
 * Shows four lists built from the shared friend data: incoming requests, connections (friends plus
 * device contacts), groups and blocked users. refreshState rebuilds all four and is called again
 * after every background result. Long-running work lives in headless fragments added once in
 * onCreate, which report back through the listener interfaces this activity implements; most
 * callbacks hide the status and refresh. A secure chat follows a chain: an unsaved contact is
 * saved first, then the user's key version is checked, then the friend's key chain may be
 * downloaded before SecureConversationActivity starts. Invitations and unblocking run as inner
 * AsyncTasks.
 */
package com.pritatra.securemessage.friends;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.pritatra.securemessage.BaseActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.conversation.GroupConversationActivity;
import com.pritatra.securemessage.conversation.SecureConversationActivity;
import com.pritatra.securemessage.dialog.AddUsernameDialog;
import com.pritatra.securemessage.dialog.DeleteFriendDialog;
import com.pritatra.securemessage.dialog.EditFriendDialog;
import com.pritatra.securemessage.dialog.FriendRequestDialog;
import com.pritatra.securemessage.dialog.InvalidKeysDialog;
import com.pritatra.securemessage.dialog.LeaveGroupDialog;
import com.pritatra.securemessage.expandable.IdExpandableAdapter;
import com.pritatra.securemessage.fragments.BlacklistFragment;
import com.pritatra.securemessage.fragments.BlacklistFragment2;
import com.pritatra.securemessage.fragments.DeleteFriendFragment;
import com.pritatra.securemessage.fragments.FriendSaveFragment;
import com.pritatra.securemessage.fragments.KeyChainUpdateFragment;
import com.pritatra.securemessage.fragments.LeaveGroupFragment;
import com.pritatra.securemessage.fragments.RevokeInvitationFragment;
import com.pritatra.securemessage.fragments.SaveFriendFragment;
import com.pritatra.securemessage.fragments.UpdateGroupNameFragment;
import com.pritatra.securemessage.objects.ContactEmail;
import com.pritatra.securemessage.objects.ContactItem;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.objects.Invitation;
import com.pritatra.securemessage.objects.MessageGroup;
import com.pritatra.securemessage.objects.MessageGroupResponse;
import com.pritatra.securemessage.objects.PublicKeyChain;
import com.pritatra.securemessage.objects.Recipient;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the user's connections: friends and discovered contacts (chat, rename, delete, block,
 * invite, revoke an invitation), incoming friend requests, groups (chat, rename, leave) and
 * blocked users (unblock).
 */
public class FriendsActivity extends BaseActivity
        implements ConnectionAdapter.ConnectionActionListener,
            ConfirmedGroupAdapter.GroupActionListener,
            FriendSaveFragment.FriendSaveListener,
            SaveFriendFragment.SaveFriendListener,
            DeleteFriendFragment.FriendDeletedListener,
            BlacklistFragment.BlacklistListener,
            BlacklistFragment2.BlacklistListener,
            RevokeInvitationFragment.RevokeInvitationListener,
            LeaveGroupFragment.LeaveGroupListener,
            UpdateGroupNameFragment.UpdateGroupNameListener,
            KeyChainUpdateFragment.KeyChainListener {
    /**
     * Request code for the READ_CONTACTS prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CONTACTS = 1112;

    private ListView requestList;
    private ListView connectionList;
    private ListView groupList;
    private ListView blockedList;
    /**
     * Click positions in requestList and blockedList index straight into these two lists. Each
     * list must therefore be in the same order as the names its adapter was built from.
     */
    private List<Invitation> requests = new ArrayList<>();
    private List<Friend> blocked = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.friends_header);
        setContentView(R.layout.activity_friends);

        requestList = (ListView) findViewById(R.id.friends_request_list);
        connectionList = (ListView) findViewById(R.id.friends_connection_list);
        groupList = (ListView) findViewById(R.id.friends_group_list);
        blockedList = (ListView) findViewById(R.id.friends_blocked_list);

        FragmentManager fm = getSupportFragmentManager();
        // All five fragments are added in one transaction, so the presence of one tag means all of
        // them exist. This guard stops duplicates when the fragment manager restores them after
        // re-creation. Later lookups cast findFragmentByTag without a null check and rely on this.
        if (fm.findFragmentByTag(BlacklistFragment2.TAG) == null) {
            fm.beginTransaction()
                    .add(new BlacklistFragment2(), BlacklistFragment2.TAG)
                    .add(new RevokeInvitationFragment(), RevokeInvitationFragment.TAG)
                    .add(new UpdateGroupNameFragment(), UpdateGroupNameFragment.TAG)
                    .add(new KeyChainUpdateFragment(), KeyChainUpdateFragment.TAG)
                    .add(new FriendSaveFragment(), FriendSaveFragment.TAG)
                    .commit();
        }

        findViewById(R.id.friends_add_username).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AddUsernameDialog().show(getSupportFragmentManager(), AddUsernameDialog.TAG);
            }
        });
        findViewById(R.id.friends_discover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the permission already granted, contacts load at once; otherwise the system
                // prompt is shown and onRequestPermissionsResult continues the load.
                if (MyApp.hasContactsPermission()) {
                    loadContacts(true);
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS);
                }
            }
        });
        requestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog tag includes the key's hash, so dialogs for different requests get
                // distinct tags.
                String key = requests.get(position).invitationKey;
                FriendRequestDialog.newInstance(key).show(getSupportFragmentManager(),
                        FriendRequestDialog.PREFIX + "." + key.hashCode());
            }
        });
        blockedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps into blocked because blockedNames was built from it in the
                // same order.
                confirmUnblock(blocked.get(position));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The blacklist arrives later through onBlacklistLoaded, which refreshes a second time.
        // Until then the blocked list shows the previous data.
        refreshState();
        loadBlacklist();
    }

    /**
     * Rebuilds the lists from the current friend data; the lists may have been replaced by a sync,
     * or friends added or removed by an invitation or a push.
     */
    @Override
    public void refreshState() {
        super.refreshState();
        // When logged out the lists keep whatever adapters they already had.
        if (!MyApp.isLoggedIn()) {
            return;
        }
        // Must run before contactEntries and unmatchedContactEntries are read, or the connection
        // list would be built from stale entries.
        MyApp.getFriendData().rebuildContactLists();
        // This is the live list from the friend data, not a copy, so the next click handler reads
        // its current contents.
        requests = MyApp.getFriendData().friendList.requests;
        List<String> requestNames = new ArrayList<>();
        for (Invitation invitation : requests) {
            requestNames.add(Invitation.getKeyLabel(invitation.invitationKey));
        }
        requestList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, requestNames));

        // Copied so the unmatched entries are not appended to the shared list. Matched contacts
        // come first, then unmatched ones.
        List<Recipient> connections = new ArrayList<>(MyApp.getFriendData().contactEntries);
        connections.addAll(MyApp.getFriendData().unmatchedContactEntries);
        connectionList.setAdapter(new IdExpandableAdapter(new ConnectionAdapter(this, connections)));
        groupList.setAdapter(new IdExpandableAdapter(new ConfirmedGroupAdapter(this, MyApp.getFriendData().listGroups())));

        List<String> blockedNames = new ArrayList<>();
        // blocked is whatever onBlacklistLoaded last delivered, and is empty before the first load
        // completes.
        for (Friend friend : blocked) {
            blockedNames.add(friend.getDisplayName());
        }
        blockedList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, blockedNames));
    }

    private void loadBlacklist() {
        BlacklistFragment2 fragment = (BlacklistFragment2) getSupportFragmentManager().findFragmentByTag(BlacklistFragment2.TAG);
        // The running flag keeps a second load from starting, for example when onResume and
        // onBlacklistResult both call this close together. No load starts while logged out.
        if (fragment != null && !fragment.running && MyApp.isLoggedIn()) {
            fragment.blacklistTask = fragment.new LoadBlacklistTask();
            fragment.blacklistTask.execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked because a single permission is requested. An empty
        // result array, which happens when the prompt is interrupted, loads nothing.
        if (requestCode == REQUEST_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts(true);
        }
    }

    @Override
    public void onContactsLoaded() {
        refreshState();
    }

    // ---- connections ----

    @Override
    public void onChat(Recipient connection) {
        Friend friend = connection.friend;
        if (friend == null) {
            // A contact matched to a user is saved as a friend first; onFriendSaved goes on with the chat.
            ((FriendSaveFragment) getSupportFragmentManager().findFragmentByTag(FriendSaveFragment.TAG))
                    .saveFriend(connection.getUsername(), connection.getDisplayName(), true);
            return;
        }
        // Secure conversations need the user's current keys and the friend's current key chain.
        if (!MyApp.isKeyVersionCurrent()) {
            // Stops here; the warning includes the server's key version from the session.
            InvalidKeysDialog.newInstance(getString(R.string.no_keys_warning, MyApp.getSession().serverKeyVersion))
                    .show(getSupportFragmentManager(), InvalidKeysDialog.PREFIX);
            return;
        }
        PublicKeyChain keyChain = MyApp.getFriendKeys().getKeyChain(friend.username);
        // Downloads when no chain is cached or the friend's key version is newer than the cached
        // one. For example, keyVersion 3 against a latest of 2 fetches, while 2 against 2 uses the
        // cache.
        if (keyChain == null || friend.keyVersion > keyChain.getLatestVersion()) {
            KeyChainUpdateFragment fragment = (KeyChainUpdateFragment) getSupportFragmentManager()
                    .findFragmentByTag(KeyChainUpdateFragment.TAG);
            // Shows a progress dialog, and the result arrives in onKeyChainReady or
            // onKeyChainFailed. A tap while a download is already running is ignored by
            // fetchKeyChain.
            fragment.fetchKeyChain(friend.username, true);
        } else {
            onKeyChainReady(keyChain);
        }
    }

    @Override
    public void onKeyChainReady(PublicKeyChain keyChain) {
        // A chain with no keys means the friend has none to encrypt to, so the conversation is not
        // opened.
        if (!keyChain.keys.isEmpty()) {
            Intent intent = new Intent(this, SecureConversationActivity.class);
            intent.putExtra(SecureConversationActivity.USERNAME_EXTRA, keyChain.username);
            intent.putExtra(SecureConversationActivity.DISPLAY_NAME_EXTRA, MyApp.getFriendData().getDisplayName(keyChain.username));
            startActivity(intent);
        } else {
            MyApp.showStatusText(this, getString(R.string.no_friend_keys, keyChain.username));
        }
    }

    @Override
    public void onKeyChainFailed(String username) {
        MyApp.showStatusText(this, getString(R.string.download_keychain_error, username));
    }

    @Override
    public void onEdit(Recipient connection) {
        // Only saved friends can be renamed; a tap on a contact without a friend record does
        // nothing.
        if (connection.friend != null) {
            EditFriendDialog.newInstance(connection.friend).show(getSupportFragmentManager(), EditFriendDialog.TAG);
        }
    }

    @Override
    public void onDelete(Recipient connection) {
        // There are three cases: a saved friend gets a delete confirmation, an unsaved entry with
        // invitation info has that invitation revoked, and anything else is ignored.
        if (connection.friend != null) {
            DeleteFriendDialog.newInstance(connection.friend).show(getSupportFragmentManager(), DeleteFriendDialog.TAG);
        } else if (connection.hasInfo()) {
            RevokeInvitationFragment fragment = (RevokeInvitationFragment) getSupportFragmentManager()
                    .findFragmentByTag(RevokeInvitationFragment.TAG);
            // A tap while a revoke is already running is dropped without feedback.
            if (!fragment.revoking) {
                fragment.revokeTask = fragment.new RevokeInvitationTask(connection.info);
                fragment.revokeTask.execute();
            }
        }
    }

    /**
     * Invites a device contact: the user picks one of its e-mail addresses or phone numbers.
     */
    @Override
    public void onAdd(final Recipient connection) {
        // E-mails come before phone numbers, and the adapter shows them in this order, so the
        // index passed as which maps into this list.
        final List<ContactItem> items = new ArrayList<>();
        items.addAll(connection.contact.emails);
        items.addAll(connection.contact.phoneNumbers);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.friends_invite_title, connection.contact.displayName))
                .setAdapter(new InviteContactAdapter(this, items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new InviteTask(connection.contact.displayName, items.get(which)).execute();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /**
     * Registers the invitation with the server, then hands the link to the mail or text app.
     */
    final class InviteTask extends AsyncTask<Void, Void, RestResponse> {
        private final String displayName;
        private final ContactItem item;
        /**
         * Fixed when the task is created, so the key sent to the server and the key placed in the
         * link are the same value.
         */
        private final String key;

        InviteTask(String displayName, ContactItem item) {
            this.displayName = displayName;
            this.item = item;
            this.key = Invitation.createKey(item.getValue(), MyApp.getUsername());
        }

        @Override
        protected RestResponse doInBackground(Void... params) {
            // Exactly one of the e-mail and phone arguments carries the chosen value, and the
            // other is null.
            boolean email = item instanceof ContactEmail;
            return RestClient.getInstance().addInvitation(MyApp.getUserKey(), key,
                    email ? item.getValue() : null, email ? null : item.getValue(), null, displayName, MyApp.getUsername());
        }

        @Override
        protected void onPostExecute(RestResponse response) {
            // Any code other than SUCCESS shows the error toast and opens no send screen.
            if (response.getCode() != RestResponseCode.SUCCESS) {
                MyApp.showToastResource(R.string.friends_invite_error);
                return;
            }
            // The link is the web services host followed by "/?ik=" and the invitation key.
            String link = getString(R.string.web_services_host) + "/?ik=" + key;
            boolean email = item instanceof ContactEmail;
            // The mailto: or smsto: scheme opens a mail or text app addressed to the chosen value.
            // Texts take the message in the sms_body extra, and mail takes it in EXTRA_TEXT.
            Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse((email ? "mailto:" : "smsto:") + item.getValue()));
            send.putExtra(email ? Intent.EXTRA_TEXT : "sms_body", getString(R.string.friends_invite_text, link));
            startActivity(send);
            // Reloads friends so the pending invitation shows up in the connection list.
            loadFriends(true);
        }
    }

    @Override
    public void onFriendSaved(String username, String nickname, boolean pending, boolean accepted) {
        MyApp.hideStatus(this);
        refreshState();
        if (accepted) {
            // Continues a chat that onChat started for an unsaved contact. The new Recipient wraps
            // the now-saved friend, so onChat runs its key checks this time.
            onChat(new Recipient(MyApp.getFriendData().getFriend(username)));
        }
    }

    @Override
    public void onFriendSaved(boolean success) {
        // This overload comes from SaveFriendFragment and only refreshes the lists.
        MyApp.hideStatus(this);
        refreshState();
    }

    @Override
    public void onFriendDeleted(boolean result) {
        MyApp.hideStatus(this);
        refreshState();
    }

    @Override
    public void onBlacklistResult(boolean success, Friend friend) {
        MyApp.hideStatus(this);
        refreshState();
        // Blocking changes both the connection list and the blocked list, so the blacklist is
        // reloaded as well.
        loadBlacklist();
    }

    @Override
    public void onRevoked(boolean success) {
        MyApp.hideStatus(this);
        refreshState();
    }

    // ---- blocked users ----

    @Override
    public void onBlacklistLoaded(boolean result, List<Friend> blockedFriends) {
        // On failure or a null list, the blocked users already shown are kept.
        if (result && blockedFriends != null) {
            blocked = blockedFriends;
            refreshState();
        }
    }

    private void confirmUnblock(final Friend friend) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.friends_unblock_msg, friend.getDisplayName()))
                .setPositiveButton(R.string.friends_unblock, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new UnblockTask(friend).execute();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    final class UnblockTask extends AsyncTask<Void, Void, RestResponse> {
        private final Friend friend;

        UnblockTask(Friend friend) {
            this.friend = friend;
        }

        @Override
        protected RestResponse doInBackground(Void... params) {
            return RestClient.getInstance().removeFromBlacklist(MyApp.getUserKey(), friend.username);
        }

        @Override
        protected void onPostExecute(RestResponse response) {
            if (response.getCode() == RestResponseCode.SUCCESS) {
                // Drops the username from the local blacklist; the reload then delivers the new
                // list through onBlacklistLoaded.
                MyApp.getFriendData().friendList.blacklist.remove(friend.username);
                loadBlacklist();
            } else {
                // On failure the local blacklist is unchanged and nothing is reloaded.
                MyApp.showToastText(getString(R.string.friends_unblock_error, friend.getDisplayName()));
            }
        }
    }

    // ---- groups ----

    @Override
    public void onChat(MessageGroup group) {
        Intent intent = new Intent(this, GroupConversationActivity.class);
        intent.putExtra(GroupConversationActivity.GROUP_ID_EXTRA, group.id);
        intent.putExtra(GroupConversationActivity.GROUP_NAME_EXTRA, group.name);
        startActivity(intent);
    }

    @Override
    public void onEdit(final MessageGroup group) {
        final EditText nameInput = new EditText(this);
        nameInput.setText(group.name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.friends_rename_group)
                .setView(nameInput)
                .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name of only spaces counts as empty. In that case the
                        // dialog still closes and only a toast is shown.
                        String name = nameInput.getText().toString().trim();
                        UpdateGroupNameFragment fragment = (UpdateGroupNameFragment) getSupportFragmentManager()
                                .findFragmentByTag(UpdateGroupNameFragment.TAG);
                        if (name.isEmpty()) {
                            MyApp.showToastResource(R.string.no_group_name);
                        } else if (!fragment.updating) {
                            fragment.updateTask = fragment.new UpdateGroupNameTask(group.id, name);
                            fragment.updateTask.execute();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    @Override
    public void onDelete(MessageGroup group) {
        // Leaving is confirmed in the dialog, and the outcome arrives in onGroupLeft.
        LeaveGroupDialog.newInstance(group.id).show(getSupportFragmentManager(), LeaveGroupDialog.PREFIX);
    }

    @Override
    public void onGroupNameUpdated(MessageGroupResponse response) {
        MyApp.hideStatus(this);
        // A null response means the rename failed. The lists refresh either way.
        if (response == null) {
            MyApp.showToastResource(R.string.friends_rename_group_error);
        }
        refreshState();
    }

    @Override
    public void onGroupLeft(boolean success) {
        MyApp.hideStatus(this);
        // The lists refresh whether or not leaving succeeded, so they match the current friend
        // data.
        if (!success) {
            MyApp.showToastResource(R.string.leave_group_error);
        }
        refreshState();
    }
}
