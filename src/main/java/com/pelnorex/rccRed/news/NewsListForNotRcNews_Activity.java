/*
 * Shows news for one parent title, where a spinner picks one of four fixed child titles and each
 * pick downloads that list in the background. A spinner pick passes the shared _newsArray and the
 * child index to a News_ConnectTask and puts up a waiting dialog. A receiver registered in
 * onResume then handles the GET_NOT_RC_NEWS broadcast: it redraws the list on success, shows a
 * toast either way, and cancels the dialog. Tapping a row opens News_EachNews_Activity for a
 * result, and a returned position opens that item next. initializeNewsTitle must run before
 * setSpinner, because the spinner adapter binds _childTitleList.
 */
package com.pelnorex.rccRed.news;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnorex.rccRed.AsyncTask.News_ConnectTask;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.NewsObj;

import java.util.ArrayList;

public class NewsListForNotRcNews_Activity extends ListActivity
{
    /**
     * Read from the launching intent; shown in the title bar and handed on to every opened news
     * screen.
     */
    private String _parentLevelTitle;

    /**
     * Holds the same _newsArray list object given in onCreate, so update() shows whatever that
     * list currently contains.
     */
    private NewsListForNotRcNews_Adapter _newsListAdapter;
    private NotRcNews_BroadCastRceiver _receiver;
    private ProgressDialog _progressDialog;
    /**
     * Shared list: the download task, the adapter and openNewsContentWithPos all work on this one
     * instance, and it is never replaced.
     */
    private ArrayList<NewsObj> _newsArray;
    /**
     * Spinner entries; a selected index (0 to 3) is passed as childTitleIndex to the download
     * task.
     */
    private ArrayList<String> _childTitleList;

