/*
 * Builds a settings screen that shows the app version and user ID, and offers buttons to refresh
 * the contact list, compose an email and open the user's own contact page. It also holds toggles
 * for vibrate and sound: the person toggles write straight to the shared MainApplication, while
 * the group toggles spring back off and show a fixed notice. A refresh shows a cancelable waiting
 * dialog and starts a background task. A receiver registered in onStart and unregistered in onStop
 * closes that dialog when a contact-list-refresh broadcast arrives.
 */
package com.pelnorex.rccRed.navigation_more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnorex.rccRed.AsyncTask.ContactListRefresh_ConnectTask;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.show_contact.ShowIndividual_Activity;

public class Setting_Activity extends Activity
{
	/**
	 * Kept in a field so the broadcast receiver can close it later; it stays null until the first
	 * refresh.
	 */
	private ProgressDialog _progressDialog;
	private MainApplication _mainApplication;
	private SettingBroadCastRceiver _receiver;
	/**
	 * These start as empty strings, so a failed lookup (for example the version lookup throwing
	 * NameNotFoundException) leaves empty text in the views rather than null.
	 */
	private String _userID = "";
	private String _version = "";
	private String _email = "";
	private String _emailSubject = "";
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_page);
		initializeTitleBar();
		
		// Set before initialize() runs, because setVibrateButton and setSoundButton read the
		// stored vibrate and sound flags from it.
		_mainApplication = (MainApplication)getApplication();
		_userID = _mainApplication.getUserID();
		_email = "helpdesk@mail.example";
		_emailSubject = getResources().getString(R.string.email_subject);
		// Created once here so that each onStart registers, and each onStop unregisters, this same
		// instance.
		_receiver = new SettingBroadCastRceiver();
		
		try
		{
			_version = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e){}
		
		// Runs after the fields are filled because setTheView copies _version and _userID into
		// their text views.
		initialize();
		
	}//public void onCreate(Bundle savedInstanceState) 
	
	public void onStart()
	{
		super.onStart();
		// Registered only while the activity is started, so this receiver gets refresh broadcasts
		// only while the screen is visible.
		registerReceiver();
	}//public void onStart()
	
	public void onStop()
	{
		super.onStop();
		if (_receiver != null)
			unregisterReceiver(_receiver);
	}//public void onStop()
	
	/**
	 * Initialize title bar view
	 */
	private void initializeTitleBar()
	{
		((TextView)findViewById(R.id.TitleBar_HeaderTitleTV)).setText(R.string.setting);
	}//private void initializeTitleBar()
	
	/**
	 * Initialize the whole page
	 */
	private void initialize()
	{
		setTheView();
		setTheRadioGroup();
	}//private void initialize()
	
	/**
	 * Set the view of the page
	 */
	private void setTheView()
	{
		// An exception at any step here stops the remaining lookups and listener setups without
		// any message.
		try
		{
			TextView versionView = (TextView)findViewById(R.id.setting_page_versionTV);
			TextView userIDView = (TextView)findViewById(R.id.setting_page_userIDTV);
			Button refreshContactListBtn = (Button)findViewById(R.id.setting_page_refreshContactListBtn);
			Button emailToUsBtn = (Button)findViewById(R.id.setting_page_emailToUsBtn);
			ImageButton showContactBtn = (ImageButton)findViewById(R.id.setting_page_show_user_btn);
			
			versionView.setText(_version);
			userIDView.setText(_userID);
			refreshContactListBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					refreshContactList();
				}
			});
			emailToUsBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					emailToUs();
				}
			});
			showContactBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showUserContact();
				}
			});
			
		}catch(Exception e){}
	}//private void setTheView()
	
	/**
	 * Refresh the contact list
	 */
	private void refreshContactList()
	{
		// The dialog is shown before the task starts and stays up until the receiver sees
		// CONTACT_LIST_REFRESH or the user cancels it.
		makeWaitingDialog();
		new ContactListRefresh_ConnectTask(Setting_Activity.this
				, _mainApplication, _userID).execute();
	}//private void refreshContactList()
	
	/** 
	 * Show the personal info of the user
	 */
	private void showUserContact()
	{
		Intent intent = new Intent(Setting_Activity.this,ShowIndividual_Activity.class);
		// Passes the current user's own ID under the RcEnum key, so the opened page shows this
		// user's record.
		intent.putExtra(RcEnum.INTENT_EXTRA_EMPLOYEE_ID, _userID);
		startActivity(intent);
	}//private void showUserContact()
	
	/**
	 * Email to us
	 */
	private void emailToUs()
	{
		Uri uri = Uri.parse(String.format("mailto:%s?subject=%s", _email, _emailSubject));
		// ACTION_SENDTO with a mailto URI is offered only to apps that handle that scheme, and the
		// subject comes prefilled from the string resource.
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		startActivity(intent);
	}//private void emailToUs()
	
	/**
	 * Set the radio group view
	 */
	private void setTheRadioGroup()
	{
		//vibrate button
		setVibrateButton();
		
		//sound button
		setSoundButton();
		
	}//private void setTheRadioGroup()
	
	private void setVibrateButton()
	{
		//vibrate button
		ToggleButton personVibrateBtn = (ToggleButton)findViewById(R.id.settingPersonVibrateBtn);
		ToggleButton GroupVibrateBtn = (ToggleButton)findViewById(R.id.settingGroupVibrateBtn);
		personVibrateBtn.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
			{
				setVibrate(isChecked);
			}
		});//personVibrateBtn.setOnCheckedChangeListener(...)
		GroupVibrateBtn.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The group toggle cannot stay on. Turning it on resets it to off and shows the
				// notice telling the user where group notifications are set instead.
				buttonView.setChecked(false);
				//show the alter dialog
				AlertDialog alertDialog = showGroupCustomAlertDialog();
				alertDialog.show();
			}
		});//GroupVibrateBtn.setOnCheckedChangeListener(...)
		// Checked after the listener is attached, so the listener fires and writes true back
		// through setVibrate. If the stored flag is false, the toggle is left unchanged.
		if (_mainApplication.getAllowVibrate())
			personVibrateBtn.setChecked(true);
	}//private void setVibrateButton()
	
	/**
	 * Stored the vibrate on off value
	 * @param isAllowedToVibrate
	 */
	private void setVibrate(boolean isAllowedToVibrate)
	{
		MainApplication app = (MainApplication)getApplication();
		app.setAllowVibrate(isAllowedToVibrate);
	}//private void setVibrate(boolean)
	
	/**
	 * Set the sound button
	 */
	private void setSoundButton()
	{
		//sound button
		ToggleButton personSoundBtn = (ToggleButton)findViewById(R.id.settingPersonSoundBtn);
		ToggleButton GroupSoundBtn = (ToggleButton)findViewById(R.id.settingGroupSoundBtn);
		personSoundBtn.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
			{
				setSound(isChecked);
			}
		});//personSoundBtn.setOnCheckedChangeListener(...)
		
		GroupSoundBtn.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				buttonView.setChecked(false);
				//show the alter dialog
				AlertDialog alertDialog = showGroupCustomAlertDialog();
				alertDialog.show();
			}
		});//GroupSoundBtn.setOnCheckedChangeListener(...)
		
		// Same order as the vibrate toggle: the listener is attached first, so restoring a stored
		// true also calls setSound(true).
		if (_mainApplication.getAllowSound())
			personSoundBtn.setChecked(true);
	}//private void setSoundButton()
	
	/**
	 * Set the sound on off value
	 * @param isAllowedToSound
	 */
	private void setSound(boolean isAllowedToSound)
	{
		MainApplication app = (MainApplication)getApplication();
		app.setAllowSound(isAllowedToSound);
	}//private void setSound(boolean)
	
	/**
	 * Make waiting Dialog
	 */
	private void makeWaitingDialog()
	{
		// Any earlier dialog is cancelled first, so repeated taps do not leave an untracked dialog
		// that the receiver could no longer close.
		cancelWaitingDialog();
		_progressDialog = ProgressDialog.show(this
				, ""
				, getResources().getString(R.string.ProgressDialogStatement)
				, true);
		// Cancelable, so the back key can still dismiss the dialog if the refresh broadcast never
		// arrives.
		_progressDialog.setCancelable(true);
		_progressDialog.show();
	}//private void makeWaitingDialog()
	
	/**
	 * Cancel the waiting Dialog
	 */
	private void cancelWaitingDialog()
	{
		// The null check covers a broadcast that arrives before any refresh was started from this
		// screen.
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.cancel();
	}//private void cancelWaitingDialog()
	
	/**
	 * Build the custom alert dialog
	 */
	private AlertDialog showGroupCustomAlertDialog()
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		// The title, message and button text are fixed strings here, not taken from the string
		// resources.
		alertbox.setTitle("群組通知已*關閉*");
		alertbox.setMessage("\"群組訊息通知\" 已預設為*關閉*，\n請於 \"常用\" 內的 \"群組資料\" \n設立 個別群組 的訊息通知方式。");
		// The listener does nothing extra; pressing the neutral button just closes the dialog.
		alertbox.setNeutralButton("確定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				
			}//public void onClick(DialogInterface arg0, int arg1)
		});
		// Returns the dialog without showing it; each caller calls show() itself.
		return alertbox.create();
	}//private AlertDialog showGroupCustomAlertDialog()
	
	/**
	 * Register the receiver
	 */
	private void registerReceiver()
	{
		IntentFilter mIntentFilter = new IntentFilter();
		// The filter holds only the contact-list-refresh action, so other broadcast types do not
		// reach this receiver.
		mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.CONTACT_LIST_REFRESH.getAction());
		registerReceiver(_receiver, mIntentFilter);
	}
	//*********************** private class **********************
	private class SettingBroadCastRceiver extends MyBroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			synchronized(this)
			{
				// super.onReceive is called with the intent before getBroadCastType is read. When
				// the type comes back null, nothing is done.
				super.onReceive(context, intent);
				MyBroadcastReceiver.BroadCastType broadcastType = super.getBroadCastType();
				if (broadcastType != null)
				{
					switch(broadcastType)
					{
					case CONTACT_LIST_REFRESH:
						// A finished refresh closes the waiting dialog opened by
						// refreshContactList.
						cancelWaitingDialog();
						break;
					default:
						break;
					}
				}
			}//synchronized(this)
		}//public void onReceive(Context context, Intent intent)
	}//private class SettingBroadCastRceiver extends MyBroadcastReceiver
}
