/*
 * Contract for one row of a conversation view: it supplies its view type and view, binds to a
 * ConversationHandler, builds and handles its own context menu, reports whether it is clickable
 * and serializes itself to JSON.
 */
package com.pritatra.securemessage.objects;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pritatra.securemessage.conversation.ConversationAdapter;
import com.pritatra.securemessage.conversation.ConversationHandler;

import org.json.JSONException;
import org.json.JSONObject;

public interface ConversationItem {
	int getViewType();
	View getView(Context context, ConversationAdapter adapter, int position, View convertView, ViewGroup parent);
  
	void createContextMenu(ContextMenu menu, MenuInflater inflater);
	void bindView(ConversationHandler handler, View view);
	boolean isClickable();
	boolean handleContextItem(ConversationHandler handler, MenuItem menuItem);
	JSONObject toJson() throws JSONException;
}
