/*
 * Fetches the server's clock as a count of seconds and stores its offset from the device clock, in
 * whole minutes, in the app's shared preferences. getTimeStamp opens the timeStamp endpoint,
 * receiveXML hands every text node to setTimeDifference, and storeTimeDifference writes the value
 * under PREF_TIME_DIFFERENCE_IN_MINUTE. A later numeric text node overwrites an earlier one.
 */
package com.pelnorex.rccRed.connect_helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelnorex.rccRed.RcEnum;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConnectHelper_GetServerTime
{
	private static boolean receiveXML(Context context, URLConnection ucon)
  	{    
		boolean success = false;
		
		try
		{
			InputStream inputStream = ucon.getInputStream();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpParser = factory.newPullParser();
			xpParser.setInput(inputStream, "utf-8");

			int eventType = xpParser.next();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_DOCUMENT)
				{

				}
				
				else if (eventType == XmlPullParser.START_TAG)
		    	{
	    			xpParser.getName();
		    	}
				
				else if (eventType == XmlPullParser.TEXT)
	    		{  
					String strNode = xpParser.getText();
	 	    		setTimeDifference(context, strNode);
	 	    	}
				
				else if (eventType == XmlPullParser.END_TAG)
				{
					xpParser.getName();
				}

				eventType = xpParser.next();
			}
			
			inputStream.close();
			success = true;
		}
		catch(Exception e)
		{
			
		}

		// True means the stream parsed, not that an offset was stored: setTimeDifference only logs
		// a non-numeric text node, such as whitespace between tags.
		return success;
	}
	
	public static boolean getTimeStamp(Context context)
	{
		String url = String.format("http://mobile-api.example:20001/rccRest/timeStamp");		
		
		try 
		{
			URL theURL = new URL(url);
			URLConnection ucon;

			ucon = theURL.openConnection();

			if(receiveXML(context, ucon))
			{
				return true;
			}

		} 
		catch (Exception e) 
		{

		}
		
		return false;
		
	}
	
	private static void setTimeDifference(Context context, String data)
	{
		try
		{
			// server time arrives in seconds; the offset to the device clock is kept in minutes
			Long phoneTime = new Date().getTime();
			Long serverTime = Long.parseLong(data)*1000;
			
			// Integer division truncates toward zero: a server 90 s ahead gives 90000 / 60000 = 1,
			// and 90 s behind gives -1.
			int timeDifferenceInMinute =(int)(serverTime-phoneTime)/60000;
			
			storeTimeDifference(context, timeDifferenceInMinute);
		}
		catch(Exception e)
		{
			Log.d("GetServerTime", "Error: " + e.getMessage());
		}
	}
	
	private static void storeTimeDifference(Context context, int timeDifferenceInMinute)
	{
		SharedPreferences pref = context.getSharedPreferences(RcEnum._prefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor preEdt = pref.edit();
		
		preEdt.putInt(RcEnum.PREF_TIME_DIFFERENCE_IN_MINUTE, timeDifferenceInMinute);
		
		// commit writes synchronously, so the value is saved before getTimeStamp returns.
		preEdt.commit();	
	}
}
