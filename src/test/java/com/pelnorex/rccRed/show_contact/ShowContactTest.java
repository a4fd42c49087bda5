/*
 * Covers searching for users and groups, person pages, group pages and group member lists against
 * the stub server. Results are checked on screen, in MainApplication's stored contacts and on the
 * server through the ConnectHelper calls. Most tests log in and reach a page through searchAndOpen
 * on the search tab. Others use the contacts tab or launch a screen from an intent. loginAsChantm
 * registers and activates a second account on a changed phone identity, and phoneBack restores
 * that identity after each test. photoShown tells a downloaded photo from the user icon by bitmap
 * width.
 */
package com.pelnorex.rccRed.show_contact;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnorex.rccRed.AsyncTask.Group_ConnectTask;
import com.pelnorex.rccRed.AsyncTask.StaffImage_Downloader;
import com.pelnorex.rccRed.Host;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchGroupDetail;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchIndividualDetail;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchUser;
import com.pelnorex.rccRed.contact_list.ContactList_Activity;
import com.pelnorex.rccRed.login.Login_Activity;
import com.pelnorex.rccRed.login.RegistrationMain_Activity;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.PersonObj;
import com.pelnorex.rccRed.search_user.SearchUser_Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import rccstub.StubServer;

import static com.pelnorex.rccRed.contact_list.ContactListTest.login;
import static com.pelnorex.rccRed.contact_list.ContactListTest.toasted;
import static com.pelnorex.rccRed.contact_list.ContactListTest.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15, J16, J17 and the member removal of J18: search, people, groups and their members. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Phone.class)
public class ShowContactTest {
	/**
	 * A group ID used both as a contact's person ID in MainApplication and as the group key on the
	 * server.
	 */
	static final String HEAD_OFFICE = "5d1a7f4e-3c2b-4a8e-9f10-2b6c1d0e7a01";
	Host host;
	/**
	 * Used to read activation codes and, in one test, stopped to make a download fail.
	 */
	StubServer server;
	/**
	 * Set by searchAndOpen so a test can still read the result list after the page has opened.
	 */
	SearchUser_Activity search;

	@Before
	public void setUp() throws Exception {
		server = Host.freshServer();
		host = new Host();
	}

	@After
	public void phoneBack() {
		// The identity is static, so loginAsChantm's phone would otherwise persist into later
		// tests.
		Host.Phone.imsi = Host.Phone.IMSI;
		Host.Phone.imei = Host.Phone.IMEI;
	}

	MainApplication app() {
		return (MainApplication) host.app;
	}

