/*
 * Tests of the screen that lists the users bound to cleaner T1, reached from the dashboard's
 * bind-management button. Users are prepared through Services calls against the cloud: signIn
 * gives the first user T1, join registers further users who add T1 and so apply to it, and
 * agreeAll accepts the pending applications. open signs a chosen user into MyApp and follows the
 * dashboard to DeviceManagerActivity; shows renders a row through the list adapter to read its
 * type and visible buttons, and cloudList reads the cloud's own list after each action to confirm
 * the change reached it.
 */
package com.norvivio.cleanser;

import static com.norvivio.cleanser.CleanerDetailTest.T1;
import static com.norvivio.cleanser.CleanerDetailTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivio.cleanser.models.User;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 9: the users bound to a cleaner, from the dashboard page's manager button. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest extends CloudAppBase {

	/**
	 * The manager screen from the latest open; row, shows and the waits all read its datas list.
	 */
	private DeviceManagerActivity dm;

	/** Registers and logs in another user, who then adds T1 (an application to its main user). */
	private User join(String mobile) {
		register(mobile, "secret99");
		User u = ((Services.UserResult) Services.LoginLogin(mobile, "secret99").value.get(0)).user;
		// The same MAC and number as the main user's T1, so this call applies to that cleaner
		// instead of creating another.
		assertTrue(Services.CleanerCreate(u.token, "AA:BB:CC:00:00:01", T1, "HomeWiFi", "wifi-pass", "我的", "116.4", "39.9").success);
		return u;
	}

	/** The bound users as the cloud tells them to u: mobile -> is_charger + apply_status. */
	private String cloudList(User u) {
		// Builds strings like "13800000041:12", where 1 before the status marks the main user and
		// status 2 an agreed binding, while 1 is pending.
		Services.DeviceManagerResult r = (Services.DeviceManagerResult) Services.DeviceManagerList(u.token, T1, "").value.get(0);
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> m : r.messages)
			sb.append(m.get("user_mobile")).append(':').append(m.get("is_charger")).append(m.get("apply_status")).append(' ');
		return sb.toString().trim();
	}

	/** Opens the manager screen from the dashboard as user u. */
	private void open(User u) {
		MyApp.my_self = u;
		app.putUserToSP("login_user", u);
		MyApp.cleaners = app.getCleaners().value;
		MyCleanerActivity dash = openDashboard();
		dash.findViewById(R.id.bind_management).performClick();
		dm = follow(dash, DeviceManagerActivity.class);
		waitFor("the managers", () -> ((ListView) dm.findViewById(R.id.device_list)).getAdapter() != null);
	}

	private View row(String mobile) {
		ListView lv = (ListView) dm.findViewById(R.id.device_list);
		for (int i = 0; i < dm.datas.size(); i++)
			if (mobile.equals(dm.datas.get(i).get("user_mobile")))
				return lv.getAdapter().getView(i, null, lv);
		throw new AssertionError(mobile + " not listed");
	}

	/** What a row shows: type and the visible buttons (a agree, r refuse, u unbind). */
	private String shows(String mobile) {
		View v = row(mobile);
		// For example "副ar" is a secondary user showing agree and refuse, and "主" is the main user
		// with no buttons.
		return ((TextView) v.findViewById(R.id.device_type)).getText() + (visible(v, R.id.device_agree) ? "a" : "")
				+ (visible(v, R.id.device_refuse) ? "r" : "") + (visible(v, R.id.device_relieve) ? "u" : "");
	}

	private static boolean visible(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Dialog ok() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The action's request only starts once the confirmation dialog's OK is clicked.
		d.findViewById(R.id.MsgDialog_btnOK).performClick();
		return d;
	}

	/** The first user agrees to every application on T1. */
	private void agreeAll(User main) {
		for (Map<String, String> m : ((Services.DeviceManagerResult) Services.DeviceManagerList(main.token, T1, "").value.get(0)).messages)
			if ("1".equals(m.get("apply_status")))
				assertTrue(Services.AgreeManager(main.token, T1, m.get("apply_id"), m.get("user_id"), "").success);
	}

	@Test
	public void mainUserAgreesRefusesAndHandsOver() {
		// b and a were bound under an earlier main user, who made a the main one and left
		User x = signIn("13800000040", "secret40", T1);
		User b = join("13800000042");
		User a = join("13800000041");
		agreeAll(x);
		assertTrue(Services.UpgradeManager(x.token, T1, a.user_id).success);
		assertTrue(Services.RelieveManager(x.token, T1, x.user_id).success);
		// These two join afterwards, so they stay pending and their rows show agree and refuse.
		join("13800000043");
		join("13800000044");
		open(a);
		assertEquals("副u", shows("13800000042"));
		assertEquals("主u", shows("13800000041"));
		assertEquals("副ar", shows("13800000043"));
		assertEquals("副ar", shows("13800000044"));

		row("13800000043").findViewById(R.id.device_agree).performClick();
		ok();
		// Index 2 holds 43's entry, following the cloud's order 42, 41, 43, 44.
		waitFor("the agreement", () -> "2".equals(dm.datas.get(2).get("apply_status")));
		row("13800000044").findViewById(R.id.device_refuse).performClick();
		ok();
		// A refusal removes 44's row, leaving three.
		waitFor("the refusal", () -> dm.datas.size() == 3);
		assertEquals("副u", shows("13800000043"));
		assertEquals("13800000042:02 13800000041:12 13800000043:02", cloudList(a));

		// the main user leaves: it names a secondary one the new main user first
		row("13800000041").findViewById(R.id.device_relieve).performClick();
		Dialog pick = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) pick.findViewById(R.id.MsgDialog_content)).getText().toString().contains("为主账号，解绑净化器需制定一个副账号"));
		ListView choices = (ListView) pick.findViewById(R.id.dialog_msg_list);
		// The two choices are the secondary users 42 and 43; index 1 is 43.
		assertEquals(2, choices.getAdapter().getCount());
		View choice = choices.getAdapter().getView(1, null, choices);
		assertEquals("13800000043", ((TextView) choice.findViewById(R.id.msg_tel)).getText().toString());
		choice.findViewById(R.id.msg_upgrade).performClick();
		// Picking a user closes the choice dialog and opens a confirmation.
		assertTrue(!pick.isShowing());
		ok();
		waitFor("the hand-over", () -> dm.isFinishing());
		// After the hand-over a is gone and 43 is main, as b sees it.
		assertEquals("13800000042:02 13800000043:12", cloudList(b));
	}

	@Test
	public void secondaryUserUnbindsOnlyItselfAndMainUnbindsOthers() {
		User a = signIn("13800000051", "secret51", T1);
		User b = join("13800000052");
		User c = join("13800000053");
		agreeAll(a);
		open(b);
		// As a secondary user, b sees unbind only on its own row.
		assertEquals("主", shows("13800000051"));
		assertEquals("副", shows("13800000053"));
		assertEquals("副u", shows("13800000052"));
		row("13800000052").findViewById(R.id.device_relieve).performClick();
		ok();
		waitFor("the unbinding", () -> dm.datas.size() == 2);
		assertEquals("13800000051:12 13800000053:02", cloudList(a));

		// Reopened as the main user, a sees unbind on other users' rows.
		open(a);
		assertEquals("副u", shows("13800000053"));
		row("13800000053").findViewById(R.id.device_relieve).performClick();
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.MsgDialog_content)).getText().toString().startsWith("确认解绑净化器？"));
		ok();
		waitFor("the unbinding", () -> dm.datas.size() == 1);
		assertEquals("13800000051:12", cloudList(a));
		// c, no longer bound, gets an empty list from the cloud.
		List<?> none = Services.DeviceManagerList(c.token, T1, "").value;
		assertTrue(none.isEmpty());
	}
}
