/*
 * Reports to the server, in the background, which message IDs have been received. doInBackground
 * joins the IDs and retries the report. onPostExecute then calls reportReceivedMsgIDs with null on
 * success, or with the same ID list on failure.
 */
package com.pelnorex.rccRed.AsyncTask;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.pelnorex.rccRed.connect_helper.ConnectHelper_SendOrRecieveMsg;
import com.pelnorex.rccRed.main.MainApplication;

import java.util.ArrayList;

public class ReportReceivedMsg_ConnectTask extends AsyncTask<String, String, String>  {

    private boolean _isResultOK;
    private ArrayList<String> _msgIDs;
    private MainApplication _mainApplication;

    /**
     * Up to 3 tries, 1 second apart; the sleep also follows the last failed try.
     */
    private static final int SECOND_TO_WAIT = 1;
    private static final int NUM_TO_TRY_TO_SEND = 3;

    public ReportReceivedMsg_ConnectTask(MainApplication mainApplication, ArrayList<String> msgIDs) {
        this._mainApplication = mainApplication;
        this._msgIDs = msgIDs;
    }

    @Override
    protected String doInBackground(String... params) {
        int i;
        String content = parseMsgsIDs(this._msgIDs);

        for (i=0; i<NUM_TO_TRY_TO_SEND; i++) {
            if ((this._isResultOK = ConnectHelper_SendOrRecieveMsg.reportReceivedMsg(content)) == true)
                break;
            try {
                Thread.sleep(SECOND_TO_WAIT * 1000);
            } catch (InterruptedException e) { }
        }
        return null;
    }

    protected void onPostExecute(String result) {
        try {
            if (this._isResultOK) {
                Log.d("ReportReceived", "Report Received " + this._msgIDs.size() + " msg");
                // Passing null means nothing is pending, while the failure branch passes the
                // unreported list back to the application.
                this._mainApplication.reportReceivedMsgIDs(null);
            }
            else {
                this._mainApplication.reportReceivedMsgIDs(this._msgIDs);
            }
        }
        catch (Exception e) {
            // to do, handle it
            Toast.makeText(this._mainApplication, "Error9.1", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Joins the IDs, each followed by a semicolon: ["a", "b"] gives "a;b;", and an empty list
     * gives "".
     */
    private String parseMsgsIDs(ArrayList<String> msgIDs) {
        String messageIDList = "";

        for (String msgID : msgIDs) {
            messageIDList = messageIDList + msgID + ";";
        }

        return messageIDList;
    }
}
