package com.pelnorex.rccRed.rc_object;

import java.util.ArrayList;

/**
 * an synchronized ArrayList for messages with an additional contact person ID
 *
 */
public class MessageArray 
{
	/**
	 * Every access locks on this list, so one thread's add or remove cannot interleave with
	 * another's read or change.
	 */
	private ArrayList<MessageObj> _msgArray; // the array to store all messages
	private String _contactPersonID = ""; // who this message list belongs to
	
	/**
	 * The contact person ID defaults to the empty string, not null.
	 */
	public MessageArray(){
		super();
		_msgArray = new ArrayList<MessageObj>();
		_contactPersonID = "";
	}
		
	public MessageArray(String userID)
	{
		super();
		_msgArray = new ArrayList<MessageObj>();
		_contactPersonID = userID;
	}
	
	/**
	 * get a message according to the position, return null if fail
	 * @param position - a int for position of a message
	 * @return - a message or null
	 */
	public MessageObj get(int position)
	{
		// Any exception, such as an out-of-range position, is swallowed and null is returned, so
		// null does not prove the slot held null.
		MessageObj value = null;
		try{
			synchronized(_msgArray)
	  	  {
	  			value = _msgArray.get(position);
	  	  }
		} catch(Exception ex){
			
		}
		return value;
	}
	
	/**
	 * get the size of the list
	 * @return - int for the size
	 */
	public int size()
	{
		// Returns 0 if the size read fails, which looks the same as an empty list.
		int size = 0;
		try{
			synchronized(_msgArray)
	  	  { 				
	  		size = _msgArray.size();
	  	  }
		} catch(Exception ex){
			
		}
		return size;
	}
	
	/**
	 * add a message into a certain position
	 * @param index - the position you want to add this message
	 * @param element - the message you want to add
	 */
	public void add(int index, MessageObj element)
	{
		// An index outside 0..size() throws inside the lock and is swallowed, so the message is
		// silently not added.
		try{
			synchronized(_msgArray)
	  	  { 				
				_msgArray.add(index, element);
	  	  }
		} catch(Exception ex){
			
		}
	}
	
	/**
	 * delete a message with a certain index
	 * @param index - the message at this index will be deleted
	 */
	public void remove(int index)
	{
		// An out-of-range index is swallowed and nothing is removed.
		try{
			synchronized(_msgArray)
	  	  { 				
				_msgArray.remove(index);
	  	  }
		} catch(Exception ex){
			
		}
	}
	
	/**
	 * add a message into the list
	 * @param element - the message you want to add
	 */
	public void add(MessageObj element)
	{
		try{
			synchronized(_msgArray)
	  	  { 				
				_msgArray.add(element);
	  	  }
		} catch(Exception ex){
			
		}
	}
	
	/**
	 * clear the array
	 */
	public void clear()
	{
		try{
			synchronized(_msgArray)
	  	  { 				
				_msgArray.clear();
	  	  }
		} catch(Exception ex){
			
		}
		
	}
	
	/**
	 * Get the contact person ID of this message list
	 * @return
	 */
	public String getContactPersonID(){
		return _contactPersonID;
		
	}
	
	
	
	
}
