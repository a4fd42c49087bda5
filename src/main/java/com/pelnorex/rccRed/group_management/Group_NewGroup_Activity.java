/*
 * Shows a form for creating a group and submits it in the background. Tapping the create button
 * reads the name and description. When both are non-empty, it starts a Group_ConnectTask for
 * adding a group, shows a waiting dialog and disables the button. The result comes back as a
 * CREATE_NEW_GROUP broadcast to the inner receiver, which is registered in onCreate and
 * unregistered in onDestroy. The receiver closes the dialog and re-enables the button, then either
 * finishes the screen with a success toast or stays open with a failure toast.
 */
package com.pelnorex.rccRed.group_management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnorex.rccRed.AsyncTask.Group_ConnectTask;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver.BroadCastType;

import java.util.UUID;

public class Group_NewGroup_Activity extends Activity {

	private EditText _description_EditText;
	private EditText _name_EditText;
	private Button _newGroupBtn;
	private RadioButton _radionBtnForPublic;
	/**
	 * Null until the first submission; makeWaitingDialog replaces it on each submission.
	 */
	private ProgressDialog _progressDialog;
	private GroupNewGroup_BroadCastRceiver _receiver;
	private MainApplication _mainApplication;

	private String _userID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_mainApplication = (MainApplication)getApplication();
		this.setContentView(R.layout.group_new_group);
		this._newGroupBtn = (Button) findViewById(R.id.group_new_group_newGroupBtn);
		this._description_EditText = (EditText) findViewById(R.id.group_new_group_description_EditText);
		this._name_EditText = (EditText) findViewById(R.id.group_new_group_name_EditText);
		this._radionBtnForPublic = (RadioButton)findViewById(R.id.radioButtonpublic);
		initializeTitleBar();
		hideKeyboardLayout();
		setNewBroupBtn();
		this._userID = this._mainApplication.getUserID();
		// Must be created before initialize(), because registerReceiver hands this field to the
		// system.
		this._receiver = new GroupNewGroup_BroadCastRceiver();
		initialize();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration made from onCreate, so the receiver does not outlive the
		// screen.
		unregisterReceiver(this._receiver);
		super.onDestroy();
	}

	private void initializeTitleBar(){
		final TextView headTitleTV = (TextView) findViewById(R.id.TitleBar_HeaderTitleTV);
		headTitleTV.setText(this.getResources().getString(R.string.Title_Group_NewGroup_Activity));

		final ImageButton leftImageBtn = (ImageButton) findViewById(R.id.TitleBar_LeftImageBtn);
		setLeftImageButtonOfTitleBar(leftImageBtn);
	}

	public void setLeftImageButtonOfTitleBar(ImageButton leftImageBtn) {
		leftImageBtn.setVisibility(View.VISIBLE);		

		leftImageBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				goPrevPage();
			}
		});
	}


	private void goPrevPage() {
		this.finish();
	}

	private void hideKeyboardLayout(){
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	private void setNewBroupBtn(){
		this._newGroupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createNewGroup();

			}
		});
	}

	private void makeWaitingDialog() {
		// Closing any dialog still showing first keeps at most one waiting dialog on screen.
		cancelWaitingDialog();

		this._progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.ProgressDialogStatement), true);
		// Cancelable, so the user can dismiss it with back, but the create button stays disabled
		// until a broadcast arrives.
		this._progressDialog.setCancelable(true);
		this._progressDialog.show();

	}
	private void cancelWaitingDialog() {
		if (this._progressDialog != null && this._progressDialog.isShowing()) {
			this._progressDialog.cancel();
		}
	}

	private void initialize(){
		registerReceiver();
	}
	
	private void createNewGroup(){
		//get state by using radiobutton
		
		String description = _description_EditText.getText().toString();
		String name = _name_EditText.getText().toString();
		String ID = UUID.randomUUID().toString();
		// Passed to the task as the text "true" or "false".
		String isPublic = this._radionBtnForPublic.isChecked()+"";
		
		// Only exactly empty fields are rejected, so text made of spaces passes; both fields are
		// required.
		if(description.equals("") || name.equals(""))
		{
			Toast.makeText(Group_NewGroup_Activity.this, getResources().getString(R.string.newGroup_Alert),
					Toast.LENGTH_SHORT).show();
		}
		else
		{
				//service connect
			Group_ConnectTask connectTask =
					new Group_ConnectTask(this, Group_ConnectTask.ADD_GROUP_TASK, this._userID, null,
							ID, name, description, this._userID, isPublic, this._mainApplication);
			connectTask.execute();
			makeWaitingDialog();
			// Disabling the button stops repeated taps from starting more add tasks while one is
			// pending.
			_newGroupBtn.setEnabled(false);
		}
	}
	
	private void registerReceiver(){
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(BroadCastType.CREATE_NEW_GROUP.getAction());
		registerReceiver(this._receiver, mIntentFilter);		
	}
	
	private class GroupNewGroup_BroadCastRceiver extends MyBroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (this) {
				try {
					super.onReceive(context, intent);
					final BroadCastType broadcastType = super.getBroadCastType();
					// A broadcast whose type cannot be resolved, like any exception thrown below,
					// only shows a generic toast and leaves the dialog and button as they are.
					if (broadcastType != null) {
						if (super.getIsResultOK()) {
							switch (broadcastType) {
							case CREATE_NEW_GROUP:
								_newGroupBtn.setEnabled(true);
								// On success the screen closes and the user returns to the
								// previous one.
								finish();
	
								Toast.makeText(context, broadcastType.getSuccessMsg(),
										Toast.LENGTH_SHORT).show();
							
								break;
							default:
								
								break;
							}
						}
						else
						{
							_newGroupBtn.setEnabled(true);
							Toast.makeText(context, broadcastType.getFailMsg(),
									Toast.LENGTH_SHORT).show();
						}
						// Runs for both success and failure once the broadcast type is known.
						cancelWaitingDialog();
					}
					else
					{
						Toast.makeText(context, "Error12", Toast.LENGTH_SHORT)
								.show();
					}
				}catch(Exception e){
					Toast.makeText(context, "Error12", Toast.LENGTH_SHORT)
					.show();
				}
			}
		}
	}

}
