/*
 * Routes broadcasts to the MainService it was built with, by comparing the intent action against
 * the constants below and calling the matching service method. Alarm ticks and screen-on start a
 * server fetch. A sent message resets the receive index and sends queued images. Received messages
 * raise unread notifications, and connectivity changes start a connection check. Nothing runs
 * until a user id has been supplied.
 */
package com.pelnorex.rccRed.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.sql_helper.Conversation_SqlHelper;

import java.util.ArrayList;

public class MainService_Receiver extends BroadcastReceiver {
	public static final String ACTION_DETECT_NETWORK_CONNECTION = ConnectivityManager.CONNECTIVITY_ACTION;
	public static final String ACTION_SCREEN_ON = Intent.ACTION_SCREEN_ON;
	public static final String ACTION_ALARM_RECEIVE_MSG = "ACTION_ALARM_RECEIVE_MSG";
	// Message Type Action
	public static final String ACTION_MESSAGE_SENT = MyBroadcastReceiver.BroadCastType.MESSAGE_SENT.getAction();
	public static final String ACTION_MESSAGE_RECEIVED = MyBroadcastReceiver.BroadCastType.MESSAGE_RECEIVED.getAction();
	public static final String ACTION_CONVERSATION_SHOW_MESSAGE = MyBroadcastReceiver.BroadCastType.CONVERSATION_SHOW_MESSAGE.getAction();

	// Intent Extra
	public static final String ACTION_CONVERSATION_MANUAL_RECEIVE_MSG = RcEnum.INTENT_EXTRA_CONVERSATION_MANUAL_RECEIVE_MSG;

	/**
	 * Set once in the constructor; every branch of onReceive calls into this service.
	 */
	private MainService _mainService;
	private String _userID;
	private String _uuid;

	MainService_Receiver(String userID, String uuid, Conversation_SqlHelper con_SqlHelper, MainService context) {
		try {
			_userID = userID;
			_uuid = uuid;
			_mainService = context;

		} catch (Exception e) {
			Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Locking on the receiver keeps two deliveries to this instance from interleaving their
		// service calls.
		synchronized (this) {

			Log.d("MainService_Receiver", "MainService_Receiver  " + context.getApplicationContext() + _userID + " " + _mainService);
			// Without a user id the broadcast is dropped, so a receiver built without one does
			// nothing.
			if (_userID == null) {
				return;
			}

			Log.v("MainService_Receiver", intent.getAction());
			// Each action maps to exactly one branch; an action not listed here is only logged.
			if (intent.getAction().equals(ACTION_ALARM_RECEIVE_MSG)) {
				_mainService.receiveMessageFromServer();
				_mainService.setNextAlarm();
			} else if (intent.getAction().equals(ACTION_MESSAGE_SENT)) {
				_mainService.resetCurrSecondToRecvMsgIndex();
				_mainService.sendImageInQueue();
			} else if (intent.getAction().equals(ACTION_MESSAGE_RECEIVED)) {
				ArrayList<String> contactIDs = intent.getStringArrayListExtra(RcEnum.INTENT_EXTRA_ARRAY_OF_SENDER_NAME);
				_mainService.makeUnreadNotification(contactIDs);
			} else if (intent.getAction().equals(ACTION_DETECT_NETWORK_CONNECTION)) {
				_mainService.checkConnectionChangeByAlarm();
			} else if (intent.getAction().equals(ACTION_CONVERSATION_SHOW_MESSAGE)) {
				// Re-arms the alarm, then passes null instead of a contact list to
				// makeUnreadNotification.
				_mainService.setNextAlarm();
				_mainService.makeUnreadNotification(null);
			} else if (intent.getAction().equals(ACTION_CONVERSATION_MANUAL_RECEIVE_MSG)) {
				_mainService.resetCurrSecondToRecvMsgIndex();
			} else if (intent.getAction().equals(ACTION_SCREEN_ON)) {
				_mainService.receiveMessageFromServer();
			}
		}
	}
}
