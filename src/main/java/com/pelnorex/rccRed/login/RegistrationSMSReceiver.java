package com.pelnorex.rccRed.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.pelnorex.rccRed.R;

/**
 * Listens for android.provider.Telephony.SMS_RECEIVED while RegistrationSMS_Activity waits for
 * the activation code, and hands an SMS that starts with the activation code prefix to it.
 */
public class RegistrationSMSReceiver extends BroadcastReceiver
{
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	
	private RegistrationSMS_Activity _activity;
	
	public RegistrationSMSReceiver(RegistrationSMS_Activity activity)
	{
		_activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		if (bundle == null) return;
		
		Object[] pdus = (Object[]) bundle.get("pdus");
		if (pdus == null) return;
		
		// A long SMS arrives in parts; the parts are joined into one body
		StringBuilder smsBody = new StringBuilder();
		String format = bundle.getString("format");
		for (Object pdu : pdus)
		{
			SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, format);
			if (sms != null && sms.getMessageBody() != null)
			{
				smsBody.append(sms.getMessageBody());
			}
		}
		
		String body = smsBody.toString();
		if (body.startsWith(context.getString(R.string.activationCodePrefix)))
		{
			_activity.onActivationSMSReceived(body);
		}
	}
}
