/*
 * Reads an XML reply and returns all of its text content joined into one string, ignoring element
 * names.
 */
package com.pelnorex.rccRed.connect_helper;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConnectHelper_Login
{
	/**
	 * Static synchronized, so concurrent callers are serialized on the class; returns null if
	 * connecting or parsing throws, since result is assigned only after the loop.
	 */
	public static synchronized String receiveSingleXML(HttpURLConnection ucon)
  	{
		String result = null;
		
		try 
		{
			InputStream inputStream = ucon.getInputStream();
			StringBuffer strBuf = new StringBuffer();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpParser = factory.newPullParser();
			xpParser.setInput(inputStream, "utf-8");	
			

			int eventType = xpParser.next();
	    	
		    for(; eventType != XmlPullParser.END_DOCUMENT ; eventType = xpParser.next())
		    {    		
		    	if (eventType == XmlPullParser.START_TAG)
		    	{
		    		
		    	}	
				else if (eventType == XmlPullParser.TEXT)
	    		{  
					String strNode =  xpParser.getText();
					// Whitespace between elements is a text event too and is kept in the result.
					strBuf.append(strNode);
	 	    	}
				
				else if (eventType == XmlPullParser.END_TAG)
		    	{
	    			
		    	}
	    	}
		    
		    result = strBuf.toString();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
			
		return result;
  	}
}
