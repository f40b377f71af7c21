/*
 * Checks page navigation, web links, the back key, the activity's lifetime and the options menu.
 * Pages are read as mFlipper's displayed child index. Two tests destroy the activity themselves:
 * one clears controller so teardown skips it, and the other relaunches to see what a restart
 * keeps.
 */
package my.brinenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;

import my.belleVia.R;

public class PagesTest extends PumpHarness {
	/**
	 * Sends only a key-down event, then runs the main looper so the page change shows at once.
	 */
	void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buttonsAndKeysMoveTheFlipper() {
		// Each pair is a button and the flipper index expected after it. The pairs run in order,
		// so each click starts from the page the previous one left.
		int[][] clicks = {{R.id.btn_info, 4}, {R.id.btn_menu, 3}, {R.id.btn_about_us, 4}, {R.id.btn_manual, 6},
				{R.id.btn_backabout2, 4}, {R.id.btn_backcontrol, 0}, {R.id.btn_set_ap, 1}, {R.id.btn_backmenu, 3},
				{R.id.btn_set_de, 2}, {R.id.btn_backmenu2, 3}, {R.id.btn_backabout, 4}};
		for (int[] step : clicks) {
			click(step[0]);
			assertEquals(step[1], activity.mFlipper.getDisplayedChild());
		}
		// Back from page 4 returns to page 0, and Menu from there opens page 3.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, activity.mFlipper.getDisplayedChild());
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(3, activity.mFlipper.getDisplayedChild());
	}

	@Test
	public void logosAndInfoButtonsOpenTheVendorPages() {
		for (int id : new int[] {R.id.im_logo, R.id.im_logo_info, R.id.btn_updata, R.id.btn_updata2, R.id.btn_p_info}) {
			click(id);
			// getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
			// only its own click's intent.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertTrue(intent.getDataString().startsWith("http://vendor.example/"));
		}
	}

	@Test
	public void backOnTheControlPageStopsThePumpAndFinishes() throws Exception {
		key(KeyEvent.KEYCODE_BACK);
		waitForLine("CMD:STOP");
		// Advancing the looper clock 300 ms runs callbacks posted with up to that delay before
		// isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyingTheActivityEndsItsTimerThread() throws Exception {
		controller.pause().stop().destroy();
		// Cleared so stopApp does not destroy the activity a second time.
		controller = null;
		// java.util.Timer names its threads Timer- plus a number, so this waits until no such
		// thread is left alive.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
	}

	@Test
	public void theSelectedChannelIsRestoredOnTheNextStart() throws Exception {
		touch(activity.findViewById(R.id.layout_data_lumber_r), MotionEvent.ACTION_DOWN);
		controller.pause().stop().destroy();
		// A fresh activity in the same Robolectric application brings back channel 3 and its red
		// highlight.
		launch();
		assertEquals(3, activity.selectChannelNow);
		assertSame(activity.dataAreaBackRed, activity.llDataR1.getBackground());
	}

	@Test
	public void eachOptionsMenuItemReachesItsListener() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.wifi_ap_settings);
		assertEquals(1, activity.mFlipper.getDisplayedChild());
		waitForLine("CMD:WIFI.READ_SSID");
		shadowOf(activity).clickMenuItem(R.id.wifi_direct_settings);
		assertEquals(2, activity.mFlipper.getDisplayedChild());
		// Both Wi-Fi pages ask the pump for its name when they open, so the count reaches 2.
		waitFor(() -> pump.receivedStartingWith("CMD:WIFI.READ_SSID").size() == 2);
		touch(activity.findViewById(R.id.layout_data_head_r), MotionEvent.ACTION_DOWN);
		shadowOf(activity).clickMenuItem(R.id.memory_save_sleect);
		assertEquals(0, activity.mFlipper.getDisplayedChild());
		waitForLine("CMD:S.R");
		shadowOf(activity).clickMenuItem(R.id.adjust_select);
		waitForLine("CMD:ADJ");
		shadowOf(activity).clickMenuItem(R.id.rest_app);
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
