/*
 * Drives the contacts tab and the share picker through a Host against a freshly started
 * StubServer. Each test logs in through the login screen, lets the app's work run with Host.until,
 * and then checks the list adapter, toasts and dialogs. The public static helpers login, contacts,
 * toasted and waiting are shared, and ConversationTest imports login. setUp must run before any
 * helper, because a new Host grants the manifest's permissions and installs the media provider.
 * The deadlock test runs two plain threads against MainApplication's locks and checks only that
 * both finish.
 */
package com.pelnorex.rccRed.contact_list;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnorex.rccRed.Host;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SearchUser;
import com.pelnorex.rccRed.group_management.Group_NewGroup_Activity;
import com.pelnorex.rccRed.login.Login_Activity;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.main.MainTab;
import com.pelnorex.rccRed.rc_object.PersonObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14 and J18: the contacts tab, its refresh, filter and delete, the share picker's filter, and a new group from its menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Phone.class)
public class ContactListTest {
	/**
	 * A new Host for each test, so the screen stack, the services and the last printed dialog and
	 * toast do not carry over from one test to the next.
	 */
	Host host;

	@Before
	public void setUp() throws Exception {
		// The server is started again before the Host exists, so state left by an earlier test,
		// such as a deleted contact or a stopped server, does not reach this one.
		Host.freshServer();
		host = new Host();
	}

	/** Logs in on the login screen as the user does, and waits for the tabs. */
	public static MainTab login(Host host, String user, String password) throws Exception {
		// Launched directly, without the splash, so the login screen is on top of the Host's
		// stack; the fields are filled before the click so that the button's handler reads them.
		Activity login = host.launch(new Intent(host.app, Login_Activity.class));
		((EditText) login.findViewById(R.login.txtUsername)).setText(user);
		((EditText) login.findViewById(R.login.txtPassword)).setText(password);
		((Button) login.findViewById(R.login.btnLogin)).performClick();
		// Reads the stack's last controller rather than top(), because for a tab activity top()
		// gives the shown tab's activity, and MainTab itself would never match.
		assertTrue(host.until(() -> host.stack.get(host.stack.size() - 1).controller.get() instanceof MainTab, 10000));
		return (MainTab) host.stack.get(host.stack.size() - 1).controller.get();
	}

	/** Logs in as cfs.howl and opens the contacts tab, whose first showing fetches the contacts. */
	public static ContactList_Activity contacts(Host host) throws Exception {
		login(host, "cfs.howl", "pass4567");
		// host.tab sets the current tab and steps; Host.showTab then builds the tab's activity the
		// first time it is chosen, and top() returns that activity, which is why the cast holds.
		ContactList_Activity list = (ContactList_Activity) host.tab(1);
		// Four is the number of contacts the fresh server gives this user; the other tests count
		// from it: 2 after one filter, 1 after a narrower one, 3 after a delete.
		assertTrue(host.until(() -> list.getListAdapter().getCount() == 4, 10000));
		return list;
	}

	/**
	 * Resolves the string resource and asks whether any toast since the last ShadowToast.reset
	 * showed it, not only the latest one.
	 */
	public static boolean toasted(Host host, int text) {
		return ShadowToast.showedToast(host.app.getString(text));
	}

