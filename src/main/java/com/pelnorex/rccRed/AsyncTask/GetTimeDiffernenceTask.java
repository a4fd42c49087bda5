package com.pelnorex.rccRed.AsyncTask;

import android.content.Context;
import android.os.AsyncTask;

import com.pelnorex.rccRed.connect_helper.ConnectHelper_GetServerTime;

// get server time and calculate different
public class GetTimeDiffernenceTask extends AsyncTask<String, String, String>{
	private Context _context;

	public GetTimeDiffernenceTask(Context context){
		_context = context;
	}
	
    //Do background task
	@Override
	protected String doInBackground(String... arg0) {
		// The helper is given the context to compute and keep the server time offset; any failure
		// is ignored.
		try{
			ConnectHelper_GetServerTime.getTimeStamp(_context);
		}catch(Exception e){
			//eat the exception
		}
		return null;
	}

}
