/*
 * Waits for an activation code, verifies it with the server, then sends the user back to
 * Login_Activity. The code either comes from the intent extras in manual mode or arrives by SMS
 * through a RegistrationSMSReceiver registered here. A 150-second countdown on mHandlerTime shows
 * the seconds left and, on reaching zero, shows a timeout dialog; getActivationCodeLogic stops
 * this countdown before anything else. The server call runs on a worker thread that stores its
 * answer in _isActivationResult, and handler.post(r) hands control back to the UI thread, where
 * doActivationResult shows the outcome.
 */
package com.pelnorex.rccRed.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_Login;
import com.pelnorex.rccRed.encryption.Encryption;

import java.net.HttpURLConnection;
import java.net.URL;

public class RegistrationSMS_Activity extends Activity
{
	/**
	 * Loaded from resources in onCreate; a message counts as a code only if it starts with this,
	 * and the code is the four characters after it.
	 */
	private String activationCodePrefix;
	/**
	 * True while timerRun is scheduled, so stopTimmer removes the callback only once.
	 */
	private Boolean isTimmer = true;
	private String smsbody;
	RegistrationSMSReceiver smsReceiver;
	private String username;
	private Boolean isPublicUser;
	private String _activationMessage;
	/**
	 * Written on the worker thread and read on the UI thread, only after handler.post(r).
	 */
	private boolean _isActivationResult = false;
	private int mode;// mode "2": activation code is passed in the intent and verified at once
	
