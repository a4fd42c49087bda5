/*
 * Carries out one group-management request against the server, chosen by the task ID constants,
 * and broadcasts the outcome. doInBackground makes up to three attempts a second apart and stops
 * at the first success; onPostExecute picks the broadcast action from the same task ID. For a
 * created group it also stores the group locally and adds the user ID as a member before
 * broadcasting, so the reported result is that of the member add.
 */
package com.pelnorex.rccRed.AsyncTask;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_ForGroupManagement;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchGroupDetail;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.PersonObj;

import java.util.ArrayList;

public class Group_ConnectTask extends AsyncTask<String, String, String>{
	public static final int ADD_GROUP_TASK = 0;
	public static final int ADD_MEMBER_TASK = 1;
	public static final int DEL_MEMBER_TASK = 2;
	public static final int QUIT_GROUP_TASK = 3;
	/**
	 * One of the four constants above; any other value makes no request and broadcasts an intent
	 * with no action and a false result.
	 */
	private int _taskId;
	
	private static final int NUM_TRY_TO_CONNECT = 3; 
	ConnectHelper_ForGroupManagement _connectHelper = new ConnectHelper_ForGroupManagement();
	private Context _context;
	private MainApplication _mainApplication;
	private boolean _isResultOK;
	private static final int SECOND_TO_WAIT = 1;
	
	private String _groupID;
	private String _groupName;
	private String _groupNature;
	private String _groupFounder;
	private String _isOpenToPublic;
	
	private String _userID;
	private ArrayList<String> _memberArray;
	
	
	public Group_ConnectTask(Context context,
							 int taskId,
							 String userID,
							 ArrayList<String> memberArray,
							 String groupID,
							 String groupName,
							 String groupNature,
							 String groupFounder,
							 String isOpenToPublic,
							 MainApplication mainApplication){
		_userID = userID;
		_taskId = taskId;
		_memberArray = memberArray;
		_groupID = groupID;
		_groupName = groupName;
		_groupNature = groupNature;
		_groupFounder = groupFounder;
		_isOpenToPublic = isOpenToPublic;
		_mainApplication = mainApplication;
		_context = context;
	}
	
	//Do background task
	@Override
	protected String doInBackground(String... arg0) {
		
		for(int i=0; i < NUM_TRY_TO_CONNECT; i++){
			try{
				switch( _taskId){
					case ADD_MEMBER_TASK:
						// Member tasks lock the member list during the call, so other code
						// synchronizing on the same list waits; the list must not be null for
						// these tasks.
						synchronized (_memberArray) {
							_isResultOK = _connectHelper.addGroupMember(_memberArray,_groupID);
							if(_isResultOK)
								return null;
						}
						break;
					case ADD_GROUP_TASK:
						_isResultOK = _connectHelper.addNewGroup(_groupID, _groupName, _groupNature, _groupFounder, _isOpenToPublic);
						if(_isResultOK)
							return null;
						break;
					case DEL_MEMBER_TASK:
						synchronized (_memberArray) {
							_isResultOK = _connectHelper.deleteGroupMember(_memberArray, _groupID);
							if(_isResultOK)
								return null;					
						}
						break;
					// Quitting sends the same delete request as removing members, with the
					// caller's list, and differs only in the broadcast action.
					case QUIT_GROUP_TASK:
						synchronized (_memberArray) {
							_isResultOK = _connectHelper.deleteGroupMember(_memberArray, _groupID);
							if(_isResultOK)
								return null;
						}
						break;
				}
				
				try { 
					// Also runs after the third failed attempt; an interrupted sleep is ignored
					// and the loop goes on.
					Thread.sleep(SECOND_TO_WAIT* 1000); 
				} catch(InterruptedException e) { 
					
				}
			}catch( SQLException e ){
				throw e;
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		Intent intent = new Intent();
		try{			
			switch( _taskId){
				case ADD_MEMBER_TASK:
					intent.setAction(MyBroadcastReceiver.BroadCastType.ADD_GROUP_MEMBER.getAction());
					break;
				case ADD_GROUP_TASK:
					intent.setAction(MyBroadcastReceiver.BroadCastType.CREATE_NEW_GROUP.getAction());
					
					if(_isResultOK){
						// Runs only after the server accepted the group.
						insertGroupIntoDb(_groupID,_groupName,_groupNature,_groupFounder,_isOpenToPublic);
						
						//add founder as group member
						_memberArray = new ArrayList<String>();
						_memberArray.add(_userID);

						// Same three attempts as doInBackground; a failure here turns the
						// broadcast result false even though the group was created.
						for(int tryAddFounderTime=0; tryAddFounderTime < NUM_TRY_TO_CONNECT; tryAddFounderTime++ ){
							_isResultOK = _connectHelper.addGroupMember(_memberArray,_groupID);
							if(_isResultOK)
								break;
							
							try { 
								Thread.sleep(SECOND_TO_WAIT* 1000); 
							} catch(Exception e) {
								
							}
						}					
					}
					break;
				case DEL_MEMBER_TASK:
					intent.setAction(MyBroadcastReceiver.BroadCastType.DELETE_GROUP_MEMBER.getAction());
					break;
				case QUIT_GROUP_TASK:
					intent.setAction(MyBroadcastReceiver.BroadCastType.QUIT_GROUP.getAction());
					break;
			}

			intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, _isResultOK);
			_context.sendBroadcast(intent);	
		}catch(Exception e){
			// A failure here is still broadcast, as not OK, so a screen waiting for the result
			// stops waiting.
			intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, false);
			_context.sendBroadcast(intent);
		}
	}
	
	private void insertGroupIntoDb(String groupID, String groupName, String groupNature, 
								   String groupFounder, String isOpenToPublic){
		PersonObj group = null;
		
		// When the server lookup reports no such group, the group is built locally from the
		// arguments.
		boolean isFoundGroupInDb = ConnectHelper_SearchGroupDetail.getGroupContact(groupID,group,_userID);
		
		if(!isFoundGroupInDb)
			group = createNewGroup(groupID,groupName,groupNature,groupFounder,isOpenToPublic);
		
		_mainApplication.insertContactPerson(group);
	}
	
	/**
	 * Builds the group as its creator sees it: full admin, read and write rights, registered,
	 * notifications on.
	 */
	private PersonObj createNewGroup(String groupID, String groupName, String groupNature, 
			   						 String groupFounder, String isOpenToPublic){
		PersonObj group = new PersonObj();
		
		group.setType(PersonObj.TYPE_GROUP);
		group.setUserID(groupID);
		group.setName(groupName);
		group.setDescription(groupNature);		
		group.setGroupOwner(groupFounder);
		group.setIsUserAllowAdmin(true);
		group.setIsUserAllowRead(true);
		group.setIsUserAllowWrite(true);
		group.setIsRegistered(true);
		// Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1" or null
		// give false.
		group.setIsOpenToPublic( Boolean.parseBoolean(isOpenToPublic) );
		group.setIsNotificationOn(true);
		
		return group;
	}

}
