/*
 * Sets a group's notification switch for the current user on the server, retrying in the
 * background. The change is copied into the local database only once the server has accepted it.
 * On failure the local value is left as it was and an "Error10" toast is shown.
 */
package com.pelnorex.rccRed.AsyncTask;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.pelnorex.rccRed.connect_helper.ConnectHelper_ForGroupManagement;
import com.pelnorex.rccRed.main.MainApplication;

public class SetGroupIsNotificationOn_ConnectTask extends AsyncTask<String, String, String> {


    private boolean _isResultOK;
    private MainApplication _mainApplication;
    private String _groupID;
    private boolean _isNotificationOn;

    private static final int SECOND_CD_TO_WAIT = 1;
    /**
     * Up to 3 tries, 1 second apart; the user ID is read from the application on each try.
     */
    private static final int RETRY_COUNT = 3;

    public SetGroupIsNotificationOn_ConnectTask(MainApplication mainApplication, String groupID, boolean isNotificationOn) {
        this._mainApplication = mainApplication;
        this._groupID = groupID;
        this._isNotificationOn = isNotificationOn;
    }

    @Override
    protected String doInBackground(String... params) {
        int i;
        for (i = 0; i < RETRY_COUNT; i++) {
            if ((this._isResultOK = ConnectHelper_ForGroupManagement.setGroupIsNotificationOn(this._groupID, this._mainApplication.getUserID(), this._isNotificationOn)) == true) {
                _isResultOK = true;
                break;
            }
            try {
                Thread.sleep(SECOND_CD_TO_WAIT * 1000);
            } catch (InterruptedException e) { }
        }


        return null;
    }

    protected void onPostExecute(String result) {
        try {
            if (this._isResultOK) {
                // The local database is updated only here, on the UI thread, after the server
                // reported success.
                this._mainApplication.updateGroupIsNotificationOnInDB(this._groupID, this._isNotificationOn);
                Log.d("SetGroupIsNotificationOn_ConnectTask", "SetGroupIsNotificationOn_ConnectTask OK");
            }
            else {
                Toast.makeText(this._mainApplication, "Error10", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
            // to do, handle it
            Toast.makeText(this._mainApplication, "Error10", Toast.LENGTH_SHORT).show();
        }
    }

}
