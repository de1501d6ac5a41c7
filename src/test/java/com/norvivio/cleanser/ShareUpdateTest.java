/*
 * Drives the dashboard activity against the test cloud and checks three things: the right menu's
 * shared air figures against what Services.ShareData returns, the share buttons and the reward
 * address form their answers open, and the update check made each time the activity opens. Each
 * test signs in first, then opens MyCleanerActivity and polls with waitFor for results that arrive
 * later. Dialogs are found through ShadowAlertDialog's latest dialog, so the form's prompts must
 * be answered in the order the app opens them. The tests also change MyApp statics (my_self,
 * hasNetwork, url_root), which the app then reads.
 */
package com.norvivio.cleanser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivio.cleanser.models.DayTips;
import com.norvivio.cleanser.models.MyShareData;
import com.norvivio.cleanser.models.User;

import java.io.File;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The dashboard's right menu (shared air data), sharing and the app update check on opening it. */
@RunWith(RobolectricTestRunner.class)
public class ShareUpdateTest extends CloudAppBase {

	/**
	 * Builds a new activity through the full create-start-resume cycle, so each call can show its
	 * own update dialog or toast.
	 */
	MyCleanerActivity open() {
		return Robolectric.buildActivity(MyCleanerActivity.class).setup().get();
	}

	/**
	 * Polls until the most recently shown AlertDialog exists and passes p, then returns it; once a
	 * newer dialog has been shown, an older matching one is never found.
	 */
	AlertDialog dialog(Predicate<AlertDialog> p) {
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& p.test(ShadowAlertDialog.getLatestAlertDialog()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	AlertDialog titled(String title) {
		// String.valueOf turns a null title into "null", so a dialog without a title never matches
		// and the comparison cannot throw.
		return dialog(d -> d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())));
	}

	/** Types into the EditText of the latest dialog and confirms it. */
	void type(String text) {
		// Acts on the latest dialog only, so it must follow the click that opened the input
		// prompt; the cast expects that prompt's custom view to be the EditText itself.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the positive click posted, so the typed value is in the form before the
		// caller's next step.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void rightMenuShowsTheSharedAirData() {
		signIn("13800000002", "secret1", "010000000001", "030000000002");
		MyCleanerActivity a = openDashboard();
		TextView t1 = (TextView) a.findViewById(R.id.RMShareData1TV);
		// The first text view is filled in later, so the remaining assertions wait for it before
		// reading any figure.
		waitFor("the air data", () -> t1.getText().length() > 0);
		// Fetches the same share data straight from the cloud with the session token, so the
		// expected strings come from the values the app received.
		MyShareData msd = ((Services.ShareDataResult) Services.ShareData(MyApp.my_self.token).value.get(0)).shareData;
		assertEquals(a.getString(R.string.share_str1, msd.inner_pm25_index), t1.getText().toString());
		assertEquals(a.getString(R.string.share_str3, msd.total_clean_volume),
				((TextView) a.findViewById(R.id.RMShareData2TV)).getText().toString());
		assertEquals(msd.pm25_ratio, ((TextView) a.findViewById(R.id.comp_percent)).getText().toString());
		// The percent views hold whole numbers: a ratio text such as "37%" is expected as 37 once
		// its percent sign is removed.
		assertEquals(Integer.parseInt(msd.pm25_ratio.replace("%", "")),
				((PercentView) a.findViewById(R.id.comp_percent_view)).percentage);
		assertEquals(Integer.parseInt(msd.volumn_ratio.replace("%", "")),
				((PercentView) a.findViewById(R.id.vol_percent_view)).percentage);
		// Any entry of DayTips.tips is accepted, since the test does not know which one is shown.
		assertTrue(Arrays.asList(DayTips.tips).contains(((TextView) a.findViewById(R.id.dayTips)).getText().toString()));
		// isShown also needs every parent to be visible, so the panel must really be on screen
		// after the tap.
		a.findViewById(R.id.show_right_button).performClick();
		assertTrue(a.findViewById(R.id.RMShareDataRL).isShown());
	}

