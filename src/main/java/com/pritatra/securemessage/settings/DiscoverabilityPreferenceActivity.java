/*
 * Hosts the DiscoverabilityFragment for editing linked identities from the settings and relays
 * results from the identity fragments to it. Add and verification results are forwarded as
 * messages 105, 104 and 106 to the DiscoverabilityHandler held in a HandlerHolderFragment tagged
 * with DiscoverabilityHandler.CLASS_NAME. A successful removal refreshes the list directly. Unlike
 * ConfirmDiscoverabilityActivity, it has no update step or next button and keeps the base back
 * behaviour.
 */
package com.pritatra.securemessage.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pritatra.securemessage.BaseActivity;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.AddPhoneFragment;
import com.pritatra.securemessage.fragments.DiscoverableIdentityFragment;
import com.pritatra.securemessage.fragments.RemoveIdentityFragment;
import com.pritatra.securemessage.fragments.VerifyIdentityFragment;
import com.pritatra.securemessage.handler.HandlerHolderFragment;
import com.pritatra.securemessage.handler.PauseHandler;
import com.pritatra.securemessage.objects.DiscoverableIdentity;
import com.pritatra.securemessage.util.Logger;

/**
 * {@link DiscoverabilityPreferenceActivity} displays the user's discoverable
 * identities and handles the results of changes to them.
 */
@SuppressWarnings("deprecation")
public class DiscoverabilityPreferenceActivity extends BaseActivity
    implements
        RemoveIdentityFragment.RemoveIdentityListener,
        VerifyIdentityFragment.VerifyIdentityListener,
        DiscoverableIdentityFragment.DiscoverableIdentityListener,
        AddPhoneFragment.PhoneAddedListener {
    public static final String CLASS_NAME = DiscoverabilityPreferenceActivity.class.getName();

    /**
     * Sends an email-add result to the handler, with the error resource id in arg1 and the
     * identity in obj; dispatch treats a null identity as failure. Nothing happens if the holder
     * fragment is not found by its tag.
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
     * Sends the verification outcome as code 104, with the boolean boxed into obj for dispatch.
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
     * Sends a phone-add result as code 106, which dispatch handles like the email case but against
     * the phone dialog.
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
     * A failed removal leaves the list as it is; a success redraws it, which also resizes the
     * lists and updates the warning.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set views
        setContentView(R.layout.pref_discoverability);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Add fragments
        if (fm.findFragmentById(R.id.discoverability_fragment_container) == null)
            transaction.add(R.id.discoverability_fragment_container, new DiscoverabilityFragment());

        // Handler fragment
        if (savedInstanceState == null) {
            // Created only on a fresh start; on recreation the FragmentManager restores the holder
            // under the same tag, and adding another would create a duplicate.
            transaction.add(HandlerHolderFragment.newInstance(new DiscoverabilityHandler()), DiscoverabilityHandler.CLASS_NAME);
        }

        // Commit
        if (!transaction.isEmpty())
            transaction.commit();
    }
}
