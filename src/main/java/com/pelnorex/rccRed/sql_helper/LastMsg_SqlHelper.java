package com.pelnorex.rccRed.sql_helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.rc_object.LastMsgObj;
import com.pelnorex.rccRed.rc_object.MessageObj;
import com.pelnorex.rccRed.rc_object.PersonObj;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import static com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper.createTableIfNotExists;
import static com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper.formatDate;
import static com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper.getString;
import static com.pelnorex.rccRed.sql_helper.DataBaseSqlHelper.parseDate;

/**
 * The conversation list: one row per contact person (group or user) with its last message, unread
 * count and draft. UserID is the contact's id, not the signed-in user's.
 */
public class LastMsg_SqlHelper {
	private static final String TABLE_NAME = Feeds.LAST_MSG_TABLE_NAME;
	private SQLiteDatabase _dataBase = null;

	private String _userID;
	private ContactList_SqlHelper _contactListDBHelper;


	public LastMsg_SqlHelper(Context context, String userID, SQLiteDatabase dataBase) {
		this._dataBase = dataBase;
		// create table if not exists
		createTableIfNotExists(this._dataBase, TABLE_NAME, COLUMN.values());
		this._userID = userID;
	}


	/**
	 * The person data (names, type, source) of a new row is taken from the contact list.
	 */
	public void setContactListDBHelper(ContactList_SqlHelper contactListDBHelper) {
		this._contactListDBHelper = contactListDBHelper;
	}


	/**
	 * Makes msg the last message of its conversation; a received unread message (status 4) adds
	 * one to the unread count.
	 */
	public boolean insertLastMessageIntoDB(MessageObj msg) {
		synchronized (this) {
			String personToContactID = msg.getReceiverID().equals(_userID) ? msg.getSenderID() : msg.getReceiverID();
			int unreadNum = 0;
			LastMsgObj lastMsgObj = getLastMsg(personToContactID);
			if (lastMsgObj != null)
				unreadNum = lastMsgObj.getNoOfUnreadMsg();
			if (msg.getStatus() == MessageObj.STATUS_RECEIVED_NOT_READ)
				unreadNum++;
			return updateLastMsg(msg, unreadNum, personToContactID);
		}
	}


	/**
	 * Makes msg the last message of the conversation with personToContactID and sets its unread
	 * count; the row is created if missing. A msg without time keeps the row's date.
	 */
	public boolean updateLastMsg(MessageObj msg, int unreadNum, String personToContactID) {
		synchronized (this) {
			try {
				ContentValues values = new ContentValues();
				values.put(COLUMN.DESCRIPTION.getValue(), msg.getContent());
				if (msg.getSendOrRevTime() != null)
					values.put(COLUMN.DATE.getValue(), formatDate(msg.getSendOrRevTime()));
				values.put(COLUMN.NO_OF_UNREAD_MSG.getValue(), unreadNum + "");
				values.put(COLUMN.MSG_STATUS.getValue(), msg.getStatus() + "");
				values.put(COLUMN.MSG_ID.getValue(), msg.getMsgID());
				values.put(COLUMN.IS_IMAGE.getValue(), msg.getIsImage() + "");
				values.put(COLUMN.MSG_TYPE.getValue(), msg.getType() + "");
				if (update(values, personToContactID) > 0)
					return true;
				// new row
				if (msg.getSendOrRevTime() == null)
					values.put(COLUMN.DATE.getValue(), formatDate(new Date()));
				values.put(COLUMN.DRAFT_MSG.getValue(), "");
				return insert(values, personToContactID) >= 0;
			} catch (Exception e) {
				Log.d("Error", "LastMsg_SqlHelper - updateLastMsg");
			}
		}
		return false;
	}


	/**
	 * Stores the draft; a first draft of a conversation creates its row, dated now. An existing
	 * row keeps its date.
	 */
	public boolean updateDraftMsg(String personToContactID, String draftMsg) {
		synchronized (this) {
			try {
				ContentValues values = new ContentValues();
				values.put(COLUMN.DRAFT_MSG.getValue(), draftMsg);
				if (update(values, personToContactID) > 0 || draftMsg.equals(""))
					return true;
				values.put(COLUMN.DATE.getValue(), formatDate(new Date()));
				values.put(COLUMN.DESCRIPTION.getValue(), "");
				values.put(COLUMN.NO_OF_UNREAD_MSG.getValue(), "0");
				values.put(COLUMN.MSG_STATUS.getValue(), "0");
				values.put(COLUMN.MSG_ID.getValue(), "");
				values.put(COLUMN.IS_IMAGE.getValue(), "false");
				values.put(COLUMN.MSG_TYPE.getValue(), "0");
				return insert(values, personToContactID) >= 0;
			} catch (Exception e) {
				Log.d("Error", "LastMsg_SqlHelper - updateDraftMsg");
			}
		}
		return false;
	}


