package com.pritatra.securemessage.conversation;

import android.view.View;

import com.pritatra.securemessage.objects.Message2;

/**
 * The host of a conversation list: what its rows (ConversationItem.bindView/handleContextItem)
 * ask it to do.
 */
public interface ConversationHandler {
	/** The "load more" row is shown: load the previous page. */
	void onLoadMoreClick(View itemView);

	/**
	 * Row context menu actions; each one receives the message of that row.
	 */
	void onDeleteMessage(Message2 message);

	void onDestroyMessage(Message2 message);

	void onSaveAttachment(Message2 message);

	/** Sends a message again whose send failed. */
	void onRetrySend(Message2 message);
}
