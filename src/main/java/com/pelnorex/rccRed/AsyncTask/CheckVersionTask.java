/*
 * Reads the installed app's version name from the package manager in the background and passes it
 * with the user ID to ConnectHelper_CheckVersion.checkVersion. Nothing happens when the user ID is
 * null, and any exception is swallowed.
 */
package com.pelnorex.rccRed.AsyncTask;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.pelnorex.rccRed.connect_helper.ConnectHelper_CheckVersion;

// app version check
public class CheckVersionTask extends AsyncTask<String, String, String>{
	String _userID;
	Context _context;
	
	public CheckVersionTask(String userID, Context context){
		_userID = userID;
		_context = context;
	}
	
	//Do background task
	@Override
	protected String doInBackground(String... urls) {
		try{
			if(_userID != null){
					String app_ver = "";
				    PackageInfo info;
					info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
					app_ver = info.versionName;
					ConnectHelper_CheckVersion.checkVersion(app_ver, _userID);
			}
		}catch(Exception e){
			//eat the exception
		}
		return null;	
	}
}