	/** Called when the activity is first created. */
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_wait_sms);
		getUI();
		
		activationCodePrefix = getResources().getString(R.string.activationCodePrefix);
		// getExtras must be non-null; a launch without extras throws NullPointerException at the
		// next line.
		Bundle bundle = this.getIntent().getExtras();
		this.username = bundle.getString("username");
		this.isPublicUser = bundle.getBoolean("isPublicUser");
		mode = bundle.getInt("mode");
		
		// Both modes start the countdown, but in manual mode getActivationCodeLogic stops it at
		// once, so it only runs while waiting for an SMS.
		mHandlerTime.postDelayed(timerRun, 1000);
		
		if (mode == RcEnum.SMSListenMode_ManauActivation)
		{
			String activationCode = bundle.getString("code");
			// The prefix is put back so a typed code passes the same prefix check and extraction
			// as an SMS body.
			_activationMessage = activationCodePrefix + activationCode;
			getActivationCodeLogic();
		}
		else
		{
			// the other modes wait for the activation SMS
			smsReceiver = new RegistrationSMSReceiver(this);
			// Registered only in the SMS modes, which is why onDestroy checks smsReceiver for null
			// before unregistering.
			registerReceiver(smsReceiver, new IntentFilter(RegistrationSMSReceiver.SMS_RECEIVED_ACTION));
		}

	}
	
	@Override
	public void onDestroy()  
	{
		// the countdown ends with the screen, so its timeout dialog never shows on a finished one
		stopTimmer();
		if (smsReceiver != null)
		{
			unregisterReceiver(smsReceiver);
		}
		super.onDestroy();
	}
	
	/** Called by smsReceiver with the body of an SMS that starts with the activation code prefix */
	void onActivationSMSReceived(String message)
	{
		smsbody = message;
		_activationMessage = smsbody;
		getActivationCodeLogic();
	}
	
	private void showWarningMsg(String msg, boolean isShowTimeLong)
	{
		int showTimeLength = Toast.LENGTH_SHORT;
		if (isShowTimeLong)
		{
			showTimeLength = Toast.LENGTH_LONG;
		}
		
		Toast.makeText(getBaseContext(), msg, showTimeLength).show();
	}
	
	private void getUI()
	{
		txtSec = (TextView) findViewById(R.id.txtSec);
		
	}
	
	TextView txtSec;
	/**
	 * Writes the count followed by a seconds suffix into txtSec.
	 */
	private void serRemainSec(int second)
	{
		txtSec.setText(String.valueOf(second) + " 秒");
	}
	
	private void getActivationCodeLogic()
	{
		// The countdown stops before the prefix check, so a message without the prefix ends the
		// wait and nothing else happens: no request and no timeout dialog.
		stopTimmer();
		if (checkIsActivationCode(this._activationMessage) == true)
		{
			showWarningMsg("正在核對啟動碼, 請稍候", true);
			
			Thread background = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// The blocking network call stays off the UI thread; the result goes
						// through the field because the Runnable cannot return it.
						_isActivationResult = doURLActivation(username, getActivationCode(_activationMessage));
						// handler was created when the activity was constructed on the main
						// thread, so r and its dialogs run on the UI thread.
						handler.post(r);
					}
					catch (Throwable t)
					{}
				}
			});
			
			background.start();
			
		}
		
	}
	
	Handler handler = new Handler();
	final Runnable r = new Runnable()
	{
		public void run()
		{
			doActivationResult();
		}
	};
	
	private void doActivationResult()
	{
		
		if (_isActivationResult)
		{
			// The waitActivation flag is cleared only on success; on failure it keeps its previous
			// value.
			setIsWaitActivation(false);
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage("已成功註冊, 請登入");
			alertbox.setNeutralButton("確定", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
					Intent intent = new Intent(RegistrationSMS_Activity.this, Login_Activity.class);
					// With CLEAR_TOP, if Login_Activity is already in the back stack, the
					// activities above it, this one included, are finished.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			alertbox.show();
		} else
		{
			// ActivationCodeInvalid
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage("核對啟動碼失敗: 請聯絡資訊科技部");
			alertbox.setNeutralButton("確定", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
					// On failure the user goes back to the previous screen instead of the login
					// screen.
					RegistrationSMS_Activity.this.onBackPressed();
				}
			});
			
			alertbox.show();
		}
		
	}
	
	private void getActivationCodeTimeOutLogic()
	{
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("等待啟動碼逾時!!");
		// isPublicUser is unboxed here; it was set from the extras in onCreate.
		if(isPublicUser)
		{
			alertbox.setMessage("請確定此手機為您於剛才登記時的手機號碼。");
		}
		else
		{
			alertbox.setMessage("請確定此手機號碼已於公司登記。");
		}
		
		alertbox.setNeutralButton("確定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				Intent intent = new Intent(RegistrationSMS_Activity.this, Login_Activity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		alertbox.show();
	}
	
	// Called from a background thread, so the toast is shown on the UI thread
	private void showConnectionError()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getBaseContext(), "連線發生錯誤", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/** Sends the encrypted activation GET request and returns the server's result */
	private Boolean doURLActivation(String userid, String activationCode)
	{
		HttpURLConnection connection = null;
		try
		{
			URL url;
			String urlData;
			
			// Code and user id fill Feeds.PARAMETER_ACTIVATEUSER in that order, and the encrypted
			// text becomes the data query value.
			String data = String.format(Feeds.PARAMETER_ACTIVATEUSER, activationCode, userid);
			urlData = Encryption.encrypt(data).toString();
			url = new URL(String.format("http://activation.example:20001/rccRest/activate?data=%s", urlData));
			Log.d("RccRed", "doURLActivation URL : " + url);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(5000);
			
			connection.connect();
			// Get the response code of the result.
			int responseCode = connection.getResponseCode();
			// Any status other than 200 shows the error toast and counts as a failed activation.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				// Get the XML output of the URL.
				String result = ConnectHelper_Login.receiveSingleXML(connection).trim();
				// parseBoolean yields true only for "true" in any letter case, so any other body
				// counts as failure.
				if ( result != null) { return Boolean.parseBoolean(result); }
				
			}
			else
			{
				showConnectionError();
				return false;
			}
			
		}
		catch (Exception e)
		{
			showConnectionError();
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Runs on every return path, including the exception path.
			if (connection != null) connection.disconnect();
		}
		return false;
	}
	
	private void setIsWaitActivation(Boolean isWaitActivation)
	{
		SharedPreferences pref = getSharedPreferences(RcEnum._prefFileName, MODE_PRIVATE);
		SharedPreferences.Editor preEdt = pref.edit();
		preEdt.putBoolean("waitActivation", isWaitActivation);
		// commit writes synchronously, so the flag is saved before the dialog appears.
		preEdt.commit();
	}
	
	private Boolean checkIsActivationCode(String message)
	{
		if (message.startsWith(activationCodePrefix) == true) { return true; }
		return false;
	}
	
	private String getActivationCode(String message)
	{
		// If the prefix were 5 characters and the message were the prefix plus "1234xy", this
		// takes positions 5 to 8 and returns "1234"; with fewer than four characters after the
		// prefix, subSequence throws and the empty string is returned.
		int prefixCount = activationCodePrefix.length();
		String intCode;
		try
		{
			intCode = (String) message.subSequence(prefixCount, prefixCount + 4);
		}
		catch (Exception e)
		{
			intCode = "";
		}
		return intCode;
	}
	
	private final void stopTimmer()
	{
		
		if (isTimmer == true)
		{
			isTimmer = false;
			mHandlerTime.removeCallbacks(timerRun);
		}
	}
	
	private Handler mHandlerTime = new Handler();
	
	/**
	 * Counts ticks of one second each, so the wait lasts about 150 seconds.
	 */
	private int m_nTime = 150;// 時間計数器
	private final Runnable timerRun = new Runnable()
	{
		public void run()
		{
			// Decrements before displaying, so the first tick, one second in, shows 149, and the
			// 150th tick reaches 0 and ends the wait.
			m_nTime--;
			serRemainSec(m_nTime);
			if (m_nTime <= 0)
			{
				stopTimmer();
				getActivationCodeTimeOutLogic();// 秒數歸零, 便要求登入再來過
			}
			else
			{
				// Reschedules itself once per second until the count reaches zero or stopTimmer
				// removes it.
				mHandlerTime.postDelayed(this, 1000);
			}
		}
	};
}
