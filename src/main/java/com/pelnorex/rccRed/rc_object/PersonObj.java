/*
 * Holds one contact or group entry: identity, contact details, registration state, group
 * permissions, and per-conversation settings such as notification, draft text and custom vibrate
 * or sound. Type and source are stored as short codes taken from the constants. The nested
 * comparator orders lists of these objects by type, then registration, then name.
 */
package com.pelnorex.rccRed.rc_object;

import java.util.Comparator;
import java.util.Date;

public class PersonObj {
	/**
	 * These codes go in _type. The comparator relies on TYPE_INDIVIDUAL being below TYPE_UNKNOWN
	 * when it subtracts types.
	 */
	public static final short TYPE_INDIVIDUAL = 0;
	public static final short TYPE_GROUP = 1;
	public static final short TYPE_UNKNOWN = 2;

	/**
	 * Text forms of the entry kinds. Nothing in this class converts between them and the short
	 * codes.
	 */
	public static final String TYPE_STRING_INDIVIDUAL = "contact";
	public static final String TYPE_STRING_GROUP = "group";
	public static final String TYPE_STRING_CUSTOMER = "customer";
	
	/**
	 * Codes for where the entry came from, stored in _source.
	 */
	public static final short SOURCE_ADDRESS_BOOK = 0;
	public static final short SOURCE_DEFAULT_CONTACT = 1;
	public static final short SOURCE_CUSTOM_ADD = 2;
	
	private short _type = TYPE_INDIVIDUAL;
	private String _chinName = "";
	private String _lastName = "";
	private String _description = "";
	private String _name = "";
	private String _contactID = "";
	private String _email = "";
	private String _phone = "";
	private boolean _isRegistered = false;
	private String _userID = "";
	private short _source = SOURCE_DEFAULT_CONTACT;
	private int _noOfUnreadMsg = 0;
	
	private boolean _isBlockable = false;
	private String _founder = "";
	private boolean _isOpenToPublic = false;
	private boolean _isUserAllowAdmin = false;
	private boolean _isUserAllowWrite = false;
	private boolean _isUserAllowRead = false;
	private boolean _isUserAllowCopy = false;
	private boolean _isCorpGroup = false;
	private int _noOfGroupMember = 0;
	private Date _date;
	
	/**
	 * Notifications start on for a new entry. The other flags start off.
	 */
	private boolean _isNotificationOn = true;
	
	private String _draftMsg = "";
	
	private boolean _isCustomVibrate = false;
	private boolean _isCustomSound = false;
	
	public void setChinName(String chinName){_chinName = chinName;}
	public String getChinName(){return _chinName;}
	
	public String getLastName() {return _lastName;}
	/**
	 * new String makes a separate copy of the argument. A null argument throws
	 * NullPointerException, and _lastName stays unchanged.
	 */
	public void setLastName(String lastName){
		_lastName = new String(lastName);
	}
	
	public Date getDate() {return _date;}
	public void setDate(Date date){
		// Stores a clone, so later changes to the caller's Date do not reach this object. A null
		// argument throws NullPointerException.
		_date = (Date) date.clone();
	}
	
	public short getType(){
		return _type;
	}
	
	public void setType(short type){
		_type = type;
	}
	
	public void setDescription(String temp){
		_description = temp;
	}
	public String getDescription(){return _description;}
	
	public void setName(String temp){
		_name = temp;
	}
	public String getName(){return _name;}
	
	public String getContactID() {return _contactID;}
	public void setContactID(String contactID) {
		_contactID = contactID;
	}
	
	public String getEmail() {return _email;}
	public void setEmail(String email) {_email = email;}
	
	public String getPhone() {return _phone;}
	public void setPhone(String phone) {_phone = phone;}
	
	public boolean getIsRegistered(){return _isRegistered;}
	
	public void setUserID(String userID){_userID = userID;}
	public String getUserID(){return _userID;}
	
	/**
	 * The group owner is kept in _founder; no separate owner field exists.
	 */
	public void setGroupOwner(String temp){
		_founder = temp;
	}
	public String getGroupOwner(){
		return _founder;
	}
	public void setIsRegistered(boolean temp){
		_isRegistered = temp;
	}
	
	public void setIsOpenToPublic(boolean temp){
		_isOpenToPublic = temp;
	}
	public boolean getIsOpenToPublic(){
		return _isOpenToPublic;
	}
	
