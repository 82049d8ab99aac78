/*
 * Binds recipients to rows with a name, a badge image, a second text line and four buttons for
 * chat, edit, delete and add. Rows split on whether the recipient has a device contact. For a
 * contact, the badge comes from the contacts provider, and the buttons and second line depend on
 * the username and hasInfo. Other recipients get a fixed icon and the chat, edit and delete
 * buttons. Clicks read the position stored in each button's tag, fetch the recipient at that
 * position and pass it to the listener, which is the context given at construction.
 */
package com.pritatra.securemessage.friends;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.Recipient;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public final class ConnectionAdapter extends ArrayAdapter<Recipient> {
	private final ConnectionActionListener listener;
	private Context context;

	public ConnectionAdapter(final Context context, final List<Recipient> contacts) {
		super(context, R.layout.list_connection, contacts);
		// The context must implement ConnectionActionListener, or construction fails with a
		// ClassCastException; it is also kept to reach the content resolver when loading contact
		// photos.
		this.listener = (ConnectionActionListener) context;
		this.context = context;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(final int position) {
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ConnectionViewHolder holder;
		// Rows whose tag is not a holder of this type are not reused; a new row is inflated
		// instead.
		if (convertView != null && convertView.getTag() instanceof ConnectionViewHolder) {
			holder = (ConnectionViewHolder) convertView.getTag();
		} else {
			final LayoutInflater inflater = (LayoutInflater) MyApp.getContext().getSystemService(
																   Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_connection, parent, false);

			holder = new ConnectionViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.connection_name);
			holder.badgeView = (ImageView) convertView.findViewById(R.id.connection_badge);
			holder.discoveredNameView = (TextView) convertView.findViewById(R.id.connection_discovered_name);
			holder.chatSecureView = convertView.findViewById(R.id.list_connection_chat_secure);
			holder.editView = convertView.findViewById(R.id.list_connection_edit);
			holder.deleteView = convertView.findViewById(R.id.list_connection_delete);
			holder.addView = convertView.findViewById(R.id.list_connection_add);
			convertView.setTag(holder);
		}

		final Recipient connection = getItem(position);
		holder.nameView.setText(connection.getDisplayName());

		// Every branch below sets the visibility of all four buttons and the text of the second
		// line, because a recycled row would otherwise keep the state of the recipient it showed
		// before.
		if (connection.contact != null) {
			// The contact id is appended to the contacts content URI to address this one contact's
			// photo.
			final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, connection.contact.contactId);
			final InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
					context.getContentResolver(), uri);
			// A null stream means the contact has no photo, so the stock contact picture is shown;
			// otherwise the stream is decoded into the badge and then closed.
			if (inputStream == null) {
				holder.badgeView.setImageResource(R.drawable.ic_contact_picture);
			} else {
				holder.badgeView.setImageBitmap(BitmapFactory.decodeStream(inputStream));
				IOUtils.closeQuietly(inputStream);
			}

			// Default
			holder.editView.setVisibility(View.GONE);
			holder.deleteView.setVisibility(View.GONE);

			// Exactly one button ends up visible for a contact: chat when a username is known,
			// delete when there is no username but hasInfo is true, and add otherwise. For
			// example, a contact with username "ann" shows only chat, with "ann" on the second
			// line.
			if (connection.getUsername() != null) {
				holder.addView.setVisibility(View.GONE);

				holder.chatSecureView.setVisibility(View.VISIBLE);
				holder.editView.setVisibility(View.GONE);
				holder.deleteView.setVisibility(View.GONE);
			} else if (connection.hasInfo()) {
				holder.editView.setVisibility(View.GONE);
				holder.deleteView.setVisibility(View.VISIBLE);

				holder.addView.setVisibility(View.GONE);
				holder.chatSecureView.setVisibility(View.GONE);
			} else {
				holder.addView.setVisibility(View.VISIBLE);
				holder.chatSecureView.setVisibility(View.GONE);
				holder.editView.setVisibility(View.GONE);
				holder.deleteView.setVisibility(View.GONE);
			}

			// Second line
			if (connection.getUsername() == null) {
				// With no username, a contact with info reads as invited. Otherwise the line
				// is cleared so text from a recycled row does not linger.
				if (connection.hasInfo()) {
					holder.discoveredNameView.setText(R.string.contact_invited);
				} else {
					holder.discoveredNameView.setText(null);
				}
			} else {
				holder.discoveredNameView.setText(connection.getUsername());
			}
		} else {
			// A recipient with no device contact always shows the chat, edit and delete buttons
			// and never add.
			holder.badgeView.setImageResource(R.drawable.discovered_friend_icon);

			// Default
			holder.editView.setVisibility(View.VISIBLE);
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.chatSecureView.setVisibility(View.VISIBLE);

			holder.addView.setVisibility(View.GONE);

			// Second line
			if (connection.getUsername() == null || connection.getUsername().equals(connection.getDisplayName())) {
				// Left empty when the username would only repeat the display name shown above.
				holder.discoveredNameView.setText(null);
			} else {
				holder.discoveredNameView.setText(connection.getUsername());
			}
		}

		// Tags are rewritten on each bind, so a click on a recycled row's button resolves to the
		// recipient now shown there.
		holder.chatSecureView.setTag(position);
		holder.chatSecureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final int position = (Integer) v.getTag();
				final Recipient connection = getItem(position);
				listener.onChat(connection);
			}
		});

		holder.editView.setTag(position);
		holder.editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final int position = (Integer) v.getTag();
				final Recipient connection = getItem(position);
				listener.onEdit(connection);
			}
		});

		holder.deleteView.setTag(position);
		holder.deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final int position = (Integer) v.getTag();
				final Recipient connection = getItem(position);
				listener.onDelete(connection);
			}
		});

		holder.addView.setTag(position);
		holder.addView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int position = (Integer) v.getTag();
				final Recipient connection = getItem(position);
				listener.onAdd(connection);
			}
		});

		return convertView;
	}

	static final class ConnectionViewHolder {
		public TextView nameView;
		public TextView discoveredNameView;
		public ImageView badgeView;
		public View chatSecureView;
		public View editView;
		public View deleteView;
		public View addView;
	}

	public interface ConnectionActionListener {
		public void onChat(final Recipient connection);

		public void onEdit(final Recipient connection);

		public void onDelete(final Recipient connection);

		public void onAdd(final Recipient connection);
	}
}
