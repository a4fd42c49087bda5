/*
 * Holds the process-wide state of a messaging client. It opens the database, creates the SQL
 * helpers once a user logs in, and keeps in-memory caches of contacts, last messages and newly
 * received messages that other components read through its getters. Login runs from onCreate or
 * the start-service receiver, through tryToLogin, into doAfterLogin. That step builds the helpers,
 * fills the contact cache before the last message cache, and restarts MainService. Received
 * message IDs gather on a stack until reportReceivedMsgIDs reports them in batches, images wait on
 * a stack and are sent one at a time, and the sound and vibrate settings live in shared
 * preferences.
 */
package com.pelnorex.rccRed.main;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import com.pelnorex.rccRed.AsyncTask.CheckVersionTask;
import com.pelnorex.rccRed.AsyncTask.ContactListRefresh_ConnectTask;
import com.pelnorex.rccRed.AsyncTask.GetTimeDiffernenceTask;
import com.pelnorex.rccRed.AsyncTask.RecvMsg_ConnectTask;
import com.pelnorex.rccRed.AsyncTask.ReportReceivedMsg_ConnectTask;
import com.pelnorex.rccRed.AsyncTask.SendMsg_ConnectTask;
import com.pelnorex.rccRed.AsyncTask.SetGroupIsNotificationOn_ConnectTask;
import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.Helper.UuidGenerator;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.rc_object.ImageInQueueInfo;
import com.pelnorex.rccRed.rc_object.LastMsgObj;
import com.pelnorex.rccRed.rc_object.MessageObj;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.PersonObj;
import com.pelnorex.rccRed.sql_helper.ContactList_SqlHelper;
import com.pelnorex.rccRed.sql_helper.Conversation_SqlHelper;
import com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper;
import com.pelnorex.rccRed.sql_helper.LastMsg_SqlHelper;
import com.pelnorex.rccRed.sql_helper.News_SqlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class MainApplication extends Application {

	//############# Static Variables ###################
	public static boolean IsConnectedToOldService = false;
	/**
	 * Cache of last message rows, rebuilt from the database by updateLastMsgObjArray. It is null
	 * until initialize runs, and it also serves as the lock for its own readers and writers.
	 */
	private static ArrayList<LastMsgObj> _lastMsgObjList;
	/**
	 * Sum of unread counts over last message rows whose contact is in the contact cache; only
	 * updateLastMsgObjArray sets it.
	 */
	private static int _unreadMessageCount = 0;
	/**
	 * Messages handed over by setLastReceiveMsgArray; the list is cleared only when the batch
	 * counter is zero.
	 */
	private static ArrayList<MessageObj> _latestMsgArrayList;
	private static ArrayList<PersonObj> _contactObjList;
	/**
	 * Subset of _contactObjList that has custom vibrate or custom sound set; it is refilled
	 * together with that list.
	 */
	private static ArrayList<PersonObj> _contactCustomVibrateObjList;
	private static ArrayList<String> _postGroupList; 
	private static ArrayList<String> _imageDescriptionGroupList;
	
	/**
	 * IDs of received messages waiting to be reported; pop takes the most recently pushed ID
	 * first.
	 */
	private static Stack<String> _receivedMessageList;
	private static Stack<ImageInQueueInfo> _imagePathToSendList;
	/**
	 * Upload IDs count down and download IDs count up from these starts. The upload start is the
	 * lower one, so the two sequences move apart and never hand out the same ID.
	 */
	private static int UPLOAD_IMAGE_NOTIFICATION_ID = 20110801;
	private static int DOWNLOAD_IMAGE_NOTIFICATION_ID = 20110803;
	//#################################################
	
	//############# Non-Static Variables ##############
	private SQLiteDatabase _dataBase;
	/**
	 * These per-user helpers stay null until doAfterLogin creates them, so any method that calls
	 * through them must run after login.
	 */
	private ContactList_SqlHelper _contactListSqlHelper = null;
	private Conversation_SqlHelper  _conversationSqlHelper = null;
	private News_SqlHelper _news_DBHelper = null;
	private LastMsg_SqlHelper _lastMsgSqlHelper = null;
	private String _uuid;
	private String _userID;
	private boolean _isHaveUnsendMsg = false;
	/**
	 * True while an image send is in progress; putImagePathToWaitingList starts sending only when
	 * this is false.
	 */
	private boolean _isSendingImage;	
	private boolean _isStaffUser;
	/**
	 * Limit that reportReceivedMsgIDs checks while filling a batch from the stack.
	 */
	private int reportMsgIDBatchSize = 10;	
	/**
	 * _isLogin becomes true only at the end of doAfterLogin, and _isInitialize only when
	 * initialize finishes without an exception.
	 */
	private Boolean _isLogin = false;
	private Boolean _isInitialize = false;
	/**
	 * An empty string means no conversation is open, and setIsContactPersonNotificationOn then
	 * treats notifications as off.
	 */
	private String _userWhoIsChatingWith = "";
	private String _currentStarredConversionOption = "";
	private boolean _isContactPersonNotificationOn;
	private boolean _isAllowedToSound = false;
	private boolean _isAllowedToVibrate = false;
	private boolean _isBound;
	/**
	 * Set and cleared by the callbacks in _connection.
	 */
	private MainService _boundService;
	private String _prefFileName = RcEnum._prefFileName;
	//#################################################
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("MainApplication","onCreate()");
		// Without a UUID nothing is initialized and no login is tried, so the static caches stay
		// null.
		_uuid = new UuidGenerator().getStringUUID(this);
		if(_uuid!=null){
			initialize();
			tryToLogin();
		}
	}
	
	private void initialize(){
		try {
			// The database is opened first because each helper created at login is given this
			// handle.
			DataBaseSqlHelper dataBaseHelper = new DataBaseSqlHelper(this);
			_dataBase = dataBaseHelper.getDataBase();
			// Files left in the staff image cache are deleted here at start and again in
			// onTerminate.
			removeStaffCachePhoto();
			
			MyBroadcastReceiver.initialize(this);
			_lastMsgObjList = new ArrayList<LastMsgObj>();
			_latestMsgArrayList = new ArrayList<MessageObj>();
			_contactObjList = new ArrayList<PersonObj>();
			_contactCustomVibrateObjList = new ArrayList<PersonObj>();
			_receivedMessageList = new Stack<String>();
			_imagePathToSendList = new Stack<ImageInQueueInfo>();
			_postGroupList = new ArrayList<String>();
			_imageDescriptionGroupList = new ArrayList<String>();
			
			// Settings are read last, so an exception before this line leaves both settings at
			// false, their field defaults.
			initializeSettingPreference();
			_isInitialize=true;
		} catch (Exception e) {
			// The exception is logged and an opened database closed. _isInitialize stays false,
			// so tryToLogin builds nothing on the closed database or the lists left null.
			Log.e("MainApplication","initialize ERROR: " +e.getMessage());
			if(_dataBase != null){
				_dataBase.close();
			}
		}
	}
	
	@Override
	public void onTerminate() {
		removeStaffCachePhoto();
		if(_dataBase!=null && _dataBase.isOpen()){
			_dataBase.close();
		}
		super.onTerminate();
	}

	
	// *****************Main Service with MyBroadcastReceiver only Function********************
	/**
	 * called from the start-service receiver
	 */
	public void initializeByMainStartServcieReceiver() {
		Log.d("MainApplication","initializeByMainStartServcieReceiver()");
		tryToLogin();
	}
	
	/**
	 * logs in with the stored user name if not logged in yet and login info is stored
	 */
	public void tryToLogin(){
		synchronized(_isLogin) {
			// Nothing happens once logged in or if initialize failed. A login also needs both a
			// stored user name and a stored password.
			if (!_isLogin && _isInitialize) {
				if(checkHaveStoredInfo()){
					String userName = getStoredUserName();
					// The UUID from onCreate is reused, and staff status is judged only from the
					// shape of the stored name.
					doAfterLogin(userName,_uuid, checkIsStaffUser(userName));
				}
			}
		}
	}
	
	//*****************Normal Service Function********************
	/**
	 * sets up the per-user helpers and starts the main service
	 * @param userID
	 * @param UUID
	 * @param isStaffUser
	 */
	public void doAfterLogin(String userID, String UUID, boolean isStaffUser) {
		synchronized(this){
			// A repeat call for the user already logged in does nothing, while a different user
			// rebuilds every helper on the same database.
			if(!_isLogin || !_userID.equals(userID)){
				Log.d("MainApplication","doAfterLogin()");
				this._userID = userID.toLowerCase();
				this._uuid = UUID;
				this._isStaffUser = isStaffUser;
				
				// The helpers must exist before the cache refreshes below, which read through
				// them.
				_contactListSqlHelper = new ContactList_SqlHelper(this, _dataBase, _userID);
				_conversationSqlHelper = new Conversation_SqlHelper(this, _userID, _dataBase);
				_news_DBHelper = new News_SqlHelper(this, _dataBase);
				_lastMsgSqlHelper = new LastMsg_SqlHelper(this, _userID, _dataBase);
				// The last message helper is given the contact helper, so this step must follow
				// the creation of both.
				setContactListDBHelperInLastMsgHelper();
				
				(new GetTimeDiffernenceTask(this)).execute();
				(new CheckVersionTask(this._userID, this)).execute();
				// Contacts load before last messages because updateLastMsgObjArray copies names
				// and permissions from the contact cache. In the reverse order, every row would
				// find no contact, get write and copy set to false, and add nothing to the unread
				// total.
				updateContactObjArray();
				updateLastMsgObjArray();
				
				startMainService();
				// Set only after every step above has run.
				this._isLogin = true;
			}
		}
		
	}
	
	public void startMainService(){
		Log.d("MainApplication","startService");
		Intent i=new Intent(this, MainService.class);
		// Any running instance is stopped first, so the service is brought down and then started
		// afresh.
		this.stopService(i);
		this.startService(i);
	}
	
	public void stopMainService(){
		Intent i = new Intent(this, MainService.class);
		this.stopService(i);
	}
	
	private void setContactListDBHelperInLastMsgHelper(){
		_lastMsgSqlHelper.setContactListDBHelper(_contactListSqlHelper);
	}
	
	public News_SqlHelper getNewsDBHelper() {
		return _news_DBHelper;
	}
	
	public ContactList_SqlHelper getContactListDBHelper(){
		return _contactListSqlHelper;
	}
	
	public LastMsg_SqlHelper getLastMsgDBHelper() {
		return _lastMsgSqlHelper;
	}
	
	public Conversation_SqlHelper getConversationDBHelper() {
		return _conversationSqlHelper;
	}
	
