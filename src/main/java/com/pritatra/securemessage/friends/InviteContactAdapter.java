/*
 * Shows each contact item as an invite row: a title naming the action, chosen by whether the item
 * is an email or a phone entry, then the item's value and type.
 */
package com.pritatra.securemessage.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.ContactEmail;
import com.pritatra.securemessage.objects.ContactItem;
import com.pritatra.securemessage.objects.ContactPhone;

import java.util.List;

public final class InviteContactAdapter extends ArrayAdapter<ContactItem> {
	/**
	 * Kept to reach the layout inflater when a new row must be inflated.
	 */
	private final Context context;

	public InviteContactAdapter(final Context context, final List<ContactItem> invites) {
		super(context, R.layout.list_invite_contact_item, invites);
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final InviteViewHolder holder;
		// A row is reused only when its tag holds an InviteViewHolder; otherwise a new row is
		// inflated, and its three text views are looked up once and stored in the tag.
		if (convertView != null && convertView.getTag() instanceof InviteViewHolder) {
			holder = (InviteViewHolder) convertView.getTag();
		} else {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_invite_contact_item, parent, false);
			holder = new InviteViewHolder();

			holder.titleView = (TextView) convertView.findViewById(R.id.list_invite_title);
			holder.valueView = (TextView) convertView.findViewById(R.id.list_invite_value);
			holder.typeView = (TextView) convertView.findViewById(R.id.list_invite_type);
			convertView.setTag(holder);
		}

		final ContactItem contactItem = getItem(position);

		// Set action to text or email
		if (contactItem instanceof ContactEmail) {
			// Email items get the send-email title and phone items the send-text title; the choice
			// follows the item's runtime class.
			holder.titleView.setText(R.string.invite_contact_send_email);
		} else if (contactItem instanceof ContactPhone) {
			holder.titleView.setText(R.string.invite_contact_send_text);
		}

		// Details
		holder.valueView.setText(contactItem.getValue());
		holder.typeView.setText(contactItem.getType());

		return convertView;
	}

	static final class InviteViewHolder {
		public TextView titleView;
		public TextView valueView;
		public TextView typeView;
	}
}
