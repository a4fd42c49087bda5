/*
 * Holds the constants the app reads for its database names, server endpoints, storage folders,
 * news feed addresses and HTTP settings. Each endpoint built on SERVICE_PROVIDER_PATH ends in a
 * single data=%s slot, and most PARAMETER_ strings are query-string templates with their own %s or
 * %d slots, all to be filled with String.format. Only the storage paths are computed at class
 * load, from android.os.Environment.
 */
package com.pelnorex.rccRed;

import android.os.Environment;

public class Feeds {
	/**
	 * The package name is also written out literally in DATABASE_PATH and in the storage paths
	 * below, so renaming the package means editing those strings too.
	 */
	public static final String APPLICATION_PACKAGE = "com.pelnorex.rccRed";
	// Database 
	public static final String DATABASE_PATH = "/data/data/com.pelnorex.rccRed/databases/";
	/**
	 * These private bases are joined to literals at compile time, so each URL_ constant built from
	 * them is itself a compile-time constant that javac copies into calling classes; recompile the
	 * callers after changing a base.
	 */
	private static final String SERVICE_PROVIDER_PATH = "http://im-service.example:20001/rccRest/";
	private static final String SERVICE_PROVIDER_PATH_FILE = "http://im-service.example:20001/fileservice/";
	private static final String SERVICE_PROVIDER_HEADER = "http://im-service.example";
	public static final int DATABASE_VERSION = 6;
	public static final String DATABASE_NAME = "RccRed";
	public static final String NEWS_TABLE_NAME = "News";
	public static final String LAST_MSG_TABLE_NAME = "LastMsg";
	public static final String CONTACT_LIST_TABLE_NAME = "ContactList";
	public static final String CONVERSATION_TABLE_NAME = "Conversation";
	public static final String URL_SERVICE_PROVIDER_HEADER = SERVICE_PROVIDER_HEADER;
	/**
	 * String.format inserts the argument into data=%s verbatim, so a value containing & or =, as
	 * the PARAMETER_ templates produce, would split into extra query parameters unless it is
	 * URL-encoded first.
	 */
	public static final String URL_LOGIN = SERVICE_PROVIDER_PATH + "userlogin?data=%s";
	public static final String URL_REGUSER = SERVICE_PROVIDER_PATH + "register?data=%s";
	public static final String URL_REGSTAFF = SERVICE_PROVIDER_PATH + "registerstaff?data=%s";
	public static final String URL_REREGDEVICE = SERVICE_PROVIDER_PATH + "reregdevice?data=%s";
	public static final String URL_REREGSTAFF = SERVICE_PROVIDER_PATH + "reregstaff?data=%s";
	public static final String URL_REREGUSER = SERVICE_PROVIDER_PATH + "rereguser?data=%s";
	public static final String URL_GETMESSAGEBYDEVICE = SERVICE_PROVIDER_PATH + "mymessage?data=%s";
	public static final String URL_GETMESSAGEBYGROUP = SERVICE_PROVIDER_PATH + "mymessageByGroup?data=%s";
	public static final String URL_SEARCHCONTACT = SERVICE_PROVIDER_PATH + "addresslist?data=%s";
	public static final String URL_SEARCHCONTACTONLY = SERVICE_PROVIDER_PATH + "contactlist?data=%s";
	public static final String URL_POSTMESSAGE = SERVICE_PROVIDER_PATH + "Message?data=%s";
	public static final String URL_UPDATEMSGSTATUS = SERVICE_PROVIDER_PATH + "updateStatus?data=%s";
	/**
	 * This one has no port and no data= wrapper: the %s becomes the file name before .jpeg, so
	 * formatting it with 123 gives a URL ending in /123.jpeg.
	 */
	public static final String URL_STAFFPIC = "http://im-service.example/staffphoto/110/%s.jpeg";
	/**
	 * These file-service constants have no placeholder; the image and thumbnail ones end in a
	 * slash so a stored file name can be appended directly.
	 */
	public static final String URL_GET_IMAGE = SERVICE_PROVIDER_PATH_FILE + "ImageStore/";
	public static final String URL_POST_IMAGE = SERVICE_PROVIDER_PATH_FILE + "fileservice.aspx";
	public static final String URL_GETTHUMBIMAGE = SERVICE_PROVIDER_PATH_FILE + "thumbnails//";
	public static final String URL_GETGROUPDETAILS = SERVICE_PROVIDER_PATH + "groupdetails?data=%s";
	public static final String URL_CREATEGROUP = SERVICE_PROVIDER_PATH + "creategroup?data=%s";
	public static final String URL_ADDGROUPMEMBER = SERVICE_PROVIDER_PATH + "addmember?data=%s";
	public static final String URL_DELGROUPMEMBER = SERVICE_PROVIDER_PATH + "delmember?data=%s";
	public static final String URL_GETGROUPMEMBER = SERVICE_PROVIDER_PATH + "groupmember?data=%s";
	public static final String URL_ACTIVATEUSER = SERVICE_PROVIDER_PATH + "activate?data=%s";
	/**
	 * Built from Environment calls, so these are not compile-time constants; they are evaluated
	 * once when Feeds first loads, and each ends in a slash for appending a file name.
	 */
	public static final String STAFF_IMAGE_CACHE_PATH = Environment.getDataDirectory() + "/data/com.pelnorex.rccRed/staff_image_cache/";
	public static final String STAFF_IMAGE_PATH = Environment.getDataDirectory() + "/data/com.pelnorex.rccRed/staff_image/";
	public static final int COMPRESS_IMAGE_SIZE = 1600;
	public static final int THUMBNAIL_IMAGE_SIZE = 100;
	public static final String MSG_IMAGE_THUMBNAIL_PATH = Environment.getExternalStorageDirectory() + "/cfs_photo/thumbnail/";
	public static final String TAKE_PHOTO_DIRECTORY = Environment.getExternalStorageDirectory() + "/cfs_photo/";
	public static final String URL_DEFAULTGROUP = SERVICE_PROVIDER_PATH + "defaultGroup?data=%s";
	public static final String URL_DEFAULT_ALL_CONTACT = SERVICE_PROVIDER_PATH + "alldefault?data=%s";
	public static final String URL_GETNEWS = SERVICE_PROVIDER_PATH + "getNews?data=%s";
	public static final String URL_SHORTINFO = SERVICE_PROVIDER_PATH + "shortInfo?data=%s";
	public static final String URL_GETNEWINFO = SERVICE_PROVIDER_PATH + "newinfo?data=%s";
	public static final String URL_UPDATEGROUPPREF = SERVICE_PROVIDER_PATH + "updateGroupPref?data=%s";
	public static final String URL_RESETUSER = SERVICE_PROVIDER_PATH + "resetuser?data=%s";
	public static final String URL_BLOCKUSER = SERVICE_PROVIDER_PATH + "blockuser?data=%s";
	public static final String URL_CHECKVERSION = SERVICE_PROVIDER_PATH + "version?data=%s";
	/**
	 * The only SERVICE_PROVIDER_PATH endpoint without a data=%s slot, so it can be requested as is
	 * without String.format.
	 */
	public static final String URL_TIME_STAMP = SERVICE_PROVIDER_PATH + "timeStamp";
	// RSS Feed URL
	public static final String URL_NEWS = "https://hk.news.yahoo.com/rss/international-business";
	public static final String URL_PROPERTY_NEWS = "https://hk.news.yahoo.com/rss/property";
	public static final String URL_CHINA_NEWS = "https://hk.news.yahoo.com/rss/china";
	public static final String URL_HK_NEWS = "https://hk.news.yahoo.com/rss/hong-kong";
	
