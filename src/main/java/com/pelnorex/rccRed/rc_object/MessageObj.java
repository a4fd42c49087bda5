package com.pelnorex.rccRed.rc_object;

import java.io.Serializable;
import java.util.Date;

/**
 * Store the details of a message
 *
 */
public class MessageObj implements Serializable {
	/**
	 * Values for _type; they say who sent the message relative to the phone owner.
	 */
	public static final short TYPE_BY_PHONE_OWNER = 0; // the message is sent by the person who possesses this phone
	public static final short TYPE_BY_NOT_PHONE_OWNER = 1;  // the message is sent by other people, instead of the person
															// who possesses this phone
	public static final short MESSAGE_SEND_TYPE_GROUP_MESSAGE = 1;		//	Group message
	public static final short MESSAGE_SEND_TYPE_PRIVATE_MESSAGE = 2;	//  Private message
	public static final short MESSAGE_SEND_TYPE_NEWS_MESSAGE = 3;	//  News message
	
	/**
	 * Values for _status; a new object starts at 0, STATUS_NOT_SENT.
	 */
	public static final short STATUS_NOT_SENT	= 0;
	public static final short STATUS_SENDING = 1;
	public static final short STATUS_SENT = 2;
	public static final short STATUS_RECEIVED_AND_READ = 3;
	public static final short STATUS_RECEIVED_NOT_READ = 4;
	
	private String _content = ""; // content of the message
	private Date _sendOrRcvTime; // the sending or receiving date of this message
	private short _type = 0;
	private String _senderID = ""; //the person who send out this message
	private String _receiverID = ""; // the person who receives this message. Receiver could be a group or a single user
	private short _status = 0;
	private boolean _isImage = false;
	private boolean _hasEmoji = false;
	private String _msgID="";	//  message ID
	private short _sendType = 0;	//  one of MESSAGE_SEND_TYPE_*
	private String _senderName = "";
	/**
	 * Defaults to 0 until setIdInDB is called.
	 */
	private long _idInDB;		//  the id in the database
	private  boolean _isImportant = false;
	
	/**
	 * set the receiver ID of this message. Receiver ID could be either a group or a user
	 * @param receiverID -
	 */
	public void setReceiverID(String receiverID){
		// No check is made; this may hold either a group ID or a user ID.
		_receiverID = receiverID;
	}
	
	/**
	 * get the receiver ID of this message
	 * @return - a String with receiver ID
	 */
	public String getReceiverID(){
		return _receiverID;
	}
	
	/**
	 * get the content of this message
	 * @return - a string for the message
	 */
	public String getContent()
	{
		return _content;
	}
	
	/**
	 * set the content of this message
	 * @param content - the content of this message
	 */
	public void setContent(String content)
	{
		// Throws NullPointerException on null, so content is never null through this setter.
		_content = new String(content);
	}
	
	/**
	 * the send or received date
	 * @return a date
	 */
	public Date getSendOrRevTime()
	{
		return _sendOrRcvTime;
	}
	
	/**
	 * set the send or received date, a clone of date will be created
	 * @param date - a date object
	 */
	public void setSendOrRevTime(Date date)
	{
		// Throws on a null date; the clone stops the caller's later changes from reaching the
		// message. The getter hands back the stored instance.
		_sendOrRcvTime = (Date)date.clone();
	}
	
	/**
	 * the type of the message
	 * @return - short for the type
	 */
	public short getType()
	{
		return _type;
	}
	
	/**
	 * set the type of the message
	 * @param type - short
	 */
	public void setType(short type)
	{
		_type = type;
	}
	
	/**
	 * set the sender ID of this message
	 * @param senderID - the user who sends this message
	 */
	public void setSenderID(String senderID){
		_senderID = senderID;
	}
	
	/**
	 * get the sender ID of this message
	 * @return - a string of the sender's ID
	 */
	public String getSenderID(){
		return _senderID;
	}
	
	/**
	 * set the status of this message
	 * @param status - one of the STATUS_* declared in this class
	 */
	public void setStatus(short status){
		_status = status;
	}
	
	/**
	 * get the status of this message
	 * @return -  one of the STATUS_* declared in this class
	 */
	public short getStatus(){
		return _status;
	}
	
	/**
	 * get isImage
	 * @return - true if this message is an image, otherwise false
	 */
	public boolean getIsImage(){
		return _isImage;
	}
	
	/**
	 * set isImage
	 * @param isImage
	 */
	public void setIsImage(boolean isImage){
		_isImage = isImage;
	}
	
	public boolean getHasEmoji(){
		return _hasEmoji;
	}
	
	public void setHasEmoji(boolean hasEmoji){
		_hasEmoji = hasEmoji;
	}
	
	public String getMsgID(){
		return _msgID;
	}
	
	public void setMsgID(String msgID){
		_msgID = msgID;
	}
	
	/**
	 * get Send Type of the message
	 * @return - one of MessageObj.MESSAGE_SEND_TYPE_*
	 */
	public short getSendType(){
		return _sendType;
	}
	
	
	/**
	 * set Send Type of the message
	 * @param type - one of MessageObj.MESSAGE_SEND_TYPE_*
	 */
	public void setSendType(short type){
		_sendType = type;
	}
	
	/**
	 * set the sender name
	 * @param senderName - String for sender name
	 */
	public void setSenderName(String senderName){
		_senderName = senderName;
	}
	
	/**
	 * get the sender name
	 * @return - a string of sender name
	 */
	public String getSenderName(){
		return _senderName;
	}
	
	public void setIdInDB(long id){
		_idInDB = id;
	}
	
	public long getIdInDB(){
		return _idInDB;
	}
	
	public void setIsImportant( boolean isImp){
		_isImportant = isImp;
	}
	
	public boolean getIsImportant(){
		return _isImportant;
	}
}
