/*
 * Fetches news for a user ID from the rccRest getNews service and appends each NewsObj element as
 * an unread NewsObj to the caller's list. getNews formats the user ID into a parameter string,
 * passes it through Encryption.encrypt and sends the result as the data query value. receiveXML
 * then walks the pull-parser events, remembering which element the parser is inside, and
 * setNewsData copies each text node into the matching field. Parsing stops at the end of the
 * document or at the ArrayOfNewsObj end tag.
 */
package com.pelnorex.rccRed.connect_helper;

import android.util.Log;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.encryption.Encryption;
import com.pelnorex.rccRed.rc_object.NewsObj;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConnectHelper_GetRcNews 
{
	/**
	 * Element names matched exactly and case-sensitively against start tags; the first match wins
	 * and unmatched tags map to NULL, whose text is dropped. ID, for instance, sets the news ID,
	 * but id would not.
	 */
	private enum ENTITY
	{
		PARENT_LEVEL("parentLevel"),
		TITLE("title"),
		CREATE_DATE("createDate"),
		CHILD_LEVEL("childLevel"),
		AUTHOR("author"),
		NEWS_ID("ID"),
		CONTENT("content"),		
		NULL("null");
		
		String _value;
		
		ENTITY(String value)
		{
			_value = value;
		}
		
		String getValue()
		{
			return _value;
		}
	}
	
	private static boolean receiveXML(URLConnection ucon, ArrayList<NewsObj> arrayOfNews) throws IOException, XmlPullParserException
  	{    
		InputStream inputStream = ucon.getInputStream();
   		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    XmlPullParser xpParser = factory.newPullParser();
	    xpParser.setInput(inputStream, "utf-8");	

	    int eventType = xpParser.next();
	    ENTITY curType = null;
	    // Replaced at each NewsObj start tag; text seen before the first one is written here and
	    // never added to the list.
	    NewsObj news = new NewsObj();
    	
	    for(; eventType != XmlPullParser.END_DOCUMENT ; eventType = xpParser.next())
	    {    		
	    	String strNode;

	    	if (eventType == XmlPullParser.START_TAG)
	    	{
    			strNode =  xpParser.getName();
	    		
	    		if (strNode.equals("NewsObj"))
	    		{
	    			news = new NewsObj();
	    			news.setIsRead(false);
	    		}
	    		
	    		curType = ENTITY.NULL;
	    		
	    		for (ENTITY entity : ENTITY.values()) 
		    	{
	    			if (strNode.equals(entity.getValue()))
	    			{
		    			curType = entity;
	    				break;
	    			}
		    	}
	    	}
	    	
			else if (eventType == XmlPullParser.TEXT)
    		{  
				strNode = xpParser.getText();
 	    		setNewsData(news, curType, strNode);
 	    	}
			
			 else if (eventType == XmlPullParser.END_TAG)
			 {
				 strNode = xpParser.getName();
				 // text after an end tag (an indented reply's whitespace) belongs to no field
				 curType = ENTITY.NULL;

				 if (strNode.equals("NewsObj"))
				 {
					 // An item is added only on its closing tag, so an object still open when the
					 // stream ends or fails is not kept.
					 arrayOfNews.add(news);
				 }

				 if (strNode.equals("ArrayOfNewsObj"))
				 {
					 break;
				 }
			 }
    	}
		
	    inputStream.close();	    

    	return true;
  	}
	
	/**
	 * Returns true only when the whole reply parsed; a network or parser exception, or a date
	 * error other than ParseException, lands in the catch and gives false, with any items already
	 * appended left in arrayOfNews.
	 */
	public static boolean getNews(String userID, final ArrayList<NewsObj> arrayOfNews)
	{		
		String result = null;
		
		String encodeSuffix = String.format(Feeds.PARAMETER_URL_GETNEWS, userID);		
		String url = String.format("http://mobile-api.example:20001/rccRest/getNews?data=%s", encode(encodeSuffix));		
		
		try 
		{
			URL theURL = new URL(url);
			URLConnection ucon;
			
			ucon = theURL.openConnection();

			if(receiveXML(ucon, arrayOfNews))
			{
				result = "News is gotten successfully";
				
				Log.d("Connect", result);
				
				return true;
			}
			
		} 
		catch (Exception e) 
		{
			
		}	
		
		result = "News is failed to be gotten";
		
		Log.d("Connect", result);
		
		return false;
	}
	
	/**
	 * Returns the Encryption.encrypt output unchanged; getNews inserts it into the URL as is.
	 */
	private static String encode(String msg)
	{
		String encodedMsg = Encryption.encrypt(msg);
		
		return encodedMsg;
	}
	
	public static void setNewsData(NewsObj news, ENTITY entity, String text)
	{
		switch(entity)
		{	
			case PARENT_LEVEL:
			{
				news.setParentLevel(text);
				break;
			}
			
			case TITLE:
			{
				news.setTitle(text);	
				break;
			}
			
			case CREATE_DATE:
			{		
				try
				{
					// SAVE_FORMAT is shared with the message and contact threads
					synchronized (RcEnum.SAVE_FORMAT) {
						news.setCreateDate(RcEnum.SAVE_FORMAT.parse(text));
					}
				}
				catch(ParseException e)
				{
					news.setCreateDate(new Date());
				}
				break;
			}
			
			case CHILD_LEVEL:
			{
				news.setChildLevel(text);	
				break;
			}			
			
			case AUTHOR:
			{
				news.setAuthor(text);	
				break;
			}
			
			case NEWS_ID:
			{
				news.setNewsID(text);	
				break;
			}
			
			case CONTENT:
			{
				news.setContent(text);	
				break;
			}
			
			default:
			{
				break;
			}
		}
	}
}
