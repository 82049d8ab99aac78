package com.pritatra.securemessage.messages;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.pritatra.securemessage.BaseActivity;
import com.pritatra.securemessage.LoginActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.badge.BadgeDrawable;
import com.pritatra.securemessage.conversation.ConversationActivity;
import com.pritatra.securemessage.conversation.GroupConversationActivity;
import com.pritatra.securemessage.conversation.SecureConversationActivity;
import com.pritatra.securemessage.dialog.DeleteConversationDialog;
import com.pritatra.securemessage.dialog.DestroyConversationDialog;
import com.pritatra.securemessage.dialog.DestroyGroupConversationDialog;
import com.pritatra.securemessage.dialog.InvalidKeysDialog;
import com.pritatra.securemessage.fragments.AcceptInvitationFragment;
import com.pritatra.securemessage.fragments.DeleteConversationFragment;
import com.pritatra.securemessage.fragments.DestroyConversationFragment;
import com.pritatra.securemessage.fragments.DestroyGroupConversationFragment;
import com.pritatra.securemessage.fragments.KeyChainUpdateFragment;
import com.pritatra.securemessage.fragments.RejectInvitationFragment;
import com.pritatra.securemessage.friends.FriendsActivity;
import com.pritatra.securemessage.info.AboutActivity;
import com.pritatra.securemessage.info.HelpActivity;
import com.pritatra.securemessage.keymgmt.KeyManagementActivity;
import com.pritatra.securemessage.objects.AccountKeyChain;
import com.pritatra.securemessage.objects.AccountSettings;
import com.pritatra.securemessage.objects.ConversationHeader;
import com.pritatra.securemessage.objects.Friend;
import com.pritatra.securemessage.objects.Invitation;
import com.pritatra.securemessage.objects.PublicKeyChain;
import com.pritatra.securemessage.objects.PushType;
import com.pritatra.securemessage.settings.UserSettingsActivity;
import com.pritatra.securemessage.stats.StatsReporterService;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.Logger;

import java.util.List;
import java.util.Locale;

/**
 * Shows a list of past {@link ConversationHeader}.
 *
 * The user may select a message to open the conversation, or create a new conversation to open it.
 * The main menu contains links or options for editing account & application settings, managing
 * connections, viewing help/about, and logging out.
 */
