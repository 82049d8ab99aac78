/*
 * A conversation item noting that a user deleted the messages of a chat up to a given server id.
 * Conversation.addDeletedMessage reads lastMsgId to purge older messages and then appends the
 * notice, and Conversation.fromJson rebuilds it through the static fromJson from its stored class
 * name. In the list it renders as a non-clickable row showing who deleted and when, with no
 * context menu.
 */
package com.pritatra.securemessage.objects;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.conversation.ConversationAdapter;
import com.pritatra.securemessage.conversation.ConversationHandler;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationDeletedMsg implements ConversationItem {

    public final String srcUsername;
    final String dstUsername;
    /**
     * Server id of the last deleted message; Conversation removes messages with this id or a lower
     * one.
     */
    public final int lastMsgId;
    /**
     * Restored from JSON by fromJson, or set to the load time when the JSON has none.
     */
    private final Date timestamp;

    private ConversationDeletedMsg(final String src, final String dst,
            final int lastMsgId, final Date timestamp) {
        this.srcUsername = src;
        this.dstUsername = dst;
        this.lastMsgId = lastMsgId;
        this.timestamp = timestamp;
    }

    public static ConversationDeletedMsg fromJson(final JSONObject obj) throws JSONException {
        final String src = obj.getString("src_username");
        final String dst = obj.getString("dst_username");
        final int last = obj.getInt("last_msg_id");
        // Timestamp is optional; defaults to the current time
        final long t = obj.optLong("timestamp", 0);
        final Date now;
        if (t <= 0) {
            now = new Date();
        } else {
            now = new Date(t);
        }
        return new ConversationDeletedMsg(src, dst, last, now);
    }

    @Override
    public final int getViewType() {
        return 3;
    }

    @Override
    public final boolean isClickable() {
        return false;
    }

    @Override
    public final View getView(final Context context, final ConversationAdapter owner, final int position,
            final View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        final View v;
        // A recycled view is reused only if its tag is this class's ViewHolder; a view left by
        // another item type causes a fresh inflation.
        if (convertView == null ||
                !(convertView.getTag() instanceof ViewHolder)) {
            final LayoutInflater inflater =
                    (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.conversation_deleted, parent, false);
            holder = new ViewHolder();
            holder.text = v
                    .findViewById(R.id.conversation_deleted);
            holder.time = v
                    .findViewById(R.id.conversation_deleted_time);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder)convertView.getTag();
        }

        // Set the text
        final boolean myMessage = this.srcUsername.equals(MyApp.getUsername());
        final Friend friend = MyApp.getFriendData().getFriend(this.srcUsername);
        final String name = friend == null ? this.srcUsername : friend.getDisplayName();
        if (myMessage) {
            holder.text.setText(R.string.conversation_deleted_row_me);
        } else {
            final String fmt = context.getString(
                    R.string.conversation_deleted_row);
            holder.text.setText(String.format(fmt, name));
        }

        // Set the time
        final DateFormat format;
        // Notices from today show only the short time; older ones show the short date and time.
        if (DateUtils.isToday(this.timestamp.getTime())) {
            format = DateFormat
                    .getTimeInstance(DateFormat.SHORT);
        } else {
            format = DateFormat
                    .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        }
        holder.time.setText(format.format(this.timestamp));
        return v;
    }

    @Override
    public final void createContextMenu(final ContextMenu menu,
            final MenuInflater inflater) {
    }

    @Override
    public final boolean handleContextItem(final ConversationHandler convo, final MenuItem item) {
        return false;
    }

    @Override
    public final void bindView(final ConversationHandler fragment, final View root) {
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        final JSONObject obj = new JSONObject();
        obj.put("src_username", this.srcUsername);
        obj.put("dst_username", this.dstUsername);
        obj.put("last_msg_id", this.lastMsgId);
        // Stored as epoch milliseconds, which fromJson reads back, so the original time survives a
        // reload.
        obj.put("timestamp", this.timestamp.getTime());
        return obj;
    }

    @Override
    public final String toString() {
        return "ConversationDeletedMsg [mSrcUsername=" + this.srcUsername +
                ", mDstUsername=" + this.dstUsername +
                ", mLastMsgId=" + this.lastMsgId +
                ", mTimestamp=" + this.timestamp +
                "]";
    }

    /**
     * Caches the row's two text views in the view's tag, so a reused row skips the findViewById
     * lookups.
     */
    static final class ViewHolder {
        public TextView text;
        public TextView time;

    }
}