// ************************ Last Message Fragment **********************************
	
	
	public ArrayList<LastMsgObj> getLastMsgObjArray(){
		return _lastMsgObjList;
	}

	/**
	 * Example: with 5 cached rows, asking for 3 returns a new list of the first 3, while asking
	 * for 5 or more returns the shared list itself. A negative count returns an empty new list.
	 */
	public ArrayList<LastMsgObj> getLastMsgObjArray(int numOfRecords){
		ArrayList<LastMsgObj> tempList;
		if(numOfRecords >= _lastMsgObjList.size()){
			tempList = _lastMsgObjList;
		}else{
			tempList = new ArrayList<LastMsgObj>();
			for(int i=0; i<numOfRecords; i++){
				tempList.add(_lastMsgObjList.get(i));
			}
		}		
		return tempList;
	}

	public boolean hasMoreLastMsg(int numOfRecordsShowing){
			// Example: 10 rows showing out of 12 gives true, and 12 of 12 gives false.
			return (numOfRecordsShowing<_lastMsgObjList.size())?true:false;
	}

	/**
	 * Sums the unread counts of every row except the given person's. Unlike _unreadMessageCount,
	 * it also counts rows whose contact is not cached, and a null argument excludes nothing.
	 */
	public int getLastMsgNoOfUnread(String personIDToBeExcepted){
		int unreadCount = 0;
		int tUnreadCount;
		synchronized(_lastMsgObjList){
			for (LastMsgObj lastMsgObj : _lastMsgObjList) {
				tUnreadCount = lastMsgObj.getNoOfUnreadMsg();
				if (tUnreadCount > 0 && !lastMsgObj.getUserID().equals(personIDToBeExcepted))
					unreadCount += tUnreadCount;
			}
		}

		return unreadCount;
	}

	/**
	 * Linear search under the list lock; it returns the cached object, or null when no row has
	 * that user ID.
	 */
	public LastMsgObj getLastMsgByContactPersonID(String personID){
		synchronized(_lastMsgObjList){
			for (LastMsgObj lastMsgObj : _lastMsgObjList) {
				if(lastMsgObj.getUserID().equals(personID))
					return lastMsgObj;
			}
		}
		return null;
	}

	public int getLastMsgNoOfUnreadByPersonID(String personID){
		LastMsgObj tLastMsgObj = getLastMsgByContactPersonID(personID);
		// A person with no last message row counts as zero unread.
		return (tLastMsgObj!=null)?tLastMsgObj.getNoOfUnreadMsg():0;
	}

	public int getLastMsgNoOfUnread(){
		// This value is only as fresh as the last updateLastMsgObjArray call.
		return _unreadMessageCount;
	}


	/**
	 * Writes through the helper and then refreshes, so the cache and the unread total follow the
	 * database.
	 */
	public void insertLastMessageIntoDB(MessageObj msgObj){
		_lastMsgSqlHelper.insertLastMessageIntoDB(msgObj);
		updateLastMsgObjArray();
	}

	/**
	 * Writes only to the database. The cache and the unread total keep their old values until
	 * updateLastMsgObjArray runs.
	 */
	public void updateLastMsg(MessageObj msgObj, int unreadNum, String personToContactID){
		_lastMsgSqlHelper.updateLastMsg(msgObj, unreadNum, personToContactID);
	}
	
	public void updateLastMsgDraftMsg(String personToContactID, String draftMsg){
		_lastMsgSqlHelper.updateDraftMsg(personToContactID, draftMsg);
		updateLastMsgObjArray();
	}
	public void updateAllLastMsgWithStatusSendingToNotSent(){
		_lastMsgSqlHelper.updateAllLastMsgWithStatusSendingToNotSent();
		updateLastMsgObjArray();
	}

	/**
	 * Database only, like updateLastMsg; the cache changes only on a later refresh.
	 */
	public void updateLastMsgUnreadMsgCount(String personToContactID, int unreadMsgCount){
		_lastMsgSqlHelper.updateLastMsgUnreadMsgCount(personToContactID, unreadMsgCount);
	}

	public void updateLastMsgUnreadMsgCountToZero(String personToContactID){
		// Reuses the single-row update and then refreshes the cache once.
		updateLastMsgUnreadMsgCount(personToContactID,0);
		updateLastMsgObjArray();
	}

	public void updateLastMsgUnreadMsgCountToZero(){
		_lastMsgSqlHelper.updateLastMsgUnreadMsgCountToZero();
		updateLastMsgObjArray();
	}
	
	/**
	 * delete the target from LastMsgTable and its information .
	 * @param personToContactID
	 */
	public void deleteLastMsgByPersonID(String personToContactID){
		_lastMsgSqlHelper.deleteLastMsgByPersonID(personToContactID);
		updateLastMsgObjArray();
	}


	public void updateLastMsgObjArray(){
		// The list is cleared and refilled under its lock, so a reader holding the lock never sees
		// it emptied part way. The unread total is rebuilt from scratch on every call.
		PersonObj personObj;
		synchronized(_lastMsgObjList){
			_lastMsgObjList.clear();
			_unreadMessageCount=0;
			// Example: a row for A with 2 unread and a row for B with 3, where only A is a cached
			// contact, give a total of 2. B's row keeps whatever names the database gave it and is
			// marked not writable and not copyable.
			_lastMsgObjList.addAll(_lastMsgSqlHelper.getArrayListForAllLastMsg());
			for (LastMsgObj lastMsgObj : _lastMsgObjList) {
				personObj = getContactByPersonID(lastMsgObj.getUserID());
				if(personObj!=null){
					_unreadMessageCount+=lastMsgObj.getNoOfUnreadMsg();
					lastMsgObj.setIsUserAllowWrite(personObj.getIsUserAllowWrite());
					lastMsgObj.setIsUserAllowCopy(personObj.getIsUserAllowCopy());
					lastMsgObj.setPersonChinName(personObj.getChinName());
					lastMsgObj.setPersonName(personObj.getName());
					lastMsgObj.setPersonLastName(personObj.getLastName());
				}else{
					lastMsgObj.setIsUserAllowWrite(false);
					lastMsgObj.setIsUserAllowCopy(false);
				}
			}
		}
	}
	
	/**
	 * Recounts each row's unread messages from the conversation table and writes each count to the
	 * database, then rebuilds the cache once. The lock is reentrant, so the nested refresh can
	 * take it again.
	 */
	public void updateUnreadCountForEachLastMsgObj(){
		String personID;
		synchronized(_lastMsgObjList){
			for (LastMsgObj lastMsg : _lastMsgObjList) {
				personID = lastMsg.getUserID();
				updateLastMsgUnreadMsgCount(personID, _conversationSqlHelper.getUnreadMsgCount(personID));
			}
			updateLastMsgObjArray();
		}
	}
