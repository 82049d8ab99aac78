package com.pritatra.securemessage.messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatra.securemessage.BaseActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.FriendSaveFragment;
import com.pritatra.securemessage.objects.Recipient;

/**
 * Starts a new conversation with a single contact
 *
 */
public class NewMessageActivity extends BaseActivity implements FriendSaveFragment.FriendSaveListener {
    /**
     * Extra keys are prefixed with the class name so they do not collide with other activities'
     * extras.
     */
    public static final String CLASS_NAME = NewMessageActivity.class.getName();
    public static final String SECURE_EXTRA = CLASS_NAME + ".secure";
    public static final String SELECTED_USERNAME_EXTRA = CLASS_NAME + ".selectedUsername";
    public static final String SELECTED_DISPLAY_NAME_EXTRA = CLASS_NAME + ".selectedDisplayName";
    private ListView messageList;
    private boolean secure;
    private TextView loggedInAsText;

    /**
     * Sends a username and display name result back and ends this activity
     *
     * @param username the username that was selected
     * @param displayName the display name that was selected
     * @param secure set if secure message or not
     */
    private void returnSelection(String username, String displayName, boolean secure) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(SELECTED_USERNAME_EXTRA, username);
        resultIntent.putExtra(SELECTED_DISPLAY_NAME_EXTRA, displayName);
        resultIntent.putExtra(SECURE_EXTRA, secure);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private BaseAdapter getMessageAdapter() {
        return (BaseAdapter)messageList.getAdapter();
    }

    /***************************************************************************
     * INHERITED METHODS
     **************************************************************************/

    /**
     * A new friend was saved (and optionally a key chain downloaded) - return the selection
     *
     * @param username the user saved
     * @param nickname the display name saved
     * @param pending whether the saved friend is still pending
     * @param secureMessage set if secure message or not
     */
    @Override
    public final void onFriendSaved(String username, String nickname, boolean pending, boolean secureMessage) {
        // This specific activity closes after a user is selected
        returnSelection(username, nickname, secureMessage);
    }

    /**
     * Called when the activity is created
     *
     * @see Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Friend data that is not yet initialized means no user is logged in, so the activity
        // closes before any view is set up.
        if (MyApp.getFriendData().isInitialized() == false) {
            // Not logged in
            finish();
        } else {
            Bundle args = getIntent().getExtras();

            if (args != null) {
                // With no extras, secure keeps its default of false.
                secure = args.getBoolean(SECURE_EXTRA, false);
            }

            setTitle(R.string.menu_new_msg);

            // Track this view
            MyApp.getTracker(MyApp.TrackerType.APP_TRACKER);

            setContentView(R.layout.activity_new_message);

            messageList = (ListView) findViewById(R.id.new_message_list);
            loggedInAsText = (TextView) findViewById(R.id.messages_logged_in_as);

            // Set adapter used to retrieve/display the list data
            messageList.setAdapter(new RecipientListAdapter(this, secure));

            // Perform an action with the recipient when selected
            messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // An entry with no friend object has not been saved yet, so the save dialog
                    // runs first and onFriendSaved returns the result later.
                    Recipient recipient = (Recipient) getMessageAdapter().getItem(position);

                    if (recipient.friend == null) {
                        // Ask to save the friend
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // An existing fragment found by tag is reused, so repeated taps or
                        // recreated activities do not add duplicates.
                        FriendSaveFragment saveFragment = (FriendSaveFragment) fragmentManager.findFragmentByTag(FriendSaveFragment.TAG);
                        if (saveFragment == null) {
                            saveFragment = new FriendSaveFragment();
                            fragmentManager.beginTransaction().add(saveFragment, FriendSaveFragment.TAG).commit();
                        }

                        saveFragment.saveFriend(recipient.getUsername(), recipient.getDisplayName(), secure);
                    } else {
                        // Recipient selected
                        returnSelection(recipient.getUsername(), recipient.getDisplayName(), secure);
                    }
                }
            });

            getActionBar().show();
        }
    }

    /**
     * Called when the activity is returned to
     *
     * @see Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Login can end while this activity is in the background, so both checks are repeated on
        // every resume.
        if (MyApp.getFriendData().isInitialized() == false) {
            // Not logged in
            finish();
        } else {
            if (MyApp.isLoggedIn() == false) {
                // The adapter is detached before finishing so the list stops reading friend data
                // that belongs to the logged-out session.
                messageList.setAdapter(null);
                finish();
            } else {
                loggedInAsText.setText(getString(R.string.logged_in_as, MyApp.getUsername()));
                getMessageAdapter().notifyDataSetChanged();
            }
        }
    }
}
