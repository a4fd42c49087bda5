/*
 * Shows the more page: a list with an information item, a settings item and, for staff users, one
 * item per news parent title stored in the news database. Resuming the page fetches news from the
 * server at most once every two hours, and the last fetch time is kept in shared preferences. The
 * refresh menu forces a fetch and shows a waiting dialog. A private receiver hears the
 * news-download broadcast, rebuilds the list and closes the dialog; it is registered from onCreate
 * and unregistered in onDestroy. Back must be pressed twice within three seconds to leave.
 */
package com.pelnorex.rccRed.navigation_more;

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
import com.pelnorex.rccRed.news.NewsListForNotRcNews_Activity;
import com.pelnorex.rccRed.news.NewsListForRcNews_Activity;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.SimpleListItemObj;
import com.pelnorex.rccRed.sql_helper.News_SqlHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class MoreNavigations_Activity extends Activity {
	private static final int MENU_REFRESH = 0;
	private ListView _lv_newsParent;
	/**
	 * Backs the adapter; the click listener indexes into it by row position, so its order decides
	 * what each row opens.
	 */
	ArrayList<SimpleListItemObj> _newSimpleItemList;
	private String _userID;
	/**
	 * Filled by getParentTitle each time the item list is rebuilt for a staff user.
	 */
	private ArrayList<String> _parentTitleList;

	private boolean _isStaff;
	private boolean _isSales;

	private News_BroadCastRceiver _receiver;

	// Waiting Dialog
	private ProgressDialog _progressDialog;

	// DB
	private News_SqlHelper _news_DBHelper;

	// Used to check double click back key
	private boolean _isNeedToQuitApp;
	/**
	 * Time in milliseconds of the back press that set _isNeedToQuitApp.
	 */
	private long _previousBacktime = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_list_main_page);

		_lv_newsParent = (ListView) findViewById(R.id.simple_listview);

		// Initialize title bar
		initializeTitleBar();

		_userID = ((MainApplication) getApplication()).getUserID();
		_isStaff = ((MainApplication) getApplication()).getIsStaffUser();
		// Both checks call methods on _userID, so the application must already hold a user id
		// here.
		_isSales = _isStaff && _userID.contains("rc.") || _userID.equals("demo.user");
		_news_DBHelper = ((MainApplication) getApplication()).getNewsDBHelper();

		_parentTitleList = new ArrayList<String>();
		_isNeedToQuitApp = false;
		// Created before initialize, which registers it.
		_receiver = new News_BroadCastRceiver();

		initialize();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on the first resume too, so a newly opened page fetches news when the last fetch is
		// over two hours old or was never recorded.
		if (checkIsTimeToRefresh()) {
			refresh();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Matches the registration made by initialize during onCreate.
		unregisterReceiver(_receiver);
	}

	@Override
	public void onBackPressed() {
		// Any open waiting dialog is closed on every back press, before the quit logic runs.
		cancelWaitingDialog();

		if (_isNeedToQuitApp == false) {
			_isNeedToQuitApp = true;
			Toast.makeText(MoreNavigations_Activity.this, getResources().getString(R.string.guide_quit_application), Toast.LENGTH_LONG).show();
			_previousBacktime = System.currentTimeMillis();
		} else {
			// Example: a first press at t=0 arms the flag; a second at 2500 ms exits, while one at
			// 4000 ms only clears the flag, so two more quick presses are then needed.
			if ((System.currentTimeMillis() - _previousBacktime) < 3000) {
				super.onBackPressed();
			} else {
				_isNeedToQuitApp = false;
			}
		}

	}

	private void initializeTitleBar() {
		TextView headTitleTV = (TextView) findViewById(R.id.TitleBar_HeaderTitleTV);
		headTitleTV.setText(getResources().getString(R.string.Title_More_Activity));
	}

	private void makeWaitingDialog() {
		// The earlier dialog is cancelled first so a repeated refresh does not leave an older one
		// on screen.
		cancelWaitingDialog();

		_progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.ProgressDialogStatement), true);
		// Cancelable, so the user can dismiss it with back without waiting for the download
		// broadcast.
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
		setNavigationItems();
	}

	private void setNavigationItems() {
		// A fresh list and adapter are built on each call, so the receiver can call this again to
		// show newly downloaded titles.
		_newSimpleItemList = new ArrayList<SimpleListItemObj>();

		// Infomation Item
		SimpleListItemObj newsItem = new SimpleListItemObj(getResources().getString(R.string.information), null, getResources().getDrawable(R.drawable.news));

		// Setting Item
		SimpleListItemObj settingItem = new SimpleListItemObj(getResources().getString(R.string.setting), null, getResources().getDrawable(R.drawable.setup));

		// Add item into list
		_newSimpleItemList.add(newsItem);

		_newSimpleItemList.add(settingItem);

		// Add RcNews if necessary
		if (_isStaff) {
			// Get parent title and determine the folder of the title
			_news_DBHelper.getParentTitle(_parentTitleList);

			for (String titleName : _parentTitleList) {
				// A title equal to the literal gets the branch icon; every other title gets the
				// newhouse icon.
				Drawable icon = getResources().getDrawable(titleName.equals("總行") ? R.drawable.branch : R.drawable.newhouse);
				SimpleListItemObj newItem = new SimpleListItemObj(titleName, null, icon);
				_newSimpleItemList.add(newItem);
			}
		}

		SimpleList_Adapter adapter = new SimpleList_Adapter(MoreNavigations_Activity.this, _newSimpleItemList);
		_lv_newsParent.setAdapter(adapter);
		_lv_newsParent.setOnItemClickListener(onListItemClick);
	}

	private void refresh() {
		getNewsFromInternet();
		// The time is saved as soon as the task is started, not when it finishes, so the next
		// automatic fetch waits two hours either way.
		saveRefreshTime();
	}

	private void getNewsFromInternet() {
		News_ConnectTask task = new News_ConnectTask(this, News_ConnectTask.TASK_GET_RC_NEWS, _userID, _news_DBHelper, null, -1);
		// AsyncTask.execute returns at once; the receiver below listens for GET_NEWS_FROM_INTERNET
		// to update the page.
		task.execute();
	}

	private boolean checkIsTimeToRefresh() {
		boolean result = true;

		// time to check
		Date currTime = new Date();
		Date lastTimeDate = getLastTimeRefreshDate();

		// Example: a last refresh at 10:00 becomes 12:00, giving false at 11:30 and true at 12:01.
		// setHours rolls over, so 23:00 becomes 01:00 the next day. No stored time leaves the
		// default true.
		if (lastTimeDate != null) {
			lastTimeDate.setHours(lastTimeDate.getHours() + 2);

			if (currTime.after(lastTimeDate)) {
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	private Date getLastTimeRefreshDate() {
		Date lastTimeDate = null;

		SharedPreferences prefs = getSharedPreferences(RcEnum._prefFileName, MODE_PRIVATE);
		String lastTimeInString = prefs.getString(RcEnum.PREF_NEWS_LAST_REFRESH_TIME, null);
		if (lastTimeInString != null) {
			try {
				// An unparsable value is swallowed and treated like a missing one, returning null.
				lastTimeDate = RcEnum.SAVE_FORMAT.parse(lastTimeInString);
			} catch (ParseException e) {

			}
		}

		return lastTimeDate;
	}

	private void saveRefreshTime() {
		Date currDate = new Date();
		String currTimeInString = RcEnum.SAVE_FORMAT.format(currDate);

		SharedPreferences pref = getSharedPreferences(RcEnum._prefFileName, MODE_PRIVATE);
		SharedPreferences.Editor preEdt = pref.edit();
		preEdt.putString(RcEnum.PREF_NEWS_LAST_REFRESH_TIME, currTimeInString);
		// commit writes the preference synchronously before returning.
		preEdt.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, getResources().getString(R.string.menu_refresh)).setIcon(R.drawable.ic_menu_refresh);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			makeWaitingDialog();
			refresh();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void registerReceiver() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.GET_NEWS_FROM_INTERNET.getAction());
		registerReceiver(_receiver, mIntentFilter);
	}

	// Listern on Item Click
	AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			Intent intent = null;

			// Positions follow setNavigationItems: 0 information, 1 settings, 2 and later one news
			// parent title each.
			switch (pos) {
			case 0:
				intent = new Intent(MoreNavigations_Activity.this, NewsListForNotRcNews_Activity.class);
				// The row's title is sent with the intent as the parent-level extra.
				intent.putExtra(RcEnum.INTENT_EXTRA_PARENT_LEVEL_TITLE, _newSimpleItemList.get(pos).getTitle());
				break;
			case 1:
				intent = new Intent(MoreNavigations_Activity.this, Setting_Activity.class);
				break;
			default:
				intent = new Intent(MoreNavigations_Activity.this, NewsListForRcNews_Activity.class);
				intent.putExtra(RcEnum.INTENT_EXTRA_PARENT_LEVEL_TITLE, _newSimpleItemList.get(pos).getTitle());
				break;
			}

			if (intent != null) {
				startActivity(intent);
			}
		}
	};

	private class News_BroadCastRceiver extends MyBroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (this) {
				// The base onReceive is called first, and the type and result are then read from
				// it.
				super.onReceive(context, intent);
				BroadCastType broadcastType = super.getBroadCastType();

				if (broadcastType != null) {
					// On success the list is rebuilt and the news cursors refreshed; on failure
					// the type's own message is shown. In both cases the waiting dialog is then
					// closed.
					if (super.getIsResultOK()) {
						switch (broadcastType) {
						case GET_NEWS_FROM_INTERNET:
							setNavigationItems();
							_news_DBHelper.updateAllCursor();
							break;
						}
					} else {
						Toast.makeText(context, broadcastType.getFailMsg(), Toast.LENGTH_SHORT).show();
					}

					cancelWaitingDialog();
				} else {
					Toast.makeText(context, "Error14", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
