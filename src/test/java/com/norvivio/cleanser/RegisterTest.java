/*
 * Tests registration by mobile number and by mail address, and password recovery, each started
 * from the login screen. The mobile path runs MainActivity, then NewRegister, then SetPassword,
 * handing each result back to MainActivity by hand. The recovery path runs FindPasswordActivity,
 * then ResetPassword, then a fresh MainActivity. Network failures are produced by pointing
 * MyApp.url_root at a port where nothing listens and restoring it afterwards. Verification codes
 * are read from the cloud server with lastCode, and a wrong code is always whichever of "0000" or
 * "1111" differs from it.
 */
package com.norvivio.cleanser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: register with a mobile or a mail address, and recover a password, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends CloudAppBase {

	/**
	 * Setting text fires any TextWatcher on the field, so enabling logic runs just as it would
	 * when a user types.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private void waitToast(String t) {
		// Only the latest toast is compared, so an older toast with the same text cannot satisfy a
		// later wait.
		waitFor("toast " + t, () -> t.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the dialog with this message and taps its OK button. */
	private void answer(String message) {
		// Waits for a dialog with exactly this message, since the cloud answers asynchronously.
		waitFor("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets work posted by the OK handler, such as setting a result or
		// finishing, complete before the test continues.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps v while the cloud does not answer, waits for this toast. */
	private void tapOffline(View v, String toast) {
		// Port 1 on loopback normally refuses connections, so the click fails with the network
		// toast; the real address is restored only after the toast appears, so that this click
		// cannot reach the cloud.
		MyApp.url_root = "http://127.0.0.1:1/";
		v.performClick();
		waitToast(toast);
		MyApp.url_root = cloud.url();
	}

	private Intent next(Activity a) {
		// peek does not consume the Intent, so it can be polled repeatedly; get then takes it.
		waitFor("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private void logIn(MainActivity m, String password) {
		type(m, R.id.loginPage_pwd, password);
		m.findViewById(R.id.loginPage_login).performClick();
		// A successful login always starts the dashboard.
		assertEquals(MyCleanerActivity.class.getName(), next(m).getComponent().getClassName());
	}

	@Test
	public void registerWithMobile() {
		// Pre-registers a number so the taken-number refusal can be checked.
		register("13900000001", "taken1");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.loginPage_new).performClick();
		Intent toRegister = next(m);
		NewRegister r = Robolectric.buildActivity(NewRegister.class, toRegister).setup().get();
		View label = r.findViewById(R.id.lbNewUserVerifyCode);
		type(r, R.id.txtNewUserUser, "1390000000");
		// With ten digits the send-code label stays disabled; at eleven digits it becomes enabled.
		assertFalse(label.isEnabled());
		// a number already registered is refused
		type(r, R.id.txtNewUserUser, "13900000001");
		assertTrue(label.isEnabled());
		label.performClick();
		waitToast("此手机已被注册！");
		tapOffline(label, "网络异常");
		type(r, R.id.txtNewUserUser, "13900000002");
		label.performClick();
		// A successful send starts the countdown shown on the same label, beginning at 60 seconds.
		waitFor("the countdown", () -> text(r, R.id.lbNewUserVerifyCode).equals("60秒 重新发送"));
		assertEquals("已向您的手机发送验证码，若一分钟之内仍未收到，请点击“重新发送”。", ShadowToast.getTextOfLatestToast());
		// register checks the code
		String code = cloud.lastCode("13900000002");
		// Picking whichever of the two codes differs from the real one guarantees a mismatch,
		// whatever code the cloud produced.
		type(r, R.id.txtNewUserVerifyCode, code.equals("0000") ? "1111" : "0000");
		tapOffline(r.findViewById(R.id.cmdNewUserRegister), "网络异常");
		r.findViewById(R.id.cmdNewUserRegister).performClick();
		waitToast("验证码错误");
		type(r, R.id.txtNewUserVerifyCode, code);
		r.findViewById(R.id.cmdNewUserRegister).performClick();
		answer("您已成功注册，请设置密码。");
		// NewRegister sets RESULT_OK, and MainActivity reacts to that result by starting
		// SetPassword.
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		shadowOf(m).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(r).getResultIntent());

		Intent toSet = next(m);
		SetPassword s = Robolectric.buildActivity(SetPassword.class, toSet).setup().get();
		View ok = s.findViewById(R.id.cmdSetPassFinish);
		// The finish button stays disabled for the five-character pair and for the mismatched
		// pair, and is enabled only once the pair matches and a nickname is typed.
		assertFalse(ok.isEnabled());
		type(s, R.id.txtSetPassNewPassword, "12345");
		type(s, R.id.txtSetPassRepeatPassword, "12345");
		assertFalse(ok.isEnabled());
		type(s, R.id.txtSetPassNewPassword, "newpass1");
		type(s, R.id.txtSetPassRepeatPassword, "newpass2");
		assertFalse(ok.isEnabled());
		type(s, R.id.txtSetPassRepeatPassword, "newpass1");
		type(s, R.id.txtSetPassNickName, "小明");
		assertTrue(ok.isEnabled());
		tapOffline(ok, "网络异常");
		ok.performClick();
		answer("密码设置完成！");
		// Passing SetPassword's result back makes MainActivity fill the login field with the new
		// number.
		shadowOf(m).receiveResult(toSet, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("13900000002", text(m, R.id.loginPage_id));
		logIn(m, "newpass1");
		// The nickname chosen in SetPassword is the one returned by the first login.
		assertEquals("小明", MyApp.my_self.nickname);
	}

	@Test
	public void registerWithMail() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.loginPage_new).performClick();
		Intent toRegister = next(m);
		NewRegister r = Robolectric.buildActivity(NewRegister.class, toRegister).setup().get();
		// the user types into the focused field, then taps it to type again
		type(r, R.id.txtNewUserUser, "amy@mail.com");
		// Lets the focus work posted after the first input run before the field is tapped.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View user = r.findViewById(R.id.txtNewUserUser);
		// A down and up event at (1, 1) stands for the user's tap on the already focused field.
		user.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		user.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		type(r, R.id.txtNewUserUser, "amy@mail.com");
		// An address with "@" switches the form to mail mode: the password block shows and the
		// code row is removed.
		assertEquals(View.VISIBLE, r.findViewById(R.id.mailregist_password).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.phone_registcode).getVisibility());
		type(r, R.id.mailregist_psw_input1, "mailpw1");
		type(r, R.id.mailregist_psw_input2, "mailpw2");
		type(r, R.id.mailregist_nickname_input, "Amy");
		r.findViewById(R.id.cmdNewUserRegister).performClick();
		waitToast("两次密码不一致！");
		// a refused registration leaves the passwords to correct, also when the cloud does not answer
		type(r, R.id.mailregist_psw_input1, "mail1");
		type(r, R.id.mailregist_psw_input2, "mail1");
		r.findViewById(R.id.cmdNewUserRegister).performClick();
		// A five-character password is refused with the length rule, and both password fields stay
		// enabled for correction.
		waitToast("密码应为6-16位，且不含空格");
		assertTrue(r.findViewById(R.id.mailregist_psw_input1).isEnabled() && r.findViewById(R.id.mailregist_psw_input2).isEnabled());
		tapOffline(r.findViewById(R.id.cmdNewUserRegister), "网络异常");
		type(r, R.id.mailregist_psw_input1, "mailpw1");
		type(r, R.id.mailregist_psw_input2, "mailpw1");
		r.findViewById(R.id.cmdNewUserRegister).performClick();
		answer("您已成功注册,请前往邮箱激活");
		// Mail registration ends with MainActivity.RESULT_MAIL_OK instead of RESULT_OK, and
		// MainActivity fills the login field with the address.
		assertEquals(MainActivity.RESULT_MAIL_OK, shadowOf(r).getResultCode());
		shadowOf(m).receiveResult(toRegister, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		assertEquals("amy@mail.com", text(m, R.id.loginPage_id));
		// the address logs in only once the mail's link is opened
		type(m, R.id.loginPage_pwd, "mailpw1");
		m.findViewById(R.id.loginPage_login).performClick();
		// Until the account is activated, the login is refused with a not-activated toast.
		waitToast("帐号未激活");
	}

	@Test
	public void recoverPassword() {
		register("13900000003", "oldpass");
		// a screen left before the code is sent shows nothing more
		FindPasswordActivity left = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		type(left, R.id.loginPage_id, "13900000003");
		left.findViewById(R.id.get_code).performClick();
		left.onBackPressed();
		// The code request still finishes in the background; the label re-enables when it does,
		// and no dialog appears on the screen that was left.
		waitFor("the code sent", () -> left.findViewById(R.id.get_code).isEnabled());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.loginPage_forget).performClick();
		FindPasswordActivity f = Robolectric.buildActivity(FindPasswordActivity.class, next(m)).setup().get();
		type(f, R.id.loginPage_id, "13900000009");
		f.findViewById(R.id.get_code).performClick();
		// An unknown number is refused with the cloud's reason appended to the failure text.
		waitToast("发送验证码失败 帐号不存在");
		type(f, R.id.loginPage_id, "13900000003");
		tapOffline(f.findViewById(R.id.get_code), "发送验证码失败 网络异常");
		f.findViewById(R.id.get_code).performClick();
		answer("我们给您的手机13900000003发送了一条短信，请输入短信中的验证码。");
		// During the countdown the label shows the remaining time and has no click listener, so
		// the code cannot be requested again.
		assertEquals("60秒后重新获取", text(f, R.id.get_code));
		assertFalse(f.findViewById(R.id.get_code).hasOnClickListeners());
		String code = cloud.lastCode("13900000003");
		type(f, R.id.loginPage_code, code.equals("0000") ? "1111" : "0000");
		tapOffline(f.findViewById(R.id.loginPage_save), "操作失败[网络异常]，请重新输入！");
		f.findViewById(R.id.loginPage_save).performClick();
		waitToast("操作失败[验证码错误]，请重新输入！");
		// the countdown goes on, and ends though the clock skipped past its end (the device slept)
		f.start -= 65000;
		// Runs 200 ms of main-looper time so a countdown tick can run.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// When the countdown ends, the label returns to its idle text, which starts with a
		// full-width space, and its click listener comes back.
		assertEquals("　获取验证码", text(f, R.id.get_code));
		assertTrue(f.findViewById(R.id.get_code).hasOnClickListeners());
		type(f, R.id.loginPage_code, code);
		f.findViewById(R.id.loginPage_save).performClick();

		ResetPassword rp = Robolectric.buildActivity(ResetPassword.class, next(f)).setup().get();
		type(rp, R.id.txtSetPassNewPassword, "short");
		type(rp, R.id.txtSetPassRepeatPassword, "short");
		rp.findViewById(R.id.cmdSetPassFinish).performClick();
		// The length check runs on the screen without a cloud call, so the toast is checked at
		// once.
		assertEquals("密码至少需要 6 位", ShadowToast.getTextOfLatestToast());
		type(rp, R.id.txtSetPassRepeatPassword, "newpass9");
		type(rp, R.id.txtSetPassNewPassword, "newpass8");
		rp.findViewById(R.id.cmdSetPassFinish).performClick();
		// Mismatched passwords are refused even though each one alone is long enough.
		assertEquals("两次输入的密码必须相同！", ShadowToast.getTextOfLatestToast());
		type(rp, R.id.txtSetPassNewPassword, "newpass9");
		rp.findViewById(R.id.cmdSetPassFinish).performClick();
		waitToast("密码重置成功，请登录！");
		MainActivity back = Robolectric.buildActivity(MainActivity.class, next(rp)).setup().get();
		// After a reset the login screen opens with an empty password field.
		assertEquals("", text(back, R.id.loginPage_pwd));
		type(back, R.id.loginPage_id, "13900000003");
		logIn(back, "newpass9");
	}
}
