/*
 * Shows a screen with two stacked lists: a fixed two-entry list of priority options (unread and
 * important) and a paged list of last-message summaries read from MainApplication. onCreate finds
 * the views, loads the first page, builds both adapters and registers a broadcast receiver.
 * onResume resets paging to the first page and reloads, and the receiver reloads after every
 * broadcast while the screen is visible. A title-bar search button toggles a filter box that hides
 * the priority list and passes typed text to the conversation adapter's filter. The footer button
 * grows the page by 14 records, and the first option's unread count is kept in step with
 * MainApplication.
 */
package com.pelnorex.rccRed.conversation_list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnorex.rccRed.AsyncTask.RecvMsg_ConnectTask;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.LastMsgObj;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.sql_helper.Conversation_SqlHelper;

import java.util.ArrayList;

public class StarredConversationList_Activity extends Activity {

	/**
	 * Page size used for both the first load and each footer click, so two clicks after a full
	 * first page request 42 records.
	 */
	private static final int INI_NUM_OF_RECORDS = 14;
	public static final	int	MENU_REFRESH = 0;
	private ConversationList_Adapter _conAdapter;
	private StarredOptionList_Adapter _priorityAdapter;
	/**
	 * After each load this is replaced by the size actually returned, so it can be smaller than
	 * the page size.
	 */
	private int _currentNoOfRecords = INI_NUM_OF_RECORDS;
	public ArrayList<StarredOption> _priorityOptionList;
	
	/**
	 * Static, so it is shared by every instance of this activity; each load replaces it with a new
	 * list rather than changing it in place.
	 */
	public static ArrayList<LastMsgObj>	_lastMsgList;

	private MainApplication _mainApplication;
	private Conversation_SqlHelper _conversationSqlHelper;
	private String _userID;


	private long _previousBacktime = 0;
	private boolean _isNeedToQuitApp = false;


	private String _deviceUUID = "";
	private View _listViewFooter;
	private Button _listFooterButton;

	private boolean _isNeededToUpdateArrayList = false;
	/**
	 * True only between onResume and onPause; updateArrayList and both adapter updates do nothing
	 * while it is false.
	 */
	private boolean _isOnTheScreen = false;
	private LinearLayout _ll_filterBox;
	private LinearLayout _ll_traditionalList, _ll_priorityList;
	private ImageButton  _btn_cancelFilter, _filterListBtn;
	private EditText     _et_filterText;
	private ListView _lv_traditionalList, _lv_priorityList;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: initializeListView must run before updateLastMsgListFromMainApplication,
		// which sets the footer button's visibility, and adapters must exist before initialize
		// attaches them.
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.starred_conversation_list);
		initializeTitleBar();
		initializeListView();

		_mainApplication = (MainApplication) this.getApplication();
		_conversationSqlHelper = _mainApplication.getConversationDBHelper();
		_userID = _mainApplication.getUserID();
		_deviceUUID = _mainApplication.getUUID();

		_currentNoOfRecords = INI_NUM_OF_RECORDS;
		// Fills the static _lastMsgList before the conversation adapter is built on it.
		updateLastMsgListFromMainApplication();

		_priorityOptionList = getOptions();
				
		// The receiver must exist before registerReceiver passes it to the system.
		_receiver = new ConversationListReceiver();
		_conAdapter = new ConversationList_Adapter(this, _lastMsgList);
		_priorityAdapter = new StarredOptionList_Adapter(this, _priorityOptionList);
		_isNeededToUpdateArrayList = true;


		registerReceiver();
		
		initialize();
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Must be set before updateArrayList, which skips its reload while the flag is false.
		_isOnTheScreen = true;

		hideKeyboard();
		
		// Returning to the screen always drops back to the first page, discarding pages added with
		// the footer.
		_currentNoOfRecords = INI_NUM_OF_RECORDS;
		updateArrayList();
		
		// Clearing the text fires mTextWatcher, which resets the adapter filter.
		if (_et_filterText!=null) _et_filterText.setText("");
		// Restores the priority list in case the filter box hid it; onPause has already hidden the
		// box.
		if (_ll_priorityList!=null) {
			if (_ll_priorityList.getVisibility()==View.GONE) _ll_priorityList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		_isOnTheScreen = false;
		
		if (_ll_filterBox!=null) _ll_filterBox.setVisibility(View.GONE);
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();

		// Pairs with registerReceiver in onCreate, so the receiver stays registered for the whole
		// life of the activity, not only while visible.
		unregisterReceiver(_receiver);
	}

	@Override
	public void onBackPressed(){

		// Two presses within 3000 ms exit. Example: presses at 0 and 2000 ms call
		// super.onBackPressed; a second press at 4000 ms only clears the flag, so the next press
		// shows the toast again and starts a new window.
		if (!_isNeedToQuitApp){
			_isNeedToQuitApp = true;
			Toast.makeText(StarredConversationList_Activity.this, getResources().getString(R.string.guide_quit_application), Toast.LENGTH_LONG).show();
			_previousBacktime = System.currentTimeMillis();
		}else{
			if((System.currentTimeMillis() - _previousBacktime) < 3000){

				super.onBackPressed();  //exit the app	  
			}else{
				_isNeedToQuitApp = false;
			}
		}
	}
	

