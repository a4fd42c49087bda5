/*
 * Fetches a contact's short record from the rccRest shortInfo endpoint into one caller-supplied
 * PersonObj. getIndividualShortContact encrypts the formatted employee ID into the data query
 * parameter, opens the connection and passes it to receiveXML. receiveXML pull-parses the reply
 * and routes each element's text through setPersonData by way of the serverEntity name table. When
 * the parsed type is individual, the method then sets the registration, read and copy flags and
 * decides write access. The static timeouts get Feeds' values only after a constructor has run;
 * before that they are 0, which URLConnection treats as no timeout.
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConnectHelper_SearchIndividualShortDetail {
	private static int _httpConnectTimeOut;
	private static int _httpReadTimeOut;

	public ConnectHelper_SearchIndividualShortDetail(){
		ConnectHelper_SearchIndividualShortDetail._httpConnectTimeOut = Feeds.HTTP_CONNECT_TIMEOUT;
		ConnectHelper_SearchIndividualShortDetail._httpReadTimeOut = Feeds.HTTP_READ_TIMEOUT;
	}

    /**
     * All searchResultObj elements are written into the same person, so with several results the
     * later values overwrite the earlier ones. The method always returns true, and failures arrive
     * as exceptions.
     */
    private static boolean receiveXML(URLConnection ucon, PersonObj person)
            throws IOException, XmlPullParserException{
        InputStream inputStream = ucon.getInputStream();
        XmlPullParserFactory factory= XmlPullParserFactory.newInstance();
        XmlPullParser xpParser= factory.newPullParser();
        xpParser.setInput(inputStream, "utf-8");
        int eventType = xpParser.next();
        String strNode;
        serverEntity curType = serverEntity.ChiName;
        for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xpParser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                strNode = xpParser.getName();
                // The wrapper element has no field, so curType is left as the previous tag set it.
                if (strNode.equals("searchResultObj")) {
                    continue;
                } else {
                    // Exact, case-sensitive lookup. Unknown names leave curType NULL, so their
                    // text is ignored.
                    curType = serverEntity.NULL;
                    for (serverEntity st : serverEntity.values()) {
                        if (strNode.equals(st.getValue())) {
                            curType = st;
                            break;
                        }
                    }
                }
            } else if (eventType == XmlPullParser.TEXT) {
                strNode = xpParser.getText();
                setPersonData(person, curType, strNode);
            } else if (eventType == XmlPullParser.END_TAG) {
                strNode = xpParser.getName();
                // text after an end tag (an indented reply's whitespace) belongs to no field
                curType = serverEntity.NULL;
                if (strNode.equals("searchResultObj"))
                    continue;
                // Parsing stops at the closing root tag. A reply with another root name is read
                // until END_DOCUMENT.
                if (strNode.equals("ArrayOfsearchResultObj"))
                    break;
            }
        }
        inputStream.close();
        return true;
    }

	/**
	 * Returns true once the reply has parsed. Any exception, including one from the type or user
	 * ID checks below, is caught and becomes false, with person possibly partly filled.
	 */
	public static boolean getIndividualShortContact(String empolyeeID, PersonObj person) {	
        String encodeSuffix = String.format(Feeds.PARAMETER_SHORTINFO, empolyeeID);
        String url = String.format("http://api.service.example:20001/rccRest/shortInfo?data=%s", encode(encodeSuffix));

        URLConnection ucon;
        boolean bUrlComplete = true;
        
        try {
            ucon = new URL(url).openConnection();
            ucon.setConnectTimeout(_httpConnectTimeOut);
            ucon.setReadTimeout(_httpReadTimeOut);
            bUrlComplete = receiveXML(ucon, person);
            if (bUrlComplete){
            	// Type 0 is a contact/customer
            	if(person.getType() == PersonObj.TYPE_INDIVIDUAL) {
            		person.setIsRegistered(true);
            		person.setIsUserAllowCopy(true);
            		person.setIsUserAllowRead(true);
            		// Write access is off exactly when the user ID contains "broadcast", matched
            		// case-sensitively.
            		person.setIsUserAllowWrite(!person.getUserID().contains("broadcast"));
            	}
            	Log.d("Connect", "Get Individual SHORT contact is gotten successfully");
            	return true;
            }
        } catch (Exception e) {
        }
        Log.d("Connect", "Get Individual SHORT contact is failure to be gotten");
        return false;
	}

    /**
     * Applies one text value to the field for dataType. NULL and unlisted cases do nothing, which
     * drops whitespace between tags. Only Description is trimmed.
     */
    private static void setPersonData(PersonObj person, serverEntity dataType, String data) {
        switch (dataType) {
            case ContactName:
                person.setName(data);
                break;
            case ChiName:
                person.setChinName(data);
                break;
            case ContactSurname:
                person.setLastName(data);
                break;
            case UserName:
                person.setUserID(data);
                break;
            case Description:
                person.setDescription(data.trim());
                break;
            case Type:
                // The type text is compared exactly and is not trimmed. The individual and
                // customer strings both map to TYPE_INDIVIDUAL and the group string maps to
                // TYPE_GROUP. Anything else, including one of those words with trailing
                // whitespace, becomes TYPE_UNKNOWN.
                if (data.equals(PersonObj.TYPE_STRING_INDIVIDUAL) || data.equals(PersonObj.TYPE_STRING_CUSTOMER)){
                    person.setType(PersonObj.TYPE_INDIVIDUAL);
                }
                else if (data.equals(PersonObj.TYPE_STRING_GROUP)) {
                    person.setType(PersonObj.TYPE_GROUP);
                }
                else {
                	person.setType(PersonObj.TYPE_UNKNOWN);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Element names of the short reply, matched case-sensitively, so "ID" must be upper-case.
     * NULL's empty name never matches a tag.
     */
    private enum serverEntity {
        NULL(""),
        ChiName("chiname"),
        Description("description"),
        ContactName("name"),
        ContactSurname("lastname"),
        UserName("ID"),
        Type("type");


        private String _value; 

        serverEntity(String value){
            _value = value;
        }

        String getValue(){
            return _value;
        }
    }

    private static String encode(String msg){
    	String encodedMsg;
		encodedMsg = Encryption.encrypt(msg);
		return encodedMsg;
    }
}
