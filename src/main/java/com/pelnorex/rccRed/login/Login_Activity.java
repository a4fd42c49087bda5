/*
 * Runs the login screen. It either signs in again from saved credentials or takes a username and
 * password, checks them with the server on a background task, and opens the main tabs on success.
 * It can also move an account to this device and collect an SMS activation code. Shared
 * preferences hold the username, the encrypted password and a wait-for-activation flag; onResume
 * reads them to pick between auto-login, the activation-code form and the normal form. Both
 * background tasks share one progress dialog field with the back-button handler.
 */
package com.pelnorex.rccRed.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.main.MainTab;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each activity field below is written by onResume, doLoginLogic or the result handlers and read
 * by the others, so which form is shown depends on the order of those calls.
 */
public class Login_Activity extends Activity {
	/**
	 * Time of the first back press, in milliseconds since the epoch; read only while
	 * _isNeedToQuitApp is true.
	 */
	private long _previousBacktime = 0; 
	private boolean _isNeedToQuitApp = false;

	private Button btnLogin;
	private Button btnRegister;
	private EditText txtUsername;
	private EditText txtPassword;
	private TextView txtViewNotice;
	private TextView txtViewPassword;
	private TextView txtLoginError;

	private String _uuid;
	private String _username = "";
	/**
	 * Holds the password already passed through Encryption.encrypt, or the stored value, which is
	 * kept in that same encrypted form.
	 */
	private String _encryptPassword;
	private Context _context;
	/**
	 * Set on each resume: true only when both a username and a non-empty password are stored;
	 * gates clearStoredPassword.
	 */
	private Boolean _haveStoredUserInfo = false;
	private Boolean _waitActivation = false;
	
	private ProgressDialog _progressDialog;

	@Override 
	public void onBackPressed(){
		if (!_isNeedToQuitApp){
			_isNeedToQuitApp = true;
			Toast.makeText(this, getResources().getString(R.string.guide_quit_application), Toast.LENGTH_LONG).show();
			_previousBacktime = System.currentTimeMillis();
		}else{
			if (System.currentTimeMillis()  - _previousBacktime <3000){
				// The progress dialog belongs to this window, so it is dismissed before the
				// activity finishes.
				if (_progressDialog != null && _progressDialog.isShowing()){
					_progressDialog.dismiss();
				}
				super.onBackPressed();
				finish();
			}else{
				_isNeedToQuitApp = false;
			}
		}
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);	

		// Stops the soft keyboard from opening by itself when the form appears.
		hideKeyboardLayout();

		_context = getApplicationContext();

		btnLogin = (Button) findViewById(R.login.btnLogin);
		btnRegister = (Button) findViewById(R.login.btnRegister);
		txtUsername = (EditText) findViewById(R.login.txtUsername);
		txtPassword = (EditText) findViewById(R.login.txtPassword);
		txtViewNotice = (TextView) findViewById(R.login.txtViewNotice);
		txtViewPassword = (TextView) findViewById(R.login.txtViewPassword);
		txtLoginError = (TextView) findViewById(R.login.txtLoginError);

		// The device id made here is made again on every resume, and a null value there means the
		// device is not supported.
		UuidGenerator uuidGenerator = new UuidGenerator();
		_uuid = uuidGenerator.getStringUUID(this);