	public boolean updateAllLastMsgWithStatusSendingToNotSent() {
		synchronized (this) {
			try {
				ContentValues values = new ContentValues();
				values.put(COLUMN.MSG_STATUS.getValue(), "0");
				_dataBase.update(TABLE_NAME, values, COLUMN.MSG_STATUS.getValue() + "=?", new String[] { "1" });
			} catch (Exception e) {
				Log.d("Error", "LastMsg_SqlHelper - updateAllLastMsgWithStatusSendingToNotSent");
				return false;
			}
		}
		return true;
	}


	public boolean updateLastMsgUnreadMsgCount(String personToContactID, int unreadMsgCount) {
		synchronized (this) {
			try {
				ContentValues values = new ContentValues();
				values.put(COLUMN.NO_OF_UNREAD_MSG.getValue(), unreadMsgCount + "");
				update(values, personToContactID);
			} catch (Exception e) {
				Log.d("Error", "LastMsg_SqlHelper - updateLastMsgUnreadMsgCount");
				return false;
			}
		}
		return true;
	}


	/**
	 * Sets the unread count of every row to 0.
	 */
	public boolean updateLastMsgUnreadMsgCountToZero() {
		synchronized (this) {
			try {
				ContentValues values = new ContentValues();
				values.put(COLUMN.NO_OF_UNREAD_MSG.getValue(), "0");
				_dataBase.update(TABLE_NAME, values, null, null);
			} catch (Exception e) {
				Log.d("Error", "LastMsg_SqlHelper - updateLastMsgUnreadMsgCountToZero");
				return false;
			}
		}
		return true;
	}


	public boolean deleteLastMsgByPersonID(String personToContactID) {
		synchronized (this) {
			try {
				_dataBase.delete(TABLE_NAME, COLUMN.USER_ID.getValue() + "=?", new String[] { personToContactID });
			} catch (Exception e) {
				Log.d("Error", "LastMsg_SqlHelper - deleteLastMsgByPersonID");
				return false;
			}
		}
		return true;
	}


	/**
	 * Every row, newest first; rows that can't be read are skipped. Never null.
	 */
	public ArrayList<LastMsgObj> getArrayListForAllLastMsg() {
		return getLastMsgArray(null, null);
	}


	/**
	 * Copies the person data into the row of person.getUserID(), if there is one.
	 */
	public boolean updateLastMsgPersonData(PersonObj person) {
		synchronized (this) {
			try {
				ContentValues values = new ContentValues();
				putPersonData(values, person, person.getUserID());
				update(values, person.getUserID());
			} catch (Exception e) {
				Log.d("Error", "LastMsg_SqlHelper - updateLastMsgPersonData");
				return false;
			}
		}
		return true;
	}


	private LastMsgObj getLastMsg(String personToContactID) {
		ArrayList<LastMsgObj> lastMsgArray = getLastMsgArray(COLUMN.USER_ID.getValue() + "=?", new String[] { personToContactID });
		return lastMsgArray.isEmpty() ? null : lastMsgArray.get(0);
	}


