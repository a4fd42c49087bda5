package com.pelnorex.rccRed;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.pelnorex.rccRed.login.Login_Activity;
import com.pelnorex.rccRed.login.SplashSscreen_Activity;
import com.pelnorex.rccRed.main.MainTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/**
 * The start: the stand-in server, then the launcher of the manifest under Robolectric, printing each
 * screen. Given -Drcc.user and -Drcc.password it logs in with them and follows the app to its tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Phone.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host.freshServer();
		Host host = new Host();
		Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		assertTrue(host.launch(launcher) instanceof SplashSscreen_Activity);
		assertTrue(host.until(() -> host.top() instanceof Login_Activity, 5000));

		String user = System.getProperty("rcc.user", ""), password = System.getProperty("rcc.password", "");
		if (!user.isEmpty()) {
			((EditText) host.top().findViewById(R.login.txtUsername)).setText(user);
			((EditText) host.top().findViewById(R.login.txtPassword)).setText(password);
			((Button) host.top().findViewById(R.login.btnLogin)).performClick();
			assertTrue(host.until(() -> host.stack.get(host.stack.size() - 1).controller.get() instanceof MainTab, 15000));
			for (int tab = 3; tab >= 0; tab--) host.tab(tab);
			host.run(Long.getLong("rcc.seconds", 3) * 1000);
		}
	}
}
