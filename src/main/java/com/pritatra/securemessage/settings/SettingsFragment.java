/*
 * Shows the settings screen loaded from R.xml.settings and pushes changes out to MyApp and the
 * hosting activity. onViewCreated looks up the preferences, seeds the read-receipt checkbox from
 * the session and shows each list's current entry as its summary. Image size, video quality and
 * language changes arrive through the shared-preference listener, which is registered only between
 * onResume and onPause and relies on the fields set in onViewCreated. The read-receipt toggle goes
 * to the activity, which must implement ReadReceiptListener.
 */
package com.pritatra.securemessage.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.util.Logger;

public class SettingsFragment extends PreferenceFragment
implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final String TAG =
			"com.pritatra.securemessage.settings.d";
	CheckBoxPreference readReceiptPreference;
	private ReadReceiptListener listener;
	private ListPreference imageSizePreference;
	private ListPreference videoQualityPreference;
	private ListPreference languagePreference;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast throws ClassCastException if the hosting activity does not implement
		// ReadReceiptListener.
		listener = (ReadReceiptListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Load the preferences from an XML resource
	    addPreferencesFromResource(R.xml.settings);

	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so that the fragment keeps no reference to the activity after detaching.
		listener = null;
	}
	
	public interface ReadReceiptListener
	{
		public void onReadReceiptChanged(boolean isEnabled);
	}
	 
	@Override
	public void onPause()
	{
		super.onPause();
		// Unregistered on pause and registered again on resume, so changes are handled only while
		// the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	 
	@Override
	public void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().
                       registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key)
	{
		Logger.info("Preference changed ["+key+"]");
		// These keys must match the keys in the settings XML and the keys used with findPreference
		// in onViewCreated.
		if ( key.equals("prefUploadImageSize") )
		{
			// The summary shows the entry's display label, while the stored value is the numeric
			// string that is parsed below; a value that is not numeric throws
			// NumberFormatException.
			imageSizePreference.setSummary(imageSizePreference.getEntry());
			int imageSize = Integer.valueOf(imageSizePreference.getValue());
			MyApp.setUploadImageSize(imageSize);
		}
		else if ( key.equals("prefVideoQuality") )
		{
			videoQualityPreference.setSummary(videoQualityPreference.getEntry());
			int videoQuality = Integer.valueOf(videoQualityPreference.getValue());
			MyApp.setVideoQuality(videoQuality);
		}
		else if ( key.equals("prefLanguageSelection") )
		{
			languagePreference.setSummary(languagePreference.getEntry());
			String language = languagePreference.getValue();
			MyApp.setLanguage(language);
		}

	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
	{
        super.onViewCreated(view, savedInstanceState);
        
        readReceiptPreference =
        	(CheckBoxPreference)this.findPreference("com.pritatra.securemessage.readreceipt");
        imageSizePreference =
        	(ListPreference)this.findPreference("prefUploadImageSize");
        videoQualityPreference =
            	(ListPreference)this.findPreference("prefVideoQuality");
        languagePreference =
            	(ListPreference)this.findPreference("prefLanguageSelection");
        
        // The initial checked state comes from the session settings, not from the stored
        // preference value.
        this.readReceiptPreference.setChecked(
        		MyApp.getSession().settings.readReceipts);
        this.readReceiptPreference.setOnPreferenceChangeListener(
        		new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue)
					{
				         Logger.info("Preference changed ["+preference.getKey()+
				        		 "]: " +newValue);
				         // For a CheckBoxPreference the new value is a Boolean. Returning true
				         // lets the preference store it.
				         listener.onReadReceiptChanged((Boolean)newValue);
						return true;
					}
				}
        		);
        // Summaries are filled in here because onSharedPreferenceChanged updates them only after a
        // value changes.
        imageSizePreference.setSummary(imageSizePreference.getEntry());
        videoQualityPreference.setSummary(videoQualityPreference.getEntry());
        languagePreference.setSummary(languagePreference.getEntry());
        
    }

}
