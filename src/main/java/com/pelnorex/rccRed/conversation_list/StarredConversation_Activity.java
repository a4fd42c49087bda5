/*
 * Lists the messages of all conversations that match one priority option of the conversation
 * tab: the unread messages or the important (bookmarked) ones, oldest first, through
 * StarredConversation_Adapter. It reuses the chat page layout without its input bar and offers
 * the chat page's multi-select: bookmark, remove bookmark and delete. The list is reloaded from
 * the database on resume and on every received or deleted message; unread messages count as
 * read once the screen is closed.
 */
package com.pelnorex.rccRed.conversation_list;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MessageArray;
import com.pelnorex.rccRed.rc_object.MessageObj;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.PersonObj;
import com.pelnorex.rccRed.sql_helper.Conversation_SqlHelper;

import java.util.ArrayList;

public class StarredConversation_Activity extends ListActivity {

	private final static int MENU_SELECT_MULTI_MSG = 4;

	private MainApplication _mainApplication;
	private Conversation_SqlHelper _conversationDBHelper;
	private StarredConversation_Adapter _adapter;
	private String _userID;
	private StarredOption.DisplayOptions _displayOption;
	private boolean _isInMultiSelectMode = false;

	/**
	 * The list shown by the adapter, and one selection flag per message at the same index.
	 */
	private MessageArray _messageArray;
	private ArrayList<Boolean> _isSelectedArray;

	private ListView _listView;
	private View _popoutMenuLayout;
	private ToggleButton _selectAllMsgBtn;
	private StarredConversationReceiver _receiver;

