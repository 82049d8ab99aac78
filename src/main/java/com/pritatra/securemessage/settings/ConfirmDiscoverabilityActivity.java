/*
 * Shows the discoverability setup step. It places three fragments: a DiscoverabilityFragment
 * listing linked emails and phone numbers, a headless UpdateDiscoverabilityFragment that runs the
 * update started by the next button, and a HandlerHolderFragment wrapping a
 * DiscoverabilityHandler. Results from the identity fragments arrive through the listener methods
 * and are forwarded as messages to that handler, which updates the open dialogs and the list. When
 * the update reports back, onDiscoverabilityUpdated opens KeyManagementActivity if settings are
 * not yet initialized and finishes this activity. The back key is ignored, so that finish() is how
 * the screen closes itself.
 */
package com.pritatra.securemessage.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.pritatra.securemessage.BaseActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.AddPhoneFragment;
import com.pritatra.securemessage.fragments.DiscoverableIdentityFragment;
import com.pritatra.securemessage.fragments.RemoveIdentityFragment;
import com.pritatra.securemessage.fragments.UpdateDiscoverabilityFragment;
import com.pritatra.securemessage.fragments.VerifyIdentityFragment;
import com.pritatra.securemessage.handler.HandlerHolderFragment;
import com.pritatra.securemessage.handler.PauseHandler;
import com.pritatra.securemessage.keymgmt.KeyManagementActivity;
import com.pritatra.securemessage.objects.DiscoverableIdentity;
import com.pritatra.securemessage.util.Logger;

public class ConfirmDiscoverabilityActivity extends BaseActivity
    implements
        RemoveIdentityFragment.RemoveIdentityListener,
        VerifyIdentityFragment.VerifyIdentityListener,
        DiscoverableIdentityFragment.DiscoverableIdentityListener,
        AddPhoneFragment.PhoneAddedListener,
        UpdateDiscoverabilityFragment.DiscoverabilityListener {
    public static final String CLASS_NAME = ConfirmDiscoverabilityActivity.class.getName();

    private Button nextButton;
    /**
     * Read by the next button's listener at click time; it holds either the instance restored by
     * the FragmentManager or the new one added in onCreate.
     */
    private UpdateDiscoverabilityFragment updateFragment;

    /**
     * Forwards an email-add result as message 105 to the handler held by the tagged
     * HandlerHolderFragment, with the error resource id in arg1 and the identity in obj.
     * DiscoverabilityHandler.dispatch treats a null identity as failure. If no holder is found,
     * the result is dropped without logging.
     */
    @Override
    public final void onIdentityResult(DiscoverableIdentity identity, int errorResourceId) {
        FragmentManager fm = getSupportFragmentManager();
        HandlerHolderFragment holder = (HandlerHolderFragment) fm.findFragmentByTag(DiscoverabilityHandler.CLASS_NAME);
        if (holder != null) {
            PauseHandler handler = holder.handler;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(105, errorResourceId, 0, identity));
            }
            else {
                Logger.fatal("PauseHandler handler is null");
            }
        }
    }

    /**
     * Same route as onIdentityResult but as message 104; the boolean outcome is autoboxed into obj
     * and unboxed again in dispatch.
     */
    @Override
    public final void onVerificationResult(boolean result, int errorResourceId) {
        FragmentManager fm = getSupportFragmentManager();
        HandlerHolderFragment holder = (HandlerHolderFragment) fm.findFragmentByTag(DiscoverabilityHandler.CLASS_NAME);
        if (holder != null) {
            PauseHandler handler = holder.handler;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(104, errorResourceId, 0, result));
            }
            else {
                Logger.fatal("PauseHandler handler is null");
            }
        }
    }

    /**
     * Same route as onIdentityResult but as message 106, which dispatch applies to the add-phone
     * dialog instead of the add-email dialog.
     */
    @Override
    public final void onIdentityAdded(DiscoverableIdentity identity, int errorResourceId) {
        FragmentManager fm = getSupportFragmentManager();
        HandlerHolderFragment holder = (HandlerHolderFragment) fm.findFragmentByTag(DiscoverabilityHandler.CLASS_NAME);
        if (holder != null) {
            PauseHandler handler = holder.handler;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(106, errorResourceId, 0, identity));
            }
            else {
                Logger.fatal("PauseHandler handler is null");
            }
        }
    }

    /**
     * Runs for both update outcomes. A failure only adds a toast, so the flow still moves on to
     * KeyManagementActivity when settings are not yet initialized, and the activity finishes
     * either way.
     */
    @Override
    public final void onDiscoverabilityUpdated(boolean result) {
        if (!result)
            MyApp.showToastResource(R.string.pref_auto_discovery_update_error);

        if (!MyApp.getSession().settings.settingsInitialized)
            startActivity(new Intent(this, KeyManagementActivity.class));

        finish();
    }

    /**
     * Only a successful removal refreshes the list; on failure the rows are left as they are. The
     * container lookup can return null if the fragment is not attached yet.
     */
    @Override
    public final void onIdentityRemoved(boolean result) {
        if (result) {
            // Get fragment
            DiscoverabilityFragment fragment = (DiscoverabilityFragment) getSupportFragmentManager().findFragmentById(R.id.discoverability_fragment_container);
            if (fragment != null) {
                fragment.refreshViews();
            }
        }
    }

    /**
     * Left empty without calling super, so the back key does nothing on this step.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set views
        setContentView(R.layout.activity_confirm_discoverability);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Add fragments
        if (fm.findFragmentById(R.id.discoverability_fragment_container) == null)
            transaction.add(R.id.discoverability_fragment_container, new DiscoverabilityFragment());

        // The retained headless fragment survives a restore, so it is looked up by tag and only
        // added when absent.
        updateFragment = (UpdateDiscoverabilityFragment) fm.findFragmentByTag(UpdateDiscoverabilityFragment.TAG);
        if (updateFragment == null) {
            updateFragment = new UpdateDiscoverabilityFragment();
            transaction.add(updateFragment, UpdateDiscoverabilityFragment.TAG);
        }

        // Handler fragment
        if (savedInstanceState == null) {
            // On a restore the FragmentManager brings the holder back under its tag, so a holder
            // is created only on a fresh start; adding another would leave two fragments with the
            // same tag.
            transaction.add(HandlerHolderFragment.newInstance(new DiscoverabilityHandler()), DiscoverabilityHandler.CLASS_NAME);
        }

        // Commit
        if (!transaction.isEmpty())
            transaction.commit();

        // Get views
        nextButton = (Button) findViewById(R.id.discoverability_next);

        // Set the listeners
        nextButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start the update unless one is already running
                UpdateDiscoverabilityFragment fragment = updateFragment;
                if (!fragment.running) {
                    // A fresh inner-class task is created on every start rather than re-running
                    // the previous task object, and it is bound to the fragment instance rather
                    // than to this activity.
                    fragment.discoverabilityTask = fragment.new NotifyDiscoverabilityTask();
                    fragment.discoverabilityTask.execute();
                }
            }
        });
    }
}
