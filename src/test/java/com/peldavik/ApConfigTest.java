/*
 * Robolectric tests that drive the timerout and ApConfig activities against a RakModule that
 * listens on a free UDP port and on local port 80. Each test fakes the phone's Wi-Fi connection,
 * then clicks and types into ApConfig's views. It idles the main looper until a toast, a dialog or
 * a re-enabled button shows that background work has finished. It then checks what the module
 * saved. configureModule follows a full successful configuration, and refusals covers an empty
 * SSID, a wrong admin password and a phone on another access point.
 */
package com.peldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.rak415_scan_config.RakModule;
import com.norvivio.cleanser.R;

import java.net.BindException;
import java.net.DatagramSocket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Configuring a RAK415 module from timerout and ApConfig; the RAK module stand-in answers the scan
 * on rak415.port and serves its pages on 127.0.0.1:80, where the phone's Wi-Fi points (gateway
 * 127.0.0.1, netmask 255.0.0.0, so the scan goes to 127.255.255.255).
 */
@RunWith(RobolectricTestRunner.class)
public class ApConfigTest {
	/**
	 * Built fresh before each test and stopped after it; tests read back the SSID, password and
	 * reset count it recorded.
	 */
	private RakModule module;
	/**
	 * The ApConfig under test; click, type, text and pick all look up views on it, so it must be
	 * set before they are called.
	 */
	private ApConfig a;

	@Before
	public void startModule() throws Exception {
		// Binding port 0 makes the OS choose a free UDP port, which is released at once so the
		// module can bind it; the system property then tells the app which port to scan.
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		System.setProperty("rak415.port", String.valueOf(port));
		// Up to 61 attempts, one second apart, before the last BindException is rethrown: t runs
		// from 0 to 60 and throws only at 60.
		for (int t = 0;; t++) { // port 80 is shared with other runs of this test
			module = new RakModule(port, 80, "admin", "rak-pass", "HomeWiFi", "Office-2.4G");
			try {
				module.start();
				break;
			} catch (BindException e) {
				module.stop();
				if (t == 60)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	@After
	public void stopModule() {
		module.stop();
	}

	/**
	 * Makes WifiManager report a connection to this BSSID, with DHCP data pointing the app at the
	 * local host.
	 */
	private void wifi(String bssid) {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(bssid);
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo stores addresses with the first octet in the lowest byte, so 0x7F becomes the
		// 127 that opens 127.0.0.1.
		dhcp.gateway = 0x0100007F; // 127.0.0.1
		dhcp.netmask = 0x000000FF; // 255.0.0.0
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/**
	 * Polls for up to 20 seconds, idling the main looper on each pass so results posted from
	 * background threads get delivered.
	 */
	private void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Idles once after the click so that work the click queued on the main thread runs before the
	 * caller checks views.
	 */
	private void click(int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The latest toast must match the text exactly; an earlier toast with this text does not
	 * count.
	 */
	private void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Picks a network from the module's list; returns the list shown. */
	private CharSequence[] pick(int which) {
		click(R.id.ap_scan);
		// The list dialog appears only after the module answers, so the test waits until it is
		// both created and showing.
		waitFor("the network list", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		shadowOf(d).clickOnItem(which);
		return items;
	}

	@Test
	public void configureModule() {
		wifi("60:c5:a8:00:00:01");
		timerout t = Robolectric.buildActivity(timerout.class).setup().get();
		t.findViewById(R.id.reconfigure).performClick();
		assertTrue(t.isFinishing());
		// A second timerout is needed because the first finished when reconfigure was clicked.
		t = Robolectric.buildActivity(timerout.class).setup().get();
		t.findViewById(R.id.apconfigure).performClick();
		assertTrue(t.isFinishing());
		// ApConfig is built from the Intent that timerout started, so it receives whatever
		// timerout put in it.
		Intent i = shadowOf(t).getNextStartedActivity();
		a = Robolectric.buildActivity(ApConfig.class, i).setup().get();
		// The BSSID was set in lower case, and the status line shows it upper-cased.
		assertEquals("Have been connected to RAK device:60:C5:A8:00:00:01", text(R.id.ap_status));

		click(R.id.scan_module);
		ListView list = (ListView) a.findViewById(R.id.AP_Recv_list);
		// The scan button coming back enabled is taken as the end of the scan.
		waitFor("the scan", () -> a.findViewById(R.id.scan_module).isEnabled());
		assertEquals(1, list.getAdapter().getCount());
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("127.0.0.1", row.get("id"));
		assertEquals("60:C5:A8:00:00:01", row.get("info"));

		type(R.id.user_name, "admin");
		type(R.id.user_psk, "rak-pass");
		// Entries follow the module's network order, so index 1 is Office-2.4G and choosing it
		// fills ap_ssid.
		assertEquals("Office-2.4G", pick(1)[1]);
		assertEquals("Office-2.4G", text(R.id.ap_ssid));
		assertEquals("", text(R.id.ap_psk));
		// The space and the ampersand check that the password reaches the module unchanged.
		type(R.id.ap_psk, "pw 2.4&g");
		click(R.id.ap_config);
		waitForToast("Reset success");
		assertEquals("Office-2.4G", module.getSavedSsid());
		assertEquals("pw 2.4&g", module.getSavedPsk());
		assertEquals(1, module.getResetCount());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Switch to the network have configured", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		pick(0);
		assertEquals("", text(R.id.ap_psk));
		pick(1); // the password is remembered per SSID
		assertEquals("pw 2.4&g", text(R.id.ap_psk));

		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void refusals() {
		wifi("60:c5:a8:00:00:01");
		a = Robolectric.buildActivity(ApConfig.class).setup().get();
		type(R.id.user_name, "admin");
		type(R.id.user_psk, "rak-pass");
		click(R.id.ap_config);
		waitForToast("SSID can't be empty");
		type(R.id.ap_ssid, "HomeWiFi");
		pick(0); // only lists the networks

		type(R.id.user_psk, "wrong");
		type(R.id.ap_ssid, "HomeWiFi");
		click(R.id.ap_config);
		// String.valueOf turns a missing toast into "null" instead of throwing while the test
		// waits.
		waitFor("the module's refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("ERROR:"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("401"));
		assertEquals(null, module.getSavedSsid());

		// With a BSSID other than the module's, ApConfig reports no connection and refuses to
		// configure.
		wifi("00:11:22:33:44:55");
		// The controller is kept so the activity can be paused and resumed later in the test.
		ActivityController<ApConfig> c = Robolectric.buildActivity(ApConfig.class).setup();
		a = c.get();
		assertEquals("Haven't been connected to RAK device", text(R.id.ap_status));
		type(R.id.ap_ssid, "HomeWiFi");
		click(R.id.ap_config);
		waitForToast("Mobile phone didn't connect to RAK device");
		assertEquals(null, module.getSavedSsid());
		wifi("60:c5:a8:00:00:01");
		c.pause().resume(); // back from the phone's Wi-Fi settings, on the module now
		type(R.id.user_name, "admin");
		type(R.id.user_psk, "rak-pass");
		pick(0); // only lists the networks
		// Choosing a network only fills in the form; nothing is saved until ap_config is clicked.
		pick(1);
		assertEquals(null, module.getSavedSsid());
	}
}
