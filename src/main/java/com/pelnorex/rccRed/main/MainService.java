/*
 * A background service that polls the server for messages on a backing-off alarm schedule and
 * posts a notification for unread messages. onStart takes the user id, UUID and conversation
 * database from MainApplication and, only when the user id is non-null, builds a
 * MainService_Receiver bound to this service, registers it for the alarm, message, connectivity
 * and screen-on actions, creates the broadcast PendingIntent the alarms fire, and starts the
 * schedule. The schedule state, _currSecondToRecvMsgIndex and _isInexactRepeatMode, is changed
 * only while holding this service's monitor, through synchronized methods or blocks. The
 * package-private methods are the entry points for code outside this class.
 */
package com.pelnorex.rccRed.main;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.pelnorex.rccRed.AsyncTask.RecvMsg_ConnectTask;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.conversation_list.Conversation_Activity;
import com.pelnorex.rccRed.rc_object.PersonObj;
import com.pelnorex.rccRed.sql_helper.Conversation_SqlHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MainService extends Service
{

	/**
	 * Index into SECONT_TO_RECEIVE_MESSAGE of the delay used for the next one-shot alarm.
	 */
	private int _currSecondToRecvMsgIndex = 0;
	private MainService_Receiver _mainReceiver;
	private PendingIntent _recvMsgIntent;
	private final IBinder mBinder = new LocalBinder();
	private String _userID;
	private String _uuid;
	/**
	 * True once the 15-minute inexact repeating alarm is set, so setNextAlarm does not set it
	 * again on every call.
	 */
	private boolean _isInexactRepeatMode = false;
	private int _notificationID = 20110802;
	private AlarmManager _alarmManager;
	private NotificationManager _notificationManager;
	private Conversation_SqlHelper _conversationSqlHelper;
	/**
	 * Delays in seconds between polls, growing from 10 seconds to 15 minutes over 19 entries;
	 * reaching the last entry switches to a repeating alarm.
	 */
	public static int[] SECONT_TO_RECEIVE_MESSAGE =
	{ 10, 20, 20, 20, 20, 20, 20,// 10s, then 20s
			60, 60, 60, // 1 min
			120, 120, 120, // 2 min
			180, 180, 180, // 3 min
			300, // 5 min
			600, // 10 min
			900 }; // 15 min
	private Date _lastReceiveMsgTime = new Date();
	private boolean _isConnected = false;
	private Intent _intent;
	/**
	 * Static, so it outlives a service instance; it holds the unread count last notified and
	 * decides whether the count grew.
	 */
	private static int _noOfUnreadMsg = 0;
	private MainApplication _mainApplication;
	/**
	 * Set in onStart and read by checkIsCustomerVibrate, which needs it non-null; the two flags
	 * below are its per-notification results.
	 */
	private static ArrayList<PersonObj> _contactCustomVibrateObjList;
	private static boolean _isCustomVibrate;
	private static boolean _isCustomSound;
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.d("MainService", "onstart");
		super.onStart(intent, startId);
		_intent = intent;
		_mainApplication = (MainApplication) getApplication();// convert main
																// application
		
		String userID = _mainApplication.getUserID();
		String uuid = _mainApplication.getUUID();
		_conversationSqlHelper = _mainApplication.getConversationDBHelper();
		// Without a user id the service registers no receiver and sets no alarm.
		if (userID != null)
		{
			_userID = userID.toLowerCase();
			_uuid = uuid;
			// A later start replaces the receiver of the earlier one, which stops handling broadcasts
			if (_mainReceiver != null)
			{
				unregisterReceiver(_mainReceiver);
			}
			_mainReceiver = new MainService_Receiver(_userID, _uuid, _conversationSqlHelper, this);
			_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Sets _isConnected before setAlarm and receiveMessageFromServer depend on it.
			checkConnectioness();
			initializeSendingMsg();// reset sending message status
			registerReceiver();
			// Must come before setAlarm, because the alarm fires _recvMsgIntent.
			setRecvMsgIntent();
			_contactCustomVibrateObjList = _mainApplication.getContactCustomVibrateArray();
			setAlarm();
			_mainApplication.setHaveUnsendMsg(true);
			
		}
		
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels the pending poll so no broadcast is fired for this service after it is gone.
		if (_alarmManager != null && _recvMsgIntent != null)
		{
			_alarmManager.cancel(_recvMsgIntent);
		}
		if (_mainReceiver != null)
		{
			unregisterReceiver(_mainReceiver);
		}
		super.onDestroy();
	}
	
	public class LocalBinder extends Binder
	{
		MainService getService()
		{
			return MainService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
	
	private void registerReceiver()
	{
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(MainService_Receiver.ACTION_ALARM_RECEIVE_MSG);
		mIntentFilter.addAction(MainService_Receiver.ACTION_MESSAGE_RECEIVED);
		mIntentFilter.addAction(MainService_Receiver.ACTION_MESSAGE_SENT);
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mIntentFilter.addAction(MainService_Receiver.ACTION_CONVERSATION_SHOW_MESSAGE);
		mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		mIntentFilter.addAction(MainService_Receiver.ACTION_CONVERSATION_MANUAL_RECEIVE_MSG);
		
		registerReceiver(_mainReceiver, mIntentFilter);
	}
	
	private void setAlarm()
	{
		
		if (_alarmManager == null)
		{
			_alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		}
		
		synchronized (MainService.this)
		{
			_currSecondToRecvMsgIndex = 0;
			_isInexactRepeatMode = false;
			ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no connected network no alarm is set; polling resumes only when
			// checkConnectionChangeByAlarm sees a reconnect.
			if (connec.getActiveNetworkInfo() != null && connec.getActiveNetworkInfo().isConnected())
			{
				// Uses the first delay, 10 seconds, and post-increments the index to 1 for the
				// next step.
				long interval = SECONT_TO_RECEIVE_MESSAGE[_currSecondToRecvMsgIndex++];
				long nextTime = SystemClock.elapsedRealtime() + 1000 * interval;
				_alarmManager.cancel(_recvMsgIntent);
				_alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, _recvMsgIntent);
			}
			
		}
	}
	
	void setNextAlarm()
	{
		synchronized (MainService.this)
		{
			if (!_isConnected)
			{
				_alarmManager.cancel(_recvMsgIntent);
			}
			String currentUserWhoIsChatingWith = _mainApplication.getUserWhoIsChatingWith();
			// While no chat is open the index advances, capped at the last index, 18; with a chat
			// open it returns to 0, so polls come every 10 seconds.
			if (currentUserWhoIsChatingWith == null || currentUserWhoIsChatingWith == "")
			{
				if (_currSecondToRecvMsgIndex + 1 < SECONT_TO_RECEIVE_MESSAGE.length)
				{
					++_currSecondToRecvMsgIndex;
				}
			}
			else
			{
				_currSecondToRecvMsgIndex = 0;
			}
			
			// With 19 entries, indexes 0 to 17 set a one-shot alarm with that delay; index 18 sets
			// the repeating alarm once, and later calls at 18 leave it running. For example, after
			// setAlarm the index is 1, and seventeen further calls with no open chat reach 18.
			if (_currSecondToRecvMsgIndex + 1 != SECONT_TO_RECEIVE_MESSAGE.length)
			{
				long interval = SECONT_TO_RECEIVE_MESSAGE[_currSecondToRecvMsgIndex];
				long nextTime = SystemClock.elapsedRealtime() + 1000 * interval;
				_alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, _recvMsgIntent);
				// the one-time alarm replaces a repeating one, so the end of the list repeats again
				_isInexactRepeatMode = false;
			}
			else if (!_isInexactRepeatMode)
			{
				// 15 minutes, equal to the last entry of the delay list.
				long intervalMillis = 900 * 1000;// 15 min
				_alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, _recvMsgIntent);
				_isInexactRepeatMode = true;
				Log.d("AlarmManager", "Start Repeart in Inexact Repeat Mode");
			}
		}
	}
	
	private void setRecvMsgIntent()
	{
		try
		{
			Intent myIntent = new Intent();
			myIntent.setAction(MainService_Receiver.ACTION_ALARM_RECEIVE_MSG);
			// Request code 0 and the same action give a matching PendingIntent each time, so set
			// and cancel replace or remove the alarm set before.
			_recvMsgIntent = PendingIntent.getBroadcast(MainService.this, 0, myIntent, 0);
		}
		catch (Exception e)
		{
			Log.d("Error", "MainService-setRecvMsgIntent()");
		}
	}
	
	synchronized void receiveMessageFromServer()
	{
		// Polls only while connected and only if more than 10 seconds have passed since the last
		// poll; _lastReceiveMsgTime starts at construction, so calls in the first 10 seconds are
		// dropped.
		if (_isConnected && checkIs10SAfterLastReceiveTime() == true)
		{
			// The first branch passes a null target; otherwise the open chat's id is passed as
			// targetGroupID.
			if (_mainApplication.getIsContactPersonNotificationOn() || _mainApplication.getUserWhoIsChatingWith() == "")
			{
				new RecvMsg_ConnectTask(MainService.this, _mainApplication, _userID, _uuid, null, _conversationSqlHelper, null).execute();
			}
			else
			{
				String targetGroupID = _mainApplication.getUserWhoIsChatingWith();
				new RecvMsg_ConnectTask(MainService.this, _mainApplication, _userID, _uuid, targetGroupID, _conversationSqlHelper, null).execute();
			}
			// Stamped when the task is started, not when it finishes.
			_lastReceiveMsgTime = new Date();
		}
		
	}
	
	synchronized void sendImageInQueue()
	{
		try
		{
			_mainApplication.sendImagePathInWaitingList();
		}
		catch (Exception e)
		{
			Log.d("Error", "MainService-checkMessageStatus");
		}
		
	}
	
	synchronized void resendNotSentMsg()
	{
		try
		{
			_conversationSqlHelper.resendNotSentMsg();
		}
		catch (Exception e)
		{
			Log.d("Error", "MainService-checkMessageStatus");
		}
	}
	
	private void initializeSendingMsg()
	{
		synchronized (MainService.this)
		{
			Log.d("MainService", "initializeSendingMsg() " + _conversationSqlHelper.toString());
			if (_conversationSqlHelper != null)
			{
				_conversationSqlHelper.initializeSendingMsg();
			}
		}
	}
	
	synchronized void checkConnectionChangeByAlarm()
	{
		// Takes the old state before checkConnectioness overwrites _isConnected: a reconnect
		// restarts the schedule from 10 seconds, and a disconnect cancels the pending alarm.
		Boolean oldConnectionState = new Boolean(_isConnected);
		boolean isConnected = checkConnectioness();
		if (oldConnectionState == false && isConnected == true)
		{
			setAlarm();
		}
		else if (oldConnectionState == true && isConnected == false)
		{
			if (_recvMsgIntent != null && _alarmManager != null)
			{
				_alarmManager.cancel(_recvMsgIntent);
			}
		}
	}
	
	synchronized void makeUnreadNotification(ArrayList<String> senderOfReceivedMsgArray)
	{
		String userIDWhoIsChatingWith = _mainApplication.getUserWhoIsChatingWith();
		int currNoOfUnreadMsg = _mainApplication.getLastMsgNoOfUnread();
		// Notifies when the conversation screen is not on top or when a sender differs from the
		// open chat.
		if (!isConversationActivityOnScreen() || checkIsSenderNotChatingWith(userIDWhoIsChatingWith, senderOfReceivedMsgArray))
		{
			// A count of zero cancels any shown notification instead.
			if (currNoOfUnreadMsg != 0)
			{
				// Set the icon, scrolling text and timestamp
				String tickerText = getResources().getString(R.string.NewMsg_Notification_TickerText);
				String title = getResources().getString(R.string.NewMsg_Notification_Title);
				String you_have = getResources().getString(R.string.you_have);
				String new_message = getResources().getString(R.string.new_message);
				Notification notification = new Notification(R.drawable.app_icon_small_bubble, tickerText, System.currentTimeMillis());
				
				// The PendingIntent to launch our activity if the user
				// selects this notification
				Intent intent = new Intent(this, MainTab.class);
				intent.putExtra(RcEnum.INTENT_EXTRA_TAB_INDEX, 0);
				intent.putExtra(RcEnum.INTENT_EXTRA_IS_STAFF_USER, _mainApplication.checkIsStaffUser(_userID));
				// Tapping the notification opens MainTab on tab 0.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
				
				// Set the info for the views that show in the notification panel.
				notification.setLatestEventInfo(this, title, you_have + currNoOfUnreadMsg + new_message, contentIntent);
				
				// Sound and vibration are considered only when the count grew; otherwise the
				// notification is reposted with no defaults, so only its text changes.
				if (_noOfUnreadMsg < currNoOfUnreadMsg)
				{
					_isCustomVibrate = false;
					_isCustomSound = false;
					
					boolean isContainPerson = false;
					if (senderOfReceivedMsgArray != null)
					{
						checkIsCustomerVibrateList(senderOfReceivedMsgArray);
						isContainPerson = checkNewMsgArrayIsContainPerson(senderOfReceivedMsgArray);
					}
					
					notification.defaults = Notification.DEFAULT_LIGHTS;
					TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					
					// Vibrates when vibration is allowed and some sender is a person, or when a
					// sender has custom vibration, and only while no call is active; the sound
					// test below works the same way.
					if (((_mainApplication.getAllowVibrate() && isContainPerson) || _isCustomVibrate) && tmgr.getCallState() == TelephonyManager.CALL_STATE_IDLE)
					{
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					}
					
					if (((_mainApplication.getAllowSound() && isContainPerson) || _isCustomSound) && tmgr.getCallState() == TelephonyManager.CALL_STATE_IDLE)
					{
						notification.defaults |= Notification.DEFAULT_SOUND;
					}
					
				}
				
				_notificationManager.notify(_notificationID, notification);
			}
			else
			{
				_notificationManager.cancel(_notificationID);
			}
			// Saved even when the notification was cancelled, so a later rise from zero counts as
			// growth.
			_noOfUnreadMsg = currNoOfUnreadMsg;
		}
	}
	
	/**
	 * setAlarm resets the index itself too, so this restarts the schedule at the 10-second delay.
	 */
	void resetCurrSecondToRecvMsgIndex()
	{
		synchronized (MainService.this)
		{
			_currSecondToRecvMsgIndex = 0;
			setAlarm();
		}
	}
	
	// True when any sender differs from the user currently chatted with
	private boolean checkIsSenderNotChatingWith(String userIDWhoIsChatingWith, ArrayList<String> senderOfReceivedMsgArray)
	{
		// A null list or null chat id counts as a different sender; an empty list returns false.
		if (senderOfReceivedMsgArray != null && userIDWhoIsChatingWith != null)
		{
			for (String senderOfReceivedMsg : senderOfReceivedMsgArray)
			{
				if (!senderOfReceivedMsg.equals(userIDWhoIsChatingWith))
				{
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	private boolean isConversationActivityOnScreen()
	{
		boolean isOnScreen = false;
		try
		{
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Only the top task is checked; an exception shows a toast and counts as not on
			// screen.
			List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
			if (!taskInfo.isEmpty())
			{
				if (getPackageName().equals(taskInfo.get(0).topActivity.getPackageName()) && Conversation_Activity.class.getName().toString().equals(taskInfo.get(0).topActivity.getClassName().toString()))
				{
					isOnScreen = true;
				}
			}
		}
		catch (Exception e)
		{
			Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
		}
		
		return isOnScreen;
	}
	
	private boolean checkIs10SAfterLastReceiveTime()
	{
		// Needs strictly more than 10000 ms since the last poll.
		Date nextReceiveMsgTime = new Date(_lastReceiveMsgTime.getTime() + 10000);
		Date currTime = new Date();
		if (currTime.after(nextReceiveMsgTime))
		{
			return true;
		}
		return false;
	}
	
	private boolean checkConnectioness()
	{
		try
		{
			ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connec.getActiveNetworkInfo();
			// A null NetworkInfo means no active network; if the lookup throws, _isConnected keeps
			// its previous value.
			if (netInfo != null && netInfo.isConnected())
			{
				_isConnected = true;
			}
			else
			{
				_isConnected = false;
			}
			Log.d("MainService", "Check Connectivity = " + _isConnected);
		}
		catch (Exception e)
		{
			Log.d("Error", "MainService-setConnectioness()");
		}
		return _isConnected;
	}
	
	private void checkIsCustomerVibrateList(ArrayList<String> senderOfReceivedMsgArray)
	{
		// Stops once both flags are set; makeUnreadNotification clears them before calling.
		for (String senderID : senderOfReceivedMsgArray)
		{
			checkIsCustomerVibrate(senderID);
			if (_isCustomVibrate && _isCustomSound)
			{
				break;
			}
		}
	}
	
	private void checkIsCustomerVibrate(String senderID)
	{
		// The first contact with the sender's id decides; flags are only ever set to true here,
		// never cleared.
		for (PersonObj customerVibrateObj : _contactCustomVibrateObjList)
		{
			if (customerVibrateObj.getUserID().equals(senderID))
			{
				if (customerVibrateObj.getCustomVibrate())
				{
					_isCustomVibrate = true;
				}
				if (customerVibrateObj.getCustomSound())
				{
					_isCustomSound = true;
				}
				break;
			}
		}
	}
	
	private boolean checkNewMsgArrayIsContainPerson(ArrayList<String> senderOfReceivedMsgArray)
	{
		// True as soon as one sender id is not a group id.
		for (String senderID : senderOfReceivedMsgArray)
		{
			if (!checkIsGroup(senderID))
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean checkIsGroup(String contactPersonID)
	{
		try
		{
			// A group id is one that parses as a UUID; an id such as "user01" throws and is
			// treated as a person.
			UUID.fromString(contactPersonID);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
}
