package com.pelnorex.rccRed.sql_helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnorex.rccRed.AsyncTask.SendMsg_ConnectTask;
import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MessageObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import static com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper.createTableIfNotExists;
import static com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper.formatDate;
import static com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper.getString;
import static com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper.parseDate;

/**
 * Every chat message, one row per MessageObj, keyed to the conversation by the contact person
 * (the other party, or the group). The context is the MainApplication: each write that changes
 * what a conversation shows (last message, its status, unread count) is passed on to its
 * last-message methods, so the conversation list, the unread badge and the notification count
 * follow the messages.
 */
public class Conversation_SqlHelper {
	private static final String TABLE_NAME = Feeds.CONVERSATION_TABLE_NAME;
	private SQLiteDatabase _dataBase = null;

	private String _userID;
	private Context _context;
	private MainApplication _mainApplication;


	public Conversation_SqlHelper(Context context, String userID, SQLiteDatabase dataBase) {
		this._dataBase = dataBase;
		// create table if not exists
		createTableIfNotExists(this._dataBase, TABLE_NAME, COLUMN.values());
		this._userID = userID;
		this._context = context;
		if (context instanceof MainApplication)
			this._mainApplication = (MainApplication) context;
	}


	/**
	 * Stores a message and gives it its row id (msg.setIdInDB). idInDB -1 lets the database pick
	 * the id; another value is used as the row id. Returns the row id, or -1 on failure.
	 */
	public long insertMsgIntoDb(MessageObj msg, long idInDB) {
		long result = -1;
		String contactPersonID;
		synchronized (this) {
			try {
				contactPersonID = getContactPersonID(msg);
				ContentValues insertValues = new ContentValues();
				if (idInDB != -1)
					insertValues.put(COLUMN.ID.getValue(), idInDB);
				insertValues.put(COLUMN.MSG_ID.getValue(), msg.getMsgID());
				insertValues.put(COLUMN.CONTACT_PERSON_ID.getValue(), contactPersonID);
				insertValues.put(COLUMN.SENDER_ID.getValue(), msg.getSenderID());
				insertValues.put(COLUMN.RECEIVER_ID.getValue(), msg.getReceiverID());
				insertValues.put(COLUMN.SENDER_NAME.getValue(), msg.getSenderName());
				insertValues.put(COLUMN.CONTENT.getValue(), msg.getContent());
				insertValues.put(COLUMN.SEND_OR_RCV_TIME.getValue(), formatDate(msg.getSendOrRevTime()));
				insertValues.put(COLUMN.TYPE.getValue(), msg.getType() + "");
				insertValues.put(COLUMN.STATUS.getValue(), msg.getStatus() + "");
				insertValues.put(COLUMN.SEND_TYPE.getValue(), msg.getSendType() + "");
				insertValues.put(COLUMN.IS_IMAGE.getValue(), msg.getIsImage() + "");
				insertValues.put(COLUMN.HAS_EMOJI.getValue(), msg.getHasEmoji() + "");
				insertValues.put(COLUMN.IS_IMPORTANT.getValue(), msg.getIsImportant() + "");
				result = _dataBase.insertOrThrow(TABLE_NAME, null, insertValues);
			} catch (Exception e) {
				Log.d("Error", "Conversation_SqlHelper - insertMsgIntoDb");
				return -1;
			}
			msg.setIdInDB(result);
		}
		// The newest message of the conversation becomes its last message (a received unread one
		// also raises the unread count); an older one only changes the unread count.
		if (_mainApplication != null) {
			try {
				if (isNewestMsg(contactPersonID, result))
					_mainApplication.insertLastMessageIntoDB(msg);
				else
					updateLastMsgOfContact(contactPersonID);
			} catch (Exception e) {
				Log.d("Error", "Conversation_SqlHelper - insertMsgIntoDb - last message");
			}
		}
		return result;
	}


	/**
	 * One page of a conversation: skips the offset newest messages and takes up to count older
	 * ones, returned oldest first. Never null.
	 */
	public ArrayList<MessageObj> getMsgArrayByID(String contactPersonID, int offset, int count) {
		ArrayList<MessageObj> msgArray = getMsgArray(COLUMN.CONTACT_PERSON_ID.getValue() + "=?", new String[] { contactPersonID }, false, offset + "," + count);
		Collections.reverse(msgArray);
		return msgArray;
	}


	/**
	 * The image messages of a conversation, oldest first.
	 */
	public ArrayList<MessageObj> getMediaMsgArray(String contactPersonID) {
		return getMsgArray(COLUMN.CONTACT_PERSON_ID.getValue() + "=? AND " + COLUMN.IS_IMAGE.getValue() + "=?", new String[] { contactPersonID, "true" }, true, null);
	}


