package com.pritatra.securemessage.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public final class PhoneUtils {

	private PhoneUtils() {
	}

	/**
	 * "+" and the country calling code of the SIM's (else the network's, else the locale's) country.
	 */
	public static String getDialingCode(Context context, Locale locale) {
		String region = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			region = tm.getSimCountryIso();
			if (region == null || region.isEmpty())
				region = tm.getNetworkCountryIso();
		}
		if (region == null || region.isEmpty())
			region = locale.getCountry();
		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US));
		return code > 0 ? "+" + code : "+";
	}
}
