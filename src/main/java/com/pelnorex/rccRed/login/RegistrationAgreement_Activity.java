/*
 * Shows the registration agreement; either agree button closes this screen and opens the main
 * registration screen, passing whether the staff button was the one pressed. The disagree button
 * just closes it.
 */
package com.pelnorex.rccRed.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;

public class RegistrationAgreement_Activity extends Activity
{		
	/**
	 * One listener serves both agree buttons, and the clicked view's id decides the staff flag.
	 */
	View.OnClickListener onAgreeButtonClick = new View.OnClickListener() {			
		public void onClick(View v) {
			try{
				finish();
				Intent intent = new Intent(RegistrationAgreement_Activity.this, RegistrationMain_Activity.class);
				// True only for the staff button; the plain agree button sends false.
				intent.putExtra(RcEnum.INTENT_EXTRA_IS_STAFF_USER, v.getId() == R.registration_agreement.btnStaffAgree);
				startActivity(intent);
				
			}catch(Exception ex){
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_agreement);
		

        TextView tv_Title = (TextView) findViewById(R.id.TitleBar_HeaderTitleTV);
        tv_Title.setText(getResources().getString(R.string.Title_Registration_Agreement));
        
		final Button btnStaffAgree = (Button) findViewById(R.registration_agreement.btnStaffAgree);
		final Button btnAgree = (Button) findViewById(R.registration_agreement.btnAgree);
		final Button btnNotAgree = (Button) findViewById(R.registration_agreement.btnNotAgree);
		
		btnNotAgree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btnAgree.setOnClickListener(onAgreeButtonClick);
		btnStaffAgree.setOnClickListener(onAgreeButtonClick);

	}

}
