/*
 * Decides from a saved timestamp whether the user must log in again. storeLastLoginTime writes the
 * current time to private preferences. checkNeedLoginByLastLoginTime reads that time back and
 * skips login only when it falls within the past day.
 */
package com.pelnorex.rccRed.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelnorex.rccRed.RcEnum;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class LoginHelper {

	// check need login or not, return true if need
	public static Boolean checkNeedLoginByLastLoginTime(Context ctx) {

		SharedPreferences settings = ctx.getSharedPreferences(
				"PREF_RCCOMM",
				Activity.MODE_PRIVATE);

		// The fallback timestamp lies in the past, so with nothing stored a login is required.
		String lastCheckTimeString = settings.getString("lastLoginTime", "2011-01-01T00:00:00");

		Boolean isNeedLogin = true;

		try {
			Date lastLoginDate = RcEnum.SAVE_FORMAT.parse(lastCheckTimeString);

			Calendar cal_last = Calendar.getInstance();
			cal_last.setTime(lastLoginDate); 
			Calendar cal_now = Calendar.getInstance();
			cal_now.setTime(new Date());

			long day_diff = daysBetween(cal_last, cal_now);

			lastLoginDate.setDate(lastLoginDate.getDate() + 1);

			// True only when the stored time is under a day old. For example, stored 20:00
			// yesterday and now 09:00 gives day_diff 0, and the shifted time is after now.
			if (lastLoginDate.after(new Date()) && day_diff == 0) {
				isNeedLogin = false;
			} else {
				isNeedLogin = true;

			}

		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		return isNeedLogin;
	}

	public static void storeLastLoginTime(Context ctx) {
		String nowString = RcEnum.SAVE_FORMAT
				.format(new Date().getTime());

		SharedPreferences settings = ctx.getSharedPreferences(
				"PREF_RCCOMM",
				Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lastLoginTime", nowString);
		editor.commit();
	}

	private static long daysBetween(Calendar startDate, Calendar endDate) {
		Calendar date = (Calendar) startDate.clone();
		// Starting at -1 makes any gap up to one day count as 0, and an end that is not after the
		// start returns -1.
		long daysBetween = -1;
		while (date.before(endDate)) {
			date.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}

}
