/*
 * Robolectric tests that drive the messages screen and the fault-report flow against the cloud
 * server held by CloudAppBase, after signing in. Screens are chained by hand: a view is clicked,
 * the Intent the current activity recorded is taken from its shadow, and the next activity is
 * built from that Intent. Cloud calls answer asynchronously, so each test polls its expected
 * outcome with waitFor rather than asserting at once. The submitted fault is then read back
 * through Services.FeedbackList to check what the form sent.
 */
package com.norvivio.cleanser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivio.cleanser.models.Feedback;
import com.norvivio.cleanser.models.Message;
import com.norvivio.cleanser.models.User;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: the messages screen and the fault report, from the dashboard's left menu. */
@RunWith(RobolectricTestRunner.class)
public class MessageFaultTest extends CloudAppBase {

	/** Opens the screen behind the left menu's item with this id on a fresh dashboard. */
	private <T extends Activity> T fromMenu(int item, Class<T> cls) {
		MyCleanerActivity dash = openDashboard();
		dash.findViewById(item).performClick();
		// getNextStartedActivity also removes the recorded Intent, so each menu click can be read
		// only once; the class check fails early if the item opens a different screen.
		Intent next = shadowOf(dash).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// setup runs create, start and resume, so the returned screen's views exist and its
		// start-up work has begun.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	@Test
	public void messagesShowTitleContentAndTime() {
		signIn("13800000011", "secret11", "010000000001");
		// The cloud takes and returns times in whole seconds, so the expected labels convert back
		// with a factor of 1000; 86400 is the number of seconds in a day.
		long now = System.currentTimeMillis() / 1000;
		cloud.addMessage("13800000011", "滤芯提醒", "请更换滤芯", now - 40 * 86400L);
		cloud.addMessage("13800000011", "旧消息", "很久以前", now - 400 * 86400L);
		MessageActivity ma = fromMenu(R.id.LFBtn2, MessageActivity.class);
		ListView lv = (ListView) ma.findViewById(R.id.lvMessages);
		// The adapter is set only once the asynchronous message list has arrived.
		waitFor("the messages", () -> lv.getAdapter() != null);
		// Three rows: the two messages added here plus one the account already has.
		assertEquals(3, lv.getAdapter().getCount());
		// Calendar.MONTH counts from zero, so the expected month label adds one; a message from 5
		// March gives "3月5日". Today's message is formatted with %tR, a 24-hour "HH:MM" time, and
		// its time is taken from the adapter item because the test does not set it.
		Calendar older = Calendar.getInstance();
		older.setTimeInMillis((now - 40 * 86400L) * 1000);
		// the cloud lists the last added first: the 400 days old, the 40 days old, the welcome of today
		String[][] want = { { "旧消息", "很久以前", "去年或更老" },
				{ "滤芯提醒", "请更换滤芯", (older.get(Calendar.MONTH) + 1) + "月" + older.get(Calendar.DAY_OF_MONTH) + "日" },
				{ "欢迎", "欢迎使用净化器，添加您的净化器后即可远程控制。", String.format("%tR", ((Message) lv.getAdapter().getItem(2)).add_time * 1000) } };
		// Each row is rendered with no view to recycle, and its three text views are compared
		// against the matching row of want.
		for (int i = 0; i < 3; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals(want[i][0], ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
			assertEquals(want[i][1], ((TextView) row.findViewById(R.id.txtMessage)).getText().toString());
			assertEquals(want[i][2], ((TextView) row.findViewById(R.id.txtTime)).getText().toString());
		}
		// Clicking the second row shows that message's content as a toast.
		lv.performItemClick(null, 1, 0);
		assertEquals("请更换滤芯", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the simple fault form from the fault screen; returns it with the fault screen. */
	private ReportFaultSimple openForm(ReportFault rf) {
		ListView items = (ListView) rf.findViewById(R.id.lvFaultTypeItems);
		// Picks the entry at position 1 of the fault-type list, which starts the simple form.
		items.performItemClick(null, 1, 1);
		Intent next = shadowOf(rf).getNextStartedActivity();
		return Robolectric.buildActivity(ReportFaultSimple.class, next).setup().get();
	}

	@Test
	public void faultReportIsSubmittedAndClosesBothScreens() throws Exception {
		User me = signIn("13800000012", "secret12", "010000000001");
		ReportFault rf = fromMenu(R.id.LFBtn3, ReportFault.class);
		ReportFaultSimple form = openForm(rf);
		Button submit = (Button) form.findViewById(R.id.cmdReportFaultSimpleSubmit);
		Button type = (Button) form.findViewById(R.id.cbxFaultType);
		type.performClick();
		// The type button opens a popup whose content holds the options as the children of
		// loDropDown; child 1 carries the label asserted below.
		android.view.ViewGroup drop = (android.view.ViewGroup) ReportFaultSimple.popupWindow.getContentView()
				.findViewById(R.id.loDropDown);
		drop.getChildAt(1).performClick();
		assertEquals("更换滤芯", type.getText().toString());
		// Submit stays disabled with a type but no description and becomes enabled once text is
		// typed.
		assertFalse(submit.isEnabled());
		((EditText) form.findViewById(R.id.txtReportFaultSimpleDescription)).setText("滤芯用完了");
		assertTrue(submit.isEnabled());
		submit.performClick();
		// The dialog is shown only after the cloud accepts the report, so the test waits for it
		// and for its exact message.
		waitFor("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "错误已成功提交，请静待我们的回应。"
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
		ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the form to close", form::isFinishing);
		// Robolectric does not route a result between activities that were built separately, so
		// the form's RESULT_OK is handed to the fault screen by hand; on receiving it the fault
		// screen finishes.
		shadowOf(rf).receiveResult(shadowOf(rf).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(rf.isFinishing());
		Services.Result list = Services.FeedbackList(me.token);
		Feedback f = ((Services.FeedbackResult) list.value.get(0)).feedback;
		// FeedbackList returns the newest entry first, so index 0 is the report just sent.
		assertEquals("更换滤芯：滤芯用完了", f.detail); // the picked type leads the description
		assertEquals(1, f.type);
	}

	@Test
	public void refusedReportShowsTheCloudsMessage_andControllerOpensFaultScreen() {
		signIn("13800000013", "secret13");
		// The controller screen is reached directly with the signed-in token as its extra, not
		// through the dashboard.
		Intent byIntent = new Intent(app, ControllerActivity.class).putExtra("token", MyApp.my_self.token);
		ControllerActivity ca = Robolectric.buildActivity(ControllerActivity.class, byIntent).setup().get();
		ca.findViewById(R.id.cmdFault).performClick();
		Intent next = shadowOf(ca).getNextStartedActivity();
		assertEquals(ReportFault.class.getName(), next.getComponent().getClassName());
		ReportFault rf = Robolectric.buildActivity(ReportFault.class, next).setup().get();
		ReportFaultSimple form = openForm(rf);
		((EditText) form.findViewById(R.id.txtReportFaultSimpleDescription)).setText("   ");
		form.findViewById(R.id.cmdReportFaultSimpleSubmit).performClick();
		TextView error = (TextView) form.findViewById(R.id.lbReportFaultSimpleErrorMessage);
		// The refusal text arrives asynchronously and is shown in the form's error label, not in a
		// dialog.
		waitFor("the refusal", () -> error.getText().length() > 0);
		assertEquals("请填写问题描述", error.getText().toString());
		// A refused report leaves the form open and shows no success dialog.
		assertFalse(form.isFinishing());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
