/*
 * Requests a group's details from the rccRest groupdetails service and copies them into a
 * caller-supplied PersonObj. getGroupContact formats the group and user IDs into a parameter
 * string, encrypts it into the data query value and applies the shared timeouts. receiveXML marks
 * the object as a registered group, then walks the pull-parser events, and setGroupData converts
 * each text node according to the element it sits in. Parsing ends at the document end or at the
 * ArrayOfDefaultGroup end tag.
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

public class ConnectHelper_SearchGroupDetail
{	
	/**
	 * Server element names mapped to PersonObj fields; several differ from their constant names,
	 * such as GroupNature for the description and GroupName for the name.
	 */
	private enum serverEntity
	{
		NULL(""),
		Description("GroupNature"),
		GroupID("GroupID"),
		ContactName("GroupName"),	
		ContactMaster("GroupOwner"),	
		GroupOpenToPublic("GroupOpenToPublic"),
		CorpGroup("isCorpGroup"),
		NoOfGroupMember("numOfMember"),		
		AllowAdmin("allowAdmin"),
		AllowRead("allowRead"),
		AllowWrite("allowWrite"),
		AllowCopy("allowCopy"),
		NotificationIsOn("notificationIsOn");
		
		private String _value;
		
		serverEntity(String value)
		{
			_value = value;
		}
		String getValue()
		{
			return _value;
		}
	}
	
	/**
	 * Static but set only by the constructor, so a request made before any instance exists uses 0,
	 * which URLConnection treats as no timeout.
	 */
	private static int _httpConnectTimeOut;
	private static int _httpReadTimeOut;
	
	public ConnectHelper_SearchGroupDetail()
	{
		_httpConnectTimeOut = Feeds.HTTP_CONNECT_TIMEOUT;
		_httpReadTimeOut = Feeds.HTTP_READ_TIMEOUT;
	}
	
	private static boolean receiveXML(URLConnection ucon, PersonObj group) throws IOException, XmlPullParserException
  	{    
		InputStream inputStream = ucon.getInputStream();
   		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    XmlPullParser xpParser = factory.newPullParser();
	    xpParser.setInput(inputStream, "utf-8");	

	    int eventType = xpParser.next();
	    serverEntity curType = serverEntity.NULL;
	    
	    // type 1 marks the contact as a group
	    group.setType(PersonObj.TYPE_GROUP);	
	    // Set before any data arrives, so the object is typed as a registered group even if the
	    // request later fails.
	    group.setIsRegistered(true);
    	
	    for(; eventType != XmlPullParser.END_DOCUMENT ; eventType = xpParser.next())
	    {    		
	    	String strNode;
	    	
    		if (eventType == XmlPullParser.START_TAG)
	    	{
    			strNode =  xpParser.getName();

    			// The DefaultGroup wrapper tag keeps the current field; any other tag, known or
    			// not, resets it through the lookup below.
    			if (!strNode.equals("DefaultGroup"))
    			{
	    			curType = serverEntity.NULL;

	    			for (serverEntity entity : serverEntity.values())
			    	{
		    			if (strNode.equals(entity.getValue()))
		    			{
			    			curType = entity;
		    				break;
		    			}
			    	}
    			}
	    	}
	    	
			else if (eventType == XmlPullParser.TEXT)
    		{  
				strNode = xpParser.getText();
 	    		setGroupData(group, curType, strNode);
 	    	}
			
			else if (eventType == XmlPullParser.END_TAG)
    		{
    			strNode =  xpParser.getName();
    			// text after an end tag (an indented reply's whitespace) belongs to no field
    			curType = serverEntity.NULL;

    			if (strNode.equals("ArrayOfDefaultGroup"))
	    		{
    				break;
    			}
	    	}
    	}
		
	    inputStream.close();
	    
    	return true;
  	}
	
	/**
	 * Returns true once the reply parses; any exception, including a timeout, is swallowed and
	 * reported as false.
	 */
	public static boolean getGroupContact(String groupID, PersonObj group, String userID)
	{
		String result = null;
		
		String encodeSuffix = String.format(Feeds.PARAMETER_GETGROUPDETAILS, groupID, userID);		
		String url = String.format("http://mobile-api.example:20001/rccRest/groupdetails?data=%s", encode(encodeSuffix));
		
		try 
		{
			URL theURL = new URL(url);
			URLConnection ucon;
			
			ucon = theURL.openConnection();			
			ucon.setConnectTimeout(_httpConnectTimeOut);
			ucon.setReadTimeout(_httpReadTimeOut);
			
			if(receiveXML(ucon, group))
			{
				result = "Group Contact is gotten successfully";
				
				Log.d("Connect", result);
				
				return true;
			}
			
		} 
		catch (Exception e) 
		{
			
		}	
		
		result = "Group Contact is failed to be gotten";
		
		Log.d("Connect", result);
		
		return false;
	}
	
	/**
	 * Boolean fields use Boolean.parseBoolean on trimmed text, so only true in any letter case
	 * gives true and anything else gives false.
	 */
	private static void setGroupData(PersonObj person, serverEntity dataType, String data) 
	{
		switch(dataType)
		{
			case GroupID:
			{
				person.setUserID(data);
				break;
			}
			
			case CorpGroup:
			{
				person.setIsCorpGroup(Boolean.parseBoolean(data.trim()));
				break;
			}
			
			case Description:
			{		
				person.setDescription(data);
					
				break;
			}
			
			case ContactName:
			{				
				person.setName(data);
				
				break;
			}
	
			case ContactMaster:
			{

				person.setGroupOwner(data);
				break;
			}
			
			case GroupOpenToPublic:
			{				
				person.setIsOpenToPublic(Boolean.parseBoolean(data.trim()));
				
				break;
			}
			
			case NoOfGroupMember:
			{				
				// Not trimmed and not caught: text such as 12 works, but surrounding whitespace or
				// a non-number throws NumberFormatException out through receiveXML, making
				// getGroupContact return false with earlier fields already set.
				int noOfGroupMember = Integer.parseInt(data);
				person.setNoOfGroupMember(noOfGroupMember);
				break;
			}
			
			case AllowAdmin:
			{				
				person.setIsUserAllowAdmin(Boolean.parseBoolean(data.trim()));
				break;
			}				
			
			case AllowRead:
			{				
				person.setIsUserAllowRead(Boolean.parseBoolean(data.trim()));
				break;
			}
			case AllowWrite:
			{				
				person.setIsUserAllowWrite(Boolean.parseBoolean(data.trim()));
				break;
			}
			case AllowCopy:
			{				
				person.setIsUserAllowCopy(Boolean.parseBoolean(data.trim()));
				break;
			}
			
			case NotificationIsOn:
			{				
				person.setIsNotificationOn(Boolean.parseBoolean(data.trim()));
				break;
			}
						

			default:
			{
				break;
			}
		}
	}
	
	private static String encode(String msg)
	{
		String encodedMsg = Encryption.encrypt(msg);
		
		return encodedMsg;
	}
}
