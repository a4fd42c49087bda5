/*
 * Sends one outgoing message, text or image, to the server off the UI thread and records the
 * outcome in the conversation database. doInBackground converts emoji tags for sending. For
 * images, it derives a file name, uploads the file and then sends its server URL as the message.
 * It retries on either the newer service, where success is a returned timestamp, or the old one,
 * as chosen by MainApplication.IsConnectedToOldService. onPostExecute marks the stored row as sent
 * or not sent and broadcasts MESSAGE_SENT with the row and message IDs.
 */
package com.pelnorex.rccRed.AsyncTask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SendOrRecieveMsg;
import com.pelnorex.rccRed.emoji.EmojiSet;
import com.pelnorex.rccRed.emoji.EmojiUtils;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MessageObj;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.sql_helper.Conversation_SqlHelper;

import java.sql.Date;
import java.util.UUID;

public class SendMsg_ConnectTask extends AsyncTask<String, String, String> {

    private Context _context;
    private boolean _isResultOK;
    /**
     * Either TASK_SEND_MSG or TASK_SEND_IMAGE; any other value sends nothing.
     */
    private int _task = 0;
    private Conversation_SqlHelper _conversationSqlHelper;
    private long _idInDB;
    private MessageObj _msg;
    /**
     * Server time in milliseconds from the newer service; -1 means no timestamp was received.
     */
    private Long _timeStamp = Long.valueOf(-1);

    private static final int NUM_TO_TRY_TO_SEND = 3;
    private static final int SECOND_TO_WAIT = 1;

    public static final int TASK_SEND_MSG = 0;
    public static final int TASK_SEND_IMAGE = 1;

    /**
     * idInDB is the row of the already stored message that onPostExecute updates.
     */
    public SendMsg_ConnectTask(Context context, int task, MessageObj send_msg, long idInDB, Conversation_SqlHelper conversationSqlHelper) {
        this._context = context;
        this._task = task;
        this._msg = send_msg;
        this._idInDB = idInDB;
        this._conversationSqlHelper = conversationSqlHelper;
    }

    @Override
    protected String doInBackground(String... params) {
        int i, j;
        Long timeStamp = Long.valueOf(-1);

        String content = this._msg.getContent();
        String fileName = null;

        // to convert for sending
        if (_msg.getHasEmoji())
            content = EmojiUtils.covertTags(content, EmojiSet.getEmojiScrs(), EmojiSet.getEmojiCharacters());

        if (_msg.getIsImage()) {
            // For images the content is the file location. A null name makes every image try skip
            // the upload and fail.
            fileName = getImageNameFormURL(content);
        }

        for (i = 0; i < NUM_TO_TRY_TO_SEND; i++) {
            // The static service flag is read on every try, so a change made during the task
            // applies from the next try.
            if (!MainApplication.IsConnectedToOldService) {
                if (this._task == TASK_SEND_MSG) {

                    // A result of -1 means failure; otherwise the value is treated as seconds at
                    // the conversion below.
                    timeStamp = ConnectHelper_SendOrRecieveMsg.sendMsg(this._msg.getMsgID(), this._msg.getSenderID(), this._msg.getReceiverID(), content, this._msg.getSendType());

                }
                else if (this._task == TASK_SEND_IMAGE) {
                    // upload image first
                    Log.d("connent send msg", "image attepmt " + fileName + " i:" + i);

                    // The image is uploaded once per outer try, and then its URL is sent up to 3
                    // times, 500 ms apart. With both loops that is up to 3 uploads and 9 sends.
                    // Only the send's timestamp makes the result OK, not the upload.
                    if (fileName != null && ConnectHelper_SendOrRecieveMsg.uploadImage(this._context, content, fileName)) {
                        for (j=0; j<NUM_TO_TRY_TO_SEND; j++) {
                            Log.d("connent send msg", "image attepmt " + fileName + " i:" + i + ", j:" + j);
                            timeStamp = ConnectHelper_SendOrRecieveMsg.sendMsg(this._msg.getMsgID(), this._msg.getSenderID(), this._msg.getReceiverID(), "http://media.host.example:20001/fileservice/ImageStore/" + fileName, this._msg.getSendType());

                            if (timeStamp > -1) {
                                break;
                            }

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) { }
                        }
                    }
                }
            }
            else {
                if (this._task == TASK_SEND_MSG) {
                    // The old service returns only success or failure, so no server time is kept.
                    this._isResultOK = ConnectHelper_SendOrRecieveMsg.sendMsgOnOldService(this._msg.getMsgID(), this._msg.getSenderID(), this._msg.getReceiverID(), content, this._msg.getSendType());
                }
                else if (this._task == TASK_SEND_IMAGE) {
                    // upload image first
                    Log.d("connent send msg", "image attepmt " + fileName + " i:" + i);

                    // _isResultOK is set first by the upload and then by each send, so a
                    // successful upload whose 3 sends all fail still ends as failure. These sends
                    // wait 1 second apart instead of 500 ms.
                    if (fileName != null && (this._isResultOK = ConnectHelper_SendOrRecieveMsg.uploadImage(this._context, content, fileName))) {
                        for (j=0; j<NUM_TO_TRY_TO_SEND; j++) {
                            Log.d("connent send msg", "image attepmt " + fileName + " i:" + i + ", j:" + j);
                            this._isResultOK = ConnectHelper_SendOrRecieveMsg.sendMsgOnOldService(this._msg.getMsgID(), this._msg.getSenderID(), this._msg.getReceiverID(), "http://media.host.example:20001/fileservice/ImageStore/" + fileName, this._msg.getSendType());
                            if (this._isResultOK) {
                                break;
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) { }
                        }
                    }
                }
            }

            // Converts seconds to milliseconds, so a timestamp of 12 gives a _timeStamp of 12000.
            if (timeStamp > -1) {
                this._isResultOK = true;
                this._timeStamp = timeStamp * 1000;
            }

            // The 1 second wait below happens only after a failed try.
            if (this._isResultOK) {
                break;
            }
            try {
                Thread.sleep(SendMsg_ConnectTask.SECOND_TO_WAIT * 1000);
            } catch (InterruptedException e) { }

        }

