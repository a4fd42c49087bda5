/*
 * Downloads a user's default groups and appends each one to the caller's list as a group-type
 * PersonObj. getDefaultGroupContact fills a Feeds template with the user ID, passes it through
 * encode, applies the static timeouts and calls receiveXML. receiveXML uses the serverEntity enum
 * to know which field the current tag names, and setPersonData stores the text in that field. Each
 * group is marked registered and of default-contact source when its DefaultGroup element opens,
 * and is added to the list when that element closes.
 */
package com.pelnorex.rccRed.connect_helper;

import android.util.Log;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.encryption.Encryption;
import com.pelnorex.rccRed.rc_object.PersonObj;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConnectHelper_GetDefaultGroup {
	
	/**
	 * Static fields set only by the constructor, so they are zero until an instance has been
	 * created.
	 */
	private static int _httpConnectTimeOut;
	private static int _httpReadTimeOut;

	public ConnectHelper_GetDefaultGroup() {		
		_httpConnectTimeOut = Feeds.HTTP_CONNECT_TIMEOUT;
		_httpReadTimeOut = Feeds.HTTP_READ_TIMEOUT;
	}
	
	/**
	 * Appends without clearing the list and returns true whenever parsing finishes. IO, parse and
	 * number-format exceptions go to getDefaultGroupContact.
	 */
	private static boolean receiveXML(URLConnection ucon, ArrayList<PersonObj> arrayOfNewDefaultContact) throws IOException, XmlPullParserException {
		InputStream inputStream; //input stream from the URL
		int eventType; //the event type of the current selected node
		String strNode; //the name of the current selected node

		inputStream = ucon.getInputStream();
		XmlPullParserFactory factory = XmlPullParserFactory
				.newInstance();
		XmlPullParser xpParser = factory.newPullParser();
		xpParser.setInput(inputStream, "utf-8");
		eventType = xpParser.next();
		// Starts at NULL, so text before the first field tag is ignored.
		serverEntity curType = serverEntity.NULL;
		PersonObj person = new PersonObj();
		parsing:
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				strNode = xpParser.getName();
				// Type, source and registration are fixed here, before any field text arrives, and
				// the reply cannot override them.
				if (strNode.equals("DefaultGroup")) {
					person = new PersonObj();
					person.setType(PersonObj.TYPE_GROUP);
					person.setSource(PersonObj.SOURCE_DEFAULT_CONTACT);
					person.setIsRegistered(true);
				} else {
					curType = serverEntity.NULL;
					for (serverEntity type : serverEntity.values()) {
						if (strNode.equals(type.getValue())) {
							curType = type;
							break;
						}
					}
				}
				break;
			case XmlPullParser.TEXT:
				strNode = xpParser.getText();
				// Text that arrives while curType is NULL, such as whitespace after a closing tag,
				// is dropped by setPersonData.
				setPersonData(person, curType, strNode);
				break;
			case XmlPullParser.END_TAG:
				strNode = xpParser.getName();
				// text after an end tag (an indented reply's whitespace) belongs to no field
				curType = serverEntity.NULL;
				// The group is added only when its closing tag is read. A reply cut off inside a
				// group leaves that group out.
				if (strNode.equals("DefaultGroup")) {
					arrayOfNewDefaultContact.add(person);
				}
				// The labelled break leaves the while loop, not just the switch.
				if (strNode.equals("ArrayOfDefaultGroup")){
					break parsing;
				}
				break;
			}
			eventType = xpParser.next();
		}

		inputStream.close();
		return true;

	}
	
	/**
	 * Returns false on any exception. Groups appended before the failure stay in the caller's
	 * list.
	 */
	public static boolean getDefaultGroupContact (String myID, ArrayList<PersonObj> arrayOfNewDefaultContact) {
		boolean result = true;
		URLConnection ucon = null;
		String encodeSuffix = String.format(Feeds.PARAMETER_DEFAULTGROUP, myID);
		String url = String.format("http://api.server.example:20001/rccRest/defaultGroup?data=%s", encode(encodeSuffix));
		
		Log.d("RccRed", "getDefaultGroup URL : " + url);

		try {
			ucon = new URL(url).openConnection();
			ucon.setConnectTimeout(_httpConnectTimeOut);
			ucon.setReadTimeout(_httpReadTimeOut);
			if (receiveXML(ucon, arrayOfNewDefaultContact)) {
				Log.d("Connect", "Default group is gotten successfully");
			} else {
				Log.d("Connect", "Default group is failed to be gotten");
				return false;
			}
		} catch (Exception e) {
			Log.d("Connect", "Default group is failed to be gotten");
			return false;
		}
		
		return result;
	}
	
	/**
	 * Boolean fields are trimmed and parsed ignoring case, so " TRUE " gives true and any other
	 * text gives false. The GroupID text is stored as the person's user ID, the same field that
	 * contacts use.
	 */
	private static void setPersonData (PersonObj person, serverEntity dataType, String data) {
		switch(dataType) {
		case GroupID:
			person.setUserID(data);
			break;
		case ContactName:
			person.setName(data);
			break;
		case Description:
			person.setDescription(data);
			break;
		case ContactMaster:
			person.setGroupOwner (data);
			break;
		case GroupOpenToPublic:
			person.setIsOpenToPublic (Boolean.parseBoolean(data.trim()));
			break;
		case AllowAdmin:
			person.setIsUserAllowAdmin (Boolean.parseBoolean(data.trim()));
			break;
		case AllowCopy:
			person.setIsUserAllowCopy (Boolean.parseBoolean(data.trim()));
			break;
		case AllowRead:
			person.setIsUserAllowRead (Boolean.parseBoolean(data.trim()));
			break;
		case AllowWrite:
			person.setIsUserAllowWrite (Boolean.parseBoolean(data.trim()));
			break;
		case CorpGroup:
			person.setIsCorpGroup (Boolean.parseBoolean(data.trim()));
			break;
		case NoOfGroupMember:
			// numOfMember is parsed without trimming. Text such as " 5" or an empty value throws
			// NumberFormatException, which stops receiveXML and makes getDefaultGroupContact
			// return false.
			int noOfGroupMember = Integer.parseInt(data);
			person.setNoOfGroupMember (noOfGroupMember);
			break;
		case NotificationIsOn:
			person.setIsNotificationOn (Boolean.parseBoolean(data.trim()));
			break;
		case NULL:
		default:
			break;
			
		}
	}
	
	private static String encode (String msg) {
		String encodedMsg = Encryption.encrypt(msg);
		
		return encodedMsg;
	}
	
	/**
	 * The tag names are those of the group reply. For example, the GroupNature tag fills the
	 * description and the GroupName tag fills the name.
	 */
	private enum serverEntity {
		NULL (""),
		Description ("GroupNature"),
		GroupID ("GroupID"),
		ContactName ("GroupName"),
		ContactMaster ("GroupOwner"),
		GroupOpenToPublic ("GroupOpenToPublic"),
		CorpGroup ("isCorpGroup"),
		NoOfGroupMember ("numOfMember"),
		AllowAdmin ("allowAdmin"),
		AllowRead ("allowRead"),
		AllowWrite ("allowWrite"),
		AllowCopy ("allowCopy"),
		NotificationIsOn ("notificationIsOn");
		
		
		private String _value;
		serverEntity (String value) {
			this._value = value;
		};
		
		String getValue() { return _value; }
	}
}
