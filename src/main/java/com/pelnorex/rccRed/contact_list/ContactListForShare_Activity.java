/*
 * Lists the contacts the user can write to, so that text or images sent from another app's share
 * action can be passed to a chosen contact's conversation screen. onCreate loads the list and
 * registers a broadcast receiver. When a refresh, group or person broadcast succeeds, the receiver
 * reloads the list from the application object and marks the adapter stale. The adapter is rebuilt
 * only through updateAdapter, which waits until the screen is visible, so changes that arrive
 * while paused appear on the next resume. Tapping a contact asks for confirmation, checks
 * permissions, copies the shared payload into the conversation intent and finishes this screen.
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
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.conversation_list.Conversation_Activity;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.PersonObj;

import java.util.ArrayList;
import java.util.Date;

public class ContactListForShare_Activity extends ListActivity {
	private EditText _et_filterText;
	private ImageButton _btn_cancelFilter;
	private LinearLayout _ll_filterBox;
	private ImageButton _filterListBtn;

	private MainApplication _mainApplication;
	private ArrayList<PersonObj> _contactList;
	private ProgressDialog _progressDialog;
	private ListView _listView;
	private ContactList_Adapter _contactListAdapter;
	private String _userID;
	private boolean _isStaff = false;
	/**
	 * Name of the shared-preferences file that checkIsTimeToRefreshContactList reads the last
	 * refresh time from.
	 */
	private String _prefFileName = RcEnum._prefFileName;
	
	private ContactListBroadCastRceiver _receiver;
	/**
	 * Set when the contact data has changed but the adapter has not been given it yet; only
	 * updateAdapter clears it, after a rebuild.
	 */
	private boolean _isNeededToUpdate = false;
	/**
	 * True between onResume and onPause; updateAdapter rebuilds the list only while this is set.
	 */
	private boolean _isOnTheScreen = false;
	public static final int MENU_REFRESH = Menu.NONE + 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);

		_mainApplication = (MainApplication) this.getApplication();
		_listView = this.getListView();
		_listView.setEmptyView(findViewById(R.id.empty));
		_userID = _mainApplication.getUserID();
		_isStaff = _mainApplication.getIsStaffUser();
		_contactList = new ArrayList<PersonObj>();
		_receiver = new ContactListBroadCastRceiver();
		// Makes the first onResume push the list loaded in initialize into the adapter once.
		_isNeededToUpdate=true;

		initializeTitleBar();
		// initialize registers the receiver that onDestroy unregisters, so registration and
		// removal stay paired over the activity's lifetime.
		initialize();
	}

	@Override
	public void onResume() {
		super.onResume();
		_isOnTheScreen = true;
		// Visibility is set before this call because updateAdapter skips its work while the screen
		// is hidden; any change received while paused is applied here.
		updateAdapter();
		autoSyncContactList();
	}

	@Override
	public void onPause() {
		super.onPause();
		_isOnTheScreen = false;
		
		// Hiding the filter box on pause means it is closed whenever the screen comes back.
		_ll_filterBox.setVisibility(View.GONE);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(_receiver);
		super.onDestroy();
	}
	
	/**
	 * copies the shared text or images of the received intent into the given intent
	 * @param shareIntent
	 */
	private void getReceivedIntent(Intent shareIntent) {
		// The incoming intent is the one that launched this screen. Only send and send-multiple
		// actions with a non-null type are copied; any other intent leaves the output intent
		// unchanged.
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				handleSendText(intent, shareIntent); // Handle text being sent
			} else if (type.startsWith("image/")) {
				handleSendImage(intent, shareIntent); // Handle single image being sent
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			// For multiple items only image types are copied; a multiple send of text adds
			// nothing.
			if (type.startsWith("image/")) {
				handleSendMultipleImages(intent, shareIntent); // Handle multiple
																// images being
																// sent
			}
		}
	}
	
	private void handleSendText(Intent in, Intent out) {
		String sharedText = in.getStringExtra(Intent.EXTRA_TEXT);
		if (sharedText != null) {
			out.putExtra(RcEnum.INTENT_EXTRA_SHARE_TEXT, sharedText);
		}
	}
	
	private void handleSendImage(Intent in, Intent out) {
		Uri imageUri = (Uri) in.getParcelableExtra(Intent.EXTRA_STREAM);
		if (imageUri != null) {
			out.putExtra(RcEnum.INTENT_EXTRA_SHARE_IMAGE, imageUri);
		}
	}
	
	private void handleSendMultipleImages(Intent in, Intent out) {
		ArrayList<Uri> imageUris = in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (imageUris != null) {
			out.putExtra(RcEnum.INTENT_EXTRA_SHARE_IMAGES, imageUris);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The person is final so the dialog's button listener can still use it after this method
		// has returned.
		final PersonObj person = _contactListAdapter.getItem(position);

		final Context context = this;
		// An empty last name gives just the first name with no trailing space, so "Ann" with ""
		// becomes "Ann", and "Ann" with "Lee" becomes "Ann Lee".
		String target_person_name = person.getName()
				+ (person.getLastName().equals("") ? ""
						: " " + person.getLastName());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("和"+target_person_name+"分享?")
				.setPositiveButton("發送", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The permission checks run only after the user confirms, so a contact
						// that is not allowed still gets the dialog and then a toast.
						openConversationPage(person, context);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// nothing to do, the dialog just closes
					}
				});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * sets up the receiver, the list and the filter views
	 */
	private void initialize() {
		registerReceiver();

		_listView.setItemsCanFocus(false);
		// The list comes from the application object's writable-contact array; the receiver later
		// replaces this reference with a newly fetched array.
		_contactList = _mainApplication.getCanWriteContactPersonArray();
		_contactListAdapter = new ContactList_Adapter(this, _contactList);
		setListAdapter(_contactListAdapter);
		_contactListAdapter.update();

		_btn_cancelFilter = (ImageButton) findViewById(R.id.btn_cancelFilter);
		_btn_cancelFilter.setOnClickListener(mButtonClick);
		
		_et_filterText = (EditText) findViewById(R.id.et_filterText);
		_et_filterText.addTextChangedListener(mTextWatcher);
	}

	private void openConversationPage(PersonObj person, Context context) {
		String target_person_name = person.getName()
				+ (person.getLastName().equals("") ? ""
						: " " + person.getLastName());
				
		// Three conditions must all hold: the person is registered, type is 0 or read is allowed,
		// and write is allowed or type is 0. For example, a registered type 1 entry with read but
		// no write fails the last condition and gets the toast.
		if (checkIsAllowOpenConversationPage(person)
				&& (person.getIsUserAllowWrite() || person.getType() == PersonObj.TYPE_INDIVIDUAL)) {
			Intent intent = new Intent(context, Conversation_Activity.class);

			intent.putExtra(RcEnum.INTENT_EXTRA_RECEIVER_ID,person.getUserID());
			// Type 1 is passed to the conversation screen as a group.
			intent.putExtra(RcEnum.INTENT_EXTRA_IS_RECEIVER_A_GROUP,person.getType() == PersonObj.TYPE_GROUP);
			intent.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME,target_person_name);
			intent.putExtra(RcEnum.INTENT_EXTRA_IS_ALLOW_WRITE,person.getIsUserAllowWrite());
			intent.putExtra(RcEnum.INTENT_EXTRA_IS_ALLOW_COPY,person.getIsUserAllowCopy());
			// The shared text or image extras are added after the receiver details, taken from
			// this screen's launching intent.
			getReceivedIntent(intent);

			context.startActivity(intent);
			// Finishing removes this picker, so pressing back in the conversation does not return
			// here.
			this.finish();
		} else {
			Toast.makeText(this, "由於權限問題不能發送信息至" + target_person_name,
					Toast.LENGTH_SHORT).show();
		}
	}

	private boolean checkIsAllowOpenConversationPage(PersonObj person) {
		return (person.getIsRegistered()
				&& (person.getType() == PersonObj.TYPE_INDIVIDUAL || person
						.getIsUserAllowRead()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE,
				this.getResources().getString(R.string.menu_refresh_contact))
				.setIcon(R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The waiting dialog shown here is closed by the receiver when the CONTACT_LIST_REFRESH
		// broadcast arrives, whether it reports success or failure.
		case MENU_REFRESH:
			makeWaitingDialog();
			refreshContactList();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initializeTitleBar() {
		TextView headTitleTV = (TextView) this
				.findViewById(R.id.TitleBar_HeaderTitleTV);
		headTitleTV.setText(this.getResources().getString(
				R.string.Title_ContactList_Activity));

		
		// The filter box is looked up here so that the title bar's search button can toggle it.
		_ll_filterBox = (LinearLayout) findViewById(R.id.ll_filterbox);
		
		_filterListBtn = (ImageButton) findViewById(R.id.TitleBar_RightImageBtn);
		setRightButtonOfTitleBar(_filterListBtn);
	}
	
	private void setRightButtonOfTitleBar(ImageButton rightImageBtn) {
		rightImageBtn.setVisibility(View.VISIBLE);
		rightImageBtn.setImageResource(R.drawable.search);
		rightImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // filter list
				if (_ll_filterBox != null) {
					if (_ll_filterBox.getVisibility() == View.GONE) {
						_ll_filterBox.setVisibility(View.VISIBLE);
						// Focus moves into the filter field only when the box is opened.
						_et_filterText.requestFocus();
					} else {
						_ll_filterBox.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	// clears the filter text
	private View.OnClickListener mButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			_et_filterText.setText("");
		}
	};

	TextWatcher mTextWatcher = new TextWatcher() {
		// Starts at zero, so the first edit always passes the 800 ms check.
		private long lastTimeTextChanged;
		// Filters the text as it stands when the edits have paused for 800 ms.
		private final Runnable filterLater = new Runnable() {
			public void run() {
				_contactListAdapter.getFilter().filter(_et_filterText.getText().toString());
			}
		};

		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		}

		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
				int arg3) {
		}

		public void afterTextChanged(Editable s) {
			long currentTime = System.currentTimeMillis();
			// An edit applies the filter at once if more than 800 ms have passed since the previous
			// edit, or if the text is now empty; a quicker one is filtered 800 ms later unless
			// another edit comes first. For example, after edits at t and t+300 ms, the first one
			// filters at once and the second at t+1100 ms. Clearing through the cancel button
			// always refilters at once because the length is zero.
			_et_filterText.removeCallbacks(filterLater);
			if (currentTime - lastTimeTextChanged > 800L || s.length() == 0)
				_contactListAdapter.getFilter().filter(s.toString());
			else
				_et_filterText.postDelayed(filterLater, 800L);
			// The time is recorded on every edit, filtered or not, so steady fast typing filters
			// once it pauses.
			lastTimeTextChanged = currentTime;
		}
	};

	/**
	 * 如果_contactList 有資料變動，且此Activity是可視狀態，則更新adapter，反之則不需要
	 */
	public synchronized void updateAdapter() {
		// This can be reached from onResume or from the receiver. Because the flag is cleared only
		// after a rebuild, a call that is skipped leaves the update pending for the next one.
		if (_isNeededToUpdate && _isOnTheScreen && _contactListAdapter != null) {
			_contactListAdapter.setNewDatasource(_contactList);
			_contactListAdapter.update();
			_isNeededToUpdate = false;
		}
	}
	
	private void makeWaitingDialog() {
		// Any dialog already showing is cancelled first, so repeated refreshes do not stack
		// dialogs.
		cancelWaitingDialog();

		_progressDialog = ProgressDialog.show(ContactListForShare_Activity.this, "",
				this.getResources().getString(R.string.ProgressDialogStatement), true);
		// Cancelable lets the user dismiss it without waiting for the refresh broadcast.
		_progressDialog.setCancelable(true);
		_progressDialog.show();
	}

	private void cancelWaitingDialog() {
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.cancel();
	}

	private boolean checkIsTimeToRefreshContactList() {
		SharedPreferences preferences = this.getSharedPreferences(_prefFileName, MODE_PRIVATE);
		// A missing key gives an empty string, which fails to parse and leads to a refresh.
		String lastRefreshDateString = preferences.getString(RcEnum.PREF_CONTACT_LIST_LAST_REFRESH_TIME, "");
		
		boolean isRefresh = true;
		try {
			Date lastRefreshDate = RcEnum.SAVE_FORMAT.parse(lastRefreshDateString);
		    // Moving the stored time forward one day lets it be compared with now.
		    lastRefreshDate.setDate(lastRefreshDate.getDate() + 1);
		    Log.d("ContactList_Activity", "Last refresh Contact Time: "+lastRefreshDateString);

			// no refresh needed if the last refresh lies within the past day
			if (!lastRefreshDate.before(new Date())) {
				lastRefreshDate.setDate(lastRefreshDate.getDate() - 1);
				// Together these checks skip the refresh only when the last refresh lies between
				// one day ago and now. For example, with a last refresh at 10:00 yesterday and now
				// at 09:00, the shifted time of 10:00 today is not before now; shifted back to
				// 10:00 yesterday it is not after now, so no refresh runs. At 11:00 the first
				// check fails and a refresh runs. A stored time in the future also causes a
				// refresh.
				if (!lastRefreshDate.after(new Date())) {
					isRefresh = false;
				}
			}
		} catch (Exception e) {

		      // Any parse failure counts as due for a refresh.
		      isRefresh = true;
		}
	
		return isRefresh;
	}

	private void autoSyncContactList() {
		if (checkIsTimeToRefreshContactList()) {
			refreshContactList();
		} else {
			// When no refresh is due, any waiting dialog still showing is closed here.
			cancelWaitingDialog();
		}
	}

	private void refreshContactList() {
		_mainApplication.RefreshContactListFromServer();
	}
	
	private class ContactListBroadCastRceiver extends MyBroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The base receiver handles the intent before its type and result are read below.
			synchronized (this) {
				super.onReceive(context, intent);

				BroadCastType broadcastType = super.getBroadCastType();

				if (broadcastType != null) {
					if (super.getIsResultOK()) {
						switch (broadcastType) {
						case CONTACT_LIST_REFRESH: 
							Toast.makeText(context, broadcastType.getSuccessMsg(), Toast.LENGTH_SHORT).show();
							_isNeededToUpdate = true;
							break;
						case CREATE_NEW_GROUP:
							_isNeededToUpdate = true;
							break;
						case ADD_PERSON_INTO_DB:
							Toast.makeText(context, broadcastType.getSuccessMsg(), Toast.LENGTH_SHORT).show();
							_isNeededToUpdate = true;
							break;
						case DELETE_PERSON_IN_DB:
							Toast.makeText(context, broadcastType.getSuccessMsg(), Toast.LENGTH_SHORT).show();
							_isNeededToUpdate = true;
							break;
						}

						// The list reference is reloaded even while the screen is hidden;
						// updateAdapter then defers the rebuild until onResume.
						if (_isNeededToUpdate) {
							_contactList = _mainApplication.getCanWriteContactPersonArray();
							updateAdapter();
						}
					} else {
						// On failure the type's failure message is shown and the list is left
						// unchanged.
						Toast.makeText(context, broadcastType.getFailMsg(), Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(context, "Error3", Toast.LENGTH_SHORT).show();
				}

				// This runs outside the success branch, so a failed refresh also closes the
				// waiting dialog.
				if (broadcastType != null) {
					switch (broadcastType) {
					case CONTACT_LIST_REFRESH:
						cancelWaitingDialog();
						break;
					}
				}
			}
		}
	}

	private void registerReceiver() {
		IntentFilter mIntentFilter = new IntentFilter();
		// These four actions match the cases that onReceive handles.
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.CONTACT_LIST_REFRESH.getAction());
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.CREATE_NEW_GROUP.getAction());
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.ADD_PERSON_INTO_DB.getAction());
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.DELETE_PERSON_IN_DB.getAction());
		registerReceiver(_receiver, mIntentFilter);
	}
}
