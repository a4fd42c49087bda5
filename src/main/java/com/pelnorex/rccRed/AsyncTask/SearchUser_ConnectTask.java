/*
 * Runs a server user search off the UI thread, either a plain search or one for adding members to
 * a group, chosen by the task ID. doInBackground retries into a private list. On success,
 * onPostExecute copies those results into the caller's list while holding the list's lock. In
 * every case it then broadcasts an action matching the task, with the result flag, so the caller's
 * list is filled before that broadcast is sent.
 */
package com.pelnorex.rccRed.AsyncTask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchUser;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.PersonObj;

import java.util.ArrayList;

public class SearchUser_ConnectTask extends AsyncTask<String, String, String> {
	
	private String _userID;
	private String _groupID;
	// to connect to helper
	private ConnectHelper_SearchUser _connectHelper;
	// task type
    private int _taskID;
    // input and ouput key
    private String _searchKey;
    /**
     * Owned by the caller and written only in onPostExecute, on the UI thread, under a lock on the
     * list itself.
     */
    private ArrayList<PersonObj> _arrayListFromCaller;
	/**
	 * Working list that the helper fills during doInBackground, kept apart from the caller's list
	 * until a try succeeds.
	 */
	private ArrayList<PersonObj> _tmpArrayList;
	// return from http request
    private boolean _isResultOK;
    // pass result
    private Context _context;
    

    // search user TASK_ID
    public static final int SEARCH_TASK = 0;
    public static final int SEARCH_GROUP_ADD_MEMBER_TASK = 1;
    /**
     * Up to 3 tries, 1 second apart.
     */
    private static final int SECOND_TO_WAIT = 1;
    private static final int NUM_TO_TRY_TO_SEND = 3;

	public SearchUser_ConnectTask(Context context, String userID, String groupID, String searchKey, int taskID, ArrayList<PersonObj> arrayListFromCaller) {
		this._groupID = groupID;
        this._context = context;
        this._userID = userID;
        this._arrayListFromCaller = arrayListFromCaller;
        this._tmpArrayList = new ArrayList<PersonObj>();
		this._searchKey = searchKey;
        this._taskID = taskID;
        
        
	}

	@Override
	protected String doInBackground(String... params) {
        int i;

        for (i = 0; i < NUM_TO_TRY_TO_SEND; i++) {
            // Each try starts from an empty list, so partial results of a failed try are dropped.
            this._tmpArrayList.clear();
    		// A task ID other than the two constants skips both requests, so all 3 tries sleep 1
    		// second each and the result stays false.
    		if (this._taskID == SearchUser_ConnectTask.SEARCH_TASK) {
    			this._connectHelper = new ConnectHelper_SearchUser();
    			// Returns right away on success.
    			if (this._isResultOK = ConnectHelper_SearchUser.getSearchContact(this._searchKey, this._userID, this._tmpArrayList))
    				return null;
    		}
    		else if (this._taskID == SearchUser_ConnectTask.SEARCH_GROUP_ADD_MEMBER_TASK) {
    			this._connectHelper = new ConnectHelper_SearchUser();
    			// The group-member search goes through a helper instance and also passes the group
    			// ID.
    			if (this._isResultOK = this._connectHelper.searchContactForAddMember(this._searchKey, this._userID, this._groupID, this._tmpArrayList))
    				return null;
    		}

            try {
                Thread.sleep(SearchUser_ConnectTask.SECOND_TO_WAIT * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
		
		return null;
	}
	
	@Override
    protected void onPostExecute(String result) {
        try {

            // On failure the caller's list is left unchanged.
            if (this._isResultOK && (this._taskID == SearchUser_ConnectTask.SEARCH_TASK || this._taskID == SearchUser_ConnectTask.SEARCH_GROUP_ADD_MEMBER_TASK)) {
                synchronized (this._arrayListFromCaller) {
                    this._arrayListFromCaller.clear();
                    for (PersonObj person : this._tmpArrayList) {
                        this._arrayListFromCaller.add(person);
                    }
                }
            }

            Intent intent = new Intent();
            // Any other task ID leaves the intent without an action.
            switch (this._taskID) {
            case SEARCH_TASK:
                intent.setAction(MyBroadcastReceiver.BroadCastType.SEARCH_USER.getAction());
                break;
            case SEARCH_GROUP_ADD_MEMBER_TASK:
                intent.setAction(MyBroadcastReceiver.BroadCastType.SEARCH_USER_FOR_ADDING_INTO_GROUP.getAction());
                break;
            }

            intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, this._isResultOK);
            this._context.sendBroadcast(intent);
        }
        catch (Exception e) {
            // to do
        }
    }

}