	/** Searches on the search tab and opens the result with the given name. */
	Activity searchAndOpen(String key, String name) throws Exception {
		search = (SearchUser_Activity) host.tab(2);
		EditText field = (EditText) search.findViewById(R.id.search_user_page_searchEditText);
		field.requestFocus();
		shadowOf(search).setCurrentFocus(field); // Robolectric's activity keeps its own focus
		field.setText(key);
		search.findViewById(R.id.search_user_page_searchBtn).performClick();
		ListView list = search.getListView();
		// The waiting state shows at once; asserting it first proves the search started before
		// waiting for it to end.
		assertTrue(waiting());
		assertTrue(host.until(() -> !waiting(), 10000));
		// Linear scan of the results for the wanted name; a missing name runs i past the end of
		// the list.
		int i = 0;
		while (!((PersonObj) list.getAdapter().getItem(i)).getName().equals(name)) i++;
		// The list click is called directly, as a tap would, and step() brings the opened screen
		// to the top.
		search.onListItemClick(list, null, i, i);
		host.step();
		return host.top();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Whether the view shows the stand-in's photo, 110 pixels wide, in place of the 48-pixel user icon. */
	static boolean photoShown(View view, int id) {
		// Only a BitmapDrawable 110 pixels wide counts; any other drawable counts as no photo.
		ImageView photo = view.findViewById(id);
		return photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 110;
	}

	/** Waits for the person's page to show the details the server sent. */
	void shown(Activity page, String names) throws Exception {
		assertTrue(page instanceof ShowIndividual_Activity);
		assertTrue(host.until(() -> text(page, R.id.Contact_ChinAndEngName_TextView).equals(names), 10000));
	}

	@Test
	public void searchAUserAndAddThem() throws Exception {
		login(host, "cfs.howl", "pass4567");
		Activity page = searchAndOpen("chan", "Tai Man");
		shown(page, "Tai Man Chan 陳大文");
		assertEquals("General Manager", text(page, R.id.Contact_Position_TextView));
		ListView results = search.getListView();
		// Result rows get their photos after the page opens, and the match sits in row 0.
		assertTrue(host.until(() -> photoShown(results.getChildAt(0), R.id.Search_User_Row_Photo), 10000));
		View star = page.findViewById(R.id.TitleBar_RightImageBtn);
		// An enabled star means the person is not yet a contact. A click adds them and disables
		// the star.
		assertTrue(star.isEnabled());
		star.performClick();
		assertFalse(star.isEnabled());
		// The added contact carries the phone number from the server's details.
		PersonObj added = app().getContactByPersonID("cfs.chantm");
		assertEquals("91234567", added.getPhone());
	}

	@Test
	public void savePersonToThePhonesContacts() throws Exception {
		login(host, "cfs.howl", "pass4567");
		Activity page = searchAndOpen("lee", "Ka Ming");
		shown(page, "Ka Ming Lee 李家明");
		// Save-new sends an ACTION_INSERT intent out of the app, prefilled with the page's name,
		// phone and email.
		page.findViewById(R.id.contact_saveNewContactBtn).performClick();
		host.step();
		Intent insert = host.outside.get(0);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Ka Ming Lee 李家明", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("93456789", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("leekm@mail.example", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		// Results are delivered by hand because no contacts app runs; RESULT_OK toasts success.
		shadowOf(page).receiveResult(insert, Activity.RESULT_OK, null);
		assertTrue(toasted(host, R.string.contact_saveNewContact_Success));

		page.findViewById(R.id.contact_saveExistingContactBtn).performClick();
		host.step();
		Intent pick = host.outside.get(1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A cancelled pick toasts the failure. A picked contact URI leads to an ACTION_EDIT intent
		// on that same URI carrying the phone number.
		shadowOf(page).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(toasted(host, R.string.contact_saveExistingContact_Fail));
		Uri picked = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		host.step();
		Intent edit = host.outside.get(2);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(picked, edit.getData());
		assertEquals("93456789", edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	/** cfs.chantm registers and activates on a phone of his own, then logs in there. */
	void loginAsChantm() throws Exception {
		// A phone identity of its own, so the registration is not refused as an already registered
		// device.
		Host.Phone.imsi = "454007654321098";
		Host.Phone.imei = "358240052222220";
		// Launches the staff form directly, skipping the login and agreement screens, so only the
		// last-name and password fields are filled.
		Intent staff = new Intent(host.app, RegistrationMain_Activity.class).putExtra(RcEnum.INTENT_EXTRA_IS_STAFF_USER, true);
		Activity form = host.launch(staff);
		((EditText) form.findViewById(R.registration_main.txtLastName)).setText("cfs.chantm");
		((EditText) form.findViewById(R.registration_main.txtPassword)).setText("pass1234");
		form.findViewById(R.registration_main.btnConfirm).performClick();
		assertTrue(host.until(() -> host.top() instanceof Login_Activity, 10000));
		((EditText) host.top().findViewById(R.login.txtPassword)).setText(server.activationCode("cfs.chantm"));
		// With the server's activation code in the password field, Login activates the account.
		// The success dialog's neutral button then leads to a new login screen.
		host.top().findViewById(R.login.btnLogin).performClick();
		assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.step();
		login(host, "cfs.chantm", "pass1234");
	}

	/** Confirms the dialog the button opens. */
	void confirm(Activity page, int button) throws Exception {
		// Relies on the button opening its alert dialog at once, because the positive button of
		// the newest dialog is clicked right away.
		page.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void showPersonAndSupervisorDeactivatesAndResets() throws Exception {
		loginAsChantm();
		// The contacts tab holds four entries once loaded, and the scan finds the target's row.
		ContactList_Activity contacts = (ContactList_Activity) host.tab(1);
		assertTrue(host.until(() -> contacts.getListAdapter().getCount() == 4, 10000));
		int i = 0;
		while (!((PersonObj) contacts.getListAdapter().getItem(i)).getUserID().equals("cfs.howl")) i++;
		ListView rows = contacts.getListView();
		// The long click is driven through the listener with a null view. Item 0 of the dialog it
		// opens leads to the person page.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.step();
		Activity page = host.top();
		shown(page, "Wing Lam Ho 何詠琳");
		assertTrue(host.until(() -> photoShown(page.getWindow().getDecorView(), R.id.contact_photo), 10000));
		// Deactivate is offered for this person when viewed from the second account.
		assertEquals(View.VISIBLE, page.findViewById(R.id.contact_deactivateBtn).getVisibility());

		// Deactivating toasts success, hides the button and marks the person unregistered both in
		// the stored contacts and on the server.
		confirm(page, R.id.contact_deactivateBtn);
		assertTrue(host.until(() -> toasted(host, R.string.MyBroadcastReceiver_GET_PERSON_DEACTIVATE_USER_success), 10000));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.contact_deactivateBtn).getVisibility());
		for (PersonObj stored : app().getContactListDBHelper().getArrayListForAllContact()) {
			if (stored.getUserID().equals("cfs.howl")) assertFalse(stored.getIsRegistered());
		}
		PersonObj onServer = new PersonObj();
		// The server is asked directly, as the second account, to confirm that the change reached
		// it.
		assertTrue(ConnectHelper_SearchIndividualDetail.getEachContact("cfs.howl", "cfs.chantm", onServer));
		assertFalse(onServer.getIsRegistered());

		// Resetting toasts success, hides the reset button and leaves no waiting state behind.
		confirm(page, R.id.contact_resetBtn);
		assertTrue(host.until(() -> toasted(host, R.string.MyBroadcastReceiver_GET_PERSON_RESET_USER_success), 10000));
		assertEquals(View.GONE, page.findViewById(R.id.contact_resetBtn).getVisibility());
		assertFalse(waiting());
	}

	/** A staff photo that failed to come (the server down) comes when the person is shown again. */
	@Test
	public void photoComesAfterAFailedDownload() throws Exception {
		login(host, "cfs.howl", "pass4567");
		// A detached ImageView tagged with the same user ID that the downloader is given.
		ImageView photo = new ImageView(host.app);
		photo.setId(R.id.contact_photo);
		photo.setTag("cfs.chantm");
		// The stopped server makes the first download fail. It must still finish before the new
		// server starts.
		server.stop();
		StaffImage_Downloader failed = new StaffImage_Downloader("cfs.chantm", photo, null, false);
		failed.execute();
		assertTrue(host.until(() -> failed.getStatus() == AsyncTask.Status.FINISHED, 10000));
		// A new downloader on the same view must still fill the photo, so the earlier failure does
		// not block it.
		Host.freshServer();
		new StaffImage_Downloader("cfs.chantm", photo, null, false).execute();
		assertTrue(host.until(() -> photoShown(photo, R.id.contact_photo), 10000));
	}

	@Test
	public void showAGroupItsMembersAndNotification() throws Exception {
		login(host, "cfs.howl", "pass4567");
		Activity page = searchAndOpen("總行", "總行同事");
		assertTrue(page instanceof ShowGroup_Activity);
		assertTrue(host.until(() -> text(page, R.id.Group_Contact_Name_TextView).equals("總行同事"), 10000));
		assertEquals("All head office staff", text(page, R.id.Group_Contact_Description_TextView));
		// Opening the group stores it as a contact under its ID.
		assertNotNull(app().getContactByPersonID(HEAD_OFFICE));
		ToggleButton notification = (ToggleButton) page.findViewById(R.id.noticificationBtn);
		assertTrue(notification.isChecked());
		// Notification is turned off here and checked at the end, after the update has reached the
		// store and the server.
		notification.performClick();

		page.findViewById(R.id.Group_Contact_CheckMemberListBtn).performClick();
		host.step();
		ShowGroupMember_Activity members = (ShowGroupMember_Activity) host.top();
		assertEquals("總行同事", text(members, R.id.TitleBar_HeaderTitleTV));
		// The member list holds four people, and the last row's photo arrives later.
		assertTrue(host.until(() -> members.getListAdapter().getCount() == 4, 10000));
		ListView rows = members.getListView();
		assertTrue(host.until(() -> photoShown(rows.getChildAt(3), R.id.Group_Member_List_Row_Photo), 10000));
		// corporate: no remove mode
		assertEquals(View.GONE, members.findViewById(R.id.TitleBar_RightImageBtn).getVisibility());
		// Both the stored flag and the server's flag must end up off.
		assertTrue(host.until(() -> !app().getContactByPersonID(HEAD_OFFICE).getIsNotificationOn(), 10000));
		PersonObj onServer = new PersonObj();
		assertTrue(ConnectHelper_SearchGroupDetail.getGroupContact(HEAD_OFFICE, onServer, "cfs.howl"));
		assertFalse(onServer.getIsNotificationOn());
	}

	@Test
	public void groupSwitchesTurnedOnAndBackOffAreSaved() throws Exception {
		login(host, "cfs.howl", "pass4567");
		Activity page = searchAndOpen("總行", "總行同事");
		assertTrue(host.until(() -> text(page, R.id.Group_Contact_Name_TextView).equals("總行同事"), 10000));
		ToggleButton vibrate = (ToggleButton) page.findViewById(R.id.vibrateBtn);
		ToggleButton notification = (ToggleButton) page.findViewById(R.id.noticificationBtn);
		// Each pass flips both switches, visits the member list and comes back. Vibrate starts off
		// and notification on, so the first pass gives vibrate on and notification off, and the
		// second pass undoes both.
		for (boolean on : new boolean[] {true, false}) {
			vibrate.performClick();
			notification.performClick();
			page.findViewById(R.id.Group_Contact_CheckMemberListBtn).performClick();
			host.step();
			// Vibrate is stored at once, while the notification flag waits for the server round
			// trip.
			assertEquals(on, app().getContactByPersonID(HEAD_OFFICE).getCustomVibrate());
			assertTrue(host.until(() -> app().getContactByPersonID(HEAD_OFFICE).getIsNotificationOn() != on, 10000));
			host.top().onBackPressed();
			host.step();
			// Back returns to the same page instance, and the toggles keep their state.
			assertTrue(host.top() == page);
			assertEquals(on, vibrate.isChecked());
			assertEquals(!on, notification.isChecked());
		}
	}

	@Test
	public void adminRemovesAMember() throws Exception {
		login(host, "cfs.howl", "pass4567");
		// A new group created by the logged-in user, who then adds one more member; both tasks run
		// in the background.
		String group = "0b7e3c1a-2d4f-4e6a-8b9c-1d2e3f4a5b6c";
		new Group_ConnectTask(host.app, Group_ConnectTask.ADD_GROUP_TASK, "cfs.howl", null, group, "IT", "IT team",
				"cfs.howl", "false", app()).execute();
		new Group_ConnectTask(host.app, Group_ConnectTask.ADD_MEMBER_TASK, "cfs.howl",
				new ArrayList<String>(Arrays.asList("cfs.leekm")), group, null, null, null, null, null).execute();
		// Waits until the group is stored as a contact before launching its page by ID.
		assertTrue(host.until(() -> app().getContactByPersonID(group) != null, 10000));

		Activity page = host.launch(new Intent(host.app, ShowGroup_Activity.class).putExtra(RcEnum.INTENT_EXTRA_EMPLOYEE_ID, group));
		assertTrue(host.until(() -> text(page, R.id.Group_Contact_Name_TextView).equals("IT"), 10000));
		page.findViewById(R.id.Group_Contact_CheckMemberListBtn).performClick();
		host.step();
		ShowGroupMember_Activity members = (ShowGroupMember_Activity) host.top();
		assertTrue(host.until(() -> members.getListAdapter().getCount() == 2, 10000));
		View remove = members.findViewById(R.id.TitleBar_RightImageBtn);
		// Remove mode is offered for this group, unlike the corporate head office group.
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		assertEquals(View.VISIBLE, members.findViewById(R.id.group_member_list_popout_menu).getVisibility());
		// step() lets the rows show their checkboxes after the menu opens.
		host.step();
		ListView rows = members.getListView();
		// Member order is not fixed, so this finds which of the two rows holds the added member.
		int leekm = ((PersonObj) members.getListAdapter().getItem(0)).getUserID().equals("cfs.leekm") ? 0 : 1;
		CheckBox own = (CheckBox) rows.getChildAt(1 - leekm).findViewById(R.id.Group_Member_List_Row_CheckBox);
		// The logged-in user's own row has no visible checkbox, so only the other member can be
		// chosen.
		assertEquals(View.INVISIBLE, own.getVisibility());
		rows.getChildAt(leekm).findViewById(R.id.Group_Member_List_Row_CheckBox).performClick();
		members.findViewById(R.id.group_member_list_confirmBtn).performClick();
		// The list shrinks to the logged-in user alone, and the server also reports one member.
		assertTrue(host.until(() -> members.getListAdapter().getCount() == 1, 10000));
		assertEquals("cfs.howl", ((PersonObj) members.getListAdapter().getItem(0)).getUserID());
		ArrayList<PersonObj> onServer = new ArrayList<PersonObj>();
		assertTrue(ConnectHelper_SearchUser.getGroupMember(group, onServer));
		assertEquals(1, onServer.size());
	}
}
