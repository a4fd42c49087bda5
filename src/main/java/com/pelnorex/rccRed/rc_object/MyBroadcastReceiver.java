/*
 * Turns an incoming broadcast into one of the BroadCastType constants plus a result flag, and
 * keeps the success and failure texts for each type. onReceive matches the intent's action string
 * against each constant's action and reads the boolean result extra, storing both in fields that
 * the two getters return. The messages live on the enum constants themselves, which are single
 * shared instances, so one call to initialize fills them for every receiver in the process. Until
 * initialize runs, getSuccessMsg and getFailMsg return empty strings.
 */
package com.pelnorex.rccRed.rc_object;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;

/**
 * For receiving different broadcasts
 *
 */
public class MyBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Set by onReceive; null before the first broadcast arrives and whenever the action matches no
	 * constant.
	 */
	private BroadCastType _curBroadcastType = null;
	/**
	 * Comes from the RcEnum.INTENT_EXTRA_RESULT_IS_OK extra; false when that extra is absent.
	 */
	private boolean _isResultOK;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cleared first so that an unmatched action does not leave the type from the previous
		// broadcast in place.
		_curBroadcastType = null;
	
		String action = intent.getAction();
		// Every constant has a distinct action string, so at most one matches; a null action
		// equals none of them and leaves the type null. Matching is on the string, not the
		// constant name: an action of CREATE_GROUP_MEMBER yields CREATE_NEW_GROUP, and DELETE_MSG
		// yields DELETE_MESSAGE.
		for(BroadCastType curType: BroadCastType.values()){
			if(curType.getAction().equals(action)){
				_curBroadcastType = curType;
			}
		}
		
		//test if the result is ok
		_isResultOK = intent.getBooleanExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, false);
	}
	
	/**
	 * get the class variable _curBroadcastType 
	 * @return - a type of broadcast
	 */
	public BroadCastType getBroadCastType(){		
		// Reflects only the most recent onReceive call on this instance; null if none has run or
		// the action was unknown.
		return _curBroadcastType;
	}
		
	/**
	 * get the class variable _isResultOK
	 * @return
	 */
	public boolean getIsResultOK(){
		// Also from the most recent onReceive; false before any broadcast is received.
		return _isResultOK;
	}
				
	/**
	 * Initialize all broadcast types
	 * @param context
	 */
	public static void initialize(Context context){
		// All lookups share one try block: if any getString call throws, the assignments after it
		// are skipped and those constants keep their earlier messages, empty strings at first.
		// Calling initialize again overwrites the messages with the strings from the given
		// context's resources.
		try{
			// Do initialization here
			MyBroadcastReceiver.BroadCastType.CONTACT_LIST_REFRESH.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_CONTACT_LIST_REFRESH_success));
			MyBroadcastReceiver.BroadCastType.CONTACT_LIST_REFRESH.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_CONTACT_LIST_REFRESH_fail));
			
			MyBroadcastReceiver.BroadCastType.MESSAGE_SENT.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_MESSAGE_SENT_success));
			MyBroadcastReceiver.BroadCastType.MESSAGE_SENT.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_MESSAGE_SENT_fail));
			
			MyBroadcastReceiver.BroadCastType.MESSAGE_RECEIVED.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_MESSAGE_RECEIVED_success));
			MyBroadcastReceiver.BroadCastType.MESSAGE_RECEIVED.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_MESSAGE_RECEIVED_fail));
						
			MyBroadcastReceiver.BroadCastType.CONVERSATION_SHOW_MESSAGE.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_CONVERSATION_SHOW_MESSAGE_success));
			MyBroadcastReceiver.BroadCastType.CONVERSATION_SHOW_MESSAGE.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_CONVERSATION_SHOW_MESSAGE_fail));
			
			MyBroadcastReceiver.BroadCastType.ADD_GROUP_MEMBER.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_ADD_GROUP_MEMBER_success));
			MyBroadcastReceiver.BroadCastType.ADD_GROUP_MEMBER.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_ADD_GROUP_MEMBER_fail));
			
			MyBroadcastReceiver.BroadCastType.DELETE_GROUP_MEMBER.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_DELETE_GROUP_MEMBER_success));
			MyBroadcastReceiver.BroadCastType.DELETE_GROUP_MEMBER.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_DELETE_GROUP_MEMBER_fail));
			
			MyBroadcastReceiver.BroadCastType.CREATE_NEW_GROUP.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_CREATE_NEW_GROUP_success));
			MyBroadcastReceiver.BroadCastType.CREATE_NEW_GROUP.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_CREATE_NEW_GROUP_fail));
					
			MyBroadcastReceiver.BroadCastType.GET_GROUP_DETAILL.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_GROUP_DETAILL_success));
			MyBroadcastReceiver.BroadCastType.GET_GROUP_DETAILL.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_GROUP_DETAILL_fail));
			
			MyBroadcastReceiver.BroadCastType.QUIT_GROUP.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_QUIT_GROUP_success));
			MyBroadcastReceiver.BroadCastType.QUIT_GROUP.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_QUIT_GROUP_fail));
								
			MyBroadcastReceiver.BroadCastType.SEARCH_USER.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_SEARCH_USER_success));
			MyBroadcastReceiver.BroadCastType.SEARCH_USER.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_SEARCH_USER_fail));			
			
			MyBroadcastReceiver.BroadCastType.ADD_PERSON_INTO_DB.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_ADD_PERSON_INTO_DB_success));			
			MyBroadcastReceiver.BroadCastType.ADD_PERSON_INTO_DB.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_ADD_PERSON_INTO_DB_fail));
			
			MyBroadcastReceiver.BroadCastType.SEARCH_USER_FOR_ADDING_INTO_GROUP.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_SEARCH_USER_FOR_ADDING_INTO_GROUP_success));			
			MyBroadcastReceiver.BroadCastType.SEARCH_USER_FOR_ADDING_INTO_GROUP.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_SEARCH_USER_FOR_ADDING_INTO_GROUP_fail));
			
			MyBroadcastReceiver.BroadCastType.GET_NEWS_FROM_INTERNET.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_NEWS_FROM_INTERNET_success));			
			MyBroadcastReceiver.BroadCastType.GET_NEWS_FROM_INTERNET.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_NEWS_FROM_INTERNET_fail));

			MyBroadcastReceiver.BroadCastType.GET_PERSON_FROM_AD.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_PERSON_FROM_AD_success));			
			MyBroadcastReceiver.BroadCastType.GET_PERSON_FROM_AD.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_PERSON_FROM_AD_fail));

			MyBroadcastReceiver.BroadCastType.GET_PERSON_DETAIL.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_PERSON_DETAIL_success));			
			MyBroadcastReceiver.BroadCastType.GET_PERSON_DETAIL.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_PERSON_DETAIL_fail));
			
			MyBroadcastReceiver.BroadCastType.GET_GROUP_MEMBER.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_GROUP_MEMBER_success));
			MyBroadcastReceiver.BroadCastType.GET_GROUP_MEMBER.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_GROUP_MEMBER_fail));
			
			MyBroadcastReceiver.BroadCastType.GET_NOT_RC_NEWS.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_NOT_RC_NEWS_success));			
			MyBroadcastReceiver.BroadCastType.GET_NOT_RC_NEWS.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_NOT_RC_NEWS_fail));

			// This type reads the remove_message_success and remove_message_fail resources rather
			// than the receiver-prefixed names used for the other types.
			MyBroadcastReceiver.BroadCastType.DELETE_MESSAGE.setSuccessMsg(context.getResources().getString(R.string.remove_message_success));			
			MyBroadcastReceiver.BroadCastType.DELETE_MESSAGE.setFailMsg(context.getResources().getString(R.string.remove_message_fail));
			
			MyBroadcastReceiver.BroadCastType.GET_PERSON_DEACTIVATE_USER.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_PERSON_DEACTIVATE_USER_success));			
			MyBroadcastReceiver.BroadCastType.GET_PERSON_DEACTIVATE_USER.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_PERSON_DEACTIVATE_USER_fail));
						
			MyBroadcastReceiver.BroadCastType.GET_PERSON_RESET_USER.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_PERSON_RESET_USER_success));			
			MyBroadcastReceiver.BroadCastType.GET_PERSON_RESET_USER.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_PERSON_RESET_USER_fail));
			
			MyBroadcastReceiver.BroadCastType.DELETE_PERSON_IN_DB.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_DELETE_PERSON_INTO_DB_success));			
			MyBroadcastReceiver.BroadCastType.DELETE_PERSON_IN_DB.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_DELETE_PERSON_INTO_DB_fail));
			
			MyBroadcastReceiver.BroadCastType.GET_PHOTOUPLOADER_TOKEN.setSuccessMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_PHOTOUPLOADER_TOKEN_success));			
			MyBroadcastReceiver.BroadCastType.GET_PHOTOUPLOADER_TOKEN.setFailMsg(context.getResources().getString(R.string.MyBroadcastReceiver_GET_PHOTOUPLOADER_TOKEN_fail));
		
			
		} catch(Exception ex){
			
		}
	}
	
		
	/**
	 * Types of broadcast sent out to different components
	 *
	 */
	public static enum BroadCastType{
		/**
		 * Each constant pairs an action string with a success and a failure message; the
		 * declaration order matters only to values(), which onReceive walks.
		 */
		CONTACT_LIST_REFRESH("BROADCAST_CONTACT_LIST_REFRESH"),
		MESSAGE_SENT("BROADCAST_MESSAGE_SENT"),
		MESSAGE_RECEIVED("BROADCAST_MESSAGE_RECEIVED"),		
		CONVERSATION_SHOW_MESSAGE("CONVERSATION_SHOW_MESSAGE"),
		ADD_GROUP_MEMBER("ADD_GROUP_MEMBER"),
		DELETE_GROUP_MEMBER("DELETE_GROUP_MEMBER"),
		CREATE_NEW_GROUP("CREATE_GROUP_MEMBER"),		
		GET_GROUP_DETAILL("GET_GROUP_DETAIL"),
		QUIT_GROUP("QUIT_GROUP"),
		SEARCH_USER("SEARCH_USER"),
		ADD_PERSON_INTO_DB("ADD_PERSON_INTO_DB"),
		DELETE_PERSON_IN_DB("DELETE_PERSON_IN_DB"),
		SEARCH_USER_FOR_ADDING_INTO_GROUP("SEARCH_USER_FOR_ADDING_INTO_GROUP"),
		GET_NEWS_FROM_INTERNET("GET_NEWS_FROM_INTERNET"),
		GET_PERSON_FROM_AD("GET_PERSON_FROM_AD"),
		GET_PERSON_DETAIL("GET_PERSON_DETAIL"),
		GET_GROUP_MEMBER("GET_GROUP_MEMBER"),
		GET_NOT_RC_NEWS("GET_NOT_RC_NEWS_FROM_INTERNET"),
		DELETE_MESSAGE("DELETE_MSG"),
		GET_PERSON_DEACTIVATE_USER("GET_PERSON_DEACTIVATE_USER"),
		GET_PERSON_RESET_USER("GET_PERSON_RESET_USER"),
		GET_PHOTOUPLOADER_TOKEN("GET_PHOTOUPLOADER_TOKEN"),
		/**
		 * initialize sets no messages for this constant, so its success and fail texts stay empty
		 * strings.
		 */
		GET_MOBILEOFFICE_TOKEN("GET_MOBILEOFFICE_TOKEN");
		
		
		/**
		 * The action is fixed at construction; onReceive compares it with Intent.getAction() to
		 * pick the constant.
		 */
		BroadCastType(String action){
			_action = action;
		}
		
		/**
		 * Set the success message
		 * @param msg
		 */
		public void setSuccessMsg(String msg){
			// Changes state on the shared enum constant, so the new text is seen by every user of
			// this type.
			_successMsg = msg;
		}
		
		/**
		 * Get the success Msg
		 * @return
		 */
		public String getSuccessMsg(){
			// Returns whatever initialize or a later setSuccessMsg last stored, or the empty
			// default.
			return _successMsg;
		}
		
		/**
		 * Set the fail message
		 * @param msg
		 */
		public void setFailMsg(String msg){
			// As with setSuccessMsg, the text is stored on the shared constant and replaces any
			// earlier value.
			_failMsg = msg;
		}
		
		/**
		 * Get the fail Msg
		 * @return
		 */
		public String getFailMsg(){
			return _failMsg;
		}
		
		/**
		 * Returns the string given at construction, never null since every constant passes a
		 * literal.
		 */
		public String getAction(){
			return _action;
		}
		
		/**
		 * Empty defaults mean the getters return empty strings rather than null before initialize
		 * has set them.
		 */
		private String _successMsg = "";
		private String _failMsg = "";
		private String _action = "";
		
	}	
	

}