	public short getSource(){
		return _source;
	}
	public void setSource(short source){
		_source = source;
	}
	public void setNoOfUnreadMsg(int noOfUnreadMsg){
		_noOfUnreadMsg = noOfUnreadMsg;
	}
	public int getNoOfUnreadMsg(){
		return _noOfUnreadMsg;
	}
	
	public void setIsBlockable(boolean temp){
		_isBlockable = temp;
	}
	public boolean getIsBlockable(){
		return _isBlockable;
	}
	
	public boolean getIsUserAllowAdmin(){
		return _isUserAllowAdmin;
	}
	public void setIsUserAllowAdmin(boolean temp){
		_isUserAllowAdmin = temp;
	}
	
	public boolean getIsUserAllowWrite(){
		return _isUserAllowWrite;
	}
	public void setIsUserAllowWrite(boolean temp){
		_isUserAllowWrite = temp;
	}
	
	public boolean getIsUserAllowRead(){
		return _isUserAllowRead;
	}
	public void setIsUserAllowRead(boolean temp){
		_isUserAllowRead = temp;
	}
	
	public boolean getIsUserAllowCopy(){
		return _isUserAllowCopy;
	}
	public void setIsUserAllowCopy(boolean temp){
		_isUserAllowCopy= temp;
	}
	
	public void setIsCorpGroup(boolean isCorpGroup){
		_isCorpGroup  = isCorpGroup;
	}
	public boolean getIsCorpGroup(){
		return _isCorpGroup;
	}
	
	public void setNoOfGroupMember(int noOfGroupMember){
		_noOfGroupMember = noOfGroupMember;
	}
	public int getNoOfGroupMember(){
		return _noOfGroupMember;
	}
	
	public void setDraftMsg(String draftMsg){
		_draftMsg = draftMsg;
	}
	public String getDraftMsg(){
		return _draftMsg;
	}
	
	public void setIsNotificationOn(boolean isNotificationOn){
		_isNotificationOn = isNotificationOn;
	}
	public boolean getIsNotificationOn(){
		return _isNotificationOn;
	}
	
	/**
	 * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
	 */
	public void setCustomVibrate(Boolean isCustomVibrate){
		_isCustomVibrate = isCustomVibrate;
	}
	
	public boolean getCustomVibrate(){
		return _isCustomVibrate;
	}
	
	public void setCustomSound(Boolean isCustomSound){
		_isCustomSound = isCustomSound;
	}
	
	public boolean getCustomSound(){
		return _isCustomSound;
	}
	/**
	 * Orders groups before individuals and individuals before any other type, then registered
	 * individuals before unregistered ones, then by name.
	 */
	public static class PersonObjComparator implements Comparator<PersonObj>{
	    /**
	     * Example: for a group and an individual in either order, the group returns first. For an
	     * individual (0) and an unknown (2), 0 - 2 = -2, so the individual comes first. For two
	     * individuals where only object2 is registered, the method returns 1, so object1 sorts
	     * after. Name ties use String.compareTo, which is case-sensitive and throws if a name is
	     * null.
	     */
	    @Override
	    public int compare(PersonObj object1, PersonObj object2) {
	    	//sort according to the type
	    	if(object1.getType() == object2.getType()){
	    		// Registration affects order only among individuals. Two groups or two unknowns go
	    		// straight to the name comparison.
	    		if(object2.getType() == TYPE_INDIVIDUAL){
	    			//!!!registered on the top
	    			if(object1.getIsRegistered() == object2.getIsRegistered()){
	    				//sort according to the name
	    				return object1.getName().compareTo(object2.getName());
	    			}else{
	    				// Reaching here means exactly one of the two is registered. A positive
	    				// result puts the unregistered object1 after object2.
	    				if(object2.getIsRegistered() == true)return 1;
	    				else return -1;
	    			}
	    		}else{ //sort according to the name
	    			return object1.getName().compareTo(object2.getName());
	    		}
	    	}else{
	    		// Types differ here, so whichever object is the group sorts first; between
	    		// individual and unknown, the individual is placed first.
	    		if(object2.getType() == TYPE_GROUP)return 1;
	    		else if(object1.getType() == TYPE_GROUP)return -1;
	    		else return object1.getType() - object2.getType();
	    	}
	    }
	}
}
