/*
 * Shows one person's details and lets the viewer star them into the local contact list, open a
 * conversation, dial, save them to the phone's contacts, deactivate or reset them, and set custom
 * vibrate and sound. onCreate registers the inner receiver and calls initializePerson, which
 * checks the application's stored contacts and starts ShowContact_ConnectTask with the shared
 * _person object. The result comes back as a GET_PERSON_DETAIL broadcast, and the receiver then
 * calls setPerson to fill the views and wire the buttons. Deactivate and reset tasks report back
 * to the same receiver. The receiver is unregistered in onStop and registered again in onRestart,
 * and toggle changes are written to storage in onPause.
 */
package com.pelnorex.rccRed.show_contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelnorex.rccRed.AsyncTask.DeactivateUser_ConnectTask;
import com.pelnorex.rccRed.AsyncTask.ResetUser_ConnectTask;
import com.pelnorex.rccRed.AsyncTask.ShowContact_ConnectTask;
import com.pelnorex.rccRed.AsyncTask.StaffImage_Downloader;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.conversation_list.Conversation_Activity;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.PersonObj;
import com.pelnorex.rccRed.sql_helper.ContactList_SqlHelper;

public class ShowIndividual_Activity extends Activity{
	
	private MainApplication _mainApplication;
	private ContactList_SqlHelper _contactListDBHelper;
	private String _userID;
	private String _personID;
	private PersonObj _person;
	private Context _context;
	
	/**
	 * Created once in onCreate and reused, because registerReceiver and onStop register and
	 * unregister this same instance on every start and stop.
	 */
	private ShowIndividual_BroadCastRceiver _receiver;
	
	/**
	 * True when the application returned a stored contact for _personID, or after addPersonIntoDB
	 * inserts one. It decides the star's state, whether the message button inserts the person
	 * first, and it is passed to the image downloader.
	 */
	private boolean _personIsInDB;
	
	private ImageButton _titleRightImageBtn;
	
	/**
	 * The plain flags hold the values loaded from the stored contact, and the New flags are
	 * updated by the toggle listeners; onPause compares the two pairs. All four stay false when
	 * the person is not stored.
	 */
	private boolean _isCustomerVibrate = false;
	private boolean _isCustomerSound = false;
	private boolean _isCustomerVibrateNew = false;
	private boolean _isCustomerSoundNew = false;
	private ToggleButton _vibrateBtn;
	private ToggleButton _soundBtn;
	
	/**
	 * Only one waiting dialog is kept, because makeWaitingDialog cancels the previous one before
	 * showing a new one.
	 */
	private ProgressDialog _progressDialog = null;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		_mainApplication = (MainApplication)getApplication();
		
		setContentView(R.layout.contact);
		
