package com.pelnorex.rccRed.rc_object;

import java.util.Comparator;
import java.util.Date;

/**
 * Store the details of a contact group or contact member
 *
 */
public class LastMsgObj 
{
	/**
	 * Defaults to 0, the user type; setPersonType does not check the range.
	 */
	private int _personType = 0; // 0 is user
	private String _chinName = "";
	private String _lastName = "";
	private Date _date;
	private String _description = "";
	private String _name = "";
	private String _userID = "";
	private int _noOfUnreadMsg = 0;
	private boolean _isUserAllowWrite;
	private boolean _isUserAllowCopy;
	private boolean _isCorpGroup;
	private String _draftMsg = "";
	/**
	 * Defaults to 0, which matches MessageObj.STATUS_NOT_SENT.
	 */
	private short _msgStatus = 0;	// see class MessageObj's declared STATUS_* for details
	private String _msgID = "";
	private boolean _isImage = false;
	private short _msgType = 0;
	private short _personSource;
	
	/**
	 * set the chinese name of the contact group or contact member
	 * @param name - the chinese name of the contact group or contact member
	 */
	public void setPersonChinName(String name)
	{
		_chinName = name;
	}
	/**
	 * get the chinese name of the contact group or contact member
	 * @return - a string of chinese name
	 */
	public String getPersonChinName()
	{
		return _chinName;
	}
	
	/**
	 * get the last name of the contact group or contact member
	 * @return - last name string
	 */
	public String getPersonLastName(){
		return _lastName;
	}
	/**
	 * set the last name, a copy of the passing in string is stored
	 * @param lName - last name
	 */
	public void setPersonLastName(String lName){
		// Throws NullPointerException on null; the field therefore never holds null through this
		// setter.
		_lastName = new String(lName);
	}
	
	/**
	 * get the date of this last message
	 * @return - a Date
	 */
	public Date getDate()
	{
		// Returns the stored Date itself, so a caller that mutates it changes this object; null
		// until setDate is called.
		return _date;
	}
	
	/**
	 * set the date of this last message, create a new Date which is the clone of the passing in date
	 * @param date - a Date
	 */
	public void setDate(Date date)
	{
		// Throws NullPointerException on a null date; the clone keeps later changes to the
		// caller's Date from reaching this object.
		_date = (Date)date.clone();
	}
	
	/**
	 * get the person type of this last message
	 * @return - int for the person type. 0: user, 1: group
	 */
	public int getPersonType()
	{
		return _personType;
	}
	
	/**
	 * set the person type, man or group
	 * @param type - int 0 for man and 1 for group
	 */
	public void setPersonType(int type)
	{
		_personType = type;
	}
	
	/**
	 * set the description of this message
	 * @param des - a string of description
	 */
	public void setDescription(String des)
	{
		_description = des;
	}
	
	/**
	 * get the description of this last message
	 * @return - a string of description
	 */
	public String getDescription()
	{
		return _description;
	}
	
	/**
	 * set the name of this user
	 * @param name - person name
	 */
	public void setPersonName(String name)
	{
		_name = name;
	}
	
	/**
	 * get the name of this user
	 * @return - a string of user name
	 */
	public String getPersonName()
	{
		return _name;
	}
	
	/**
	 * set the user ID
	 */
	public void setUserID(String UserID)
	{
		_userID = UserID;
	}
	
	/**
	 * get the user ID
	 * @return
	 */
	public String getUserID()
	{
		return _userID;
	}
	
	/**
	 * Set the number of unread message
	 */
	public void setNoOfUnreadMsg(int no){
		_noOfUnreadMsg = no;
	}
	
	/**
	 * get the number of unread message
	 * @return
	 */
	public int getNoOfUnreadMsg(){
		return _noOfUnreadMsg;
	}
	
	public boolean getIsUserAllowWrite(){
		return _isUserAllowWrite;
	}
	
	public void setIsUserAllowWrite(boolean isAllow){
		_isUserAllowWrite = isAllow;
	}
	
	public boolean getIsUserAllowCopy(){
		return _isUserAllowCopy;
	}
	
	public void setIsUserAllowCopy(boolean isAllow){
		_isUserAllowCopy = isAllow;
	}
	
	public void setIsCorpGroup(boolean isCorpGroup){
		_isCorpGroup = isCorpGroup;
	}
	
	public boolean getIsCorpGroup(){
		return _isCorpGroup;
	}
	
	public void setDraftMsg(String draftMsg){
		_draftMsg = draftMsg;
	}
	
	public String getDraftMsg(){
		return _draftMsg;
	}
	
	
	public short getMsgStatus(){
		return _msgStatus;
	}	
	
	public void setMsgStatus(short msgStatus){
		_msgStatus = msgStatus;
	}
	
	public String getMsgID(){
		return _msgID;
	}
	
	public void setMsgID(String msgID){
		_msgID = msgID;
	}
	
	public void setIsImage(boolean isImage){
		_isImage = isImage;
	}
	
	public boolean getIsImage(){
		return _isImage;
	}
	
	public short getMsgType(){
		return _msgType;
	}
	
	public void setMsgType(short type){
		_msgType = type;
	}
	
	public short getPersonSource() {
		return _personSource;
	}
	public void setPersonSource(short personSource) {
		_personSource = personSource;
	}
	
	/**
	 * Implements descending order by date of the last message
	 *
	 */
	public static class LastMsgObjComparator implements Comparator<LastMsgObj>
	{
		/**
		 * Two equal dates compare as 0. Both dates must be set, or getDate() returns null and this
		 * throws.
		 */
		@Override
		public int compare(LastMsgObj lObj1, LastMsgObj lObj2) {
			
			// descending order
			return lObj2.getDate().compareTo(lObj1.getDate());
		}
    } 
	
}
