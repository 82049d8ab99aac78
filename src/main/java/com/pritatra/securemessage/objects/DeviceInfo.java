/*
 * Collects telephony, SIM, network, device and location readings in fields and turns them into one
 * flat JSON object through toJson. Phone and network type codes become names, null fields are left
 * out because putOpt skips null values, and the CDMA, GSM, GPS and network-location groups appear
 * only when their flag is set. Coordinates and accuracies are sent as strings rounded to one
 * decimal place, and fix times as whole seconds.
 */
package com.pritatra.securemessage.objects;

import android.telephony.TelephonyManager;

import com.pritatra.securemessage.util.Logger;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

	@SuppressWarnings("unused")
	private static final String  TAG         = "com.pritatra.securemessage.objects.k";

	/**
	 * Null defaults keep a field out of the JSON until it is set.
	 */
	public               String  deviceId = null;
	public               String  number = null;
	public               int     phoneType = 0;
	public               String  networkCountryIso = null;
	public               String  networkOperator = null;
	public               String  networkOperatorName = null;
	public               int     networkType = 0;
	public               String  simSerialNumber = null;
	public               String  simCountryIso = null;
	public               String  simOperator = null;
	public               String  simOperatorName = null;
	public               String  subscriberId = null;
	public               String  deviceSoftwareVersion = null;

	public               String  bssid = null;

	public               String  androidId = null;

	public               String  model = null;

	// CDMA
	public               boolean hasCdma = false;

	/**
	 * Sent only when hasCdma is true; as ints they are never skipped, so zero values are sent too.
	 */
	public               int     cdmaNetworkId = 0;
	public               int     cdmaSystemId = 0;
	public               int     cdmaBaseStationId = 0;

	private              double  rawLatitude = 0;
	private              double  rawLongitude = 0;
	// GPS location
	private              boolean hasGps = false;
	/**
	 * Boxed so an unset reading can be null; they are read only when hasGps is true.
	 */
	private              Double  gpsLatitude = null;
	private              Double  gpsLongitude = null;
	private              Float   gpsAccuracy = null;
	/**
	 * Fix time in milliseconds; toJson truncates it to whole seconds, so 1699 ms becomes 1.
	 */
	private              long    gpsFixTime = 0;
	// network location
	private              boolean hasNetworkLocation = false;
	private              Double  networkLatitude = null;
	private              Double  networkLongitude = null;
	private              Float   networkAccuracy = null;
	private              long    networkFixTime = 0;

	// GSM
	public boolean hasGsm    = false;
	/**
	 * Sent only when hasGsm is true, zero values included.
	 */
	public int     gsmCid    = 0;
	public int     gsmLac    = 0;
	public int     gsmPsc    = 0;
	
	/**
	 * Like bssid, androidId, model and lang, this is written whatever the flags, provided it is
	 * not null.
	 */
	public String  wifiMacAddress = null;
	public String  lang = null;


	public final JSONObject toJson() {
		try {
			final JSONObject json = new JSONObject();

			json.putOpt("deviceId",              this.deviceId);
			// Compares against the TelephonyManager phone type constants; the default 0 equals
			// PHONE_TYPE_NONE and gives "None", and any unlisted value gives "UNKNOWN".
			json.putOpt("phoneType",             (phoneType == TelephonyManager.PHONE_TYPE_NONE             ? "None" :
												 (phoneType == TelephonyManager.PHONE_TYPE_GSM              ? "GSM"  :
												 (phoneType == TelephonyManager.PHONE_TYPE_CDMA             ? "CDMA" :
												 (phoneType == TelephonyManager.PHONE_TYPE_SIP              ? "SIP"  :
												 "UNKNOWN")))));
			json.putOpt("number",                this.number);
			json.putOpt("networkCountryIso",     this.networkCountryIso);
			json.putOpt("networkOperator",       this.networkOperator);
			json.putOpt("networkOperatorName",   this.networkOperatorName);
			json.putOpt("simSerialNumber",       this.simSerialNumber);
			json.putOpt("simCountryIso",         this.simCountryIso);
			json.putOpt("simOperator",           this.simOperator);
			json.putOpt("simOperatorName",       this.simOperatorName);
			json.putOpt("subscriberId",          this.subscriberId);
			json.putOpt("deviceSoftwareVersion", this.deviceSoftwareVersion);
			// Each listed TelephonyManager network type maps to its name; the default 0 and any
			// type not in this chain give "UNKNOWN".
			json.putOpt("networkType",           (networkType == TelephonyManager.NETWORK_TYPE_1xRTT     ? "1xRTT" :
												 (networkType == TelephonyManager.NETWORK_TYPE_CDMA      ? "CDMA" :
												 (networkType == TelephonyManager.NETWORK_TYPE_EDGE      ? "EDGE" :
                                                 (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0    ? "EVDO_0" :
												 (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A    ? "EVDO_A" :
												 (networkType == TelephonyManager.NETWORK_TYPE_EVDO_B    ? "EVDO_B" :
                                                 (networkType == TelephonyManager.NETWORK_TYPE_GPRS      ? "GPRS" :
												 (networkType == TelephonyManager.NETWORK_TYPE_HSDPA     ? "HSDPA" :
												 (networkType == TelephonyManager.NETWORK_TYPE_HSPA      ? "HSPA" :
                                                 (networkType == TelephonyManager.NETWORK_TYPE_IDEN      ? "IDEN" :
												 (networkType == TelephonyManager.NETWORK_TYPE_HSUPA     ? "HSUPA" :
												 (networkType == TelephonyManager.NETWORK_TYPE_UMTS      ? "UMTS" :
                                                 (networkType == TelephonyManager.NETWORK_TYPE_LTE       ? "LTE" :
												 (networkType == TelephonyManager.NETWORK_TYPE_EHRPD     ? "EHRPD" :
												 (networkType == TelephonyManager.NETWORK_TYPE_HSPAP     ? "HSPAP" :
                                                 "UNKNOWN"))))))))))))))));
			json.putOpt("wifiMacAddress",        this.wifiMacAddress);
			json.putOpt("bssid",                 this.bssid);
			json.putOpt("androidId",             this.androidId);
			json.putOpt("model",                 this.model);
			json.putOpt("lang",                  this.lang);

			if(this.hasCdma) {
				json.putOpt("cdmaNetworkId",       this.cdmaNetworkId);
				json.putOpt("cdmaSystemId",        this.cdmaSystemId);
				json.putOpt("cdmaBaseStationId",   this.cdmaBaseStationId);
			}

			if(this.hasGsm) {
				json.putOpt("gsmCid",              this.gsmCid);
				json.putOpt("gsmLac",              this.gsmLac);
				json.putOpt("gsmPsc",              this.gsmPsc);
			}

			if(this.hasGps) {
				// Locale.US fixes the decimal separator as '.', and %.1f rounds, so 51.4779
				// becomes "51.5"; the value goes out as a string, not a number.
				json.putOpt("gpsLastLatitude",            String.format(Locale.US, "%.1f", this.gpsLatitude));
				json.putOpt("gpsLastLongitude",           String.format(Locale.US, "%.1f", this.gpsLongitude));
				json.putOpt("gpsAccuracyMeters",          String.format(Locale.US, "%.1f", this.gpsAccuracy));
				json.putOpt("gpsLastLocationFixTimeUTC",  TimeUnit.MILLISECONDS.toSeconds(this.gpsFixTime));
			}

			if(this.hasNetworkLocation) {
				// Same rounding and string form as the GPS block.
				json.putOpt("networkLastLatitude",            String.format(Locale.US, "%.1f", this.networkLatitude));
				json.putOpt("networkLastLongitude",           String.format(Locale.US, "%.1f", this.networkLongitude));
				json.putOpt("networkAccuracyMeters",          String.format(Locale.US, "%.1f", this.networkAccuracy));
				json.putOpt("networkLastLocationFixTimeUTC",  TimeUnit.MILLISECONDS.toSeconds(this.networkFixTime));
			}

			return json;
		} catch(JSONException e) {
			Logger.fatal("Error creating JSON object");
		}

		return null;
	}


}
