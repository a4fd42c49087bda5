/*
 * Asks the server, off the UI thread, to reset a target user on behalf of a user. It then
 * broadcasts GET_PERSON_RESET_USER with the result flag through the given context.
 */
package com.pelnorex.rccRed.AsyncTask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_AuthorizeUser;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;

public class ResetUser_ConnectTask extends AsyncTask<String, String, String> {
	String _userID; 
	String _targetUserID;
	Context _context;
	
	boolean _isResultOK;

	public ResetUser_ConnectTask(String userID, String targetUserID, Context context) {
		this._userID = userID;
		this._targetUserID = targetUserID; 
		this._context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
		
			// A missing ID skips the request, and _isResultOK keeps its default of false, so the
			// broadcast still goes out and reports failure.
			if (this._userID == null || this._targetUserID == null)
				return null;
			
			this._isResultOK = ConnectHelper_AuthorizeUser.processResetUser(_userID, this._targetUserID); 
		}
		catch (Exception e) {
			// A thrown exception counts as failure instead of ending the task.
			this._isResultOK = false;
		}
		
		return null;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		Intent intent = new Intent();

		intent.setAction(MyBroadcastReceiver.BroadCastType.GET_PERSON_RESET_USER.getAction());
		
		intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, this._isResultOK);
		
		this._context.sendBroadcast(intent);
	}

	
	
}