	/**
	 * Received messages not read yet (status 4) of all conversations, oldest first.
	 */
	public ArrayList<MessageObj> getUnreadMsgArray() {
		return getMsgArray(COLUMN.TYPE.getValue() + "=? AND " + COLUMN.STATUS.getValue() + "=?", new String[] { "1", "4" }, true, null);
	}


	/**
	 * Messages marked important of all conversations, oldest first.
	 */
	public ArrayList<MessageObj> getImportantMsgArray() {
		return getMsgArray(COLUMN.IS_IMPORTANT.getValue() + "=?", new String[] { "true" }, true, null);
	}


	public boolean updateMsgStatus(long idInDB, short status, MessageObj msg) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(COLUMN.STATUS.getValue(), status + "");
		return updateMsg(idInDB, updateValues, msg, "updateMsgStatus");
	}


	/**
	 * Sets the status and replaces the stored time (the server's time of a sent message).
	 */
	public boolean updateMsgStatusAndTime(long idInDB, short status, Date time, MessageObj msg) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(COLUMN.STATUS.getValue(), status + "");
		updateValues.put(COLUMN.SEND_OR_RCV_TIME.getValue(), formatDate(time));
		return updateMsg(idInDB, updateValues, msg, "updateMsgStatusAndTime");
	}


	private boolean updateMsg(long idInDB, ContentValues updateValues, MessageObj msg, String method) {
		int result;
		try {
			synchronized (this) {
				String[] whereArgs = { idInDB + "" };
				result = _dataBase.update(TABLE_NAME, updateValues, COLUMN.ID.getValue() + "=?", whereArgs);
			}
			// the conversation's entry shows the status (and time) of its last message
			if (result > 0 && msg != null)
				updateLastMsgOfContact(getContactPersonID(msg));
		} catch (Exception e) {
			Log.d("Error", "Conversation_SqlHelper - " + method);
			return false;
		}
		return result > 0;
	}


	/**
	 * Sets IsImportant for each message ID and returns the number of rows changed.
	 */
	public int updateMsgImportance(ArrayList<String> msgIDs, boolean isImportant) {
		int result = 0;
		synchronized (this) {
			try {
				ContentValues updateValues = new ContentValues();
				updateValues.put(COLUMN.IS_IMPORTANT.getValue(), isImportant + "");
				for (String msgID : msgIDs) {
					result += _dataBase.update(TABLE_NAME, updateValues, COLUMN.MSG_ID.getValue() + "=?", new String[] { msgID });
				}
			} catch (Exception e) {
				Log.d("Error", "Conversation_SqlHelper - updateMsgImportance");
			}
		}
		return result;
	}


	/**
	 * Marks the conversation's received messages read (status 4 to 3) and clears its unread count.
	 */
	public void updateAllMsgToRead(String contactPersonID) {
		int result = 0;
		synchronized (this) {
			try {
				ContentValues updateValues = new ContentValues();
				updateValues.put(COLUMN.STATUS.getValue(), "3");
				String where = COLUMN.CONTACT_PERSON_ID.getValue() + "=? AND " + COLUMN.STATUS.getValue() + "=?";
				result = _dataBase.update(TABLE_NAME, updateValues, where, new String[] { contactPersonID, "4" });
			} catch (Exception e) {
				Log.d("Error", "Conversation_SqlHelper - updateAllMsgToRead");
			}
		}
		try {
			if (_mainApplication != null && (result > 0 || _mainApplication.getLastMsgNoOfUnreadByPersonID(contactPersonID) != 0))
				_mainApplication.updateLastMsgUnreadMsgCountToZero(contactPersonID);
		} catch (Exception e) {
			Log.d("Error", "Conversation_SqlHelper - updateAllMsgToRead - last message");
		}
	}


	/**
	 * Deletes one message and returns the number of rows deleted.
	 */
	public int removeMsg(String msgID, String contactPersonID) {
		int result = 0;
		try {
			synchronized (this) {
				String where = COLUMN.MSG_ID.getValue() + "=? AND " + COLUMN.CONTACT_PERSON_ID.getValue() + "=?";
				result = _dataBase.delete(TABLE_NAME, where, new String[] { msgID, contactPersonID });
			}
			if (result > 0)
				updateLastMsgOfContact(contactPersonID);
		} catch (Exception e) {
			Log.d("Error", "Conversation_SqlHelper - removeMsg");
		}
		return result;
	}


	/**
	 * Deletes every message of the conversation. isKeepLastMsg true (the chat screen's "delete
	 * all") keeps the conversation's entry, with its draft, showing no message and no unread;
	 * false (the contact itself was deleted) deletes the entry too.
	 */
	public boolean removeAllMsg(String contactPersonID, boolean isKeepLastMsg) {
		try {
			synchronized (this) {
				_dataBase.delete(TABLE_NAME, COLUMN.CONTACT_PERSON_ID.getValue() + "=?", new String[] { contactPersonID });
			}
			if (_mainApplication != null) {
				if (isKeepLastMsg)
					updateLastMsgOfContact(contactPersonID);
				else
					_mainApplication.deleteLastMsgByPersonID(contactPersonID);
			}
		} catch (Exception e) {
			Log.d("Error", "Conversation_SqlHelper - removeAllMsg");
			return false;
		}
		return true;
	}


	/**
	 * The number of received messages of the conversation not read yet (status 4).
	 */
	public int getUnreadMsgCount(String contactPersonID) {
		int count = 0;
		try {
			String where = COLUMN.CONTACT_PERSON_ID.getValue() + "=? AND " + COLUMN.STATUS.getValue() + "=?";
			Cursor mCursor = _dataBase.query(TABLE_NAME, new String[] { COLUMN.ID.getValue() }, where, new String[] { contactPersonID, "4" }, null, null, null);
			count = mCursor.getCount();
			mCursor.close();
		} catch (Exception e) {
			Log.d("Error", "Conversation_SqlHelper - getUnreadMsgCount");
		}
		return count;
	}


	public boolean checkIsReceivedBefore(String messageID) {
		boolean result = false;
		try {
			Cursor mCursor = _dataBase.query(TABLE_NAME, new String[] { COLUMN.ID.getValue() }, COLUMN.MSG_ID.getValue() + "=?", new String[] { messageID }, null, null, null);
			result = mCursor.getCount() > 0;
			mCursor.close();
		} catch (Exception e) {
			Log.d("Error", "Conversation_SqlHelper - checkIsReceivedBefore");
		}
		return result;
	}


	/**
	 * Called when the service starts: no send is in flight any more, so sending (1) becomes not
	 * sent (0), in the messages and in the conversation list, whose unread counts are also
	 * brought in line with the messages.
	 */
	public void initializeSendingMsg() {
		synchronized (this) {
			try {
				ContentValues updateValues = new ContentValues();
				updateValues.put(COLUMN.STATUS.getValue(), "0");
				_dataBase.update(TABLE_NAME, updateValues, COLUMN.STATUS.getValue() + "=?", new String[] { "1" });
			} catch (Exception e) {
				Log.d("Error", "Conversation_SqlHelper - initializeSendingMsg");
			}
		}
		try {
			if (_mainApplication != null) {
				_mainApplication.updateAllLastMsgWithStatusSendingToNotSent();
				_mainApplication.updateUnreadCountForEachLastMsgObj();
			}
		} catch (Exception e) {
			Log.d("Error", "Conversation_SqlHelper - initializeSendingMsg - last message");
		}
	}


	/**
	 * Sends again the own messages not sent (status 0) from the last Feeds.RESEND_WITHIN_TIME, as
	 * Conversation_Activity.resendMsg does for one message.
	 */
	public void resendNotSentMsg() {
		String where = COLUMN.TYPE.getValue() + "=? AND " + COLUMN.STATUS.getValue() + "=? AND " + COLUMN.SEND_OR_RCV_TIME.getValue() + ">=?";
		String since = formatDate(new Date(System.currentTimeMillis() - Feeds.RESEND_WITHIN_TIME));
		ArrayList<MessageObj> msgArray = getMsgArray(where, new String[] { "0", "0", since }, true, null);
		for (MessageObj msg : msgArray) {
			try {
				msg.setStatus(MessageObj.STATUS_SENDING);
				updateMsgStatus(msg.getIdInDB(), MessageObj.STATUS_SENDING, msg);
				if (msg.getIsImage())
					_mainApplication.putImagePathToWaitingList(msg, msg.getIdInDB());
				else
					new SendMsg_ConnectTask(_context, SendMsg_ConnectTask.TASK_SEND_MSG, msg, msg.getIdInDB(), this).execute();
			} catch (Exception e) {
				Log.d("Error", "Conversation_SqlHelper - resendNotSentMsg");
			}
		}
	}


	/**
	 * Brings the conversation's entry in line with its messages: the newest message and the
	 * unread count; with no message left the entry (if any) shows nothing but keeps its date.
	 */
	private void updateLastMsgOfContact(String contactPersonID) {
		if (_mainApplication == null)
			return;
		ArrayList<MessageObj> newestMsg = getMsgArrayByID(contactPersonID, 0, 1);
		if (newestMsg.size() > 0) {
			_mainApplication.updateLastMsg(newestMsg.get(0), getUnreadMsgCount(contactPersonID), contactPersonID);
		} else if (_mainApplication.getLastMsgByContactPersonID(contactPersonID) != null) {
			// a MessageObj without time: empty content, no status icon, the entry's date kept
			_mainApplication.updateLastMsg(new MessageObj(), 0, contactPersonID);
		}
		// updateLastMsg does not refresh MainApplication's list and unread total
		_mainApplication.updateLastMsgObjArray();
	}


	private boolean isNewestMsg(String contactPersonID, long idInDB) {
		ArrayList<MessageObj> newestMsg = getMsgArrayByID(contactPersonID, 0, 1);
		return newestMsg.size() > 0 && newestMsg.get(0).getIdInDB() == idInDB;
	}


	/**
	 * The other party of a message: its sender when this user received it, otherwise its
	 * receiver (a person or a group); the same rule as RecvMsg_ConnectTask.
	 */
	public String getContactPersonID(MessageObj msg) {
		if (msg.getReceiverID().equals(_userID))
			return msg.getSenderID();
		else
			return msg.getReceiverID();
	}


	/**
	 * Messages by time (then row id), oldest first if isAscending; rows that can't be read are
	 * skipped. Never null.
	 */
	private ArrayList<MessageObj> getMsgArray(String where, String[] whereArgs, boolean isAscending, String limit) {
		ArrayList<MessageObj> msgArray = new ArrayList<MessageObj>();
		String order = isAscending ? " ASC" : " DESC";
		try {
			Cursor mCursor = _dataBase.query(TABLE_NAME, null, where, whereArgs, null, null, COLUMN.SEND_OR_RCV_TIME.getValue() + order + ", " + COLUMN.ID.getValue() + order, limit);
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				MessageObj msg = createMsgObj(mCursor);
				if (msg != null)
					msgArray.add(msg);
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (Exception e) {
			Log.d("Error", "Conversation_SqlHelper - getMsgArray");
		}
		return msgArray;
	}


	private MessageObj createMsgObj(Cursor cursor) {
		MessageObj msg = null;
		try {
			msg = new MessageObj();
			msg.setIdInDB(cursor.getLong(cursor.getColumnIndex(COLUMN.ID.getValue())));
			msg.setMsgID(getString(cursor, COLUMN.MSG_ID));
			msg.setSenderID(getString(cursor, COLUMN.SENDER_ID));
			msg.setReceiverID(getString(cursor, COLUMN.RECEIVER_ID));
			msg.setSenderName(getString(cursor, COLUMN.SENDER_NAME));
			msg.setContent(getString(cursor, COLUMN.CONTENT));
			// A time that SAVE_FORMAT cannot parse throws, and the row is skipped.
			msg.setSendOrRevTime(parseDate(getString(cursor, COLUMN.SEND_OR_RCV_TIME)));
			msg.setType(cursor.getShort(cursor.getColumnIndex(COLUMN.TYPE.getValue())));
			msg.setStatus(cursor.getShort(cursor.getColumnIndex(COLUMN.STATUS.getValue())));
			msg.setSendType(cursor.getShort(cursor.getColumnIndex(COLUMN.SEND_TYPE.getValue())));
			msg.setIsImage(Boolean.parseBoolean(getString(cursor, COLUMN.IS_IMAGE).trim()));
			msg.setHasEmoji(Boolean.parseBoolean(getString(cursor, COLUMN.HAS_EMOJI).trim()));
			msg.setIsImportant(Boolean.parseBoolean(getString(cursor, COLUMN.IS_IMPORTANT).trim()));
		} catch (Exception e) {
			Log.d("Error", "Conversation_SqlHelper - createMsgObj");
			return null;
		}
		return msg;
	}


	public enum COLUMN implements DataBaseSqlHelper.Column {
		/**
		 * _id is the message's idInDB.
		 */
		ID("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
		// message id (UUID for own messages, the server's id for received ones)
		MSG_ID("MsgID", "VARCHAR"),
		// the other party of the conversation (a person or a group)
		CONTACT_PERSON_ID("ContactPersonID", "VARCHAR"),
		SENDER_ID("SenderID", "VARCHAR"),
		// a person or a group
		RECEIVER_ID("ReceiverID", "VARCHAR"),
		SENDER_NAME("SenderName", "VARCHAR"),
		// text (emoji as src tags) or the image's path or URL
		CONTENT("Content", "VARCHAR"),
		// send or receive time, RcEnum.SAVE_FORMAT
		SEND_OR_RCV_TIME("SendOrRcvTime", "VARCHAR"),
		// 0 by phone owner, 1 by others
		TYPE("Type", "INTEGER"),
		// MessageObj.STATUS_*
		STATUS("Status", "INTEGER"),
		// MessageObj.MESSAGE_SEND_TYPE_*
		SEND_TYPE("SendType", "INTEGER"),
		IS_IMAGE("IsImage", "VARCHAR"),
		HAS_EMOJI("HasEmoji", "VARCHAR"),
		IS_IMPORTANT("IsImportant", "VARCHAR");


		String _value;
		String _type;


		COLUMN(String value, String type) {
			this._value = value;
			this._type = type;
		}


		public String getValue() {
			return _value;
		}


		public String getType() {
			return _type;
		}
	}
}
