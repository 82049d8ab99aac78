/*
 * Supplies the toggle and expandable views by looking them up with two fixed resource ids, so
 * every enabled row layout must contain both ids.
 */
package com.pritatra.securemessage.expandable;

import android.view.View;
import android.widget.ListAdapter;

import com.pritatra.securemessage.R;

public final class IdExpandableAdapter extends ExpandableAdapter {

    private final int toggleButtonId;
    private final int expandableId;

    public IdExpandableAdapter(ListAdapter adapter) {
        super(adapter);

        this.toggleButtonId = R.id.expandable_toggle_button;
        this.expandableId = R.id.expandable;
    }

    @Override
    public View getToggleButton(View view) {
        return view.findViewById(toggleButtonId);
    }

    @Override
    public View getExpandableView(View view) {
        return view.findViewById(expandableId);
    }
}
