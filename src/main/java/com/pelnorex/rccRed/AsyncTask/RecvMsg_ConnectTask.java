/*
 * Fetches a batch of messages for a user, device and group from the server in the background,
 * then, on the UI thread, saves the new ones and tells the rest of the app. doInBackground calls
 * receiveMsg with the last stored retrieval time. For each message it resolves the other party
 * into a contact, looking unknown ones up on the server, tags images and emoji, and drops messages
 * the application has already seen. New messages are inserted into the conversation database and
 * their senders are collected. onPostExecute then saves the retrieval time and broadcasts
 * MESSAGE_RECEIVED, or, when nothing is left, only calls reportReceivedMsgIDs(null).
 */
package com.pelnorex.rccRed.AsyncTask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchGroupDetail;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchIndividualShortDetail;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SendOrRecieveMsg;
import com.pelnorex.rccRed.emoji.EmojiSet;
import com.pelnorex.rccRed.emoji.EmojiUtils;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MessageObj;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.PersonObj;
import com.pelnorex.rccRed.sql_helper.Conversation_SqlHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class RecvMsg_ConnectTask extends AsyncTask<String, String, String> {
    // where the http request are called

    private String _deviceUUID;
    private String _userID;
    /**
     * Set only when at least one message passes the seen-before check in doInBackground.
     */
    private boolean _haveNewMessage = false;
    private Context _context;
    /**
     * Boxed, and null until receiveMsg has returned.
     */
    private Boolean _isResultOK;
    private Boolean _isNewContactAdded = false;
    private String _groupID;
    /**
     * Send time of the last new message handled, in list order. It stays null when nothing new
     * arrived, and then the stored retrieval time is left alone.
     */
    private Date _lastRetrivalTime = null;

    /**
     * With a wait of 0 seconds and a single try, the fetch runs once and a failure sleeps for 0
     * ms. The contact lookup retries in searchUnknownPersonWithID also wait 0 ms.
     */
    private static final int SECOND_TO_WAIT = 0;
    private static final int NUM_TO_TRY_TO_SEND = 1;

    private MainApplication _mainApplication;
    private Conversation_SqlHelper _conversationSqlHelper;
    private ArrayList<MessageObj> _tmpArrayList;
    /**
     * Holds one sender ID per new message, so the same sender can appear more than once.
     */
    private ArrayList<String> _arrayOfSenderID;

    public RecvMsg_ConnectTask(Context context , MainApplication tMainApplication, String userID, String uuid, String groupID, Conversation_SqlHelper conversationSqlHelper, ArrayList<String> arrayOfSenderID) {
        Log.d("RecvMsg", "Receive batch message start");
        this._mainApplication = tMainApplication;
        this._context = context;
        this._userID = userID;
        this._deviceUUID = uuid;
        this._groupID = groupID;
        this._conversationSqlHelper = conversationSqlHelper;
        this._tmpArrayList = new ArrayList<MessageObj>();
        this._arrayOfSenderID = arrayOfSenderID;

        // A list passed in by the caller is the same object that is appended to, so the caller
        // sees the added sender IDs; a null list is replaced by a fresh one.
        if (this._arrayOfSenderID == null)
            this._arrayOfSenderID = new ArrayList<String>();
    }

    @Override
    protected String doInBackground(String... params) {
        int i ;
        for (i = 0; i < NUM_TO_TRY_TO_SEND; i++) {
            String lastRetrivalTime = getLastRetrivalTime();
            // receiveMsg fills _tmpArrayList and reports success. The time is read from
            // preferences on each try and is the literal "(null)" before any time has been stored.
            if ((this._isResultOK = ConnectHelper_SendOrRecieveMsg.receiveMsg(this._userID, this._deviceUUID, this._groupID, lastRetrivalTime, this._tmpArrayList)) == true)
                break;

            try {
                Thread.sleep(SECOND_TO_WAIT * 1000);
            } catch (InterruptedException e) { }
        }
        // Runs even if the fetch failed, over whatever receiveMsg left in the list.
        for (i=0; i<this._tmpArrayList.size(); i++) {
            String pplToContact;
            // The other party is the sender when this user received the message, otherwise the
            // receiver. For example, a message from X to this user gives X, and one from this user
            // to group G gives G.
            if (this._tmpArrayList.get(i).getReceiverID().equals(this._userID))
                pplToContact = this._tmpArrayList.get(i).getSenderID();
            else
                pplToContact = this._tmpArrayList.get(i).getReceiverID();

            PersonObj personToContact = _mainApplication.getContactByPersonID(pplToContact);
            // Unknown parties are fetched from the server and inserted as contacts. Only a
            // successful lookup sets the new-contact flag, and a failed lookup still lets the
            // message be stored.
            if (personToContact == null) {
                if (this.searchUnknownPersonWithID(pplToContact)) {
                    this._isNewContactAdded = true;
                }
            }

            MessageObj tNewMessageObj = this._tmpArrayList.get(i);
            String tContent = tNewMessageObj.getContent();

            // Both substrings must appear for the content to count as an image.
            if (tContent.contains("ImageStore/") && tContent.contains("http://media.host.example"))
                tNewMessageObj.setIsImage(true);

            if (EmojiUtils.hasTags(tContent)) {
                tNewMessageObj.setHasEmoji(true);
                // Old emoji forms are rewritten first. covertTags is then given the characters
                // first and the sources second, the reverse of the order SendMsg_ConnectTask uses
                // before sending.
                tNewMessageObj.setContent(EmojiUtils.covertTags(EmojiUtils.replaceOldEmojiWithImageSrc(tNewMessageObj.getContent()), EmojiSet.getEmojiCharacters(), EmojiSet.getEmojiScrs()));
            }
            else
                tNewMessageObj.setHasEmoji(false);

            // Duplicates are judged by message ID against the application's record of received
            // messages.
            if (!_mainApplication.checklastReceiveMsgIsReceivedBefore(tNewMessageObj.getMsgID())) {
                this._haveNewMessage = true;
                this._arrayOfSenderID.add(tNewMessageObj.getSenderID());
                // The message is inserted with -1 as the second argument, in the background,
                // before onPostExecute runs.
                this._conversationSqlHelper.insertMsgIntoDb(this._tmpArrayList.get(i), -1);
                // Overwritten for each new message, so it ends as the time of the last new message
                // in list order, which is not necessarily the latest time.
                this._lastRetrivalTime = this._tmpArrayList.get(i).getSendOrRevTime();
            }
            else {
                // Removing duplicates leaves only new messages in _tmpArrayList, which
                // onPostExecute relies on. For [A, B] with A already seen, A is removed, B shifts
                // to index 0, and i-- makes the next pass check index 0 again.
                this._tmpArrayList.remove(tNewMessageObj);
                // the next message has moved into this index
                i--;
            }
        }

        return null;
    }

    protected void onPostExecute(String result) {
        try {

            Intent intent = new Intent();
            intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, this._isResultOK);

            // Empty means the fetch failed or every message was a duplicate; in that case no
            // broadcast is sent.
            if (this._tmpArrayList.isEmpty()) {
                Log.d("RecvMsg", "Receive batch message end ");
                this._mainApplication.reportReceivedMsgIDs(null);
            }
            else {
                if (this._lastRetrivalTime != null) {
                    // Saved only here, after the database inserts, so the next run passes this
                    // time to receiveMsg.
                    storeLastRetrivalTime(this._lastRetrivalTime);
                }

                // After duplicate removal, a non-empty list holds only new messages, so this
                // branch is taken whenever the list is non-empty.
                if (this._haveNewMessage && this._arrayOfSenderID.size()>0) {
                    this._mainApplication.setLastReceiveMsgArray(this._groupID, this._tmpArrayList, this._arrayOfSenderID);
                    intent.putStringArrayListExtra(RcEnum.INTENT_EXTRA_ARRAY_OF_SENDER_NAME, this._arrayOfSenderID);
                }

                intent.putExtra(RcEnum.INTENT_EXTRA_IS_NEW_CONTACT_ADDED, this._isNewContactAdded);
                intent.setAction(MyBroadcastReceiver.BroadCastType.MESSAGE_RECEIVED.getAction());
                this._context.sendBroadcast(intent);
            }
        }
        catch (Exception e) {
            // to do, handle it
        }
    }

    /**
     * Returns the stored seconds value as text, or "(null)" when none has been stored.
     */
    private String getLastRetrivalTime() {
        SharedPreferences prefs = this._context.getSharedPreferences(RcEnum._prefFileName,  Context.MODE_PRIVATE);
        String lastRetrivalTime = prefs.getString("lastRetrivalTime", "(null)");
        return lastRetrivalTime;
    }

    private void storeLastRetrivalTime(Date lastRetrivalTime) {
        // The time is stored in whole seconds, so 12,345 ms becomes "12". commit writes
        // synchronously.
        Long lastRetrivalTimeLong = lastRetrivalTime.getTime() / 1000;
        String lastRetrivalTimeStr = Long.toString(lastRetrivalTimeLong);

        SharedPreferences pref = this._context.getSharedPreferences(RcEnum._prefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor preEdt = pref.edit();
        preEdt.putString("lastRetrivalTime", lastRetrivalTimeStr);
        preEdt.commit();
    }

    /**
     * Treats the ID as a group when it parses as a UUID and as an individual otherwise. It then
     * asks the matching server lookup up to RcEnum.NUM_TO_TRY_TO_CONNECT times, and the first
     * success inserts the filled PersonObj into the application's contacts and returns true.
     */
    private boolean searchUnknownPersonWithID(String contactPersonID) {
        boolean isGroup = false;
        try {
            // group IDs are UUIDs
            UUID.fromString(contactPersonID);
            // Any parse failure, including one caused by a null ID, leaves isGroup false.
            isGroup = true;
        } catch (Exception e) { }

        try {
            // The contact is marked as registered and from the default source before the lookup
            // fills in the rest.
            PersonObj person = new PersonObj();
            person.setSource(PersonObj.SOURCE_DEFAULT_CONTACT);
            person.setIsRegistered(true);

            for (int i=0; i<RcEnum.NUM_TO_TRY_TO_CONNECT; i++) {
                // search if it is group contact
                if (isGroup) {
                    if (ConnectHelper_SearchGroupDetail.getGroupContact(contactPersonID, person, this._userID)) {
                        this._mainApplication.insertContactPerson(person);
                        return true;
                    }
                    else {
                        try { Thread.sleep(SECOND_TO_WAIT * 1000); } catch (InterruptedException e) { }
                    }
                }
                // search if it is individual contact
                else {
                    if (ConnectHelper_SearchIndividualShortDetail.getIndividualShortContact(contactPersonID, person)) {
                        this._mainApplication.insertContactPerson(person);
                        return true;
                    }
                    else {
                        try { Thread.sleep(SECOND_TO_WAIT * 1000); } catch (InterruptedException e) { }
                    }
                }
            }

            return false;
        }
        catch (Exception e)
        {
            // Any exception from the lookups or the insert ends the search with false.
            Log.e("Error", "ContactList_SqlHelper - searchUnknownPersonWithID");
            return false;
        }
    }
}