/*--------------------------------------------------------  Below for init    -----------------------------------------------------------------------------*/		
	
	private void initialize() {
		_lv_priorityList.setAdapter(_priorityAdapter);
		_lv_traditionalList.setAdapter(_conAdapter);
		_lv_priorityList.setOnItemClickListener(onStarredItemClick);
		_lv_traditionalList.setOnItemClickListener(onListItemClick);
		// Runs after setAdapter because the height is measured from the adapter's own row views.
		setPriorityListViewHeightBasedOnChildren();
	}	

	/**
	 * Both options start with an unread count of 0; the unread option must stay at index 0 because
	 * updateArrayList writes the count into element 0.
	 */
	private ArrayList<StarredOption> getOptions() {
		StarredOption opt1 = new StarredOption(StarredOption.DisplayOptions.UNREAD, 
				getResources().getString(R.string.Title_Prority_Unread), R.drawable.priority_unread, 0);
		StarredOption opt2 = new StarredOption(StarredOption.DisplayOptions.IMPORTANT, 
				getResources().getString(R.string.Title_Prority_Important), R.drawable.priority_important, 0);
		
		ArrayList<StarredOption> optionList = new ArrayList<StarredOption>();
		optionList.add(opt1);
		optionList.add(opt2);
		
		return optionList;
	}
	
	private void initializeTitleBar() {
		TextView headTitleTV = (TextView) findViewById(R.id.TitleBar_HeaderTitleTV);
		headTitleTV.setText(getResources().getString(R.string.Title_ConversationList_Activity));
		_ll_filterBox = (LinearLayout) findViewById(R.id.ll_filterbox);
		_btn_cancelFilter = (ImageButton) findViewById(R.id.btn_cancelFilter);
		_btn_cancelFilter.setOnClickListener(mButtonClick);
		_et_filterText = (EditText) findViewById(R.id.et_filterText);
		_et_filterText.addTextChangedListener(mTextWatcher);
		_et_filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only real key events for Enter or Search hide the keyboard; editor actions
				// arriving with a null event are skipped, and returning false keeps default
				// handling.
				if(event != null &&
						(event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) hideKeyboard();

				return false;
			}
		});
		
		_filterListBtn = (ImageButton) findViewById(R.id.TitleBar_RightImageBtn); setRightButtonOfTitleBar(_filterListBtn);
	}
	
	
	private void initializeListView() {
		_ll_traditionalList = (LinearLayout) findViewById(R.id.ll_traditionalList); 
		_ll_priorityList = (LinearLayout) findViewById(R.id.ll_priorityList); 
		_lv_traditionalList = (ListView) findViewById(R.id.lv_traditionalList);
		_lv_priorityList = (ListView) findViewById(R.id.lv_priorityList);
		
		// Both lists share one empty view.
		_lv_traditionalList.setEmptyView(findViewById(R.id.empty));
		_lv_priorityList.setEmptyView(findViewById(R.id.empty));
		
		// The footer is added here, before initialize calls setAdapter; its button loads the next
		// page.
		_listViewFooter = getLayoutInflater().inflate(R.layout.conversation_list_header, null);
		_listFooterButton = (Button)_listViewFooter.findViewById(R.id.btn_conversation_list_header);
		_listFooterButton.setOnClickListener(onListViewFooterClick);
		_lv_traditionalList.addFooterView(_listViewFooter);
	}
	
	private void setRightButtonOfTitleBar(ImageButton rightImageBtn) {
		rightImageBtn.setVisibility(View.VISIBLE);
		rightImageBtn.setImageResource(R.drawable.search);
		rightImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_ll_filterBox!=null) {
					// Opening the box hides the priority list and focuses the text; closing it
					// clears the text, shows the footer only if MainApplication has more than the
					// current count, and hides the keyboard.
					if (_ll_filterBox.getVisibility()==View.GONE) {
							_ll_filterBox.setVisibility(View.VISIBLE);
							_ll_priorityList.setVisibility(View.GONE);
							_et_filterText.requestFocus();
						} else {
							_ll_filterBox.setVisibility(View.GONE);
							_ll_priorityList.setVisibility(View.VISIBLE);
							_et_filterText.setText("");
							_listFooterButton.setVisibility(_mainApplication.hasMoreLastMsg(_currentNoOfRecords)?View.VISIBLE:View.GONE);							
							hideKeyboard();
						}
				}	
            }
		 });
	}
	
	
	
