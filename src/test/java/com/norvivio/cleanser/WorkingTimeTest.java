package com.norvivio.cleanser;

import static com.norvivio.cleanser.CleanerDetailTest.confirm;
import static com.norvivio.cleanser.CleanerDetailTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvivio.cleanser.models.CleanerTimeSet;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: the working-time schedule from the dashboard's time button, kept by the cloud. */
@RunWith(RobolectricTestRunner.class)
public class WorkingTimeTest extends CloudAppBase {

	private SetWorkingTimeActivity list;

	private View row(int i) {
		return ((LinearLayout) list.findViewById(R.id.timeSetLL)).getChildAt(i);
	}

	private String rowText(int i) {
		return ((TextView) row(i).findViewById(R.id.WTTStartTimeTV)).getText() + " "
				+ ((TextView) row(i).findViewById(R.id.WTTEndTimeTV)).getText();
	}

	/** Turns the wheels as a user drags them. */
	private static void wheels(Activity edit, int hour, int min) {
		((WheelView) edit.findViewById(R.id.hour)).setCurrentItem(hour, true);
		((WheelView) edit.findViewById(R.id.mins)).setCurrentItem(min, true);
	}

	/** Presses an edit screen's button and hands its result back to the list. */
	private void leave(Activity edit, String button) {
		byText(edit.getWindow().getDecorView(), button).performClick();
		shadowOf(list).receiveResult(new Intent(list, EditWorkingTimeActivity.class), shadowOf(edit).getResultCode(), null);
	}

