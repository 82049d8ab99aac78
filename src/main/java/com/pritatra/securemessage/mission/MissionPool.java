package com.pritatra.securemessage.mission;

import java.util.ArrayList;
import java.util.List;

/**
 * Backup hosts for the REST client. After the primary host fails a hold is placed, and requests go
 * to the current backup host until the hold lapses or the backup fails too.
 */
public final class MissionPool {

	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private static final long HOLD_TIME = 10 * 60 * 1000;

	private final List<String> backupHosts = new ArrayList<>();
	private int current = -1;
	private long holdUntil = 0;

	public synchronized boolean isHeld() {
		// An expired hold is cleared when it is read, so isHeld is true only until holdUntil has
		// passed.
		if (holdUntil > 0 && holdUntil < System.currentTimeMillis()) {
			holdUntil = 0;
		}
		return holdUntil > 0;
	}

	/**
	 * The backup host to use, null when there is none; with next, the following candidate is
	 * picked first.
	 */
	public synchronized String getBackupHostname(boolean next) {
		if (backupHosts.isEmpty()) {
			return null;
		}
		// The first call after setBackupHosts picks index 0. Each later call with next wraps
		// around: with three hosts, index 2 goes to 0.
		if (next || current < 0) {
			current = (current + 1) % backupHosts.size();
		}
		return backupHosts.get(current);
	}

	public synchronized void startHold() {
		holdUntil = System.currentTimeMillis() + HOLD_TIME;
	}

	public synchronized void stopHold() {
		holdUntil = 0;
	}

	public synchronized void setBackupHosts(List<String> hosts) {
		backupHosts.clear();
		backupHosts.addAll(hosts);
		// Resetting to -1 makes the next lookup start again at the first host of the new list.
		current = -1;
	}
}
