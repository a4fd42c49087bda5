/*
 * Keeps the signed-in user's contacts and groups in a SQLite table named ContactList, and mirrors
 * that table in an in-memory map keyed by user ID. The constructor builds the column projection,
 * creates the table when sqlite_master lacks it, and fills the map from a full sorted scan. After
 * that, reads come from the map, and a single lookup falls back to a query and caches the row.
 * Writers lock this object and change the row and the cached PersonObj together. Booleans are
 * stored as the strings true or false, and unknown IDs can be fetched through the connect helpers
 * and inserted.
 */
package com.pelnorex.rccRed.sql_helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchGroupDetail;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchIndividualDetail;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.PersonObj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class ContactList_SqlHelper {
    private static final String TABLE_NAME = "ContactList";
    private SQLiteDatabase _dataBase = null;
    private Cursor _tableCursor;

    /**
     * Column names in COLUMN declaration order, used as the projection for single-person queries,
     * so index 0 is "_id" and the last entry is "CustomSound".
     */
    public final String[] asColumnsToReturn;

    /**
     * The signed-in user's own ID, which the full load skips so the list never contains the user
     * themself.
     */
    private String _userID;
    private Context _context;
    private MainApplication _mainApplication;
    /**
     * Cache of PersonObj by user ID, shared by every read and write here. Writers update it in
     * step with the table, so callers holding a PersonObj from it see later field changes.
     */
    private HashMap<String, PersonObj> _hashMap;


    public ContactList_SqlHelper(Context context, SQLiteDatabase dataBase, String userID) {
        this._dataBase = dataBase;

        // The array is sized from the enum, so adding a COLUMN constant adds it to the projection
        // and to the created table with no other change here.
        asColumnsToReturn = new String[COLUMN.values().length];
        int pos = 0;
        for (COLUMN column : COLUMN.values()) {
            asColumnsToReturn[pos++] = column.getValue();
        }
        // create table if not exists
        if (!isTableExists(TABLE_NAME, this._dataBase)) {
            createNewTable();
        }
        this._userID = userID;
        this._hashMap = new HashMap<String, PersonObj>();
        this._context = context;
        // _userID and _hashMap are assigned before the load below, because that load filters on
        // _userID and fills _hashMap. Reversing the order would throw on a null map.
        this._tableCursor = getCursorForWholeTable();
        // Fills the cache now, so the first read from the UI is served from memory.
        getArrayListForAllContact();
    }


    private void createNewTable() {
        DataBaseSqlHelper.createTableIfNotExists(_dataBase, TABLE_NAME, COLUMN.values());
    }


    /**
     * Returns false for a null or closed database without querying. Otherwise it asks
     * sqlite_master for a table with this name, and the cursor is closed on both paths.
     */
    private boolean isTableExists(String tableName, SQLiteDatabase mDatabase) {
        boolean result = false;

        if (mDatabase == null || !mDatabase.isOpen()) {
            return result;
        }

        Cursor cursor = mDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });

        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            result = true;
        }
        else
            cursor.close();
        return result;
    }


    /**
     * Returns a new list on every call, so callers may sort or trim it without touching the cache.
     * An empty map is treated as not yet loaded. If the table holds only the user's own row, the
     * map stays empty and each call scans the table again.
     */
    public ArrayList<PersonObj> getArrayListForAllContact() {
        ArrayList<PersonObj> tmpArrayList = new ArrayList<PersonObj>();
        try {
            if (_hashMap.isEmpty()) {
                Cursor mCursor = getCursorForWholeTable();
                mCursor.moveToFirst();
                while (!mCursor.isAfterLast()) {
                    PersonObj personObj = createPersonObj(mCursor);
                    // Rows that fail to parse come back null and are skipped, as is the signed-in
                    // user's own row, so neither enters the cache.
                    if ((personObj != null) && !personObj.getUserID().equals(_userID)) {
                        tmpArrayList.add(personObj);
                        _hashMap.put(personObj.getUserID(),personObj);
                    }
                    mCursor.moveToNext();
                }
                mCursor.close();
                // This branch keeps the order of the SQL ORDER BY (type descending, then name
                // ascending) and does no further sorting.
                return tmpArrayList;
            } else {
                Collection<PersonObj> collection = _hashMap.values();
                Iterator<PersonObj> iterator = collection.iterator();
                while (iterator.hasNext()) {
                    PersonObj personObj = iterator.next();
                    tmpArrayList.add(personObj);
                }
                // HashMap iteration order is arbitrary, so cached values are re-sorted with the
                // PersonObj comparator to give callers a stable order.
                Comparator<PersonObj> byTypeAndName = new PersonObj.PersonObjComparator();
                Collections.sort(tmpArrayList, byTypeAndName);
                return tmpArrayList;
            }
        } catch (Exception e) {
            // On any failure the user sees a short toast and gets the rows collected so far,
            // possibly none.
            Toast.makeText(_context, "Error40", Toast.LENGTH_SHORT).show();
        }
        return tmpArrayList;
    }


    /**
     * Looks in the cache first. On a miss it queries by user ID, reads only the first matching row
     * and caches it. Returns null when no row matches or an exception is caught. Unlike the full
     * load, it does not exclude the signed-in user's ID.
     */
    private PersonObj getContactPerson(String contactPersonID) {
        try {
            PersonObj obj = _hashMap.get(contactPersonID);
            if (obj != null)
                return obj;

            else {
                Cursor mCursor = getCursorForPersonContact(contactPersonID);
                mCursor.moveToFirst();
                if (!mCursor.isAfterLast()) {
                    obj = createPersonObj(mCursor);
                    mCursor.close();
                    // Caching here means the next lookup of this ID, including the one inside
                    // insertPersonIntoDB, skips the query.
                    _hashMap.put(contactPersonID, obj);
                    return obj;
                }
                mCursor.close();
            }
        } catch (Exception e) {
            Toast.makeText(_context, "Error47", Toast.LENGTH_SHORT).show();
        }
        return null;
    }


    /**
     * Inserts a person the cache and table don't know, and otherwise hands off to
     * updateContactPerson. Returns true on a successful insert or update.
     */
    public Boolean insertContactPersonIntoDB(PersonObj personObj) {
        synchronized (this) {
            PersonObj tPersonObj = getContactPerson(personObj.getUserID());
            Boolean b;
            if (tPersonObj == null) {
                Long result = insertPersonIntoDB(personObj);
                // insertPersonIntoDB returns the new row ID, or -1 when the insert throws, so any
                // value of 0 or more counts as success.
                if (result >= 0)
                    b = true;
                else
                    b = false;
            } else {
                b = updateContactPerson(personObj);
            }
            return b;
        }
    }


    public boolean updateContactPerson(PersonObj personObj) {
        // This method locks this, as the other writers do, so it is mutually exclusive with them.
        synchronized (this) {
            // The lookup runs before the empty-ID check below. For an empty ID it may query the
            // table, but the method still returns false.
            PersonObj oldPersonObj = getContactPerson(personObj.getUserID());
            String contactPersonID = personObj.getUserID();
            if (contactPersonID.equals("")) {
                return false;
            }
            if (oldPersonObj == null) {
                // insert
                insertPersonIntoDB(personObj);
                return true;
            } else {
                // update
                if (!isPersonNeedToUpdate(oldPersonObj, personObj)) {
                    // When isPersonNeedToUpdate finds no difference, nothing is written and
                    // LAST_MODIFIED keeps its old value.
                    return true;
                }
                int result;
                // Each column put is paired with the matching setter on the cached object, so the
                // map matches the row after a successful update. The vibrate and sound columns are
                // not part of this set, so they keep their stored values.
                ContentValues updateValues = new ContentValues();

                // LAST_MODIFIED and the cached date both take the current time, not any date
                // carried by personObj.
                updateValues.put(COLUMN.LAST_MODIFIED.getValue(), DataBaseSqlHelper.formatDate(new Date()));
                oldPersonObj.setDate(new Date());

                updateValues.put(COLUMN.CONTACT_CHIN_NAME.getValue(), personObj.getChinName());
                oldPersonObj.setChinName(personObj.getChinName());

                updateValues.put(COLUMN.CONTACT_DESCRIPTION.getValue(), personObj.getDescription());
                oldPersonObj.setDescription(personObj.getDescription());

                updateValues.put(COLUMN.CONTACT_LAST_NAME.getValue(), personObj.getLastName());
                oldPersonObj.setLastName(personObj.getLastName());

                updateValues.put(COLUMN.CONTACT_TYPE.getValue(), personObj.getType() + "");
                oldPersonObj.setType(personObj.getType());

                updateValues.put(COLUMN.CONTACT_NAME.getValue(), personObj.getName());
                oldPersonObj.setName(personObj.getName());

                updateValues.put(COLUMN.CONTACT_ID.getValue(), personObj.getContactID());
                oldPersonObj.setContactID(personObj.getContactID());

                updateValues.put(COLUMN.CONTACT_SOURCE.getValue(), personObj.getSource() + "");
                oldPersonObj.setSource(personObj.getSource());

                updateValues.put(COLUMN.CONTACT_IS_REGISTERED.getValue(), personObj.getIsRegistered() + "");
                oldPersonObj.setIsRegistered(personObj.getIsRegistered());

                updateValues.put(COLUMN.CONTACT_ALLOW_READ.getValue(), personObj.getIsUserAllowRead() + "");
                oldPersonObj.setIsUserAllowRead(personObj.getIsUserAllowRead());

                updateValues.put(COLUMN.CONTACT_ALLOW_WRITE.getValue(), personObj.getIsUserAllowWrite() + "");
                oldPersonObj.setIsUserAllowWrite(personObj.getIsUserAllowWrite());

                updateValues.put(COLUMN.CONTACT_ALLOW_COPY.getValue(), personObj.getIsUserAllowCopy() + "");
                oldPersonObj.setIsUserAllowCopy(personObj.getIsUserAllowCopy());

                // Notification
                updateValues.put(COLUMN.CUSTOM_ISNOTIFICATIONON.getValue(), personObj.getIsNotificationOn() + "");
                oldPersonObj.setIsNotificationOn(personObj.getIsNotificationOn());

                updateValues.put(COLUMN.CONTACT_IS_CORP_GROUP.getValue(), personObj.getIsCorpGroup() + "");
                oldPersonObj.setIsCorpGroup(personObj.getIsCorpGroup());

                try {
                    String[] whereArgs = { contactPersonID };
                    String where = COLUMN.CONTACT_USER_ID.getValue() + "=?";
                    // The row is matched on the user-ID column, so the result is the number of
                    // rows changed. It is 0 when the row has gone from the table even though the
                    // cache still holds it.
                    result = update(updateValues, where, whereArgs);
                } catch (Exception e) {
                    Log.d("Error", "ContactList_SqlHelper - UpdateContactPerson: " + e.getMessage());
                    return false;
                }
                // Zero rows changed falls through to the false return below.
                if (result > 0) {
                    return true;
                }

            }
            return false;
        }
    }


    /**
     * Marks a known contact as not registered in both the table and the cache. Returns false for
     * an empty or unknown ID, or when the update throws. Otherwise it returns true, whatever the
     * row count.
     */
    public boolean updatePersonToUnreg(String contactPersonID) {
        synchronized (this) {
            PersonObj oldPersonObj = getContactPerson(contactPersonID);
            if (contactPersonID.equals("") || oldPersonObj == null) {
                return false;
            }
            else {
                // update
                int result;
                ContentValues updateValues = new ContentValues();
                // Stored as the string "false" to match the encoding of the other boolean columns,
                // which Boolean.parseBoolean reads back.
                updateValues.put(COLUMN.CONTACT_IS_REGISTERED.getValue(), "false");
                oldPersonObj.setIsRegistered(false);

                try {
                    String[] whereArgs = { contactPersonID };
                    String where = COLUMN.CONTACT_USER_ID.getValue() + "=?";
                    result = update(updateValues, where, whereArgs);
                } catch (Exception e) {
                    Log.d("Error", "ContactList_SqlHelper - updatePersonToUnreg " + e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Sets only the notification flag for the row with this user ID. Nothing here checks that the
     * ID belongs to a group. An empty or unknown ID does nothing, and a failed update is only
     * logged, so callers get no signal.
     */
    public void updateGroupIsNotificationOn(String groupID, boolean isNotificationOn) {
        synchronized (this) {
            PersonObj oldPersonObj = getContactPerson(groupID);
            if (!groupID.equals("") && (oldPersonObj != null)) {
                // update
                int result;
                ContentValues updateValues = new ContentValues();
                updateValues.put(COLUMN.CUSTOM_ISNOTIFICATIONON.getValue(), isNotificationOn + "");
                oldPersonObj.setIsNotificationOn(isNotificationOn);

                try {
                    String[] whereArgs = { groupID };
                    String where = COLUMN.CONTACT_USER_ID.getValue() + "=?";
                    result = update(updateValues, where, whereArgs);
                } catch (Exception e) {
                    Log.d("Error", "ContactList_SqlHelper - updateGroupIsNotificationOn " + e.getMessage());
                }
            }
        }
    }


    /**
     * Writes both custom flags together for a known ID and updates the cached object to match. An
     * empty or unknown ID is ignored, and update errors are only logged.
     */
    public void updatePersonCustomVibrateSound(String contactPersonID, boolean isVibrate, boolean isSound) {
        synchronized (this) {
            PersonObj oldPersonObj = getContactPerson(contactPersonID);
            if (!contactPersonID.equals("") && (oldPersonObj != null)) {
                // update
                int result;
                ContentValues updateValues = new ContentValues();
                updateValues.put(COLUMN.CUSTOM_VIBRATE.getValue(), isVibrate + "");
                updateValues.put(COLUMN.CUSTOM_SOUND.getValue(), isSound + "");
                oldPersonObj.setCustomVibrate(isVibrate);
                oldPersonObj.setCustomSound(isSound);

                try {
                    String[] whereArgs = { contactPersonID };
                    String where = COLUMN.CONTACT_USER_ID.getValue() + "=?";
                    result = update(updateValues, where, whereArgs);
                } catch (Exception e) {
                    Log.d("Error", "ContactList_SqlHelper - updatePerson Custom Vibrate Sound  " + e.getMessage());
                }
            }
        }
    }


    /**
     * Removes the person from the cache and then from the table. Returns true unless an exception
     * is thrown, including when no row matched the ID.
     */
    public boolean deleteContactPerson(String contactPersonID) {
        try {
            synchronized (this) {
                String[] whereArgs = { contactPersonID };
                String where = COLUMN.CONTACT_USER_ID.getValue() + "=?";
                delete(where, whereArgs, contactPersonID);
                Log.d("ContactList_SqlHelper", "ContactList_SqlHelper - deleteContact" + contactPersonID);
            }
        } catch (Exception e) {
            Log.d("Error", "ContactList_SqlHelper - deleteContact");
            return false;
        }
        return true;
    }


    /**
     * Fetches details for an ID not held locally and inserts them. Any string that UUID.fromString
     * accepts, such as "123e4567-e89b-12d3-a456-426614174000", is looked up as a group; one it
     * rejects, such as "12345", is looked up as an individual.
     */
    public boolean searchUnknownPersonWithID(String contactPersonID) {
        // group IDs are UUIDs, individual IDs are not
        boolean isGroup = false;
        try {
            UUID.fromString(contactPersonID);
            isGroup = true;
        } catch (Exception e) {
        }
        try {
            // Source and registered are set before the lookup, so the inserted record carries
            // SOURCE_CUSTOM_ADD and registered true unless the lookup call changes them.
            PersonObj createPerson = new PersonObj();
            createPerson.setSource(PersonObj.SOURCE_CUSTOM_ADD);
            createPerson.setIsRegistered(true);

            // Tries up to RcEnum.NUM_TO_TRY_TO_CONNECT times. The first lookup that returns true
            // inserts the same createPerson object and returns true. If every attempt returns
            // false, the method returns false.
            for (int i = 0; i < RcEnum.NUM_TO_TRY_TO_CONNECT; ++i) {
                if (isGroup) {
                    if (ConnectHelper_SearchGroupDetail.getGroupContact(contactPersonID, createPerson, _userID)) {
                        insertPersonIntoDB(createPerson);
                        return true;
                    }
                } else {
                    if (ConnectHelper_SearchIndividualDetail.getEachContact(contactPersonID, _userID, createPerson)) {
                        insertPersonIntoDB(createPerson);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("Error", "ContactList_SqlHelper - searchUnknownPersonWithID");
            return false;
        }
        return false;
    }


    /**
     * A null projection returns every column, sorted by type descending and then name ascending.
     * Returns null if the query throws, and the caller must close the cursor it gets.
     */
    private Cursor getCursorForWholeTable() {
        Cursor mCursor = null;
        synchronized (this) {
            try {
                mCursor = _dataBase.query(TABLE_NAME, null, null, null, null, null, COLUMN.CONTACT_TYPE.getValue() + " DESC, " + COLUMN.CONTACT_NAME.getValue() + " ASC");
            } catch (Exception e) {
                Log.d("Error", "ContactList_SqlHelper - getCursorForWholeTable");
            }
        }
        return mCursor;
    }

    /**
     * Selects the rows whose user-ID column equals the argument, through a bound parameter.
     * Returns null after showing a toast if the query throws, and the caller closes the cursor.
     */
    private Cursor getCursorForPersonContact(String contactPersonID) {
        Cursor cursor = null;
        try {
            String[] whereArgs = { contactPersonID };
            cursor = _dataBase.query(TABLE_NAME, asColumnsToReturn, COLUMN.CONTACT_USER_ID.getValue() + "=?", whereArgs, null, null, null);
        } catch (Exception e) {
            Toast.makeText(_context, "Error48", Toast.LENGTH_SHORT).show();
        }
        return cursor;
    }


    /**
     * Writes a full row for personObj and caches it. Returns the new row ID, or -1 on failure.
     */
    private long insertPersonIntoDB(PersonObj personObj) {
        long result = -1;
        synchronized (this) {
            // An ID already known is deleted first, so inserting it replaces the row rather than
            // adding a second row with the same user ID.
            if (getContactPerson(personObj.getUserID()) != null)
                deleteContactPerson(personObj.getUserID());
            try {
                ContentValues insertValues = new ContentValues();
                // A missing date is set to now on the caller's object, so the object and the
                // stored LAST_MODIFIED agree.
                if (personObj.getDate() == null)
                    personObj.setDate(new Date());
                insertValues.put(COLUMN.LAST_MODIFIED.getValue(), DataBaseSqlHelper.formatDate(personObj.getDate()));
                insertValues.put(COLUMN.CONTACT_CHIN_NAME.getValue(), personObj.getChinName());
                insertValues.put(COLUMN.CONTACT_DESCRIPTION.getValue(), personObj.getDescription());
                insertValues.put(COLUMN.CONTACT_LAST_NAME.getValue(), personObj.getLastName());
                insertValues.put(COLUMN.CONTACT_TYPE.getValue(), personObj.getType() + "");
                insertValues.put(COLUMN.CONTACT_NAME.getValue(), personObj.getName());
                insertValues.put(COLUMN.CONTACT_ID.getValue(), personObj.getContactID());
                insertValues.put(COLUMN.CONTACT_SOURCE.getValue(), personObj.getSource() + "");
                insertValues.put(COLUMN.CONTACT_IS_REGISTERED.getValue(), personObj.getIsRegistered() + "");
                insertValues.put(COLUMN.CONTACT_USER_ID.getValue(), personObj.getUserID()+"");
                insertValues.put(COLUMN.CONTACT_ALLOW_READ.getValue(), personObj.getIsUserAllowRead() + "");
                insertValues.put(COLUMN.CONTACT_ALLOW_WRITE.getValue(), personObj.getIsUserAllowWrite() + "");
                insertValues.put(COLUMN.CONTACT_ALLOW_COPY.getValue(), personObj.getIsUserAllowCopy() + "");
                insertValues.put(COLUMN.CONTACT_IS_CORP_GROUP.getValue(), personObj.getIsCorpGroup() + "");
                // customise
                try {
                    // If reading the notification flag throws, the column is stored as "false".
                    boolean isNotificationOn = personObj.getIsNotificationOn();
                    insertValues.put(COLUMN.CUSTOM_ISNOTIFICATIONON.getValue(), isNotificationOn + "");
                } catch (Exception e) {
                    insertValues.put(COLUMN.CUSTOM_ISNOTIFICATIONON.getValue(),"false");
                }
                insertValues.put(COLUMN.CUSTOM_VIBRATE.getValue(), personObj.getCustomVibrate()+"");
                insertValues.put(COLUMN.CUSTOM_SOUND.getValue(), personObj.getCustomSound()+"");
                // The object is cached before the insert runs, so it stays in the map even when
                // insertOrThrow fails.
                _hashMap.put(personObj.getUserID(), personObj);
                // insertOrThrow throws instead of returning -1 on a constraint or SQL error. The
                // catch below turns that into -1.
                result = _dataBase.insertOrThrow(TABLE_NAME, null, insertValues);
            } catch (Exception e) {
                Log.d("Error", "ContactList_SqlHelper - insertPersonIntoDB");
                result = -1;
            }
        }
        return result;
    }


    /**
     * The row count comes from SQLiteDatabase.update. Callers supply the where clause, and only
     * they update the cache.
     */
    private int update(ContentValues updateValues, String where, String[] whereArgs) {
        return _dataBase.update(TABLE_NAME, updateValues, where, whereArgs);
    }


    /**
     * Evicts the cache entry before deleting, so the person leaves the map even if the delete then
     * throws.
     */
    private int delete(String where, String[] whereArgs, String contactPersonID) {
        _hashMap.remove(contactPersonID);
        return _dataBase.delete(TABLE_NAME, where, whereArgs);
    }


    /**
     * Builds a PersonObj from the cursor's current row. Type and source are read with getShort;
     * they are written as decimal text into INTEGER columns, which SQLite stores as numbers. Any
     * read error returns null, and callers skip or treat that as not found.
     */
    private PersonObj createPersonObj(Cursor cursor) {
        PersonObj person = null;
        try {
            synchronized (cursor) {
                person = new PersonObj();

                person.setChinName(cursor.getString(cursor.getColumnIndex(COLUMN.CONTACT_CHIN_NAME.getValue())));
                person.setContactID(cursor.getString(cursor.getColumnIndex(COLUMN.CONTACT_ID.getValue())));
                person.setLastName(cursor.getString(cursor.getColumnIndex(COLUMN.CONTACT_LAST_NAME.getValue())));
                person.setDate(DataBaseSqlHelper.parseDate(cursor.getString(cursor.getColumnIndex(COLUMN.LAST_MODIFIED.getValue()))));
                person.setName(cursor.getString(cursor.getColumnIndex(COLUMN.CONTACT_NAME.getValue())));
                person.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN.CONTACT_DESCRIPTION.getValue())));
                person.setType(cursor.getShort(cursor.getColumnIndex(COLUMN.CONTACT_TYPE.getValue())));
                person.setSource(cursor.getShort(cursor.getColumnIndex(COLUMN.CONTACT_SOURCE.getValue())));
                person.setUserID(cursor.getString(cursor.getColumnIndex(COLUMN.CONTACT_USER_ID.getValue())));

                // A null value in any of these permission columns makes trim throw, and the whole
                // row then parses to null.
                String isReadAllowed = cursor.getString(cursor.getColumnIndex(COLUMN.CONTACT_ALLOW_READ.getValue())).trim();
                String isWriteAllowed = cursor.getString(cursor.getColumnIndex(COLUMN.CONTACT_ALLOW_WRITE.getValue())).trim();
                String isCopyAllowed = cursor.getString(cursor.getColumnIndex(COLUMN.CONTACT_ALLOW_COPY.getValue())).trim();
                // customise
                try {
                    // If reading this column throws, for example on a null value, notifications
                    // default to on. The write path defaults them to off instead.
                    String isNotificationOn = cursor.getString(cursor.getColumnIndex(COLUMN.CUSTOM_ISNOTIFICATIONON.getValue())).trim();
                    person.setIsNotificationOn(Boolean.parseBoolean(isNotificationOn));
                } catch (Exception e1) {
                    person.setIsNotificationOn(true);
                }
                // Boolean.parseBoolean is true only for "true" in any letter case, so "1", "yes"
                // or an empty string all read as false.
                person.setIsUserAllowRead(Boolean.parseBoolean(isReadAllowed));
                person.setIsUserAllowWrite(Boolean.parseBoolean(isWriteAllowed));
                person.setIsUserAllowCopy(Boolean.parseBoolean(isCopyAllowed));

                String isCustomVibrate = cursor.getString(cursor.getColumnIndex(COLUMN.CUSTOM_VIBRATE.getValue())).trim();
                String isCustomSound = cursor.getString(cursor.getColumnIndex(COLUMN.CUSTOM_SOUND.getValue())).trim();
                person.setCustomVibrate(Boolean.parseBoolean(isCustomVibrate));
                person.setCustomSound(Boolean.parseBoolean(isCustomSound));


                String isRegistered = cursor.getString(cursor.getColumnIndex(COLUMN.CONTACT_IS_REGISTERED.getValue())).trim();
                person.setIsRegistered(Boolean.parseBoolean(isRegistered));
                // Starts as "false" so that a failed read leaves the corporate-group flag off
                // rather than dropping the row.
                String isCorpGroup = "false";
                try {
                    isCorpGroup = cursor.getString(cursor.getColumnIndex(COLUMN.CONTACT_IS_CORP_GROUP.getValue())).trim();
                } catch (Exception e1) {
                }
                person.setIsCorpGroup(Boolean.parseBoolean(isCorpGroup));
            }
        } catch (Exception e) {
            Log.d("Error", "ContactList_SqlHelper - createNewPerson");
            Log.d("Error", e.getMessage());
            return null;
        }
        return person;
    }


    private boolean checkIsPersonInContactList(String userID) {
        try {
            String[] whereArgs = { userID };
            Cursor personCursor;
            personCursor = _dataBase.query(TABLE_NAME, asColumnsToReturn, COLUMN.CONTACT_USER_ID.getValue() + "=?", whereArgs, null, null, null);
            personCursor.getCount();
            personCursor.close();
        } catch (Exception e) {
            Log.d("Error", "ContactList_SqlHelper - checkIsPersonInContactList");
        }
        return false;
    }


    /**
     * Returns true when any stored field differs. Contact ID is compared with TextUtils.equals,
     * which treats two nulls as equal. Date, vibrate and sound are not compared, so a change to
     * only those gives false and updateContactPerson skips the write.
     */
    private boolean isPersonNeedToUpdate(PersonObj oldPerson, PersonObj personObj) {
        if (!oldPerson.getChinName().equals(personObj.getChinName()) ||
                !oldPerson.getDescription().equals(personObj.getDescription()) ||
                !oldPerson.getLastName().equals(personObj.getLastName()) ||
                oldPerson.getType() != personObj.getType() ||
                !oldPerson.getName().equals(personObj.getName()))
            return true;

        if (oldPerson.getIsRegistered() != personObj.getIsRegistered() ||
                oldPerson.getIsUserAllowRead() != personObj.getIsUserAllowRead() ||
                oldPerson.getIsUserAllowWrite() != personObj.getIsUserAllowWrite() ||
                oldPerson.getIsUserAllowCopy() != personObj.getIsUserAllowCopy() ||
                !TextUtils.equals(oldPerson.getContactID(), personObj.getContactID()) ||
                oldPerson.getSource() != personObj.getSource())

            return true;
        // customise
        if (oldPerson.getIsNotificationOn() != personObj.getIsNotificationOn())
            return true;
        if (
                oldPerson.getIsCorpGroup() != personObj.getIsCorpGroup())
            return true;
        else
            return false;
    }
    /**
     * Each constant pairs a column name with its SQL type, and
     * DataBaseSqlHelper.createTableIfNotExists builds the table from them. Declaration order sets
     * the projection order in asColumnsToReturn.
     */
    public enum COLUMN implements DataBaseSqlHelper.Column {
        /**
         * The autoincrement row key. Lookups, updates and deletes here match on the user-ID column
         * instead, so the user ID is the logical key.
         */
        ID("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
        LAST_MODIFIED("LastModified", "VARCHAR"),
        // name (Chinese)
        CONTACT_CHIN_NAME("ContactChinName","VARCHAR"),
        // description
        CONTACT_DESCRIPTION("ContactPosition", "VARCHAR"),
        // last name (English)
        CONTACT_LAST_NAME("ContactLastName", "VARCHAR"),
        // type
        CONTACT_TYPE("ContactType", "INTEGER"),
        // name (English + Chinese)
        CONTACT_NAME("ContactName", "VARCHAR"),
        // contact id
        CONTACT_ID("ContactID", "VARCHAR"),
        // is registered
        CONTACT_IS_REGISTERED("IsRegistered", "VARCHAR"),
        // user id
        CONTACT_USER_ID("UseName", "VARCHAR"),
        // source
        CONTACT_SOURCE("Source", "INTEGER"),
        // is allow to read
        CONTACT_ALLOW_READ("AllowRead", "VARCHAR"),
        // is allow to write
        CONTACT_ALLOW_WRITE("AllowWrite", "VARCHAR"),
        // is allow to copy
        CONTACT_ALLOW_COPY("AllowCopy", "VARCHAR"),

        /**
         * Read inside its own try in createPersonObj, so a row whose value can't be read still
         * loads as not a corporate group.
         */
        CONTACT_IS_CORP_GROUP("IsCorpGroup", "VARCHAR"),
        CONTACT_PERSON_STATUS("ContactPersonStatus", "INTEGER"),

        // person customiser
        CUSTOM_ISNOTIFICATIONON("IsNotificationOn","VARCHAR"),

        CUSTOM_VIBRATE("CustomVibrate", "VARCHAR"),
        CUSTOM_SOUND("CustomSound",     "VARCHAR");





        /**
         * _value is the column name used in SQL and ContentValues. _type is the SQL type text
         * given when the table is created.
         */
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
