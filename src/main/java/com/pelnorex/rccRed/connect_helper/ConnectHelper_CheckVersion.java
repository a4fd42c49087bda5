/*
 * Asks the server whether a version string is accepted for a user and turns the XML reply into a
 * boolean. checkVersion fills a Feeds template with the version and user ID, passes it through
 * encode, opens a connection with the two stored timeouts and lets receiveXML read the reply. The
 * timeouts are static but are set only by the constructor, so they hold the Feeds values once any
 * instance exists and are zero before that, which URLConnection treats as no timeout.
 */
package com.pelnorex.rccRed.connect_helper;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.encryption.Encryption;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConnectHelper_CheckVersion {
	private static int _httpConnectTimeOut;
	private static int _httpReadTimeOut;

	/**
	 * Each new instance writes the same Feeds values into the shared static fields.
	 */
	public ConnectHelper_CheckVersion() {		
		_httpConnectTimeOut = Feeds.HTTP_CONNECT_TIMEOUT;
		_httpReadTimeOut = Feeds.HTTP_READ_TIMEOUT;
	}
	
	//true as soon as a text node reads "true", false otherwise
	private static boolean receiveXML(URLConnection ucon) {
		InputStream inputStream; //input stream from the URL
		int eventType; //the event type of the current selected node

		// Returned only when a text node equals "true" exactly. Case and whitespace matter, so
		// "True" or " true" does not match and parsing goes on.
		boolean result = true;
		try {
			inputStream = ucon.getInputStream();
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			XmlPullParser xpParser = factory.newPullParser();
			xpParser.setInput(inputStream, "utf-8");
			eventType = xpParser.next();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					xpParser.getName();
					break;
				case XmlPullParser.TEXT:
					if(xpParser.getText().equals("true")) {
						inputStream.close();
						return result;
					}
					break;
				case XmlPullParser.END_TAG:
					xpParser.getName();
					break;
				}
				eventType = xpParser.next();
			}
			inputStream.close();
			// Reaching the end of the document without a "true" text node gives false.
			return false;
		} catch (Exception e) {
			// Any I/O or parse error is reported as false.
			result = false;
		}
		
		return result;
		
	}
	
	/**
	 * Returns true only when receiveXML found a "true" text node. Every other path, including a
	 * failed connection, returns false.
	 */
	public static boolean checkVersion (String version, String userID) {
		boolean result = false;
		URLConnection ucon = null;
		String encodeSuffix = String.format(Feeds.PARAMETER_CHECKVERSION, version, userID);
		String url = String.format("http://api.server.example:20001/rccRest/version?data=%s", encode(encodeSuffix));

		try {
			ucon = new URL(url).openConnection();
			ucon.setConnectTimeout(_httpConnectTimeOut);
			ucon.setReadTimeout(_httpReadTimeOut);
			if (receiveXML(ucon)) {
				result = true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return result;
	}
	
	private static String encode (String msg) {
		String encodedMsg = Encryption.encrypt(msg);
		return encodedMsg;
	}

}