	private ArrayList<LastMsgObj> getLastMsgArray(String where, String[] whereArgs) {
		ArrayList<LastMsgObj> lastMsgArray = new ArrayList<LastMsgObj>();
		try {
			Cursor mCursor = _dataBase.query(TABLE_NAME, null, where, whereArgs, null, null, COLUMN.DATE.getValue() + " DESC, " + COLUMN.ID.getValue() + " DESC");
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				LastMsgObj lastMsgObj = createLastMsgObj(mCursor);
				if (lastMsgObj != null)
					lastMsgArray.add(lastMsgObj);
				mCursor.moveToNext();
			}
			mCursor.close();
		} catch (Exception e) {
			Log.d("Error", "LastMsg_SqlHelper - getLastMsgArray");
		}
		return lastMsgArray;
	}


	private int update(ContentValues values, String personToContactID) {
		return _dataBase.update(TABLE_NAME, values, COLUMN.USER_ID.getValue() + "=?", new String[] { personToContactID });
	}


	/**
	 * Inserts a row with the given values plus the person data from the contact list.
	 */
	private long insert(ContentValues values, String personToContactID) {
		values.put(COLUMN.USER_ID.getValue(), personToContactID);
		putPersonData(values, findContactPerson(personToContactID), personToContactID);
		return _dataBase.insertOrThrow(TABLE_NAME, null, values);
	}


	/**
	 * An unknown person (null) counts as a group if the id is a UUID, with empty names.
	 */
	private void putPersonData(ContentValues values, PersonObj person, String personToContactID) {
		if (person == null) {
			boolean isGroup = false;
			try {
				UUID.fromString(personToContactID);
				isGroup = true;
			} catch (Exception e) {
			}
			values.put(COLUMN.PERSON_TYPE.getValue(), isGroup ? "1" : "0");
			return;
		}
		values.put(COLUMN.PERSON_TYPE.getValue(), (person.getType() == PersonObj.TYPE_GROUP) ? "1" : "0");
		values.put(COLUMN.CHIN_NAME.getValue(), person.getChinName());
		values.put(COLUMN.NAME.getValue(), person.getName());
		values.put(COLUMN.LAST_NAME.getValue(), person.getLastName());
		values.put(COLUMN.PERSON_SOURCE.getValue(), person.getSource() + "");
		values.put(COLUMN.IS_CORP_GROUP.getValue(), person.getIsCorpGroup() + "");
		values.put(COLUMN.ALLOW_WRITE.getValue(), person.getIsUserAllowWrite() + "");
		values.put(COLUMN.ALLOW_COPY.getValue(), person.getIsUserAllowCopy() + "");
	}


	private PersonObj findContactPerson(String personToContactID) {
		try {
			if (_contactListDBHelper != null) {
				for (PersonObj person : _contactListDBHelper.getArrayListForAllContact()) {
					if (person.getUserID().equals(personToContactID))
						return person;
				}
			}
		} catch (Exception e) {
			Log.d("Error", "LastMsg_SqlHelper - findContactPerson");
		}
		return null;
	}


	private LastMsgObj createLastMsgObj(Cursor cursor) {
		LastMsgObj lastMsgObj = null;
		try {
			lastMsgObj = new LastMsgObj();
			lastMsgObj.setUserID(getString(cursor, COLUMN.USER_ID));
			lastMsgObj.setPersonType(cursor.getInt(cursor.getColumnIndex(COLUMN.PERSON_TYPE.getValue())));
			lastMsgObj.setPersonChinName(getString(cursor, COLUMN.CHIN_NAME));
			lastMsgObj.setPersonName(getString(cursor, COLUMN.NAME));
			lastMsgObj.setPersonLastName(getString(cursor, COLUMN.LAST_NAME));
			lastMsgObj.setDescription(getString(cursor, COLUMN.DESCRIPTION));
			// A date that SAVE_FORMAT cannot parse throws, and the row is skipped.
			lastMsgObj.setDate(parseDate(getString(cursor, COLUMN.DATE)));
			lastMsgObj.setNoOfUnreadMsg(cursor.getInt(cursor.getColumnIndex(COLUMN.NO_OF_UNREAD_MSG.getValue())));
			lastMsgObj.setIsUserAllowWrite(Boolean.parseBoolean(getString(cursor, COLUMN.ALLOW_WRITE).trim()));
			lastMsgObj.setIsUserAllowCopy(Boolean.parseBoolean(getString(cursor, COLUMN.ALLOW_COPY).trim()));
			lastMsgObj.setIsCorpGroup(Boolean.parseBoolean(getString(cursor, COLUMN.IS_CORP_GROUP).trim()));
			lastMsgObj.setDraftMsg(getString(cursor, COLUMN.DRAFT_MSG));
			lastMsgObj.setMsgStatus(cursor.getShort(cursor.getColumnIndex(COLUMN.MSG_STATUS.getValue())));
			lastMsgObj.setMsgID(getString(cursor, COLUMN.MSG_ID));
			lastMsgObj.setIsImage(Boolean.parseBoolean(getString(cursor, COLUMN.IS_IMAGE).trim()));
			lastMsgObj.setMsgType(cursor.getShort(cursor.getColumnIndex(COLUMN.MSG_TYPE.getValue())));
			lastMsgObj.setPersonSource(cursor.getShort(cursor.getColumnIndex(COLUMN.PERSON_SOURCE.getValue())));
		} catch (Exception e) {
			Log.d("Error", "LastMsg_SqlHelper - createLastMsgObj");
			return null;
		}
		return lastMsgObj;
	}


	public enum COLUMN implements DataBaseSqlHelper.Column {
		ID("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
		// contact person id (person or group), one row each
		USER_ID("UserID", "VARCHAR"),
		// 0 user, 1 group
		PERSON_TYPE("PersonType", "INTEGER"),
		CHIN_NAME("ChinName", "VARCHAR"),
		NAME("Name", "VARCHAR"),
		LAST_NAME("LastName", "VARCHAR"),
		// content of the last message
		DESCRIPTION("Description", "VARCHAR"),
		// time of the last message (or of the first draft), RcEnum.SAVE_FORMAT
		DATE("Date", "VARCHAR"),
		NO_OF_UNREAD_MSG("NoOfUnreadMsg", "INTEGER"),
		ALLOW_WRITE("AllowWrite", "VARCHAR"),
		ALLOW_COPY("AllowCopy", "VARCHAR"),
		IS_CORP_GROUP("IsCorpGroup", "VARCHAR"),
		// draft with emoji as src tags
		DRAFT_MSG("DraftMsg", "VARCHAR"),
		// MessageObj.STATUS_* of the last message
		MSG_STATUS("MsgStatus", "INTEGER"),
		MSG_ID("MsgID", "VARCHAR"),
		IS_IMAGE("IsImage", "VARCHAR"),
		// 0 sent, 1 received
		MSG_TYPE("MsgType", "INTEGER"),
		// PersonObj source: 0 address book, 1 default contact, 2 custom add
		PERSON_SOURCE("PersonSource", "INTEGER");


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
