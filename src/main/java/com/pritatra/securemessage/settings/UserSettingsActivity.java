/*
 * Shows the app settings through a SettingsFragment and keeps its read-receipt checkbox in step
 * with the server through two headless fragments. Checkbox changes reach onReadReceiptChanged and
 * are sent by ReadReceiptsFragment; a failed update flips the box back. AccountInfoFragment
 * reloads account data when onResume finds it stale, and onAccountLoaded copies the session's
 * read-receipt setting into the checkbox.
 */
package com.pritatra.securemessage.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.AccountInfoFragment;
import com.pritatra.securemessage.fragments.ReadReceiptsFragment;
import com.pritatra.securemessage.objects.Account;

/**
 * {@link UserSettingsActivity} displays the app's settings and handles
 * basic user input for them.
 */
@SuppressWarnings("deprecation")
public class UserSettingsActivity extends PreferenceActivity
        implements ReadReceiptsFragment.ReadReceiptsListener,
        SettingsFragment.ReadReceiptListener,
        AccountInfoFragment.AccountInfoListener {
    public static final String CLASS_NAME = UserSettingsActivity.class.getName();

    /**
     * Read by the callbacks below through its readReceiptPreference, so those callbacks depend on
     * onCreate having set it.
     */
    private SettingsFragment settingsFragment;
    private AccountInfoFragment identityRefreshTask;
    private ReadReceiptsFragment settingsTask;


    /**
     * Copies the read-receipt value from the freshly loaded session settings into the checkbox.
     */
    @Override
    public final void onAccountLoaded() {
        settingsFragment.readReceiptPreference.setChecked(MyApp.getSession().settings.readReceipts);
    }

    /**
     * On failure the checkbox is toggled back to where it was before the user's change.
     */
    @Override
    public final void onReadReceiptsUpdated(boolean result) {
        if (!result) {
            MyApp.showToastResource(R.string.pref_auto_discovery_update_error);
            settingsFragment.readReceiptPreference.setChecked(!settingsFragment.readReceiptPreference.isChecked());
        }
    }

    @Override
    public final void onReadReceiptChanged(boolean newValue) {
        settingsTask.updateReadReceipts(newValue);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for a saved fragment
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Fragments
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            transaction.replace(android.R.id.content, settingsFragment);
        }

        identityRefreshTask = (AccountInfoFragment) fm.findFragmentByTag(AccountInfoFragment.TAG);
        settingsTask = (ReadReceiptsFragment) fm.findFragmentByTag(ReadReceiptsFragment.TAG);
        // The two headless fragments are reused when found by tag and added only when missing.
        if (identityRefreshTask == null) {
            identityRefreshTask = new AccountInfoFragment();
            transaction.add(identityRefreshTask, AccountInfoFragment.TAG);
        }

        if (settingsTask == null) {
            settingsTask = new ReadReceiptsFragment();
            transaction.add(settingsTask, ReadReceiptsFragment.TAG);
        }

        // Commit new fragments
        if (!transaction.isEmpty())
            transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh the account info when it is missing or older than four hours
        Account session = MyApp.getSession();
        // A negative accountUpdated counts as never loaded. For example, data loaded 5 hours ago
        // is 18,000,000 ms old, more than 14,400,000, so a reload starts; data loaded 3 hours ago
        // (10,800,000 ms) is kept.
        boolean upToDate = session.accountUpdated >= 0L
                && session.accountUpdated + 14400000L >= System.currentTimeMillis();
        if (!upToDate) {
            AccountInfoFragment fragment = identityRefreshTask;
            // The loading flag prevents a second load while one is running; each load uses a new
            // inner task object.
            if (!fragment.loading) {
                fragment.loadTask = fragment.new LoadAccountTask();
                fragment.loadTask.execute();
            }
        }
    }
}