	/**
	 * True while the most recent dialog is still showing; the tests read the waiting dialog's
	 * closing as the end of a request.
	 */
	public static boolean waiting() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}

	@Test
	public void refreshAndItsFailure() throws Exception {
		ContactList_Activity list = contacts(host);
		// Clears the toasts from earlier work, so the success toast checked below can only come
		// from this refresh.
		ShadowToast.reset();
		shadowOf(list).clickMenuItem(ContactList_Activity.MENU_REFRESH);
		// Checked straight after the click and before any step, so the waiting dialog is already
		// up while the request is still out.
		assertTrue(waiting());
		assertTrue(host.until(() -> !waiting() && toasted(host, R.string.MyBroadcastReceiver_CONTACT_LIST_REFRESH_success), 10000));

		// With the server stopped, the same refresh must fail; the longer 20 s wait leaves time
		// for the failed connection to end.
		Host.server().stop();
		try {
			shadowOf(list).clickMenuItem(ContactList_Activity.MENU_REFRESH);
			assertTrue(waiting());
			assertTrue(host.until(() -> !waiting() && toasted(host, R.string.MyBroadcastReceiver_CONTACT_LIST_REFRESH_fail), 20000));
			// A failed refresh keeps the list it had: still the 4 rows fetched earlier.
			assertEquals(4, list.getListAdapter().getCount());
		} finally {
			// Restarted in finally so that a failed assertion does not leave Host.server() handing
			// out the stopped server to later calls.
			Host.freshServer();
		}
	}

	@Test
	public void filterAndDelete() throws Exception {
		ContactList_Activity list = contacts(host);
		// The title bar's right button opens the filter box, checked as visible next.
		list.findViewById(R.id.TitleBar_RightImageBtn).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.ll_filterbox).getVisibility());
		((EditText) list.findViewById(R.id.et_filterText)).setText("central");
		// The filter is applied as the text changes; until steps the looper so the list can update
		// from 4 rows to 2, and then to 1 for the narrower text.
		assertTrue(host.until(() -> list.getListAdapter().getCount() == 2, 5000));
		((EditText) list.findViewById(R.id.et_filterText)).setText("wong");
		assertTrue(host.until(() -> list.getListAdapter().getCount() == 1, 5000));

		ListView listView = list.getListView();
		// Called with a null view at position 0, the first row of the filtered list and its only
		// remaining match.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		// wongsy has not registered, so no chat: show and delete only
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, menu.getItems().length);
		assertEquals(host.app.getString(R.string.builder_delete), menu.getItems()[1].toString());
		// Item 1 is the delete entry whose label was checked above.
		menu.clickOnItem(1);
		assertTrue(host.until(() -> toasted(host, R.string.MyBroadcastReceiver_DELETE_PERSON_INTO_DB_success), 5000));
		// The deletion reaches MainApplication's contact store, not only the adapter.
		assertNull(((MainApplication) host.app).getContactByPersonID("cfs.wongsy"));

		// Cancelling the filter shows the full list again: 3 of the original 4.
		list.findViewById(R.id.btn_cancelFilter).performClick();
		assertTrue(host.until(() -> list.getListAdapter().getCount() == 3, 5000));
	}

	/** A contact deleted while an arriving message refreshes the conversation list: neither waits on the other for ever. */
	@Test
	public void deleteWhileTheConversationListRefreshes() throws Exception {
		contacts(host);
		MainApplication app = (MainApplication) host.app;
		// Created here but started by the refresh thread, and only once that thread holds the
		// list's lock.
		Thread delete = new Thread(() -> app.deleteContactPerson("cfs.wongsy"));
		// as updateLastMsgObjArray does: the list's lock, then each entry's contact
		Thread refresh = new Thread(() -> {
			synchronized (app.getLastMsgObjArray()) {
				delete.start();
				while (delete.isAlive() && delete.getState() != Thread.State.BLOCKED) Thread.yield();
				// Runs while the list's lock is held and delete is blocked; the test passes only
				// if both threads still end within the joins below.
				app.getContactByPersonID("cfs.wongsy");
			}
		});
		// Daemon threads, so a deadlock that the assertion reports does not keep the JVM alive
		// after the run.
		delete.setDaemon(true);
		refresh.setDaemon(true);
		refresh.start();
		// Each join waits at most 10 s, so a deadlock fails the assertion instead of hanging the
		// test.
		refresh.join(10000);
		delete.join(10000);
		assertFalse(refresh.isAlive() || delete.isAlive());
		// Both threads ended and the contact is gone.
		assertNull(app.getContactByPersonID("cfs.wongsy"));
	}

	@Test
	public void sharePickerFiltersTheLastOfQuickEdits() throws Exception {
		login(host, "cfs.howl", "pass4567");
		// A plain text ACTION_SEND aimed at the picker, as another app's share would reach it.
		ListActivity picker = host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(host.app, ContactListForShare_Activity.class));
		// The picker's first use refreshes the contacts; its success toast marks the list as
		// loaded.
		assertTrue(host.until(() -> toasted(host, R.string.MyBroadcastReceiver_CONTACT_LIST_REFRESH_success), 10000));
		assertEquals("總行同事", ((PersonObj) picker.getListAdapter().getItem(0)).getName());
		picker.findViewById(R.id.TitleBar_RightImageBtn).performClick();
		EditText filter = (EditText) picker.findViewById(R.id.et_filterText);
		filter.setText("h"); // All head office staff
		// A second edit right after the first; the list has to end filtered by this last text, not
		// the first.
		filter.setText("hr");
		// Advances the device clock by a second so that any delayed work on the main looper comes
		// due before the count is checked.
		host.skip(Duration.ofSeconds(1));
		// No contact matches the final text, so the list ends empty.
		assertTrue(host.until(() -> picker.getListAdapter().getCount() == 0, 5000));
	}

	@Test
	public void newGroupFromTheMenu() throws Exception {
		ContactList_Activity list = contacts(host);
		// The menu item starts the new group form; Host.step picks it up from the app's started
		// activities and launches it.
		shadowOf(list).clickMenuItem(ContactList_Activity.MENU_NEW_GROUP);
		assertTrue(host.until(() -> host.top() instanceof Group_NewGroup_Activity, 5000));
		Activity form = host.top();
		((EditText) form.findViewById(R.id.group_new_group_name_EditText)).setText("IT lunch");
		((EditText) form.findViewById(R.id.group_new_group_description_EditText)).setText("Friday lunch");
		form.findViewById(R.id.group_new_group_newGroupBtn).performClick();
		// host.top() == list holds once the form has finished and Host.step has resumed the
		// contacts tab; 5 rows are the 4 contacts and the new group.
		assertTrue(host.until(() -> host.top() == list && list.getListAdapter().getCount() == 5, 10000));
		assertTrue(toasted(host, R.string.MyBroadcastReceiver_CREATE_NEW_GROUP_success));

		// Found by name rather than by position; if no row matches, group stays null and the next
		// line fails.
		PersonObj group = null;
		for (int i = 0; i < 5; i++) {
			PersonObj row = (PersonObj) list.getListAdapter().getItem(i);
			if (row.getName().equals("IT lunch")) group = row;
		}
		assertEquals(1, group.getType());
		assertTrue(group.getIsUserAllowAdmin());
		ArrayList<PersonObj> members = new ArrayList<PersonObj>();
		// Asks the server directly for the group's members: only the creating user, the logged-in
		// one, is in it.
		assertTrue(ConnectHelper_SearchUser.getGroupMember(group.getUserID(), members));
		assertEquals(1, members.size());
		assertEquals("cfs.howl", members.get(0).getUserID());
		// No waiting dialog is left showing once the group has been created.
		assertFalse(waiting());
	}
}
