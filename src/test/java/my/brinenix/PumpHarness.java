/*
 * Base for the Robolectric tests. Before each test it starts a PumpStandIn, saves the app's Wi-Fi
 * settings, reports the phone as joined to HOME, launches MainActivity and waits for the first
 * reading. Robolectric's paused looper leaves posted work until it is idled, so the helpers idle
 * it themselves. After each test the activity is destroyed unless a test already did so, and the
 * pump is closed, which frees port 8899 for the next test.
 */
package my.brinenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import my.belleVia.R;
import pump.PumpStandIn;

/**
 * Starts the pump stand-in on loopback, points the saved settings and Robolectric's Wi-Fi at it,
 * and starts MainActivity as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PumpHarness {
	/**
	 * Both addresses are loopback, and PumpStandIn listens on every address, so AP and direct
	 * links reach the same pump while the tests can still see which address the app chose.
	 */
	static final String AP_IP = "127.0.0.1", DE_IP = "127.0.0.2", HOME = "HOME NET";
	PumpStandIn pump;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void startApp() throws Exception {
		pump = new PumpStandIn("AIRBED TEST");
		Context context = RuntimeEnvironment.getApplication();
		// commit writes at once, so the settings are in place before MainActivity reads them on
		// launch.
		context.getSharedPreferences("brinenix", 0).edit().putString("WIFI MODE", "AP")
				.putString("AP SSID", HOME).putString("AP IP", AP_IP).putString("DE IP", DE_IP).commit();
		joinWifi(HOME, AP_IP);
		launch();
		// A reading made of digits means the link is up and the first status has been shown.
		waitFor(() -> text(R.id.tv_press0).matches("\\d+"));
	}

	void launch() {
		// setup takes the activity through create, start and resume and into view.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Robolectric's phone is on the named Wi-Fi network with the given address. */
	static void joinWifi(String ssid, String ip) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes ConnectivityManager report an active, connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	@After
	public void stopApp() throws Exception {
		// controller is null when a test has destroyed the activity itself.
		if (controller != null)
			controller.pause().stop().destroy();
		pump.close();
	}

	/** Runs the main looper until the condition holds, failing after 40 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 40000;
		while (true) {
			// Idling first runs main-thread work posted by socket threads before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep gives socket and timer threads real time between checks.
			Thread.sleep(20);
		}
	}

	void waitForLine(String line) throws InterruptedException {
		// The line must match a whole received line exactly, not just a prefix.
		waitFor(() -> pump.received.contains(line));
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) {
		click(activity.findViewById(id));
	}

	static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View view, int action) {
		// Builds a bare event at time 0 and position 0,0. This helper does not run the looper, so
		// callers idle or wait afterwards.
		MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
