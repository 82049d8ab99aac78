package com.pritatra.securemessage.expandable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pritatra.securemessage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpandableAdapterTest {

    @Test
    public void toggleOpensAndClosesOneRowAtATime() {
        final Context context = RuntimeEnvironment.getApplication();
        IdExpandableAdapter adapter = new IdExpandableAdapter(new BaseAdapter() {
            public int getCount() { return 2; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView != null) {
                    return convertView;
                }
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                View toggle = new View(context);
                toggle.setId(R.id.expandable_toggle_button);
                View body = new View(context);
                body.setId(R.id.expandable);
                row.addView(toggle);
                row.addView(body, new LinearLayout.LayoutParams(100, 50));
                return row;
            }
        });
        ListView list = new ListView(context);
        View row0 = adapter.getView(0, null, list);
        View row1 = adapter.getView(1, null, list);
        assertEquals(View.GONE, row0.findViewById(R.id.expandable).getVisibility());

        row0.findViewById(R.id.expandable_toggle_button).performClick();
        adapter.getView(0, row0, list);
        assertEquals(View.VISIBLE, row0.findViewById(R.id.expandable).getVisibility());

        // opening another row closes the open one
        row1.findViewById(R.id.expandable_toggle_button).performClick();
        adapter.getView(0, row0, list);
        adapter.getView(1, row1, list);
        assertEquals(View.GONE, row0.findViewById(R.id.expandable).getVisibility());
        assertEquals(View.VISIBLE, row1.findViewById(R.id.expandable).getVisibility());

        // a second click closes the row
        row1.findViewById(R.id.expandable_toggle_button).performClick();
        adapter.getView(1, row1, list);
        assertEquals(View.GONE, row1.findViewById(R.id.expandable).getVisibility());
        assertFalse(adapter.collapse());
    }
}
