/*
 * Shows the user's contacts in a filterable list and keeps it in step with broadcasts from the
 * rest of the app. onCreate reads the user and the contact list from the application object,
 * builds the adapter and registers a receiver. onResume redraws the list if needed and asks the
 * application for a server refresh when the stored last-refresh time is a day old or cannot be
 * parsed. Tapping a row opens a conversation, and a long press offers show, open conversation and
 * delete. Broadcasts only set _isNeededToUpdate, and updateAdapter redraws only while the screen
 * is visible, so changes that arrive while paused are applied on the next resume.
 */
package com.pelnorex.rccRed.contact_list;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.conversation_list.Conversation_Activity;
import com.pelnorex.rccRed.group_management.Group_NewGroup_Activity;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.PersonObj;
import com.pelnorex.rccRed.show_contact.ShowGroup_Activity;
import com.pelnorex.rccRed.show_contact.ShowIndividual_Activity;

import java.util.ArrayList;
import java.util.Date;

//联系人列表
public class ContactList_Activity extends ListActivity implements AdapterView.OnItemLongClickListener {
	/**
	 * Menu item id, used both when the item is added and in onOptionsItemSelected.
	 */
	public static final int MENU_REFRESH = 0; //刷新联系人列表
	public static final int MENU_NEW_GROUP = 1;
	
	/**时间戳，用于判断用户是否在EXIT这个界面用*/
	private long _previousBacktime = 0;
	/**用户是否想退出应用*/
	private boolean _isNeedToQuitApp = false;
	
	/**array list*/
	private ArrayList<PersonObj> _contactList; 
	
	/**UI*/
	private LinearLayout _ll_filterBox;
	/**
	 * Title bar search button; its click toggles _ll_filterBox.
	 */
	private ImageButton _filterListBtn;
	private ImageButton _btn_cancelFilter;
	/**
	 * Reused across refreshes: makeWaitingDialog cancels any old dialog first, and a
	 * CONTACT_LIST_REFRESH broadcast or a skipped auto-sync closes it.
	 */
	private ProgressDialog _progressDialog;
	private EditText _et_filterText;
	private ListView _listView;
	
	/**
	 * Built on _contactList; it also supplies the Filter that mTextWatcher drives.
	 */
	private ContactList_Adapter _contactListAdapter;
	
	/**Broadcast Receiver*/
	private ContactListBroadCastRceiver _receiver;
	
	private MainApplication _mainApplication;
	private boolean _isStaff = false; //是否是内部员工
	private String _userID; //记录当前使用此机器的用户id

	/**
	 * Preferences file that checkIsTimeToRefreshContactList reads the last refresh time from.
	 */
	private String _prefFileName = RcEnum._prefFileName;
	
	/**标识是否是第一次，或者contactList是否需要更新，若需要，则需要接收contact list refresh broadcast后重新更新ads*/
	private boolean _isNeededToUpdate = false;
	
