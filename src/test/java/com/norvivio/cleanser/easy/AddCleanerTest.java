package com.norvivio.cleanser.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norvivio.cleanser.CloudAppBase;
import com.norvivio.cleanser.MyApp;
import com.norvivio.cleanser.MyCleanerActivity;
import com.norvivio.cleanser.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The add-cleaner wizard from the dashboard's add page: by number and by QR code, pairing through
 * EasySdk (this test plays the device on the UDP port of easysdk.port), naming, and the back steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCleanerTest extends CloudAppBase {
	/**
	 * The UDP port the wizard is told to use; it is only known to be free at setUp, since the
	 * probe socket is closed before the wizard binds it.
	 */
	private int sdkPort;
	private EasyConnectActivity a;
	private ActivityController<EasyConnectActivity> ac;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed at once so the wizard can
		// bind the same number.
		DatagramSocket s = new DatagramSocket(0);
		sdkPort = s.getLocalPort();
		s.close();
		System.setProperty("easysdk.port", String.valueOf(sdkPort));
		// EasyConnectActivity.wifi is a static field, so it is reset to keep one test's value out
		// of the next.
		EasyConnectActivity.wifi = null;
	}

	/** Opens the dashboard, taps its add page and starts the wizard it opens. */
	private void openWizard() {
		ActivityController<MyCleanerActivity> c = Robolectric.buildActivity(MyCleanerActivity.class).setup();
		MyCleanerActivity dash = c.get();
		ViewPager pager = (ViewPager) dash.findViewById(R.id.container);
		// The last pager page is the add page.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		// The add page's layout exists only once the pager has built that page, so it is waited
		// for.
		waitFor("the add page", () -> dash.findViewById(R.id.paper_layout) != null);
		dash.findViewById(R.id.paper_layout).performClick();
		assertTrue(dash.isFinishing());
		// The dashboard has finished itself, so it is taken through pause, stop and destroy before
		// the wizard starts.
		c.pause().stop().destroy();
		Intent i = shadowOf(dash).getNextStartedActivity();
		assertEquals(EasyConnectActivity.class.getName(), i.getComponent().getClassName());
		ac = Robolectric.buildActivity(EasyConnectActivity.class, i).setup();
		a = ac.get();
		// Set after the wizard is created; connect later checks that this SSID appears as the
		// network name on the Wi-Fi screen.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeWiFi");
		shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertNotNull(a.findViewById(R.id.code_btn_start));
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		// Idling runs what the click posted, so the next screen's views exist when click returns.
		shadowOf(a.getMainLooper()).idle();
	}

	private void type(int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void waitForView(String what, int id) {
		// isShown also needs every parent to be visible, so a screen that is still attached but
		// hidden does not count.
		waitFor(what, () -> a.findViewById(id) != null && a.findViewById(id).isShown());
	}

	private void enterNumber(String number) {
		click(R.id.code_btn_input);
		type(R.id.InputCleanerIDET, number);
		click(R.id.connect_next);
	}

	private void device(byte[] answer) throws Exception {
		DatagramSocket s = new DatagramSocket();
		// Sent from a new socket over loopback, as the device's reply the wizard listens for.
		s.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), sdkPort));
		s.close();
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** From the Wi-Fi screen to the waiting screen; returns the connect screen's tip. */
	private String connect(String password) {
		waitForView("the Wi-Fi screen", R.id.input_wifi_pwd);
		assertEquals("HomeWiFi", text(R.id.input_wifi_name));
		type(R.id.input_wifi_pwd, password);
		click(R.id.connect_next);
		// The tip is read on the connect screen between the two Next taps; the second tap starts
		// the wait, whose dot views are then checked.
		String tip = text(R.id.connect_tip);
		click(R.id.connect_next);
		assertNotNull(a.findViewById(R.id.dot1));
		return tip;
	}

	/** Names the cleaner, taps 完成 and follows the dashboard it opens; returns the dashboard. */
	private MyCleanerActivity finish(String name) {
		waitForView("the naming screen", R.id.cleanerNameET);
		// The button text ends in two spaces, and the test compares it exactly.
		assertEquals("完成  ", text(R.id.connect_next));
		type(R.id.cleanerNameET, name);
		click(R.id.connect_next);
		waitFor("the dashboard", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(ShadowToast.showedToast("净化器添加成功！"));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertTrue(a.isFinishing());
		MyCleanerActivity dash = Robolectric.buildActivity(MyCleanerActivity.class, i).setup().get();
		// The dashboard pager has one page per cleaner plus the add page, so the count is cleaners
		// + 1.
		assertEquals(MyApp.cleaners.size() + 1, ((ViewPager) dash.findViewById(R.id.container)).getAdapter().getCount());
		return dash;
	}

	@Test
	public void addByNumber() throws Exception {
		signIn("13800000001", "secret1");
		openWizard();
		click(R.id.code_btn_input);
		// Next with an empty number is refused with a toast.
		click(R.id.connect_next);
		assertTrue(ShadowToast.showedToast("请输入净化器序列号！ "));
		type(R.id.InputCleanerIDET, "010000000007");
		click(R.id.connect_next);
		waitForView("the Wi-Fi screen", R.id.show_pwd);
		// show_pwd switches its own label between two texts on each tap.
		click(R.id.show_pwd);
		assertEquals("隐藏密码", text(R.id.show_pwd));
		click(R.id.show_pwd);
		assertEquals("显示密码", text(R.id.show_pwd));
		assertTrue(connect("wifi-pass").contains("长按WiFi键"));
		idle(1000); // polls every 100 ms with no answer yet
		assertNotNull(a.findViewById(R.id.dot1));
		// A six-byte answer is taken as the MAC itself: 5c cf 7f 0a 01 ff reaches the cloud as the
		// lower-case hex 5ccf7f0a01ff.
		device(new byte[] { 0x5c, (byte) 0xcf, 0x7f, 0x0a, 0x01, (byte) 0xff });
		// 100 ms is one poll, which is enough for the wizard to read the answer and move on.
		idle(100);
		MyCleanerActivity dash = finish("客厅");
		assertEquals("5ccf7f0a01ff", cloud.device("010000000007").mac);
		assertEquals("客厅", MyApp.cleaners.get("010000000007").name);
		assertEquals("客厅", ((TextView) dash.findViewById(R.id.tittle_view)).getText().toString());
	}

	@Test
	public void addByQrCode() throws Exception {
		signIn("13800000002", "secret2");
		openWizard();
		click(R.id.code_btn_start);
		// The scanner fragment is given frames directly, with no camera involved.
		ZxingFragment z = (ZxingFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
		int w = 240, h = 240;
		BitMatrix m = new QRCodeWriter().encode("030000000005", BarcodeFormat.QR_CODE, w, h);
		// w*h*3/2 is the size of a YUV 4:2:0 frame: a full luma plane of 240*240 = 57600 bytes
		// followed by 28800 chroma bytes. Only the luma plane is filled, with 0 for set modules
		// and 255 for the rest.
		byte[] frame = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				frame[y * w + x] = m.get(x, y) ? 0 : (byte) 255;
		// An all-zero frame holds no code, so onFrame returns null.
		assertNull(z.onFrame(new byte[w * h * 3 / 2], w, h));
		assertEquals("030000000005", z.onFrame(frame, w, h));
		// This cleaner's connect tip differs from the one shown in addByNumber.
		assertTrue(connect("").contains("同时按住电源键和风速键"));
		byte[] answer = new byte[42]; // IPv4 at 32..35, MAC at 36..41
		byte[] mac = { 0x18, (byte) 0xfe, 0x34, 0x00, 0x00, 0x05 };
		System.arraycopy(mac, 0, answer, 36, 6);
		// The MAC bytes 18 fe 34 00 00 05 reach the cloud as 18fe34000005; the zero IPv4 bytes are
		// not checked.
		device(answer);
		idle(100);
		finish("卧室");
		assertEquals("18fe34000005", cloud.device("030000000005").mac);
		assertTrue(MyApp.cleaners.containsKey("030000000005"));
	}

	@Test
	public void simpleCleanerAndCheckRefusal() {
		signIn("13800000003", "secret3", "010000000003");
		openWizard();
		// The account already has 010000000003, so this number is refused and the wizard stays on
		// the number screen.
		enterNumber("010000000003");
		waitFor("the refusal", () -> ShadowToast.showedToast("您已添加过该净化器"));
		assertNotNull(a.findViewById(R.id.code_btn_input));
		// This number goes straight to the naming screen, with no Wi-Fi or pairing steps.
		enterNumber("020000000004");
		waitForView("the naming screen", R.id.cleanerNameET);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null); // does nothing on the naming screen
		shadowOf(a.getMainLooper()).idle();
		// the dashboard opens on the new cleaner's page
		assertEquals("书房", ((TextView) finish("书房").findViewById(R.id.tittle_view)).getText().toString());
		assertEquals("书房", MyApp.cleaners.get("020000000004").name);
		// The cleaner signed in with and the new one make two.
		assertEquals(2, MyApp.cleaners.size());
	}

	@Test
	public void noAnswerShowsConnectFailure() {
		signIn("13800000004", "secret4");
		openWizard();
		enterNumber("010000000008");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		connect("wifi-pass");
		// Advances to just before the limit: with timeCount polls done, (199 - timeCount) * 100 ms
		// brings the count to 199. For example, 3 polls done gives 19600 ms.
		idle((199 - a.timeCount) * 100L); // one poll every 100 ms, the 200th is the last
		assertEquals(199, a.timeCount);
		// At 199 polls no new dialog has appeared yet.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// The next second passes the limit, and the failure dialog becomes the latest dialog.
		idle(1000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.connect_msg_connect), shadowOf(d).getMessage().toString());
		// Confirming returns to the Wi-Fi screen for another try.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(a.findViewById(R.id.input_wifi_pwd));
	}

	@Test
	public void turnedWhileWaitingForTheDevice() {
		signIn("13800000006", "secret6");
		openWizard();
		enterNumber("010000000006");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		connect("wifi-pass");
		ac.recreate(); // the waiting screen is made again
		// The recreated activity starts again on the wizard's first screen.
		assertNotNull(ac.get().findViewById(R.id.code_btn_start));
		// 21 s is past 200 polls of 100 ms, yet no failure dialog appears, so the old screen's
		// polling ended with it.
		idle(21000); // the old screen no longer waits for the device
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backAtEachStep() throws Exception {
		signIn("13800000005", "secret5");
		openWizard();
		click(R.id.code_btn_start);
		click(R.id.connect_back); // scanner -> first screen
		click(R.id.code_btn_input);
		click(R.id.connect_back); // number -> first screen
		assertNotNull(a.findViewById(R.id.code_btn_start));
		enterNumber("010000000009");
		waitForView("the Wi-Fi screen", R.id.input_wifi_pwd);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null); // Wi-Fi -> first screen
		shadowOf(a.getMainLooper()).idle();
		assertNotNull(a.findViewById(R.id.code_btn_start));
		enterNumber("010000000009");
		connect("wifi-pass");
		click(R.id.connect_back); // waiting -> Wi-Fi, pairing stopped
		assertNotNull(a.findViewById(R.id.input_wifi_pwd));
		// A device answer after going back is ignored, and the Wi-Fi screen stays.
		device(new byte[] { 1, 2, 3, 4, 5, 6 });
		idle(1000);
		assertNotNull(a.findViewById(R.id.input_wifi_pwd));
		click(R.id.connect_next); // Wi-Fi -> connect screen
		// From the connect screen Back returns to Wi-Fi, and the next Back returns to the first
		// screen.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null); // connect -> Wi-Fi
		shadowOf(a.getMainLooper()).idle();
		assertNotNull(a.findViewById(R.id.input_wifi_pwd));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		shadowOf(a.getMainLooper()).idle();
		// On the first screen the back button finishes the wizard and starts the dashboard.
		click(R.id.connect_back); // first screen -> dashboard
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MyCleanerActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
