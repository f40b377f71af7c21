/*
 * Drives the control page with touches, clicks and held presses against a PumpStandIn, then checks
 * the command lines the pump receives and what the page shows. The last test feeds status strings
 * straight into a PumpData, with no link.
 */
package my.brinenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import my.belleVia.R;
import pump.PumpStandIn;

public class ControlPageTest extends PumpHarness {
	@Test
	public void touchingAnAreaSelectsItsChannelAndHighlightsIt() throws Exception {
		// A down, move and up gesture on one area must still send only one channel command, as the
		// count at the end checks.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			touch(activity.findViewById(R.id.layout_data_lumber_r), action);
		waitForLine("CMD:C.3");
		assertEquals(3, activity.selectChannelNow);
		// Only the selected area turns red; the other right-hand area keeps dataAreaBackLucency.
		assertSame(activity.dataAreaBackRed, activity.llDataR1.getBackground());
		assertSame(activity.dataAreaBackLucency, activity.llDataR0.getBackground());

		touch(activity.findViewById(R.id.layout_data_feet), MotionEvent.ACTION_DOWN);
		waitForLine("CMD:C.0");
		// Selecting channel 0 paints both llData0 and llData2 green.
		assertSame(activity.dataAreaBackGreen, activity.llData0.getBackground());
		assertSame(activity.dataAreaBackGreen, activity.llData2.getBackground());
		assertSame(activity.dataAreaBackLucency, activity.llDataR1.getBackground());
		// One tap, one check.
		assertEquals(1, pump.receivedStartingWith("CMD:C.3").size());
	}

	@Test
	public void fillAndDeflateReachTheSelectedChannelAndShowItsNewPressure() throws Exception {
		touch(activity.findViewById(R.id.layout_data_lumber), MotionEvent.ACTION_DOWN);
		click(R.id.btn_fill);
		waitForLine("CMD:F.1");
		// PumpStandIn raised press[1] from 24 by STEP 3 to 27, and the page shows that as 45.
		waitFor(() -> text(R.id.tv_press1).equals("45"));
		click(R.id.btn_excape);
		click(R.id.btn_excape);
		// Two deflates take press[1] down to 21, which the page shows as 35. Waiting for the count
		// of 2 makes sure both clicks reached the pump.
		waitFor(() -> pump.receivedStartingWith("CMD:E.1").size() == 2);
		waitFor(() -> text(R.id.tv_press1).equals("35"));
	}

	@Test
	public void memoryAndRefillPickTheSideOfTheSelectedChannel() throws Exception {
		// Channel 1 is on the left side, so memory and refill carry .L; a right-hand area switches
		// both to .R.
		touch(activity.findViewById(R.id.layout_data_lumber), MotionEvent.ACTION_DOWN);
		click(R.id.btn_memory);
		click(R.id.btn_refill);
		waitForLine("CMD:M.L");
		waitForLine("CMD:R.L");
		touch(activity.findViewById(R.id.layout_data_head_r), MotionEvent.ACTION_DOWN);
		click(R.id.btn_memory);
		click(R.id.btn_refill);
		waitForLine("CMD:M.R");
		waitForLine("CMD:R.R");
	}

	/** Holds btn_memory on Robolectric's main looper clock, then releases it and lets its click run. */
	void holdMemory(Duration hold) {
		touch(activity.findViewById(R.id.btn_memory), MotionEvent.ACTION_DOWN);
		// Advances the paused main looper clock by the hold, so callbacks the touch-down delayed
		// fire without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(hold);
		touch(activity.findViewById(R.id.btn_memory), MotionEvent.ACTION_UP);
		click(R.id.btn_memory);
	}

	@Test
	public void holdingMemoryThreeSecondsSavesTheSideWithoutARecall() throws Exception {
		touch(activity.findViewById(R.id.layout_data_lumber_r), MotionEvent.ACTION_DOWN);
		holdMemory(Duration.ofSeconds(3));
		waitForLine("CMD:S.R");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Save Memory"));
		// Gives a stray recall real time to reach the pump before checking that the click after a
		// full hold sent none.
		Thread.sleep(500);
		assertTrue(pump.receivedStartingWith("CMD:M").isEmpty());
	}

	@Test
	public void aHoldReleasedOrCancelledBeforeThreeSecondsSavesNothingAndTheTapRecalls() throws Exception {
		holdMemory(Duration.ofMillis(1500));
		waitForLine("CMD:M.L");
		touch(activity.findViewById(R.id.btn_memory), MotionEvent.ACTION_DOWN);
		// This press is cancelled after 1500 ms, and then 3 s more pass, beyond any pending save,
		// yet no S. line may arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		touch(activity.findViewById(R.id.btn_memory), MotionEvent.ACTION_CANCEL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Thread.sleep(500);
		assertTrue(pump.receivedStartingWith("CMD:S.").isEmpty());
	}

	@Test
	public void holdingMemoryDuringAMemoryRunStopsIt() throws Exception {
		// A tap starts a left memory run. PumpStandIn sets flag1, and the next status carries it
		// into masterFlag1.
		click(R.id.btn_memory);
		waitFor(() -> (activity.pumbData.masterFlag1 & 0x0F) != 0);
		holdMemory(Duration.ofSeconds(3));
		waitForLine("CMD:STOP");
		assertTrue(pump.receivedStartingWith("CMD:S.").isEmpty());
	}

	@Test
	public void withTheLinkDownACommandReportsFailureAndTheClientReconnects() throws Exception {
		click(R.id.btn_fill);
		waitFor(() -> text(R.id.tv_press0).equals("55"));
		pump.close();
		waitFor(() -> activity.alertDialog.isShowing());
		pump = new PumpStandIn("AIRBED TEST");
		// The app still holds the dropped link, so this send fails even though a new pump is
		// already listening.
		assertFalse(activity.sendCmd("CMD:F.0\n"));
		// The new PumpStandIn starts again at press[0] = 30, so 50 comes back only after the
		// client has reconnected.
		waitFor(() -> text(R.id.tv_press0).equals("50"));
		click(R.id.btn_fill);
		waitForLine("CMD:F.0");
	}

	@Test
	public void statusParsingKeepsFieldsWithABadDigitAndRejectsAShortStatus() {
		PumbData data = new PumbData();
		data.streamExplainDA0("0001003C1E18240C14141414");
		// ZZ sits in pressure A's field, so pressA keeps the earlier 30, while pressB and
		// masterFlag1 still take the new 27 and 0.
		data.streamExplainDA0("0000003CZZ1B240C14141414");
		assertEquals(30, data.pressA);
		assertEquals(27, data.pressB);
		assertEquals(0, data.masterFlag1);
		assertEquals((byte) 0xAF, MainActivity.stringToHex("AF".toCharArray()));
		try {
			data.streamExplainDA0("0000003C1E");
			assertTrue("a short status must not parse", false);
		} catch (ArrayIndexOutOfBoundsException expected) {
			assertEquals(60, data.maxPress);
		}
	}
}