	private int _listViewIndex;
	private int _listViewTop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_main_page);

		_mainApplication = (MainApplication) getApplication();
		_userID = _mainApplication.getUserID();
		_conversationDBHelper = _mainApplication.getConversationDBHelper();

		// The option travels as its enum name, "UNREAD" or "IMPORTANT"
		_displayOption = StarredOption.DisplayOptions.valueOf(getIntent().getStringExtra(RcEnum.INTENT_EXTRA_STARRED_OPTION));

		// nothing is written from this page, so the input bar and the attachment panel stay hidden
		findViewById(R.id.conversation_edittext_layout).setVisibility(View.GONE);
		findViewById(R.id.conversation_sharemedia_layout).setVisibility(View.GONE);

		initializeTitleBar();
		initializePopOutMenu();

		_messageArray = new MessageArray();
		_isSelectedArray = new ArrayList<Boolean>();
		_adapter = new StarredConversation_Adapter(this, _messageArray, _isSelectedArray);
		_listView = getListView();
		setListAdapter(_adapter);

		_receiver = new StarredConversationReceiver();
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.MESSAGE_RECEIVED.getAction());
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.DELETE_MESSAGE.getAction());
		registerReceiver(_receiver, mIntentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back from the image viewer only restores the scroll position
		if (_adapter.getHaveDisplayingImage()) {
			resumeListPosition();
			_adapter.resetHaveDisplayingImage();
		} else {
			showMsg();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (_adapter.getHaveDisplayingImage()) {
			saveCurrentListPosition();
		} else if (isFinishing()) {
			updateShownMsgToRead();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(_receiver);
	}

	@Override
	public void onBackPressed() {
		// Back leaves multi-select first
		if (_popoutMenuLayout.getVisibility() == View.VISIBLE) {
			hideMultiSelectInterface();
		} else {
			super.onBackPressed();
		}
	}

	private void initializeTitleBar() {
		TextView headTitleTV = (TextView) findViewById(R.id.TitleBar_HeaderTitleTV);
		headTitleTV.setText(getIntent().getStringExtra(RcEnum.INTENT_EXTRA_STARRED_TITLE));

		TextView headTitleUsername = (TextView) findViewById(R.id.TitleBar_HeaderTitleUsername);
		headTitleUsername.setText(_userID);

		findViewById(R.id.TitleBar_LeftImageBtn).setVisibility(View.GONE);
		findViewById(R.id.TitleBar_RightImageBtn).setVisibility(View.GONE);
	}

	private void initializePopOutMenu() {
		_popoutMenuLayout = findViewById(R.id.conversation_popout_menu);
		_popoutMenuLayout.setVisibility(View.GONE);

		_selectAllMsgBtn = (ToggleButton) findViewById(R.id.conversation_selectAllBtn);
		_selectAllMsgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < _isSelectedArray.size(); i++) {
					_isSelectedArray.set(i, ((ToggleButton) v).isChecked());
				}
				_adapter.updateSelected();
			}
		});

		((Button) findViewById(R.id.conversation_addBookmarkBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				markImportantMultiMsg(true);
				hideMultiSelectInterface();
			}
		});

		((Button) findViewById(R.id.conversation_removeBookmarkBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				markImportantMultiMsg(false);
				hideMultiSelectInterface();
			}
		});

		// deletion reads the selection flags, so it runs before multi-select closes
		((Button) findViewById(R.id.conversation_deleteBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeMultiMsg();
				hideMultiSelectInterface();
			}
		});

		((Button) findViewById(R.id.conversation_cancelBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMultiSelectInterface();
			}
		});
	}

	private void showMultiSelectInterface() {
		if (!_isInMultiSelectMode) {
			// arriving messages must not move the list while rows are being picked
			_listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			_isInMultiSelectMode = true;
			_popoutMenuLayout.setVisibility(View.VISIBLE);
			_adapter.updateSelected();
		}
	}

	private void hideMultiSelectInterface() {
		for (int i = 0; i < _isSelectedArray.size(); i++) {
			_isSelectedArray.set(i, false);
		}
		_popoutMenuLayout.setVisibility(View.GONE);
		_isInMultiSelectMode = false;
		if (_selectAllMsgBtn.isChecked()) {
			_selectAllMsgBtn.setChecked(false);
		}
		_listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		_adapter.updateSelected();
	}

	/**
	 * Reloads the matching messages of all conversations from the database; the adapter then
	 * rebuilds one unselected flag per message.
	 */
	private void showMsg() {
		ArrayList<MessageObj> tmpMsgArray;
		if (_displayOption == StarredOption.DisplayOptions.UNREAD) {
			tmpMsgArray = _conversationDBHelper.getUnreadMsgArray();
		} else {
			tmpMsgArray = _conversationDBHelper.getImportantMsgArray();
		}

		synchronized (_messageArray) {
			_messageArray.clear();
			for (MessageObj msg : tmpMsgArray) {
				// the adapter shows "至 " and the sender name on own messages, so an own message
				// carries the name of its receiver
				if (msg.getType() == MessageObj.TYPE_BY_PHONE_OWNER) {
					msg.setSenderName(getContactPersonName(msg.getReceiverID()));
				}
				_messageArray.add(msg);
			}
		}
		_adapter.update();
	}

	private String getContactPersonName(String personID) {
		PersonObj person = _mainApplication.getContactByPersonID(personID);
		if (person == null) {
			return personID;
		}
		return person.getName() + (person.getLastName().equals("") ? "" : " " + person.getLastName());
	}

	/**
	 * Marks the conversations of the shown unread messages as read, as opening each chat would.
	 */
	private void updateShownMsgToRead() {
		if (_displayOption != StarredOption.DisplayOptions.UNREAD) {
			return;
		}
		ArrayList<String> contactPersonIDs = new ArrayList<String>();
		for (int i = 0; i < _messageArray.size(); i++) {
			String contactPersonID = _conversationDBHelper.getContactPersonID(_messageArray.get(i));
			if (!contactPersonIDs.contains(contactPersonID)) {
				contactPersonIDs.add(contactPersonID);
				_conversationDBHelper.updateAllMsgToRead(contactPersonID);
			}
		}
	}

	private void markImportantMultiMsg(boolean setImportant) {
		synchronized (this) {
			ArrayList<String> msgIDs = new ArrayList<String>();
			for (int i = 0; i < _isSelectedArray.size(); i++) {
				if (_isSelectedArray.get(i) == true) {
					msgIDs.add(_messageArray.get(i).getMsgID());
				}
			}
			int updatedMsgNum = _conversationDBHelper.updateMsgImportance(msgIDs, setImportant);
			// success only when every selected message was updated
			if (updatedMsgNum == msgIDs.size()) {
				Toast.makeText(_mainApplication.getApplicationContext(), getResources().getString(setImportant ? R.string.bookmark_success : R.string.remove_bookmark_success), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(_mainApplication.getApplicationContext(), getResources().getString(setImportant ? R.string.bookmark_fail : R.string.remove_bookmark_fail), Toast.LENGTH_SHORT).show();
			}
			// an important list drops the messages whose bookmark was removed
			showMsg();
		}
	}

	private void removeMultiMsg() {
		synchronized (this) {
			int errorCount = 0;
			for (int i = 0; i < _isSelectedArray.size(); i++) {
				if (_isSelectedArray.get(i) == true) {
					MessageObj msg = _messageArray.get(i);
					if (_conversationDBHelper.removeMsg(msg.getMsgID(), _conversationDBHelper.getContactPersonID(msg)) <= 0) {
						errorCount++;
					}
				}
			}
			if (errorCount == 0) {
				sendDeleteBroadcastMsg();
			} else {
				Toast.makeText(this, getResources().getString(R.string.remove_message_fail), Toast.LENGTH_SHORT).show();
			}
			showMsg();
		}
	}

	private void sendDeleteBroadcastMsg() {
		Intent intent = new Intent();
		intent.setAction(MyBroadcastReceiver.BroadCastType.DELETE_MESSAGE.getAction());
		sendBroadcast(intent);
	}

	private void saveCurrentListPosition() {
		_listViewIndex = _listView.getFirstVisiblePosition();
		View v = _listView.getChildAt(0);
		_listViewTop = (v == null) ? 0 : v.getTop();
	}

	private void resumeListPosition() {
		_listView.setSelectionFromTop(_listViewIndex, _listViewTop);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(4, MENU_SELECT_MULTI_MSG, 4, getResources().getString(R.string.menu_select_multi_msg)).setIcon(R.drawable.check_box_selector);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SELECT_MULTI_MSG:
			showMultiSelectInterface();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lets the adapter ask whether rows are being selected.
	 */
	protected boolean getIsMultiSelectMode() {
		return _isInMultiSelectMode;
	}

	/**
	 * Reloads the list on every received or deleted message, this page's own deletions included.
	 */
	private class StarredConversationReceiver extends MyBroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
			if (super.getBroadCastType() != null) {
				showMsg();
			}
		}
	}
}
