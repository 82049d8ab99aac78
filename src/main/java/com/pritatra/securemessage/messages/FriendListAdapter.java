/*
 * Adapts a list of Friend objects to the platform's two-line list item. The first line shows the
 * display name; the second shows the username, but only when it differs from the display name.
 */
package com.pritatra.securemessage.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pritatra.securemessage.objects.Friend;

import java.util.List;

/**
 * Friends to pick from (add participant): the display name, with the username below it when the
 * two differ.
 */
public final class FriendListAdapter extends ArrayAdapter<Friend> {
    private final LayoutInflater inflater;

    public FriendListAdapter(Context context, List<Friend> friends) {
        super(context, android.R.layout.simple_list_item_2, friends);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled row is reused as it is; a new row is inflated only when none is offered.
        if (v == null) {
            v = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Friend friend = getItem(position);
        // Example: if the display name equals the username, the second line is empty; a display
        // name "Ann" with username "ann_k" shows both lines.
        String displayName = friend.getDisplayName();
        ((TextView) v.findViewById(android.R.id.text1)).setText(displayName);
        ((TextView) v.findViewById(android.R.id.text2))
                .setText(friend.username.equals(displayName) ? "" : friend.username);
        return v;
    }
}
