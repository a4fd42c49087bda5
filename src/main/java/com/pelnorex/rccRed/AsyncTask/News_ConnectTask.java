/*
 * Fetches one of two news lists from the server, chosen by the task ID, and hands it to the app.
 * doInBackground collects items into a private list with up to three attempts a second apart.
 * onPostExecute then either replaces the stored news in News_SqlHelper or refills the caller's
 * list in place, and in both cases broadcasts the result. On failure the old news is kept.
 */
package com.pelnorex.rccRed.AsyncTask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_GetNotRcNews;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_GetRcNews;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.NewsObj;
import com.pelnorex.rccRed.sql_helper.News_SqlHelper;

import java.util.ArrayList;

public class News_ConnectTask extends AsyncTask<String, String, String> {

	private Context _context;
	private News_SqlHelper _newsDBHelper;
	private String _userID;
	
	public static final int TASK_GET_RC_NEWS = 0;
	public static final int TASK_GET_NOTRC_NEWS = 1;
	private int _taskID;
	private static final int NUM_TO_TRY_TO_CONNECT = 3;
	private static final int SECOND_TO_WAIT = 1;
	private boolean _isResultOK;
	private int _childIndex;
	private ArrayList<NewsObj> _newsArray;
	/**
	 * Receives fetched items; the shared list and the database are touched only in onPostExecute.
	 */
	private ArrayList<NewsObj> _tmpArrayList;
	
	// Need parameter for Not Rc News Task 
	public News_ConnectTask(Context context, 
							int taskID, 
							String userID, 
							News_SqlHelper newsDBHelper, 
							ArrayList<NewsObj> newsArray,
							int childIndex
							) {
		
		_context = context;
		_newsDBHelper = newsDBHelper;
		_taskID = taskID;
		_childIndex = childIndex;
		_tmpArrayList = new ArrayList<NewsObj>();
		_newsArray = newsArray;
		_userID = userID;
	}

	// Do background task
	@Override
	protected String doInBackground(String... params) {
		for (int i = 0; i < NUM_TO_TRY_TO_CONNECT; i++) {
			if (_taskID == TASK_GET_RC_NEWS){
				_isResultOK = ConnectHelper_GetRcNews.getNews(_userID, _tmpArrayList);
				if (_isResultOK)
					break;
			}
			else if(_taskID == TASK_GET_NOTRC_NEWS){

				_isResultOK = ConnectHelper_GetNotRcNews.getNotRcNews(_tmpArrayList, _childIndex);
				if (_isResultOK)
					break;
			}
			
			try {
				// Sleeps after every failed attempt, including the last; an unknown task ID makes
				// no request but still sleeps three times.
				Thread.sleep(SECOND_TO_WAIT * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(String result) {	
		try{
			// setup intent 		
			Intent intent = new Intent();		
			if(_taskID == TASK_GET_RC_NEWS){
				
				synchronized(_tmpArrayList){
					if(_isResultOK){
						// insert into DB
						_newsDBHelper.removeAllMyInformation();
	
						for (NewsObj news : _tmpArrayList) {
							_newsDBHelper.insertNewsIntoDB(news);
						}
					}
				}
				
				intent.setAction(MyBroadcastReceiver.BroadCastType.GET_NEWS_FROM_INTERNET.getAction());
			}
			
			if(_taskID == TASK_GET_NOTRC_NEWS){		
				intent.setAction(MyBroadcastReceiver.BroadCastType.GET_NOT_RC_NEWS.getAction());
				
				synchronized (_newsArray) {
					if (_isResultOK) {
						// Cleared and refilled in place under the list's lock, so code holding
						// this same list sees the new items.
						_newsArray.clear(); // clear the Old News
						for (NewsObj news : _tmpArrayList) {
							_newsArray.add(news);
						}
					}
				}
			}
			
			
			
			// Sent for both tasks whatever the result; an unknown task ID sends it with no action.
			intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK , _isResultOK);
			_context.sendBroadcast(intent);
		}catch(Exception e){
			//Swallow the exception
		}
	}
}
