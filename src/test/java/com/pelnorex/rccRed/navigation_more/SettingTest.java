/*
 * Checks the settings page reached from row 1 of the More tab after logging in. It covers the user
 * ID, the personal vibrate and sound toggles, the group vibrate toggle, the contact list refresh,
 * the mail intent and the user's own profile page. The personal toggles are checked against both
 * MainApplication's flags and the PREF_RCCOMM preferences. All steps share one page and run in
 * order.
 */
package com.pelnorex.rccRed.navigation_more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnorex.rccRed.Host;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.show_contact.ShowIndividual_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.pelnorex.rccRed.contact_list.ContactListTest.login;
import static com.pelnorex.rccRed.contact_list.ContactListTest.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J20: the settings page of the More tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Phone.class)
public class SettingTest {
	Host host;

	@Before
	public void setUp() throws Exception {
		Host.freshServer();
		host = new Host();
	}

	@Test
	public void settings() throws Exception {
		login(host, "cfs.howl", "pass4567");
		ListView rows = (ListView) host.tab(3).findViewById(R.id.simple_listview);
		// step() lets the settings activity come to the top after the row click.
		rows.performItemClick(null, 1, 1);
		host.step();
		Activity page = host.top();
		assertEquals("cfs.howl", ((TextView) page.findViewById(R.id.setting_page_userIDTV)).getText().toString());

		MainApplication app = (MainApplication) host.app;
		SharedPreferences prefs = app.getSharedPreferences("PREF_RCCOMM", Context.MODE_PRIVATE);
		ToggleButton vibrate = (ToggleButton) page.findViewById(R.id.settingPersonVibrateBtn);
		ToggleButton sound = (ToggleButton) page.findViewById(R.id.settingPersonSoundBtn);
		// Both personal toggles start on.
		assertTrue(vibrate.isChecked() && sound.isChecked());
		vibrate.performClick();
		// The default of true makes a missing key fail, so each click must clear the app flag and
		// also store false.
		assertFalse(app.getAllowVibrate() || prefs.getBoolean("PREF_SETTING_VIBRATE", true));
		sound.performClick();
		assertFalse(app.getAllowSound() || prefs.getBoolean("PREF_SETTING_SOUND", true));
		ToggleButton groupVibrate = (ToggleButton) page.findViewById(R.id.settingGroupVibrateBtn);
		// Turning group vibrate off unchecks it and leaves an alert dialog showing.
		groupVibrate.performClick();
		assertFalse(groupVibrate.isChecked());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		page.findViewById(R.id.setting_page_refreshContactListBtn).performClick();
		// The refresh shows the waiting state at once. Once it ends, four contacts from the stub
		// server are loaded.
		assertTrue(waiting());
		assertTrue(host.until(() -> !waiting(), 10000));
		assertEquals(4, app.getContactPersonArray().size());

		page.findViewById(R.id.setting_page_emailToUsBtn).performClick();
		host.step();
		// host.outside collects the intents sent out of the app; the mail intent is the first one
		// in this test.
		Intent mail = host.outside.get(0);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:helpdesk@mail.example?subject=" + host.app.getString(R.string.email_subject), mail.getData().toString());

		// The own-profile button opens the person page, which fills in its name once the server
		// replies.
		page.findViewById(R.id.setting_page_show_user_btn).performClick();
		host.step();
		assertTrue(host.top() instanceof ShowIndividual_Activity);
		assertTrue(host.until(() -> ((TextView) host.top().findViewById(R.id.Contact_ChinAndEngName_TextView)).getText().toString()
				.equals("Wing Lam Ho 何詠琳"), 10000));
	}
}