	/** Opens row i's edit screen. */
	private ActivityController<EditWorkingTimeActivity> edit(int i) {
		row(i).findViewById(R.id.WTTTimeLL).performClick();
		return Robolectric.buildActivity(EditWorkingTimeActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	/** The ticked weekday boxes, 1 for Monday to 7 for Sunday. */
	private static String days(Activity edit) {
		int[] ids = {R.id.ETWeekday1CB, R.id.ETWeekday2CB, R.id.ETWeekday3CB, R.id.ETWeekday4CB, R.id.ETWeekday5CB,
				R.id.ETWeekday6CB, R.id.ETWeekday7CB};
		String s = "";
		for (int i = 0; i < 7; i++)
			s += ((CheckBox) edit.findViewById(ids[i])).isChecked() ? i + 1 : "";
		return s;
	}

	@Test
	public void weekdaysAndUnsavedEditsAreKept() {
		signIn("13800000032", "secret32", CleanerDetailTest.T1);
		CleanerTimeSet some = new CleanerTimeSet(), none = new CleanerTimeSet();
		some.day = "1,3,5";
		MyApp.cleaners.get(CleanerDetailTest.T1).timeSet = new ArrayList<CleanerTimeSet>(List.of(some, none));
		MyCleanerActivity dash = openDashboard();
		dash.findViewById(R.id.radio_button_workingtime).performClick();
		list = follow(dash, SetWorkingTimeActivity.class);

		// done keeps the entry's days, and a box the user unticks is left out
		Activity edit = edit(0).get();
		assertEquals("135", days(edit));
		leave(edit, "完成");
		assertEquals("1,3,5", MyCleanerActivity.curCleaner.timeSet.get(0).day);
		ActivityController<EditWorkingTimeActivity> c = edit(0);
		c.get().findViewById(R.id.ETWeekday5CB).performClick();
		wheels(c.get(), 6, 30);
		// the phone is turned: the screen keeps what was changed
		c.recreate();
		assertEquals("06:30", text(c.get(), R.id.ETStartTimeTV));
		assertEquals("13", days(c.get()));
		leave(c.get(), "完成");
		assertEquals("1,3", MyCleanerActivity.curCleaner.timeSet.get(0).day);
		assertEquals("06:30", MyCleanerActivity.curCleaner.timeSet.get(0).start_time);

		// an entry with no days, opened and cancelled, opens again as it was
		leave(edit(1).get(), "取消");
		assertEquals("", days(edit(1).get()));

		// the list opened without a current cleaner, as after a process restart, is empty
		MyCleanerActivity.curCleaner = null;
		list = Robolectric.buildActivity(SetWorkingTimeActivity.class).setup().get();
		assertEquals(0, ((LinearLayout) list.findViewById(R.id.timeSetLL)).getChildCount());
	}

	@Test
	public void scheduleIsEditedAndSentOnReturn() {
		signIn("13800000031", "secret31", CleanerDetailTest.T1);
		MyCleanerActivity dash = openDashboard();
		dash.findViewById(R.id.radio_button_workingtime).performClick();
		list = follow(dash, SetWorkingTimeActivity.class);
		assertEquals(0, ((LinearLayout) list.findViewById(R.id.timeSetLL)).getChildCount());

		// add one: the start on the wheels, then the end
		byText(list.getWindow().getDecorView(), "添加定时").performClick();
		Activity edit = follow(list, EditWorkingTimeActivity.class);
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.main_tab).getVisibility());
		wheels(edit, 8, 30);
		assertEquals("08:30", text(edit, R.id.ETStartTimeTV));
		edit.findViewById(R.id.ETEndTimeBtn).performClick();
		assertEquals(23, ((WheelView) edit.findViewById(R.id.hour)).getCurrentItem());
		wheels(edit, 22, 0);
		assertEquals("22:00", text(edit, R.id.ETEndTimeTV));
		assertEquals("08:30", text(edit, R.id.ETStartTimeTV));
		leave(edit, "完成");
		assertEquals("开08:30 关22:00", rowText(0));

		// a second one as it comes; a third is refused
		byText(list.getWindow().getDecorView(), "添加定时").performClick();
		leave(follow(list, EditWorkingTimeActivity.class), "完成");
		assertEquals("开00:00 关23:59", rowText(1));
		byText(list.getWindow().getDecorView(), "添加定时").performClick();
		assertEquals("最多设置两个定时时间！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());

		// edit the first one's end; a cancelled edit changes nothing
		row(0).findViewById(R.id.WTTTimeLL).performClick();
		edit = follow(list, EditWorkingTimeActivity.class);
		assertEquals("08:30", text(edit, R.id.ETStartTimeTV));
		edit.findViewById(R.id.ETEndTimeBtn).performClick();
		wheels(edit, 21, 15);
		edit.findViewById(R.id.ETStartTimeBtn).performClick();
		assertEquals(8, ((WheelView) edit.findViewById(R.id.hour)).getCurrentItem());
		leave(edit, "完成");
		assertEquals("开08:30 关21:15", rowText(0));
		row(1).findViewById(R.id.WTTTimeLL).performClick();
		edit = follow(list, EditWorkingTimeActivity.class);
		wheels(edit, 5, 5);
		leave(edit, "取消");
		assertEquals("开00:00 关23:59", rowText(1));

		// delete the second one, switch the first off
		row(1).findViewById(R.id.WTTTimeLL).performClick();
		edit = follow(list, EditWorkingTimeActivity.class);
		byText(edit.getWindow().getDecorView(), "删除").performClick();
		confirm();
		shadowOf(list).receiveResult(new Intent(list, EditWorkingTimeActivity.class), shadowOf(edit).getResultCode(), null);
		assertEquals(1, ((LinearLayout) list.findViewById(R.id.timeSetLL)).getChildCount());
		row(0).findViewById(R.id.WTTIsOpenBtn).performClick();

		// back on the dashboard the schedule goes to the cloud
		byText(list.getWindow().getDecorView(), "返回").performClick();
		shadowOf(dash).receiveResult(new Intent(dash, SetWorkingTimeActivity.class), shadowOf(list).getResultCode(), null);
		waitFor("the schedule on the cloud", () -> app.getCleaners().value.get(CleanerDetailTest.T1).timeSet.size() == 1);
		List<CleanerTimeSet> kept = app.getCleaners().value.get(CleanerDetailTest.T1).timeSet;
		assertEquals("08:30", kept.get(0).start_time);
		assertEquals("21:15", kept.get(0).end_time);
		assertEquals(0, kept.get(0).open);
		assertEquals("1,2,3,4,5,6,7", kept.get(0).day);
	}
}
