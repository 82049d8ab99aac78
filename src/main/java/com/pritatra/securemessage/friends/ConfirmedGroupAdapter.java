/*
 * Binds a list of message groups to rows that show the group name and three buttons for chat, edit
 * and delete. Each getView call either reuses a recycled row's holder or inflates a new row, then
 * writes the name and stores the row position in each button's tag. A click reads that tag back,
 * fetches the group at that position and hands it to the listener, which is the context passed at
 * construction.
 */
package com.pritatra.securemessage.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.MessageGroup;

import java.util.List;

public final class ConfirmedGroupAdapter extends ArrayAdapter<MessageGroup> {
	private final GroupActionListener listener;

	public ConfirmedGroupAdapter(final Context context, final List<MessageGroup> groups) {
		super(context, R.layout.list_confirmed, groups);
		// The context must implement GroupActionListener, or construction fails here with a
		// ClassCastException, so the adapter has to be built from the screen that handles the
		// callbacks.
		this.listener = (GroupActionListener) context;
	}

	@Override
	public int getItemViewType(final int position) {
		return 2;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final GroupViewHolder holder;
		// A recycled row is reused only when its tag is a holder of this type; a null row or any
		// other row is replaced by a freshly inflated one.
		if (convertView != null && convertView.getTag() instanceof GroupViewHolder) {
			holder = (GroupViewHolder) convertView.getTag();
		} else {
			final LayoutInflater inflater = (LayoutInflater) MyApp.getContext().getSystemService(
																   Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_group, parent, false);

			holder = new GroupViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.list_group_name);
			holder.chatView = convertView.findViewById(R.id.list_group_chat);
			holder.editView = convertView.findViewById(R.id.list_group_edit);
			holder.deleteView = convertView.findViewById(R.id.list_group_delete);
			convertView.setTag(holder);
		}

		final MessageGroup group = getItem(position);
		holder.nameView.setText(group.name);

		// The tag is rewritten on each bind, so a recycled button reports the position of the
		// group it now shows rather than the one it showed before.
		holder.chatView.setTag(position);
		holder.chatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final int position = (Integer) v.getTag();
				final MessageGroup group = getItem(position);
				listener.onChat(group);
			}
		});

		holder.editView.setTag(position);
		holder.editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final int position = (Integer) v.getTag();
				final MessageGroup group = getItem(position);
				listener.onEdit(group);
			}
		});

		holder.deleteView.setTag(position);
		holder.deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final int position = (Integer) v.getTag();
				final MessageGroup group = getItem(position);
				listener.onDelete(group);
			}
		});

		return convertView;
	}

	static final class GroupViewHolder {
		public TextView nameView;
		public View editView;
		public View deleteView;
		public View chatView;
	}

	public interface GroupActionListener {
		void onChat(final MessageGroup group);

		void onEdit(final MessageGroup group);

		void onDelete(final MessageGroup group);
	}
}
