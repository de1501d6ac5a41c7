/*
 * Tests the settings screen opened from the dashboard's left menu: profile fields edited through
 * text and list dialogs, the mute toggle, the version check, the password-change screen and the
 * mute-hours wheel screen. It also covers failures caused by an expired token or an address where
 * nothing listens. tapRow clicks the parent of a value view, because the row holds the listener,
 * and tap climbs from a text match to the nearest clickable view. Results are checked on screen,
 * in the stored login user and by logging in to the cloud through Services again.
 */
package com.norvivio.cleanser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.norvivio.cleanser.models.User;

import java.util.ArrayList;
import java.util.Arrays;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: the settings screen from the dashboard's left menu, its password and mute-hours screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends CloudAppBase {

	/**
	 * Kept so tests can hand a result back to the dashboard that started settings for a result.
	 */
	private MyCleanerActivity dash;

	private SettingsActivity openSettings() {
		dash = openDashboard();
		dash.findViewById(R.id.LFBtn5).performClick();
		Intent next = shadowOf(dash).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
	}

	/** Taps the settings row that holds the view with this id. */
	private static void tapRow(Activity a, int id) {
		((View) a.findViewById(id).getParent()).performClick();
	}

	/** Types into the latest dialog's text field and confirms it. */
	private static void answer(String text) {
		// The dialog's own view is expected to be an EditText.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pick(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Chooses the item by its label; a missing label gives index -1.
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view showing this text, or the clickable row holding it. */
	private static void tap(Activity a, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any view whose text contains the label, ignoring case; the
		// first match is used.
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		View v = found.get(0);
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
	}

	private User cloudUser(String mobile, String pw) {
		Services.Result r = Services.LoginLogin(mobile, pw);
		// The cloud's message is used as the failure text, so a refused login shows why.
		assertTrue(r.msg, r.success);
		return ((Services.UserResult) r.value.get(0)).user;
	}

	@Test
	public void profileEditedInSettingsIsStoredAndSentByTheDashboard() {
		signIn("13800000021", "secret21", "010000000001");
		SettingsActivity s = openSettings();
		tapRow(s, R.id.curnickname);
		answer("小明");
		// The nickname alone is sent at once and confirmed by a toast; the other fields are only
		// kept locally here.
		waitFor("the nickname toast", () -> "修改成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("小明", text(s, R.id.curnickname));
		tapRow(s, R.id.MSNameTv);
		answer("王小明");
		tapRow(s, R.id.MSTelphoneTv);
		answer("13900000000");
		tapRow(s, R.id.MSAddrTv);
		answer("文三路1号");
		tapRow(s, R.id.MSCityNameTV);
		// The city row asks in two steps: a province list, then that province's cities.
		pick("浙江省");
		pick("杭州市");
		assertEquals("王小明", text(s, R.id.MSNameTv));
		assertEquals("浙江省 杭州市", text(s, R.id.MSCityNameTV));
		s.onBackPressed();
		assertTrue(s.isFinishing());
		// Leaving settings stores the edited user under "login_user".
		User stored = app.getUserFromSP("login_user");
		assertEquals("文三路1号", stored.address);
		assertEquals(175, stored.cityId);
		ShadowActivity.IntentForResult started = shadowOf(dash).getNextStartedActivityForResult();
		// The dashboard uploads the profile when settings returns RESULT_OK, so the test waits
		// until the cloud shows the new city.
		shadowOf(dash).receiveResult(started.intent, Activity.RESULT_OK, null);
		waitFor("the profile upload", () -> "杭州市".equals(cloudUser("13800000021", "secret21").cityName));
		User u = cloudUser("13800000021", "secret21");
		assertEquals("小明", u.nickname);
		assertEquals("王小明", u.name);
		assertEquals("13900000000", u.mobile);
		assertEquals("文三路1号", u.address);
		assertEquals("浙江省", u.provinceName);
		assertEquals(11, u.provinceId);
	}

	@Test
	public void leavingSettingsAfterALoginWithNoCitySendsTheProfile() {
		signIn("13800000026", "secret26", "010000000001");
		MyApp.my_self = new User(); // as on a start with no stored login
		// Logging in through MainActivity sets the user from the login answer, which has no city.
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) m.findViewById(R.id.loginPage_id)).setText("13800000026");
		((EditText) m.findViewById(R.id.loginPage_pwd)).setText("secret26");
		m.findViewById(R.id.loginPage_login).performClick();
		waitFor("the login", () -> shadowOf(m).peekNextStartedActivity() != null);
		SettingsActivity s = openSettings();
		// With no city the label shows a single space.
		assertEquals(" ", text(s, R.id.MSCityNameTV));
		tapRow(s, R.id.MSNameTv);
		answer("王小明");
		s.onBackPressed();
		shadowOf(dash).receiveResult(shadowOf(dash).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		waitFor("the profile upload", () -> "王小明".equals(cloudUser("13800000026", "secret26").name));
	}

	@Test
	public void nicknameUnchangedSendsNothing_emptyIsRefused() {
		signIn("13800000022", "secret22", "010000000001");
		SettingsActivity s = openSettings();
		tapRow(s, R.id.curnickname);
		// Sends the nickname the account already has.
		answer("用户0022");
		tapRow(s, R.id.curnickname);
		// An empty nickname is refused with a toast, and the label keeps the old name.
		answer("");
		waitFor("the refusal", () -> "昵称不能为空".equals(ShadowToast.getTextOfLatestToast()));
		// only the refusal came back: the unchanged name was not sent
		assertFalse(ShadowToast.showedToast("修改成功！"));
		assertEquals("用户0022", text(s, R.id.curnickname));
	}

	@Test
	public void muteToggleAndVersionCheck() {
		signIn("13800000023", "secret23", "010000000001");
		SettingsActivity s = openSettings();
		// One tap turns muting on both locally and on the cloud.
		s.findViewById(R.id.WTTIsOpenBtn).performClick();
		waitFor("the mute toast", () -> "静音时间设置成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, MyApp.my_self.silence);
		assertEquals(1, cloudUser("13800000023", "secret23").silence);

		s.findViewById(R.id.view_check_version).performClick();
		// With the cloud's default release the check reports the newest version.
		waitFor("the version toast", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// A newer release makes the check show its notes as the dialog message, with upgrade-now
		// and later buttons.
		cloud.setAppRelease("1.2.0", "修复问题", false, null);
		s.findViewById(R.id.view_check_version).performClick();
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "修复问题".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("立即升级", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("稍后升级", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void passwordChange() {
		signIn("13800000024", "secret24", "010000000001");
		SettingsActivity s = openSettings();
		tap(s, "修改密码");
		UpdatePasswordActivity up = Robolectric.buildActivity(UpdatePasswordActivity.class,
				shadowOf(s).getNextStartedActivity()).setup().get();
		// Each row gives the current, new and repeated password and the toast expected: mismatch,
		// five characters, a space, a wrong current password, then success.
		String[][] tries = { { "secret24", "newpass1", "newpass2", "密码不一致" }, { "secret24", "abc12", "abc12", "无效密码" },
				{ "secret24", "new pass1", "new pass1", "无效密码" }, { "wrong24", "newpass1", "newpass1", "原密码错误" },
				{ "secret24", "newpass1", "newpass1", "保存成功！" } };
		for (String[] t : tries) {
			((EditText) up.findViewById(R.id.txtUpdatePassCurrentPassword)).setText(t[0]);
			((EditText) up.findViewById(R.id.txtUpdatePassNewPassword)).setText(t[1]);
			((EditText) up.findViewById(R.id.txtUpdatePassRepeatPassword)).setText(t[2]);
			up.findViewById(R.id.cmdUpdatePassSave).performClick();
			waitFor(t[3], () -> t[3].equals(ShadowToast.getTextOfLatestToast()));
			// Only after the success row does newpass1 log in, which proves that the refused tries
			// changed nothing on the cloud.
			assertEquals(t[3].equals("保存成功！"), Services.LoginLogin("13800000024", "newpass1").success);
		}
		waitFor("the screen to close", up::isFinishing);
		// After the change, the old password is refused.
		assertFalse(Services.LoginLogin("13800000024", "secret24").success);
	}

	@Test
	public void muteHoursSetWithTheWheels_cancelKeepsLabels_refusalStays() {
		signIn("13800000025", "secret25", "010000000001");
		SettingsActivity s = openSettings();
		// The start-time row starts the wheel screen for a result.
		tapRow(s, R.id.WTTStartTimeTV);
		ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
		SetMuteTimeActivity m = Robolectric.buildActivity(SetMuteTimeActivity.class, started.intent).setup().get();
		WheelView hours = (WheelView) m.findViewById(R.id.hour), mins = (WheelView) m.findViewById(R.id.mins);
		hours.setCurrentItem(22, true); // a user's scroll
		mins.setCurrentItem(30, true);
		// Wheel positions show as zero-padded hours and minutes.
		assertEquals("22:30", text(m, R.id.ETStartTimeTV));
		// Switching to the end time moves the wheels to that time, hour 0 here, and keeps the
		// start label.
		m.findViewById(R.id.ETEndTimeBtn).performClick();
		assertEquals(0, hours.getCurrentItem());
		hours.setCurrentItem(7, true);
		assertEquals("07:00", text(m, R.id.ETEndTimeTV));
		assertEquals("22:30", text(m, R.id.ETStartTimeTV));
		tap(m, "完成");
		waitFor("the mute hours saved", m::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		shadowOf(s).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals("22:30", text(s, R.id.WTTStartTimeTV));
		// Settings shows the end time with a leading dash.
		assertEquals("-07:00", text(s, R.id.WTTEndTimeTV));
		User u = cloudUser("13800000025", "secret25");
		assertEquals("22:30", u.start_time);
		assertEquals("07:00", u.end_time);

		tapRow(s, R.id.WTTStartTimeTV);
		started = shadowOf(s).getNextStartedActivityForResult();
		m = Robolectric.buildActivity(SetMuteTimeActivity.class, started.intent).setup().get();
		((WheelView) m.findViewById(R.id.hour)).setCurrentItem(23, true);
		// Logging out makes the next save fail with the cloud's refusal.
		Services.ProfileLogout(MyApp.my_self.token);
		tap(m, "完成");
		waitFor("the refusal", () -> "设置失败[登录已失效，请重新登录]，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
		// A refused save keeps the wheel screen open; cancel then closes it.
		assertFalse(m.isFinishing());
		tap(m, "取消");
		assertTrue(m.isFinishing());
		shadowOf(s).receiveResult(started.intent, shadowOf(m).getResultCode(), null);
		// After cancel, both the label and the local user keep the earlier start time.
		assertEquals("22:30", text(s, R.id.WTTStartTimeTV));
		assertEquals("22:30", MyApp.my_self.start_time);
	}

	@Test
	public void muteStoresTheRequestedState_noAnswerIsShown() {
		signIn("13800000027", "secret27", "010000000001");
		SettingsActivity s = openSettings();
		String token = MyApp.my_self.token;
		MyApp.my_self.token = "expired"; // refused: the toggle stays on
		s.findViewById(R.id.WTTIsOpenBtn).performClick();
		waitFor("the refusal", () -> "设置失败[登录已失效，请重新登录]，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
		// Restores the valid token so the next toggle succeeds.
		MyApp.my_self.token = token;
		s.findViewById(R.id.WTTIsOpenBtn).performClick(); // off again
		waitFor("the mute toast", () -> "静音时间设置成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, MyApp.my_self.silence);
		assertEquals(0, cloudUser("13800000027", "secret27").silence);

		MyApp.url_root = "http://127.0.0.1:1/"; // nothing answers
		tapRow(s, R.id.curnickname);
		answer("小明");
		// With no answer, the nickname failure shows the network message alone.
		waitFor("the nickname failure", () -> "网络不可用，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
		s.findViewById(R.id.WTTIsOpenBtn).performClick();
		// The mute failure wraps the same network message in the refusal format.
		waitFor("the mute failure", () -> "设置失败[网络不可用，请检查网络连接]，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
		// The failed toggle leaves the stored state at 0.
		assertEquals(0, MyApp.my_self.silence);
	}

	@Test
	public void settingsOpenedAgainBeforeTheOldOneIsGoneStillReadsCities() {
		signIn("13800000028", "secret28");
		// The first instance is destroyed only after the second is set up, and the second must
		// still list provinces and cities.
		ActivityController<SettingsActivity> old = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		old.pause().stop().destroy();
		tapRow(s, R.id.MSCityNameTV);
		pick("浙江省");
		pick("杭州市");
		assertEquals("浙江省 杭州市", text(s, R.id.MSCityNameTV));
	}
}
