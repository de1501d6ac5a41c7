/*
 * Tests the start path from LoginTransitionActivity to the welcome pager, login or dashboard, the
 * login form's checks, and starts that come from a push notification tap. Each test reads the next
 * started activity from Robolectric's shadow rather than running it, then builds that activity
 * from the intent when it must go further. The stored first_record and login_user entries and
 * MyApp's statics carry over between starts, so a second launch in the same test sees what the
 * first stored.
 */
package com.norvivio.cleanser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.norvivio.cleanser.models.User;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: start (splash, welcome, login or dashboard), log in, and opening from a push notification. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest extends CloudAppBase {

	private LoginTransitionActivity launch(Intent intent) {
		LoginTransitionActivity a = Robolectric.buildActivity(LoginTransitionActivity.class, intent).setup().get();
		// The splash acts only after its delay, so the looper is advanced 2000 ms before the
		// caller looks for the next screen.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		return a;
	}

	private Intent next(Activity a) {
		// peek leaves the intent queued and getNextStartedActivity then removes it, so each call
		// consumes one start.
		waitFor("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void firstStartShowsWelcomeThenLogin() {
		// Unlike the other tests, this one sets no first_record entry, so this start shows the
		// welcome pager.
		LoginTransitionActivity a = Robolectric.buildActivity(LoginTransitionActivity.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
		// Before the delay the pager is not yet visible; after 2000 ms it is, with two pages.
		assertNotEquals(View.VISIBLE, pager.getVisibility());
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		waitFor("the last welcome page", () -> pager.getChildCount() == 2);
		// Nothing is started until a page is tapped.
		assertTrue(shadowOf(a).peekNextStartedActivity() == null);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).hasOnClickListeners())
				pager.getChildAt(i).performClick();
		assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
		// the next start skips the welcome pages
		LoginTransitionActivity b = launch(null);
		assertNotEquals(View.VISIBLE, b.findViewById(R.id.viewPager).getVisibility());
		assertEquals(MainActivity.class.getName(), next(b).getComponent().getClassName());
	}

	@Test
	public void storedLoginOpensDashboardOrLoginWhenFetchFails() {
		// Storing first_record skips the welcome pages, as the first test's second launch shows.
		app.putStringToSP("first_record", "first_record");
		signIn("13800000001", "secret1", "010000000001");
		// Clearing MyApp.cleaners shows that the start fetches the cleaner list again before it
		// opens the dashboard.
		MyApp.cleaners = null;
		Intent i = next(launch(null));
		assertEquals(MyCleanerActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(MyApp.cleaners.containsKey("010000000001"));
		// the start keeps the session token out of the system log
		for (String tag : new String[] { "LOGIN INIT", "LOGIN TOKEN:" })
			for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(tag))
				assertFalse(l.msg, l.msg.contains(MyApp.my_self.token));

		// A stored user with an unknown token makes the fetch fail, so the start shows the network
		// toast and falls back to login.
		User stale = new User();
		stale.token = "expired";
		app.putUserToSP("login_user", stale);
		LoginTransitionActivity a = launch(null);
		waitFor("the network toast", () -> a.getString(R.string.loginexcption_checknet).equals(toast()));
		assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
		// so does a notification's start, which has no cleaner to open
		Utils.setStartFromNotif(app, true);
		LoginTransitionActivity n = launch(new Intent(app, LoginTransitionActivity.class)
				.putExtra("PushService", "showCleanserDetail").putExtra("cleaner_id", "010000000001"));
		assertEquals(MainActivity.class.getName(), next(n).getComponent().getClassName());
	}

	@Test
	public void logInStoresUserBindsPushAndOpensDashboard() {
		app.putStringToSP("first_record", "first_record");
		register("13800000002", "secret2");
		// Push work is stopped first, so isStarted below shows that the login itself started it.
		PushManager.stopWork(app);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) m.findViewById(R.id.loginPage_id)).setText("13800000002");
		((EditText) m.findViewById(R.id.loginPage_pwd)).setText("secret2");
		m.findViewById(R.id.loginPage_login).performClick();
		Intent i = next(m);
		assertEquals(MyCleanerActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(PushManager.isStarted());
		// The push channel is bound only after the dashboard intent, so it is polled.
		waitFor("the push channel bound", () -> Utils.hasBindOwnServer(app));
		// the next start skips login
		assertEquals(MyCleanerActivity.class.getName(), next(launch(null)).getComponent().getClassName());
	}

	@Test
	public void logInErrors() {
		register("13800000003", "secret3");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText user = (EditText) m.findViewById(R.id.loginPage_id);
		EditText pwd = (EditText) m.findViewById(R.id.loginPage_pwd);
		// Moving focus to the password field runs the user-name check: an empty name gives one
		// toast, and a malformed number gives another.
		pwd.requestFocus();
		assertEquals(m.getString(R.string.usernamenotnull), toast());
		user.setText("2380000000");
		pwd.requestFocus();
		assertEquals(m.getString(R.string.usernameunformat), toast());
		user.setText("13800000003");
		// With a valid name but no password, the refusal toast is already there without waiting.
		m.findViewById(R.id.loginPage_login).performClick();
		assertEquals(m.getString(R.string.pleaseinputpsw), toast());
		pwd.setText("wrong1");
		m.findViewById(R.id.loginPage_login).performClick();
		waitFor("the cloud's refusal", () -> "密码错误".equals(toast()));
		// A refused password starts no activity.
		assertTrue(shadowOf(m).peekNextStartedActivity() == null);
		// the last user name and password are filled in on the next visit
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("13800000003", ((TextView) again.findViewById(R.id.loginPage_id)).getText().toString());
		assertEquals("wrong1", ((TextView) again.findViewById(R.id.loginPage_pwd)).getText().toString());
		// Enter in the password field (key down, then up) logs in once
		EditText pwd2 = (EditText) again.findViewById(R.id.loginPage_pwd);
		pwd2.setText("secret3");
		pwd2.requestFocus();
		pwd2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		pwd2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(MyCleanerActivity.class.getName(), next(again).getComponent().getClassName());
		// Waits 1.5 s of wall time, so a second login set off by the key-up event would have had
		// time to queue another start.
		long end = System.currentTimeMillis() + 1500;
		waitFor("any second login", () -> System.currentTimeMillis() > end);
		assertTrue(shadowOf(again).peekNextStartedActivity() == null);
	}

	/** Taps a notification as the push service delivers it, then runs the start it opens. */
	private Intent fromNotification(String what, String cleanerId) throws Exception {
		// The push payload puts the target screen and the cleaner id in custom_content as a JSON
		// string.
		JSONObject custom = new JSONObject().put("PushService", what).put("cleaner_id", cleanerId);
		app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICK).setPackage(app.getPackageName())
				.putExtra("title", "净化器").putExtra("description", what).putExtra("custom_content", custom.toString()));
		// The broadcast is delivered on the main looper, so idling it runs the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent n = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginTransitionActivity.class.getName(), n.getComponent().getClassName());
		// An activity started from a receiver has no task of its own, so the intent must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((n.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Intent i = next(launch(n));
		// The start clears the notification flag, so a later plain start is not treated as one.
		assertFalse(Utils.isStartFromNotif(app));
		return i;
	}

	@Test
	public void notificationOpensItsScreen() throws Exception {
		app.putStringToSP("first_record", "first_record");
		signIn("13800000004", "secret4", "010000000001", "030000000002");
		Intent quality = fromNotification("showAirQuality", null);
		assertEquals(MyCleanerActivity.class.getName(), quality.getComponent().getClassName());
		MyCleanerActivity dashboard = Robolectric.buildActivity(MyCleanerActivity.class, quality).setup().get();
		// showAirQuality opens the dashboard with the right menu's data panel on screen.
		assertTrue(dashboard.findViewById(R.id.RMShareDataRL).isShown());
		// the dashboard opens on the notified cleaner's page, not the first one
		Intent dash = fromNotification("showCleanser", "030000000002");
		assertEquals(MyCleanerActivity.class.getName(), dash.getComponent().getClassName());
		MyCleanerActivity onCleaner = Robolectric.buildActivity(MyCleanerActivity.class, dash).setup().get();
		assertEquals("净化器2", text(onCleaner, R.id.tittle_view));
		// Pager index 1 is the second cleaner, 030000000002.
		assertEquals(1, ((ViewPager) onCleaner.findViewById(R.id.container)).getCurrentItem());
		// curCleaner is cleared, so the detail screen can only learn its cleaner from the
		// notification.
		MyCleanerActivity.curCleaner = null;
		// Sets the cleaner's location on the cloud; the detail intent is expected to carry it as
		// the city extra.
		assertTrue(Services.Location(MyApp.my_self.token, "030000000002", "北京").success);
		Intent detail = fromNotification("showCleanserDetail", "030000000002");
		assertEquals(CleanerDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("北京", detail.getStringExtra("city"));
		CleanerDetailActivity d = Robolectric.buildActivity(CleanerDetailActivity.class, detail).setup().get();
		assertEquals("净化器2", ((TextView) d.findViewById(R.id.cleanerNameTV)).getText().toString());
	}
}
