/*
 * Shows one group's name and description, toggles for custom vibrate, custom sound and
 * notifications, and a button that opens the member list. On the first onResume, initializeGroup
 * shows any copy already stored through MainApplication and starts a ShowContact_ConnectTask. A
 * GET_GROUP_DETAILL broadcast with a good result then makes the receiver call setGroup, which
 * stores the group if it was missing and redraws the view. Toggle listeners only record new
 * values; onPause compares them with the stored ones and writes and broadcasts just the settings
 * that changed. The lifecycle methods and the receiver share the flag fields.
 */
package com.pelnorex.rccRed.show_contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelnorex.rccRed.AsyncTask.ShowContact_ConnectTask;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver.BroadCastType;
import com.pelnorex.rccRed.rc_object.PersonObj;

/**
 * Shows one group's details and the user's per-group vibrate, sound and notification settings. The
 * settings are saved on pause, only when they differ from the loaded or last saved values.
 */
public class ShowGroup_Activity extends Activity {
	private MainApplication _mainApplication;
	private ToggleButton _vibrateBtn, _soundBtn, _noticificationBtn;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it also hears broadcasts while the
	 * activity is paused.
	 */
	private ShowGroup_BroadCastRceiver _receiver;
	private String _groupID, _userID;
	private PersonObj _group;
	private ProgressDialog _progressDialog;
	
	/**
	 * Set from _group by setGroup; _isAllowAdmin and _isCorpGroup are passed to the member list
	 * when its button is tapped.
	 */
	private boolean _isAllowAdmin = false;
	private boolean _isInGroup = false;
	
	/**
	 * The plain flags hold the values loaded from the database or last saved, and the "New" flags
	 * hold what the toggles show now. doUpdateCustomerVibrateSound and doUpdateIsNotify compare
	 * the two to decide whether to write.
	 */
	private boolean _isCustomerVibrate = false, _isCustomerSound = false;
	private boolean _isCustomerVibrateNew = false, _isCustomerSoundNew = false;

	private boolean _isNotificationOn = true;
	private boolean _isNotificationOnNew = true;
	
	/**
	 * _groupIsInDB is false when initializeGroup finds no stored copy; setGroup then inserts
	 * _group, and addPersonIntoDB sets the flag only when the insert reports success.
	 */
	private boolean _groupIsInDB, _isCorpGroup;
	/**
	 * Set true only in onCreate and cleared after the first initializeGroup pass, so the load and
	 * task start happen once per instance even though onResume and every broadcast call
	 * initializeGroup again.
	 */
	private boolean _isNeededToInitializeGroup = false;
	/**
	 * True between onResume and onPause; initializeGroup does nothing while it is false.
	 */
	private boolean _isOnScreen = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_mainApplication = (MainApplication) getApplication();

		setContentView(R.layout.group_contact);
		
		_vibrateBtn = (ToggleButton) this.findViewById(R.id.vibrateBtn);
		_soundBtn = (ToggleButton) this.findViewById(R.id.soundBtn);
		_noticificationBtn = (ToggleButton) this
				.findViewById(R.id.noticificationBtn);

		initializeTitleBar();
		_userID = _mainApplication.getUserID();
		_groupID = getIntent().getStringExtra(
				RcEnum.INTENT_EXTRA_EMPLOYEE_ID);
		_receiver = new ShowGroup_BroadCastRceiver();
		_group = new PersonObj();
		_isNeededToInitializeGroup = true;

