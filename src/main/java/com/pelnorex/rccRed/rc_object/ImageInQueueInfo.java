package com.pelnorex.rccRed.rc_object;

/**
 * Record the info of the image to be downloaded in the queue
 *
 */
public class ImageInQueueInfo {
	/**
	 * Pairs a message with its database row id so the queued image can be matched to that row.
	 */
	MessageObj _messageObj;
	long _idInDb;
	
	public ImageInQueueInfo(MessageObj msgObj, long id){
		_messageObj = msgObj;
		_idInDb = id;
	}
	
	
	public MessageObj getMsgObj(){
		return _messageObj;
	}
	
	public long getIdInDb(){
		return _idInDb;
	}
}
