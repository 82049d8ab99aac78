/*
 * Holds a user's account preferences and the emails and phone numbers linked for discovery. Its
 * defaults come back on reset, copying replaces the current values rather than merging them, and
 * the JSON form leaves out empty lists.
 */
package com.pritatra.securemessage.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountSettings {

	public final List<DiscoverableIdentity> linkedEmails;
	public final List<DiscoverableIdentity> linkedPhoneNumbers;
	/**
	 * Both initialized flags start false and readReceipts starts true; the constructor and reset
	 * must keep these same defaults.
	 */
	public boolean settingsInitialized;
	public boolean discoverabilityInitialized;
	public boolean readReceipts;

	public AccountSettings() {
		linkedEmails = new ArrayList<>();
		linkedPhoneNumbers = new ArrayList<>();
		settingsInitialized = false;
		discoverabilityInitialized = false;
		readReceipts = true;
	}

	public void reset() {
		settingsInitialized = false;
		discoverabilityInitialized = false;
		readReceipts = true;
		linkedEmails.clear();
		linkedPhoneNumbers.clear();
	}

	public void copyFrom(final AccountSettings source) {
		// Resetting first means a null source leaves this object at its defaults, and old list
		// entries are never kept alongside the copied ones.
		reset();
		if (source == null) {
			return;
		}
		settingsInitialized = source.settingsInitialized;
		discoverabilityInitialized = source.discoverabilityInitialized;
		readReceipts = source.readReceipts;
		// addAll copies element references, so both settings objects share the same
		// DiscoverableIdentity instances.
		linkedEmails.addAll(source.linkedEmails);
		linkedPhoneNumbers.addAll(source.linkedPhoneNumbers);
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();

		json.put("settings_initialized", settingsInitialized);
		json.put("discoverability_initialized", discoverabilityInitialized);
		json.put("read_receipts", readReceipts);
		// The three flags are always written, but each list key is left out when its list is
		// empty, so a reader must treat a missing key as no entries.
		if (!linkedEmails.isEmpty()) {
			final JSONArray jsonEmails = new JSONArray();
			for (final DiscoverableIdentity linkedEmail : linkedEmails) {
				jsonEmails.put(linkedEmail.toJson());
			}
			json.put("linked_emails", jsonEmails);
		}
		if (!linkedPhoneNumbers.isEmpty()) {
			final JSONArray jsonPhoneNumbers = new JSONArray();
			for (final DiscoverableIdentity linkedPhoneNumber : linkedPhoneNumbers) {
				jsonPhoneNumbers.put(linkedPhoneNumber.toJson());
			}
			json.put("linked_phone_numbers", jsonPhoneNumbers);
		}
		return json;
	}

	@Override
	public String toString() {
		// Only the list sizes are printed, not the linked identities themselves.
		return "AccountSettings [" +
				"settingsInitialized=" + settingsInitialized +
				", discoverabilityInitialized=" + discoverabilityInitialized +
				", readReceipts=" + readReceipts +
				", linkedEmails=" + linkedEmails.size() +
				", linkedPhoneNumbers=" + linkedPhoneNumbers.size() +
				"]";
	}
}
