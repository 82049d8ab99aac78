/*
 * Feeds the list view from the live item list of one Conversation, reading it on every call
 * instead of copying it, so notifyDataSetChanged is enough after the list changes. Each item
 * reports its own view type and whether it is clickable, and builds its own view. The adapter then
 * binds that view to the handler so the row's actions reach the host.
 */
package com.pritatra.securemessage.conversation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pritatra.securemessage.objects.Conversation;
import com.pritatra.securemessage.objects.ConversationItem;

/**
 * List adapter over a conversation's items; each item makes and binds its own row.
 */
public class ConversationAdapter extends BaseAdapter {

	private final Context context;
	private final ConversationHandler handler;
	private final Conversation conversation;

	public ConversationAdapter(Context context, ConversationHandler handler, Conversation conversation) {
		this.context = context;
		this.handler = handler;
		this.conversation = conversation;
	}

	@Override
	public int getCount() {
		return conversation.getItems().size();
	}

	@Override
	public ConversationItem getItem(int position) {
		return conversation.getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift when items are inserted above.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Each item's getViewType must return 0 to 3, since the list recycles views per type.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isClickable();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConversationItem item = getItem(position);
		// The item may reuse convertView when it already has the right type.
		View view = item.getView(context, this, position, convertView, parent);
		item.bindView(handler, view);
		return view;
	}
}
