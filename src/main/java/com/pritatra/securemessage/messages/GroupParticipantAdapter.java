package com.pritatra.securemessage.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.Recipient;

import java.util.List;

/**
 * This adapter is used to retrieve the contact list data and display it on the UI (group participant list)
 *
 */
public final class GroupParticipantAdapter extends ArrayAdapter<Recipient> {
    private LayoutInflater inflater;

    /**
     * Creates a new adapter using the specified context
     *
     * @param context the Context to use
     */
    public GroupParticipantAdapter(Context context, List<Recipient> objects) {
        // The list is shared with the caller, so changes to it appear here after
        // notifyDataSetChanged.
        super(context, R.layout.list_group_participant, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View v, ViewGroup parent) {
        ParticipantViewHolder holder;

        if (v == null || (v.getTag() instanceof ParticipantViewHolder) == false) {
            // View is null or isn't a ParticipantViewHolder, create it
            v = inflater.inflate(R.layout.list_group_participant, parent, false);

            holder = new ParticipantViewHolder();
            holder.usernameView = (TextView)v.findViewById(R.id.list_recipient_username);
            holder.nameView = (TextView)v.findViewById(R.id.list_recipient_name);
            v.setTag(holder);
        } else {
            holder = (ParticipantViewHolder)v.getTag();
        }

        Recipient entry = getItem(position);

        holder.nameView.setText(entry.getDisplayName());

        // The second line is filled only when the display name differs from the username,
        // avoiding a duplicate name.
        if (entry.getDisplayName() != null && entry.getDisplayName().equals(entry.getUsername()) == false) {
            // Display name and username are different
            holder.usernameView.setText(entry.getUsername());
        } else {
            holder.usernameView.setText("");
        }

        return v;
    }

    /**
     * View holder - holds views within a list item
     *
     */
    static final class ParticipantViewHolder {
        public TextView nameView;
        public TextView usernameView;
    }
}
