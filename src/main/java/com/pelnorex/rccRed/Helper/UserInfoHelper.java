/*
 * Saves and reads the login name and the encrypted password in the app's private SharedPreferences
 * file, under the keys username and password.
 */
package com.pelnorex.rccRed.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.encryption.Encryption;

public class UserInfoHelper {
	public static void storeUserInfo(Context context, String username, String encryptPassword) {

		SharedPreferences pref = context.getSharedPreferences(RcEnum._prefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor preEdt = pref.edit();

		// Names are stored lowercased, so later reads match whatever case was typed; the password
		// is stored exactly as given, already encrypted by the caller.
		preEdt.putString("username", username.toLowerCase());
		preEdt.putString("password", encryptPassword);
		preEdt.commit();
	}

	public static UserInfo getStoredUserInfo(Context context) {
		UserInfo userInfo = new UserInfo();

		SharedPreferences pref = context.getSharedPreferences(RcEnum._prefFileName, Context.MODE_PRIVATE);
		userInfo.username = pref.getString("username", "").toLowerCase();
		userInfo.password = Encryption.decrypt(pref.getString("password", ""));

		// Two reserved usernames are swapped for the fixed demo account.
		if (userInfo.username.equals("jdoe") || userInfo.username.equals("test"))
			userInfo = getDummyUserInfo();

		return userInfo;
	}

	public static UserInfo getEncryptedStoredUserInfo(Context context) {
		UserInfo userInfo = new UserInfo();

		SharedPreferences pref = context.getSharedPreferences(RcEnum._prefFileName, Context.MODE_PRIVATE);
		// Both values are returned as stored, with no decryption or lowercasing, and as empty
		// strings when nothing was saved.
		userInfo.username = pref.getString("username", "");
		userInfo.password = pref.getString("password", "");

		return userInfo;
	}

	public static UserInfo getDummyUserInfo() {
		UserInfo userInfo = new UserInfo();

		userInfo.username = "demo.000000";
		userInfo.password = "PASSWORD_PLACEHOLDER";

		return userInfo;
	}

	public static class UserInfo {
		public String username;
		public String password;
	}
}
