/*
 * Fetches one contact's full details from the rccRest newinfo endpoint and fills a caller-supplied
 * PersonObj. getEachContact formats the employee and user IDs with a Feeds template, encrypts the
 * result through encode into the data query parameter, and hands the opened connection to
 * receiveXML. receiveXML pull-parses the XML reply and routes each element's text through
 * setPersonData, using the serverEntity tag-name table to pick the field. The two timeouts are
 * static and only the constructor sets them, so an instance must be created before getEachContact
 * for Feeds' values to apply; until then they are 0, which URLConnection treats as no timeout.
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

public class ConnectHelper_SearchIndividualDetail {
	private static int _httpConnectTimeOut;
	private static int _httpReadTimeOut;
	
	public ConnectHelper_SearchIndividualDetail(){
		 _httpConnectTimeOut = Feeds.HTTP_CONNECT_TIMEOUT;
	     _httpReadTimeOut = Feeds.HTTP_READ_TIMEOUT;
	}

    /**
     * Reads the whole reply into person and always returns true, so failures reach the caller only
     * as exceptions. Fields are not cleared first, so any field whose element is missing from the
     * reply keeps its earlier value on person.
     */
    private static boolean receiveXML(URLConnection ucon, PersonObj person)
            throws IOException, XmlPullParserException{
        InputStream inputStream = ucon.getInputStream();
        XmlPullParserFactory factory= XmlPullParserFactory.newInstance();
        XmlPullParser xpParser= factory.newPullParser();
        xpParser.setInput(inputStream, "utf-8");
        int eventType = xpParser.next();
        String strNode;
        // curType names the field that the next text event belongs to. Every start tag except
        // DefaultContact replaces it, and every end tag resets it.
        serverEntity curType = serverEntity.ChiName;
        for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xpParser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                strNode = xpParser.getName();
                // This wrapper element has no field of its own, so it leaves curType as the
                // previous tag set it.
                if (strNode.equals("DefaultContact")) {
                    continue;
                }
                else {
                    // Exact, case-sensitive linear lookup of the tag name. Names with no entry,
                    // such as the root element, stay NULL, and setPersonData's default branch
                    // drops their text.
                    curType = serverEntity.NULL;
                    for (serverEntity st : serverEntity.values()) {
                        if (strNode.equals(st.getValue())) {
                            curType = st;
                            break;
                        }
                    }
                }
            }
            else if (eventType == XmlPullParser.TEXT) {
                strNode = xpParser.getText();
                setPersonData(person, curType, strNode);
            }
            else if (eventType == XmlPullParser.END_TAG) {
                strNode = xpParser.getName();
                // text after an end tag (an indented reply's whitespace) belongs to no field
                curType = serverEntity.NULL;
                if (strNode.equals("DefaultContact"))
                    continue;
                // Parsing stops at the closing root tag. If the root has another name, the loop
                // simply runs until END_DOCUMENT.
                if (strNode.equals("ArrayOfDefaultContact"))
                	break;
            }
        }
        inputStream.close();
        return true;
    }

	/**
	 * Returns true once the reply has parsed. Any exception from building the URL, connecting,
	 * parsing or the check below is swallowed and becomes false, and person may then be partly
	 * filled.
	 */
	public static boolean getEachContact(String empolyeeID, String userID, PersonObj person) {	
        // The query is sent encrypted as the single "data" parameter
        String encodeSuffix = String.format(Feeds.PARAMETER_GETNEWINFO, empolyeeID, userID);
        String url = String.format("http://api.service.example:20001/rccRest/newinfo?data=%s", encode(encodeSuffix));
        
        URLConnection ucon;
        boolean bUrlComplete = true;
        
        try {
            ucon = new URL(url).openConnection();
            ucon.setConnectTimeout(_httpConnectTimeOut);
            ucon.setReadTimeout(_httpReadTimeOut);
            bUrlComplete = receiveXML(ucon, person);
            // receiveXML never returns false, so the failure log below is reached only through the
            // catch.
            if (bUrlComplete){
            	// Write access is off exactly when the user ID contains "broadcast"
            	// (case-sensitive): "x_broadcast_1" gives false and "abc" gives true.
            	person.setIsUserAllowWrite(!person.getUserID().contains("broadcast"));
                Log.d("Connect", "Individual contact is gotten successfully");
                return true;
            }
        } catch (Exception e) {
        }
        Log.d("Connect", "Individual contact is failure to be gotten");
        return false;
	}

    /**
     * Applies one text value to the field chosen by dataType. NULL falls to the default branch,
     * which is how whitespace between tags and unknown elements are ignored. Only Description and
     * the two flags are trimmed.
     */
    private static void setPersonData(PersonObj person, serverEntity dataType, String data) {
        switch (dataType) {
            case ContactID:
                person.setContactID(data);
                break;
            case ChiName:
                person.setChinName(data);
                break;
            case UserName:
                person.setUserID(data);
                break;
            case Description:
                person.setDescription(data.trim());
                break;
            case IsRegistered:
                // Boolean.parseBoolean is true only for "true" in any letter case, so " True\n"
                // becomes true after the trim, while "1" or "yes" become false.
                person.setIsRegistered(Boolean.parseBoolean(data.trim()));
                break;
            case IsBlockable:
                person.setIsBlockable(Boolean.parseBoolean(data.trim()));
                break;
            case ContactName:
                person.setName(data);
                break;
            case ContactSurname:
                person.setLastName(data);
                break;
            case ContactPhone:
                person.setPhone(data);
                break;
            case ContactEmail:
                person.setEmail(data);
                break;
            default:
                break;
        }
    }

    /**
     * Maps reply element names to PersonObj fields. NULL's empty name never equals a parsed tag
     * name, so it is reached only as the lookup's default.
     */
    private enum serverEntity {
        NULL(""),
        ChiName("rcContactChiName"),
        Description("rcContactDescription"),
        ContactID("rcContactID"),
        ContactName("rcContactName"),
        ContactPhone("rcContactPhone"),
        ContactSurname("rcContactSurname"),
        IsRegistered("isRegistered"),
        ContactEmail("rcContactEmail"),
        UserName("rcContactUsername"),
        IsBlockable("isBlockable");


        private String _value;

        serverEntity(String value){
            _value = value;
        }

        String getValue(){
            return _value;
        }
    }
	
	/**
	 * A thin wrapper over Encryption.encrypt, used to build the data query parameter.
	 */
	private static String encode(String msg){
    	String encodedMsg;
		encodedMsg = Encryption.encrypt(msg);
		return encodedMsg;
    }
}