	/**
	 * Milliseconds: 1000 * 60 * 5 = 300000, so compare it with differences of millisecond
	 * timestamps such as System.currentTimeMillis values, not seconds.
	 */
	public static final int RESEND_WITHIN_TIME = 1000 * 60 * 5; // 5 mins
	
	/**
	 * Slots are filled strictly in argument order, here id first and lastretrival last;
	 * String.format throws MissingFormatArgumentException when fewer arguments than slots are
	 * given.
	 */
	public static final String PARAMETER_GETMESSAGEBYDEVICE = "id=%s&udid=%s&timestamp=%s&lastretrival=%s";
	public static final String PARAMETER_GETMESSAGEBYGROUP = "id=%s&udid=%s&timestamp=%s&groupID=%s";
	/**
	 * The last slot is %d, so type must be passed as an integer; a String there makes
	 * String.format throw IllegalFormatConversionException.
	 */
	public static final String PARAMETER_POSTMESSAGE = "id=%s&content=%s&receiver=%s&sender=%s&type=%d";
	public static final String PARAMETER_SEARCHCONTACT = "name=%s&username=%s";
	public static final String PARAMETER_SEARCHCONTACTONLY = "name=%s&username=%s&group=%s";
	public static final String PARAMETER_CREATEGROUP = "id=%s&groupname=%s&groupnature=%s&groupadmin=%s&public=%s";
	public static final String PARAMETER_ADDGROUPMEMBER = "id=%s&groupid=%s";
	public static final String PARAMETER_DELEGROUPMEMBER = "id=%s&groupid=%s";
	public static final String PARAMETER_GETGROUPMEMBER = "id=%s";
	public static final String PARAMETER_GETGROUPDETAILS = "id=%s&myid=%s";
	public static final String PARAMETER_ACTIVATEUSER = "code=%s&userid=%s";
	public static final String PARAMETER_LOGIN = "un=%s&pw=%s&device=%s";
	public static final String PARAMETER_REREGDEVICE = "id=%s&deviceid=%s&token=%s";
	/**
	 * Eight slots in this order: staff flag, password, name, surname, telephone, email, device
	 * token, udid; the staff template below has five.
	 */
	public static final String PARAMETER_REGUSER = "isStaff=%s&pw=%s&name=%s&surname=%s&tel=%s&email=%s&devicetoken=%s&udid=%s";
	public static final String PARAMETER_REGSTAFFUSER = "isStaff=%s&un=%s&pw=%s&devicetoken=%s&udid=%s";
	public static final String PARAMETER_DEFAULTGROUP = "id=%s";
	public static final String PARAMETER_DEFAULT_ALL_CONTACT = "id=%s";
	public static final String PARAMETER_URL_GETNEWS = "id=%s";
	public static final String PARAMETER_SHORTINFO = "id=%s";
	public static final String PARAMETER_GETNEWINFO = "id=%s&supid=%s";
	public static final String PARAMETER_UPDATEGROUPREF = "id=%s&un=%s&notify=%s";
	public static final String PARAMETER_RESETUSER = "id=%s&supid=%s";
	public static final String PARAMETER_BLOCKUSER = "id=%s&supid=%s";
	public static final String PARAMETER_CHECKVERSION = "ver=%s&id=%s";
	
	/**
	 * Multipart boundary: each part starts with two hyphens plus this value, and the body ends
	 * with the value followed by two more hyphens, so it must not occur inside uploaded data.
	 */
	public static final String HTTP_BOUNDARY = "---------------------------14737809831466499882746641449";
	/**
	 * HttpURLConnection's setReadTimeout and setConnectTimeout take milliseconds, so if these
	 * values are passed there each is a 3 second limit.
	 */
	public static final int HTTP_READ_TIMEOUT = 3000;
	public static final int HTTP_CONNECT_TIMEOUT = 3000;
	
	/**
	 * The _WITH_DEL width is 20 smaller than the plain width; keep the two consistent when
	 * resizing the bubble text.
	 */
	public static final int Bubble_ROW_TEXTVIEW_WIDTH_WITH_DEL = 160;
	public static final int Bubble_ROW_TEXTVIEW_WIDTH = 180;
	
		
}
