/*
 * Exchanges messages with a message server over HTTP and uploads images to its file service. Each
 * message request fills a Feeds parameter template, encrypts it through encode and sends it as the
 * data query parameter of a GET URL. Replies are XML read with a pull parser: sendXML takes the
 * first non-empty text as a timestamp, while receiveXML either reads a single boolean or builds
 * MessageObj entries through setMsgData, which decrypts the body. uploadImage re-encodes a local
 * picture as JPEG and posts it as multipart form data while updating a progress notification. All
 * requests share the two static timeouts, which only the constructor sets, so an instance must be
 * created before the static calls use the Feeds values; until then both are 0, which URLConnection
 * treats as no timeout.
 */
package com.pelnorex.rccRed.connect_helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.Helper.BitmapHelper;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.encryption.Decryption;
import com.pelnorex.rccRed.encryption.Encryption;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MessageObj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConnectHelper_SendOrRecieveMsg{

	/**
	 * Milliseconds, as URLConnection expects. They are static, so the most recently constructed
	 * instance sets them for every static request.
	 */
	private static int _httpConnectTimeOut;
	private static int _httpReadTimeOut;

	public ConnectHelper_SendOrRecieveMsg() {
		_httpConnectTimeOut = Feeds.HTTP_CONNECT_TIMEOUT;
		_httpReadTimeOut = Feeds.HTTP_READ_TIMEOUT;
	}
	
	/**
	 * Parses a reply into tmpMsgArray. It returns true only when the document reaches the
	 * ArrayOfMessageObj end tag, or holds a boolean element whose text is exactly "true"; reaching
	 * the end of the document any other way returns false. Messages are appended as their end tags
	 * arrive, so the list keeps the ones read before an exception or a false result. Callers pass
	 * null for the list only when they expect the boolean reply.
	 */
	private static boolean receiveXML(URLConnection ucon , ArrayList<MessageObj> tmpMsgArray) throws IOException, XmlPullParserException {
		boolean result = true;
		InputStream inputStream = ucon.getInputStream();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpParser = factory.newPullParser();
		xpParser.setInput(inputStream, "utf-8");
		int eventType = xpParser.next();
		MessageObj msg = null;
		ENTITY curType = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String strNode;
			if (eventType == XmlPullParser.START_TAG) {

				strNode = xpParser.getName();
				// Each MessageObj start tag begins a fresh object that is marked as coming from
				// someone other than the phone owner; the text of its child tags is then stored
				// into it.
				if (strNode.equals("MessageObj")) {
					msg = new MessageObj();
					msg.setType(MessageObj.TYPE_BY_NOT_PHONE_OWNER);
				}
				// Every start tag picks the field its text will fill by a linear scan of the
				// ENTITY values. Tags with no matching value, including MessageObj itself, map to
				// NULL, which setMsgData ignores.
				curType = ENTITY.NULL;
				for (ENTITY entity : ENTITY.values()) {
					if (strNode.equals(entity.getValue())) {
						curType = entity;
						break;
					}
				}
			} else if (eventType == XmlPullParser.TEXT) {
				strNode = xpParser.getText();
				// a plain boolean response ends the parsing
				if (curType == ENTITY.BOOEALN) {
					inputStream.close();
					if (!strNode.equals("true")){
						result = false;
					}
					return result;
				}
				setMsgData(msg, curType, strNode);

			} else if (eventType == XmlPullParser.END_TAG) {
				strNode = xpParser.getName();
				// text after an end tag (an indented reply's whitespace) belongs to no field
				curType = ENTITY.NULL;
				if (strNode.equals("MessageObj")) {
					// A message is kept only when its body decrypted and holds no Unicode
					// replacement character, which marks bytes that did not form valid text.
					if (msg.getContent() != null && !msg.getContent().contains("\ufffd")) {
						tmpMsgArray.add(msg);
					} else {
						Log.d("receiveXML", " decrypt fail or contains \ufffd ");
					}
				} else if (strNode.equals("ArrayOfMessageObj")){
					inputStream.close();
					return result;
				}
			}
			eventType = xpParser.next();
		}//End while

		inputStream.close();
		// No boolean element or list end tag was seen, so the reply counts as failed.
		return false;
	}
	
	/**
	 * Returns the text of the first non-empty text node anywhere in the reply, or null when there
	 * is none; sendMsg expects this text to be a number.
	 */
	private static String sendXML(URLConnection ucon , MessageObj tmpMsg) throws IOException, XmlPullParserException {
		InputStream inputStream = ucon.getInputStream();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpParser = factory.newPullParser();
		xpParser.setInput(inputStream, "utf-8");
		int eventType = xpParser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String strNode;
			if (eventType == XmlPullParser.TEXT) {
				strNode = xpParser.getText();
				if (strNode != null && !strNode.equals("")){
					inputStream.close();
					return strNode;
				}
			} 
			eventType = xpParser.next();
		}//End while

		inputStream.close();
		return null;
	}

	/**
	 * Maps reply tag names to message fields, and receiveXML compares each start tag's name
	 * against getValue. BOOEALN marks a reply that is only a boolean, and NULL stands for text
	 * that belongs to no field.
	 */
	private enum ENTITY {
		LAST_MODIFIED("LastModified"), MESSAGE_CONTENT("MessageContent"), MESSAGE_ID(
				"MessageID"), MESSAGE_REFID("MessageRefID"), MESSAGE_STATUS(
						"MessageStatus"), RECEIVER_ID("ReceiverID"), RECEIVING_TIME(
								"ReceivingTime"), SENDER_ID("SenderID"), SENDER_REFID(
										"SenderRefID"), SENDER_REFNAME("SenderRefName") ,IMPORTANT("Important"), BOOEALN(
												"boolean"), Integer("Integer"), NULL("null");

		String _value;

		ENTITY(String value) {
			this._value = value;
		}

		String getValue() {
			return _value;
		}
	}

	/**
	 * Posts one message and returns the server's timestamp for it. It returns -1 when the request
	 * throws, including when the reply has no text (Long.valueOf(null) throws
	 * NumberFormatException) or has non-numeric text. A negative timestamp from the server is
	 * logged as a failure and returned as it is.
	 */
	public static Long sendMsg(String id, String sender, String receiver,String content, int type) {
		// The template arguments go in the order id, content, receiver, sender, type;
		// sendMsgOnOldService uses the same order.
		String encodeSuffix = String.format(Feeds.PARAMETER_POSTMESSAGE, id,content,receiver,sender,type);
		Long timestamp = (long) -1;

		String url = String.format("http://msgserver.example:20001/rccRest/Message?data=%s", encode(encodeSuffix));

		Log.d("RccRed", "sendMsg URL : " + url);
		try {

			URL url_begin = new URL(url);
			URLConnection ucon = url_begin.openConnection();
			ucon.setConnectTimeout(_httpConnectTimeOut);
			ucon.setReadTimeout(_httpReadTimeOut);
			
			timestamp = Long.valueOf(sendXML(ucon,null));
			if (timestamp >= 0){
				Log.d("Connect", " Message id " + id + " content  \"" + content
						+ "\" is sent sucessfully");
				return timestamp;
			}
		} catch (Exception e) {
			Log.d("Connect", " Message is failed to be sent : id " + id + "  " + e.getMessage());
		}
		Log.d("Connect", " Message is failed to be sent: id " + id);
		return timestamp;

	}
	
	/**
	 * Sends the same request as sendMsg but reads the reply as a boolean element through
	 * receiveXML, returning false on any exception.
	 */
	public static boolean sendMsgOnOldService(String id, String sender, String receiver,String content, int type) {
		boolean result = false;
		String encodeSuffix = String.format(Feeds.PARAMETER_POSTMESSAGE, id,content,receiver,sender,type);
		String url = String.format("http://msgserver.example:20001/rccRest/Message?data=%s", encode(encodeSuffix));

		Log.d("RccRed", "sendMsgOnOldService URL : " + url);
		try {

			URL url_begin = new URL(url);
			URLConnection ucon = url_begin.openConnection();
			ucon.setConnectTimeout(_httpConnectTimeOut);
			ucon.setReadTimeout(_httpReadTimeOut);

			
			Log.d("Connect", " Message id " + id + " content  \"" + content
					+ "\" is sent sucessfully");
			return receiveXML(ucon, null);
			

		} catch (Exception e) {
			Log.d("Connect", " Message is failed to be sent: id " + id);
		}
		return result;

	}

	/**
	 * A non-empty groupID selects the group query and ignores lastRetivalDateString; otherwise the
	 * device's messages since lastRetivalDateString are fetched. Exceptions are swallowed and
	 * yield false.
	 */
	public static boolean receiveMsg(String receiverID, String deviceUUID,String groupID,String lastRetivalDateString, ArrayList<MessageObj> tmpMsgArray){
		boolean result = false;
		try {
			if (groupID != null && !groupID.equals("")) {
				return receiveMsgByGroupID(receiverID, deviceUUID,groupID,tmpMsgArray);
			}else{	
				return receiveAllNotifyingMsg(receiverID, deviceUUID, lastRetivalDateString,tmpMsgArray);
			}
		} catch (Exception e) {
		}

		return result;
	}

	public static boolean receiveAllNotifyingMsg(String receiverID, String deviceUUID,String lastRetivalDateString, ArrayList<MessageObj> tmpMsgArray){
		boolean result = true;
		String encodeSuffix = null;
		// The current time in whole seconds since the epoch, so 1234567890123 ms becomes
		// "1234567890".
		String tNowDateString = Long.toString(new Date().getTime() / 1000);
		
		encodeSuffix = String.format(Feeds.PARAMETER_GETMESSAGEBYDEVICE,receiverID,deviceUUID,
				tNowDateString, lastRetivalDateString );
		String url = String.format("http://msgserver.example:20001/rccRest/mymessage?data=%s", encode(encodeSuffix));
		
		Log.d("RccRed", "receiveAllNotifyingMsg URL : "+url);
		try {

			URL url_begin = new URL(url);
			URLConnection ucon = url_begin.openConnection();
			ucon.setConnectTimeout(_httpConnectTimeOut);
			ucon.setReadTimeout(_httpReadTimeOut);

			// True means the reply reached the end of the message list; messages already appended
			// stay in tmpMsgArray even when false is returned.
			if(receiveXML(ucon, tmpMsgArray)){
				Log.d("Connect", tmpMsgArray.size() + " Message is received successfully");
				return result;
			}

		} catch (Exception e) {
		}
		Log.d("Connect", " Message is failed to be received");

		return false;

	}
	
	/**
	 * Same flow as receiveAllNotifyingMsg, using the group endpoint and groupID in place of the
	 * last retrieval time.
	 */
	public static boolean receiveMsgByGroupID(String receiverID, String deviceUUID,String groupID, ArrayList<MessageObj> tmpMsgArray){
		boolean result = true;
		String encodeSuffix = null;
		String tNowDateString = Long.toString(new Date().getTime() / 1000);
		
		encodeSuffix = String.format(Feeds.PARAMETER_GETMESSAGEBYGROUP,receiverID,deviceUUID,
				tNowDateString, groupID);
		 
		String url = String.format("http://msgserver.example:20001/rccRest/mymessageByGroup?data=%s", encode(encodeSuffix));

		Log.d("RccRed", "receiveMsgByGroupID URL : "+url);
		try {

			URL url_begin = new URL(url);
			URLConnection ucon = url_begin.openConnection();
			ucon.setConnectTimeout(_httpConnectTimeOut);
			ucon.setReadTimeout(_httpReadTimeOut);

			if(receiveXML(ucon, tmpMsgArray)){
				Log.d("Connect", tmpMsgArray.size() + " Message is received successfully");
				return result;
			}

		} catch (Exception e) {
		}
		Log.d("Connect", " Message is failed to be received");

		return false;
	}

	public static boolean reportReceivedMsg(String content) {
		boolean result = true;
		// content is placed in the URL without passing through encode, so callers supply the data
		// parameter in its final form.
		String url = String.format("http://msgserver.example:20001/rccRest/updateStatus?data=%s", content);
		
		Log.d("RccRed", "ReportReceivedMsg URL : "+url);
		try {
			URL url_begin = new URL(url);
			URLConnection ucon = url_begin.openConnection();
			ucon.setConnectTimeout(_httpConnectTimeOut);
			ucon.setReadTimeout(_httpReadTimeOut);

			// Success requires a boolean reply of "true" or a closing message list.
			if(receiveXML(ucon, null)){
				Log.d("Connect",
						" Message Update Status \"" + content
						+ "\"is sent sucessfully");
				return result;
			}

		} catch (Exception e) {
			Log.d("Connect", " Message status is failed to be update : " + e.getMessage());
		}
		return false;
	}


	/**
	 * Returns true only when the server answers HTTP 200; a missing file, an image that cannot be
	 * decoded, or any I/O error gives false. The picture is decoded, rotated when possible and
	 * re-encoded in memory as JPEG at quality 100. The uploaded bytes and the progress total
	 * therefore come from that buffer, not from the file on disk.
	 */
	@SuppressWarnings("deprecation")
	public static boolean uploadImage(Context context, String image_url,String fileName) {
		try {
			File file = new File(Uri.parse(image_url).toString());
			if (!file.exists()) {
				return false;
			}

			int bytesRead;
			byte[] buffer;
			int maxBufferSize = 1 * 1024;
			buffer = new byte[maxBufferSize];
			ByteArrayOutputStream tempImageOutputStream = new ByteArrayOutputStream();

			//compress
			Bitmap bitmap = BitmapHelper.decodeFile(file);
			if (bitmap == null) {
				Log.d("Connect", "Can't compress Image");
				throw new Exception();
			}

			// rotate Image
			try {
				// Rotation is best effort: on failure the unrotated bitmap is uploaded.
				bitmap = BitmapHelper.rotateBitmap(file.getAbsolutePath(), bitmap, false);
			} catch (Exception e) {
				Log.d("Connect", "image attempt cannot rotate");
			}

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, tempImageOutputStream);

			ByteArrayInputStream tempImageInputStream = new ByteArrayInputStream(tempImageOutputStream.toByteArray());

			int percentage = 0, tmpPercentage = 0;
			long fileSize = tempImageOutputStream.size();
			int total = 0;

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			long startTime = System.currentTimeMillis();

			MainApplication mainApplication = (MainApplication) context.getApplicationContext();
			// One notification ID serves the whole upload, so each progress update replaces the
			// previous notification.
			int uploadImageNotificationID = mainApplication.getUploadImageNotificationID();

			URL url = new URL("http://msgserver.example:20001/fileservice/fileservice.aspx");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			// Allow Inputs & Outputs
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Two seconds more than the timeouts of the message requests.
			connection.setConnectTimeout(_httpConnectTimeOut+2000);
			connection.setReadTimeout(_httpReadTimeOut+2000);

			// Enable POST method
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + Feeds.HTTP_BOUNDARY);

			DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );
			// The multipart part header: a CRLF, the boundary line, the form field name userfile
			// with the given file name and a generic binary content type, followed by the blank
			// line that ends the headers.
			String head = "\r\n--" + Feeds.HTTP_BOUNDARY + "\r\n";
			head += "Content-Disposition: form-data; name=\"userfile\"; filename=\"" + fileName + "\"" + "\r\n";
			head += "Content-Type: application/octet-stream" + "\r\n\r\n";
			outputStream.write(head.getBytes());
			outputStream.flush();

			for (;;) {
				// Copies up to 1 KB at a time from the in-memory JPEG until read reports no more
				// bytes.
				bytesRead = tempImageInputStream.read(buffer, 0, buffer.length);
				if (bytesRead > 0) {
					outputStream.write(buffer, 0, bytesRead);
					outputStream.flush();

					total += bytesRead;
					if (fileSize != 0){
						// For a 2500-byte JPEG, the totals 1024, 2048 and 2500 give 40, 81 and 100
						// percent. The fileSize check avoids dividing by zero.
						tmpPercentage = (int) ((double) (total) / fileSize * 100);
					}
					// A notification is posted only when the whole-number percentage changes, so
					// one upload makes at most 100 updates.
					if (percentage != tmpPercentage) {
						percentage = tmpPercentage;
						makeUploadImageNotification(notificationManager, context, startTime, percentage, uploadImageNotificationID);
					}
				} else {
					break;
				}
			}

			// The closing boundary, with the trailing -- that ends the multipart body.
			byte[] end = ("\r\n--" + Feeds.HTTP_BOUNDARY + "--\r\n").getBytes();
			outputStream.write(end);
			outputStream.flush();

			// Reading the response code completes the request and waits for the server's answer.
			int serverResponseCode = connection.getResponseCode();

			tempImageOutputStream.close();
			tempImageInputStream.close();
			outputStream.close();
			bitmap.recycle();
			if (serverResponseCode != 200) {
				Log.d("Connect", "Image is failed to be uploaded");
				return false;
			}
		} catch (Exception e) {
			Log.d("Connect", "Image is failed to be uploaded");
			return false;
		}
		Log.d("Connect", "Image is uploaded successfully");
		return true;
	}

	/**
	 * Encrypts the whole parameter string, so the URL carries it only in encrypted form.
	 */
	private static String encode(String msg) {
		String encodedMsg = Encryption.encrypt(msg);
		return encodedMsg;
	}

	/**
	 * Returns null when Decryption.decrypt returns null, and setMsgData relies on that to leave
	 * the message body null.
	 */
	private static String decode(String msg) {
		String decodedMsg = Decryption.decrypt(msg);
		if (decodedMsg == null) {
			decodedMsg = null;
		}
		return decodedMsg;
	}

	/**
	 * Shows upload progress under the given notification ID; at 100 percent it switches to the
	 * finished title and the upload-done icon. startTime is the same for every call of one upload,
	 * so the notification keeps the upload's start time.
	 */
	private static void makeUploadImageNotification(NotificationManager notificationManager, Context context, long startTime, int progress, int notificationImageUploadID)
	{

		String uploadProgress = context.getResources().getString(R.string.UploadProgress);
		String title;
		Notification notification;
		if (progress != 100) {
			title = context.getResources().getString(R.string.UploadImageUploadingTitle);
			notification = new Notification(android.R.drawable.stat_sys_upload,title,startTime);
		} else {
			title = context.getResources().getString(R.string.UploadImageFinishedTitle);
			notification = new Notification(android.R.drawable.stat_sys_upload_done,title,startTime);
		}

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		notification.setLatestEventInfo(context,title,uploadProgress + ": " + progress + "%", pendingIntent);
		notificationManager.notify(notificationImageUploadID, notification);

	}


	/**
	 * Stores one tag's text in msg according to entity. Entities with no case (LAST_MODIFIED,
	 * MESSAGE_REFID, SENDER_REFID, BOOEALN, Integer, NULL) leave msg unchanged, and msg must be
	 * non-null for any handled entity.
	 */
	public static void setMsgData(MessageObj msg, ENTITY entity, String str) {
		switch (entity) {
		case SENDER_ID:
			msg.setSenderID(str);
			return;
		case SENDER_REFNAME:
			msg.setSenderName(str);
			return;
		case RECEIVER_ID:
			msg.setReceiverID(str);
			return;
        case IMPORTANT:
            // Boolean.parseBoolean ignores case, so " TRUE " gives true and any other text gives
            // false.
            msg.setIsImportant(Boolean.parseBoolean(str.trim()));
            return;
		case MESSAGE_ID:
			msg.setMsgID(str);
			return;
		case MESSAGE_CONTENT:
			// a body that fails to decrypt stays null, and the message is skipped at its end tag
			String content = decode(str);
			// Carriage returns become newlines, so "a\r\nb" is stored as "a\n\nb".
			msg.setContent(content != null ? content.replaceAll("\r","\n") : null);
			return;
		case MESSAGE_STATUS:
			// The status text is not read; every received message starts as received and unread.
			msg.setStatus(MessageObj.STATUS_RECEIVED_NOT_READ);
			return;
		case RECEIVING_TIME:
			try {
				// the shared format is also used by the UI thread's reads of the messages
				synchronized (RcEnum.SAVE_FORMAT) {
					msg.setSendOrRevTime(RcEnum.SAVE_FORMAT.parse(str));
				}
			} catch (ParseException e1) {
				// A time that cannot be parsed falls back to the moment of parsing.
				msg.setSendOrRevTime(new Date());
				return;
			}
		}
	}
}
