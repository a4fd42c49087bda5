/*
 * Shared lookup values: connection retry settings, the preferences file name and keys, activity
 * request codes, result codes for login, activation, resend and registration, SMS listening modes,
 * shared date formats and Intent extra keys. Result codes are compared by value, so each group
 * keeps its members distinct. STAFF_ID_PREFIX and every INTENT_EXTRA_ key are static but not
 * final, so they are read at run time and any code can reassign them.
 */
package com.pelnorex.rccRed;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class RcEnum {
	public static final int SECOND_TO_WAIT_IF_CONNECT_FAILS = 1;
	public static final int NUM_TO_TRY_TO_CONNECT = 3;
	
	public static final String _prefFileName = "PREF_RCCOMM";
	public static final String PREF_SETTING_VIBRATE = "PREF_SETTING_VIBRATE";
	public static final String PREF_SETTING_SOUND = "PREF_SETTING_SOUND";
	public static final String PREF_NEWS_LAST_REFRESH_TIME = "PREF_NEWS_LAST_REFRESH_TIME";
	public static final String PREF_CONTACT_LIST_LAST_REFRESH_TIME = "PREF_CONTACT_LIST_LAST_REFRESH_TIME";
	public static final String PREF_TIME_DIFFERENCE_IN_MINUTE = "PREF_TIME_DIFFERENCE_IN_MINUTE";
	
	/**
	 * Request codes must stay distinct so a returned result can be told apart by its code; the
	 * values run 0 to 6, with 5 and 6 declared out of order, so a new code must avoid all of them.
	 */
	public static final int ACTIVITY_RESULT_TAKE_PICTURE = 0;
	public static final int ACTIVITY_RESULT_SELECT_PICTURE = 1;
	public static final int ACTIVITY_RESULT_PREVIEW_PICTURE = 2;
	public static final int ACTIVITY_RESULT_SELECT_IMGDESC= 3;
	public static final int ACTIVITY_RESULT_SAVE_NEW_CONTACT = 4;
	public static final int ACTIVITY_RESULT_SAVE_EXISTING_CONTACT = 6;
	public static final int ACTIVITY_RESULT_SEARCH_CONTACT = 5;
	
	//Last Login Status
	public static final int Login_Success = 0;
	/**
	 * URL_Network_error is 98, which no result group below uses: login takes 0 to 3, 97 and 99,
	 * registration 0 to 4 and 99, resend 0 to 2.
	 */
	public static final int Login_SuccessWithoutCheckingOnServer = 97;
	public static final int Login_Invalid = 1;
	public static final int Login_UserNotWithCurrentDevice = 2;
	public static final int Login_InvalidStaff = 3;
	public static final int Login_OtherError = 99;
	
	//Last Activation Status
	public static final String Activation_Success = "true";
	/**
	 * Activation results are strings, not ints, so compare them with equals; == on strings tests
	 * object identity.
	 */
	public static final String Activation_Fail = "false";
	public static final String Activation_OtherError = "99";
	
	//Last Resend Result
	public static final int Resend_Success = 0;
	public static final int Resend_EmailOnly = 1;
	public static final int Resend_Failed = 2;
	
	//Last Registration Result
	public static final int Registration_Success = 0;
	public static final int Registration_DupDevice = 1;
	public static final int Registration_DupUser = 2;
	public static final int Registration_InvalidStaff = 3;
	public static final int Registration_Exceeded = 4;
	public static final int Registration_OtherError = 99;
	
	//Network error result
	public static final int URL_Network_error = 98;
	
	//SMS Receiver Mode
	public static final int SMSListenMode_ReregDevice = 0;
	public static final int SMSListenMode_Activation = 1;
	public static final int SMSListenMode_ManauActivation = 2;
	
	//Required information
	public static final String EMAIL_FOR_REPORTING_PROBLEM = "it-support@im-service.example";
	
	public static String STAFF_ID_PREFIX = "cfs.";
	/**
	 * SimpleDateFormat keeps mutable state while formatting and parsing, so each shared instance
	 * should be used by one thread at a time; all but NOT_RCNEWS_FORMAT use the device's default
	 * time zone.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * hh with aa gives a 12-hour clock with an AM/PM marker, so 13:05 formats as 01:05 PM in an
	 * English locale, while DATE_FORMAT's HH keeps 24-hour time.
	 */
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm aa");
	public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat SAVE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * The quoted Z is matched as plain text, not parsed as a zone; the static block below sets UTC
	 * so parsed times are read as UTC, and since static initializers run in textual order the zone
	 * is set before any other class can use this format.
	 */
	public static final SimpleDateFormat NOT_RCNEWS_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		// the feeds' trailing Z marks a UTC time
		NOT_RCNEWS_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Intent extra keys must match exactly on the sending and receiving sides; some values differ
	 * from their field names, such as the receiver-group flag, which starts with an underscore.
	 */
	public static String INTENT_EXTRA_STARRED_OPTION = "starred_option";
	public static String INTENT_EXTRA_STARRED_TITLE = "starred_title";
	public static String INTENT_EXTRA_RESULT_IS_OK = "resultOK";
	public static String INTENT_EXTRA_EMPLOYEE_ID = "employeeID";
	public static String INTENT_EXTRA_RECEIVER_ID = "receiverID";
	public static String INTENT_EXTRA_IS_RECEIVER_A_GROUP = "_isReceiverAGroup";
	public static String INTENT_EXTRA_IS_NEW_CONTACT_ADDED = "_isNewContactAdded";
	
	public static String INTENT_EXTRA_SENDER_ID = "senderID";
	public static String INTENT_EXTRA_ID_IN_DB = "idInDB";
	public static String INTENT_EXTRA_MESSAGE_ID = "messageID";
	public static String INTENT_EXTRA_CONTACT_PERSON_ID = "contactPersonID";
	
	public static String INTENT_EXTRA_URL = "url";	
	public static String INTENT_EXTRA_POS_IN_CHILE_LEVEL = "posInChildLevel";
	public static String INTENT_EXTRA_NEWS_ID = "newsID";
	public static String INTENT_EXTRA_PARENT_LEVEL_TITLE = "parentLevelTitle";
	public static String INTENT_EXTRA_SIZE_OF_CHILD_LEVEL = "sizeOfChildLevel";
	public static String INTENT_EXTRA_CONTACT_PERSON_NAME = "contactPersonName";
	public static String INTENT_EXTRA_GROUP_ID = "groupID";

	public static String INTENT_EXTRA_IS_ALLOW_WRITE = "isAllowWrite";
	public static String INTENT_EXTRA_IS_ALLOW_COPY = "isAllowCopy";
	
	public static String INTENT_EXTRA_NEWS = "news";
	public static String INTENT_EXTRA_IS_CORPGROUP = "isCorpGroup";
	public static String INTENT_EXTRA_IS_USER_ALLOW_TO_ADMIN = "isUserAllowAdmin";
	public static String INTENT_EXTRA_ARRAY_OF_SENDER_NAME = "arrayOfSenderName";
	public static String INTENT_EXTRA_IS_STAFF_USER = "isStaffUser";
	public static String INTENT_EXTRA_CONVERSATION_MANUAL_RECEIVE_MSG = "manualReceiveMsg";
	public static String INTENT_EXTRA_TAB_INDEX = "tabIndex";
	public static String INTENT_EXTRA_ARRAY_OF_MESSAGE = "arrayOfMessage";
	public static String INTENT_EXTRA_TOKEN = "token";
	public static String INTENT_EXTRA_POSTID = "postid";
	
	public static String INTENT_EXTRA_SELECT_IMG_DESC_RESULT = "select_imgDesc_Result";
	public static String INTENT_EXTRA_IMG_DESC_GROUP_INDEX = "imgDescGroupIndex";
	public static String INTENT_EXTRA_IMG_DESC_CHILD_INDEX = "imgDescChildIndex";
	public static String INTENT_EXTRA_SELECT_IMAGE_URI = "select_image_uri";
	public static String INTENT_EXTRA_SELECT_IMAGE_RESULT = "select_image_result";
	public static String INTENT_EXTRA_PROGRESS_MAXIMUM = "progress_maximum";
	public static String INTENT_EXTRA_PROGRESS_COUNT = "progress_count";
	/**
	 * The singular and plural share-image keys are different strings, so a single image and a list
	 * of images are stored under separate extras.
	 */
	public static String INTENT_EXTRA_SHARE_TEXT = "share_text";
	public static String INTENT_EXTRA_SHARE_IMAGE = "share_image";
	public static String INTENT_EXTRA_SHARE_IMAGES = "share_images";
	
}
