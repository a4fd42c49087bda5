/*
 * Runs contact searches and group-member lookups against several rccRest endpoints and appends the
 * results to a caller's list. Each public method formats its arguments with a Feeds template,
 * encrypts them through encode into the data query parameter, and passes the opened connection to
 * the shared receiveXML. That parser creates a new PersonObj at each searchResultObj start tag,
 * fills it through setPersonData as text arrives, and adds it to the list at the matching end tag.
 * No timeouts are set on these connections, so URLConnection's defaults apply.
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

public class ConnectHelper_SearchUser {

    /**
     * Appends one PersonObj per searchResultObj and never clears the list, so entries from earlier
     * calls remain. If an exception occurs, persons completed before it stay in the list. Returns
     * true whenever parsing finishes; failures arrive as exceptions.
     */
    private static boolean receiveXML(URLConnection ucon, ArrayList<PersonObj> arrayList)
            throws IOException, XmlPullParserException{
        InputStream inputStream = ucon.getInputStream();
        XmlPullParserFactory factory= XmlPullParserFactory.newInstance();
        XmlPullParser xpParser= factory.newPullParser();
        xpParser.setInput(inputStream, "utf-8");
        int eventType = xpParser.next();
        String strNode;
        // curType starts as null rather than NULL. A TEXT event before any start tag would switch
        // on null and throw a NullPointerException, which the callers turn into false.
        serverEntity curType = null;
        // person stays null until the first searchResultObj. Text outside a result has curType
        // NULL and hits setPersonData's default branch, so the null is not dereferenced as long as
        // field elements appear only inside results.
        PersonObj person = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                strNode = xpParser.getName();
                // Each result element starts a new person
                if (strNode.equals("searchResultObj")) {
                    // Every result is marked SOURCE_CUSTOM_ADD, whichever endpoint returned it.
                    person = new PersonObj();
                    person.setSource(PersonObj.SOURCE_CUSTOM_ADD);
                }
                // The wrapper tag itself also goes through the lookup and, having no entry, leaves
                // curType NULL.
                curType = serverEntity.NULL;
                for (serverEntity st : serverEntity.values()) {
                    if (strNode.equals(st.getValue())) {
                            curType = st;
                        break;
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
                    arrayList.add(person);
                // The closing ArrayOfMessageObj stops parsing early. For a reply with another root
                // name, the loop runs until END_DOCUMENT.
                if (strNode.equals("ArrayOfMessageObj"))
                    break;
            }
            eventType = xpParser.next();
        }
        inputStream.close();
        return true;
    }

    private static String encode(String msg){
    	String encodedMsg;
		encodedMsg = Encryption.encrypt(msg);
		return encodedMsg;
    }

    /**
     * Static search by key on the addresslist endpoint. It returns false on any exception, and the
     * list may then hold part of the results.
     */
    public static boolean getSearchContact(String search_key, String myName, ArrayList<PersonObj> arrayList) {
        String encodeSuffix = String.format(Feeds.PARAMETER_SEARCHCONTACT, search_key, myName);
        String url = String.format("http://api.service.example:20001/rccRest/addresslist?data=%s", encode(encodeSuffix));
        Log.d("RccRed", "searchContact URL : " + url);
        URLConnection ucon;
        boolean bUrlComplete = true;

        try {
            ucon = new URL(url).openConnection();
            bUrlComplete = receiveXML(ucon, arrayList);
            if (bUrlComplete){
            	Log.d("Connect", "Contact Search is gotten successfully");
                return true;
            }
        } catch (Exception e) {
        }
        Log.d("Connect", "Contact Search is failed to be gotten");
        return false;
    }

    /**
     * Unlike getSearchContact this is an instance method, so it needs an object. It queries the
     * contactlist endpoint with the search key, the caller's name and the group ID.
     */
    public boolean searchContactForAddMember(String search_key, String myName, String groupID, ArrayList<PersonObj> arrayList){
        String encodeSuffix = String.format(Feeds.PARAMETER_SEARCHCONTACTONLY, search_key, myName, groupID);
        String url = String.format("http://api.service.example:20001/rccRest/contactlist?data=%s", encode(encodeSuffix));
        URLConnection ucon;
        boolean bUrlComplete = true;
        try {
            ucon = new URL(url).openConnection();

            bUrlComplete = receiveXML(ucon, arrayList);
            if (bUrlComplete){
            	Log.d("Connect", "Contact Search For Adding Member is gotten successfully");
                return true;
            }
        } catch (Exception e) {
        }
        Log.d("Connect", "Contact Search For Adding Member is failed to be gotten");
        return false;
    }

    /**
     * Sends the shortInfo request but reads the reply with the list parser. Each searchResultObj
     * therefore becomes a separate list entry instead of being merged into one person.
     */
    public boolean searchShortInfo (String userID, ArrayList<PersonObj> arrayList){
    	String encodeSuffix = String.format(Feeds.PARAMETER_SHORTINFO, userID);
        String url = String.format("http://api.service.example:20001/rccRest/shortInfo?data=%s", encode(encodeSuffix));
        URLConnection ucon;
        boolean bUrlComplete = true;
        try {
            ucon = new URL(url).openConnection();

            bUrlComplete = receiveXML(ucon, arrayList);
            if (bUrlComplete){
            	Log.d("Connect", "Short contact info is gotten successfully");
                return true;
            }
        } catch (Exception e) {
        }
        Log.d("Connect", "Short contact info is failed to be gotten");
        return false;
    }    
	
    /**
     * Group members arrive in the same searchResultObj format and are appended to
     * arrayOfGroupMember. The log messages reuse the short-info wording.
     */
    public static boolean getGroupMember (String groupID, ArrayList<PersonObj> arrayOfGroupMember) {
    	String encodeSuffix = String.format(Feeds.PARAMETER_GETGROUPMEMBER, groupID);
        String url = String.format("http://api.service.example:20001/rccRest/groupmember?data=%s", encode(encodeSuffix));
        URLConnection ucon;
        boolean bUrlComplete = true;
        try {
            ucon = new URL(url).openConnection();
            bUrlComplete = receiveXML(ucon, arrayOfGroupMember);
            if (bUrlComplete){
            	Log.d("Connect", "Short contact info is gotten successfully");
                return true;
            }
        } catch (Exception e) {
        }
        Log.d("Connect", "Short contact info is failed to be gotten");
        return false;
    }
    /**
     * Applies one text value to the field for dataType, and NULL ignores whitespace between tags.
     * Unlike the single-contact helpers, no value is trimmed here, Description included.
     */
    private static void setPersonData(PersonObj person, serverEntity dataType, String data) {
        switch (dataType) {
            case ID:
                person.setUserID(data);
            	break;
            case ChiName:
                person.setChinName(data);
                break;
            case Description:
                person.setDescription(data);
                break;
            case Name:
                person.setName(data);
                break;
            case ContactSurname:
                person.setLastName(data);
                break;
            // Individual and customer strings map to TYPE_INDIVIDUAL and the group string maps to
            // TYPE_GROUP. Any other value leaves the person's type as it was, since there is no
            // unknown branch.
            case Type:
                if (data.equals(PersonObj.TYPE_STRING_INDIVIDUAL) || data.equals(PersonObj.TYPE_STRING_CUSTOMER)){
                    person.setType(PersonObj.TYPE_INDIVIDUAL);
                }
                else if (data.equals(PersonObj.TYPE_STRING_GROUP)) {
                    person.setType(PersonObj.TYPE_GROUP);
                }
                break;
            default:
            	break;
        }
    }

    /**
     * Element names of the search reply, matched exactly and case-sensitively. NULL is named
     * "null", so it is chosen only as the lookup's default or for an element literally called
     * null.
     */
    private enum serverEntity {
        ID("ID"),
        ChiName("chiname"),
        Description("description"),
        Name("name"),
        ContactSurname("lastname"),
        Type("type"),
        NULL("null");

        String _value;

        serverEntity(String value){
        	_value = value;
        }

        String getValue() {
        	return _value;
        }
    }
}
