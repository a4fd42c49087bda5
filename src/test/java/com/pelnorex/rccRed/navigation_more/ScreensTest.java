package com.pelnorex.rccRed.navigation_more;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelnorex.rccRed.Host;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.news.News_MainPage_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.pelnorex.rccRed.contact_list.ContactListTest.login;
import static com.pelnorex.rccRed.contact_list.ContactListTest.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The screen that no job test opens (nothing in the app starts it) starts from its
 * intent, with its layout and resources, and shows its title. The job tests open all the others.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Phone.class)
public class ScreensTest {
	@Test
	public void newsMainPage() throws Exception {
		Host.freshServer();
		Host host = new Host();
		login(host, "cfs.howl", "pass4567");
		Activity screen = host.launch(new Intent(host.app, News_MainPage_Activity.class));
		host.until(() -> !waiting(), 5000); // what the screen loads on opening is in
		assertFalse(screen.isFinishing());
		assertEquals(host.app.getString(R.string.Title_News_MainPage_Activity),
				((TextView) screen.findViewById(R.id.TitleBar_HeaderTitleTV)).getText().toString());
	}
}
