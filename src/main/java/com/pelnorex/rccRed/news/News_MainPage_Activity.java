/*
 * Shows the top-level news categories read from the local database and opens the news list of the
 * category the user taps. On resume, and from the menu, it asks News_ConnectTask to fetch news
 * when at least two hours have passed since the last fetch time stored in shared preferences; the
 * menu path always fetches. The task reports back by broadcast. The inner receiver then rebuilds
 * the category list, refreshes the database cursors and closes the waiting dialog. The receiver is
 * registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
 */
package com.pelnorex.rccRed.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnorex.rccRed.AsyncTask.News_ConnectTask;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.navigation_more.SimpleList_Adapter;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.SimpleListItemObj;
import com.pelnorex.rccRed.sql_helper.News_SqlHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class News_MainPage_Activity extends Activity {
	private static final int MENU_REFRESH = Menu.NONE;

	private ListView _lv_newsParent;
	private ArrayList<String> _parentTitleList;

	private News_SqlHelper _news_DBHelper;

	private News_BroadCastRceiver _receiver;

	private String _userID;

	private ProgressDialog _progressDialog;

	/**
	 * Together these make Back exit only on a second press within three seconds of the first.
	 */
	private long _previousBacktime = 0;
	private boolean _isNeedToQuitApp = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_list_main_page);

		_lv_newsParent = (ListView) findViewById(R.id.simple_listview);

		initializeTitleBar();

		_news_DBHelper = ((MainApplication) getApplication()).getNewsDBHelper();
		_userID = ((MainApplication) getApplication()).getUserID();

		_parentTitleList = new ArrayList<String>();

		_receiver = new News_BroadCastRceiver();

		// Registers the receiver before any fetch can start, so a result that arrives early is not
		// missed.
		initialize();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A missing or unreadable saved time counts as due, so the first resume always fetches.
		if (checkIsTimeToRefresh()) {
			refresh();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(_receiver);
	}

	@Override
	public void onBackPressed() {
		if (_isNeedToQuitApp == false) {
			_isNeedToQuitApp = true;
			Toast.makeText(this, getResources().getString(R.string.guide_quit_application), Toast.LENGTH_LONG).show();
			_previousBacktime = System.currentTimeMillis();
		}
		else {
			// A press at 0 ms followed by one at 2500 ms exits. If the second comes at 4000 ms,
			// the state is only reset and the next press shows the hint again.
			if (System.currentTimeMillis() - _previousBacktime < 3000)
				super.onBackPressed();
			else {
				_isNeedToQuitApp = false;
			}
		}
	}

	private void initializeTitleBar() {
		TextView headTitleTV = (TextView) findViewById(R.id.TitleBar_HeaderTitleTV);
		headTitleTV.setText(getResources().getString(R.string.Title_News_MainPage_Activity));
	}

	private void makeWaitingDialog() {
		// Any dialog still showing is cancelled first, so at most one is open.
		cancelWaitingDialog();
		_progressDialog = ProgressDialog.show(News_MainPage_Activity.this, "", getResources().getString(R.string.ProgressDialogStatement), true);
		_progressDialog.setCancelable(true);
		_progressDialog.show();
	}

	private void cancelWaitingDialog() {
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.cancel();
		}
	}

	private void initialize() {
		registerReceiver();
		setAnnoucementList();
	}

	AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
			// open the news list of the chosen category
			
			Intent intent = new Intent(News_MainPage_Activity.this, NewsListForRcNews_Activity.class);
			// The tapped position indexes _parentTitleList, which matches the order of the adapter
			// rows built from it.
			intent.putExtra(RcEnum.INTENT_EXTRA_PARENT_LEVEL_TITLE, _parentTitleList.get(pos));
			startActivity(intent);
		}
	};

	private void setAnnoucementList() {
		// The helper fills _parentTitleList, and the rows below are built in the same order.
		_news_DBHelper.getParentTitle(_parentTitleList);

		ArrayList<SimpleListItemObj> newSimpleItemList = new ArrayList<SimpleListItemObj>();
		for (String titleName : _parentTitleList) {
			Drawable icon;
			// The one title equal to this literal gets the branch icon; every other title gets the
			// new-house icon.
			if (titleName.equals("總行"))
				icon = getResources().getDrawable(R.drawable.branch);
			else
				icon = getResources().getDrawable(R.drawable.newhouse);
			SimpleListItemObj newItem = new SimpleListItemObj(titleName, null, icon);
			newSimpleItemList.add(newItem);
		}
		SimpleList_Adapter adapter = new SimpleList_Adapter(this, newSimpleItemList);
		
		_lv_newsParent.setAdapter(adapter);
		_lv_newsParent.setOnItemClickListener(onListItemClick);
	}

	private void refresh() {
		getNewsFromInternet();
		// The time is saved when the fetch starts, not when it succeeds, so a failed fetch still
		// delays the next automatic one by two hours.
		saveRefreshTime();
	}

	private void getNewsFromInternet() {
		// The task runs in the background; its result comes back through the broadcast handled by
		// News_BroadCastRceiver.
		new News_ConnectTask(News_MainPage_Activity.this, News_ConnectTask.TASK_GET_RC_NEWS, _userID, _news_DBHelper, null, -1).execute();
	}

	private boolean checkIsTimeToRefresh() {
		boolean isTimeToRefresh = true;
		Date currTime = new Date();
		Date lastTimeDate = this.getLastTimeRefreshDate();
		if (lastTimeDate != null) {
			// setHours rolls over past midnight, so 23:00 becomes 01:00 on the next day. A time
			// saved at 10:00 is not due at 11:59 but is due at 12:01.
			lastTimeDate.setHours(lastTimeDate.getHours() + 2);
			if (currTime.after(lastTimeDate) == false)
				isTimeToRefresh = false;
		}
		return isTimeToRefresh;
	}

	private Date getLastTimeRefreshDate() {
		Date date = null;

		// Must use the same preferences file and key that saveRefreshTime writes.
		String lastTimeInString = getSharedPreferences(RcEnum._prefFileName, MODE_PRIVATE).getString(RcEnum.PREF_NEWS_LAST_REFRESH_TIME, null);
		if (lastTimeInString != null) {
			try {
				// A value that fails to parse leaves date null, which callers treat as never
				// refreshed.
				date = RcEnum.SAVE_FORMAT.parse(lastTimeInString);
			}
			catch (ParseException e) {

			}
		}

		return date;
	}

	private void saveRefreshTime() {
		Date currDate = new Date();
		String currTimeInString = RcEnum.SAVE_FORMAT.format(currDate);
		SharedPreferences pref = getSharedPreferences(RcEnum._prefFileName, MODE_PRIVATE);
		SharedPreferences.Editor preEdt = pref.edit();
		preEdt.putString(RcEnum.PREF_NEWS_LAST_REFRESH_TIME, currTimeInString);
		preEdt.commit();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, getResources().getString(R.string.menu_refresh)).setIcon(R.drawable.ic_menu_refresh);
		return (super.onCreateOptionsMenu(menu));
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// MENU_REFRESH is Menu.NONE, the id given to the one added item.
			case MENU_REFRESH:
				// Unlike the refresh on resume, a manual refresh shows a cancellable waiting
				// dialog.
				makeWaitingDialog();
				refresh();
				break;
		}
		return (super.onOptionsItemSelected(item));
	}

	private void registerReceiver() {
		IntentFilter mIntentFilter = new IntentFilter();
		// Only the GET_NEWS_FROM_INTERNET action is received.
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.GET_NEWS_FROM_INTERNET.getAction());
		registerReceiver(_receiver, mIntentFilter);
	}

	private class News_BroadCastRceiver extends MyBroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (this) {

				// The base class reads the broadcast type and result flag from the Intent; the
				// getters below rely on this call coming first.
				super.onReceive(context, intent);
				BroadCastType broadcastType = super.getBroadCastType();

				if (broadcastType != null) {
					if (super.getIsResultOK() == true) {
						switch (broadcastType) {
							case GET_NEWS_FROM_INTERNET:
								setAnnoucementList();
								// The list is rebuilt from the database, which now holds the
								// fetched news, before the cursors are refreshed.
								_news_DBHelper.updateAllCursor();
								break;
						}
					}
					else {
						Toast.makeText(context, broadcastType.getFailMsg(), Toast.LENGTH_SHORT).show();
					}
					// The dialog is closed on success and on failure alike, but only when the
					// broadcast type is known.
					cancelWaitingDialog();
				}
				else {
					// An unknown type shows this toast and leaves any waiting dialog open.
					Toast.makeText(context, "Error14", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