// ************************ Conversation Fragment **********************************

	public void setUserWhoIsChatingWith(String userWhoIsChatingWith){
		synchronized(_userWhoIsChatingWith){
			_userWhoIsChatingWith = userWhoIsChatingWith;
		}
	}
	public String getUserWhoIsChatingWith(){
		synchronized(_userWhoIsChatingWith){
			return _userWhoIsChatingWith;
		}
	}
	
	public void setIsContactPersonNotificationOn(boolean isChatingWithGroup){
		synchronized(_userWhoIsChatingWith){
			// When the open conversation is not a group, or none is open, the flag is false.
			if(isChatingWithGroup && !"".equals(_userWhoIsChatingWith)){
				// A group not in the contact cache counts as off. The lock is on the current
				// string object, which setUserWhoIsChatingWith replaces.
				PersonObj group = getContactByPersonID(_userWhoIsChatingWith);
				_isContactPersonNotificationOn = group != null && group.getIsNotificationOn();
			}else{
				_isContactPersonNotificationOn = false;
			}
		}
	}
	
	public boolean getIsContactPersonNotificationOn(){
		synchronized(_userWhoIsChatingWith){
			return _isContactPersonNotificationOn;
		}
	}
	
	public void setCurrentStarredConversionOption(String currentStarredConversionOption){
		synchronized(_currentStarredConversionOption){
			_currentStarredConversionOption = currentStarredConversionOption;
		}
	}
	public String getCurrentStarredConversionOption(){
		synchronized(_currentStarredConversionOption){
			return _currentStarredConversionOption;
		}
	}

	/**
	 * Called once per batch of received messages. The batch seen while the counter is zero clears
	 * the held list, and later batches append. Each message ID is pushed for reporting. A
	 * non-empty batch starts RecvMsg_ConnectTask for the group, and an empty batch starts no task.
	 */
	public void setLastReceiveMsgArray(String groupID, ArrayList<MessageObj> lastMsgArrayList, ArrayList<String> arrayOfSenderID){
		synchronized(_latestMsgArrayList){
			if(RecvMsg_ConnectTask_counter==0){
				_latestMsgArrayList.clear();
			}
			RecvMsg_ConnectTask_counter++;
			for(MessageObj tMsgObj:lastMsgArrayList){
				_latestMsgArrayList.add(tMsgObj);
				_receivedMessageList.push(tMsgObj.getMsgID());
			}
			Log.d("lastMsgArrayList = ",String.valueOf(lastMsgArrayList.size()));
			
			if(lastMsgArrayList.size()>0){
				(new RecvMsg_ConnectTask(this, this,
								_userID, _uuid, groupID,
								_conversationSqlHelper, arrayOfSenderID))
											.execute();
			}else{
				Log.d("Main Application", "Receive batch message end");
			}
		}
	}
	
	/**
	 * Builds one batch from the given IDs, which may be null, plus IDs popped from the stack. A
	 * report task starts only when that batch is not empty.
	 */
	public void reportReceivedMsgIDs(ArrayList<String> msgIDs){
		//Nothing is reported while connected to the old service.
		if(IsConnectedToOldService){return;}

		ArrayList<String> _msgIDBatch = new ArrayList<String>();
		if(msgIDs!=null){
			_msgIDBatch.addAll(msgIDs);
		}

		if(_receivedMessageList.size()!=0){
			// Popping stops at the end of the stack or once the batch passes reportMsgIDBatchSize.
			// If the given IDs alone pass that limit, no stack IDs are added, and IDs left on the
			// stack wait for a later call.
			while(!_receivedMessageList.isEmpty()&&_msgIDBatch.size()<=reportMsgIDBatchSize){
				_msgIDBatch.add(_receivedMessageList.pop());
			}
		}
		if(_msgIDBatch.size()>0){
			(new ReportReceivedMsg_ConnectTask(this,_msgIDBatch)).execute();
		}
	}

	public ArrayList<MessageObj> getLastReceiveMsgArray(){
		return _latestMsgArrayList;
	}
	
	/**
	 * Returns a new list, so callers can change it without touching the shared one. For each
	 * message the contact is the other party, or the group when the user is not the receiver.
	 */
	public ArrayList<MessageObj> getLastReceiveMsgArray(String senderID){
		ArrayList<MessageObj> msgArrayByContactPerson = new ArrayList<MessageObj>();
		synchronized(_latestMsgArrayList){
			for(MessageObj msgObj : _latestMsgArrayList ){
				// Status 4 is the only status collected here. The same filter is used for
				// important messages. A group's messages are the group's (their receiver), as
				// RecvMsg_ConnectTask files them, not their sender's.
				String contactPersonID = msgObj.getReceiverID().equals(_userID) ? msgObj.getSenderID() : msgObj.getReceiverID();
				if(contactPersonID.equals(senderID) && msgObj.getStatus()==MessageObj.STATUS_RECEIVED_NOT_READ){
					msgArrayByContactPerson.add(msgObj);
				}
			}
		}
		return msgArrayByContactPerson;
	}
	
	/**
	 * Unlike the per-contact version, this gathers important unread messages from every contact.
	 */
	public ArrayList<MessageObj> getLastReceiveImportantMsgArray(){
		ArrayList<MessageObj> msgArray= new ArrayList<MessageObj>();
		synchronized (_latestMsgArrayList) {
			for (MessageObj msgObj : _latestMsgArrayList) {
				if (msgObj.getIsImportant() && msgObj.getStatus() == MessageObj.STATUS_RECEIVED_NOT_READ ) {
					msgArray.add(msgObj);
				}
			}
		}
		return msgArray;
	}
	
	///////////////////////////////////////////////////////////////////////
	public boolean checklastReceiveMsgIsReceivedBefore(String messageID){
		for (MessageObj tMsgObj : _latestMsgArrayList){
			if(tMsgObj.getMsgID().equals(messageID)){
				if(!_receivedMessageList.contains(messageID)){
					_receivedMessageList.push(messageID);
				}
				return true;
			}
		}
		
		//not in the in-memory list, so check the database as well
		boolean isReceiveBefore = _conversationSqlHelper.checkIsReceivedBefore(messageID);
		if(isReceiveBefore){
			Log.w("MainApplication", "Message receive before in DB");
			if(!_receivedMessageList.contains(messageID)){
				_receivedMessageList.push(messageID);
			}
		}
		
		return isReceiveBefore;
	}
	
	public void setHaveUnsendMsg(boolean isHaveUnSendMsg){
		this._isHaveUnsendMsg = isHaveUnSendMsg;
	}

	public boolean getHaveUnsendMsg(){
		return _isHaveUnsendMsg;
	}
	
	/**
	 * put imagePath in Waiting LIST && trying to send next once then
	 */
	public void putImagePathToWaitingList(MessageObj msgObj, long idInDB){
		// Example: while A is sending, B and then C are queued; pop takes C first and B after it.
		ImageInQueueInfo imgInfo = new ImageInQueueInfo(msgObj, idInDB);
	
		synchronized(_imagePathToSendList){
			_imagePathToSendList.add(imgInfo);
		}
		// Only the first image of a run starts sending here; the rest wait for a later call to
		// sendImagePathInWaitingList.
		if(!_isSendingImage){
			sendImagePathInWaitingList();
		}
	}
	/**
	 * sends the next queued image if there is one, otherwise clears _isSendingImage
	 */
	public void sendImagePathInWaitingList() {
		synchronized(_imagePathToSendList) {
			// Each call sends at most one image. An empty queue clears _isSendingImage, so the
			// next image queued starts sending again.
			if (_imagePathToSendList.size() > 0) {
				this._isSendingImage = true;
				
				Log.d("mainApplication", "image attempt send message : list size" + _imagePathToSendList.size());
				sendImage(_imagePathToSendList.pop());
			}else{
				this._isSendingImage = false;
				
				Log.d("mainApplication", "image attempt send message finish");
			}
		}
	}
	
	/**
	 * sends one queued image
	 * @param imageInfo
	 */
	private void sendImage(ImageInQueueInfo imageInfo) {
		(new SendMsg_ConnectTask(this,
				SendMsg_ConnectTask.TASK_SEND_IMAGE,
				imageInfo.getMsgObj(),
				imageInfo.getIdInDb(),
				_conversationSqlHelper)).execute();
	}
	
