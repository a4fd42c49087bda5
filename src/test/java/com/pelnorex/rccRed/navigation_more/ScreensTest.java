package com.pelnorex.rccRed.navigation_more;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelnorex.rccRed.Host;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.contact_list.ContactListForShare_Activity;
import com.pelnorex.rccRed.conversation_list.Conversation_Activity;
import com.pelnorex.rccRed.conversation_list.ImageView_Activity;
import com.pelnorex.rccRed.conversation_list.StarredConversation_Activity;
import com.pelnorex.rccRed.gallery.MediaGallery_FragmentActivity;
import com.pelnorex.rccRed.gallery.MediaList_Activity;
import com.pelnorex.rccRed.login.RegistrationAgreement_Activity;
import com.pelnorex.rccRed.news.News_MainPage_Activity;
import com.pelnorex.rccRed.rc_object.MessageObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static com.pelnorex.rccRed.contact_list.ContactListTest.login;
import static com.pelnorex.rccRed.contact_list.ContactListTest.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Issue 3: the screens that the job tests do not open start from a plain intent of the kind the
 * app sends, with their layouts and resources, and show their titles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Phone.class)
public class ScreensTest {
	Host host;

	/** Starts the screen, checks it stays up with the title (when it has a title bar), then leaves it. */
	Activity opens(Intent intent, String title) throws Exception {
		Activity screen = host.launch(intent);
		host.until(() -> !waiting(), 5000); // what the screen loads on opening is in
		assertFalse(intent.getComponent().getShortClassName(), screen.isFinishing());
		if (title != null) assertEquals(title, ((TextView) screen.findViewById(R.id.TitleBar_HeaderTitleTV)).getText().toString());
		screen.finish();
		host.step();
		return screen;
	}

	Intent to(Class<? extends Activity> screen) {
		return new Intent(host.app, screen);
	}

	@Test
	public void beforeLogin() throws Exception {
		host = new Host();
		opens(to(RegistrationAgreement_Activity.class), host.app.getString(R.string.Title_Registration_Agreement));
	}

	@Test
	public void afterLogin() throws Exception {
		Host.freshServer();
		host = new Host();
		login(host, "cfs.howl", "pass4567");
		opens(to(StarredConversation_Activity.class).putExtra(RcEnum.INTENT_EXTRA_STARRED_OPTION, "IMPORTANT")
				.putExtra(RcEnum.INTENT_EXTRA_STARRED_TITLE, "Important"), "Important");
		opens(to(Conversation_Activity.class).putExtra(RcEnum.INTENT_EXTRA_RECEIVER_ID, "cfs.leekm")
				.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME, "Ka Ming Lee"), "Ka Ming Lee");
		opens(to(MediaList_Activity.class).putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_ID, "cfs.leekm")
				.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME, "Ka Ming Lee"), "Ka Ming Lee");
		MessageObj image = new MessageObj();
		image.setMsgID("m1");
		image.setIsImage(true);
		image.setContent(new File("src/main/res/drawable/default_image.png").getAbsolutePath());
		image.setSendOrRevTime(new Date());
		Activity gallery = opens(to(MediaGallery_FragmentActivity.class).putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_ID, "cfs.leekm")
				.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME, "Ka Ming Lee").putExtra(RcEnum.INTENT_EXTRA_MESSAGE_ID, "m1")
				.putExtra(RcEnum.INTENT_EXTRA_ARRAY_OF_MESSAGE, new ArrayList<MessageObj>(Arrays.asList(image))), null);
		assertEquals("1/1", ((TextView) gallery.findViewById(R.mediaList.tv_ImageOrder)).getText().toString());
		opens(to(ImageView_Activity.class).putExtra(RcEnum.INTENT_EXTRA_URL, "http://media.host.example:20001/fileservice/ImageStore/none.jpg"), null);
		opens(new Intent(Intent.ACTION_SEND).setClass(host.app, ContactListForShare_Activity.class).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "hello"), host.app.getString(R.string.Title_ContactList_Activity));
		// its first showing refreshes the contacts, and only one refresh runs at a time: this one ends here
		assertTrue(host.until(() -> host.app.getSharedPreferences("PREF_RCCOMM", 0).contains("PREF_CONTACT_LIST_LAST_REFRESH_TIME"), 10000));
		opens(to(News_MainPage_Activity.class), host.app.getString(R.string.Title_News_MainPage_Activity));
	}
}
