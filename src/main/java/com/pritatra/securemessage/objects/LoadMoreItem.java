/*
 * A conversation row that carries no data and asks the handler to load more items; fromJson
 * ignores its input and toJson writes an empty object.
 */
package com.pritatra.securemessage.objects;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pritatra.securemessage.R;
import com.pritatra.securemessage.conversation.ConversationAdapter;
import com.pritatra.securemessage.conversation.ConversationHandler;

import org.json.JSONObject;

public final class LoadMoreItem implements ConversationItem {
    public static LoadMoreItem fromJson(JSONObject json) {
        return new LoadMoreItem();
    }

    @Override
    public final int getViewType() {
        return 2;
    }

    @Override
    public final View getView(Context context, ConversationAdapter conversationAdapter, int position, View convertView, ViewGroup viewGroup) {
        // A recycled view is reused only when its root id marks it as this row's layout; any other
        // view is replaced by a fresh inflation.
        if (convertView == null || convertView.getId() != R.id.convo_row_load) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.conversation_row_load, viewGroup, false);
        }

        return convertView;
    }

    @Override
    public final void createContextMenu(ContextMenu menu, MenuInflater menuInflater) {
    }

    @Override
    public final void bindView(ConversationHandler conversationHandler, View itemView) {
        // Binding the row calls onLoadMoreClick straight away with the row's view, so what that
        // method does happens whenever the row is bound.
        conversationHandler.onLoadMoreClick(itemView);
    }

    @Override
    public final boolean handleContextItem(ConversationHandler conversationHandler, MenuItem menuItem) {
        // No context menu items are created, so there is never one to handle.
        return false;
    }

    @Override
    public final boolean isClickable() {
        return true;
    }

    @Override
    public final JSONObject toJson() {
        return new JSONObject();
    }
}
