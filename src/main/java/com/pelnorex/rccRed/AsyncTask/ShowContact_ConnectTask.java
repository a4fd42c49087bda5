/*
 * Runs one of three contact lookups off the main thread, chosen by the task ID, and reports the
 * outcome by broadcast. doInBackground tries up to three times, one second apart, and stops at the
 * first success. Person and group detail fill the caller's PersonObj in place, while group members
 * go into a private list. onPostExecute copies those members into the caller's list and broadcasts
 * an intent whose action matches the task, with the success flag as an extra.
 */
package com.pelnorex.rccRed.AsyncTask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchGroupDetail;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchIndividualDetail;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchUser;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.PersonObj;

import java.util.ArrayList;

public class ShowContact_ConnectTask extends AsyncTask<String, String, String> {
	public static final int GET_PERSON_DETAIL_TASK = 0;
	public static final int GET_GROUP_DETAILL_TASK = 1;
	public static final int GET_GROUP_MEMBER_TASK = 3;

	private Context _context;
	private String _contactPersonID;
	private String _userID;
	/**
	 * Picks both the lookup and the broadcast action; for any value other than the three constants
	 * no lookup runs and the flag stays false.
	 */
	private int _taskID;

	private boolean _isResultOK;

	private static final int NUM_TO_TRY_TO_CONNECT = 3;
	private static final int SECOND_TO_WAIT = 1;

	private PersonObj _person;
	private ArrayList<PersonObj> _tmpArrayOfGroupMember;
	private ArrayList<PersonObj> _arrayOfGroupMember;

	public ShowContact_ConnectTask(Context context, String contactPersonID, String userID,
			int taskID, PersonObj person, ArrayList<PersonObj> arrayOfGroupMember) {
		super();

		_context = context;
		_contactPersonID = contactPersonID;
		_taskID = taskID;
		_userID = userID;
		_person = person;

		_arrayOfGroupMember = arrayOfGroupMember;
		// Members are gathered here so the caller's list is changed only after a successful
		// lookup, and only on the main thread.
		_tmpArrayOfGroupMember = new ArrayList<PersonObj>();
	}

	@Override
	protected String doInBackground(String... params) {
		// In the worst case there are three failed attempts and three one-second sleeps, about
		// three seconds before onPostExecute runs.
		for (int i = 0; i < NUM_TO_TRY_TO_CONNECT; i++) {
			if (_taskID == GET_PERSON_DETAIL_TASK) {
				// These are set before the helper call, so the caller's PersonObj carries them
				// even if every attempt fails.
				_person.setType(PersonObj.TYPE_INDIVIDUAL);
				_person.setSource(PersonObj.SOURCE_CUSTOM_ADD);
				_person.setIsRegistered(true);
				_isResultOK = ConnectHelper_SearchIndividualDetail.getEachContact(_contactPersonID, _userID, _person);
				if (_isResultOK)
					return null;

			} else if (_taskID == GET_GROUP_DETAILL_TASK) {
				_person.setType(PersonObj.TYPE_GROUP);
				_person.setSource(PersonObj.SOURCE_CUSTOM_ADD);
				_person.setIsRegistered(true);
				_isResultOK = ConnectHelper_SearchGroupDetail.getGroupContact(_contactPersonID, _person, _userID);
				if (_isResultOK)
					return null;

			} else if (_taskID == GET_GROUP_MEMBER_TASK) {
				_isResultOK = ConnectHelper_SearchUser.getGroupMember(_contactPersonID, _tmpArrayOfGroupMember);
				if (_isResultOK)
					return null;
			}

			try {
				Thread.sleep(SECOND_TO_WAIT * 1000);
			} catch (InterruptedException e) {
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			Intent intent = new Intent();
			switch (_taskID) {
			case GET_PERSON_DETAIL_TASK:
				intent.setAction(MyBroadcastReceiver.BroadCastType.GET_PERSON_DETAIL.getAction());
				break;

			case GET_GROUP_DETAILL_TASK:
				intent.setAction(MyBroadcastReceiver.BroadCastType.GET_GROUP_DETAILL.getAction());
				break;

			case GET_GROUP_MEMBER_TASK:
				if (_isResultOK) {
					// Locks the caller's list so code synchronizing on the same list never sees it
					// between the clear and the refill.
					synchronized (_arrayOfGroupMember) {
						_arrayOfGroupMember.clear();
						for (int i = 0; i < _tmpArrayOfGroupMember.size(); i++)
							_arrayOfGroupMember.add(_tmpArrayOfGroupMember.get(i));
					}
				}
				intent.setAction(MyBroadcastReceiver.BroadCastType.GET_GROUP_MEMBER.getAction());
				break;
			}

			intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, _isResultOK);
			_context.sendBroadcast(intent);
		} catch (Exception e) {
			// An exception here is only logged, so no broadcast is sent.
			Log.d("Error", "ShowContact_ConenctTask");
		}

	}
}
