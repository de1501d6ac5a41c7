/*
 * Robolectric tests of the cleaner detail screen against the test cloud. Cloud state such as
 * filter hours, online state and deletions is changed directly on cloud.device or through
 * Services, and the screens then show what they load. Started activities are not launched by
 * Robolectric, so follow builds each one and receiveResult hands results back by hand. confirm
 * presses a dialog's positive button, and waitFor covers the background requests. The tests cover
 * rename and delete, the refusals and offline toasts, the city picker round trip, filter reset and
 * firmware update polling.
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
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: the cleaner's detail screen, its name, deletion, city, filters and firmware. */
@RunWith(RobolectricTestRunner.class)
public class CleanerDetailTest extends CloudAppBase {

	/**
	 * T1 begins "01" and T4 "02". The assertions below show T1 on firmware 1.0.2 with 1.0.3
	 * offered and T4 on 1.0.0 with nothing newer.
	 */
	static final String T1 = "010000000001", T4 = "020000000004";

	/** Follows the next activity that from started, checking its class. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Robolectric only records started intents; this takes the next one and builds its
		// activity through create, start and resume.
		Intent next = shadowOf(from).getNextStartedActivity();
		// Comparing class names makes a wrong screen fail here, not as a cast error later.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Asserting first makes a missing or closed dialog fail plainly instead of clicking
		// nothing.
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work posted by the click before the test goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Whether this toast was shown (the dashboard's own version check may toast after it). */
	static boolean toast(String text) {
		// Searches every toast shown since the last reset, not only the latest one.
		return ShadowToast.showedToast(text);
	}

