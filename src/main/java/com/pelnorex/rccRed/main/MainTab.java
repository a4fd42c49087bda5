/*
 * Hosts the app's four main screens as tabs of a TabActivity, each tab launching its own activity.
 * onCreate must fetch the TabHost before initialize adds tabs. The order in which tabs are added
 * fixes their indices: 0 conversations, 1 contacts, 2 user search, 3 more. On every resume the
 * last login time is checked and the login screen is brought forward when needed. A later intent
 * can switch tabs by index.
 */
package com.pelnorex.rccRed.main;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.contact_list.ContactList_Activity;
import com.pelnorex.rccRed.conversation_list.StarredConversationList_Activity;
import com.pelnorex.rccRed.login.LoginHelper;
import com.pelnorex.rccRed.login.Login_Activity;
import com.pelnorex.rccRed.navigation_more.MoreNavigations_Activity;
import com.pelnorex.rccRed.search_user.SearchUser_Activity;

public class MainTab extends TabActivity {
	public static final String ACTION_RECEIVE_NOTIFICATION = "ActionReceiveNotification";
	/**
	 * Overwritten in onCreate from the launch intent, which gives false when the extra is missing.
	 */
	private boolean _isStaff = true;
	private TabHost _tabHost;
	private TabHost.TabSpec _spec;
	private Intent _intent;

	private void initialize() {
		Resources res = getResources(); // Resource object to get Drawables

		// Tab titles
		final String ContactListString = getResources().getString(R.string.MainTab_Contact_List);
		final String ConverationListString = getResources().getString(R.string.MainTab_Conversation_List);
		final String SearchUserString = getResources().getString(R.string.MainTab_Search_User);
		final String MoreString = getResources().getString(R.string.MainTab_More);

		// _intent and _spec are reused for every tab; each addTab call takes the spec built just
		// before it.
		_intent = new Intent().setClass(this, StarredConversationList_Activity.class);
		_spec = _tabHost.newTabSpec(ConverationListString).setIndicator(ConverationListString, res.getDrawable(R.drawable.conversation_list_selector)).setContent(_intent);
		_tabHost.addTab(_spec);

		_intent = new Intent().setClass(this, ContactList_Activity.class);
		_spec = _tabHost.newTabSpec(ContactListString).setIndicator(ContactListString, res.getDrawable(R.drawable.contact_list_selector)).setContent(_intent);
		_tabHost.addTab(_spec);

		_intent = new Intent().setClass(this, SearchUser_Activity.class);
		_spec = _tabHost.newTabSpec(SearchUserString).setIndicator(SearchUserString, res.getDrawable(R.drawable.search_user_selector)).setContent(_intent);
		_tabHost.addTab(_spec);

		_intent = new Intent().setClass(this, MoreNavigations_Activity.class);
		_spec = _tabHost.newTabSpec(MoreString).setIndicator(MoreString, res.getDrawable(R.drawable.more_selector)).setContent(_intent);
		_tabHost.addTab(_spec);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_tab);

		_isStaff = getIntent().getBooleanExtra(RcEnum.INTENT_EXTRA_IS_STAFF_USER, false);
		_tabHost = getTabHost();

		initialize();

		// Index 0 is the conversation tab because it was added first.
		_tabHost.setCurrentTab(0); // Start on the first tab
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including the first, so a stale login is caught whenever the tabs
		// come back to the front.
		if (LoginHelper.checkNeedLoginByLastLoginTime(getBaseContext())) {
			Intent intent = new Intent(this, Login_Activity.class);
			// CLEAR_TOP closes any activities above an existing login activity in the task instead
			// of stacking a second copy on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	// Switch to the requested tab, if any
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A missing extra yields -1, which keeps the current tab; for example an extra of 3
		// selects the more tab. The null check skips switching while _tabHost is not yet set.
		int index = intent.getIntExtra(RcEnum.INTENT_EXTRA_TAB_INDEX, -1);
		if (_tabHost != null && index != -1) {
			_tabHost.setCurrentTab(index);
		}
	}
}
