/*
 * Downloads a user's default contacts and appends one PersonObj to the caller's list for each
 * DefaultContact element. getDefaultALLContact fills a Feeds template with the user ID, passes it
 * through encode, applies the static timeouts and runs receiveXML. receiveXML tracks which field
 * the current tag names through the serverEntity enum and sends each text node to setPersonData,
 * which calls the matching PersonObj setter. Parsing stops at the closing ArrayOfDefaultContact
 * tag or at the end of the document.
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

public class ConnectHelper_GetDefaultContactList {
	
	/**
	 * Static fields set only by the constructor, so they are zero until an instance has been
	 * created.
	 */
	private static int _httpConnectTimeOut;
	private static int _httpReadTimeOut;

	public ConnectHelper_GetDefaultContactList() {		
		_httpConnectTimeOut = Feeds.HTTP_CONNECT_TIMEOUT;
		_httpReadTimeOut = Feeds.HTTP_READ_TIMEOUT;
	}
	
	/**
	 * Appends to the list passed in without clearing it, so entries from earlier calls stay in
	 * front. It returns true whenever parsing finishes. Failures come out as exceptions instead.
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
		// Replaced at the first start tag other than DefaultContact, so this initial value matters
		// only for text before that tag.
		serverEntity curType = serverEntity.ChiName;
		PersonObj person = new PersonObj();
		parsing:
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				strNode = xpParser.getName();
				// A DefaultContact tag starts a fresh person. Any other tag is matched by exact
				// name against the enum values, and an unknown tag maps to NULL so its text is
				// dropped.
				if (strNode.equals("DefaultContact")) {
					person = new PersonObj();
					person.setSource(PersonObj.SOURCE_DEFAULT_CONTACT);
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
				setPersonData(person, curType, strNode);
				break;
			case XmlPullParser.END_TAG:
				strNode = xpParser.getName();
				// text after an end tag (an indented reply's whitespace) belongs to no field
				curType = serverEntity.NULL;
				if (strNode.equals("DefaultContact")) {
					// Write permission is set only after all fields have been read. A user ID such
					// as "broadcast_news" gives false, and any ID without "broadcast" gives true.
					person.setIsUserAllowWrite(!person.getUserID().contains("broadcast"));
					arrayOfNewDefaultContact.add(person);
				}
				if (strNode.equals("ArrayOfDefaultContact")){
					// The labelled break leaves the while loop, not just the switch, so anything
					// after the closing list tag is never read.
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
	 * Returns false on any connection or parse exception. Contacts appended before the failure
	 * stay in the caller's list.
	 */
	public static boolean getDefaultALLContact (String myID, ArrayList<PersonObj> arrayOfNewDefaultContact) {
		boolean result = true;
		URLConnection ucon = null;
		String encodeSuffix = String.format(Feeds.PARAMETER_DEFAULT_ALL_CONTACT, myID);
		String url = String.format("http://api.server.example:20001/rccRest/alldefault?data=%s", encode(encodeSuffix));
		
		Log.d("RccRed", "getDefaultAllContact URL : " + url);

		try {
			ucon = new URL(url).openConnection();
			ucon.setConnectTimeout(_httpConnectTimeOut);
			ucon.setReadTimeout(_httpReadTimeOut);
			if (receiveXML(ucon, arrayOfNewDefaultContact)) {
				Log.d("Connect", "Default contact is gotten successfully");
			} else {
				Log.d("Connect", "Default contact is failed to be gotten");
				return false;
			}
		} catch (Exception e) {
			Log.d("Connect", "Default contact is failed to be gotten");
			return false;
		}
		
		return result;
	}
	
	/**
	 * IsRegistered is true only for the exact text "true", so "True" gives false. NULL and
	 * unlisted types change nothing.
	 */
	private static void setPersonData (PersonObj person, serverEntity dataType, String data) {
		switch(dataType) {
		case ChiName:
			person.setChinName(data);
			break;
		case UserID:
			person.setUserID(data);
			break;
		case ContactID:
			person.setContactID(data);
			break;
		case ContactName:
			person.setName(data);
			break;
		case ContactPhone:
			person.setPhone(data);
			break;
		case ContactSurname:
			person.setLastName(data);
			break;
		case ContactEmail:
			person.setEmail(data);
			break;
		case IsRegistered:
			if (data.equals("true")){
				person.setIsRegistered(true);
			} else {
				person.setIsRegistered(false);
			}
			break;
		case Description:
			person.setDescription(data);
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
	 * Maps each reply tag name to a PersonObj field. receiveXML compares tags with getValue in
	 * declaration order. NULL's empty value matches no real tag name.
	 */
	private enum serverEntity {
		NULL (""),
		ChiName ("rcContactChiName"),
		Description ("rcContactDescription"),
		ContactID ("rcContactID"),
		ContactName ("rcContactName"),
		ContactPhone ("rcContactPhone"),
		ContactSurname ("rcContactSurname"),
		IsRegistered ("isRegistered"),
		ContactEmail ("rcContactEmail"),
		UserID ("rcContactUsername");
		
		private String _value;
		serverEntity (String value) {
			this._value = value;
		};
		
		String getValue() { return _value; }
	}
}
