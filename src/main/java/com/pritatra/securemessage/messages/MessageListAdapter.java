/*
 * Renders the shared conversation headers from MyApp.getFriendData() as rows in the message list.
 * It keeps no copy of the data: getCount and getItem read the live header list on every call, so a
 * change to that list shows after notifyDataSetChanged. getView reuses row views through a
 * MessageViewHolder stored in the view's tag. It then fills every widget in both branches of each
 * condition, because a recycled row still shows whatever the previous header left in it.
 */
package com.pritatra.securemessage.messages;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.ConversationHeader;
import com.pritatra.securemessage.objects.Message2;
import com.pritatra.securemessage.objects.MessageDirection;
import com.pritatra.securemessage.objects.NotificationType;

import java.text.DateFormat;

/**
 * This adapter is used to retrieve the message list data and display it on the UI
 *
 */
public final class MessageListAdapter extends BaseAdapter {
    /**
     * Obtained once in the constructor and reused for every row inflation.
     */
    private LayoutInflater inflater;

    /**
     * Creates a new adapter using the specified context
     *
     * @param context the Context to use
     */
    public MessageListAdapter(Context context) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        // Reads the shared header list directly, so getItem must accept any position below this
        // size.
        return MyApp.getFriendData().headers.headers.size();
    }

    @Override
    public final Object getItem(int position) {
        return MyApp.getFriendData().getHeader(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is just the position, so it does not stay with a header when the list is
        // reordered.
        return position;
    }

    @Override
    public final View getView(int position, View v, ViewGroup parent) {
        MessageViewHolder holder;
        // Colors and strings come from the application context held by MyApp, not from the parent
        // view's context.
        Context context = MyApp.getContext();

        if (v == null || (v.getTag() instanceof MessageViewHolder) == false) {
            // View is null or isn't a MessageViewHolder, create it
            v = inflater.inflate(R.layout.list_message, parent, false);

            holder = new MessageViewHolder();
            holder.nameView = (TextView) v.findViewById(R.id.list_message_name);
            holder.unreadCountView = (TextView) v.findViewById(R.id.list_message_unread_count);
            holder.lastMessageView = (TextView) v.findViewById(R.id.list_message_last_msg);
            holder.fromDelimiterView = (TextView) v.findViewById(R.id.list_message_from_delimiter);
            holder.lastMessageDateView = (TextView) v.findViewById(R.id.list_message_last_msg_date);
            holder.fromView = (TextView) v.findViewById(R.id.list_message_from);
            holder.groupIconView = (ImageView) v.findViewById(R.id.group_icon);
            holder.lockIconView = (ImageView) v.findViewById(R.id.lock_icon);

            v.setTag(holder);
        } else {
            holder = (MessageViewHolder)v.getTag();
        }

        // Safe to cast because getItem returns the header at this position from the shared list.
        ConversationHeader header = (ConversationHeader) getItem(position);

        // Set name
        holder.nameView.setText(header.isGroup() ? header.groupName : header.getDisplayName());

        Resources res = context.getResources();
        // Contacts are drawn green and everyone else gray; the same test drives the lock icon
        // below.
        holder.nameView.setTextColor(res.getColor(header.isContact() ? R.color.srgreen : R.color.srgray));

        // Set unread message count
        if (header.unreadMsgs > 0) {
            holder.unreadCountView.setVisibility(View.VISIBLE);
            // Appending "" turns the count into a String, because TextView.setText(int) would
            // treat the number as a resource id.
            holder.unreadCountView.setText(header.unreadMsgs + "");
        } else {
            holder.unreadCountView.setVisibility(View.GONE);
        }

        // Set snippet
        String textSnippet;

        // A null type means lastMsg is plain text; otherwise the type is first turned into event
        // text.
        if (header.lastMsgType == null) {
            // No message, just use exact text
            textSnippet = header.lastMsg;
        } else {
            // Group events read as words; for outgoing ones "you" stands in place of a username.
            textSnippet = Message2.getEventText(context, header.lastMsgType,
                    header.lastMsgDirection == MessageDirection.OUTGOING, header.username, header.lastMsg);

            int resId;

            // No event text was produced, so pick a fallback: a contact with an empty or null
            // lastMsg gets the encrypted placeholder, a message with lastMsgTtl above 0 gets the
            // ttl text, and anything else keeps lastMsg as it is. For example, a non-contact
            // header with lastMsgTtl 30 shows ttl_msg.
            if (textSnippet == null) {
                if (header.isContact() && (header.lastMsg == null || header.lastMsg.isEmpty())) {
                    resId = R.string.encrypted_msg_placeholder;
                } else if (header.lastMsgTtl > 0) {
                    resId = R.string.ttl_msg;
                } else {
                    // -1 marks "no resource chosen" and is tested just below.
                    resId = -1;
                }

                if (resId != -1) {
                    textSnippet = context.getString(resId);
                } else {
                    textSnippet = header.lastMsg;
                }
            }
        }

        holder.lastMessageView.setText(textSnippet);

        // Set from - only show for group messages
        if (header.isGroup() && header.lastMsgType == NotificationType.MESSAGE) {
            String from;

            // The current user's own group messages are labelled with the "you" string instead of
            // their display name.
            if (MyApp.getUsername().equals(header.username)) {
                from = context.getString(R.string.you);
            } else {
                from = header.getDisplayName();
            }

            holder.fromView.setText(from);
            holder.fromDelimiterView.setText(R.string.msg_from_delimiter);
            holder.fromView.setVisibility(View.VISIBLE);
            holder.fromDelimiterView.setVisibility(View.VISIBLE);
        } else {
            // Text is cleared and both views are hidden so a recycled group row does not keep its
            // old sender.
            holder.fromView.setText("");
            holder.fromDelimiterView.setText("");
            holder.fromView.setVisibility(View.GONE);
            holder.fromDelimiterView.setVisibility(View.GONE);
        }

        // Set date
        if (header.lastMsgDate == null) {
            holder.lastMessageDateView.setText("");
        } else {
            DateFormat dateFormat;

            // Messages from today show only a short time, older ones only a short date, both in
            // the default locale's format.
            if (DateUtils.isToday(header.lastMsgDate.getTime())) {
                dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            } else {
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            }

            holder.lastMessageDateView.setText(dateFormat.format(header.lastMsgDate));
        }

        // Both icons are set on every bind so recycled rows never keep a stale icon.
        holder.groupIconView.setVisibility(header.isGroup() ? View.VISIBLE : View.GONE);
        holder.lockIconView.setVisibility(header.isContact() ? View.VISIBLE : View.GONE);

        return v;
    }

    /**
     * View holder - holds views within a list item
     *
     */
    static final class MessageViewHolder {
        /**
         * Holder fields are filled once at inflation so that rebinding a row skips findViewById.
         */
        public TextView nameView;
        public TextView unreadCountView;
        public TextView lastMessageView;
        public TextView lastMessageDateView;
        public TextView fromView;
        public TextView fromDelimiterView;
        public ImageView groupIconView;
        public ImageView lockIconView;
    }
}
