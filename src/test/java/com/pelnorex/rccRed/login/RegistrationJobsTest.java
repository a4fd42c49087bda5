/*
 * Drives registration through the app's screens on a Robolectric phone whose IMSI and IMEI are
 * static fields of Host.Phone. It checks the toasts, the dialogs, the login screen that follows
 * and what the stub server recorded. Each test gets a fresh stub server and Host. Tests that need
 * an unregistered phone call newPhone() to change the identity, and tearDown puts it back. form()
 * walks from the login screen through the agreement screen to the registration form. fill() types
 * values only into the fields the form shows, so one helper serves both the public and the staff
 * form.
 */
package com.pelnorex.rccRed.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelnorex.rccRed.Host;
import com.pelnorex.rccRed.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rccstub.StubServer;

import static com.pelnorex.rccRed.login.LoginJobsTest.dialogText;
import static com.pelnorex.rccRed.login.LoginJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registering from the login screen (J3) and activating with the code typed in (J4 mode 2). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Phone.class)
public class RegistrationJobsTest {
	/**
	 * Queried for the activation codes the server holds; replaced before each test, so no codes
	 * carry over.
	 */
	private StubServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		server = Host.freshServer();
		host = new Host();
	}

	@After
	public void tearDown() {
		// Host.Phone's identity is static, so without this reset a newPhone() identity would carry
		// into the next test.
		Host.Phone.imsi = Host.Phone.IMSI;
		Host.Phone.imei = Host.Phone.IMEI;
	}

	@Test
	public void publicUserRegisters() throws Exception {
		newPhone();
		Activity form = form(false);
		// Confirming the empty form stops at the first check, the last-name one, before anything
		// is sent.
		form.findViewById(R.registration_main.btnConfirm).performClick();
		assertEquals("請輸入姓氏", ShadowToast.getTextOfLatestToast());
		// A three-character password fails the 4-to-20 length rule, so the toast names that rule
		// instead.
		fill(form, "Chan", "Siu Ming", "61234567", "abc", "chansm@mail.example");
		assertEquals("密碼 長度必須在4-20個字元內", ShadowToast.getTextOfLatestToast());
		// Letting the host run shows that the rejected form sent nothing: no dialog came up and
		// the server holds no code for the number.
		host.run(300);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(server.activationCode("61234567"));

		fill(form, "Chan", "Siu Ming", "61234567", "abcd1234", "chansm@mail.example");
		assertTrue(host.until(() -> host.top() instanceof Login_Activity, 10000));
		Activity login = host.top();
		// The login screen is prefilled with the phone number as username, asks for an activation
		// code and hides Register while activation is pending.
		assertEquals("61234567", text(login, R.login.txtUsername));
		assertEquals(login.getString(R.string.Login_Activity_RequireActiviationCode), text(login, R.login.txtViewNotice));
		assertEquals(View.GONE, login.findViewById(R.login.btnRegister).getVisibility());
		assertNotNull(server.activationCode("61234567"));
	}

	@Test
	public void staffUserRegistersAndActivatesWithTheTypedCode() throws Exception {
		newPhone();
		Activity form = form(true);
		// The staff form shows only the last-name and password fields, so these two values land
		// there in screen order.
		fill(form, "cfs.leekm", "pass3456");
		assertTrue(host.until(() -> host.top() instanceof Login_Activity, 10000));
		Activity login = host.top();
		((TextView) login.findViewById(R.login.txtPassword)).setText(server.activationCode("cfs.leekm"));
		// With the server's activation code in the password field, Login activates the account
		// instead of signing in.
		login.findViewById(R.login.btnLogin).performClick();
		assertTrue(host.until(() -> dialogText().contains("已成功註冊, 請登入"), 10000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The neutral button opens a new login screen, so the wait also requires a different
		// instance from the first one.
		assertTrue(host.until(() -> host.top() instanceof Login_Activity && host.top() != login, 5000));
		assertEquals(View.VISIBLE, host.top().findViewById(R.login.btnRegister).getVisibility());
		// The default of true makes a missing key fail as well, so the flag must be stored as
		// false.
		assertFalse(host.app.getSharedPreferences("PREF_RCCOMM", 0).getBoolean("waitActivation", true));
	}

	@Test
	public void serverRefusalsShowTheirMessages() throws Exception {
		Activity form = form(true); // on the phone cfs.howl is active on
		// Each refusal leaves the same form on top, so the three attempts reuse it. A wrong
		// password and an already registered user get their own messages on this already
		// registered phone, so the device message appears only with valid credentials of an
		// unregistered user.
		refused(form, "cfs.leekm", "pass0000", "使用者名稱或密碼不正確!!"); // 3: not so in the staff directory
		refused(form, "cfs.howl", "pass4567", "此用戶已註冊!!"); // 2
		refused(form, "cfs.leekm", "pass3456", "此裝置已註冊!!"); // 1
		// No refused attempt leaves an activation code behind.
		assertNull(server.activationCode("cfs.leekm"));
	}

	/**
	 * Submits the staff form, waits for a dialog containing the message, dismisses it and checks
	 * that no screen replaced the form.
	 */
	private void refused(Activity form, String user, String password, String message) throws Exception {
		fill(form, user, password);
		assertTrue(host.until(() -> dialogText().contains(message), 10000));
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(host.top() == form);
	}

	private void newPhone() {
		// An identity that differs from Host.Phone's defaults, which the refusal test shows to be
		// already registered.
		Host.Phone.imsi = "454003333333333";
		Host.Phone.imei = "358240053333330";
	}

	/** From the login screen: Register, then the public or staff agree button. */
	private Activity form(boolean staff) throws Exception {
		// Each call launches a new login screen. The agreement screen's two buttons choose the
		// public or the staff form.
		Activity login = host.launch(new Intent(host.app, Login_Activity.class));
		login.findViewById(R.login.btnRegister).performClick();
		assertTrue(host.until(() -> host.top() instanceof RegistrationAgreement_Activity, 5000));
		host.top().findViewById(staff ? R.registration_agreement.btnStaffAgree : R.registration_agreement.btnAgree).performClick();
		assertTrue(host.until(() -> host.top() instanceof RegistrationMain_Activity, 5000));
		return host.top();
	}

	/** Fills the form's shown fields in screen order and confirms. */
	private static void fill(Activity form, String... values) {
		// Screen order. i advances only on shown fields, so values must match the shown fields one
		// for one. A shown field with no value left throws ArrayIndexOutOfBoundsException.
		int[] ids = {R.registration_main.txtLastName, R.registration_main.txtFirstName, R.registration_main.txtPhone,
				R.registration_main.txtPassword, R.registration_main.txtEmail};
		int i = 0;
		for (int id : ids) {
			TextView field = (TextView) form.findViewById(id);
			if (field.isShown()) field.setText(values[i++]);
		}
		form.findViewById(R.registration_main.btnConfirm).performClick();
	}
}