        return null;
    }

    protected void onPostExecute(String result) {
        try {
            Intent intent = new Intent();
            intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, this._isResultOK);

            // Always true for the two known tasks; for any other value the broadcast carries only
            // the result flag and no action.
            if (this._task == SendMsg_ConnectTask.TASK_SEND_MSG || this._task == SendMsg_ConnectTask.TASK_SEND_IMAGE) {
                if (this._isResultOK) {
                    this._msg.setStatus(MessageObj.STATUS_SENT);
                    try {
                        if (!MainApplication.IsConnectedToOldService) {
                            // Replaces the local send time with the server's time, in both the
                            // message object and the row.
                            Date serverMsgTime = new Date(this._timeStamp);
                            this._msg.setSendOrRevTime(serverMsgTime);
                            this._conversationSqlHelper.updateMsgStatusAndTime(_idInDB, MessageObj.STATUS_SENT, serverMsgTime, _msg);
                        }
                        else {
                            this._conversationSqlHelper.updateMsgStatus(_idInDB, MessageObj.STATUS_SENT, _msg);
                        }
                    }
                    catch (Exception e) {
                        // If the timed update throws, the status is still saved without the server
                        // time.
                        this._conversationSqlHelper.updateMsgStatus(_idInDB, MessageObj.STATUS_SENT, _msg);
                    }

                }
                else {
                    this._msg.setStatus(MessageObj.STATUS_NOT_SENT);
                    // A failed send leaves the row marked as not sent.
                    this._conversationSqlHelper.updateMsgStatus(_idInDB, MessageObj.STATUS_NOT_SENT, _msg);
                }
                intent.putExtra(RcEnum.INTENT_EXTRA_ID_IN_DB, this._idInDB);
                intent.putExtra(RcEnum.INTENT_EXTRA_MESSAGE_ID, this._msg.getMsgID());
                intent.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_ID, this._msg.getReceiverID());
                intent.setAction(MyBroadcastReceiver.BroadCastType.MESSAGE_SENT.getAction());
            }

            this._context.sendBroadcast(intent);
        }
        catch (Exception e) {
            // to do, handle it
            Toast.makeText(this._context, "Error9", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Paths containing Feeds.TAKE_PHOTO_DIRECTORY keep their last path segment as the name, so
     * ".../IMG1.jpg" gives "IMG1.jpg". Any other path gets a random 32-character hex name plus the
     * text from its last dot on, so "pic.png" gives a name ending in ".png". A path with no dot,
     * or an exception, returns null.
     */
    private String getImageNameFormURL(String url) {
        String s = null;
        try
        {
            // check if the url is a link from take photo.
            if(url.contains(Feeds.TAKE_PHOTO_DIRECTORY))
            {
                String[] tmp = url.split("/");
                if(tmp.length!=0)
                {
                    s = tmp[tmp.length-1];
                }
            }
            else
            {
                int index = url.lastIndexOf(".");

                if(index != -1)
                {
                    String fileType = url.substring(index);
                    s = UUID.randomUUID().toString().replace("-", "") + fileType;
                }
            }
        }
        catch(Exception ex)
        {

        }
        return s;
    }
}
