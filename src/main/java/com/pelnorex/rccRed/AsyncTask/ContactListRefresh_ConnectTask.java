/*
 * Refreshes the contact list from the server in the background and broadcasts whether it worked.
 * doInBackground fills one list from two sources, default group contacts and then all default
 * contacts, with up to three tries a second apart for each, and counts as OK if either succeeded.
 * The result is inserted wholesale into an empty contact store or matched by user ID against the
 * old contacts. A static flag allows one refresh at a time; onPostExecute saves the refresh time,
 * broadcasts and clears the flag.
 */
package com.pelnorex.rccRed.AsyncTask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_GetDefaultContactList;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_GetDefaultGroup;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.PersonObj;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ContactListRefresh_ConnectTask  extends AsyncTask<String, String, String> {
	private String _userID;
	private MainApplication _mainApplication;
	private Context _context;
	/**
	 * Shared by all instances; true while some task holds the refresh.
	 */
	private static boolean _isInUpdateModeStatic = false;
	/**
	 * True only in the instance that set the static flag, so only that instance clears it.
	 */
	private boolean _isInUpdateMode = false;
	private String _prefFileName = RcEnum._prefFileName;
	private static final int NUM_TO_TRY_TO_SEND = 3;
	private static final int SECOND_TO_WAIT = 1;
	boolean _isResultOK;
	
	private ArrayList<PersonObj> _arrayOfNewDefaultContact;
	

	public ContactListRefresh_ConnectTask(Context context, MainApplication mainApplication,  
			String userID){
		_context = context;
		_mainApplication = mainApplication;
		_userID = userID;
		_arrayOfNewDefaultContact = new ArrayList<PersonObj>();
		_isResultOK = false;
	}
	
	
	@Override
	protected String doInBackground(String... arg0) {
		
		// A second task that finds the flag set returns at once; its onPostExecute still
		// broadcasts a false result but leaves the flag alone.
		if(_isInUpdateModeStatic == false){
			_isInUpdateModeStatic = true;
			_isInUpdateMode = true;
		}else{
			_isInUpdateMode = false;
			Log.w("ContactListRefresh", "Other refresh Job is running");
			return null;
		}
		
		boolean isDefaultGroupContactRefreshOK = false;
		boolean isDefaultALLContactRefreshOK = false;
		
		int countTry = 0;
		
		// A sleep follows each failed try, including the third, so a source that keeps failing
		// costs three calls and about three seconds.
		while(countTry < NUM_TO_TRY_TO_SEND) {
			isDefaultGroupContactRefreshOK = ConnectHelper_GetDefaultGroup.getDefaultGroupContact(_userID, _arrayOfNewDefaultContact);
			
			if(isDefaultGroupContactRefreshOK)
				break;
			
			try { 
				Thread.sleep(SECOND_TO_WAIT* 1000); 
				countTry++;
			} catch(InterruptedException e) { 
				// An interrupted sleep abandons the refresh; onPostExecute still runs, reports
				// false and clears the flag.
				return null; 
			}	
		}

		
		countTry = 0;
		
		while(countTry < NUM_TO_TRY_TO_SEND) {
			isDefaultALLContactRefreshOK = ConnectHelper_GetDefaultContactList.getDefaultALLContact(_userID, _arrayOfNewDefaultContact);
			
			if(isDefaultALLContactRefreshOK)
				break;
			
			try {
				Thread.sleep(SECOND_TO_WAIT * 1000);
				countTry++;
			} catch(InterruptedException e) {
				return null;
			}	
		}
		
		_isResultOK = isDefaultGroupContactRefreshOK || isDefaultALLContactRefreshOK;		
		if(_isResultOK){

			ArrayList<PersonObj> oldContactPersonList = new ArrayList<PersonObj>();
			
			oldContactPersonList.addAll(_mainApplication.getContactPersonArray());
			
			// With no old contacts every fetched entry is inserted as is; the broadcast-ID rule
			// below applies only on the other branch.
			if(oldContactPersonList.isEmpty()){
				for (PersonObj personObj : _arrayOfNewDefaultContact) {
					_mainApplication.insertContactPerson(personObj);
				}	
			}else{
				doCheckContactPersonInfoUpdated(oldContactPersonList,_arrayOfNewDefaultContact);
			}
			
			_mainApplication.updateContactObjArray();
		}
		
		return null;
		
	}
	
	@Override
    protected void onPostExecute(String result) {
		try{  
			// The refresh time is saved only on success; the broadcast carries the result either way.
			if(_isResultOK){
				saveContactRefreshTime();
			}
			Intent intent = new Intent();
			intent.setAction(MyBroadcastReceiver.BroadCastType.CONTACT_LIST_REFRESH.getAction());
			intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, _isResultOK);
			_context.sendBroadcast(intent);
		}catch(Exception e){
			_isResultOK = false;
		}
		

		// Kept outside the try so the flag is released even when saving or broadcasting throws.
		if(_isInUpdateMode)
			_isInUpdateModeStatic = false;
	}

	
    /**
     * For each fetched contact, an ID found among the old contacts is updated and any other ID is
     * inserted; old contacts absent from the new list stay untouched. IDs containing "broadcast"
     * lose write permission here.
     */
    private void doCheckContactPersonInfoUpdated(ArrayList<PersonObj> oldContactPersonArrayList, ArrayList<PersonObj> contactPersonArrayList){
    	PersonObj tPersonObj;
		for (PersonObj contactPerson : contactPersonArrayList) {
			tPersonObj = getContactPersonFromList(oldContactPersonArrayList,contactPerson.getUserID());
			
			if(contactPerson.getUserID().contains("broadcast"))
				contactPerson.setIsUserAllowWrite(false);
			
			if(tPersonObj != null){
				_mainApplication.updateContact_NoUpdateCache(contactPerson);
			}else{
				_mainApplication.insertContactPerson_NoUpdateCache(contactPerson);
			}
		}
    }
    
    /**
     * Linear scan that returns the first contact with an equal user ID, or null when none matches.
     */
    private PersonObj getContactPersonFromList(ArrayList<PersonObj> contactPersonArrayList,String  contactPersonID){
    	PersonObj contactPerson;
    	
    	Iterator<PersonObj> iterator = contactPersonArrayList.iterator();
    	while (iterator.hasNext()) {
			contactPerson = iterator.next();
			if(contactPerson.getUserID().equals(contactPersonID))
				return contactPerson;
		}
    	
    	return null;
    }
    
	/**
	 * Exceptions give false instead of propagating; commit writes synchronously.
	 */
	private boolean saveContactRefreshTime(){
		boolean isSaveOK = false;
		try{
			// The time is stored as text in RcEnum.SAVE_FORMAT.
			SharedPreferences pref =  _mainApplication.getSharedPreferences(_prefFileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor preEdt = pref.edit();
			
			preEdt.putString(RcEnum.PREF_CONTACT_LIST_LAST_REFRESH_TIME, RcEnum.SAVE_FORMAT.format(new Date()));
			preEdt.commit();
			isSaveOK = true;
		}catch(Exception ex){
			isSaveOK = false;
		}
		return isSaveOK;
	}

}
