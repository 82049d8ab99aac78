/*
 * Presents the privacy and media preferences from settings_privacy for confirmation and pushes
 * server-side changes through two headless fragments that are found or added by tag. Toggling the
 * read-receipt checkbox calls ReadReceiptsFragment.updateReadReceipts, and a failed update flips
 * the box back. The confirm button starts a NotifySettingsTask; onSettingsNotified then loads
 * friend data, opens FriendsActivity unless an invite is pending, and finishes. Upload size, video
 * quality and language go through onSharedPreferenceChanged, which is registered only between
 * onResume and onPause; a language change rebuilds the locale configuration and restarts the
 * activity.
 */
package com.pritatra.securemessage.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.NotifySettingsFragment;
import com.pritatra.securemessage.fragments.ReadReceiptsFragment;
import com.pritatra.securemessage.friends.FriendsActivity;
import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.objects.AccountSettings;
import com.pritatra.securemessage.util.Logger;

import java.util.Locale;

/**
 * {@link com.pritatra.securemessage.settings.ConfirmSettingsActivity} lets the
 * user confirm the privacy and media settings.
 */
public class ConfirmSettingsActivity extends PreferenceActivity
    implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        ReadReceiptsFragment.ReadReceiptsListener,
        NotifySettingsFragment.NotifySettingsListener {
    public static final String CLASS_NAME = ConfirmSettingsActivity.class.getName();

    private CheckBoxPreference readReceiptPref;
    private ListPreference uploadSizePref;
    private ListPreference videoQualityPref;
    private ListPreference languagePref;
    private Button confirmButton;

    /**
     * Headless fragment that sends read-receipt changes to the server and reports through
     * onReadReceiptsUpdated.
     */
    private ReadReceiptsFragment settingsTask;
    /**
     * Headless fragment whose NotifySettingsTask runs when the confirm button is pressed; its
     * notifying flag guards against a second start.
     */
    private NotifySettingsFragment privacyTask;

    // The account settings
    private AccountSettings userSettings = MyApp.getSession().settings;


    /**
     * Called with the outcome of a read-receipt update. On failure the checkbox is toggled back to
     * its previous state; setChecked from code does not go through the change listener, so the
     * revert sends no new update.
     */
    @Override
    public final void onReadReceiptsUpdated(boolean result) {
        if (!result) {
            MyApp.showToastResource(R.string.pref_auto_discovery_update_error);
            readReceiptPref.setChecked(!readReceiptPref.isChecked());
        }
    }

    /**
     * Reached after the confirm task reports. A failed server update only shows a toast, and the
     * flow continues to the next screen regardless.
     */
    @Override
    public final void onSettingsNotified(boolean result) {
        // Show a server update error
        if (!result)
            MyApp.showToastResource(R.string.pref_auto_discovery_update_error);

        // Friend data is requested before leaving, whether or not the notify call succeeded.
        MyApp.getFriendData();

        // Open the FriendsActivity unless there is a pending invite
        if (!MessagesActivity.hasPendingInvite())
            startActivity(new Intent(this, FriendsActivity.class));

        finish();
    }

    /**
     * Empty override without super, so back does nothing; the screen closes through finish() in
     * onSettingsNotified or in the language restart.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set views
        setContentView(R.layout.activity_confirm_settings);
        // The preference hierarchy must be inflated here, before the findPreference calls below
        // look up the checkbox and list preferences by key.
        addPreferencesFromResource(R.xml.settings_privacy);

        // Check for fragments
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Fragments
        settingsTask = (ReadReceiptsFragment) fm.findFragmentByTag(ReadReceiptsFragment.TAG);
        privacyTask = (NotifySettingsFragment) fm.findFragmentByTag(NotifySettingsFragment.TAG);
        // Fragments added earlier are restored by the FragmentManager on recreation, so each one
        // is reused when found by tag and created only when missing; a single transaction adds
        // whichever are new.
        if (settingsTask == null) {
            settingsTask = new ReadReceiptsFragment();
            transaction.add(settingsTask, ReadReceiptsFragment.TAG);
        }

        if (privacyTask == null) {
            privacyTask = new NotifySettingsFragment();
            transaction.add(privacyTask, NotifySettingsFragment.TAG);
        }

        // Commit new fragments
        if (!transaction.isEmpty())
            transaction.commit();

        // Find Preferences
        readReceiptPref = (CheckBoxPreference) findPreference("com.pritatra.securemessage.readreceipt");
        // These keys must match the strings compared in onSharedPreferenceChanged; a key changed
        // in only one place stops that preference's summary and value updates.
        uploadSizePref = (ListPreference) findPreference("prefUploadImageSize");
        videoQualityPref = (ListPreference) findPreference("prefVideoQuality");
        languagePref = (ListPreference) findPreference("prefLanguageSelection");

        // Get Views
        confirmButton = (Button) findViewById(R.id.confirm_settings_next);

        // Setup the checkbox (not handled by the listener below)
        readReceiptPref.setChecked(userSettings.readReceipts);
        // Returning true lets the checkbox accept and store the new value immediately; the
        // server's answer arrives later in onReadReceiptsUpdated, which reverts the box if the
        // update failed.
        readReceiptPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.warn("Preference changed [" + preference.getKey() + "]: " + newValue);
                // newValue is the Boolean the checkbox is about to take, not its current state.
                settingsTask.updateReadReceipts((Boolean) newValue);
                return true;
            }
        });


        // Show the current values as summaries
        uploadSizePref.setSummary(uploadSizePref.getEntry());
        videoQualityPref.setSummary(videoQualityPref.getEntry());
        languagePref.setSummary(languagePref.getEntry());

        // Add button handler
        confirmButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start the task unless one is already running
                NotifySettingsFragment fragment = privacyTask;
                if (!fragment.notifying) {
                    // A new inner task is built on each start instead of re-running the previous
                    // task object.
                    fragment.notifyTask = fragment.new NotifySettingsTask();
                    fragment.notifyTask.execute();
                }
            }
        });
    }

    /**
     * Pairs with the registration in onResume, so preference changes made while the activity is
     * paused are not handled here.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Unregister listeners
        getPreferenceScreen().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Registration happens on every resume so the listener is active whenever the screen is in
     * front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Set title
        setTitle(R.string.confirm_settings_activity_name);

        // Register listeners
        getPreferenceScreen().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * For the size and quality lists, each change refreshes the summary from the chosen entry and
     * passes the stored value to MyApp as an int; Integer.valueOf throws if the stored string is
     * not numeric. The read-receipt key also arrives here but is only logged.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Logger.info("Preference changed [" + key + "]");
        if (key.equals("prefUploadImageSize")) {
            uploadSizePref.setSummary(uploadSizePref.getEntry());
            MyApp.setUploadImageSize(Integer.valueOf(uploadSizePref.getValue()));
        } else if (key.equals("prefVideoQuality")) {
            videoQualityPref.setSummary(videoQualityPref.getEntry());
            MyApp.setVideoQuality(Integer.valueOf(videoQualityPref.getValue()));
        }
        else if (key.equals("prefLanguageSelection")) {
            languagePref.setSummary(languagePref.getEntry());
            String languageToLoad = languagePref.getValue();
            Locale locale;
            // The two Chinese values map to region-specific constants; for example, zh_TW gives
            // Locale.TRADITIONAL_CHINESE. Any other value, such as fr, becomes a language-only
            // Locale.
            if(languageToLoad.equals("zh_CN"))
                locale = Locale.SIMPLIFIED_CHINESE;
            else if(languageToLoad.equals("zh_TW"))
                locale = Locale.TRADITIONAL_CHINESE;
            else
                locale = new Locale(languageToLoad);

            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            // setLayoutDirection exists only from API 17, the first level above JELLY_BEAN, so
            // older devices keep the default direction.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                configuration.setLayoutDirection(configuration.locale);
            // Views already created keep their old strings, so after updating the configuration
            // the activity is finished and relaunched to inflate everything again in the new
            // locale.
            resources.updateConfiguration(configuration, displayMetrics);

            Intent refresh = new Intent(this, ConfirmSettingsActivity.class);
            finish();
            startActivity(refresh);
        }
    }

}