		_vibrateBtn = (ToggleButton)findViewById(R.id.contact_vibrateBtn);
		_soundBtn = (ToggleButton)findViewById(R.id.contact_soundBtn);
		_contactListDBHelper =  _mainApplication.getContactListDBHelper();
		_userID = _mainApplication.getUserID();
		_personID = getIntent().getStringExtra(RcEnum.INTENT_EXTRA_EMPLOYEE_ID);
		_receiver = new ShowIndividual_BroadCastRceiver();
		_person = new PersonObj();
		_context = this;
		
		
		// Both IDs are required. Without either one the page shows a toast and finishes before any
		// receiver registration or server request.
		if ((_userID != null) && (_personID != null)) {
			registerReceiver();
			initializeTitleBar();
			initializePerson(_personID);
		}
		else {
			Toast.makeText(_context, "沒有此帳戶資料", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	public void onPause(){
		super.onPause();
		
		//update Customer Vibrate and Sound to DB
		doUpdateCustomerVibrateSound();
	}

	public void onStop(){
		if(_receiver != null){
			unregisterReceiver(_receiver);
		}
		
		super.onStop();
	}
	
	/**
	 * onStop unregistered the receiver, so it is registered again here before the reload, so that
	 * the new detail broadcast is caught.
	 */
	public void onRestart(){
		super.onRestart();
		
		//re-register and reload the person details
		registerReceiver();
		initializePerson(_personID);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// A new-contact result always shows the success toast, whatever resultCode is. A search
		// result only saves when RESULT_OK, using the picked contact's URI with the current
		// _person.
		switch(requestCode){
			case RcEnum.ACTIVITY_RESULT_SAVE_NEW_CONTACT: // new contact created
				Toast.makeText(_context, getResources().getString(R.string.contact_saveNewContact_Success), Toast.LENGTH_SHORT).show();
				break;
			case RcEnum.ACTIVITY_RESULT_SEARCH_CONTACT: // existing contact picked
				if (resultCode == RESULT_OK) {					
					Uri contactData = data.getData();					
					SaveContactHelper.SaveExistingContact(this, _person, contactData);
				}
				else {
					Toast.makeText(_context, getResources().getString(R.string.contact_saveExistingContact_Fail), Toast.LENGTH_SHORT).show();
				}
				break;
			default: break;
		}

	}
	
	private void initializeTitleBar(){
		TextView headTitleTV = (TextView)findViewById(R.id.TitleBar_HeaderTitleTV);
		headTitleTV.setText(getResources().getString(R.string.Title_ShowIndividual_Activity));
		
		_titleRightImageBtn = (ImageButton)findViewById(R.id.TitleBar_RightImageBtn);
		// setRightImageButtonOfTitleBar works on the field _titleRightImageBtn rather than its
		// argument, so the field must be assigned on the line above first.
		setRightImageButtonOfTitleBar(_titleRightImageBtn);
	}
	
	/**
	 * set the RightImageButton view of title bar and the related event 
	 * 
	 * @param rightImageBtn ImageButton
	 */
	private void setRightImageButtonOfTitleBar(ImageButton rightImageBtn){
		_titleRightImageBtn.setVisibility(View.VISIBLE);
		// The star starts in its "on" image. setPerson switches it to "off" and enables it only
		// when the person can be added.
		_titleRightImageBtn.setImageResource(R.drawable.large_star_big_on);
		_titleRightImageBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				addIndividualToContactList();
			}
		});
	}
	
	private void addIndividualToContactList(){
		if(_person != null){
			// addPersonIntoDB sets _personIsInDB only when the insert succeeds, so the check below
			// tells whether this click stored the person.
			addPersonIntoDB(_person);
			
			// the star stays pressable while the person could not be stored
			if(_personIsInDB){
				_titleRightImageBtn.setEnabled(false);
				_titleRightImageBtn.setImageResource(R.drawable.large_star_big_on);
			}
		}
	}

	private void initializePerson(String personID){
		try{
			
			// Disabled while details load so the person cannot be added before the task returns.
			// setPerson decides the final state.
			_titleRightImageBtn.setEnabled(false);
			
			// A null result means the person is not in the local contact list. The custom vibrate
			// and sound flags are read only for a stored person.
			PersonObj person = _mainApplication.getContactByPersonID(personID);
			
			if(person == null){
				_personIsInDB = false;
			}
			else{
				_personIsInDB = true;
				
				_isCustomerVibrate = person.getCustomVibrate();
				_isCustomerSound = person.getCustomSound();
				
				// The New copies start equal to the loaded values, so onPause writes nothing
				// unless a toggle is changed.
				_isCustomerVibrateNew = _isCustomerVibrate;
				_isCustomerSoundNew = _isCustomerSound;
			}
			
			// The waiting dialog stays up until the receiver gets a GET_PERSON_DETAIL broadcast,
			// success or failure, and cancels it.
			makeWaitingDialog();
			// The task's result is not read from a return value. setPerson reads the shared
			// _person field once the detail broadcast arrives.
			new ShowContact_ConnectTask(this, personID, _userID, ShowContact_ConnectTask.GET_PERSON_DETAIL_TASK, this._person, null).execute();
		}
		catch(Exception e){
			Log.d("Error","ShowIndividual_Activity initializePerson()");
		}
	}
	
	/**
	 * Called only from the receiver after a successful GET_PERSON_DETAIL broadcast, so _person
	 * holds what the detail task produced.
	 */
	private void setPerson(){
		if(_person == null){
			Toast.makeText(this, "Error20", Toast.LENGTH_SHORT).show();
			_titleRightImageBtn.setImageResource(R.drawable.large_star_big_off);
			finish();
		}
		// An empty user ID on the loaded person is treated as "no such account": a toast is shown
		// and the page closes.
		if("".equals(_person.getUserID()))
		{
			Toast.makeText(_context, "沒有此帳戶資料", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		// The star is enabled only when the person is not stored and is not the signed-in user.
		// For example, with _personID "A" and _userID "A" it shows "on" and stays disabled even
		// when not stored.
		if((!_personIsInDB) && (!_personID.equals(_userID))){
			_titleRightImageBtn.setEnabled(true);
			_titleRightImageBtn.setImageResource(R.drawable.large_star_big_off);
		}
		else{
			_titleRightImageBtn.setEnabled(false);
			_titleRightImageBtn.setImageResource(R.drawable.large_star_big_on);
		}
		
		showContact(_person);
		setMsgBtn(_person);
		setSaveContactBtn(_person);
		setPhoneBtn(_person);
		setDeactivateBtn(_person);
		setResetBtn(_person);
		
		// Uses the loaded flags, not the New ones, so reopening the page shows what is stored.
		setCustomerVibrateSoundBtn(_isCustomerVibrate, _isCustomerSound);
	}
	
	private void showContact(final PersonObj person){
		try{
			TextView ChiEngName = (TextView)findViewById(R.id.Contact_ChinAndEngName_TextView);
			TextView Name = (TextView)findViewById(R.id.Contact_Name_TextView);
			TextView SurName = (TextView)findViewById(R.id.Contact_Surname_TextView);
			TextView Position = (TextView)findViewById(R.id.Contact_Position_TextView);
			TextView Email = (TextView)findViewById(R.id.Contact_Email_TextView);
			TextView Phone = (TextView)findViewById(R.id.Contact_Phone_TextView);
			ImageView photoImageView = (ImageView)findViewById(R.id.contact_photo);
			
			// Joins first name, last name and Chinese name with single spaces, so "Amy", "Lee" and
			// an empty Chinese name give "Amy Lee ".
			ChiEngName.setText(person.getName() + " " + person.getLastName() + " " + person.getChinName());
			Name.setText(person.getName());
			SurName.setText(person.getLastName());
			Position.setText(person.getDescription());
			Email.setText(person.getEmail());
			Phone.setText(person.getPhone());
			
			photoImageView.setTag(person.getUserID());
			
			// The photo is only downloaded for registered persons. Otherwise the layout's default
			// image stays.
			if(person.getIsRegistered()){
				showPhoto(photoImageView,  person.getUserID());
			}
		}
		catch(Exception e){
			Log.d("Error","ShowIndividual_Activity showContact()");
		}
	}
	
	private void setMsgBtn(final PersonObj person){
		try{
			Button msgBtn = ((Button)findViewById(R.id.contact_msgBtn));
			
			// Enabled only when the person is registered, is an individual or allows the user to
			// read, and is not the user. For example, a registered group without read permission
			// leaves the button disabled.
			if((person.getIsRegistered()) && ((person.getType() == PersonObj.TYPE_INDIVIDUAL) || (person.getIsUserAllowRead())) && (!person.getUserID().equals(_userID))){
				msgBtn.setOnClickListener(new View.OnClickListener(){
					@Override
	            	public void onClick(View v) {
						// Starting a conversation with someone who is not stored adds them first,
						// so the star is locked to its "on" state too once they are stored.
						if(!_personIsInDB){
							// On success addPersonIntoDB also calls setMsgBtn again, which
							// replaces this listener. The conversation still opens in either case.
							addPersonIntoDB(person);
							if(_personIsInDB){
								_titleRightImageBtn.setEnabled(false);
								_titleRightImageBtn.setImageResource(R.drawable.large_star_big_on);
							}
						}
						
						openConversationPage(person);
					}
				});
				
				msgBtn.setEnabled(true);
			}
			else{
				msgBtn.setEnabled(false);
			}
		}
		catch(Exception e){
			Log.d("Error","ShowIndividual_Activity setMsgBtn()");
		}
		
	}
	
	private void setPhoneBtn(final PersonObj person){
		try{
			Button phoneBtn = ((Button)findViewById(R.id.contact_phoneBtn));
			
			// The dial button is enabled only for a non-empty phone number. ACTION_DIAL opens the
			// dialer with the number filled in rather than placing the call.
			if(!"".equals(person.getPhone())){
				phoneBtn.setOnClickListener(new View.OnClickListener(){
					@Override
	            	public void onClick(View v) {
						// Reads the phone from the _person field, not the parameter; setPerson
						// passes _person, so both are the same object.
						Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _person.getPhone()));
						
						startActivity(dialIntent); 
					}
				});
				
				phoneBtn.setEnabled(true);
			}
			else
				phoneBtn.setEnabled(false);
		}
		catch(Exception e){
			Log.d("Error","ShowIndividual_Activity setPhoneBtn()");
		}
		
	}
	
	private void setSaveContactBtn(final PersonObj person){
		try{
			Button saveNewContactBtn = ((Button)findViewById(R.id.contact_saveNewContactBtn));
			Button saveExistingContactBtn = ((Button)findViewById(R.id.contact_saveExistingContactBtn));
			
			// Both save buttons are always enabled. The existing-contact flow's result is handled
			// in onActivityResult under ACTIVITY_RESULT_SEARCH_CONTACT.
			saveNewContactBtn.setOnClickListener(new View.OnClickListener(){
				@Override
            	public void onClick(View v) {		
					SaveContactHelper.SaveNewContact(ShowIndividual_Activity.this, _person);
				}
			});
			
			saveExistingContactBtn.setOnClickListener(new View.OnClickListener(){
				@Override
            	public void onClick(View v) {					
					SaveContactHelper.SearchContact(ShowIndividual_Activity.this);
				}
			});
			
			saveNewContactBtn.setEnabled(true);
			saveExistingContactBtn.setEnabled(true);
		}
		catch(Exception e){
			Log.d("Error","ShowIndividual_Activity setPhoneBtn()");
		}
		
	}
	
	/**
	 * set the deactivate button of Individual page
	 * 
	 * @param person PersonObj
	 */
	private void setDeactivateBtn(final PersonObj person){
		try{
			Button deactivateBtn = ((Button)findViewById(R.id.contact_deactivateBtn));
			
			// Only blockable persons get the deactivate button. Otherwise it is GONE and takes no
			// space, while setResetBtn uses INVISIBLE and keeps its space.
			if(person.getIsBlockable()){
				deactivateBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						String tTitle = getResources().getString(R.string.contact_deactivate_Dialog_Title);
						String tMsg = getResources().getString(R.string.contact_deactivate_Dialog_Msg);
						// Clicking only asks for confirmation; the deactivate task runs from the
						// dialog's positive button.
						AlertDialog alertDialog = getDeactivateDialog(tTitle,tMsg);
						alertDialog.show();
					}
				});
				deactivateBtn.setEnabled(true);
				deactivateBtn.setVisibility(View.VISIBLE);
			}
			else{
				deactivateBtn.setEnabled(false);
				deactivateBtn.setVisibility(View.GONE);
			}
		}
		catch(Exception e){
			Log.d("Error","ShowIndividual_Activity setDeactivateBtn()");
		}
		
	}
	
	/**
	 * Uses INVISIBLE, so the layout keeps the button's space after a deactivation.
	 */
	private void hideDeactivateBtn(){
		Button deactivateBtn = ((Button)findViewById(R.id.contact_deactivateBtn));
		deactivateBtn.setEnabled(false);
		deactivateBtn.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * set the reset button of Individual page
	 * 
	 * @param person PersonObj
	 */
	private void setResetBtn(final PersonObj person){
		try{
			Button resetBtn = ((Button)findViewById(R.id.contact_resetBtn));
			
			if(person.getIsBlockable()){
				resetBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						String tTitle = getResources().getString(R.string.contact_reset_Dialog_Title);
						String tMsg = getResources().getString(R.string.contact_reset_Dialog_Msg);
						AlertDialog alertDialog = getResetDialog(tTitle,tMsg);
						alertDialog.show();
					}
				});
				
				resetBtn.setEnabled(true);
				resetBtn.setVisibility(View.VISIBLE);
			}
			else{
				resetBtn.setEnabled(false);
				resetBtn.setVisibility(View.INVISIBLE);
			}
				
		}
		catch(Exception e){
			Log.d("Error","ShowIndividual_Activity setRestBtn()");
		}
		
	}
	
	/**
	 * Uses GONE, so the button's space is removed after a reset.
	 */
	private void hideResetBtn(){
		Button resetBtn = ((Button)findViewById(R.id.contact_resetBtn));
		resetBtn.setEnabled(false);
		resetBtn.setVisibility(View.GONE);

	}
	
	/**
	 * Set the Customer Vibrate and Sound button
	 * 
	 * @param isCustomerVibrate boolean
	 * @param isCustomerSound boolean
	 */
	private void setCustomerVibrateSoundBtn(boolean isCustomerVibrate, boolean isCustomerSound){
		try{
			// Checked state is set before the listener is replaced. On a repeat call after
			// onRestart, the earlier listener receives the reloaded value, which keeps the New
			// flag equal to it.
			_vibrateBtn.setChecked(isCustomerVibrate);
			_vibrateBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					_isCustomerVibrateNew = isChecked;
				}
			
			});

			_soundBtn.setChecked(isCustomerSound);
			_soundBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					_isCustomerSoundNew = isChecked;
				}
			
			});
		}
		catch(Exception e){
			Log.d("Error","ShowContact_Activity - setAddBtn");
		}
	}
	
	private void makeWaitingDialog(){	
		cancelWaitingDialog();
		
		// ProgressDialog.show already displays the indeterminate dialog. Being cancelable lets the
		// back key dismiss it if no broadcast arrives.
		_progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.ProgressDialogStatement), true);
		_progressDialog.setCancelable(true);
		_progressDialog.show();
	}
	
	private void cancelWaitingDialog(){
		if ((_progressDialog != null) && _progressDialog.isShowing()){
			_progressDialog.cancel();
		}
	}
	
	/**
	 * To get a deactivate alert dailog
	 * 	
	 * @param title String
	 * @param message String
	 * @return  AlertDialog
	 */
	private AlertDialog getDeactivateDialog(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(title);
		builder.setMessage(message);
		
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				makeWaitingDialog();
				// The outcome arrives as a GET_PERSON_DEACTIVATE_USER broadcast. The receiver
				// cancels this dialog and, on success, calls setPersonDeactivate.
				new DeactivateUser_ConnectTask(_userID, _personID, _context).execute();
			}
	  });
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Do Nothings
			}
		});		
			
		return builder.create();
	}
	
	/**
	 * To get a Reset alert dailog
	 * 	
	 * @param title String
	 * @param message String
	 * @return AlertDialog
	 */
	private AlertDialog getResetDialog(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(title);
		builder.setMessage(message);
		
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				makeWaitingDialog();
				// Reports back as GET_PERSON_RESET_USER, which leads to setPersonReset on success.
				new ResetUser_ConnectTask(_userID,_personID, _context).execute();
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Do Nothings
			}
		});
			
		return builder.create();
	}
	
	private void addPersonIntoDB(PersonObj person){
		try{
			
			// Only a true insert result changes anything. A false result or an exception leaves
			// _personIsInDB and the buttons as they were, and exceptions are only logged.
			if(_mainApplication.insertContactPerson(person)){
				Intent intent = new Intent();
				// Announces the new contact to other receivers. This page's own filter does not
				// include ADD_PERSON_INTO_DB, so it does not react to this broadcast.
				intent.setAction(MyBroadcastReceiver.BroadCastType.ADD_PERSON_INTO_DB.getAction());
				intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, true);
				sendBroadcast(intent);
				
				_personIsInDB = true;
				setMsgBtn(_person);
			}
		}
		catch(Exception e){
			Log.d("Error","ShowIndividual_Activity addPersonIntoDB()");
		}
	}
	private void showPhoto(ImageView photoImageView, String userID){
		new StaffImage_Downloader(userID, photoImageView, null, _personIsInDB).execute();
	}
	
	private void openConversationPage(PersonObj person){
		Intent intent = new Intent(this, Conversation_Activity.class);
		intent.putExtra( RcEnum.INTENT_EXTRA_RECEIVER_ID, person.getUserID());
		intent.putExtra( RcEnum.INTENT_EXTRA_IS_RECEIVER_A_GROUP,  person.getType() == PersonObj.TYPE_GROUP);
		// The last name is appended with a space only when it is non-empty: "Amy" and "" give
		// "Amy", while "Amy" and "Lee" give "Amy Lee".
		intent.putExtra( RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME, person.getName() + ((person.getLastName().equals(""))? "" : " " + person.getLastName()));
		
		intent.putExtra( RcEnum.INTENT_EXTRA_IS_ALLOW_WRITE, person.getIsUserAllowWrite());
		
		
		startActivity(intent);
	}
	
	/**
	 *	Refresh the page after person have been deactivate
	 */
	private void setPersonDeactivate(){
		// Marks the stored contact unregistered. The deactivate button is hidden only when that
		// database update returns true.
		if(_contactListDBHelper.updatePersonToUnreg(_personID))
		{
			hideDeactivateBtn();
		}
	}
	
	/**
	 * Refresh the page after person have been reset
	 */
	private void setPersonReset(){
		// Uses the same database update as deactivation and also hides the reset button.
		if(_contactListDBHelper.updatePersonToUnreg(_personID))
		{
			hideDeactivateBtn();
			hideResetBtn();
		}
	}
	
	private void doUpdateCustomerVibrateSound(){
		boolean isChanged = false;
		// Either difference triggers the write. For example, vibrate going from false to true with
		// sound unchanged writes true together with the unchanged sound value.
		if(_isCustomerVibrate != _isCustomerVibrateNew){
			isChanged = true;
		}
		
		if(_isCustomerSound != _isCustomerSoundNew){
			isChanged = true;
		}
		
		if(isChanged){
			_mainApplication.updatePersonCustomVibrateSound(_personID, _isCustomerVibrateNew, _isCustomerSoundNew);
			
			Intent intent = new Intent();
			// After the write, a broadcast with the CREATE_NEW_GROUP action and an OK flag is sent
			// so that other receivers can refresh.
			intent.setAction(MyBroadcastReceiver.BroadCastType.CREATE_NEW_GROUP.getAction());
			intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK , true);
			sendBroadcast(intent);	
		}
	}
	
	private class ShowIndividual_BroadCastRceiver extends MyBroadcastReceiver{
		public void onReceive(Context context, final Intent intent){
			synchronized(this){
				// super.onReceive parses the intent. getBroadCastType and getIsResultOK read that
				// parsed state, so it must run first.
				super.onReceive(context, intent);
				
				BroadCastType broadcastType = super.getBroadCastType();
				
				if(broadcastType != null)
				{
					if(super.getIsResultOK()){
						// On success, each of the three registered types runs its own refresh. A
						// failure only shows the type's failure message.
						switch(broadcastType){
							case GET_PERSON_DETAIL:
								setPerson();
								break;
							case GET_PERSON_DEACTIVATE_USER:
								Toast.makeText(_context, broadcastType.getSuccessMsg(), Toast.LENGTH_SHORT).show();
								setPersonDeactivate();
								break;
							case GET_PERSON_RESET_USER:
								Toast.makeText(_context, broadcastType.getSuccessMsg(), Toast.LENGTH_SHORT).show();
								setPersonReset();
								break;
							default:
								break;
						}
					}
					else	{	
						//ERROR MESSAGE
						Toast.makeText(_context, broadcastType.getFailMsg(), Toast.LENGTH_SHORT).show();
					}
					
					//cancel waiting dialog
					switch(broadcastType)
					{
					case GET_PERSON_FROM_AD:
					case GET_PERSON_DETAIL:
					case GET_PERSON_DEACTIVATE_USER:
					case GET_PERSON_RESET_USER:
						cancelWaitingDialog();
						break;
					default:
						break;
					}
				}
				else {
					// Shown when the parsed intent has no recognised broadcast type. The waiting
					// dialog is left as it is.
					Toast.makeText(_context, "Error21", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
	/**
	 * Listens only for the detail, deactivate and reset results. It is called from onCreate and
	 * onRestart and must be matched by the unregister call in onStop.
	 */
	private void registerReceiver(){
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.GET_PERSON_DETAIL.getAction());
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.GET_PERSON_DEACTIVATE_USER.getAction());
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.GET_PERSON_RESET_USER.getAction());
		registerReceiver(_receiver,mIntentFilter);
	}
	
}
