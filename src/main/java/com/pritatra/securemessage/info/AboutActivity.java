/*
 * Displays the about screen: it sets the title and layout, then fills the version label by
 * formatting the about_version string with the version name and version code that MyApp reports.
 */
package com.pritatra.securemessage.info;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about_header);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_version)).setText(
                getString(R.string.about_version, MyApp.getVersionName(), MyApp.getVersionCode()));
    }
}
