/*
 * Classifies the SIM by the start of its IMSI, read from TelephonyManager, and also exposes the
 * raw IMSI and the device ID.
 */
package com.pelnorex.rccRed.Helper;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelecomProviderHelper {

	public static enum TelecomProvider {
		CHINA, HONGKONG, OTHERS, UNKNOW;
	}

	/**
	 * A null IMSI gives UNKNOW, 46000 through 46003 give CHINA, and any 454 prefix gives HONGKONG;
	 * anything else, such as 46005, gives OTHERS.
	 */
	public static TelecomProvider isInChina(Context context) {
		String imsi = getIMSI(context);
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
				return TelecomProvider.CHINA;
			} else if (imsi.startsWith("46001")) { /**Unicom**/
				return TelecomProvider.CHINA;
			} else if (imsi.startsWith("46003")) { /**Telecom**/
				return TelecomProvider.CHINA;
			} else if (imsi.startsWith("454")) {
				return TelecomProvider.HONGKONG;
			}
		} else {
			return TelecomProvider.UNKNOW;
		}

		return TelecomProvider.OTHERS;
	}

	public static String getIMSI(Context context) {
		TelephonyManager ts = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return ts.getSubscriberId();
	}

	public static String getIMEI(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getDeviceId();
	}
}
