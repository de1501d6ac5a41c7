package com.norvivio.cleanser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud.CloudServer;
import com.norvivio.cleanser.models.Cleaner;
import com.norvivio.cleanser.models.User;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: the cloud stand-in on a free local port with MyApp pointed at it, a signed-in user
 * with cleaners, and waiting on the paused main looper while the app's threads reach the cloud.
 */
public abstract class CloudAppBase {
	protected CloudServer cloud;
	protected MyApp app;

	@Before
	public void startCloud() throws Exception {
		cloud = CloudServer.start(0);
		app = (MyApp) RuntimeEnvironment.getApplication();
		MyApp.url_root = cloud.url();
		MyApp.hasNetwork = true;
		MyApp.my_self = new User();
		MyApp.cleaners = new HashMap<String, Cleaner>();
		MyApp.pagerIdx = 0;
		MyCleanerActivity.curCleaner = null;
		MyCleanerActivity.curCleanerID = null;
	}

	@After
	public void stopCloud() {
		cloud.stop();
	}

	/** Idles the main looper until cond holds; fails after 20 s. */
	protected void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Opens the dashboard and waits for the update check that it starts (up to date), so that its
	 * toast does not come after the toasts a test reads.
	 */
	protected MyCleanerActivity openDashboard() {
		int n = ShadowToast.shownToastCount();
		MyCleanerActivity d = Robolectric.buildActivity(MyCleanerActivity.class).setup().get();
		waitFor("the update check", () -> ShadowToast.shownToastCount() > n && ShadowToast.showedToast("当前已经是最新版本！"));
		return d;
	}

	/** The text of the TextView with this id. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The first visible view under root showing this text, or null. */
	protected static View byText(View root, String text) {
		if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = byText(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** Registers a mobile user on the cloud, returns its code-checked account's password. */
	protected void register(String mobile, String password) {
		assertTrue(Services.LoginGetVerifyCode(mobile).success);
		assertTrue(Services.LoginCheckVerifyCode(mobile, cloud.lastCode(mobile)).success);
		assertTrue(Services.LoginRegister(mobile, password, "用户" + mobile.substring(7), "1.1.3").success);
	}

	/**
	 * Registers and logs in a user, adds the given cleaners (numbers like 010000000001) and
	 * stores the login and the cleaner list as the app's login does.
	 */
	protected User signIn(String mobile, String password, String... numbers) {
		register(mobile, password);
		Services.Result r = Services.LoginLogin(mobile, password);
		assertTrue(r.success);
		MyApp.my_self = ((Services.UserResult) r.value.get(0)).user;
		app.putUserToSP("login_user", MyApp.my_self);
		for (String n : numbers) {
			assertTrue(Services.CleanerCreate(MyApp.my_self.token, "AA:BB:CC:00:00:" + n.substring(n.length() - 2), n,
					"HomeWiFi", "wifi-pass", "净化器" + n.substring(n.length() - 1), "116.4", "39.9").success);
		}
		MyApp.cleaners = app.getCleaners().value;
		return MyApp.my_self;
	}
}
