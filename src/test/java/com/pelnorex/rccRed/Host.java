package com.pelnorex.rccRed;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import rccstub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a phone gives it, for the start and the tests: a device identity, the
 * manifest's permissions, starting the activities and services that the app asks for, firing its
 * alarms, and running the main looper. Each screen reached is printed with its visible texts.
 */
public class Host {
	/** The phone's identity (IMSI and IMEI), there before the application starts. */
	@Implements(TelephonyManager.class)
	public static class Phone extends ShadowTelephonyManager {
		public static final String IMSI = "454001234567890", IMEI = "358240051111110";
		public static String imsi = IMSI, imei = IMEI;

		@Implementation
		protected String getSubscriberId() { return imsi; }

		@Implementation
		protected String getDeviceId() { return imei; }
	}

	/**
	 * The phone's media provider: Robolectric's store, which also answers a scan of a file with a
	 * content URI for it, as the platform asks when an app below target SDK 30 sends a file: URI out.
	 */
	public static class Media extends ContentProvider {
		final ContentProvider store = ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			if (!method.equals("scan_file")) return store.call(method, arg, extras);
			ContentValues file = new ContentValues();
			file.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(arg).getName());
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, store.insert(MediaStore.Files.getContentUri("external"), file));
			return out;
		}

		@Override
		public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return store.query(uri, projection, selection, args, order);
		}

		@Override
		public String getType(Uri uri) { return store.getType(uri); }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return store.insert(uri, values); }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return store.delete(uri, selection, args); }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return store.update(uri, values, selection, args);
		}
	}

	private static StubServer _server;

	/** The stand-in server, started afresh from its data file. */
	public static StubServer freshServer() throws Exception {
		_server = StubServer.start(Files.createTempDirectory("rccstub"));
		return _server;
	}

	public static StubServer server() throws Exception {
		return _server != null ? _server : freshServer();
	}

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Screen> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> _services = new HashMap<>();
	public final List<Intent> outside = new ArrayList<>();
	public boolean print = true;
	private Object _lastDialog, _lastToast;
	private final Map<Intent, Intent> _sent = new IdentityHashMap<>();

	/** An activity on the task's stack; a tab activity also holds the activity of its shown tab. */
	public static class Screen {
		public final ActivityController<? extends Activity> controller;
		Screen resultTo, tab;
		int requestCode = -1, tabIndex = -1;
		final Map<Integer, Screen> tabs = new HashMap<>();

		Screen(ActivityController<? extends Activity> controller) { this.controller = controller; }

		public Activity get() { return tab != null ? tab.get() : controller.get(); }

		void pause() { if (tab != null) tab.controller.pause().stop(); controller.pause().stop(); }

		void resume() { controller.restart().resume(); if (tab != null) tab.controller.restart().resume(); }
	}

	public Host() throws Exception {
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		// the phone's networks carry their type names
		for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		// an intent is copied when it is sent, as the platform does; later changes to its extras stay with the sender
		ActivityThread.currentActivityThread().getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
			@Override
			public Instrumentation.ActivityResult onStartActivity(Intent intent) {
				_sent.put(intent, delivered(intent));
				return null;
			}
		});
	}

	/** The activity in front (the shown tab's activity for a tab activity). */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch(Intent intent) throws Exception {
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (below != null && below.controller.get().getClass() == cls && !below.controller.get().isFinishing()
				&& app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != 0) {
			below.controller.newIntent(intent);
			step();
			return (T) below.controller.get();
		}
		// the one in front pauses before the new one starts, also when it is finishing
		if (below != null) below.pause();
		Intent sent = _sent.remove(intent);
		Screen screen = new Screen(Robolectric.buildActivity(cls, sent != null ? sent : intent).setup());
		stack.add(screen);
		printScreen(screen.controller.get());
		showTab(screen);
		return (T) screen.controller.get();
	}

	/** The intent as the platform sends it: a copy through a Parcel, so the new activity's extras are its own. */
	static Intent delivered(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Robolectric's TabHost keeps each tab's intent without starting it; the host starts the
	 * activity of the tab that is chosen, as the platform's LocalActivityManager would.
	 */
	private void showTab(Screen screen) throws Exception {
		if (!(screen.controller.get() instanceof TabActivity)) return;
		TabHost tabHost = ((TabActivity) screen.controller.get()).getTabHost();
		int index = tabHost.getCurrentTab();
		if (index == screen.tabIndex || index < 0) return;
		if (screen.tab != null) screen.tab.controller.pause().stop();
		screen.tabIndex = index;
		screen.tab = screen.tabs.get(index);
		if (screen.tab != null) {
			screen.tab.controller.restart().resume();
		} else {
			Intent content = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
			screen.tab = new Screen(Robolectric.buildActivity(Class.forName(content.getComponent().getClassName())
					.asSubclass(Activity.class), content).setup());
			screen.tabs.put(index, screen.tab);
		}
		if (print) System.out.println("[tab " + index + "] " + tabHost.getCurrentTabTag());
		printScreen(screen.tab.get());
	}

	/** Chooses a tab of the tab activity in front, as a tap on its label does. */
	public Activity tab(int index) throws Exception {
		((TabActivity) stack.get(stack.size() - 1).controller.get()).getTabHost().setCurrentTab(index);
		step();
		return top();
	}

	/** Runs the main looper and the app's requests until done holds or ms of real time pass. */
	public boolean until(BooleanSupplier done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			step();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
	}

	public void run(long ms) throws Exception {
		until(() -> false, ms);
	}

	/** Lets time pass on the device's clock, so that its delayed work and alarms come due. */
	public void skip(Duration time) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(time);
		step();
	}

	public void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication shadowApp = shadowOf(app);
		Intent intent;
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = _services.remove(intent.getComponent().getClassName());
			if (service != null) service.destroy();
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			ServiceController<? extends Service> service = _services.get(intent.getComponent().getClassName());
			if (service == null) {
				service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
				_services.put(intent.getComponent().getClassName(), service);
			}
			service.withIntent(intent).startCommand(0, 1);
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm;
		while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
			alarms.fireAlarm(alarm);
		}
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			ShadowActivity.IntentForResult forResult = shadowApp.peekNextStartedActivityForResult();
			if (forResult != null && forResult.intent == intent) shadowApp.getNextStartedActivityForResult();
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
				outside.add(intent);
				if (print) System.out.println("[outside the app] " + intent);
				continue;
			}
			Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			launch(intent);
			if (forResult != null && forResult.intent == intent && caller != null) {
				Screen called = stack.get(stack.size() - 1);
				called.resultTo = caller;
				called.requestCode = forResult.requestCode;
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			if (screen.tab != null && screen.tab.controller.get().isFinishing()) screen.controller.get().finish();
			if (!screen.controller.get().isFinishing()) {
				showTab(screen);
				continue;
			}
			stack.remove(i);
			boolean wasTop = i == stack.size();
			if (wasTop) screen.pause();
			for (Screen tab : screen.tabs.values()) tab.controller.destroy();
			screen.controller.destroy();
			if (wasTop && !stack.isEmpty()) {
				Screen back = stack.get(stack.size() - 1);
				Activity done = screen.controller.get();
				if (screen.resultTo == back) {
					shadowOf(back.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				}
				back.resume();
				printScreen(back.get());
			}
		}
		printMessages();
	}

	/** The activity's visible texts, in screen order. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	public void printScreen(Activity activity) {
		if (print) {
			System.out.println("[screen] " + activity.getClass().getSimpleName() + " " + texts(activity.getWindow().getDecorView()));
		}
	}

	private void printMessages() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != _lastDialog && dialog.isShowing()) {
			_lastDialog = dialog;
			if (print) System.out.println("[dialog] " + texts(dialog.getWindow().getDecorView()));
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != _lastToast) {
			_lastToast = toast;
			if (print) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
	}
}
