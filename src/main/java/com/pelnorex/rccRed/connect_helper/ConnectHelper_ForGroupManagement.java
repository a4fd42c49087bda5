/*
 * Sends group changes to the server as GET requests and reads a true/false reply for each: the
 * notification setting, group creation, and adding or removing members. Every method fills a Feeds
 * template with its arguments, passes the string through encode into the data query parameter,
 * opens a connection and calls receiveXML. The member methods send one request per member in list
 * order and stop at the first refusal or error. Requests sent before that point have already been
 * accepted by the server.
 */
package com.pelnorex.rccRed.connect_helper;

import android.util.Log;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.encryption.Encryption;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConnectHelper_ForGroupManagement {
	
	/**
	 * Decides from the first text node only. If that text equals "true" exactly the result is
	 * true, otherwise false, and the stream is closed at once. A reply with no text node at all
	 * yields true. The method is synchronized on the class, so calls from different threads parse
	 * one at a time. IO and parse exceptions go to the caller, which maps them to false.
	 */
	private synchronized static boolean receiveXML(
			URLConnection ucon) throws IOException,
			XmlPullParserException {
		boolean result = true;
		InputStream inputStream; // input stream from the URL
		int eventType; // the event type of the current selected node

		inputStream = ucon.getInputStream();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpParser = factory.newPullParser();
		xpParser.setInput(inputStream, "utf-8");
		eventType = xpParser.next();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				xpParser.getName();
				break;
			case XmlPullParser.TEXT:
				if (!xpParser.getText().equals("true")) {
					result = false;
				}
				inputStream.close();
				return result;
			case XmlPullParser.END_TAG:
				xpParser.getName();
				break;
			}
			eventType = xpParser.next();
		}

		inputStream.close();

		return result;

	}
	
	public static boolean setGroupIsNotificationOn (String groupID, String userID, boolean isNotificationOn) {
		boolean result = true;
		URLConnection ucon = null;
		// Arguments must follow the template's placeholder order: group ID, user ID, then the
		// boolean flag formatted as text.
		String encodeSuffix = String.format(Feeds.PARAMETER_UPDATEGROUPREF, groupID, userID, isNotificationOn);
		String url = String.format("http://api.server.example:20001/rccRest/updateGroupPref?data=%s", encode(encodeSuffix));
		
		try {
			ucon = new URL(url).openConnection();
			if (receiveXML(ucon)) {
				Log.d("Connect", "Group IsNotify is updated successfully");
			} else {
				Log.d("Connect", "Group IsNotify is failed to be updated ");
				return false;
			}
		} catch (Exception e) {
			// Connection and parse exceptions end here and are reported as false, like a refused
			// reply.
			Log.d("Connect", "Group IsNotify is failed to be updated ");
			return false;
		}
		
		return result;
	}
	
	/**
	 * An instance method, unlike setGroupIsNotificationOn. publicStr is inserted into the template
	 * as given, not parsed as a boolean. It returns false on a refused reply or on any exception.
	 */
	public boolean addNewGroup (String groupID, String groupName, String groupNature, String groupAdmin, String publicStr) {
		boolean result = true;
		URLConnection ucon = null;
		String encodeSuffix = String.format(Feeds.PARAMETER_CREATEGROUP, groupID, groupName, groupNature, groupAdmin, publicStr);
		String url = String.format("http://api.server.example:20001/rccRest/creategroup?data=%s", encode(encodeSuffix));
		
		try {
			ucon = new URL(url).openConnection();
			if (receiveXML(ucon)) {
				Log.d("Connect", "New group is added successfully");
			} else {
				Log.d("Connect", "New group is failed to be added ");
				return false;
			}
		} catch (Exception e) {
			Log.d("Connect", "New group is failed to be added ");
			return false;
		}
		
		return result;
	}
	
	/**
	 * An empty list sends no request and returns true. The log lines print the total list size,
	 * not how many members were processed.
	 */
	public boolean addGroupMember (ArrayList<String> memberArray, String groupID) {
		boolean result = false;
		
		for (String memberID : memberArray) {
			URLConnection ucon = null;
			String encodeSuffix = String.format(Feeds.PARAMETER_ADDGROUPMEMBER, memberID, groupID);
			String url = String.format("http://api.server.example:20001/rccRest/addmember?data=%s", encode(encodeSuffix));
			
			try {
				ucon = new URL(url).openConnection();
				if (receiveXML(ucon)) {
					
				} else {
					Log.d("Connect", memberArray.size() + " Group Mebmer is failed to be added");
					// Returning here leaves the remaining members unsent. For example, with three
					// members where the second is refused, only the first was added.
					return result;
				}
			} catch (Exception e) {
				Log.d("Connect", memberArray.size() + " Group Mebmer is failed to be added");
				return result;
			}
		}
		Log.d("Connect", memberArray.size() + " Group Mebmer is added successfully");
		result = true;
		return result;
	}
	
	/**
	 * Works like addGroupMember but uses the delmember endpoint and the PARAMETER_DELEGROUPMEMBER
	 * template. It also stops at the first refused or failed member and returns true for an empty
	 * list.
	 */
	public boolean deleteGroupMember (ArrayList<String> memberArray, String groupID) {
		boolean result = false;
		
		for (String memberID : memberArray) {
			URLConnection ucon = null;
			String encodeSuffix = String.format(Feeds.PARAMETER_DELEGROUPMEMBER, memberID, groupID);
			String url = String.format("http://api.server.example:20001/rccRest/delmember?data=%s", encode(encodeSuffix));
			
			try {
				ucon = new URL(url).openConnection();
				if (receiveXML(ucon)) {
					
				} else {
					Log.d("Connect", "Group Mebmer is failed to be deleted");
					return result;
				}
			} catch (Exception e) {
				Log.d("Connect", "Group Mebmer is failed to be deleted");
				return result;
			}
		}
		Log.d("Connect", memberArray.size() + " Group Mebmer is deleted successfully");
		result = true;
		return result;
	}
	
	/**
	 * The Encryption.encrypt output is placed in the query string as is.
	 */
	private static String encode (String msg) {
		String encodedMsg = Encryption.encrypt(msg);
		return encodedMsg;
	}

}
