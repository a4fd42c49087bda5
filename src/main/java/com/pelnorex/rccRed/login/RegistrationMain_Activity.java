/*
 * Runs the registration screen for either a public user or a staff user, chosen once in onCreate
 * from an intent extra and kept in _isPublicUser. That flag picks which fields are shown, which
 * validation runs, which payload template is filled and which field is later stored as the
 * username. Confirm runs validation, then builds and encrypts a payload and hands it to a
 * background task that sends an HTTP GET. The server's integer reply comes back to the UI thread,
 * where it is turned into a message. On success the username is stored, a waitActivation
 * preference is set and Login_Activity is started.
 */
package com.pelnorex.rccRed.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.Helper.UserInfoHelper;
import com.pelnorex.rccRed.Helper.UuidGenerator;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_Login;
import com.pelnorex.rccRed.encryption.Encryption;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationMain_Activity extends Activity {
	
	TextView txtTitle, txtPasswordTitle, txtLastNameTitle;
	CheckBox chkIsPublic;
	EditText txtLastName, txtFirstName, txtPhone, txtPassword, txtEmail;
	View layoutLastName, layoutFirstName, layoutPhone, layoutEmail;
	Button btnCancel, btnConfirm;
	ProgressDialog _progressDialog;
	/**
	 * Starts as true but is overwritten in onCreate, so a launch without the staff extra still
	 * lands in public mode; validation, submission and result handling all read it.
	 */
	private Boolean _isPublicUser = true;
	/**
	 * Fetched once per onCreate and always passed as the last format argument of both payloads.
	 */
	private String uuid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		boolean isStaffUser = i.getBooleanExtra(RcEnum.INTENT_EXTRA_IS_STAFF_USER,
				false);
		_isPublicUser = !isStaffUser;
		
		setContentView(R.layout.registration_main);
		
		UuidGenerator uuidGenerator = new UuidGenerator();
		uuid = uuidGenerator.getStringUUID(this);
		// Must run before changeUIPublicMode/changeUIStaffMode, which dereference the view fields
		// it fills.
		getUI();
		
		if (_isPublicUser) {
			changeUIPublicMode();
		} else {
			changeUIStaffMode();
		}
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Nothing is sent unless the mode's validation passes; a failed check only shows a
				// toast.
				doRegistrationLogic();
			}
		});
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the waiting dialog when the screen leaves the foreground; the task keeps
		// running, and its onPostExecute calls cancelWaitingDialog again, which then does nothing
		// because the dialog is no longer showing.
		cancelWaitingDialog();
	}

	private void doRegistrationLogic(){

		boolean isVaildInput = false;

		if(_isPublicUser){
			isVaildInput = checkPublicInput();
		}else{
			isVaildInput = checkStaffInput();
		}

		if(isVaildInput==true){
			doRegistrationLogicConfirm(_isPublicUser);
		}
		
	}

	/**
	 * The username is re-read from the current field text with the same trimming used when
	 * sending: the trimmed phone for public users, or the lowercased, trimmed login name for
	 * staff. It is stored with an empty second value.
	 */
	private void doRegistrationLogicResult(int result) {
		
		String username;
		if(_isPublicUser){
			username = txtPhone.getText().toString().trim();
		}else{
			username = txtLastName.getText().toString().toLowerCase().trim();
		}
		
		switch (result) {
		case RcEnum.Registration_Success:
			// The success path stores the user, commits the waitActivation flag and opens
			// Login_Activity; this activity is not finished, so Back returns to it.
			showWarningMsg("註冊成功", true);
			
			//store tempUserInfo
			UserInfoHelper.storeUserInfo(getBaseContext(), username, "");
			
			//show activation code UI
			setIsWaitActivation(true);
			showActivationCodeUI();
			
			break;
		case RcEnum.Registration_DupDevice:
			// Only this failure shows both a toast and a dialog.
			showWarningMsg("此裝置已註冊", true);
			AlertDialog alertDialog= getAlertDialog("註冊失敗", "此裝置已註冊!!");
			alertDialog.show();
			
			//stay on registration UI
			break;
		
		case RcEnum.Registration_DupUser:
			AlertDialog alertDialog2= getAlertDialog("註冊失敗", "此用戶已註冊!!");
			alertDialog2.show();
			
			//stay on registration UI
			break;
			
		case RcEnum.Registration_InvalidStaff:
			AlertDialog alertDialog3= getAlertDialog("註冊失敗", "使用者名稱或密碼不正確!!");
			alertDialog3.show();
			
			//stay on registration UI
			break;
		
		case RcEnum.Registration_Exceeded:
			AlertDialog alertDialog4= getAlertDialog("註冊失敗", "已超過登記次數!!");
			alertDialog4.show();
			
			//stay on registration UI
			break;
		
		case RcEnum.Registration_OtherError:
			AlertDialog alertDialog5= getAlertDialog("註冊失敗", "註冊失敗，請聯絡資訊科技部!!");
			alertDialog5.show();
			
			//stay on registration UI
			break;
		
		// Reached by the network-error code the task returns for exceptions and non-200 replies,
		// since the task already maps unknown server codes to OtherError.
		default:// connection failed
			AlertDialog alertDialog6= getAlertDialog("註冊失敗", "連線發生錯誤，請檢查網絡設定!!");
			alertDialog6.show();
			
			//stay on registration UI
			break;
	}
		
	}

	private void getUI(){
		txtTitle = (TextView) findViewById(R.registration_main.txtTitle);
		txtPasswordTitle = (TextView)findViewById(R.registration_main.txtPasswordTitle);
		chkIsPublic = (CheckBox) findViewById(R.registration_main.chkIsPublic);
		
		txtLastNameTitle = (TextView) findViewById(R.registration_main.txtLastNameTitle);
		txtLastName = (EditText) findViewById(R.registration_main.txtLastName);
		txtFirstName = (EditText) findViewById(R.registration_main.txtFirstName);
		txtPhone = (EditText) findViewById(R.registration_main.txtPhone);
		txtPassword = (EditText) findViewById(R.registration_main.txtPassword);
		txtEmail = (EditText) findViewById(R.registration_main.txtEmail);
		
		layoutLastName = findViewById(R.registration_main.layoutLastName);
		layoutFirstName = findViewById(R.registration_main.layoutFirstName);
		layoutPhone = findViewById(R.registration_main.layoutPhone);
		layoutEmail = findViewById(R.registration_main.layoutEmail);

		btnCancel = (Button) findViewById(R.registration_main.btnCancel);
		btnConfirm = (Button) findViewById(R.registration_main.btnConfirm);
	}

	/**
	 * In staff mode the last-name field is reused as the login name, and first name, phone and
	 * email are hidden; those hidden fields are neither validated nor sent in staff mode.
	 */
	private void changeUIStaffMode(){
		txtTitle.setText(getResources().getString(R.string.Title_Registration_RC_Staff));
		_isPublicUser = false;
		
		txtLastNameTitle.setText(getResources().getString(R.string.login_name));
		txtPasswordTitle.setText(getResources().getString(R.string.password));
		
		txtLastName.setHint("");
		txtPassword.setHint("");

		layoutFirstName.setVisibility(View.GONE);
		layoutPhone.setVisibility(View.GONE);
		layoutEmail.setVisibility(View.GONE);
	}

	/**
	 * Restores the three fields hidden by staff mode and sets the titles back.
	 */
	private void changeUIPublicMode(){
		txtTitle.setText(getResources().getString(R.string.Title_Registration_Public));
		_isPublicUser = true;
		
		txtLastNameTitle.setText("姓氏");
		txtPasswordTitle.setText("密碼");
		
		txtLastName.setHint("");
		txtPassword.setHint("");

		layoutFirstName.setVisibility(View.VISIBLE);
		layoutPhone.setVisibility(View.VISIBLE);
		layoutEmail.setVisibility(View.VISIBLE);
	}
	
	private void showWarningMsg(String msg, boolean isShowTimeLong){
		int showTimeLength = isShowTimeLong? Toast.LENGTH_LONG :Toast.LENGTH_SHORT;
		Toast.makeText(getBaseContext(),msg,showTimeLength).show();
	}
	
	private void makeWaitingDialog(){
		// Dismisses any earlier dialog first, so repeated confirm taps do not stack waiting
		// dialogs.
		cancelWaitingDialog();
		_progressDialog = ProgressDialog.show(this, "", "註冊中. 請稍候...", true);
		_progressDialog.show();
	}

	private void cancelWaitingDialog(){
		// The null check covers onPause being called before any request has created the dialog.
		if(_progressDialog!=null&&_progressDialog.isShowing()){
			_progressDialog.cancel();
		}
	}

	private void hideKeyboard(){
		try {
		    InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		    mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}
	
	private void showActivationCodeUI(){
		Intent intent = new Intent(this, Login_Activity.class);
		startActivity(intent);
	}
	
	private AlertDialog getRegistrationDialog(String title, String message){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("確定手機號碼", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// double check or confirm
				doRegistrationLogicConfirm(_isPublicUser);
			}
		});
		builder.setNegativeButton("修改資料", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}
	
	/**
	 * A single neutral button with an empty listener; pressing it just dismisses the dialog.
	 */
	private AlertDialog getAlertDialog(String title, String message){

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(title);
		alertbox.setMessage(message);
		alertbox.setNeutralButton("確定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

		AlertDialog mydialog= alertbox.create();
		return mydialog;
	}
	
	/**
	 * Each field is formatted into a template from Feeds in a fixed order: a public or staff flag
	 * string, the fields, "0", then uuid. The argument order must match the template's
	 * placeholders. In public mode the password is encrypted on its own first, and the whole
	 * formatted string is then encrypted again before being sent.
	 */
	private void doRegistrationLogicConfirm(boolean isPublicUser){
		
		String username;
		String urlData = null;
		String data;
		
		if(isPublicUser){
			String lastname = txtLastName.getText().toString();
			String firstname = txtFirstName.getText().toString();
			String phone = txtPhone.getText().toString().trim();
			String password = Encryption.encrypt(txtPassword.getText().toString());
			String email = txtEmail.getText().toString();

			data = Feeds.PARAMETER_REGUSER;
			data = String.format(data, "false", password, firstname, lastname, phone, email,"0", uuid);
			urlData = Encryption.encrypt(data).toString();
			
			// A new task is created per submission because an AsyncTask instance can be executed
			// only once.
			new RegistrationAsyncTask(urlData, isPublicUser).execute();
		}
		else{
			username = txtLastName.getText().toString().toLowerCase().trim();
			String password = txtPassword.getText().toString();

			data = Feeds.PARAMETER_REGSTAFFUSER;
			data = String.format(data, "true", username, password,"0", uuid);
			urlData = Encryption.encrypt(data).toString();
			
			new RegistrationAsyncTask(urlData,isPublicUser).execute();
		}
	}
	
	/**
	 * Checks run in a fixed order and only the first failure is reported. For example, a phone of
	 * "12345678" passes the emptiness check, fails isPhoneValid, shows that toast and returns
	 * false before the password or email is examined. Password length is checked last, after
	 * email.
	 */
	private boolean checkPublicInput(){
		
		if (isEditTextNull(txtLastName)) {
			showWarningMsg("請輸入姓氏", true);
		} else if (isEditTextNull(txtFirstName)) {
			showWarningMsg("請輸入名字", true);
		} else if (isEditTextNull(txtPhone)) {
			showWarningMsg("請輸入手機號碼", true);
		} else if (isPhoneValid(txtPhone)!=true) {
			showWarningMsg("請輸入正確手機號碼", true);
		} else if (isEditTextNull(txtPassword)) {
			showWarningMsg("請輸入密碼", true);
		} else if (isEditTextNull(txtEmail)) {
			showWarningMsg("請輸入電郵地址", true);
		} else if (isEmailValid(txtEmail)!=true) {
			showWarningMsg("請輸入正確電郵地址", true);
		} else if (isPasswordValid(txtPassword)!=true) {
			showWarningMsg("密碼 長度必須在4-20個字元內", true);
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Staff input only needs the login name and password to be non-blank.
	 */
	private boolean checkStaffInput(){
		if (isEditTextNull(txtLastName)) {
			showWarningMsg("請輸入使用者名稱", true);
		} else if (isEditTextNull(txtPassword)) {
			showWarningMsg("請輸入密碼", true);
		} else {
			return true;
		}
		
		return false;
	}
	
	private void setIsWaitActivation(Boolean isWaitActivation){
		// commit writes synchronously, so the flag is saved before Login_Activity is started on
		// the next line of the caller.
		SharedPreferences pref = getSharedPreferences(RcEnum._prefFileName, MODE_PRIVATE);
		SharedPreferences.Editor preEdt = pref.edit();
		preEdt.putBoolean("waitActivation", isWaitActivation);
		preEdt.commit();
	}
	
	private boolean isEditTextNull(EditText editText) {
		// Trimming makes a field holding only whitespace count as empty.
		return editText.getText().toString().trim().equals("") ? true : false;
	}
	
	private boolean isPasswordValid(EditText editText) {
		// The password is not trimmed, so spaces count toward the 4–20 limit: "abc " has length 4
		// and passes.
		String password = editText.getText().toString();
		int length = password.length();
		return (length>=4 && length<=20)?true:false;
	}

	private boolean isEmailValid(EditText editText) {
		final String patternStr = "^[-!#$%&'*+/0-9=?A-Z^_a-z{|}~](\\.?[-!#$%&'*+/0-9=?A-Z^_a-z{|}~])*@[a-zA-Z](-?[a-zA-Z0-9])*(\\.[a-zA-Z](-?[a-zA-Z0-9])*)+$";
		String emailAddress = editText.getText().toString();

		Pattern emailPattern = Pattern.compile(patternStr);
		Matcher matcher = emailPattern.matcher(emailAddress);

		return matcher.matches();
	}
	
	private boolean isPhoneValid(EditText editText) {
		boolean isPhoneNumberValid = false;
		String phoneNo = editText.getText().toString();

		// matches() requires the whole string to be 8–11 digits. Only lengths 8 and 11 have cases,
		// so "91234567" (8 digits, leading 9) and "12345678901" (11 digits, leading 1) pass.
		// "1234567890" fits the regex but has no case and returns false.
		final String patternStr = "[0-9]{8,11}";

		Pattern phonePattern = Pattern.compile(patternStr);
		Matcher matcher = phonePattern.matcher(phoneNo);

		if (matcher.matches()) {
			switch (phoneNo.length()) {
			case 8:// phone number
				if (phoneNo.charAt(0) == '5' || phoneNo.charAt(0) == '6'
						|| phoneNo.charAt(0) == '9') {
					isPhoneNumberValid = true;
				}
				break;

			case 11:
				if (phoneNo.charAt(0) == '1') {
					isPhoneNumberValid = true;
				}
				break;
			}
		}

		return isPhoneNumberValid;
	}

	/**
	 * The varargs params are ignored; the payload and mode come through the constructor, so each
	 * task keeps the mode it was created with.
	 */
	private class RegistrationAsyncTask extends AsyncTask<String, String, Integer> {

		private URL _url;
		private String _urlData;
		private boolean _isPublicUser;
		
		public RegistrationAsyncTask(String urlData, boolean isPublicUser) {
			super();
			this._urlData = urlData;
			this._isPublicUser= isPublicUser;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			makeWaitingDialog();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int result;
			HttpURLConnection connection = null;

			try {
				if (_isPublicUser)
					_url = new URL(String.format("http://mapp.registration.example:20001/rccRest/register?data=%s",_urlData));
				else
					_url = new URL(String.format("http://mapp.registration.example:20001/rccRest/registerstaff?data=%s",_urlData));
				
				// the query carries the encrypted credentials, so only the path is logged
				Log.d("RccRed", "RegistrationAsyncTask URL : " + _url.getPath());

				connection = (HttpURLConnection) _url.openConnection();

				connection.setRequestMethod("GET");

				connection.setConnectTimeout(5000);
				connection.connect();

				// Any status other than 200 is reported as a network error, the same as a thrown
				// exception.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					final String strResult = ConnectHelper_Login.receiveSingleXML(connection).trim();
					// A non-numeric body makes Integer.valueOf throw NumberFormatException, which
					// the catch below turns into a network error.
					result = Integer.valueOf(strResult);
					// Only the known codes pass through unchanged; any other number becomes
					// OtherError.
					switch (result) {
						case RcEnum.Registration_Success:
						case RcEnum.Registration_DupDevice:
						case RcEnum.Registration_DupUser:
						case RcEnum.Registration_InvalidStaff:
						case RcEnum.Registration_Exceeded:
							break;
						default:
							result = RcEnum.Registration_OtherError;
					}
				} else {
					result = RcEnum.URL_Network_error;
				}
			} catch (Exception e) {
				result = RcEnum.URL_Network_error;
				e.printStackTrace();
			} finally {
				// Runs on every path, including after exceptions, and is skipped only when
				// openConnection was never reached.
				if (connection != null) connection.disconnect();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the dialog is dismissed before the result is shown and the
			// next screen may be opened.
			cancelWaitingDialog();
			doRegistrationLogicResult(result);
		}

	}
}
