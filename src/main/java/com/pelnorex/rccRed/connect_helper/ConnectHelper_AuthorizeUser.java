/*
 * Sends block and reset requests about one user to the server and reads back a one-word true/false
 * reply. Each public method fills a Feeds template with the two user IDs, passes the string
 * through encode, puts the result in the data query parameter and issues a GET. Only on HTTP 200
 * is the connection handed to receiveXML, which joins all text in the reply and parses it as a
 * boolean, so any failure along the way yields false.
 */
package com.pelnorex.rccRed.connect_helper;

import android.util.Log;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.encryption.Encryption;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConnectHelper_AuthorizeUser {
	
	public static boolean processDeactivateUser (String myUserID, String targetUserID) {
		boolean result = false;
		HttpURLConnection conn = null;
		// The arguments go in the template's placeholder order, target user first and calling user
		// second, so swapping them changes the request that is sent.
		String encodeSuffix = String.format(Feeds.PARAMETER_BLOCKUSER, targetUserID, myUserID);
		String url = String.format("http://api.server.example:20001/rccRest/blockuser?data=%s", encode(encodeSuffix));
		
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
            conn.setConnectTimeout(Feeds.HTTP_CONNECT_TIMEOUT);
            conn.connect();
            
          //Recive the response
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = receiveXML(conn);
			}
		} catch (Exception e) {
			// URL, connection and parsing errors all end here, so the caller gets false and cannot
			// tell a refused request from a failed connection.
			Log.d("Connect", "Failed to Deactivate User " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Follows the same steps as processDeactivateUser but uses the resetuser endpoint and the
	 * PARAMETER_RESETUSER template.
	 */
	public static boolean processResetUser (String myUserID, String targetUserID) {
		boolean result = false;
		HttpURLConnection conn = null;
		String encodeSuffix = String.format(Feeds.PARAMETER_RESETUSER, targetUserID, myUserID);
		String url = String.format("http://api.server.example:20001/rccRest/resetuser?data=%s", encode(encodeSuffix));
		
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
            conn.setConnectTimeout(Feeds.HTTP_CONNECT_TIMEOUT);
            conn.connect();
            
          //Recive the response
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = receiveXML(conn);
			}
		} catch (Exception e) {
			Log.d("Connect", "Failed to Deactivate User " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Tag names are read but not used; only text events are kept, and they are appended in
	 * document order. For a reply whose text is "true", the buffer holds "true" and the result is
	 * true. Boolean.parseBoolean ignores case, so "True" with surrounding spaces also gives true
	 * after trim, while "1", "yes", an empty reply or any exception gives false.
	 */
	private static boolean receiveXML(URLConnection ucon) {
		//return value
		boolean result = false; 
		try {
			InputStream inputStream; //input stream from the URL
			int eventType; //the event type of the current selected node
			String strNode; //the name of the current selected node
			StringBuffer strBuf; //temporary place to hold the entity value

			inputStream = ucon.getInputStream();
			strBuf = new StringBuffer();
			
			//start to parsing
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpParser = factory.newPullParser();
			xpParser.setInput(inputStream, "utf-8");
			eventType = xpParser.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					strNode = xpParser.getName();
					break;
				case XmlPullParser.TEXT:
					strNode = xpParser.getText();
					strBuf.append(strNode);
					break;
				case XmlPullParser.END_TAG:
					strNode = xpParser.getName();
					break;
				default:
					break;
				}
				eventType = xpParser.next();
			}
			inputStream.close();
			
			//the collected text is the server's boolean answer
			result = Boolean.parseBoolean(strBuf.toString().trim());
		} catch (Exception e) {
		}

		return result;
	}
	
	/**
	 * The caller places the Encryption.encrypt output straight into the query string.
	 */
	private static String encode (String msg) {
		String encodedMsg = Encryption.encrypt(msg);
		return encodedMsg;
	}

}