	/**表示是否在屏幕上，若不在，则不允许update adapter*/
	private boolean _isOnTheScreen = false;
	
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.contact_list);
		 
		 _mainApplication = (MainApplication) getApplication();
		 
		 _listView = this.getListView();
		 
		 // The layout's R.id.empty view is shown whenever the adapter has no rows.
		 _listView.setEmptyView(findViewById(R.id.empty)); //设置list为空是显示的空view
		 	
		_userID = _mainApplication.getUserID();
		_isStaff = _mainApplication.getIsStaffUser();

		// Must be non-null before initialize() replaces it with the application's array, because
		// the click handlers synchronize on it.
		_contactList = new ArrayList<PersonObj>();
		_receiver = new ContactListBroadCastRceiver();

		// Makes the first onResume push the list into the adapter even if no broadcast has arrived
		// yet.
		_isNeededToUpdate = true;
		
		initializeTitleBar();
		initialize();
	 }

	 
	 @Override
	 public void onResume(){
		super.onResume();
		// Set before updateAdapter, whose visibility check would otherwise skip the redraw.
		_isOnTheScreen = true;
		updateAdapter();

		// May start a server refresh; its broadcast later sets the update flag and redraws.
		autoSyncContactList();
		
		if(_et_filterText != null){
			// Clearing the text fires afterTextChanged, which reruns the adapter filter with an
			// empty string when the user returns to this screen.
			_et_filterText.setText("");	
		}
	 }
	 
	 @Override
	 public void onPause(){
		super.onPause();
		// From here until onResume, broadcasts only set _isNeededToUpdate and no redraw happens.
		_isOnTheScreen = false;
		
		if(_ll_filterBox != null){
			_ll_filterBox.setVisibility(View.GONE);
		}
	 }

	 @Override
	 public void onDestroy(){
		// Paired with registerReceiver() in initialize(), which onCreate calls exactly once.
		unregisterReceiver(_receiver);
		
		super.onDestroy();
	 }
	 
	 @Override
	 public void onBackPressed(){
		// The first press shows a hint and records the time. A second press within 3000 ms exits;
		// a later one only resets the flag. Example: presses at 0 and 2000 ms exit. Presses at 0
		// and 4000 ms do not: the second press just resets, and a third press at 4500 shows the
		// hint again.
		if(_isNeedToQuitApp == false){
			_isNeedToQuitApp = true;
			Toast.makeText(this, this.getResources().getString(R.string.guide_quit_application), Toast.LENGTH_LONG).show();
			_previousBacktime = System.currentTimeMillis();
		}
		else{
			if(System.currentTimeMillis() - _previousBacktime < 3000){
				super.onBackPressed();
			}
			else{
				_isNeedToQuitApp = false;
			}
		}		 
	 }
	 
	 
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		synchronized(_contactList){
			// The row is read from the adapter, not _contactList, so the position matches the rows
			// the adapter currently shows.
			PersonObj person = _contactListAdapter.getItem(position);
			openConversationPage(person, this);
		}
    }
	 
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		
		try{
		
		synchronized(_contactList){
		final PersonObj person = _contactListAdapter.getItem(position);
		
		String showContactText = this.getResources().getString(R.string.menu_show_contact);
		String openConversationPageText = this.getResources().getString(R.string.open_conversation_page);
		String deleteContactText = this.getResources().getString(R.string.builder_delete);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(R.string.builder_action));
		
		// The list is built per person, so indexes shift. Someone who may not open a conversation
		// gets [show, delete], with delete at index 1.
		ArrayList<String> nameOfItemsList = new ArrayList<String>();
		
		nameOfItemsList.add(showContactText);
		if(checkIsAllowOpenConversationPage(person)){
			nameOfItemsList.add(openConversationPageText);
		}
		nameOfItemsList.add(deleteContactText);
		
		
		final CharSequence [] items = new CharSequence[nameOfItemsList.size()];
		for(int i=0; i<nameOfItemsList.size(); i++){
			items[i] = nameOfItemsList.get(i);
		}
				 
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        // Matched by text rather than index, because the middle entry may be missing.
		        if(items[item].equals(showContactText)){
		    		openShowContactPage(person, ContactList_Activity.this);
		    	}
		    	else if(items[item].equals(openConversationPageText)){
		    		openConversationPage(person, ContactList_Activity.this);
		    	}
		    	else if(items[item].equals(deleteContactText)){
		    		deleteContact(person, position);
		    	}
		    }
		});
	
		AlertDialog alert = builder.create();
		alert.show();
		}
		}
		catch(Exception e){
			// Any failure while building the dialog is swallowed. Returning true still consumes
			// the long press, so onListItemClick does not also run.
			return true;
		}
		return true;
	}
	
	/**删除联系人*/
	private void deleteContact(PersonObj person, int position){
		// The list is changed only when the application reports that the deletion succeeded. The
		// broadcast then reaches this activity's own receiver, which shows a toast and marks the
		// list for a redraw.
		if(_mainApplication.deleteContactPerson(person.getUserID())){
			// Removes the object the adapter shows at that position from the backing list.
			_contactList.remove(_contactListAdapter.getItem(position));
			sendRefreshBroadcastMsg();
		}
		
	}
	
	private void initialize(){
		registerReceiver();
		
		_listView.setItemsCanFocus(false);
		
		_listView.setOnItemLongClickListener(this);

		 // Replaces the placeholder from onCreate; updateAdapter later passes this same field back
		 // to the adapter through setNewDatasource.
		 _contactList = _mainApplication.getContactPersonArray();
	
		_contactListAdapter = new ContactList_Adapter(this, _contactList);
		setListAdapter(_contactListAdapter);
		
		_contactListAdapter.update();
			
		//filter
		
		_btn_cancelFilter = (ImageButton) findViewById(R.id.btn_cancelFilter);
        _btn_cancelFilter.setOnClickListener(mButtonClick);

		_et_filterText = (EditText) findViewById(R.id.et_filterText);
		_et_filterText.addTextChangedListener(mTextWatcher);
		
	}
	

  	private void openConversationPage(PersonObj person, Context context)
  	{
  		// Same rule as the long-press menu, so tapping a row that cannot open a conversation does
  		// nothing.
  		if(checkIsAllowOpenConversationPage(person)){
  			Intent intent = new Intent(context, Conversation_Activity.class);
				
  			intent.putExtra(RcEnum.INTENT_EXTRA_RECEIVER_ID, person.getUserID());
  			// Type 1 is sent as a group receiver; every other type is sent as an individual.
  			intent.putExtra(RcEnum.INTENT_EXTRA_IS_RECEIVER_A_GROUP, (person.getType() == PersonObj.TYPE_GROUP) ? true : false);
  			// Display name joins first and last name with a space only when the last name is
  			// non-empty: "Ann" plus "" gives "Ann", and "Ann" plus "Lee" gives "Ann Lee".
  			intent.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME, person.getName() + (person.getLastName().equals("") ? "" : " " + person.getLastName()));

  			intent.putExtra(RcEnum.INTENT_EXTRA_IS_ALLOW_WRITE, person.getIsUserAllowWrite());
  			intent.putExtra(RcEnum.INTENT_EXTRA_IS_ALLOW_COPY, person.getIsUserAllowCopy());

  			context.startActivity(intent);
  		}
  	}
  	
  	
  	private void openShowContactPage(PersonObj person, Context context){
  		try{
  		Intent intent;
  		// Only type 0 opens the individual page; any other type opens the group page.
  		if(person.getType() == PersonObj.TYPE_INDIVIDUAL){
  			intent = new Intent(context, ShowIndividual_Activity.class);
  		}else{
  			intent = new Intent(context, ShowGroup_Activity.class);
  		}
  	
  		intent.putExtra(RcEnum.INTENT_EXTRA_EMPLOYEE_ID, person.getUserID());

  		context.startActivity(intent);
  		}
  		catch(Exception e){
  			// Any failure to build or start the intent ends in a short toast instead of a crash.
  			Toast.makeText(context, "Error2", Toast.LENGTH_SHORT).show();
  		}
  	}
  	
  	private boolean checkIsAllowOpenConversationPage(PersonObj person){
  		// A contact must be registered, and also either an individual (type 0) or one the user is
  		// allowed to read.
  		return person.getIsRegistered() && (person.getType() == PersonObj.TYPE_INDIVIDUAL || person.getIsUserAllowRead());
  	}


	 //////////////////////////
	 
	 
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			menu.add(0, MENU_REFRESH, 0, this.getResources().getString(R.string.menu_refresh_contact))
	        .setIcon(R.drawable.ic_menu_refresh);
			menu.add(0, MENU_NEW_GROUP, 0, this.getResources().getString(R.string.Title_Group_NewGroup_Activity))
	        .setIcon(R.drawable.group_icon);
		
			return super.onCreateOptionsMenu(menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			switch (item.getItemId()) {
			
			case MENU_REFRESH:
				// The dialog stays up until the receiver handles a CONTACT_LIST_REFRESH broadcast.
				makeWaitingDialog();
				refreshContactList();
				
				break;
			case MENU_NEW_GROUP:
				startActivity(new Intent(this, Group_NewGroup_Activity.class));
				break;
			}
	
			 return super.onOptionsItemSelected(item);
		}
	
	 // ******************
	 private void initializeTitleBar(){
			TextView headTitleTV = (TextView)findViewById(R.id.TitleBar_HeaderTitleTV);
			headTitleTV.setText(this.getResources().getString(R.string.Title_ContactList_Activity));
	
			_ll_filterBox = (LinearLayout) findViewById(R.id.ll_filterbox);
			
			_filterListBtn = (ImageButton)findViewById(R.id.TitleBar_RightImageBtn);
			setRightButtonOfTitleBar(_filterListBtn);
		}
		

		private void setRightButtonOfTitleBar(ImageButton rightImageBtn){
				rightImageBtn.setVisibility(View.VISIBLE);
				rightImageBtn.setImageResource(R.drawable.search);
				rightImageBtn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if(_ll_filterBox != null){
							// Showing the box also focuses the filter field so typing goes
							// straight into it; hiding it leaves the current filter text in place.
							if(_ll_filterBox.getVisibility() == View.GONE){
								_ll_filterBox.setVisibility(View.VISIBLE);
								_et_filterText.requestFocus();
							}
							else{
								_ll_filterBox.setVisibility(View.GONE);
							}
						}
					}
					
				}); 

			}
		
		
	////////////////
		private View.OnClickListener mButtonClick = new View.OnClickListener(){
			public void onClick(View v) {
		        // Clearing the text triggers mTextWatcher, which reruns the filter with an empty
		        // string.
		        _et_filterText.setText("");
			}
		};
			
		TextWatcher mTextWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				// The filter reruns after every edit, using the whole current text.
				_contactListAdapter.getFilter().filter(s.toString());
			}
		};
		
		

        //****************** list

        public synchronized void updateAdapter(){

			// Needs a pending change, a visible activity and a built adapter. The flag is cleared
			// only after a redraw, so several changes that arrive while paused produce one redraw
			// on resume.
			if(_isNeededToUpdate && _isOnTheScreen && _contactListAdapter != null){
				_contactListAdapter.setNewDatasource(_contactList);
				_contactListAdapter.update();

				_isNeededToUpdate = false;
        	}
        	
        }

        
        //*****progressDialog 
        
    	private void makeWaitingDialog()
    	{
    		cancelWaitingDialog();
    		
    		_progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.ProgressDialogStatement), true);
    		_progressDialog.setCancelable(true);
    		_progressDialog.show();
    	}
    	
    	private void cancelWaitingDialog()
    	{
    		if(_progressDialog != null && _progressDialog.isShowing()){
    			_progressDialog.cancel();
    		}
    		
    		
    	}
        
 
  	  //BroadCastReceiver
    	
    	private class ContactListBroadCastRceiver extends MyBroadcastReceiver
    	{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				
				synchronized (this) {
					
				// Must run first, because getBroadCastType and getIsResultOK are read after it.
				super.onReceive(context, intent);
				
				BroadCastType myBroadcastType = super.getBroadCastType();
	
				if(myBroadcastType != null){
					// On success each handled type marks the list for a redraw; MESSAGE_RECEIVED
					// does so only when its intent says a new contact was added.
					if(super.getIsResultOK()){ //返回resultCode成功
		
						switch (myBroadcastType) {
						case CONTACT_LIST_REFRESH:
							Toast.makeText(context, myBroadcastType.getSuccessMsg(), Toast.LENGTH_SHORT).show();
							_isNeededToUpdate = true;
							
							break;
							
						case MESSAGE_RECEIVED:
							boolean isNewContactAdded = intent.getBooleanExtra(RcEnum.INTENT_EXTRA_IS_NEW_CONTACT_ADDED, false);
	
							if(isNewContactAdded){
								_isNeededToUpdate = true;
							}
							
							break;	
							
						case CREATE_NEW_GROUP:
							_isNeededToUpdate = true;
							break;
							
						case ADD_PERSON_INTO_DB:
							Toast.makeText(context, myBroadcastType.getSuccessMsg(), Toast.LENGTH_SHORT).show();
							_isNeededToUpdate = true;
							break;
							
						case DELETE_PERSON_IN_DB:
							Toast.makeText(context, myBroadcastType.getSuccessMsg(), Toast.LENGTH_SHORT).show();
							_isNeededToUpdate = true;
							break;

						default:
							break;
						}
					}
					else{//返回resultCode失败
						// On failure the list is not marked, so updateAdapter below redraws only
						// if an earlier change is still pending.
						Toast.makeText(context, myBroadcastType.getFailMsg(), Toast.LENGTH_SHORT).show();
					}	
					
				}else{
					Toast.makeText(context, "Error3", Toast.LENGTH_SHORT).show();
				}
				
	
				
				//////////
				
				switch (myBroadcastType) {
				case CONTACT_LIST_REFRESH:
					// This switch sits outside the result check, so the refresh dialog closes on
					// both success and failure.
					cancelWaitingDialog();
					break;

				default:
					break;
				}
	
				// While paused this does nothing, and the flag waits for onResume.
				updateAdapter();
				
				}
				
			}
		
    	}
    	
    	
    	
    	
    	///////////////////////
    	
    	//检查是否需要更新ContactList
    	private boolean checkIsTimeToRefreshContactList(){
    		// Starts as true, so a stored value that fails to parse leaves the result as
    		// "refresh".
    		boolean needRefresh = true;
    		
    		SharedPreferences settings = getSharedPreferences(_prefFileName, MODE_PRIVATE);
        	String lastRefreshDateString = settings.getString(RcEnum.PREF_CONTACT_LIST_LAST_REFRESH_TIME, "");
        	try {
        		Date lastRefreshDate = RcEnum.SAVE_FORMAT.parse(lastRefreshDateString);
            	
        		// Checks whether the last refresh was less than a day ago and not in the future.
        		// Last refresh 5 h ago: plus one day is 19 h ahead, which is not before now; moved
        		// back it is not after now, so no refresh. Last refresh 30 h ago: plus one day is
        		// already past, so refresh. A future time also gives refresh.
        		lastRefreshDate.setDate(lastRefreshDate.getDate() + 1);
        		
        		Log.d("ContactList_Activity", "Last refresh Contact Time: " + lastRefreshDateString);
        		
            	if(lastRefreshDate.before(new Date()) == false){
            		lastRefreshDate.setDate(lastRefreshDate.getDate() - 1);
            		
            		if(lastRefreshDate.after(new Date()) == false){ 
            			needRefresh = false;
            		}
            	}
			} catch (Exception e) {
				//更新时间格式错误
			}
        	
    		return needRefresh;
    	}
    	
    	
    	private void autoSyncContactList() {
    		
    		if(checkIsTimeToRefreshContactList()){
    			refreshContactList();
    		}
    		else{
    			// With no refresh started, no broadcast will come, so any waiting dialog is closed
    			// here.
    			cancelWaitingDialog();
    		}
    		
    	}
    	
    	private void refreshContactList() {
    		// The receiver's CONTACT_LIST_REFRESH case is where this activity closes the waiting
    		// dialog and marks the list for a redraw.
    		_mainApplication.RefreshContactListFromServer();
    	}
    	
    	
    	
    	private void sendRefreshBroadcastMsg(){
    		Intent intent = new Intent();
    		intent.setAction(MyBroadcastReceiver.BroadCastType.DELETE_PERSON_IN_DB.getAction());
    		// Marked OK so the receiver takes its success branch and refreshes the list.
    		intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, true);
    		
    		sendBroadcast(intent);
    	}
    	
    	private void registerReceiver(){
    		IntentFilter mIntentFilter = new IntentFilter();
			// These actions must match the cases handled in onReceive; an action left out here
			// never reaches the receiver.
			mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.MESSAGE_RECEIVED.getAction());
			mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.CONTACT_LIST_REFRESH.getAction());
			mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.CREATE_NEW_GROUP.getAction());
			mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.ADD_PERSON_INTO_DB.getAction());
			mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.DELETE_PERSON_IN_DB.getAction());
	
			registerReceiver(_receiver, mIntentFilter);
    	}
}