public class MessagesActivity extends BaseActivity implements DeleteConversationFragment.ConversationDeletedListener,
																															DestroyConversationFragment.DestroyConversationListener,
																															DestroyGroupConversationFragment.DestroyGroupConversationListener,
																															KeyChainUpdateFragment.KeyChainListener {
	public static final String activityName = MessagesActivity.class.getName();
	/**
	 * Shared by every instance of this activity and kept across recreation because it is static.
	 * It is set from a link in handleIntent or from the saved pending login. It is cleared after a
	 * successful accept or reject, a self-invitation, an existing connection, a confirm or deny
	 * error, or when onCreate starts over.
	 */
	private static String pendingInviteKey = null;

	private ListView messageList;
	private TextView emptyMessageView;
	private TextView loggedInAsView;
	private TextView invalidKeysBanner;


	private AlertDialog showInvitationDialog(final String username, final String signature) {
		if (username == null || signature == null) {
			Logger.verboseFormat("Null argument: username[%s], signature[%s]", username, signature);
			return null;
		}

		// get user approval for this invitation, return dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle(String.format(MyApp.getContext().getString(R.string.confirm_invitation), signature));
		builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The dialog can stay open after the key was cleared by another path; with no
					// key there is nothing to accept, so the click does nothing.
					if (pendingInviteKey == null) {
						return;
					}
					// A user may not add themselves. The key is dropped so the same dialog is not
					// offered again.
					if (username.equals(MyApp.getUsername())) {
						MyApp.showStatus(MessagesActivity.this, R.string.friend_not_allowed);
						pendingInviteKey = null;
						return;
					}

					Friend existingFriend = MyApp.getFriendData().getFriend(username);
					if (existingFriend == null) {
						MyApp.showToastResource(R.string.adding_invitation_friend);
						FragmentManager fm = getSupportFragmentManager();

						AcceptInvitationFragment fragment = (AcceptInvitationFragment) fm.findFragmentByTag(AcceptInvitationFragment.TAG);
						// Looking the fragment up by tag first means repeated confirms reuse one
						// fragment instead of adding duplicates.
						if (fragment == null) {
							fragment = new AcceptInvitationFragment();
							fm.beginTransaction().add(fragment, AcceptInvitationFragment.TAG).commit();
						}
						// The key is not cleared here. It stays pending until onInvitationAccepted
						// reports success, so a failed accept can be offered again.
						fragment.acceptInvitation(pendingInviteKey);

					} else {
						// Already a friend: the invitation has no further use, so it is discarded.
						MyApp.showToastResource(R.string.invitation_already_connected);
						pendingInviteKey = null;
					}
				} catch(Exception e) {
					Logger.trace("Invitation confirm onClick error");
					// Any failure drops the key so a broken invitation does not keep reappearing.
					pendingInviteKey = null;
				}
			}
		});
		builder.setPositiveButton(R.string.deny, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					MyApp.showToastResource(R.string.rejecting_invitation);
					// The key is cleared only when onInvitationRejected reports success, not when
					// the reject request is sent.
					if (pendingInviteKey != null) {
						FragmentManager fm = getSupportFragmentManager();

						RejectInvitationFragment fragment = (RejectInvitationFragment) fm.findFragmentByTag(RejectInvitationFragment.TAG);
						if (fragment == null) {
							fragment = new RejectInvitationFragment();
							fm.beginTransaction().add(fragment, RejectInvitationFragment.TAG).commit();
						}
						fragment.rejectInvitation(pendingInviteKey);
					}
				} catch (Exception e) {
					Logger.trace("Invitation deny onClick error");
					pendingInviteKey = null;
				}
			}
		});
		// Leaving the key set means the dialog is offered again the next time handleInvitation
		// runs.
		builder.setNeutralButton(R.string.not_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// just let the dialog close
			}
		});

		return builder.show();
	}

	/**
	 * Checks the body of a new Intent to see if it contains an invitation key or a pending login
	 * name.
	 *
	 * Required as a separate method because intents are handled from both onCreate and onNewIntent.
	 */
	private static void handleIntent(Intent intent) {
		// With a data URI, only an invitation key is looked for. Without one, only the login name
		// extra is read.
		Uri data = intent.getData();
		if (data != null) {
			// check for invitation key in query string
			final String query = data.getQueryParameter("ik");
			if (query != null) {
				pendingInviteKey = query;
				return;
			}

			// check for invitation key in the first URI path segment
			final List<String> pathSegments = data.getPathSegments();
			// A URI with no path segments and no ik parameter leaves any earlier pending key
			// unchanged.
			if (pathSegments.size() <= 0) {
				return;
			}

			final String key = pathSegments.get(0);
			if (key != null) {
				try {
					pendingInviteKey = key;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			final String loginName = intent.getStringExtra(LoginActivity.EXTRA_LOGIN_NAME);
			if (loginName != null) {
				// This only records the value. startLogin later passes it to the login screen when
				// no user is signed in.
				MyApp.setPendingLoginName(loginName);
			}
		}
	}

	/**
	 * Opens a new {@link ConversationActivity}, {@link SecureConversationActivity} or
	 * {@link GroupConversationActivity} based on the selected conversation.
	 */
	private void openConversation(ConversationHeader header) {
		try {
			// Group and 1:1 conversations use different extras and activities; the header flags
			// choose which one opens.
			if (header.isGroup()) {
				// if the group conversation we're opening is a secure out-of-band group
				if (header.isContact()) {
					// This is caught below and only logged, so selecting such a header opens
					// nothing.
					throw new UnsupportedOperationException("Secure group convos not supported");
				} else {
					// regular (on-server) group
					Intent intent = new Intent(this, GroupConversationActivity.class);
					intent.putExtra(GroupConversationActivity.GROUP_ID_EXTRA, header.groupId);
					intent.putExtra(GroupConversationActivity.GROUP_NAME_EXTRA, header.groupName);
					startActivity(intent);
				}
			} else {
				// 1:1 conversation
				if (header.isContact()) {
					// the user's own keys must be current before a secure conversation can be opened
					if (!MyApp.isKeyVersionCurrent()) {
						// tell the user whether they have no keys at all or only outdated ones
						final AccountKeyChain accountKeys = MyApp.getAccountKeys();
						final int currentVersion = MyApp.getSession().serverKeyVersion;
						// The dialog text depends on whether the account has no keys at all or
						// only older ones. Both include the required session key version.
						if (accountKeys.keys.isEmpty()) {
							showErrorDialog(getString(R.string.no_keys_warning, currentVersion));
						} else {
							showErrorDialog(getString(R.string.revoked_key_warning, currentVersion));
						}
						return;
					}

					final Friend toFriend = MyApp.getFriendData().getFriend(header.username);
					final PublicKeyChain friendKeyChain = MyApp.getFriendKeys().getKeyChain(header.username);
					// Fetch a fresh chain when none is cached or the friend reports a newer
					// version. Example: friend keyVersion 3, cached latest 2 means a fetch. The
					// conversation then opens from onKeyChainReady, not here.
					if (friendKeyChain == null ||
						 (toFriend.keyVersion > friendKeyChain.getLatestVersion())) {

						// key chain does not exist, or is an earlier version; get new key chain
						FragmentManager fm = getSupportFragmentManager();

						KeyChainUpdateFragment fragment = (KeyChainUpdateFragment) fm.findFragmentByTag(KeyChainUpdateFragment.TAG);
						if (fragment == null) {
							fragment = new KeyChainUpdateFragment();
							fm.beginTransaction().add(fragment, KeyChainUpdateFragment.TAG).commit();
						}
						fragment.fetchKeyChain(header.username, true);
					} else {
						Intent intent = new Intent(this, SecureConversationActivity.class);
						intent.putExtra(SecureConversationActivity.USERNAME_EXTRA, header.username);
						intent.putExtra(SecureConversationActivity.DISPLAY_NAME_EXTRA, header.getDisplayName());
						startActivity(intent);
					}
				} else {
					Intent intent = new Intent(this, ConversationActivity.class);
					intent.putExtra(ConversationActivity.USERNAME_EXTRA, header.username);
					intent.putExtra(ConversationActivity.DISPLAY_NAME_EXTRA, header.getDisplayName());
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			// Every failure while opening is swallowed here, so a bad header leaves the user on
			// this list.
			Logger.trace("onMessageClick error");
		}
	}

	/**
	 * Allows the user to display the UI in another language, including right-to-left layouts
	 * (e.g. Arabic), and restarts this activity.
	 *
	 * @param lang The language acronym e.g. "en".
	 */
	private void setLanguage(String lang) {
		Locale locale;
		// Chinese variants need region-specific constants. new Locale("zh_CN") would treat the
		// whole string as a language code and match neither.
		if (lang.equals("zh_CN")) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if (lang.equals("zh_TW")) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else {
			locale = new Locale(lang);
		}

		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = locale;
		// setLayoutDirection exists only from API 17, hence the greater-than-16 check. It flips
		// layouts for right-to-left languages such as Arabic.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			conf.setLayoutDirection(conf.locale);
		}
		res.updateConfiguration(conf, dm);
		Intent intent = new Intent(this, MessagesActivity.class);
		// The activity is relaunched so its views are inflated again with the updated
		// configuration. Otherwise existing text keeps the old language.
		finish();
		startActivity(intent);
	}

	/**
	 * Shows the {@link LoginActivity} via an Intent.
	 */
	private void startLogin(String pendingUsername) {
		Intent intent = new Intent(this, LoginActivity.class);
		if (pendingUsername != null) {
			intent.putExtra(LoginActivity.EXTRA_LOGIN_NAME, pendingUsername);
		}
		// Request code 30 is the login case handled in onActivityResult, which then loads the
		// account.
		startActivityForResult(intent, 30);
		clearFinishPending();
	}

	/**
	 * Shows the given message in an invalid keys dialog.
	 *
	 * @param message The message identifying the incomplete state that will be displayed in the dialog.
	 */
	private void showErrorDialog(final String message) {
		// The fragment manager shows the dialog, so it is tied to this activity's fragments.
		InvalidKeysDialog.newInstance(message).show(getSupportFragmentManager(), InvalidKeysDialog.PREFIX);
	}

	/**
	 * Checks a static flag in the class to see if an invitation has been received but not yet
	 * handled by the UI.
	 *
	 * @return {@code true} when there is a pending invitation to act on.
	 */
	public static boolean hasPendingInvite() {
		// Lets other screens know that an invitation from a link or a saved login is still
		// waiting.
		return pendingInviteKey != null;
	}

	/**
	 * Loads the current user's account if present, otherwise shows the login screen.
	 */
	private void checkAccountAndLoad() {
		// Notifications are cleared and the state refreshed only for a signed-in user. Otherwise
		// the login screen opens with any saved pending name.
		if (MyApp.getUsername() != null) {
			cancelNotifications();
			refreshState();
			// Invitations are checked here only while friend data is not yet synced. Once synced,
			// onConversationsLoaded handles them.
			if (!MyApp.getFriendData().isSynced()) {
				handleInvitation();
			}
			StatsReporterService.requestStatsTransfer(MyApp.getContext());
		} else {
			Logger.error("No username, going to login screen...");
			startLogin(MyApp.getPendingLoginName());
		}
	}

	/**
	 * Shows a message to the user to inform them of the permission(s) they need to grant to use the
	 * app; the user must press Ok in the dialog to close the app.
	 */
	private void showPermissionsFatalDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.permissions_fatal);
		// The dialog cannot be dismissed by back or an outside touch. The user's only way out is
		// OK, which ends the app.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishAffinity();
				// finishAffinity closes this task's activities, and the exit then stops the
				// process.
				System.exit(0);
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * If pendingInviteKey is non-null, the user has been referred via link or we have a previously
	 * saved valid but unaccepted invitation; shows a confirmation dialog to the user.
	 */
	private void handleInvitation() {
		// The assignment inside the condition runs only when no key is pending: the saved pending
		// login is loaded as the key. If that is not a valid key, both the key and the saved login
		// are cleared in the else branch.
		if (pendingInviteKey != null || Invitation.isValidKey(pendingInviteKey = MyApp.getPendingInvitationKey())) {

			// the user is logged in and was already or is now referred from an invitation
			if (pendingInviteKey != null) {
				final String invitationUsername = Invitation.getKeyUsername(pendingInviteKey);
				final String invitationSignature = Invitation.getKeyLabel(pendingInviteKey);
				// A key whose user or label cannot be read shows no dialog but stays pending.
				if (invitationUsername == null || invitationSignature == null) {
					return;
				}

				// The returned dialog is not kept; the buttons act on the static key rather than
				// on these arguments.
				showInvitationDialog(invitationUsername, invitationSignature);
			}
		} else {
			pendingInviteKey = null;
			MyApp.setPendingInvitationKey(null);
		}
	}

	/**
	 * Shows the login screen if we are not logged in; otherwise updates the UI to the current
	 * friend, conversation and keychain state.
	 */
	private void refreshLoginViews() {
		// A session that is no longer logged in goes back to the login screen without requesting a
		// result code.
		if (!MyApp.isLoggedIn()) {
			startLogin(null);
		} else {
			// "Logged in as [...]"
			loggedInAsView.setText(getString(R.string.logged_in_as, MyApp.getUsername()));

			// messageList: friends and/or messages
			boolean noKeys = MyApp.getFriendData().headers.headers.isEmpty();
			boolean noFriends = MyApp.getFriendData().friendList.friends.isEmpty();

			// showing/hiding list and empty view depending on loading state, friends and msg count
			if (MyApp.getFriendData().isInitialized()) {
				// All empty means invite the user to add a friend. Friends but no conversations
				// means invite them to write a message. While still loading, both the list and the
				// empty view are hidden.
				if (noFriends && noKeys) {
					// if the conversation list is totally empty hide it
					messageList.setVisibility(View.GONE);
					// and show an invitation instead
					emptyMessageView.setText(R.string.messages_new_friend);
					emptyMessageView.setVisibility(View.VISIBLE);
				} else if (noKeys) {
					// if there are friends but no messages hide the list and show msg invitation
					messageList.setVisibility(View.GONE);
					emptyMessageView.setText(R.string.messages_new_msg);
					emptyMessageView.setVisibility(View.VISIBLE);
				} else {
					messageList.setVisibility(View.VISIBLE);
					emptyMessageView.setVisibility(View.GONE);
				}
			} else {
				messageList.setVisibility(View.GONE);
				emptyMessageView.setVisibility(View.GONE);
			}

			// alerting user that their keychain is missing or outdated
			AccountKeyChain accountKeys = MyApp.getAccountKeys();
			int appKeyVersion = MyApp.getSession().serverKeyVersion;
			// The banner is left as it was until friend data has loaded, so it does not flash
			// during startup.
			if (MyApp.getFriendData().isInitialized()) {
				if (accountKeys == null || accountKeys.keys.isEmpty()) {
					invalidKeysBanner.setVisibility(View.VISIBLE);
					invalidKeysBanner.setText(R.string.no_keys_banner);
				} else {
					int accountVersion = accountKeys.getLatestVersion();
					// The account must have a key at least as new as the session's version.
					// Example: latest 2 against session 3 shows the expired banner; 3 against 3
					// hides it.
					if (accountVersion >= appKeyVersion) {
						invalidKeysBanner.setVisibility(View.GONE);
						invalidKeysBanner.setText(null);
					} else {
						invalidKeysBanner.setVisibility(View.VISIBLE);
						invalidKeysBanner.setText(R.string.expired_keys_banner);
					}
				}
			}
		}
	}

	/**
	 * Cancels all active message/conversation deletion notifications, used by {@link MessagesActivity}
	 * because it's safe to assume they have been acknowledged.
	 */
	private void cancelNotifications() {
		// we can safely assume that as MessagesActivity is the main UI, any needed notifications
		// have been ACK'd by reaching this activity
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are posted with the push type code as their ID, so cancelling by code
		// removes them.
		manager.cancel(PushType.NEW_MSG.code);
		manager.cancel(PushType.CONVERSATION_DELETED.code);
	}

	/**
	 * If the passed {@link PublicKeyChain} is non-null and has at least one key, starts a new
	 * activity for a secure (out-of-band) conversation; alerts the user otherwise.
	 */
	@Override
	public void onKeyChainReady(PublicKeyChain keyChain) {
		// A chain with no keys cannot start a secure conversation, so the user is told instead.
		if (keyChain != null && !keyChain.keys.isEmpty()) {
			Intent intent = new Intent(this, SecureConversationActivity.class);
			intent.putExtra(SecureConversationActivity.USERNAME_EXTRA, keyChain.username);
			intent.putExtra(SecureConversationActivity.DISPLAY_NAME_EXTRA, MyApp.getFriendData().getDisplayName(keyChain.username));
			startActivity(intent);
		} else {
			MyApp.showStatusText(this, getString(R.string.no_friend_keys, keyChain.username));
		}
	}

	/**
	 * Alerts the user that the friend's key chain could not be downloaded.
	 *
	 * @param username The affected friend's username.
	 */
	@Override
	public void onKeyChainFailed(String username) {
		MyApp.showStatusText(this, getString(R.string.download_keychain_error, username));
	}

	/**
	 * Updates the app's friend data to reflect the destroyed conversation and reloads the page.
	 */
	@Override
	public void onConversationDestroyed(String username, boolean secure, boolean success) {
		if (success) {
			if (secure) {
				MyApp.getFriendData().deleteSecureConversation(username);
			} else {
				MyApp.getFriendData().deleteConversation(username);
			}
			refreshState();
		} else {
			MyApp.showToastResource(R.string.conversation_destroy_error);
		}
		// The progress status is hidden on both success and failure.
		MyApp.hideStatus(this);
	}

	/**
	 * {@inheritDoc}
	 *
	 * Pending invitations are handled once the account settings have been initialized.
	 */
	@Override
	public void onConversationsLoaded(boolean friendsUpdated) {
		super.onConversationsLoaded(friendsUpdated);

		if (friendsUpdated) {
			final AccountSettings settings = MyApp.getSession().settings;
			// Invitations wait until both settings flags are initialized. Until then only the
			// conversation data refresh runs.
			if (settings.discoverabilityInitialized && settings.settingsInitialized) {
				handleInvitation();
			}
		}
	}

	/**
	 * Reloads the page after a group conversation was destroyed, or reports the failure.
	 */
	@Override
	public void onGroupConversationDestroyed(boolean success) {
		if (success) {
			refreshState();
		} else {
			MyApp.showToastResource(R.string.conversation_destroy_error);
		}
		MyApp.hideStatus(this);
	}

	/**
	 * Reloads the page to reflect the deleted conversation, or reports the failure.
	 */
	@Override
	public void onConversationDeleted(boolean success) {
		if (success) {
			refreshState();
		} else {
			MyApp.showToastResource(R.string.conversation_delete_error);
		}
		MyApp.hideStatus(this);
	}

	/**
	 * Returns the messages adapter for this activity's owned list view.
	 */
	public MessageListAdapter getMessagesAdapter() {
		return (MessageListAdapter) messageList.getAdapter();
	}

	/**
	 * {@inheritDoc}
	 *
	 * Clears the pending invitation once it has been accepted.
	 */
	@Override
	public void onInvitationAccepted(boolean success) {
		super.onInvitationAccepted(success);
		if (success) {
			// Failed accepts keep the key so the user can try again.
			pendingInviteKey = null;
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Clears the pending invitation once it has been rejected.
	 */
	@Override
	public void onInvitationRejected(boolean success) {
		super.onInvitationRejected(success);
		if (success) {
			pendingInviteKey = null;
		}
	}

	/**
	 * {@inheritDoc} Nothing to do here.
	 */
	@Override
	public void onContactsLoaded() {}

	/**
	 * Refreshes view elements such as the "Logged in as..." header, the menu and the list.
	 */
	@Override
	public void refreshState() {
		super.refreshState();
		refreshLoginViews();
		invalidateOptionsMenu();
		// The adapter is set in onCreate; refreshState relies on it existing.
		getMessagesAdapter().notifyDataSetChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reloadFriendsIfReady() {
		super.reloadFriendsIfReady();
	}

	/**
	 * Hides all of the login information views during app logout or when transitioning to the
	 * {@link LoginActivity} by clearing text and hiding views.
	 */
	@Override
	public void requestFinish() {
		// The views are cleared before login so the previous account's name and list are not
		// visible behind it.
		loggedInAsView.setText("");
		messageList.setVisibility(View.GONE);
		emptyMessageView.setVisibility(View.GONE);
		invalidKeysBanner.setVisibility(View.GONE);
		startLogin(null);
	}

	/**
	 * Loads the account after login; starts a conversation activity for a newly selected
	 * conversation or group.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Canceled results, including backing out of login or the new message screens, are logged
		// and ignored.
		if (resultCode != RESULT_OK) {
			Logger.fatal("Invalid activity result code [" + resultCode + "] for request [" + requestCode + "]");
			return;
		}

		switch (requestCode) {
			case 30:
				// login
				loadAccount();
				break;
			case 31:
				// request result of selection from NewMessageActivity
				final boolean isSecureConversation = intent.getBooleanExtra(NewMessageActivity.SECURE_EXTRA, false);
				final Class<?> conversationClass = isSecureConversation ? SecureConversationActivity.class : ConversationActivity.class;

				final Intent newConversationIntent = new Intent(this, conversationClass);
				newConversationIntent.putExtra(ConversationActivity.USERNAME_EXTRA, intent.getStringExtra(NewMessageActivity.SELECTED_USERNAME_EXTRA));
				newConversationIntent.putExtra(ConversationActivity.DISPLAY_NAME_EXTRA, intent.getStringExtra(NewMessageActivity.SELECTED_DISPLAY_NAME_EXTRA));
				startActivity(newConversationIntent);
				break;
			case 32:
				// the returned intent should have an ID and a name for the new group
				final int groupConversationId = intent.getIntExtra(NewMessageGroupActivity.NEW_GROUP_ID_EXTRA, 0);
				final String groupConversationName = intent.getStringExtra(NewMessageGroupActivity.NEW_GROUP_NAME_EXTRA);
				if (groupConversationId > 0 && groupConversationName != null) {
					Intent newGroupConversationIntent = new Intent(this, GroupConversationActivity.class);
					newGroupConversationIntent.putExtra(GroupConversationActivity.GROUP_ID_EXTRA, groupConversationId);
					newGroupConversationIntent.putExtra(GroupConversationActivity.GROUP_NAME_EXTRA, groupConversationName);
					startActivity(newGroupConversationIntent);
				} else {
					Logger.fatal("Invalid group ID/name returned from " + NewMessageGroupActivity.CLASS_NAME);
				}
				break;
			default:
				Logger.error("Unknown request code from activity result [" + requestCode + "]");
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Context menu: deleting conversations and opening conversations on click.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The position is the index into the adapter at the time the context menu was opened.
		final ConversationHeader header = (ConversationHeader) getMessagesAdapter().getItem(info.position);

		switch (item.getItemId()) {
			case R.id.messages_item_convo_menu:
				// open conversation
				openConversation(header);
				return true;
			case R.id.messages_item_delete_menu:
				// delete conversation
				DeleteConversationDialog.newInstance(header).show(getSupportFragmentManager(), DeleteConversationDialog.TAG);
				return true;
			case R.id.messages_item_destroy_menu:
				// destroy conversation; which dialog to show depends on whether this is a user-to-user or group conversation
				if (header.isGroup()) {
					DestroyGroupConversationDialog.newInstance(header.groupId, header.groupName).show(getSupportFragmentManager(), DestroyGroupConversationDialog.PREFIX);
				} else {
					DestroyConversationDialog.newInstance(header).show(getSupportFragmentManager(), DestroyConversationDialog.TAG);
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Initializes the views by finding them in the layout, creates the list adapter and registers
	 * the notification channel on Android 8.0+.
	 * Extracts the pending invitation key from the app's current intent using {@link #handleIntent(Intent)}.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.messages_header);

		// the following is required to register the notification channel to Android 8 Oreo
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.channel_name);
			String description = getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel("SRMSNGR", name, importance);
			channel.setDescription(description);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}

		try {
			// When launched with this flag the intent only brings the existing task forward, so
			// this instance closes at once instead of building a second list.
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
				finish();
				return;
			}

			setTitle(R.string.messages_header);
			// The result is not used; the call only makes sure the app tracker exists.
			MyApp.getTracker(MyApp.TrackerType.APP_TRACKER);

			setContentView(R.layout.activity_messages);

			messageList = (ListView) findViewById(R.id.message_list);
			emptyMessageView = (TextView) findViewById(R.id.message_list_empty);
			loggedInAsView = (TextView) findViewById(R.id.messages_logged_in_as);
			invalidKeysBanner = (TextView) findViewById(R.id.invalid_keys_banner);

			// setting the list adapter, click listener
			messageList.setAdapter(new MessageListAdapter(this));
			messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final ConversationHeader header = (ConversationHeader) getMessagesAdapter().getItem(position);
					openConversation(header);
				}
			});
			invalidKeysBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(MessagesActivity.this, KeyManagementActivity.class);
					startActivity(intent);
				}
			});
			// Long press on a row opens the menu built in onCreateContextMenu.
			registerForContextMenu(messageList);

			// if the empty list banner is shown, that means the user has no friends and/or no
			// conversations, and should be sent to either FriendsActivity or NewMessageActivity,
			// depending on whether they have friends
			emptyMessageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// An empty friends list sends the user to add friends. Otherwise the new
						// message picker opens with request code 31.
						if (MyApp.getFriendData().friendList.friends.isEmpty()) {
							// if the user hasn't any contacts ask them to add one
							Intent intent = new Intent(MessagesActivity.this, FriendsActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(MessagesActivity.this, NewMessageActivity.class);
							startActivityForResult(intent, 31);
						}
					} catch (Exception e) {
						Logger.trace("onEmtpyListClick error");
					}
				}
			});

			getActionBar().show();
			// Clearing first makes sure only this launch's intent can supply a key.
			pendingInviteKey = null;
			handleIntent(getIntent());
		} catch (Exception e) {
			Logger.trace("Unexpected error starting MessagesActivity");
			// Any setup failure sends the user to the login screen instead of leaving a half-built
			// list.
			requestFinish();
		}
	}

	/**
	 * {@inheritDoc} Calls {@link BaseActivity#onCreateContextMenu(ContextMenu, View, ContextMenu.ContextMenuInfo)}
	 * and inflates {@link R.menu#messages_item_menu} (the app's {@link ConversationHeader} specific
	 * context menu).
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.messages_item_menu, menu);
	}

	/**
	 * {@inheritDoc} Calls {@link BaseActivity#onCreateOptionsMenu(Menu)} and inflates {@link
	 * R.menu#messages_menu}, taking care to customize the badge count for the {@code Manage Contacts}
	 * item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.messages_menu, menu);

		// Here is where we customize the badge count for the "Manage Contacts" item
		MenuItem manageFriendsItem = menu.findItem(R.id.action_friends);

		boolean drawableUpdated = false;
		// The badge can only be layered onto a LayerDrawable icon. Any other icon is left unbadged
		// and logged.
		if (manageFriendsItem.getIcon() instanceof LayerDrawable) {
			LayerDrawable icon = (LayerDrawable) manageFriendsItem.getIcon();
			Drawable layersDrawableItem = icon.findDrawableByLayerId(R.id.manage_friends_badge);

			BadgeDrawable badge;
			if (layersDrawableItem != null && layersDrawableItem instanceof BadgeDrawable) {
				// Reuse drawable if possible
				badge = (BadgeDrawable) layersDrawableItem;
			} else {
				// Create, configure and add a new BadgeDrawable
				badge = new BadgeDrawable(this);
			}

			int contactRequests = MyApp.getFriendData().getSentRequestCount();
			badge.text = Integer.toString(contactRequests);
			// A count of 0 hides the badge; 3 shows "3".
			badge.visible = contactRequests > 0;
			badge.invalidateSelf();

			// use mutate() to avoid shared-state mutation as described in docs for mutate()
			icon.mutate();
			icon.setDrawableByLayerId(R.id.manage_friends_badge, badge);
			drawableUpdated = true;
		}

		if (!drawableUpdated) {
			Logger.fatal("Manage friends icon not a LayerDrawable, skipping badge");
		}

		MenuItem newMessageSecureItem = menu.findItem(R.id.action_new_msg_secure);
		MenuItem newMessageGroupItem = menu.findItem(R.id.action_new_msg_group);
		newMessageSecureItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// get best data available for # friends
				MyApp.getFriendData().reload();

				if (MyApp.getFriendData().friendList.friends.isEmpty()) {
					// if the user hasn't any contacts ask them to add one
					Intent intent = new Intent(MessagesActivity.this, FriendsActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MessagesActivity.this, NewMessageActivity.class);
					intent.putExtra(NewMessageActivity.SECURE_EXTRA, true);
					startActivityForResult(intent, 31);
				}
				return true;
			}
		});
		newMessageGroupItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				if (MyApp.getFriendData().friendList.friends.isEmpty()) {
					Intent intent = new Intent(MessagesActivity.this, FriendsActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MessagesActivity.this, NewMessageGroupActivity.class);
					startActivityForResult(intent, 32);
				}
				return true;
			}
		});

		// Returning true makes the menu visible.
		return true;
	}

	/**
	 * {@inheritDoc} Calls {@link BaseActivity#onDestroy()} and deletes temp files using
	 * {@link FileUtils#deleteTempFiles(Context)}.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Temp files are deleted after super.onDestroy, every time this activity is destroyed.
		FileUtils.deleteTempFiles(this);
	}

	/**
	 * {@inheritDoc} Calls {@link BaseActivity#onNewIntent(Intent)} and {@code handleIntent(Intent)}.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A link opened while the activity is already running arrives here instead of onCreate.
		handleIntent(intent);
	}

	/**
	 * {@inheritDoc} Handles item selection in the main menu.  Each item will cause the application
	 * to either display another activity (edit friends, help, settings, about pages, log out) or
	 * else do one of the following.
	 * <ul>
	 * <li>refresh the friends list from the server</li>
	 * <li>change the application language to the user selection</li>
	 * </ul>
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_about:
				Intent aboutIntent = new Intent(this, AboutActivity.class);
				startActivity(aboutIntent);
				return true;
			case R.id.action_help:
				Intent helpIntent = new Intent(this, HelpActivity.class);
				startActivity(helpIntent);
				return true;
			case R.id.action_friends:
				Intent friendIntent = new Intent(this, FriendsActivity.class);
				startActivity(friendIntent);
				return true;
			case R.id.action_refresh:
				loadFriends(true);
				return true;
			case R.id.action_new_msg:
				// Returning false lets normal menu handling continue for this item.
				return false;
			case R.id.action_settings:
				Intent settingsIntent = new Intent(this, UserSettingsActivity.class);
				startActivity(settingsIntent);
				return true;
			case R.id.main_action_logout:
				requestFinish();
				return true;
			// locale selectors
			case R.id.select_english: setLanguage("en"); return true;
			case R.id.select_arabic: setLanguage("ar"); return true;
			case R.id.select_french: setLanguage("fr"); return true;
			case R.id.select_german: setLanguage("de"); return true;
			case R.id.select_hindi: setLanguage("hi"); return true;
			// Java's Locale uses the legacy code "in" for Indonesian.
			case R.id.select_indonesian: setLanguage("in"); return true;
			case R.id.select_persian: setLanguage("fa"); return true;
			case R.id.select_pashto: setLanguage("ps"); return true;
			case R.id.select_portuguese: setLanguage("pt"); return true;
			case R.id.select_russian: setLanguage("ru"); return true;
			case R.id.select_simplified_chinese: setLanguage("zh_CN"); return true;
			case R.id.select_traditional_chinese: setLanguage("zh_TW"); return true;
			case R.id.select_spanish: setLanguage("es"); return true;
			case R.id.select_urdu: setLanguage("ur"); return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Calls {@link BaseActivity#onPause()} and cancels message notifications using
	 * {@link #cancelNotifications()}.
	 */
	@Override
	public void onPause() {
		super.onPause();
		cancelNotifications();
	}

	/**
	 * {@inheritDoc} Once all permissions are granted, calls {@link #checkAccountAndLoad()}.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1111:
				// At least three results are required. Their order matches the permissions array
				// requested in onResume.
				if (grantResults.length <= 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED ||
					 grantResults[1] != PackageManager.PERMISSION_GRANTED ||
					 grantResults[2] != PackageManager.PERMISSION_GRANTED) {
					// a required permission was denied and no rationale can be shown for it; the app can't continue
					if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) ||
						!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						// Setting permissionsHandled marks the permissions as handled, so onResume
						// later checks the grants instead of asking again.
						MyApp.permissionsHandled = true;
						MyApp.analyticsEnabled = false;
						showPermissionsFatalDialog();
					}
				} else {
					// all 3 permissions granted, proceed with getting account
					MyApp.analyticsEnabled = true;
					MyApp.permissionsHandled = true;
					checkAccountAndLoad();
				}
				break;
		}
	}

	/**
	 * Shows rationale and requests permissions on load if {@link MyApp#permissionsHandled} is not set,
	 * otherwise checks for permission grants and proceeds to check/load the account using {@link
	 * #checkAccountAndLoad()}.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MyApp.trackScreenView("Messages");

		setTitle(R.string.messages_header);
		// permissionsHandled is the flag that the permission flow has finished once. Until then,
		// permissions are checked or requested here.
		if (!MyApp.permissionsHandled) {
			// check current permissions before asking
			if (MyApp.hasPhoneStatePermission() && (MyApp.hasStoragePermissions() || MyApp.permissionsHandled)) {
				// permissions granted, proceed
				MyApp.analyticsEnabled = true;
				MyApp.permissionsHandled = true;
				checkAccountAndLoad();
			} else {
				// When no explanation is due, the system prompt is shown directly. Otherwise the
				// justification dialog comes first and requests from its OK button.
				final boolean noRationaleNeeded = !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) &&
					 !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
				if (noRationaleNeeded) {
					// Request code 1111 is the case handled in onRequestPermissionsResult.
					requestPermissions(
						 new String[]{
							 Manifest.permission.READ_PHONE_STATE,
							 Manifest.permission.READ_EXTERNAL_STORAGE,
							 Manifest.permission.WRITE_EXTERNAL_STORAGE},
						 1111);
				} else {
					// explain why the permissions are needed before requesting them again
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.required_permissions_justification);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.ok,
						 new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, int which) {
								 MessagesActivity.this.requestPermissions(
										new String[]{
											 Manifest.permission.READ_PHONE_STATE,
											 Manifest.permission.READ_EXTERNAL_STORAGE,
											 Manifest.permission.WRITE_EXTERNAL_STORAGE},
										1111);
								 // The rationale dialog is closed once the request is made; the
								 // result arrives in onRequestPermissionsResult.
								 dialog.cancel();
							 }
						 });
					Dialog rationaleDialog = builder.create();
					rationaleDialog.setCanceledOnTouchOutside(false);
					rationaleDialog.show();
				}
			}
		} else {
			// permissions were handled before, check that grants are still in place
			if (MyApp.permissionsHandled && (!MyApp.hasPhoneStatePermission() || !MyApp.hasStoragePermissions())) {
				showPermissionsFatalDialog();
			} else {
				checkAccountAndLoad();
			}
		}
	}

	/**
	 * Calls {@link BaseActivity#onStart()} and reports the start of this activity to Google Analytics.
	 */
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * Calls {@link BaseActivity#onStop()} and notifies Google Analytics.
	 */
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