    /**
     * Request code used to recognise results coming back from News_EachNews_Activity.
     */
    private static final int RESULT_SWICTH_PAGE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_list);

        // ////generate child title
        initializeNewsTitle(this);

        _parentLevelTitle = getIntent().getStringExtra(RcEnum.INTENT_EXTRA_PARENT_LEVEL_TITLE);

        // ////Initialize title bar
        initializeTitleBar();

        /** initialize ArrayList & Adapter */
        _newsArray = new ArrayList<NewsObj>();
        // The adapter keeps this list reference rather than a copy, which is why later calls only
        // need to notify it.
        _newsListAdapter = new NewsListForNotRcNews_Adapter(this, _newsArray);
        setListAdapter(_newsListAdapter);

        /** Receiver */
        _receiver = new NotRcNews_BroadCastRceiver();

        /** initialize */
        initialize();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The receiver is registered here and unregistered in onStop. showNewsList redraws from
        // the current _newsArray, for example after returning from a news screen.
        registerReceiver();
        showNewsList();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        unregisterReceiver(_receiver);
    }

    private void initializeTitleBar()
    {
        TextView headTitleTV = (TextView) findViewById(R.id.TitleBar_HeaderTitleTV);
        headTitleTV.setText(_parentLevelTitle);
    }

    /** Dialog */
    private void makeWaitingDialog()
    {
        // Any dialog still up from an earlier download is cancelled first, so quick spinner
        // changes leave at most one dialog showing.
        cancelWaitingDialog();
        _progressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.ProgressDialogStatement), true);
        // Cancelable, so the user can dismiss the wait with Back before the broadcast arrives.
        _progressDialog.setCancelable(true);
        _progressDialog.show();
    }

    /** Dialog */
    private void cancelWaitingDialog()
    {
        // Handles both a dialog that was never created and one that is already gone.
        if (_progressDialog != null && _progressDialog.isShowing())
        {
            _progressDialog.cancel();
        }
    }

    private void initialize()
    {
        setSpinner();
    }

    private void setSpinner()
    {
        Spinner spinner = (Spinner) findViewById(R.id.news_list_spinner);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, _childTitleList);
        arrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        // A Spinner also reports its initial selection once its adapter is set, so index 0 is
        // downloaded as soon as the screen opens.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                    long id)
            {
                downloadNotRcNewsList(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

    }

    /**
     * Starts the task and then shows the dialog. The dialog is cleared only by the receiver, on
     * any broadcast of the registered action, or by the user.
     */
    private void downloadNotRcNewsList(int childTitleIndex)
    {
        // command 1: fetch the non-Pelnorex news list
        new News_ConnectTask(this, News_ConnectTask.TASK_GET_NOTRC_NEWS, null,
                null, _newsArray, childTitleIndex).execute();
        makeWaitingDialog();
    }

    private void showNewsList()
    {
        if (_newsListAdapter != null)
        {
            _newsListAdapter.update();
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        openNewsContentWithPos(position);
    }

    /**
     * Marks the shared NewsObj read before launching. Any exception, for example a position
     * outside _newsArray, is swallowed and the tap does nothing.
     */
    private void openNewsContentWithPos(int position)
    {
        try
        {
            _newsArray.get(position).setIsRead(
                    true);
            Intent intent = new Intent(this,
                    News_EachNews_Activity.class);

            NewsObj news = _newsArray.get(position);
            intent.putExtra(RcEnum.INTENT_EXTRA_NEWS, news);
            // Position and list size tell the opened screen where this item sits among the items
            // shown here.
            intent.putExtra(RcEnum.INTENT_EXTRA_POS_IN_CHILE_LEVEL, position);
            intent.putExtra(RcEnum.INTENT_EXTRA_SIZE_OF_CHILD_LEVEL, _newsArray.size());
            intent.putExtra(RcEnum.INTENT_EXTRA_PARENT_LEVEL_TITLE, _parentLevelTitle);
            startActivityForResult(intent, RESULT_SWICTH_PAGE);
        } catch (Exception e)
        {
        }
    }

    /**
     * A RESULT_OK reply carries a position to open next. The -1 default and out-of-range values
     * are dropped: with 5 items, a returned 4 opens the last item while 5 is ignored. Other result
     * codes do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
            case RESULT_SWICTH_PAGE:
            {
                if (resultCode == RESULT_OK)
                {
                    int position = intent.getIntExtra(RcEnum.INTENT_EXTRA_POS_IN_CHILE_LEVEL,
                            -1);

                    if (position >= 0 && position < _newsArray.size())
                    {
                        openNewsContentWithPos(position);
                    }
                }
                break;
            }
        }

    }

    /********************************
     * other
     */

    private void registerReceiver()
    {
        // ////Register the broadcast receiver
        IntentFilter mIntentFilter = new IntentFilter();
        // Only the GET_NOT_RC_NEWS action reaches this receiver.
        mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.GET_NOT_RC_NEWS
                .getAction());
        registerReceiver(_receiver, mIntentFilter);
    }

    /**
     * Fills the four titles in a fixed order, and that order sets the meaning of childTitleIndex 0
     * to 3. If a lookup throws, the titles already added are kept and the spinner shows fewer
     * entries.
     */
    public void initializeNewsTitle(Context context)
    {
        _childTitleList = new ArrayList<String>();
        try
        {
            _childTitleList.add(context.getResources().getString(R.string.Title_NotRcNews_PropertyNews));
            _childTitleList.add(context.getResources().getString(R.string.Title_NotRcNews_News));
            _childTitleList.add(context.getResources().getString(R.string.Title_NotRcNews_HKNews));
            _childTitleList.add(context.getResources().getString(R.string.Title_NotRcNews_China_News));
        } catch (Exception e)
        {

        }
    }

    /******************************************
     * Broadcast Receiver class
     */
    private class NotRcNews_BroadCastRceiver extends MyBroadcastReceiver
    {
        /**
         * Every outcome ends in cancelWaitingDialog. Only a successful GET_NOT_RC_NEWS redraws the
         * list; a failure or an unrecognised type only shows a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Locks on the receiver instance, so overlapping onReceive calls on it run one at a
            // time.
            synchronized (this)
            {
                super.onReceive(context, intent);

                MyBroadcastReceiver.BroadCastType broadcastType = super.getBroadCastType();
                if (broadcastType != null)
                {
                    // a valid broadcastType
                    // /////// for success task
                    if (super.getIsResultOK() == true)
                    {
                        switch (broadcastType)
                        {
                            case GET_NOT_RC_NEWS:
                                showNewsList();
                                Toast.makeText(context,
                                        broadcastType.getSuccessMsg(), Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    }
                    // /////// for fail task
                    else
                    {
                        Toast.makeText(context,
                                broadcastType.getFailMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
                // not a valid broadcast sign
                else
                {
                    Toast.makeText(context,
                            "Error33", Toast.LENGTH_SHORT).show();
                }
                // Runs on every branch, including the unrecognised-type case, so the waiting
                // dialog never outlives a broadcast.
                cancelWaitingDialog();
            }
        }
    }

}
