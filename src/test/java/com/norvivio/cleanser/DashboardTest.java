/*
 * Robolectric tests that sign a user in against the local cloud server, open the dashboard
 * activity and drive its pages by clicks, checking both the drawn views and the device state the
 * cloud records. Each test follows the same order: signIn fills MyApp's user and cleaner list,
 * open waits out the update-check toast, page selects one cleaner's page in the ViewPager, and
 * click or waitFor idles the paused main looper while the app's background threads reach the
 * cloud. Cloud device fields are set directly to act as another user's changes, and the 10 s poll
 * is driven by advancing the looper clock.
 */
package com.norvivio.cleanser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvivio.cleanser.easy.EasyConnectActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The dashboard: its pages, the cleaner controls, deleting a cleaner, the poll and the left menu. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends CloudAppBase {
	/**
	 * The last digit of each number names its cleaner (净化器1, 2, 3) and the last two digits end the
	 * MAC that signIn registers for it.
	 */
	static final String A = "010000000001", B = "030000000002", C = "020000000003";

	/** A user with three cleaners; opens the dashboard and waits for its update check's toast. */
	ActivityController<MyCleanerActivity> open(Intent i) {
		// The toast count is taken before setup so the wait only accepts a toast shown by this
		// activity, not one left over from an earlier step.
		int n = ShadowToast.shownToastCount();
		ActivityController<MyCleanerActivity> c = Robolectric.buildActivity(MyCleanerActivity.class, i).setup();
		// The latest toast must be the up-to-date message, so the check's toast cannot later be
		// mistaken for the toast of an action the test triggers.
		waitFor("the update check", () -> ShadowToast.shownToastCount() > n
				&& "当前已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
		return c;
	}

	MyCleanerActivity signInAndOpen() {
		signIn("13800000001", "secret1", A, B, C);
		return open(null).get();
	}

	/** Shows the page of this cleaner and returns its view. */
	static View page(MyCleanerActivity a, String id) {
		// The ViewPager's pages follow the order of the fragments list, so the index of the
		// fragment whose cleaner has this id also selects its page.
		for (int i = 0; i < a.fragments.size(); i++)
			if (a.fragments.get(i).cleaner.id.equals(id)) {
				a.container.setCurrentItem(i);
				// Idling runs the page-change handling, which updates curCleaner and the title
				// before the caller reads the page.
				ShadowLooper.idleMainLooper();
				return a.fragments.get(i).getRootView();
			}
		throw new AssertionError("no page for " + id);
	}

	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static int image(View page, int id) {
		// Compares by the resource id the drawable was created from, so assertions can use
		// R.drawable constants directly.
		return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void click(View v, String toast) {
		// The count is read before the click so that only a toast caused by this click ends the
		// wait.
		int n = ShadowToast.shownToastCount();
		v.performClick();
		waitFor(toast, () -> ShadowToast.shownToastCount() > n);
		// Only the latest toast is compared, so if the action shows several toasts the last one
		// must be the expected text.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pagesShowEachCleanerAndThePollRedraws() {
		signIn("13800000001", "secret1", A, B, C);
		// The cloud is changed before the cleaner list is fetched again, so the dashboard starts
		// with A at aqi 95 and a worn filter, B switched off and C offline.
		cloud.device(A).aqi = 95;
		cloud.device(A).filters.get(0).usedHours = 4200;
		cloud.device(B).open = false;
		cloud.setOnline(C, false);
		MyApp.cleaners = app.getCleaners().value;
		MyCleanerActivity a = open(null).get();

		// Three cleaner pages plus the add page give four pages and four indicator dots.
		assertEquals(4, a.container.getAdapter().getCount());
		assertEquals(4, a.pageCountLL.getChildCount());
		assertEquals(MyCleanerActivity.curCleaner.name, a.tittle_view.getText().toString());
		View pa = page(a, A);
		assertEquals("95", text(pa, R.id.pm25ValTV));
		assertEquals(R.drawable.big_round_yellow, image(pa, R.id.pmValInnerLL));
		assertEquals("无", text(pa, R.id.pm25OutValTV));
		assertEquals("中", text(pa, R.id.pmVOCValTV));
		assertEquals(R.drawable.temperature_orange, image(pa, R.id.pmValOuterLL));
		assertEquals("HEPA滤网剩余寿命3%，请及时更换", text(pa, R.id.mima_text));
		assertEquals("净化器1", a.tittle_view.getText().toString());
		View pb = page(a, B);
		assertEquals(R.drawable.switch_k, image(pb, R.id.pmValInnerLL));
		assertEquals(View.INVISIBLE, pb.findViewById(R.id.levelGroup).getVisibility());
		assertEquals(View.VISIBLE, pb.findViewById(R.id.delCleanerBtn).getVisibility());
		View pc = page(a, C);
		assertEquals(R.drawable.cleaneroffline, image(pc, R.id.pmValInnerLL));
		assertEquals(View.INVISIBLE, pc.findViewById(R.id.cleanerDetailBtn).getVisibility());

		// Index 3 is the add page, which follows the three cleaner pages.
		a.container.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		assertEquals("添加新的净化器", a.tittle_view.getText().toString());
		a.addFragment.getRootView().findViewById(R.id.paper_layout).performClick();
		assertEquals(EasyConnectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// another user of the cleaner changes it on the cloud; the next poll redraws the page
		pa = page(a, A);
		CheckBox mode = (CheckBox) pa.findViewById(R.id.radio_button_level);
		assertTrue(mode.isChecked());
		cloud.device(A).aqi = 20;
		cloud.device(A).automatic = true;
		cloud.device(A).lastOperator = "用户0002";
		// Advancing the clock 10 s fires the delayed poll; its fetch runs off the main thread, so
		// waitFor keeps idling until the page shows the new value.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		View p = pa;
		waitFor("the poll", () -> text(p, R.id.pm25ValTV).equals("20"));
		assertEquals(R.drawable.big_round_green, image(pa, R.id.pmValInnerLL));
		assertEquals(R.drawable.temperature_green, image(pa, R.id.pmValOuterLL));
		assertEquals(View.VISIBLE, pa.findViewById(R.id.lastOPTV).getVisibility());
		assertTrue(text(pa, R.id.lastOPTV).startsWith("用户0002 "));
		// Automatic mode on the cloud unchecks the mode box; a checked box stands for manual mode,
		// as fanLevelAndAutomaticMode also shows.
		assertFalse(mode.isChecked());
		// back to manual on the cloud: the next poll checks the manual box again
		cloud.device(A).automatic = false;
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		waitFor("manual mode", mode::isChecked);
	}

	/** Lets the 10 s poll start; whether its answer is waiting for the main thread within 10 s. */
	static boolean pollAnswered(MyCleanerActivity a) throws InterruptedException {
		// Waits on the real clock, up to 500 × 20 ms = 10 s, for the fetched answer to be queued;
		// the looper is not idled here, so the answer stays unhandled until the caller idles.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		for (int i = 0; i < 500 && !a.handler.hasMessages(MyCleanerActivity.MSG_CHECK_CLEANER_STATE_DONE); i++)
			Thread.sleep(20);
		return a.handler.hasMessages(MyCleanerActivity.MSG_CHECK_CLEANER_STATE_DONE);
	}

	@Test
	public void pollAnswerStaysWithItsPageAndEndsWithTheScreen() throws Exception {
		signIn("13800000001", "secret1", A, B);
		cloud.device(A).aqi = 95;
		cloud.device(B).aqi = 20;
		MyApp.cleaners = app.getCleaners().value;
		// a notification names a cleaner the list does not know: the first page is shown
		ActivityController<MyCleanerActivity> c = open(new Intent().putExtra("cleaner_id", "090000000009"));
		MyCleanerActivity a = c.get();
		assertEquals(a.fragments.get(0).cleaner.id, MyCleanerActivity.curCleaner.id);
		// the user swipes on while the first page's cleaner is fetched
		CleanerFragment second = a.fragments.get(1);
		String id = second.cleaner.id, aqi = "" + second.cleaner.aqi;
		// The first page's answer is left queued while the page changes, so it is handled after
		// the second page became current; the asserts below check it did not overwrite that page's
		// cleaner, text or curCleaner.
		assertTrue(pollAnswered(a));
		a.container.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals(id, second.cleaner.id);
		assertEquals(id, MyCleanerActivity.curCleaner.id);
		assertEquals(aqi, text(second.getRootView(), R.id.pm25ValTV));
		// an answer that comes after the user left starts no further poll
		assertTrue(pollAnswered(a));
		a.onBackPressed();
		c.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		// After destroy no answer arrives within the 10 s, showing the last answer started no
		// further poll.
		assertFalse(pollAnswered(a));
	}

	@Test
	public void addPageGivenACleanerStops() {
		signIn("13800000001", "secret1", A);
		ActivityController<MyCleanerActivity> c = open(null);
		// the add page is given a cleaner after it started; it stops with the screen
		c.get().addFragment.refresh(c.get(), MyCleanerActivity.curCleaner, false);
		c.pause().stop();
	}

	@Test
	public void switchOffAndOn() {
		MyCleanerActivity a = signInAndOpen();
		View p = page(a, A);
		p.findViewById(R.id.pmValInnerLL).performClick();
		// The power click's request runs in the background, so the wait idles until the off image
		// is drawn.
		waitFor("off", () -> image(p, R.id.pmValInnerLL) == R.drawable.switch_k);
		assertFalse(cloud.device(A).open);
		// An off cleaner shows the delete button, as page B does in the first test.
		assertEquals(View.VISIBLE, p.findViewById(R.id.delCleanerBtn).getVisibility());
		p.findViewById(R.id.pmValInnerLL).performClick();
		waitFor("on", () -> p.findViewById(R.id.levelGroup).getVisibility() == View.VISIBLE);
		assertTrue(cloud.device(A).open);
		p.findViewById(R.id.cleanerDetailBtn).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(CleanerDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(A, detail.getStringExtra("cleaner_id"));
	}

	@Test
	public void fanLevelAndAutomaticMode() {
		MyCleanerActivity a = signInAndOpen();
		View p = page(a, A);
		CheckBox mode = (CheckBox) p.findViewById(R.id.radio_button_level);
		click(p.findViewById(R.id.radio_button3), "高速模式开启！");
		// The high-speed button sets level 4 on the cloud; the silent button used below sets level
		// 1.
		assertEquals(4, cloud.device(A).level);
		click(mode, "智能模式开启！");
		assertTrue(cloud.device(A).automatic);
		assertEquals(a.getString(R.string.level_auto), mode.getText().toString());
		click(mode, "手动模式开启！");
		assertFalse(cloud.device(A).automatic);
		// Back in automatic mode, so the next level choice is made while automatic is on.
		click(mode, "智能模式开启！");
		// a level chosen in automatic mode turns the cleaner to manual
		click(p.findViewById(R.id.radio_button6), "静音模式开启！");
		assertFalse(cloud.device(A).automatic);
		assertEquals(1, cloud.device(A).level);
		assertEquals(a.getString(R.string.level_manul), mode.getText().toString());
		assertTrue(mode.isChecked());
	}

	@Test
	public void childLock() {
		MyCleanerActivity a = signInAndOpen();
		View p = page(a, A);
		click(p.findViewById(R.id.radio_button_childlock), "儿童锁已上锁");
		assertEquals(1, cloud.device(A).childlock);
		click(p.findViewById(R.id.radio_button_childlock), "儿童锁已解锁");
		assertEquals(0, cloud.device(A).childlock);
	}

	@Test
	public void controlsShowTheCloudsRefusal() {
		MyCleanerActivity a = signInAndOpen();
		View p = page(a, A);
		// With A offline the cloud refuses every control, and each control's toast carries that
		// refusal.
		cloud.setOnline(A, false);
		click(p.findViewById(R.id.pmValInnerLL), "操作失败：净化器不在线");
		click(p.findViewById(R.id.radio_button4), "操作失败：净化器不在线");
		click(p.findViewById(R.id.radio_button_level), "操作失败：净化器不在线");
		// The child-lock refusal is worded with different punctuation from the other controls.
		click(p.findViewById(R.id.radio_button_childlock), "操作失败:净化器不在线！");
		// The refused clicks leave the cloud's level unchanged at 2.
		assertEquals(2, cloud.device(A).level);
		// Deleting A on the cloud first removes this user's right to it, so the page's own delete
		// is refused and the dashboard stays open.
		assertTrue(Services.CleanerDelete(MyApp.my_self.token, A).success);
		p.findViewById(R.id.delCleanerBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the refusal", () -> ("删除失败：您没有该净化器的权限").equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
	}

	@Test
	public void deleteFromThePage() {
		signIn("13800000001", "secret1", A, B, C);
		cloud.device(B).open = false;
		MyApp.cleaners = app.getCleaners().value;
		MyCleanerActivity a = open(null).get();
		View p = page(a, B);
		p.findViewById(R.id.delCleanerBtn).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除这个净化器吗？", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A successful delete finishes the dashboard and starts a new one; the next started intent
		// is opened as that new dashboard.
		waitFor("the restart", a::isFinishing);
		assertFalse(app.getCleaners().value.containsKey(B));
		MyCleanerActivity again = open(shadowOf(a).getNextStartedActivity()).get();
		// Two remaining cleaners plus the add page.
		assertEquals(3, again.container.getAdapter().getCount());
		for (CleanerFragment f : again.fragments)
			assertFalse(f.cleaner.id.equals(B));
	}

	@Test
	public void leftMenuItemsAndTheRestoredMenu() {
		signIn("13800000001", "secret1", A, B);
		ActivityController<MyCleanerActivity> c = open(null);
		MyCleanerActivity a = c.get();
		a.findViewById(R.id.show_left_button).performClick();
		a.findViewById(R.id.LFBtn2).performClick();
		Intent msgs = shadowOf(a).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), msgs.getComponent().getClassName());
		// Pausing and stopping stand for leaving to the messages screen; after its back press the
		// restarted dashboard shows the left menu again.
		c.pause().stop();
		// back from the messages: the left menu that was open shows again
		ActivityController<MessageActivity> m = Robolectric.buildActivity(MessageActivity.class, msgs).setup();
		m.get().onBackPressed();
		c.restart().resume();
		assertTrue(a.getLeftShowing());

		a.findViewById(R.id.LFBtn3).performClick();
		Intent fault = shadowOf(a).getNextStartedActivity();
		assertEquals(ReportFault.class.getName(), fault.getComponent().getClassName());
		c.pause().stop();
		// the fault report's own menu item back to the dashboard: the dashboard shows its content
		ReportFault r = Robolectric.buildActivity(ReportFault.class, fault).setup().get();
		// The fault report's first menu item finishes it, and the dashboard then resumes with the
		// menu closed.
		r.findViewById(R.id.LFBtn1).performClick();
		assertTrue(r.isFinishing());
		c.restart().resume();
		assertFalse(a.getLeftShowing());

		a.findViewById(R.id.show_left_button).performClick();
		a.findViewById(R.id.LFBtn5).performClick();
		// Settings are started for a result with this request code.
		assertEquals(MyCleanerActivity.REQUEST_CODE_FOR_SETTING, shadowOf(a).getNextStartedActivityForResult().requestCode);
	}
}
