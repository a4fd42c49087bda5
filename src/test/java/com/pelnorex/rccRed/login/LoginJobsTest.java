/*
 * Drives the login screen under Robolectric against a stub server and checks where each outcome
 * lands: the main tabs, an error text on the login screen, or the SMS activation flow. setUp gives
 * every test a fresh server and Host. tearDown puts back the phone identity and the server,
 * because some tests change them. Helpers fill in and click the form, write a stored login of a
 * chosen age into shared preferences, build an incoming SMS broadcast, and read the front
 * activity, view texts and the latest dialog. Each check waits through host.until with a condition
 * and a time limit.
 */
package com.pelnorex.rccRed.login;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.pelnorex.rccRed.Host;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.conversation_list.StarredConversationList_Activity;
import com.pelnorex.rccRed.encryption.Encryption;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.main.MainService;
import com.pelnorex.rccRed.main.MainTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import rccstub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in from the login screen (J2), moving an account to another phone (J4 mode 0), the 24-hour check and the result codes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Phone.class)
public class LoginJobsTest {
	/**
	 * The current test's stub server; stopping it turns the next login attempt into the
	 * network-error case.
	 */
	private StubServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		server = Host.freshServer();
		host = new Host();
	}

	@After
	public void tearDown() throws Exception {
		// The phone identity is static, so a test that switches phones would otherwise leave later
		// tests logging in as the other device.
		Host.Phone.imsi = Host.Phone.IMSI;
		Host.Phone.imei = Host.Phone.IMEI;
		Host.freshServer(); // some tests stop it; later classes may reuse it
	}

	@Test
	public void rightPasswordReachesMainTab() throws Exception {
		logIn(login(), "cfs.howl", "pass4567");
		// The condition also waits for the time-difference preference, because the assertions
		// below read it.
		assertTrue(host.until(() -> front() instanceof MainTab && prefs().contains(RcEnum.PREF_TIME_DIFFERENCE_IN_MINUTE), 15000));
		assertTrue(host.top() instanceof StarredConversationList_Activity);
		MainApplication app = (MainApplication) host.app;
		assertEquals("cfs.howl", app.getUserID());
		assertNotNull(app.getConversationDBHelper());
		assertNotNull(app.getLastMsgDBHelper());
		// MainService runs: its alarm for the next message poll is set
		assertNotNull(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		assertEquals(Encryption.encrypt("pass4567"), prefs().getString("password", ""));
		// A successful login writes a fresh lastLoginTime, so the 24-hour check no longer asks for
		// a login.
		assertFalse(LoginHelper.checkNeedLoginByLastLoginTime(host.app));
		// login-time housekeeping: the server's clock is this machine's
		assertEquals(0, prefs().getInt(RcEnum.PREF_TIME_DIFFERENCE_IN_MINUTE, -1));
	}

	@Test
	public void serviceStartedAgainKeepsOneReceiver() throws Exception {
		logIn(login(), "cfs.howl", "pass4567");
		assertTrue(host.until(() -> front() instanceof MainTab, 15000));
		host.app.startService(new Intent(host.app, MainService.class));
		host.step();
		// Starting MainService a second time must leave exactly one registered receiver for the
		// poll alarm, not two.
		assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent("ACTION_ALARM_RECEIVE_MSG")).size());
	}

	@Test
	public void wrongStoredPasswordShowsItsMessageAndIsCleared() throws Exception {
		// The stored login is 25 hours old, so launching the screen logs in by itself with the
		// wrong password; the rejection clears the password but keeps the username.
		store("cfs.howl", Encryption.encrypt("pass0000"), 25);
		Activity login = login();
		assertTrue(host.until(() -> text(login, R.login.txtLoginError).equals(string(R.string.Login_Activity_Login_InvalidText)), 10000));
		assertEquals("", prefs().getString("password", null));
		assertEquals("cfs.howl", prefs().getString("username", null));
		assertTrue(front() instanceof Login_Activity);
	}

	@Test
	public void unknownStaffAndNoServerShowTheirMessages() throws Exception {
		Activity login = login();
		logIn(login, "cfs.nobody", "pass1234"); // result 3
		assertTrue(host.until(() -> text(login, R.login.txtLoginError).equals(string(R.string.Login_Activity_Login_InvalidText)), 10000));
		// The same activity is reused, so the error text must change from the invalid-login
		// message to the network one.
		server.stop();
		logIn(login, "cfs.howl", "pass4567");
		assertTrue(host.until(() -> text(login, R.login.txtLoginError).equals(string(R.string.Login_Activity_Registration_URL_Network_errorText)), 10000));
		assertTrue(front() instanceof Login_Activity);
	}

	@Test
	public void storedLoginUnder24HoursNeedsNoServer() throws Exception {
		server.stop();
		// Twenty-three hours is inside the 24-hour window, so the tabs open without the server,
		// and lastLoginTime stays exactly as written.
		String time = store("cfs.howl", Encryption.encrypt("pass4567"), 23);
		login();
		assertTrue(host.until(() -> front() instanceof MainTab, 10000));
		assertEquals(time, prefs().getString("lastLoginTime", ""));
		// a day later the tabs send the user back to log in, which needs the server
		store("cfs.howl", Encryption.encrypt("pass4567"), 25);
		// Cycling the top activity through pause, stop, restart and resume triggers the check
		// again, now against a 25-hour-old time.
		host.stack.get(host.stack.size() - 1).controller.pause().stop().restart().resume();
		assertTrue(host.until(() -> front() instanceof Login_Activity
				&& text(front(), R.login.txtLoginError).equals(string(R.string.Login_Activity_Registration_URL_Network_errorText)), 10000));
	}

	@Test
	public void storedLoginOlderThan24HoursLogsInAgain() throws Exception {
		// With the server running, the automatic login succeeds and refreshes the stored time.
		store("cfs.howl", Encryption.encrypt("pass4567"), 25);
		login();
		assertTrue(host.until(() -> front() instanceof MainTab, 15000));
		assertFalse(LoginHelper.checkNeedLoginByLastLoginTime(host.app));
	}

	@Test
	public void anotherPhoneMovesTheAccountByTheSms() throws Exception {
		// An IMSI and IMEI that differ from the Phone constants make this login come from another
		// device.
		Host.Phone.imsi = "454007654321098";
		Host.Phone.imei = "358240052222220";
		logIn(login(), "cfs.howl", "pass4567"); // result 2
		assertTrue(host.until(() -> dialogText().contains(string(R.string.Login_Activity_Login_UserNotWithCurrentDeviceText)), 10000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.until(() -> front() instanceof RegistrationSMS_Activity, 10000));
		// The SMS text is the stub's prefix followed by the activation code that the server holds
		// for this user.
		host.app.sendBroadcast(sms(StubServer.SMS_PREFIX + server.activationCode("cfs.howl")));
		assertTrue(host.until(() -> dialogText().contains("已成功註冊, 請登入"), 10000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(host.until(() -> front() instanceof Login_Activity, 5000));
		// The default of true makes a missing key fail as well.
		assertFalse(prefs().getBoolean("waitActivation", true));
	}

	@Test
	public void leavingTheSmsWaitEndsItsCountdown() throws Exception {
		// Opens the SMS wait directly in mode 0, without going through a login.
		Activity wait = host.launch(new Intent(host.app, RegistrationSMS_Activity.class).putExtra("username", "cfs.howl").putExtra("mode", 0));
		wait.onBackPressed();
		host.step();
		assertTrue(wait.isDestroyed());
		// Advancing 151 seconds of clock would fire the countdown's dialog if it still ran after
		// the activity was destroyed.
		host.skip(Duration.ofSeconds(151));
		assertEquals("", dialogText());
	}

	/** The phone's SMS_RECEIVED broadcast of one SMS-DELIVER PDU (3GPP TS 23.040) with UCS2 text. */
	static Intent sms(String text) {
		// The fixed PDU header; its final 0 is a placeholder for the text length.
		byte[] head = {0x00, 0x04, 0x08, (byte) 0x81, 0x21, 0x43, 0x65, (byte) 0x87, 0x00, 0x08,
				0x42, 0x20, 0x11, 0x21, 0x43, 0x65, 0x23, 0};
		// UTF-16BE gives two bytes for each char, so "abc" becomes 6 bytes.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		byte[] pdu = Arrays.copyOf(head, head.length + body.length);
		// Sets the length byte to the body's byte count; the cast keeps only the low 8 bits, so
		// the text must stay within 127 chars.
		pdu[head.length - 1] = (byte) body.length;
		System.arraycopy(body, 0, pdu, head.length, body.length);
		// The "pdus" and "format" extras have the shape of the platform's SMS_RECEIVED intent.
		return new Intent(RegistrationSMSReceiver.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
	}

	/**
	 * A newly launched login screen may log in by itself from stored preferences, and several
	 * tests rely on this.
	 */
	private Activity login() throws Exception {
		return host.launch(new Intent(host.app, Login_Activity.class));
	}

	/**
	 * Only fills in the form and clicks; callers wait for the result themselves.
	 */
	static void logIn(Activity login, String user, String password) {
		((TextView) login.findViewById(R.login.txtUsername)).setText(user);
		((TextView) login.findViewById(R.login.txtPassword)).setText(password);
		login.findViewById(R.login.btnLogin).performClick();
	}

	/** A stored login, made the given hours ago; returns its time. */
	private String store(String user, String encryptedPassword, int hoursAgo) {
		// The long literal keeps the product from overflowing int; 25 hours is 90,000,000 ms.
		// SAVE_FORMAT is the same format the app reads back.
		String time = RcEnum.SAVE_FORMAT.format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
		// commit() writes synchronously, so the activity launched next already sees these values.
		prefs().edit().putString("username", user).putString("password", encryptedPassword).putString("lastLoginTime", time).commit();
		return time;
	}

	private SharedPreferences prefs() {
		return host.app.getSharedPreferences("PREF_RCCOMM", 0);
	}

	private Activity front() {
		// The activity of the last controller on host.stack, which is the one on screen.
		return host.stack.get(host.stack.size() - 1).controller.get();
	}

	private String string(int id) {
		return host.app.getString(id);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns "" when there is no dialog or it has been dismissed, so tests can compare
		// against "" or use contains.
		return dialog != null && dialog.isShowing() ? Host.texts(dialog.getWindow().getDecorView()) : "";
	}
}