		_username = getStoredUsername();
	}

	@Override
	protected void onResume() {
		super.onResume();

		clearInput();
		txtLoginError.setText("");

		_username = getStoredUsername();

		_uuid = (new UuidGenerator()).getStringUUID(this);
		// A stored username is shown and its field made non-focusable, so a saved account can't be
		// swapped by typing.
		if(!_username.equals("")){
			txtUsername.setText(_username);
			txtUsername.setFocusable(false);
		}

		_haveStoredUserInfo = checkHaveStoredInfo();
		_waitActivation = checkWaitActivation();

		// Without a device id nothing can be sent, so the dialog offers only closing the activity.
		if (_uuid == null){
			AlertDialog alertDialog = getAlertNotSupportDialog(getString(R.string.error), getString(R.string.Login_Activity_DeviceNotSupport));
			alertDialog.show();
		}else{
			// Saved credentials lead either to a full server login or, when LoginHelper reports
			// none is needed, to opening the main tabs at once.
			if (_haveStoredUserInfo){
				boolean isNeedLogin = LoginHelper.checkNeedLoginByLastLoginTime(_context);
				if (isNeedLogin){
					doLoginLogic(true);
				}else{
					// logged in recently: skip the server check
					doLoginResult(RcEnum.Login_SuccessWithoutCheckingOnServer);
				}
			}

			// This choice runs even when a login was started just above, so the form is still set
			// up under the wait dialog.
			if (_waitActivation){
				showActivationCodeUI();
			}else{
				showLoginUI();
			}
		}
	}

	/**
	 * Restores the normal form; the login listener set here replaces the activation listener if
	 * one was set before.
	 */
	private void showLoginUI(){
		btnRegister.setVisibility(View.VISIBLE);

		txtViewNotice.setText(getString(R.string.login_bottomText));
		txtViewPassword.setText(getString(R.string.password));
		btnLogin.setText(getString(R.string.login));

		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				hideKeyboard();
				doLoginLogic(false);
			}
		});

		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					Intent intent = new Intent(Login_Activity.this, RegistrationAgreement_Activity.class);
					startActivity(intent);

				} catch(Exception ex){
				}
			}
		});
	}

	/**
	 * Reuses the password field for the activation code; the code and stored username go to the
	 * SMS screen in manual-activation mode.
	 */
	private void showActivationCodeUI(){
		btnRegister.setVisibility(View.GONE);

		txtViewNotice.setText(getResources().getString(R.string.Login_Activity_RequireActiviationCode));
		txtViewPassword.setText(getResources().getString(R.string.Login_Activity_ActiviationCode));
		btnLogin.setText(getResources().getString(R.string.Login_Activity_setNeutralButtonConfirmText));
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				try{
					Intent intent = new Intent(Login_Activity.this, RegistrationSMS_Activity.class);
					intent.putExtra("username", _username);
					intent.putExtra("isPublicUser", true);
					intent.putExtra("code", txtPassword.getText().toString());
					intent.putExtra("mode", RcEnum.SMSListenMode_ManauActivation);
					startActivity(intent);

				} catch(Exception ex){
				}
			}
		});
	}

	/**
	 * Clears only the password, so a stored username shown in the form stays.
	 */
	private void clearInput(){
		txtPassword.setText("");
		txtUsername.requestFocus();
	}

	private void hideKeyboardLayout(){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}


	/**
	 * getCurrentFocus() may return null when no view has focus; the catch turns that into a no-op.
	 */
	private void hideKeyboard(){
		try{
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

		}catch(Exception ex){
		}
	}

	/**
	 * Built when the server says the account is bound to another device: confirming moves it here,
	 * while cancelling drops any stored password and clears the form.
	 */
	private AlertDialog getReregAlertDialog(String title, String message, final String username){
		AlertDialog.Builder builder = new AlertDialog.Builder(Login_Activity.this);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.Login_Activity_setPositiveButtonText), new DialogInterface.OnClickListener() {          
			public void onClick(DialogInterface dialog, int which) {
				doReRegLogic(username);
			}      
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {          
			public void onClick(DialogInterface dialog, int which) {
				clearStoredPassword();
				clearInput();
			}      
		});

		return builder.create();		
	}

	private AlertDialog getAlertDialog(String title, String message){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(Login_Activity.this);

		alertbox.setTitle(title);
		alertbox.setMessage(message);
		alertbox.setNeutralButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		return alertbox.create();
	}

	/**
	 * Confirming or cancelling this dialog both close the activity, so it can't be dismissed to
	 * reach an unusable form.
	 */
	private AlertDialog getAlertNotSupportDialog(String title, String message){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(Login_Activity.this);

		alertbox.setTitle(title);
		alertbox.setMessage(message);
		alertbox.setNeutralButton(getResources().getString(R.string.Login_Activity_setNeutralButtonConfirmText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
		alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		return alertbox.create();
	}

	/**
	 * Stored details are used as saved, while typed ones have the username lower-cased and the
	 * password encrypted first, so both match what storeUserInfo writes. Without a network nothing
	 * is sent and a dialog is shown instead.
	 */
	private void doLoginLogic(Boolean isUseStoredUserInfo){
		// The check can retry for up to about three seconds on the calling thread before it
		// returns.
		boolean isConnected = checkInternetConnection();
		if (!isConnected){
			AlertDialog alertDialog = getAlertDialog(getResources().getString(R.string.Login_Activity_checkConnection1Text), getResources().getString(R.string.Login_Activity_checkConnection2Text));
			alertDialog.show();
		}else{
			if (isUseStoredUserInfo){
				UserInfoHelper.UserInfo storedUserInfo = UserInfoHelper.getEncryptedStoredUserInfo(_context);
				_username = storedUserInfo.username;
				_encryptPassword = storedUserInfo.password;
			}else{
				_username = txtUsername.getText().toString().toLowerCase();
				_encryptPassword = Encryption.encrypt(txtPassword.getText().toString());
			}
			
			new LoginAsyncTask(_username, _encryptPassword, _uuid).execute();
		}
	}

	/**
	 * Acts on a code from LoginAsyncTask or the direct code from onResume. Only Login_Success
	 * saves credentials and the login time; both success codes open the main tabs and close this
	 * activity. Any code with no case here shows the network error text.
	 */
	private void doLoginResult(int result){
		switch(result){
		case RcEnum.Login_Success:
			storeUserInfo(_username, _encryptPassword);
			LoginHelper.storeLastLoginTime(_context);
			Toast.makeText(_context, getResources().getString(R.string.Login_Activity_Login_SuccessText), Toast.LENGTH_LONG).show();
			// fall through into the direct-login handling
		case RcEnum.Login_SuccessWithoutCheckingOnServer:
			((MainApplication)getApplication()).doAfterLogin(_username, _uuid, isStaffUser(_username));

			Intent intent = new Intent(Login_Activity.this, MainTab.class);
			intent.putExtra(RcEnum.INTENT_EXTRA_IS_STAFF_USER, isStaffUser(_username));
			startActivity(intent);
			finish();
			break;
		// Failure codes blank any saved password, so the next resume won't try an automatic login
		// with it.
		case RcEnum.Login_Invalid:
			clearStoredPassword();
			txtLoginError.setText(getResources().getString(R.string.Login_Activity_Login_InvalidText));
			break;
		case RcEnum.Login_UserNotWithCurrentDevice:
			AlertDialog alertDialog = getReregAlertDialog("已於其他手機登記!!", getResources().getString(R.string.Login_Activity_Login_UserNotWithCurrentDeviceText), _username);
			alertDialog.show();
			break;	
		case RcEnum.Login_InvalidStaff:
			clearStoredPassword();
			txtLoginError.setText(getResources().getString(R.string.Login_Activity_Login_InvalidText));
			break;
		case RcEnum.Login_OtherError:
			clearStoredPassword();
			txtLoginError.setText(getResources().getString(R.string.Login_Activity_Login_OtherErrorText));
			break;
		default:
			txtLoginError.setText(getResources().getString(R.string.Login_Activity_Registration_URL_Network_errorText));
			break;
		}
	}

	/**
	 * Runs the transfer with the activity's current _username field.
	 */
	private void doReRegLogic(String username){
		new ReRegAsyncTask(_username, _uuid).execute();
	}
	
	/**
	 * On success the wait flag is set and the password is saved blank, so the next resume shows
	 * the activation form and skips auto-login.
	 */
	private void doReRegResult(int result){
		switch(result){
		case RcEnum.Registration_Success:
			// Registration succeeded; the account now waits for SMS activation.
			Toast.makeText(_context, getResources().getString(R.string.Login_Activity_Registration_SuccessText), Toast.LENGTH_LONG).show();
			setIsWaitActivation(true);
			storeUserInfo(_username, ""); 
			Intent intent = new Intent(Login_Activity.this, RegistrationSMS_Activity.class);
			intent.putExtra("username", _username);
			intent.putExtra("mode", RcEnum.SMSListenMode_ReregDevice);
			startActivity(intent);
			break;	
		case RcEnum.Registration_Exceeded:
			clearStoredPassword();
			txtLoginError.setText(getResources().getString(R.string.Login_Activity_Registration_ExceededText)); //already registered the allowed number of devices.
			break;
		case RcEnum.Registration_OtherError:
			txtLoginError.setText(getResources().getString(R.string.Login_Activity_Registration_OtherErrorText));
			break;
		default:
			txtLoginError.setText(getResources().getString(R.string.Login_Activity_Registration_URL_Network_errorText));
			break;
		}
	}

	/**
	 * True when the name starts with a letter and holds only letters, digits, '-', '_' and '.':
	 * "ab.c1" gives true, while "91234567" and "a b" give false.
	 */
	boolean isStaffUser(String username){
		return username.matches("^[a-zA-Z]+[A-Za-z0-9-_.]*$");
	}

	/**
	 * Both values must be non-empty; a blanked password makes this false even when a username is
	 * stored.
	 */
	private Boolean checkHaveStoredInfo(){

		SharedPreferences pref = getSharedPreferences(RcEnum._prefFileName, Activity.MODE_PRIVATE);

		String username = pref.getString("username", "");  
		String password = pref.getString("password", "");  

		if(!username.equals("") && !password.equals("")){
			return true;
		}
		return false;
	}

	private Boolean checkWaitActivation(){

		SharedPreferences pref = getSharedPreferences(RcEnum._prefFileName, Activity.MODE_PRIVATE);
		Boolean isWaitActivation = pref.getBoolean("waitActivation", false);

		return isWaitActivation;
	}

	/**
	 * commit() writes the flag at once, before the SMS screen is started, so the next resume reads
	 * the new value.
	 */
	private void setIsWaitActivation(Boolean isWaitActivation){
		SharedPreferences pref = getSharedPreferences(RcEnum._prefFileName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor preEdt = pref.edit();
		preEdt.putBoolean("waitActivation", isWaitActivation);
		preEdt.commit();
	}

	private String getStoredUsername(){
		SharedPreferences pref = getSharedPreferences(RcEnum._prefFileName, Activity.MODE_PRIVATE);
		String username = pref.getString("username", "");  

		return username;
	}

	/**
	 * The username is lower-cased on write, matching the lower-casing of typed names in
	 * doLoginLogic.
	 */
	public void storeUserInfo(String username, String encryptPassword){

		SharedPreferences pref = getSharedPreferences(RcEnum._prefFileName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor preEdt = pref.edit();
		preEdt.putString("username", username.toLowerCase());
		preEdt.putString("password", encryptPassword);
		preEdt.commit();
	}

	/**
	 * Keeps the username but blanks the password, and does so only when saved details were found
	 * on the last resume.
	 */
	private void clearStoredPassword(){
		if(_haveStoredUserInfo){
			storeUserInfo(_username, "");
		}
	}



	/**
	 * The constructor copies the credentials and device id, so later changes to the activity's
	 * fields don't affect a request already started.
	 */
	private class LoginAsyncTask extends AsyncTask<String, String, Integer> {
		private String _username;
		private String _password;
		private String _uuid;

		public LoginAsyncTask(String username, String password, String uuid){
			_username = username;
			_password = password;
			_uuid = uuid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try{
				makeWaitingDialog();
			}catch(Exception ex){
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			HttpURLConnection ucon = null;
			try{
				String urlData = String.format(Feeds.PARAMETER_LOGIN, _username, _password, _uuid);
				urlData = Encryption.encrypt(urlData);

				URL  url = new URL(String.format("http://rcc-gateway.example:20001/rccRest/userlogin?data=%s", urlData));
				Log.d("RccRed", "Login URL : " + url.getPath());

				//Open a connection to that URL.
				ucon=(HttpURLConnection)url.openConnection();
				ucon.setRequestMethod("GET");
				ucon.setConnectTimeout(Feeds.HTTP_CONNECT_TIMEOUT);
				ucon.setReadTimeout(Feeds.HTTP_READ_TIMEOUT);
				ucon.connect();
				if (ucon.getResponseCode() != HttpURLConnection.HTTP_OK){
					return RcEnum.URL_Network_error;
				}

				String loginReturnStr = ConnectHelper_Login.receiveSingleXML(ucon);
				loginReturnStr = loginReturnStr.trim();        
				
				if (loginReturnStr != null){
					Integer result = null;
					// The case labels are compile-time constants, so the server's integer maps to
					// a known login code, and any other integer becomes Login_OtherError.
					switch (Integer.valueOf(loginReturnStr)) {
						case RcEnum.Login_Success:
							result= RcEnum.Login_Success;
							break;
						case RcEnum.Login_Invalid:
							result= RcEnum.Login_Invalid;
							break;
						case RcEnum.Login_UserNotWithCurrentDevice:
							result= RcEnum.Login_UserNotWithCurrentDevice;
							break;
						case RcEnum.Login_InvalidStaff:
							result= RcEnum.Login_InvalidStaff;
							break;
						default:
							result= RcEnum.Login_OtherError;
							break;
					}
					return result;
				}else{
					return RcEnum.URL_Network_error;
				}			

			}catch(Exception ex){
				ex.printStackTrace();
				return RcEnum.URL_Network_error;
			}finally{
				if (ucon != null) ucon.disconnect();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try{
				cancelWaitingDialog();
			}catch(Exception ex){
			}
			doLoginResult(result);
		}


		/**
		 * Any dialog already showing is closed first so the shared field refers to one dialog
		 * only.
		 */
		private void makeWaitingDialog() {
			cancelWaitingDialog();
			_progressDialog = ProgressDialog.show(Login_Activity.this, "", "登入中. 請稍候...", true);
			_progressDialog.show();
		}

		private void cancelWaitingDialog() {
			if (_progressDialog != null && _progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}
		}

	}

	/**
	 * Same request flow as LoginAsyncTask, against the device-transfer endpoint with the username,
	 * device id and a fixed "0" argument.
	 */
	private class ReRegAsyncTask extends AsyncTask<String, String, Integer> {
		private String _username;
		private String _uuid;

		public ReRegAsyncTask(String username, String uuid){
			_username = username;
			_uuid = uuid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			makeWaitingDialog();
		}

		@Override
		protected Integer doInBackground(String... params) {
			HttpURLConnection ucon = null;
			try{
				String urlData = String.format(Feeds.PARAMETER_REREGDEVICE, _username, _uuid, "0");
				urlData = Encryption.encrypt(urlData).toString();

				URL  url = new URL(String.format("http://rcc-gateway.example:20001/rccRest/reregdevice?data=%s", urlData));
				Log.d("RccRed", "Register URL : " + url);

				//Open a connection to that URL.
				ucon=(HttpURLConnection)url.openConnection();
				ucon.setRequestMethod("GET");
				ucon.setConnectTimeout(Feeds.HTTP_CONNECT_TIMEOUT);
				ucon.setReadTimeout(Feeds.HTTP_READ_TIMEOUT);
				ucon.connect();
				if (ucon.getResponseCode() != HttpURLConnection.HTTP_OK){
					return RcEnum.URL_Network_error;
				}

				String registerReturnStr = ConnectHelper_Login.receiveSingleXML(ucon);
				registerReturnStr = registerReturnStr.trim();        

				if (registerReturnStr != null){		
					Integer result = null;

					// Only Registration_Success and Registration_Exceeded are kept; any other
					// integer becomes Registration_OtherError.
					switch (Integer.valueOf(registerReturnStr)) {
						case RcEnum.Registration_Success:
							result= RcEnum.Registration_Success;
							break;
						case RcEnum.Registration_Exceeded:
							result= RcEnum.Registration_Exceeded;
							break;
						default:
							result= RcEnum.Registration_OtherError;
							break;
					}
					return result;
				}else{
					return RcEnum.URL_Network_error;
				}			

			}catch(Exception ex){
				ex.printStackTrace();
				return RcEnum.URL_Network_error;
			}finally{
				if (ucon != null) ucon.disconnect();
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			cancelWaitingDialog();

			doReRegResult(result);
		}


		private void makeWaitingDialog() {
			cancelWaitingDialog();
			_progressDialog = ProgressDialog.show(Login_Activity.this, "", "轉移帳戶中. 請稍候...", true);
			_progressDialog.show();
		}

		private void cancelWaitingDialog() {
			if (_progressDialog != null && _progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}
		}

	}
	
	/**
	 * Flattens an XML reply into text: each start tag adds its name and ':', and each text node
	 * adds its text and ';', so <r>5</r> gives "r:5;". Returns null if reading or parsing throws.
	 */
	public String testReceiveXML(HttpURLConnection ucon) {
		try{
			InputStream _inputStream = ucon.getInputStream();
			StringBuffer strBuf = new StringBuffer();
			

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpParser = factory.newPullParser();

			xpParser.setInput(_inputStream, "utf-8");

			int eventType = xpParser.next();
			String strNode;

			for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xpParser.next()) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
					strBuf.append("--- XML START_DOCUMENT ---");
				} else if (eventType == XmlPullParser.END_TAG) {
					strNode = xpParser.getName();

				} else if (eventType == XmlPullParser.START_TAG) {
					strNode = xpParser.getName();

					strBuf.append(strNode + ":");
				} else if (eventType == XmlPullParser.TEXT) {
					strNode = xpParser.getText();

					strBuf.append(strNode + ";");
				}

			}

			return strBuf.toString();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}


	/**
	 * Makes up to three passes over all networks, looking for a connected WIFI, MOBILE or ETH
	 * type, with a one-second sleep after each pass that finds none.
	 */
	private boolean checkInternetConnection() {
		boolean HaveConnectedWifi = false;
		boolean HaveConnectedMobile = false;
		boolean HaveConnectedEth = false;
		final int NUM_TO_TRY_TO_SEND = 3;

		for (int i=0;i<NUM_TO_TRY_TO_SEND;i++) {
			ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();

			for (NetworkInfo ni : netInfo) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI"))     if (ni.isConnected()) HaveConnectedWifi = true;
				if (ni.getTypeName().equalsIgnoreCase("MOBILE"))if (ni.isConnected()) HaveConnectedMobile = true;
				if (ni.getTypeName().equalsIgnoreCase("ETH"))          if (ni.isConnected()) HaveConnectedEth = true;
			}

			if (HaveConnectedWifi || HaveConnectedMobile || HaveConnectedEth)
				break; // no need for more sleep/retry if we are connected
			else {
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
			}
		}
		return HaveConnectedWifi || HaveConnectedMobile || HaveConnectedEth;
	}
}
