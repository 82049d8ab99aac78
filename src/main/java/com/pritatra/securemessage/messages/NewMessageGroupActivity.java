/*
 * Lets the user name a new group and check contacts, then has a headless CreateGroupFragment run
 * the creation task. onCreate wires the list to the shared contactEntries list through a
 * GroupParticipantAdapter. The create button checks the name and the checked rows before handing
 * the name and usernames to the fragment's CreateGroupTask. The outcome comes back through
 * onGroupCreated, which returns the new group's id and name to the caller as RESULT_OK extras.
 * Both onCreate and onResume finish the activity when friend data is not initialized, and onResume
 * also finishes when the user is no longer logged in.
 */
package com.pritatra.securemessage.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatra.securemessage.BaseActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.CreateGroupFragment;
import com.pritatra.securemessage.objects.MessageGroupResponse;
import com.pritatra.securemessage.objects.Recipient;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a new conversation with more than one contact
 *
 */
public class NewMessageGroupActivity extends BaseActivity implements CreateGroupFragment.GroupCreatedListener {
    /**
     * The extra keys are prefixed with the class name so they cannot clash with other activities'
     * extras.
     */
    public static final String CLASS_NAME = NewMessageGroupActivity.class.getName();
    public static final String NEW_GROUP_ID_EXTRA = CLASS_NAME + ".newGroupId";
    public static final String NEW_GROUP_NAME_EXTRA = CLASS_NAME + ".newGroupName";
    private EditText groupNameInput;
    private Button createButton;
    private ListView recipientList;
    private TextView loggedInAsText;

    /**
     * The cast holds because onCreate installs a GroupParticipantAdapter, which extends
     * ArrayAdapter<Recipient>.
     */
    private ArrayAdapter<Recipient> getRecipientAdapter() {
        return (ArrayAdapter<Recipient>)recipientList.getAdapter();
    }

    @Override
    public final void onGroupCreated(MessageGroupResponse response) {
        // A null response means creation failed: the user sees a toast and stays here to try
        // again.
        if (response != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(NEW_GROUP_ID_EXTRA, response.group.id);
            resultIntent.putExtra(NEW_GROUP_NAME_EXTRA, response.group.name);

            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            MyApp.showToastResource(R.string.create_group_error);
        }
    }

    /**
     * Called when the activity is created
     *
     * @see Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When friend data is not ready, none of the views below are set up.
        if (MyApp.getFriendData().isInitialized() == false) {
            // Not logged in
            finish();
        } else {
            setTitle(R.string.new_group_header);

            // Track this view
            MyApp.getTracker(MyApp.TrackerType.APP_TRACKER);

            setContentView(R.layout.activity_new_group);

            groupNameInput = (EditText) findViewById(R.id.group_name);
            createButton = (Button) findViewById(R.id.create_group_btn);
            recipientList = (ListView)findViewById(R.id.recipient_list);
            loggedInAsText = (TextView)findViewById(R.id.messages_logged_in_as);

            // The adapter is given the shared contactEntries list itself, so the
            // notifyDataSetChanged call in onResume shows any change made to that list.
            GroupParticipantAdapter adapter = new GroupParticipantAdapter(this, MyApp.getFriendData().contactEntries);
            recipientList.setAdapter(adapter);
            // Row children do not take focus, so a click on a row reaches the ListView's own item
            // handling.
            recipientList.setItemsCanFocus(false);

            // Creates a new conversation with the selected friend(s)
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String groupName = groupNameInput.getText().toString();

                    // Only a fully empty name is rejected; the text is not trimmed.
                    if (groupName.isEmpty()) {
                        MyApp.showToastResource(R.string.no_group_name);
                    } else {
                        List<String> usernames = new ArrayList<>();
                        // The sparse array can keep false entries for rows that were checked and
                        // then unchecked, which is why each value is tested.
                        SparseBooleanArray checked = recipientList.getCheckedItemPositions();

                        // keyAt gives the list position and valueAt its state. For example, with
                        // keys {0,1,3} and values {true,false,true}, only rows 0 and 3 add a
                        // username.
                        for (int i = 0; i < checked.size(); i++) {
                            if (checked.valueAt(i)) {
                                // The username collected here names the participant in the
                                // group request.
                                usernames.add(getRecipientAdapter().getItem(checked.keyAt(i)).getUsername());
                            }
                        }

                        if (usernames.isEmpty()) {
                            MyApp.showToastResource(R.string.no_friends_selected);
                        } else {
                            // The fragment is looked up by tag so repeated taps reuse one instance
                            // instead of adding another.
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            CreateGroupFragment createGroupFragment = (CreateGroupFragment) fragmentManager.findFragmentByTag(CreateGroupFragment.TAG);
                            if (createGroupFragment == null) {
                                createGroupFragment = new CreateGroupFragment();
                                fragmentManager.beginTransaction().add(createGroupFragment, CreateGroupFragment.TAG).commit();
                            }

                            // The running flag keeps a second task from starting while one is in
                            // progress, such as after a double tap.
                            if (!createGroupFragment.running) {
                                createGroupFragment.createTask = createGroupFragment.new CreateGroupTask(groupName, usernames);
                                createGroupFragment.createTask.execute();
                            }
                        }
                    }
                }
            });

            // Close keyboard with Done press
            groupNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action hides the keyboard.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(groupNameInput.getWindowToken(), 0);
                    }

                    return true; // consume event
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

        if (MyApp.getFriendData().isInitialized() == false) {
            // Not logged in
            finish();
        } else {
            if (MyApp.isLoggedIn() == false) {
                // The adapter is detached before finishing once the user has logged out.
                recipientList.setAdapter(null);
                finish();
            } else {
                loggedInAsText.setText(getString(R.string.logged_in_as, MyApp.getUsername()));
                // The list is refreshed because contactEntries may have changed while the activity
                // was in the background.
                getRecipientAdapter().notifyDataSetChanged();
            }
        }
    }
}
