package com.pritatra.securemessage.util;

import java.net.InetAddress;

public final class DnsUtils {

	private DnsUtils() {
	}

	/**
	 * The IP address of the host, or null when it is null or cannot be resolved.
	 */
	public static String resolveHost(String hostname) {
		if (hostname == null)
			return null;
		try {
			return InetAddress.getByName(hostname).getHostAddress();
		} catch (Exception e) {
			Logger.warn("Could not resolve host [" + hostname + "]");
			return null;
		}
	}
}
