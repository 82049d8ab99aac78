/*
 * Displays the help screen. The help text is kept as an HTML-formatted string resource, and
 * Html.fromHtml turns it into styled text so the TextView renders its markup.
 */
package com.pritatra.securemessage.info;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.pritatra.securemessage.R;

/**
 * Shows the help text.
 */
public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help_header);
        setContentView(R.layout.activity_help);
        ((TextView) findViewById(R.id.help_view)).setText(Html.fromHtml(getString(R.string.help_text)));
    }
}
