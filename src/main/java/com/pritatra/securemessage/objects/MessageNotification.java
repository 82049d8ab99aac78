/*
 * Parses a notification that a friend received or read messages, made of the friend name, a
 * read-state code mapped through ReadState, and the affected message ids.
 */
package com.pritatra.securemessage.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageNotification {

	public final String friend;
	public final ReadState type;
	public final List<Integer> ids;

	public MessageNotification(final JSONObject body) throws JSONException {
		friend = body.getString("friend");
		// ReadState.fromCode returns null for any code other than 0 or 1, so type can be null.
		type = ReadState.fromCode(body.getInt("type"));
		ids = new ArrayList<>();
		JSONArray idsArray = body.getJSONArray("ids");
		for (int i = 0; i < idsArray.length(); i++) {
			ids.add(idsArray.getInt(i));
		}
	}

	@Override
	public String toString() {
		// Joins ids with ", ", so ids 3 and 7 print as "3, 7".
		String idString = "";
		if (ids != null && !ids.isEmpty()) {
			for (Integer id : ids) {
				if (!idString.isEmpty()) {
					idString += ", ";
				}
				idString += id;
			}
		}
		return "MessageNotification [friend=" + friend + ", type=" + type + ", ids=" + idString + "]";
	}
}