	@Test
	public void withoutDataTheNoDataPanelShows() {
		signIn("13800000002", "secret1", "010000000001", "030000000002");
		// Logging the token out before the dashboard opens makes the share-data request fail, and
		// the test expects the no-data panel in return.
		assertTrue(Services.ProfileLogout(MyApp.my_self.token).success);
		MyCleanerActivity a = openDashboard();
		waitFor("the no-data panel", () -> a.findViewById(R.id.RMNOShareDataRL).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.RMShareDataRL).getVisibility());
	}

	@Test
	public void sharingAndTheRewardAddressForm() {
		signIn("13800000002", "secret1", "010000000001", "030000000002");
		MyCleanerActivity a = openDashboard();
		View menu = a.findViewById(R.id.RMShareDataRL);
		// Waits on MyApp.my_self.myShareData rather than on a view, so the share buttons are used
		// only once the data has arrived.
		waitFor("the air data", () -> MyApp.my_self.myShareData != null);
		byText(menu, "分享到新浪微博").performClick();
		waitFor("the weibo toast", () -> "已成功分享到新浪微博！".equals(ShadowToast.getTextOfLatestToast()));

		// the third share is enough for the reward: its answer opens the address form
		for (int i = 0; i < 3; i++)
			byText(menu, "分享").performClick();
		// The form is titled with the sharing_success string, and its phone field is filled with
		// the signed-in number.
		AlertDialog form = titled(a.getString(R.string.sharing_success));
		View f = shadowOf(form).getView();
		assertEquals("13800000002", ((TextView) f.findViewById(R.id.sharing_phone)).getText().toString());
		// Each confirm with a field still empty opens a prompt for that field, so the form is
		// filled one field at a time: name, then city, then address.
		f.findViewById(R.id.positiveBtn).performClick();
		titled("请输入名字");
		// The name box opens an input dialog, which type fills and confirms.
		f.findViewById(R.id.login_box_name).performClick();
		type("张三");
		f.findViewById(R.id.positiveBtn).performClick();
		titled("请输入城市");
		f.findViewById(R.id.login_box_city).performClick();
		// Province and city come from two list dialogs, each picked by its first item; the city
		// text starts with the province name followed by a space.
		shadowOf(titled("选择省份")).clickOnItem(0);
		shadowOf(titled("选择城市")).clickOnItem(0);
		assertTrue(((TextView) f.findViewById(R.id.sharing_city)).getText().toString().startsWith("北京市 "));
		f.findViewById(R.id.positiveBtn).performClick();
		titled("请输入地址");
		f.findViewById(R.id.login_box_addr).performClick();
		type("长安街1号");
		f.findViewById(R.id.positiveBtn).performClick();
		// Once all three fields are set, confirming closes the form and opens the reward dialog.
		titled("获赠滤芯");
		assertFalse(form.isShowing());
		// The saved address is read back through a fresh login and polled, because the save
		// arrives later.
		waitFor("the address on the cloud", () -> {
			User u = ((Services.UserResult) Services.LoginLogin("13800000002", "secret1").value.get(0)).user;
			return "长安街1号".equals(u.address) && "张三".equals(u.name) && "北京市".equals(u.provinceName);
		});

		// a refused continuous-sharing check shows the cloud's message
		assertTrue(Services.ProfileLogout(MyApp.my_self.token).success);
		byText(menu, "分享").performClick();
		// The toast carries the cloud's refusal text after the app's failure prefix.
		waitFor("the refusal", () -> "操作失败：登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void updateDialogDownloadsAndDeletesAnUnsignedPackage() {
		// Mounts external storage so the download has somewhere to write the package.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signIn("13800000002", "secret1", "010000000001", "030000000002");
		// A 300 KiB all-zero package, which cannot carry the app's signature.
		byte[] apk = new byte[300 * 1024];
		// The boolean chooses whether the release is forced: with false, the dialog keeps its
		// negative button.
		cloud.setAppRelease("1.2.0", "修复了一些问题", false, apk);
		MyCleanerActivity a = open();
		AlertDialog d = titled("发现新版本 1.2.0");
		assertEquals("修复了一些问题", shadowOf(d).getMessage().toString());
		assertEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		// Declining an optional update leaves the activity running.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(a.isFinishing());

		cloud.setAppRelease("1.2.1", "必须更新", true, apk);
		a = open();
		d = titled("发现新版本 1.2.1");
		// A forced release hides the negative button, so the update can only be accepted.
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The progress dialog is kept so its bar can be read after the activity finishes.
		Dialog down = dialog(x -> "正在下载，请稍候".equals(String.valueOf(shadowOf(x).getTitle())));
		MyCleanerActivity act = a;
		// The activity finishing marks the end of the download.
		waitFor("the download", act::isFinishing);
		// the last read's -1 is counted too, so the bar ends just short of 100
		assertTrue(((ProgressBar) down.findViewById(R.id.update_progress)).getProgress() >= 99);
		// the code installs only a package signed like the app: this one is deleted, no installer opens
		assertFalse(new File(Environment.getExternalStorageDirectory(), "spmm/cleanser_update.apk").exists());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void updateCheckAnswersUpToDateAndErrors() {
		signIn("13800000002", "secret1", "010000000001", "030000000002");
		// With no newer release set, opening the activity reports that the app is current.
		open();
		waitFor("up to date", () -> "当前已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
		// With MyApp.hasNetwork false the check reports the missing network; the flag is set back
		// before the next step.
		MyApp.hasNetwork = false;
		open();
		waitFor("no network", () -> "网络连接不可用，请检查网络设置！".equals(ShadowToast.getTextOfLatestToast()));
		MyApp.hasNetwork = true;
		// Pointing url_root at a path the cloud does not serve makes the request fail, and the
		// toast then starts with the error prefix.
		MyApp.url_root = cloud.url() + "gone/";
		open();
		waitFor("the failed check", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("出错:"));
	}
}
