/*
 * Reads the SIM's IMSI and the device ID from TelephonyManager into static fields shared by all
 * instances, and joins them into one identifier string.
 */
package com.pelnorex.rccRed.Helper;

import android.content.Context;
import android.telephony.TelephonyManager;

public class UuidGenerator {

	private TelephonyManager mTelephonyMgr;

	public static String _imsi, _imei, _StringUUID;

	public UuidGenerator() {

	}

	public String getStringUUID(Context context) {

		if (context != null) {

			mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			_imsi = mTelephonyMgr.getSubscriberId();
			_imei = mTelephonyMgr.getDeviceId(); // here is to retrieve IMEI
			// The joined value is stored before the IMEI check, so the static getStringUUID()
			// returns it even when this call returns null; a null context returns the last stored
			// value.
			_StringUUID = _imsi + _imei; // Combing IMSI+IMEI

			if (_imei == null)
				return null; // We still get null in IMEI
		}
		return _StringUUID;

	}
	
	public static String getIMSI(Context context){
		// A query runs only while the cache is null, so a null answer is fetched again on the next
		// call.
		if (_imsi == null){
			TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			_imsi = mTelephonyMgr.getSubscriberId();
		}
		
		return _imsi;
	}
	
	public static String getIMEI(Context context){
		if (_imei == null){
			TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			_imei = mTelephonyMgr.getDeviceId();
		}
		
		return _imei;
	}

	public static String getStringUUID() {
		return _StringUUID;
	}
	
	public static String getIMEI(){
		return _imei;
	}

}
