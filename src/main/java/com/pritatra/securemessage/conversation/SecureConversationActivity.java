package com.pritatra.securemessage.conversation;

/**
 * A one-to-one conversation with a friend whose key chain we hold: messages are end-to-end
 * encrypted. Started with the same extras as ConversationActivity.
 */
public class SecureConversationActivity extends ConversationActivity {
	/**
	 * Returning true is this class's only difference from ConversationActivity.
	 */
	@Override
	protected boolean isSecure() {
		return true;
	}
}
