package com.pritatra.securemessage.messages;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.Recipient;

/**
 * This adapter is used to retrieve the contact list data and display it on the UI
 *
 */
public final class RecipientListAdapter extends BaseAdapter {
    private final boolean groupMode;
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Creates a new adapter using the specified context
     *
     * @param context the Context to use
     */
    public RecipientListAdapter(Context context, boolean groupMode) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groupMode = groupMode;
    }

    @Override
    public final int getCount() {
        return MyApp.getFriendData().contactEntries.size();
    }

    @Override
    public final Object getItem(int position) {
        return MyApp.getFriendData().getContactEntry(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        // A single view type lets any recycled row be reused for any position.
        return 0; // only one view type
    }

    @Override
    public final View getView(int position, View v, ViewGroup parent) {
        RecipientViewHolder holder;

        if (v == null || (v.getTag() instanceof RecipientViewHolder) == false) {
            // View is null or isn't a RecipientViewHolder, create it
            v = inflater.inflate(R.layout.list_recipient, parent, false);

            holder = new RecipientViewHolder();
            holder.usernameView = (TextView)v.findViewById(R.id.list_recipient_username);
            holder.lockIconView = (ImageView)v.findViewById(R.id.lock_icon);
            v.setTag(holder);
        } else {
            holder = (RecipientViewHolder)v.getTag();
        }

        Recipient entry = (Recipient) getItem(position);

        Resources res = context.getResources();
        holder.usernameView.setText(entry.getDisplayName());
        // The colour follows the adapter's mode, not the entry, so every row shares one colour.
        holder.usernameView.setTextColor(res.getColor(groupMode ? R.color.srgreen : R.color.srgray));

        // Show the lock icon for secure messaging
        holder.lockIconView.setVisibility(MyApp.getFriendKeys().hasKeyChain(entry.getUsername())
                ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    public final int getViewTypeCount() {
        return 1; // only one view type
    }

    /**
     * View holder - holds views within a list item
     *
     */
    static final class RecipientViewHolder {
        public TextView usernameView;
        public ImageView lockIconView;
    }
}
