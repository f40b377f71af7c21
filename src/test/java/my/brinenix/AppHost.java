package my.brinenix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import my.belleVia.R;

/**
 * Starts the app in its host here, Robolectric, against the pump stand-in on loopback, and prints
 * what the control page shows for -Dhost.seconds (60 by default). Left out of the test run.
 */
public class AppHost extends PumpHarness {
	@Test
	public void run() throws InterruptedException {
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("host.seconds", 60);
		String shown = "";
		while (System.currentTimeMillis() < end) {
			// The main looper must be idled for readings posted from other threads to reach the
			// views.
			shadowOf(Looper.getMainLooper()).idle();
			String now = text(R.id.tv_wifi_connect) + " | left " + text(R.id.tv_press0) + " "
					+ text(R.id.tv_press1) + " " + text(R.id.tv_press2) + " | right " + text(R.id.tv_press_r0)
					+ " " + text(R.id.tv_press_r1) + " " + text(R.id.tv_press_r2);
			// Prints only changes, so a steady screen stays quiet between the 200 ms polls.
			if (!now.equals(shown))
				System.out.println("SCREEN: " + (shown = now));
			Thread.sleep(200);
		}
	}
}
