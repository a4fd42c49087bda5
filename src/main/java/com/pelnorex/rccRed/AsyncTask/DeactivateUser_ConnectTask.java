/*
 * Asks the server, through ConnectHelper_AuthorizeUser.processDeactivateUser, to deactivate a
 * target user on behalf of a user, then broadcasts GET_PERSON_DEACTIVATE_USER with the outcome.
 */
package com.pelnorex.rccRed.AsyncTask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_AuthorizeUser;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;

public class DeactivateUser_ConnectTask extends AsyncTask<String, String, String> {
	String _userID;
	String _targetUserID;
	boolean _isResultOK;
	Context _context;
	
	public DeactivateUser_ConnectTask(String userID, String targetUserID, Context context){
		_userID = userID;
		_targetUserID = targetUserID; 
		_context = context;
	}
	
	//Do background task
	@Override
	protected String doInBackground(String... arg0) {
		try{
			// With either ID null no request is made and _isResultOK keeps its default false, so
			// the broadcast reports failure; a thrown exception does the same.
			if(_userID != null && _targetUserID != null)
				_isResultOK = ConnectHelper_AuthorizeUser.processDeactivateUser(_userID,_targetUserID);

		}catch(Exception e){
			_isResultOK = false;
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
	     super.onPostExecute(result);
	     
	     Intent intent = new Intent();
	     intent.setAction(MyBroadcastReceiver.BroadCastType.GET_PERSON_DEACTIVATE_USER.getAction());

	     intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK , _isResultOK);
	     _context.sendBroadcast(intent);
	}

}
