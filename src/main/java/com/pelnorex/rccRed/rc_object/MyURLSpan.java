/*
 * Makes a span of text clickable so that a tap opens ImageView_Activity, passing the span's URL as
 * an intent extra under RcEnum.INTENT_EXTRA_URL.
 */
package com.pelnorex.rccRed.rc_object;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.conversation_list.ImageView_Activity;

public class MyURLSpan extends ClickableSpan {

	String _url;
	
	public MyURLSpan(String url)
	{
		_url = new String(url);
	}
	
	@Override
	public void onClick(View widget) {
		Context context = widget.getContext();
		Intent myIntent = new Intent(context, ImageView_Activity.class);
		myIntent.putExtra(RcEnum.INTENT_EXTRA_URL, _url);
		context.startActivity(myIntent);
	}
}