// ************************ /Conversation Fragment **********************************
	
	
	
// ************************ Contact Fragment **********************************
	
	
	public ArrayList<PersonObj> getContactPersonArray(){
		return _contactObjList;
	}

	public ArrayList<PersonObj> getCanWriteContactPersonArray(){
		ArrayList<PersonObj> contactObjList = new ArrayList<PersonObj>();
		synchronized(_contactObjList){
			for (PersonObj personObj : _contactObjList) {
				// Groups skip the registration check, but an individual must be registered, and
				// every contact must allow writing. For example, an unregistered individual or a
				// group with writing off is left out.
				if((personObj.getType()==PersonObj.TYPE_INDIVIDUAL && !personObj.getIsRegistered())||(!personObj.getIsUserAllowWrite())){
					continue;
				}
				contactObjList.add(personObj);
			}
		}
		return contactObjList;
	}
	
	public ArrayList<PersonObj> getContactCustomVibrateArray(){
		return _contactCustomVibrateObjList;
	}
	
	/**
	 * Returns the cached object itself, or null when the ID is not in the cache.
	 */
	public PersonObj getContactByPersonID(String personID){
		synchronized(_contactObjList){
			for (PersonObj personObj : _contactObjList) {
				if(personObj.getUserID().equals(personID))
					return personObj;
			}
		}
		return null;
	}

	public boolean insertContactPerson(PersonObj personObj){
		synchronized(_contactObjList){
			// Holding the contact lock across the write and the refresh keeps readers from seeing
			// the cache between the two.
			boolean result = _contactListSqlHelper.insertContactPersonIntoDB(personObj);
			updateContactObjArray();
			return result;
		}
	}

	public boolean insertContactPerson_NoUpdateCache(PersonObj personObj){
		// Writes the database only. getContactByPersonID and the lists above don't see the change
		// until updateContactObjArray runs.
		boolean result = _contactListSqlHelper.insertContactPersonIntoDB(personObj);
		return result;
	}
	
	public boolean updateContact(PersonObj personObj){
		synchronized(_contactObjList){
			boolean result=_contactListSqlHelper.updateContactPerson(personObj);
			// The last message table gets the person's new data only when the contact row was
			// updated. The contact cache is rebuilt either way, but the last message cache is not
			// refreshed here.
			if(result){
				_lastMsgSqlHelper.updateLastMsgPersonData(personObj);
			}
			updateContactObjArray();
			return result;
		}
	}

	public boolean updateContact_NoUpdateCache(PersonObj personObj){
		boolean result=_contactListSqlHelper.updateContactPerson(personObj);
		if(result){
			_lastMsgSqlHelper.updateLastMsgPersonData(personObj);
		}
		return result;
	}
	
	public void updateGroupIsNotificationOnInDB(String groupID, Boolean isNotificationOn){
		// Local database only; updateGroupIsNotificationOn sends the change through a connect task
		// instead.
		_contactListSqlHelper.updateGroupIsNotificationOn(groupID, isNotificationOn);
		updateContactObjArray();
	}
	//只係Local 自己d 野設置定！！100% ONLY LOCAL!!!!!!!!!!!!!!!!!!!!!!
	
	public void updatePersonCustomVibrateSound(String contactPersonID, boolean isCustomVibrate, boolean isCustomSound){
		_contactListSqlHelper.updatePersonCustomVibrateSound(contactPersonID,isCustomVibrate,isCustomSound);
		updateContactObjArray();
	}

	public void updateGroupIsNotificationOn(String groupID, boolean isNotificationOn){
		(new SetGroupIsNotificationOn_ConnectTask(this, groupID, isNotificationOn)).execute();
	}


	public boolean deleteContactPerson(String contactPersonID){
		boolean isDeleted =  false;
		// Removing the messages refreshes the last message list, which looks up contacts under its
		// own lock; that lock is taken first here too, so the two never wait on each other.
		synchronized(_lastMsgObjList){
			synchronized(_contactObjList){
				// Returns true only when the contact row was deleted and its messages were
				// removed. A failed contact delete leaves the messages and the cache as they were.
				boolean result=_contactListSqlHelper.deleteContactPerson(contactPersonID);
				if(result){
					result = _conversationSqlHelper.removeAllMsg(contactPersonID, false);
					updateContactObjArray();
					isDeleted = result;
				}
				return isDeleted;
			}
		}
	}
	
	public boolean deleteContactPerson_NoUpdateCache(String contactPersonID){
		boolean result=_contactListSqlHelper.deleteContactPerson(contactPersonID);
		return result;
	}


	public void updateContactObjArray(){
		// The list is cleared under the lock, as in updateLastMsgObjArray. The custom vibrate
		// list is rebuilt only from people who have custom vibrate or custom sound set.
		synchronized(_contactObjList){
			_contactObjList.clear();
			_contactObjList.addAll(_contactListSqlHelper.getArrayListForAllContact());
			_contactCustomVibrateObjList.clear();
			for (PersonObj personObj : _contactObjList) {
				if(personObj.getCustomVibrate() || personObj.getCustomSound()){
					_contactCustomVibrateObjList.add(personObj);
				}
			}			
		}
	}

	
	public void RefreshContactListFromServer(){
		(new ContactListRefresh_ConnectTask(this, this, _userID)).execute();
	}
	// ************************ /Contact Fragment **********************************

	public int getUploadImageNotificationID() {
		// Post-decrement: the first call returns the starting value, and each later call returns
		// one less.
		return UPLOAD_IMAGE_NOTIFICATION_ID--;
	}
	
	public int getDownloadImageNotificationID() {
		// Post-increment: the first call returns the starting value, and each later call returns
		// one more.
		return DOWNLOAD_IMAGE_NOTIFICATION_ID++;
	}
	
	private void removeStaffCachePhoto(){
		String path = Feeds.STAFF_IMAGE_CACHE_PATH;
		File dir = new File (path);
		if (dir.exists()) {
			// Only the direct entries of the directory are deleted. An error on one file is
			// ignored so the remaining files are still tried.
			File[] fileArray = dir.listFiles();
			for(File file: fileArray){
				try{
					file.delete();
				}catch(Exception e){
				}
			}
		}
	}
	
	public String getUserID(){
		return this._userID;
	}
	
	public String getUUID(){
		return this._uuid;
	}
	
	private Boolean checkHaveStoredInfo(){
		SharedPreferences pref = getSharedPreferences(_prefFileName, MODE_PRIVATE);
		String username = pref.getString("username", ""); 
		String password = pref.getString("password", "");
		// A login is tried only when both stored values are present and non-empty.
		return (!username.equals("") && !password.equals("")) ? true : false;
	}
	
	private String getStoredUserName(){
		SharedPreferences pref = getSharedPreferences(_prefFileName, MODE_PRIVATE);
		String username = pref.getString("username", "");
		return username;
	}
	
	public boolean getIsStaffUser(){
		return this._isStaffUser;
	}
	
	public boolean checkIsStaffUser(String userName){
		boolean isStaffUser = false;
		if(userName!=null){
			// A name counts as staff when it starts with a letter followed by characters from the
			// class; for example ab12 matches and 12ab does not. Null gives false.
			isStaffUser = userName.matches("^[a-zA-Z]+[A-Za-z0-9-_.]*$");
		}
		return isStaffUser;
	}
	
    /**
     * Keeps a reference to the bound MainService while connected and clears it when the connection
     * is lost.
     */
    private ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service has been established.
            _boundService = ((MainService.LocalBinder)service).getService();
            Log.e("MainApplication", "Service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been lost.
            _boundService = null;
            Log.e("MainApplication", "Service disconnected");
        }
    };
    
    //setting 變更
    
    private void initializeSettingPreference(){
    	SharedPreferences pref = getSharedPreferences(_prefFileName, MODE_PRIVATE);
    	// Both settings default to true when nothing has been saved.
    	_isAllowedToVibrate = pref.getBoolean(RcEnum.PREF_SETTING_VIBRATE, true);
    	_isAllowedToSound = pref.getBoolean(RcEnum.PREF_SETTING_SOUND, true);
    }
    
    /**
     * commit writes synchronously, so the stored value is in place when this returns. Being
     * synchronized keeps the field and the stored value paired across concurrent setters.
     */
    public synchronized void setAllowVibrate(boolean isAllowedToVibrate){
    	_isAllowedToVibrate = isAllowedToVibrate;
		SharedPreferences pref = getSharedPreferences(_prefFileName, MODE_PRIVATE); 
		SharedPreferences.Editor preEdt = pref.edit(); 
		preEdt.putBoolean(RcEnum.PREF_SETTING_VIBRATE, isAllowedToVibrate); 
		preEdt.commit(); 
    }
    
    public synchronized void setAllowSound(boolean isAllowToSound){
    	_isAllowedToSound = isAllowToSound;
		SharedPreferences pref = getSharedPreferences(_prefFileName, MODE_PRIVATE); 
		SharedPreferences.Editor preEdt = pref.edit(); 
		preEdt.putBoolean(RcEnum.PREF_SETTING_SOUND, isAllowToSound); 
		preEdt.commit();
    }
    
    public synchronized boolean getAllowSound(){
    	return _isAllowedToSound;
    }
    
    public synchronized boolean getAllowVibrate(){
    	return _isAllowedToVibrate;
    }

    
    /**
     * Counts the batches given to setLastReceiveMsgArray; while it is zero, the next batch clears
     * the held message list.
     */
    private int RecvMsg_ConnectTask_counter = 0;
}
