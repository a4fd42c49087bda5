/*
 * Downloads one of four fixed news feeds and turns each item element into a NewsObj marked as
 * read, appended to the caller's list. getNotRcNews picks the feed URL by index and opens the
 * connection, receiveXML walks the pull-parser events, and setNewsData stores each text node in
 * the field chosen by the latest start tag. The current field is reset on every start and end tag,
 * so only text directly inside a recognized element is kept.
 */
package com.pelnorex.rccRed.connect_helper;

import android.util.Log;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.rc_object.NewsObj;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConnectHelper_GetNotRcNews 
{	
	/**
	 * Maps feed element names to NewsObj fields; receiveXML scans these values in order and takes
	 * the first exact, case-sensitive match, falling back to NULL, which setNewsData ignores.
	 */
	private enum ENTITY
	{
		TITLE("title"),
		CONTENT("description"),
		Link("link"),
		SOURCE("source"),
		DATE("pubDate"),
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
	
	/**
	 * Indexed by the typeOfNews argument of getNotRcNews, so valid values are 0 to 3.
	 */
	private static String[] notRcNewsUrlArray = {
   		Feeds.URL_PROPERTY_NEWS, 
   		Feeds.URL_NEWS, 
   		Feeds.URL_HK_NEWS, 
   		Feeds.URL_CHINA_NEWS };
	
	private static boolean receiveXML(URLConnection ucon, ArrayList<NewsObj> tmpNewsArray) throws IOException, XmlPullParserException
  	{    
		InputStream inputStream = ucon.getInputStream();
   		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    XmlPullParser xpParser = factory.newPullParser();
	    xpParser.setInput(inputStream, "utf-8");	

	    int eventType = xpParser.next();
	    ENTITY curType = null;
	    // Placeholder until the first item starts: channel-level title, link and description text
	    // lands here and is dropped, since only objects closed by an item end tag are added.
	    NewsObj news = new NewsObj();
    	
	    for(; eventType != XmlPullParser.END_DOCUMENT ; eventType = xpParser.next())
	    {    		
	    	String strNode;
	    	
    		if (eventType == XmlPullParser.START_TAG)
	    	{
    			strNode =  xpParser.getName();
	    		
	    		if (strNode.equals("item"))
	    		{
	    			news = new NewsObj();
	    			news.setIsRead(true);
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
    			strNode =  xpParser.getName();
    			// text after an end tag (an indented feed's whitespace) belongs to no field
    			curType = ENTITY.NULL;

    			if (strNode.equals("item"))
	    		{
    				tmpNewsArray.add(news);
    			}

				if (strNode.equals("ArrayOfNewsObj"))
				{
					break;
				}
			}
    	}
		
	    inputStream.close();
	    
    	// Reaching here always means success; every failure is an exception, so the caller's false
    	// path comes only from its catch.
    	return true;
  	}
	
	public static boolean getNotRcNews(ArrayList<NewsObj> tmpNewsArray, int typeOfNews)
	{
		String result = null;
		
		// Read before the try, so an index outside 0 to 3 throws ArrayIndexOutOfBoundsException to
		// the caller instead of returning false.
		String url = notRcNewsUrlArray[typeOfNews];
				
		try 
		{
			URL theURL = new URL(url);
			URLConnection ucon;
			
			ucon = theURL.openConnection();

			if(receiveXML(ucon, tmpNewsArray))
			{
				result = "NotRcNews is gotten successfully";
				
				Log.d("Connect", result);
				
				return true;
			}
			
		} 
		catch (Exception e) 
		{
			
		}	
		
		// Items parsed before a failure are already in tmpNewsArray, so false does not mean the
		// list is unchanged.
		result = "NotRcNews is failed to be gotten";
		
		Log.d("Connect", result);
		
		return false;
	}
	
	public static void setNewsData(NewsObj news, ENTITY entity, String text)
	{
		switch(entity)
		{	
			case TITLE:
			{
				news.setTitle(text);
				break;
			}
			
			case CONTENT:
			{
				news.setContent(text);	
				break;
			}
			
			case Link:
			{
				news.setLink(text);	
				break;
			}
			case SOURCE:
			{
				news.setAuthor(text);	
				break;
			}

			case DATE:
			{
				// An unparsable pubDate falls back to the current time rather than aborting the
				// item.
				try
				{
					news.setCreateDate(RcEnum.NOT_RCNEWS_FORMAT.parse(text));
				}
				catch(Exception e)
				{
					news.setCreateDate(new Date());
				}
				break;
			}
			
			default:
			{
				break;
			}
		}
	}
}