	/** Whether the last dialog shown is a progress dialog still showing. */
	static boolean loading() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// A progress dialog still showing after a confirm shows that a request was started; false
		// shows that nothing was sent.
		return d instanceof android.app.ProgressDialog && d.isShowing();
	}

	private CleanerDetailActivity detail(MyCleanerActivity dash) {
		dash.findViewById(R.id.cleanerDetailBtn).performClick();
		CleanerDetailActivity d = follow(dash, CleanerDetailActivity.class);
		// The version text fills only after the detail answer arrives, so an empty text means it
		// is still loading.
		waitFor("the detail", () -> text(d, R.id.tv_version_info).length() > 0);
		return d;
	}

	@Test
	public void detailShowsRenamesAndDeletes() {
		signIn("13800000021", "secret21", T1);
		// Filter index 2, shown in the fn3 row, is set to 720 used hours, so that row must read 0%
		// with a change notice while the untouched first filter reads 100%.
		cloud.device(T1).filters.get(2).usedHours = 720;
		MyCleanerActivity dash = openDashboard();
		CleanerDetailActivity d = detail(dash);
		assertEquals("净化器1", text(d, R.id.cleanerNameTV));
		assertEquals(T1, text(d, R.id.cleanerIDTV));
		assertEquals("1.0.2", text(d, R.id.tv_version_info));
		assertEquals("1.0.3", text(d, R.id.tv_lastversion_info));
		assertEquals(View.VISIBLE, d.findViewById(R.id.tv_lastversion_info).getVisibility());
		assertEquals("HEPA滤网", text(d, R.id.fn1Tv));
		assertEquals("100%", text(d, R.id.fn1lTv));
		assertEquals("初效滤网", text(d, R.id.fn3Tv));
		assertEquals("0%，需要更换", text(d, R.id.fn3lTv));

		// the same name sends nothing; a new one goes to the cloud
		((View) d.findViewById(R.id.cleanerNameTV).getParent()).performClick();
		// Confirming the unchanged name must start no request, so no progress dialog follows.
		confirm();
		assertFalse(loading());
		((View) d.findViewById(R.id.cleanerNameTV).getParent()).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText("客厅");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// curCleaner.name changes only after the cloud accepts the rename.
		waitFor("the rename", () -> "客厅".equals(MyCleanerActivity.curCleaner.name));
		assertEquals("客厅", cloud.device(T1).name);

		byText(d.getWindow().getDecorView(), "删除净化器").performClick();
		confirm();
		waitFor("the delete", () -> d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// The detail ends with RESULT_OK, which the test passes to the dashboard itself.
		shadowOf(dash).receiveResult(new Intent(dash, CleanerDetailActivity.class), shadowOf(d).getResultCode(),
				shadowOf(d).getResultIntent());
		// With no cleaners left, the dashboard finishes, starts a new dashboard and clears
		// MyApp.cleaners, and the cloud list is empty too.
		assertTrue(dash.isFinishing());
		assertTrue(MyApp.cleaners.isEmpty());
		assertTrue(app.getCleaners().value.isEmpty());
		assertEquals(MyCleanerActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailErrors() {
		signIn("13800000022", "secret22", T1);
		MyCleanerActivity dash = openDashboard();
		// the cleaner was taken away meanwhile: the detail does not load
		Services.CleanerDelete(MyApp.my_self.token, T1);
		dash.findViewById(R.id.cleanerDetailBtn).performClick();
		CleanerDetailActivity d = follow(dash, CleanerDetailActivity.class);
		// The toast joins the screen's prefix with the cloud's msg.
		waitFor("the refusal", () -> toast("获取净化器信息失败：您没有该净化器的权限"));
		((View) d.findViewById(R.id.curcity).getParent()).performClick();
		// Tapping the city after the detail failed to load starts no picker and only shows a
		// toast.
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(d).getNextStartedActivity());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device offline for the screen's network check.
		shadowOf(cm).setActiveNetworkInfo(null);
		((View) d.findViewById(R.id.cleanerNameTV).getParent()).performClick();
		assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());
		// The reset ensures the next toast comes from the delete tap and not from the rename.
		ShadowToast.reset();
		byText(d.getWindow().getDecorView(), "删除净化器").performClick();
		assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());
		// Offline, no delete confirmation stays open.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void cityIsPickedAndShown() {
		signIn("13800000024", "secret24", T1);
		assertTrue(Services.Location(MyApp.my_self.token, T1, "北京").success);
		// Refreshes MyApp.cleaners so the dashboard passes "北京" to the detail.
		MyApp.cleaners = app.getCleaners().value;
		MyCleanerActivity dash = openDashboard();
		CleanerDetailActivity d = detail(dash);
		assertEquals("北京", text(d, R.id.curcity));
		((View) d.findViewById(R.id.curcity).getParent()).performClick();
		LocationCity lc = follow(d, LocationCity.class);
		ListView provinces = (ListView) lc.findViewById(R.id.province_listview);
		ListView cities = (ListView) lc.findViewById(R.id.city_listView);
		waitFor("the provinces", () -> provinces.getAdapter() != null);
		String[] names = app.getResources().getStringArray(R.array.citys);
		// Indexes are looked up by name, so the test follows the order of R.array.citys.
		int bj = java.util.Arrays.asList(names).indexOf("北京"), zj = java.util.Arrays.asList(names).indexOf("浙江");
		assertEquals(names.length, provinces.getAdapter().getCount());
		// The check mark shows only on the current province.
		assertEquals(View.VISIBLE, provinces.getAdapter().getView(bj, null, provinces).findViewById(R.id.itme_imageview).getVisibility());
		assertEquals(View.INVISIBLE, provinces.getAdapter().getView(zj, null, provinces).findViewById(R.id.itme_imageview).getVisibility());
		// With 北京 selected, the city list holds a single entry.
		assertEquals(1, cities.getAdapter().getCount());
		provinces.performItemClick(null, zj, zj);
		View hz = cities.getAdapter().getView(0, null, cities);
		assertEquals("杭州", ((TextView) hz.findViewById(R.id.item_textview)).getText().toString());
		cities.performItemClick(hz, 0, 0);
		// The city is sent to the cloud before LocationCity finishes.
		waitFor("the city", () -> lc.isFinishing());
		assertEquals("杭州", cloud.device(T1).city);
		// The detail shows the returned city and announces it in a toast.
		shadowOf(d).receiveResult(new Intent(d, LocationCity.class), shadowOf(lc).getResultCode(), shadowOf(lc).getResultIntent());
		assertEquals("杭州", text(d, R.id.curcity));
		assertTrue(toast("当前城市：杭州"));
		// back on the dashboard, the detail opens again with the new city
		d.onBackPressed();
		shadowOf(dash).receiveResult(new Intent(dash, CleanerDetailActivity.class), shadowOf(d).getResultCode(),
				shadowOf(d).getResultIntent());
		dash.findViewById(R.id.cleanerDetailBtn).performClick();
		assertEquals("杭州", shadowOf(dash).getNextStartedActivity().getStringExtra("city"));
	}

	@Test
	public void filterResetReloadsTheDetail() {
		signIn("13800000025", "secret25", T4);
		// 4320 used hours bring T4's first filter to 0%; the reset brings it back to 100%.
		cloud.device(T4).filters.get(0).usedHours = 4320;
		CleanerDetailActivity d = detail(openDashboard());
		assertEquals("1.0.0", text(d, R.id.tv_version_info));
		// With no newer firmware, the latest version and update button are GONE, and T4 shows no
		// second filter row.
		assertEquals(View.GONE, d.findViewById(R.id.tv_lastversion_info).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.bt_update).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.filter2Layout).getVisibility());
		assertEquals("0%，需要更换", text(d, R.id.fn1lTv));
		d.findViewById(R.id.filter1Layout).performClick();
		CleanerFilterActivity f = follow(d, CleanerFilterActivity.class);
		assertEquals("HEPA滤网", text(f, R.id.tittle_view));
		byText(f.getWindow().getDecorView(), "重置滤芯").performClick();
		confirm();
		waitFor("the reset", () -> f.isFinishing());
		assertTrue(toast("重置滤芯成功！"));
		// No result is handed back to the detail here, yet its filter row must reload to 100%.
		waitFor("the reloaded detail", () -> "100%".equals(text(d, R.id.fn1lTv)));
	}

	@Test
	public void firmwareUpdatePollsUntilFinished() {
		signIn("13800000027", "secret27", T1);
		CleanerDetailActivity d = detail(openDashboard());
		View update = d.findViewById(R.id.bt_update);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		confirm();
		// The toast shows the update start answer as code and msg.
		waitFor("the update", () -> toast("1,success"));
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The progress dialog closes when polling sees the update end, and the cloud then reports
		// 1.0.3.
		waitFor("the end of the update", () -> !progress.isShowing());
		assertEquals("1.0.3", cloud.device(T1).version);
		// the polling thread asks once more before it sees the end; its answer belongs to this test
		long last = System.currentTimeMillis() + 6000;
		waitFor("the last poll", () -> System.currentTimeMillis() > last);
	}

	@Test
	public void firmwarePollEndsWithTheScreen() {
		signIn("13800000028", "secret28", T1);
		MyCleanerActivity dash = openDashboard();
		dash.findViewById(R.id.cleanerDetailBtn).performClick();
		ActivityController<CleanerDetailActivity> c = Robolectric.buildActivity(CleanerDetailActivity.class,
				shadowOf(dash).getNextStartedActivity()).setup();
		CleanerDetailActivity d = c.get();
		waitFor("the detail", () -> text(d, R.id.tv_version_info).length() > 0);
		d.findViewById(R.id.bt_update).performClick();
		confirm();
		waitFor("the update", () -> toast("1,success"));
		d.onBackPressed();
		// Destroying the screen before the second poll means the cloud never finishes the update,
		// so the version stays 1.0.2.
		c.pause().stop().destroy();
		// the cloud ends the update at the second poll, 10 s after it began
		long end = System.currentTimeMillis() + 12000;
		waitFor("the time of two polls", () -> System.currentTimeMillis() > end);
		assertEquals("1.0.2", cloud.device(T1).version);
	}

	@Test
	public void cloudRefusals() {
		signIn("13800000023", "secret23", T1);
		CleanerDetailActivity d = detail(openDashboard());
		((View) d.findViewById(R.id.cleanerNameTV).getParent()).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText(" ");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the rename refusal", () -> toast("重命名失败：名称不能为空"));
		assertEquals("净化器1", cloud.device(T1).name);

		cloud.setOnline(T1, false);
		d.findViewById(R.id.bt_update).performClick();
		confirm();
		// The toast shows the HTTP code and the raw body, joined by a comma.
		waitFor("the update refusal", () -> toast("400,{\"status\":0,\"msg\":\"净化器不在线\"}"));
		assertFalse(loading());

		d.findViewById(R.id.filter1Layout).performClick();
		CleanerFilterActivity f = follow(d, CleanerFilterActivity.class);
		// The cleaner is deleted after the filter screen opens, so the reset is refused and the
		// screen stays open.
		Services.CleanerDelete(MyApp.my_self.token, T1);
		byText(f.getWindow().getDecorView(), "重置滤芯").performClick();
		confirm();
		waitFor("the reset refusal", () -> toast("重置失败[您没有该净化器的权限]，请稍后重试！"));
		assertFalse(f.isFinishing());
	}
}