/*--------------------------------------------------------   Above for init    -----------------------------------------------------------------------------*/

/*--------------------------------------------------------  Below for Listeners    -----------------------------------------------------------------------------*/		

	
	private View.OnClickListener mButtonClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Clearing the text resets the filter; the footer's visibility is recomputed because
			// typing may have hidden it.
			_et_filterText.setText("");
			_listFooterButton.setVisibility(_mainApplication.hasMoreLastMsg(_currentNoOfRecords)?View.VISIBLE:View.GONE);
			hideKeyboard();
		}
	};
	
	
	TextWatcher mTextWatcher = new TextWatcher() {
		
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence arg0, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			_conAdapter.getFilter().filter(s.toString());
			// The footer is hidden once the trimmed text has at least one character; only the
			// clear and close paths show it again.
			if (s.toString().trim().length()>=1 && _listFooterButton.getVisibility()==View.VISIBLE) _listFooterButton.setVisibility(View.GONE);
		}
	};
	
	
	//consuming the on Item Click event of a list item
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener
	(){
		@Override
		public void onItemClick(AdapterView<?>parent,
				View view, int position, long id) {
			try {
				Intent intent = new Intent(parent.getContext(), Conversation_Activity.class);
				// The position indexes the adapter's current, possibly filtered, items.
				LastMsgObj lastMsg = _conAdapter.getItem(position);



				intent.putExtra(RcEnum.INTENT_EXTRA_RECEIVER_ID, lastMsg.getUserID());
				intent.putExtra(RcEnum.INTENT_EXTRA_IS_RECEIVER_A_GROUP, lastMsg.getPersonType()==1);
				// Name is the first name plus a space and the last name when the last name is not
				// empty; "First" and "Last" give "First Last", "First" and "" give "First".
				intent.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME, lastMsg.getPersonName() + (lastMsg.getPersonLastName().equals("") ? "" : " "+lastMsg.getPersonLastName()));
				intent.putExtra(RcEnum.INTENT_EXTRA_IS_ALLOW_WRITE, lastMsg.getIsUserAllowWrite());
				intent.putExtra(RcEnum.INTENT_EXTRA_IS_ALLOW_COPY, lastMsg.getIsUserAllowCopy());

				parent.getContext().startActivity(intent);
				// onResume reloads the list anyway when this screen returns.
				_isNeededToUpdateArrayList = true;

			}catch(Exception E) {

				// Any failure while building or starting the intent shows a short code toast
				// instead of ending the activity.
				Toast.makeText(parent.getContext(), "Error30", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	
	//consuming the on Item Click event of a list item
	private AdapterView.OnItemClickListener onStarredItemClick = new AdapterView.OnItemClickListener
	(){
		@Override
		public void onItemClick(AdapterView<?>parent,
				View view, int position, long id) {


			try {
				// The position indexes _priorityOptionList directly, the same list the priority
				// adapter was built on.
				StarredOption priorityOption = _priorityOptionList.get(position);
				
				Intent intent = new Intent(parent.getContext(), StarredConversation_Activity.class);

				// The option travels as its enum name string.
				intent.putExtra(RcEnum.INTENT_EXTRA_STARRED_OPTION, priorityOption.getDisplayOption().toString());
				intent.putExtra(RcEnum.INTENT_EXTRA_STARRED_TITLE, priorityOption.getTitle().toString());

				parent.getContext().startActivity(intent);
				_isNeededToUpdateArrayList = true;

			}catch(Exception E) {
				Toast.makeText(parent.getContext(), "Error31", Toast.LENGTH_SHORT).show();
			}
		}
	};	
	
	
	private View.OnClickListener onListViewFooterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Example: after a first load of 14 records this requests 28; if only 20 come back,
			// _currentNoOfRecords becomes 20 and the next click requests 34.
			_currentNoOfRecords = _currentNoOfRecords + INI_NUM_OF_RECORDS;
			
			// Transcript mode is off during the reload so the data change does not scroll the list
			// to its end; the posted runnable restores it after the current UI work.
			_lv_traditionalList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			
			updateArrayList();

			_lv_traditionalList.post(new Runnable() {
	            @Override
	            public void run() {
	                    _lv_traditionalList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
	            }
	    });

		}
	};

/*--------------------------------------------------------   Above for Listeners    -----------------------------------------------------------------------------*/			

	private void hideKeyboardLayout()
	{
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	

	private void hideKeyboard() {
		// getCurrentFocus returns null when no view has focus; the resulting exception is
		// swallowed, so the call then does nothing.
		try {

			InputMethodManager mgr =
					(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

		} catch(Exception e)
		{

		}

	}
	
	/**
	 * Measures every row with unspecified specs and sets the height to the rows, padding and one
	 * divider between each pair; two 60 px rows with a 1 px divider and no padding give 121 px, so
	 * all rows show without inner scrolling.
	 */
	private void setPriorityListViewHeightBasedOnChildren() {

		int totalHeight = 0;    
		for (int i = 0; i < _priorityAdapter.getCount(); i++) { 
			View listItem = _priorityAdapter.getView(i, null, _lv_priorityList); 
			listItem.measure(0, 0); 
			totalHeight += listItem.getMeasuredHeight();
		} 

		ViewGroup.LayoutParams params = _lv_priorityList.getLayoutParams();
		params.height = totalHeight + (_lv_priorityList.getListPaddingTop() + _lv_priorityList.getListPaddingBottom())
				+ (_lv_priorityList.getDividerHeight() * (_priorityAdapter.getCount() - 1)); 

		_lv_priorityList.setLayoutParams(params); 

	}
	

	private void setTradListViewHeightBasedOnChildren() {

		int totalHeight = 0;    
		for (int i = 0; i < _conAdapter.getCount(); i++) { 
			View listItem = _conAdapter.getView(i, null, _lv_traditionalList); 
			listItem.measure(0, 0); 
			totalHeight += listItem.getMeasuredHeight();
		} 

		// the extra 80 leaves room for the footer button
		ViewGroup.LayoutParams params = _lv_traditionalList.getLayoutParams();
		// Dividers are counted once per row here, not once per gap; three 50 px rows with 2 px
		// dividers and no padding give 150 + 6 + 80 = 236 px.
		params.height = totalHeight + (_lv_traditionalList.getListPaddingTop() + _lv_traditionalList.getListPaddingBottom())
				+ (_lv_traditionalList.getDividerHeight() * (_conAdapter.getCount())) + 80; 

		_lv_traditionalList.setLayoutParams(params); 

	}

	
	
	
	/**
	 * Enter reports the key as handled; Search and every other key report it as not handled.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event){
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			ret = true;
			break;
		case KeyEvent.KEYCODE_SEARCH:
			break;
		}
		return ret;
	}


/*--------------------------------------------------------  Below for MENU    -----------------------------------------------------------------------------*/		
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id MENU_REFRESH is what onOptionsItemSelected matches on.
		menu.add(0, MENU_REFRESH, 0, getResources().getString(R.string.menu_refresh)).setIcon(R.drawable.ic_menu_refresh);

		return super.onCreateOptionsMenu(menu);
		
	}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {

    case MENU_REFRESH:
    	refreshConversationList();
        break;
    }
    return super.onOptionsItemSelected(item);
	}
	
	
	
	private void refreshConversationList()
	{
		// A new task is started on each selection, with null in the fifth and last argument
		// positions.
		new RecvMsg_ConnectTask(this, _mainApplication, _userID, _deviceUUID, null, _conversationSqlHelper, null).execute();	
	}
	
	

	
/*--------------------------------------------------------  Above for MENU    -----------------------------------------------------------------------------*/		

	

	private void updateLastMsgListFromMainApplication()
	{
		// Requests at least one page: a count of 5 left by a short load still requests 14, while
		// 28 requests 28. The count then becomes the returned size, and the footer shows only when
		// MainApplication reports more than that.
		_lastMsgList = _mainApplication.getLastMsgObjArray(INI_NUM_OF_RECORDS>_currentNoOfRecords?INI_NUM_OF_RECORDS:_currentNoOfRecords);
		_currentNoOfRecords = _lastMsgList.size();
		_listFooterButton.setVisibility(_mainApplication.hasMoreLastMsg(_currentNoOfRecords)?View.VISIBLE:View.GONE);
	}

	/**
	 * Reloads the page, pushes it to the conversation adapter, then copies MainApplication's
	 * unread count into the first option, refreshing the priority adapter only when that count
	 * changed.
	 */
	private synchronized void updateArrayList() {

		if(_isOnTheScreen) {
			_isNeededToUpdateArrayList = false;

			updateLastMsgListFromMainApplication();

			updateAdapter();

            int curUnread = _mainApplication.getLastMsgNoOfUnread();
            if (curUnread!=_priorityOptionList.get(0).getUnread()){
            	_priorityOptionList.get(0).setUnread(_mainApplication.getLastMsgNoOfUnread());
            	updatePriorityAdapter();   

            }
		}
	}

	public synchronized void updateAdapter() {
		if(_isOnTheScreen && _conAdapter!=null) {
			// The adapter gets both the current page and the array from the no-argument
			// getLastMsgObjArray, then the list is resized to its new rows.
			_conAdapter.setNewDatasource(_lastMsgList);
			
			_conAdapter.updateFullList(_mainApplication.getLastMsgObjArray());
			_conAdapter.update();
			setTradListViewHeightBasedOnChildren();
		}
	}
	
	public synchronized void updatePriorityAdapter() {
		if(_isOnTheScreen && _priorityAdapter!=null) {
			_priorityAdapter.update();
		}
	}	



	private void registerReceiver()
	{
		IntentFilter mIntentFilter = new IntentFilter();
		// These four actions are all the receiver handles; each ends in a reload attempt.
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.MESSAGE_SENT.getAction());
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.MESSAGE_RECEIVED.getAction());
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.CONTACT_LIST_REFRESH.getAction());
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.DELETE_MESSAGE.getAction());

        
		registerReceiver(_receiver, mIntentFilter);
	}

	private ConversationListReceiver _receiver;
	/**
	 * super.onReceive parses the type and result first; the getters used below read what it
	 * stored.
	 */
	private class ConversationListReceiver extends MyBroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			super.onReceive(context, intent);

			BroadCastType broadcastType = super.getBroadCastType();
			
			if(broadcastType != null){
				if(super.getIsResultOK())
					switch(broadcastType){

					// The first three cases fall through into DELETE_MESSAGE, so all four only set
					// the same flag.
					case CONTACT_LIST_REFRESH:
					case MESSAGE_SENT:
					case MESSAGE_RECEIVED:
						if(!_isNeededToUpdateArrayList) _isNeededToUpdateArrayList = true;
					case DELETE_MESSAGE:
						if(!_isNeededToUpdateArrayList) _isNeededToUpdateArrayList = true;
						break;
					}

			}else{
				// A broadcast with no recognised type shows a short code toast.
				Toast.makeText(context, "Error10", Toast.LENGTH_SHORT).show();
			}

			// Runs for every broadcast, including failed or unrecognised ones; updateArrayList
			// itself skips the reload while the screen is not visible.
			updateArrayList();
		}

	}

}
