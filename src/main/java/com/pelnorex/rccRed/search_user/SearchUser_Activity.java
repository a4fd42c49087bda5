/*
 * Runs a user search screen. The search button is enabled once the trimmed text is longer than one
 * character. A click starts SearchUser_ConnectTask with the key and the shared result list, and
 * shows a waiting dialog. A receiver registered for the SEARCH_USER action refreshes the adapter
 * on success or shows the failure message, then dismisses the dialog. Tapping a row opens the
 * individual or group detail screen for that user ID, and back must be pressed twice within three
 * seconds to leave.
 */
package com.pelnorex.rccRed.search_user;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnorex.rccRed.AsyncTask.SearchUser_ConnectTask;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.PersonObj;
import com.pelnorex.rccRed.show_contact.ShowGroup_Activity;
import com.pelnorex.rccRed.show_contact.ShowIndividual_Activity;

import java.util.ArrayList;

public class SearchUser_Activity extends ListActivity{
	private SearchUser_BroadCastRceiver _receiver;
	private ProgressDialog _progressDialog;	
	
	private long _previousBacktime = 0;
	private boolean _isNeedToQuitApp = false;	
	
	private SearchUser_Adapter _searchUserAdapter = null;
	/**
	 * Static, so search results outlive a single activity instance. The adapter and the search
	 * task both hold this same list.
	 */
	private static ArrayList<PersonObj> _searchUserList;
	private String _userID;
	
	private Button _startSearchBtn;
	private EditText _searchEditText;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_user_page);
        
        _startSearchBtn = (Button) findViewById(R.id.search_user_page_searchBtn);
        _searchEditText = (EditText) findViewById(R.id.search_user_page_searchEditText);
        
        initializeTitleBar();
        hideKeyboardLayout();
        setSearchBtn();

        _userID = ((MainApplication)getApplication()).getUserID();
        
        // Created only once, so results from an earlier visit stay visible when the activity is
        // rebuilt.
        if(_searchUserList == null)_searchUserList = new ArrayList<PersonObj>();
        _searchUserAdapter = new SearchUser_Adapter(SearchUser_Activity.this, _searchUserList);
    	
    	// Must exist before initialize() registers it. onDestroy unregisters this same instance.
    	_receiver = new SearchUser_BroadCastRceiver();
        
        initialize();
	}
	
	@Override
    public void onDestroy() {
		unregisterReceiver(_receiver);
		super.onDestroy();
    }
	
	@Override
	public void onResume(){
		super.onResume();
		// Refreshes on every resume so rows changed while the screen was hidden are redrawn.
		_searchUserAdapter.update();
	}
	
	@Override
	public void onBackPressed(){
		// Example: a press at 0 ms arms the flag and shows the hint. A press at 2000 ms then
		// leaves. A press at 4000 ms instead only clears the flag, so the next press behaves like
		// the first one again.
		if(!_isNeedToQuitApp){
			_isNeedToQuitApp = true;
			Toast.makeText(this, getResources().getString(R.string.guide_quit_application), Toast.LENGTH_LONG).show();
			_previousBacktime = System.currentTimeMillis();
		}else{
			if(System.currentTimeMillis() - _previousBacktime < 3000){
				super.onBackPressed();
			}else{
				_isNeedToQuitApp = false;
			}
		}
	}
	
	private void initialize(){
		registerReceiver();
		setAdapter();
	}
	
	private void setAdapter(){
		setListAdapter(_searchUserAdapter);
	}
	
	/**
	 * Locks on the activity. It is called from the broadcast receiver when a search succeeds.
	 */
	synchronized void updateAdapter(){
		_searchUserAdapter.update();
	}
	
	private void initializeTitleBar(){
		TextView headTitleTV = (TextView) findViewById(R.id.TitleBar_HeaderTitleTV);
        headTitleTV.setText(getResources().getString(R.string.MainTab_Search_User));
	}
	
	private void hideKeyboard(){
		InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
	}

	private void hideKeyboardLayout(){
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	private void setSearchBtn(){
		// Stays disabled until the TextWatcher below sees enough text.
		_startSearchBtn.setEnabled(false);
		
		_startSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchKey = _searchEditText.getText().toString().trim();
				
				// An empty key starts no task and shows no dialog, but the keyboard is still
				// hidden.
				if(!searchKey.equals("")){
					makeWaitingDialog();
					// Results are written into the shared list and reported back through the
					// SEARCH_USER broadcast.
					new SearchUser_ConnectTask(SearchUser_Activity.this, _userID, null,
							searchKey, SearchUser_ConnectTask.SEARCH_TASK, _searchUserList).execute();	
				}
				
				hideKeyboard();
			}
		});
		
		_searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed length must be at least two: "a" or " a " keep the button off, while
				// "ab" turns it on.
				if(s.toString().trim().length() > 1)_startSearchBtn.setEnabled(true);
				else _startSearchBtn.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});

	}
	
	private void makeWaitingDialog(){
		// Cancels any dialog already showing so that repeated searches never stack two dialogs.
		cancelWaitingDialog();
		_progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.ProgressDialogStatement), true);
		// Cancelable, so the user can dismiss the dialog with back before the broadcast arrives.
		_progressDialog.setCancelable(true);
		_progressDialog.show();
	}
	
	private void cancelWaitingDialog(){
		if(_progressDialog != null && _progressDialog.isShowing()){
			_progressDialog.cancel();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Holds the shared list's lock while it reads the tapped row by its position.
		synchronized(_searchUserList){		
			PersonObj person = _searchUserList.get(position);
			Intent intent;

			// Any type other than individual, including unknown, opens the group screen.
			if(person.getType() == PersonObj.TYPE_INDIVIDUAL){     			
				intent = new Intent(this, ShowIndividual_Activity.class);
			}else{
				intent = new Intent(this, ShowGroup_Activity.class);
			}
			// The row's user ID is passed under the employee-ID extra key for the detail screen to
			// load.
			intent.putExtra(RcEnum.INTENT_EXTRA_EMPLOYEE_ID, person.getUserID());				
			startActivity(intent);
		}
	}
	
	private void registerReceiver(){
		IntentFilter mIntentFilter = new IntentFilter();
		// Only SEARCH_USER broadcasts reach this receiver.
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.SEARCH_USER.getAction());
		this.registerReceiver(_receiver, mIntentFilter);	
	}
	
	private class SearchUser_BroadCastRceiver extends MyBroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Locks on the receiver, so two broadcasts are handled one after the other.
			synchronized (this) {
				super.onReceive(context, intent);
				BroadCastType broadcastType = super.getBroadCastType();
				if(broadcastType != null){
					// On failure, the toast shows the message that belongs to this broadcast type.
					// A broadcast whose type cannot be read gets the fixed "Error16" toast
					// instead.
					if(super.getIsResultOK()){
						switch(broadcastType){
						case SEARCH_USER:
							updateAdapter();
							break;
						default:
							break;
						}
					}else{
						Toast.makeText(context, broadcastType.getFailMsg(), Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(context, "Error16", Toast.LENGTH_SHORT).show();
				}
				
				// Runs on every outcome (success, failure or unknown type), so the waiting dialog
				// always closes when a broadcast arrives.
				cancelWaitingDialog();
			}
		}
	}




}
