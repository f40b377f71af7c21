/*
 * Exercises the AP and direct Wi-Fi setup pages. The tests check the commands that reconfigure the
 * pump's module, what lands in the brinenix preferences, and where the app reconnects.
 * Robolectric's WifiManager supplies the scan list and records the networks the app adds, and
 * joinWifi marks each change of network. After a save, PumpStandIn drops its links a second after
 * replying, which forces the reconnect the tests read through SocketClient's static socket.
 */
package my.brinenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import my.belleVia.R;

public class WifiSetupTest extends PumpHarness {
	static final String PUMP_NAME = "AIRBED TEST";

	void setText(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	SharedPreferences saved() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("brinenix", 0);
	}

	String linkedAddress() {
		// Reads the address of the app's current link from SocketClient's static socket.
		return SocketClient.mSocketClient.getInetAddress().getHostAddress();
	}

	void openApPage() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Lists two scan results, the second being HOME, the network the phone is on.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("OTHER NET", "02:00:00:00:00:01", "", -50, 2412),
				ShadowScanResult.newInstance(HOME, "02:00:00:00:00:02", "", -60, 2437)));
		activity.findViewById(R.id.btn_set_ap).performClick();
		// The main thread stays busy while the pump's reply and its next status arrive.
		Thread.sleep(1500);
		// The device name field fills from the pump's RET:DE_SSID reply to READ_SSID.
		waitFor(() -> text(R.id.ap_m_et_device_name).equals(PUMP_NAME));
	}

	@Test
	public void theApPageListsTheScanAndShowsThePumpName() throws Exception {
		openApPage();
		Spinner spinner = activity.findViewById(R.id.ap_m_sp_ssid);
		// There is one entry per scan result, and HOME is preselected because the phone is joined
		// to it.
		assertEquals(2, spinner.getCount());
		assertEquals(HOME, spinner.getSelectedItem());
		assertEquals(PUMP_NAME, text(R.id.de_m_et_ssid));
		assertEquals(1, activity.mFlipper.getDisplayedChild());
	}

	@Test
	public void apEnterSetsThePumpSavesAndReconnectsToTheNewAddress() throws Exception {
		openApPage();
		setText(R.id.ap_m_et_key, "homekey123");
		setText(R.id.ap_m_et_ip, "127.0.0.3");
		click(R.id.ap_m_btn_enter);
		waitFor(() -> activity.mFlipper.getDisplayedChild() == 0);
		// The whole exchange runs in order: read the name, send two SET_E lines, then the chosen
		// network, key and address, then the save.
		assertEquals(Arrays.asList("CMD:WIFI.READ_SSID", "CMD:WIFI.SET_E", "CMD:WIFI.SET_E", "CMD:WIFI.SET_SSID." + HOME,
				"CMD:WIFI.SET_KEY.homekey123", "CMD:WIFI.SET_IP.127.0.0.3", "CMD:WIFI.SAVE_AP"),
				pump.receivedStartingWith("CMD:WIFI."));
		assertEquals("AP", saved().getString("WIFI MODE", ""));
		assertEquals(HOME, saved().getString("AP SSID", ""));
		assertEquals("homekey123", saved().getString("AP KEY", ""));
		assertEquals("127.0.0.3", saved().getString("AP IP", ""));
		assertEquals("127.0.0.3", linkedAddress());
		assertEquals(activity.getString(R.string.ap_connect_text), text(R.id.tv_wifi_connect));
	}

	@Test
	public void getIpFillsTheFieldFromPingAndGivesTheButtonsBack() throws Exception {
		openApPage();
		click(R.id.ap_m_btn_get_ip);
		// Both buttons are disabled while the address lookup runs, and they come back only after
		// the field is filled.
		assertFalse(activity.btnEnterApMode.isClickable());
		waitFor(() -> text(R.id.ap_m_et_ip).equals("127.0.0.198"));
		waitFor(() -> activity.btnEnterApMode.isClickable() && activity.btnSaveApData.isClickable());
	}

	@Test
	public void apEnterWithNoReplyFromThePumpFailsAndGivesTheButtonsBack() throws Exception {
		openApPage();
		// With answersSave off the pump takes SAVE_AP silently, so no success reply comes and the
		// link stays up.
		pump.answersSave = false;
		click(R.id.ap_m_btn_enter);
		waitForLine("CMD:WIFI.SAVE_AP");
		waitFor(() -> activity.btnEnterApMode.isClickable() && activity.btnSaveApData.isClickable());
		// The failed save leaves the stored address unchanged.
		assertEquals(AP_IP, saved().getString("AP IP", ""));
	}

	/** The network that the app last asked Wi-Fi to join under this name, or null. */
	WifiConfiguration added(String ssid) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration found = null;
		// Keeps the last match and compares the name with quotes, the form CreateWifiInfo gives
		// SSIDs.
		for (WifiConfiguration config : wifi.getConfiguredNetworks())
			if (config.SSID.equals("\"" + ssid + "\""))
				found = config;
		return found;
	}

	@Test
	public void getIpOnAnotherNetworkRejoinsTheFirstWithItsSavedKey() throws Exception {
		// The app is stopped so the AP key can be saved before a new start reads the settings.
		controller.pause().stop().destroy();
		waitFor(() -> SocketClient.mSocketClient == null);
		saved().edit().putString("AP KEY", "homekey123").commit();
		launch();
		waitFor(() -> text(R.id.tv_press0).matches("\\d+"));
		openApPage();
		((Spinner) activity.findViewById(R.id.ap_m_sp_ssid)).setSelection(0);
		setText(R.id.ap_m_et_key, "otherkey99");
		click(R.id.ap_m_btn_get_ip);
		// Getting an address on another network makes the app add OTHER NET; only then is the
		// phone reported there.
		waitFor(() -> added("OTHER NET") != null);
		joinWifi("OTHER NET", AP_IP);
		waitFor(() -> added(HOME) != null);
		// HOME is added back with the earlier saved key, quoted as CreateWifiInfo quotes a WPA
		// key.
		assertEquals("\"homekey123\"", added(HOME).preSharedKey);
		joinWifi(HOME, AP_IP);
		waitFor(() -> activity.btnEnterApMode.isClickable());
	}

	@Test
	public void apSaveStoresTheSettingsWithoutSendingThemAndReconnects() throws Exception {
		openApPage();
		setText(R.id.ap_m_et_ip, "127.0.0.4");
		click(R.id.ap_m_save_data);
		waitFor(() -> activity.mFlipper.getDisplayedChild() == 0);
		// Saving sends nothing beyond the name read when the page opened, yet the app still
		// reconnects to the new address.
		assertEquals(Arrays.asList("CMD:WIFI.READ_SSID"), pump.receivedStartingWith("CMD:WIFI."));
		assertEquals("127.0.0.4", saved().getString("AP IP", ""));
		assertEquals("127.0.0.4", linkedAddress());
	}

	@Test
	public void aDirectKeyOfThreeCharactersIsRefused() throws Exception {
		click(R.id.btn_set_de);
		setText(R.id.de_m_et_key, "abc");
		// A 3-character key fails the check that a key be 0 or 5 characters, so a dialog appears.
		click(R.id.de_m_btn_enter);
		assertEquals("Key length must be 0 or 5!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Gives any stray SET command a second to arrive before checking that none did.
		Thread.sleep(1000);
		assertTrue(pump.receivedStartingWith("CMD:WIFI.SET").isEmpty());
	}

	@Test
	public void directEnterSavesTheDirectSettingsAndReconnectsDirect() throws Exception {
		click(R.id.btn_set_de);
		waitFor(() -> text(R.id.de_m_et_ssid).equals(PUMP_NAME));
		setText(R.id.de_m_et_key, "12345");
		// The phone is reported on the pump's own network before direct mode is entered.
		joinWifi(PUMP_NAME, AP_IP);
		click(R.id.de_m_btn_enter);
		waitFor(() -> text(R.id.tv_wifi_connect).equals(activity.getString(R.string.direct_connect_text)));
		List<String> sent = pump.receivedStartingWith("CMD:WIFI.");
		assertEquals(Arrays.asList("CMD:WIFI.READ_SSID", "CMD:WIFI.SET_E", "CMD:WIFI.SET_E", "CMD:WIFI.SET_SSID." + PUMP_NAME,
				"CMD:WIFI.SET_KEY.12345", "CMD:WIFI.SAVE_DIRECT"), sent.subList(0, 6));
		assertEquals("DE", saved().getString("WIFI MODE", ""));
		assertEquals(PUMP_NAME, saved().getString("DE SSID", ""));
		assertEquals("12345", saved().getString("DE KEY", ""));
		// After the reconnect the link runs to DE_IP, the direct address saved in PumpHarness.
		assertEquals(DE_IP, linkedAddress());
	}

	@Test
	public void withNoPumpOrNoWifiTheDialogOffersTheWifiSettings() throws Exception {
		pump.close();
		waitFor(() -> activity.alertDialog.isShowing());
		click(activity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// The positive button opens the system Wi-Fi settings.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		waitFor(() -> !activity.alertDialog.isShowing());

		// A send on the dead link fails, brings the dialog back and sets the no-connection text;
		// the negative button only closes the dialog.
		assertFalse(activity.sendCmd("CMD:C.0\n"));
		waitFor(() -> activity.alertDialog.isShowing());
		assertEquals(activity.getString(R.string.null_connect_text), text(R.id.tv_wifi_connect));
		click(activity.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		waitFor(() -> !activity.alertDialog.isShowing());

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network at all, a send fails the same way.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(activity.sendCmd("CMD:C.0\n"));
		waitFor(() -> activity.alertDialog.isShowing());
	}
}
