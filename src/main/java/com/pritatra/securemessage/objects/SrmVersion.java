/*
 * Carries the current and floor version numbers read from JSON; both keys are required, and the
 * no-argument constructor leaves both values at zero.
 */
package com.pritatra.securemessage.objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class SrmVersion {

	public int currentVersion;
	public int floorVersion;

	public SrmVersion() {
	}

	public SrmVersion(final JSONObject json) throws JSONException {
		currentVersion = json.getInt("current_version");
		floorVersion = json.getInt("floor_version");
	}

	@Override
	public String toString() {
		return "SrmVersion[mCurrentVersion=" + currentVersion + ", mFloorVersion=" + floorVersion + "]";
	}
}
