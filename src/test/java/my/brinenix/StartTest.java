/*
 * Checks the connection text, six readings and one memory label produced by PumpStandIn's statuses
 * once PumpHarness has connected in AP mode.
 */
package my.brinenix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import my.belleVia.R;

public class StartTest extends PumpHarness {
	@Test
	public void connectsOverApAndShowsTheStreamedReadings() throws InterruptedException {
		// The AP text shows the app took the AP settings that PumpHarness saved.
		waitFor(() -> text(R.id.tv_wifi_connect).equals(activity.getString(R.string.ap_connect_text)));
		// The stand-in streams max 60, pressures 30 24 36 12 and memories of 20.
		assertEquals("50", text(R.id.tv_press0));
		assertEquals("40", text(R.id.tv_press1));
		assertEquals("50", text(R.id.tv_press2));
		assertEquals("60", text(R.id.tv_press_r0));
		assertEquals("20", text(R.id.tv_press_r1));
		assertEquals("60", text(R.id.tv_press_r2));
		assertEquals("Memory 30", text(R.id.tv_memory_r1));
	}
}