		registerReceiver();
		// Does nothing here because _isOnScreen is still false; the call in onResume does the
		// first load.
		initializeGroup(_groupID);
	}
	
	public void onResume(){
		super.onResume();
		_isOnScreen = true;
		initializeGroup(_groupID);
	}

	public void onPause() {
		super.onPause();
		_isOnScreen = false;
		// Toggle changes made while the screen is visible are written here, once, when the screen
		// is left or covered.
		doUpdateCustomerVibrateSound();
		doUpdateIsNotify();
		// Closes a still-showing waiting dialog so it does not stay up after the screen is hidden.
		cancelWaitingDialog();
	}

	public void onDestroy() {
		try {
			unregisterReceiver(_receiver);
			super.onDestroy();
		} catch (Exception e) {
			Log.d("Error", "ShowContact_Activity - onDestroy");
		}
	}

	/**
	 * show Title bar's title
	 */
	private void initializeTitleBar() {
		TextView headTitleTV = (TextView) findViewById(R.id.TitleBar_HeaderTitleTV);
		headTitleTV.setText(getResources().getString(
				R.string.Title_ShowGroup_Activity));
	}

	/**
	 * Adjust the _vibrateBtn and the _soundBtn, enabling the toggle buttons
	 * between on and off
	 */
	private void setCustomerVibrateSoundBtn(boolean isCustomerVibrate,
			boolean isCustomerSound) {
		try {
			// setChecked runs before this call's listener is attached, but a listener left by an
			// earlier call still fires and copies the value into the New flag, keeping it equal to
			// the shown state.
			_vibrateBtn.setChecked(isCustomerVibrate);
			_vibrateBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// Only records the choice; doUpdateCustomerVibrateSound decides on
							// pause whether to save it.
							_isCustomerVibrateNew = isChecked;
						}

					});

			_soundBtn.setChecked(isCustomerSound);
			_soundBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							_isCustomerSoundNew = isChecked;
						}
					});

		} catch (Exception e) {
			Log.d("Error", "ShowContact_Activity - setAddBtn");
		}
	}

	private void setNotificationBtn(boolean IsNotify) {
		try {

			// The toggle takes _isNotificationOn, which setGroup has just set from _group.
			_noticificationBtn.setChecked(_isNotificationOn);
			_noticificationBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// Only records the choice; doUpdateIsNotify compares it with
							// _isNotificationOn on pause.
							_isNotificationOnNew = isChecked;
						}

					});

		} catch (Exception e) {
			Log.d("Error", "ShowContact_Activity - setAddBtn");
		}
	}

	private void setNoOfGroupMemberView(Button showMemberList) {
		showMemberList.setEnabled(true);
		showMemberList.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extras read _group, _isCorpGroup and _isAllowAdmin at tap time, so they
				// carry the values from the latest setGroup.
				Intent intent = new Intent(ShowGroup_Activity.this,
						ShowGroupMember_Activity.class);
				intent.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME,
						_group.getName());
				intent.putExtra(RcEnum.INTENT_EXTRA_GROUP_ID, _groupID);
				intent.putExtra(RcEnum.INTENT_EXTRA_IS_CORPGROUP, _isCorpGroup);
				intent.putExtra(
						RcEnum.INTENT_EXTRA_IS_USER_ALLOW_TO_ADMIN,
						_isAllowAdmin);
				startActivity(intent);
			}
		});
	}

	/**
	 * Look up the group by its ID in the app database; if it exists there,
	 * show its information. Then fetch the group details with a ConnectTask.
	 */

	private synchronized void initializeGroup(String groupID) {
		// Example: onCreate calls with _isOnScreen false and nothing happens; onResume sets it
		// true and the body runs once, after which the cleared flag turns later calls into no-ops.
		if(_isOnScreen && _isNeededToInitializeGroup) {
			try {
				// check group is in db?
				PersonObj person = _mainApplication
						.getContactByPersonID(groupID);
				if (person == null) {
					_groupIsInDB = false;
				} else {
					_group = person;
					_groupIsInDB = true;
					// Vibrate and sound baselines are loaded only here; setGroup does not touch
					// them, so with no stored copy they keep their false defaults.
					_isCustomerVibrate = person.getCustomVibrate();
					_isCustomerSound = person.getCustomSound();

					_isCustomerVibrateNew = _isCustomerVibrate;
					_isCustomerSoundNew = _isCustomerSound;
					// Resetting each New flag to its baseline means nothing counts as changed
					// until the user moves a toggle.
					_isNotificationOnNew = _isNotificationOn;

					setGroup();
				}

				makeWaitingDialog();
				// _group, either the stored copy or an empty PersonObj, goes to the task; the
				// receiver's setGroup later reads this same field.
				new ShowContact_ConnectTask(this, groupID, _userID,
						ShowContact_ConnectTask.GET_GROUP_DETAILL_TASK, _group, null).execute();
			} catch (Exception e) {
				Log.d("Error", "ShowContact_Activity - initializeGroup");
			}
			// Cleared even after an exception, so a failed load is not retried by later onResume
			// or broadcast calls.
			_isNeededToInitializeGroup = false;
		}
	}

	private void setGroup() {
		// _group is the group the task just filled in (or the stored one).
		// check in database
		if (!_groupIsInDB) {
			addPersonIntoDB(_group);
		}
		// show group
		try {

			if(_group == null){
				Toast.makeText(this,"Error17",Toast.LENGTH_SHORT).show();
				this.finish();
			}
			
			_isInGroup = _group.getIsUserAllowRead();
			_isAllowAdmin = _group.getIsUserAllowAdmin();
			_isCorpGroup = _group.getIsCorpGroup();
			_isNotificationOn = _group.getIsNotificationOn();
			// Copying the value into the New flag makes the toggle state match the saved one and
			// drops any unsaved change; after doUpdateIsNotify saves false, both fields become
			// false and the next pause writes nothing.
			_isNotificationOnNew = _isNotificationOn;

			showGroupContact(_group);
			
		} catch (Exception e) {
			Log.d("Error", "ShowContact_Activity - setGroup");
		}
		// Closes the dialog that initializeGroup opened, also when showing the group failed.
		cancelWaitingDialog();
	}

	/**
	 * show the information of group
	 */
	private void showGroupContact(PersonObj group) {
		try {
			TextView name = (TextView) findViewById(R.id.Group_Contact_Name_TextView);
			TextView description = (TextView) findViewById(R.id.Group_Contact_Description_TextView);
			TextView titleName = (TextView) findViewById(R.id.Group_Contact_ChinAndEngName_TextView);
			Button showMemberList = (Button) findViewById(R.id.Group_Contact_CheckMemberListBtn);

			name.setText(group.getName());
			titleName.setText(group.getName());
			description.setText(group.getDescription());

			setCustomerVibrateSoundBtn(_isCustomerVibrate, _isCustomerSound);
			setNotificationBtn(_isNotificationOn);

			setNoOfGroupMemberView(showMemberList);

		} catch (Exception e) {
			Log.d("Error18", "ShowContact_Activity - showGroupContact");
		}

	}

	/**
	 * read the person object and then add the person into the database.
	 */
	private void addPersonIntoDB(PersonObj person) {
		try {

			// The broadcast and the flag follow only a reported successful insert; otherwise
			// _groupIsInDB stays false and the next setGroup tries the insert again.
			if (_mainApplication.insertContactPerson(person)) {
				// broadcast that the person was added
				Intent intent = new Intent();
				intent.setAction(BroadCastType.ADD_PERSON_INTO_DB.getAction());
				intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, true);
				sendBroadcast(intent);

				_groupIsInDB = true;
			}

		} catch (Exception e) {
			Log.d("Error", "ShowIndividual_Activity addPersonIntoDB()");
		}
	}

	// Do update if isVibrate or isSoundOn is changed
	private void doUpdateCustomerVibrateSound() {
		boolean isChanged = false;
		// Example: loaded vibrate false and sound true; the user turns vibrate on, so isChanged
		// becomes true and both values (true, true) are written in one call.
		if (_isCustomerVibrate != _isCustomerVibrateNew) {
			isChanged = true;
		}

		if (_isCustomerSound != _isCustomerSoundNew) {
			isChanged = true;
		}

		if (isChanged) {
			_mainApplication.updatePersonCustomVibrateSound(_groupID,
					_isCustomerVibrateNew, _isCustomerSoundNew);
			// The written values become the new baseline, so a second pause without further
			// changes writes nothing.
			_isCustomerVibrate = _isCustomerVibrateNew;
			_isCustomerSound = _isCustomerSoundNew;

			// broadcast the changed settings
			Intent intent = new Intent();
			// This action is not in this activity's filter, so only other receivers act on it.
			intent.setAction(BroadCastType.CREATE_NEW_GROUP.getAction());
			intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, true);
			sendBroadcast(intent);
		}

	}

	private void doUpdateIsNotify() {
		boolean isChanged = false;

		if (_isNotificationOn != _isNotificationOnNew) {
			isChanged = true;
		}

		if (isChanged) {
			_mainApplication.updateGroupIsNotificationOn(_groupID, _isNotificationOnNew);
			// setGroup takes the saved value from _group when the broadcast below comes back
			_group.setIsNotificationOn(_isNotificationOnNew);

			Intent intent = new Intent();
			// This action is in this activity's own filter, and since the receiver stays
			// registered while paused, setGroup then copies _group's new value into both
			// notification fields.
			intent.setAction(BroadCastType.GET_GROUP_DETAILL.getAction());
			intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, true);
			sendBroadcast(intent);
		}
	}

	private void makeWaitingDialog() {
		// Cancelling first means a dialog from an earlier call is not left showing when the field
		// is overwritten.
		cancelWaitingDialog();
		_progressDialog = ProgressDialog.show(this, "", getResources()
				.getString(R.string.ProgressDialogStatement), true);
		// The user can dismiss the dialog with Back without stopping the task.
		_progressDialog.setCancelable(true);
		_progressDialog.show();
	}

	private void cancelWaitingDialog() {
		// _progressDialog is null until the first makeWaitingDialog, so onPause can call this
		// safely before any load.
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.cancel();
		}
	}

	private void registerReceiver() {
		IntentFilter mIntentFilter = new IntentFilter();
		// Only GET_GROUP_DETAILL is acted on; the other actions do nothing on success and show
		// their failure message otherwise.
		mIntentFilter.addAction(BroadCastType.GET_GROUP_DETAILL.getAction());
		mIntentFilter.addAction(BroadCastType.QUIT_GROUP.getAction());
		mIntentFilter.addAction(BroadCastType.DELETE_GROUP_MEMBER.getAction());
		mIntentFilter.addAction(BroadCastType.ADD_GROUP_MEMBER.getAction());
		registerReceiver(_receiver, mIntentFilter);
	}

	private class ShowGroup_BroadCastRceiver extends MyBroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Locks on the receiver object so its handling of one broadcast does not
				// interleave with another; initializeGroup later takes the activity's own lock.
				synchronized(this){
					super.onReceive(context, intent);
					BroadCastType broadcastType = super.getBroadCastType();
					// A null type returns at once, which also skips the initializeGroup call at
					// the end.
					if (broadcastType == null) {
						Toast.makeText(context, "Error19", Toast.LENGTH_SHORT).show();
						return;
					}
	
					// A failed result for any filtered action shows that type's failure message
					// instead of redrawing.
					if (super.getIsResultOK()) {
						switch (broadcastType) {
						case GET_GROUP_DETAILL:
							setGroup();
							break;
	
						default:
							// Do Nothing
						}
	
					} else {
						// Show error messages
						Toast.makeText(context, broadcastType.getFailMsg(),
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Log.d("Error", "ShowContact_Activity - ShowGroup_BroadCastRceiver");
			}
			// Called after every handled broadcast, but it does work only while the screen is
			// visible and the one-time load has not yet run.
			initializeGroup(_groupID);
		}
	}
}
