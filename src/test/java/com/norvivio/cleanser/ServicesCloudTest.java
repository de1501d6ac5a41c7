/*
 * Calls Services directly, without any screen, against a CloudServer that each test starts on a
 * free port, with MyApp.url_root pointed at it. setUp registers one account through the code flow
 * and logs in, keeping the token for the test. Each call returns a Services.Result whose success
 * flag, status (1 on success, 0 on refusal in these tests), msg and value list are checked; value
 * items are cast to typed results. The last test replaces the cloud with a JDK HttpServer that
 * answers every path with one fixed body.
 */
package com.norvivio.cleanser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cloud.CloudServer;
import com.norvivio.cleanser.models.User;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs, through Services against the cloud stand-in, the calls that no screen makes; and a success
 * answer without a value, which the stand-in does not send.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesCloudTest {
	/**
	 * Every test starts a fresh server, so the same number can be registered again each time.
	 */
	private static final String MOBILE = "13800001111";
	private static final String PASSWORD = "secret12";

	private CloudServer cloud;
	private String token;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port; url() then reports the address actually
		// bound.
		cloud = CloudServer.start(0);
		MyApp.url_root = cloud.url();
		MyApp.hasNetwork = true;
		// The account is created in order: request a code, check it with the code the server
		// produced, then register.
		assertTrue(Services.LoginGetVerifyCode(MOBILE).success);
		assertTrue(Services.LoginCheckVerifyCode(MOBILE, cloud.lastCode(MOBILE)).success);
		assertTrue(Services.LoginRegister(MOBILE, PASSWORD, "小明", "1.1.3").success);
		token = login().token;
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	private User login() {
		Services.Result r = Services.LoginLogin(MOBILE, PASSWORD);
		assertTrue(r.success);
		// A successful login carries the user as the first value item.
		return ((Services.UserResult) r.value.get(0)).user;
	}

	@Test
	public void feedbackListGivesWhatWasSent() {
		assertTrue(Services.FeedbackList(token).success);
		// A new account has no feedback, and its list is still a success.
		assertEquals(0, Services.FeedbackList(token).value.size());

		assertTrue(Services.FeedbackCreate(token, 2, "净化器噪音大").success);
		assertTrue(Services.FeedbackCreate(token, 3, "滤芯指示不准").success);

		Services.Result r = Services.FeedbackList(token);
		assertTrue(r.success);
		assertEquals(1, r.status);
		assertEquals(2, r.value.size());
		// The list is newest first, so index 0 holds the type 3 entry sent last.
		Services.FeedbackResult newest = (Services.FeedbackResult) r.value.get(0);
		assertEquals(3, newest.feedback.type);
		// Freshly created feedback has status 0.
		assertEquals(0, newest.feedback.status);
		assertEquals("滤芯指示不准", newest.feedback.detail);
		assertNotNull(newest.feedback.addedTime);
		assertEquals("净化器噪音大", ((Services.FeedbackResult) r.value.get(1)).feedback.detail);
	}

	@Test
	public void profileUpdatesAreKept() {
		assertTrue(Services.ProfileUpdateName(token, "张三").success);
		assertTrue(Services.ProfileUpdateMobile(token, "13912345678").success);
		assertTrue(Services.ProfileUpdateCity(token, 11, "北京市", 1101, "朝阳区").success);
		Services.Result r = Services.ProfileUpdateAddress(token, "建国路1号");
		assertTrue(r.success);
		assertEquals(1, r.status);

		// Logging in again reads back the stored profile; the nickname from registration is left
		// untouched by these updates.
		User u = login();
		assertEquals("张三", u.name);
		assertEquals("13912345678", u.mobile);
		assertEquals(11, u.provinceId);
		assertEquals("北京市", u.provinceName);
		assertEquals(1101, u.cityId);
		assertEquals("朝阳区", u.cityName);
		assertEquals("建国路1号", u.address);
		assertEquals("小明", u.nickname);
	}

	@Test
	public void badMobileIsRefused() {
		Services.Result r = Services.ProfileUpdateMobile(token, "123");
		assertFalse(r.success);
		assertEquals(0, r.status);
		assertEquals("手机号格式错误", r.msg);
		// The refused number leaves the stored mobile unchanged.
		assertEquals(MOBILE, login().mobile);
	}

	@Test
	public void logoutEndsTheToken() {
		Services.Result r = Services.ProfileLogout(token);
		assertTrue(r.success);
		assertEquals(1, r.status);

		// After logout, the old token is refused with status 0 and a login-expired message.
		Services.Result after = Services.FeedbackList(token);
		assertFalse(after.success);
		assertEquals(0, after.status);
		assertEquals("登录已失效，请重新登录", after.msg);
		assertFalse(Services.ProfileUpdateName(token, "李四").success);
		// The refused name update leaves the name empty.
		assertEquals("", login().name);
	}

	@Test
	public void successWithoutValueIsASuccess() throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The "/" context matches every path and answers with status 1 and a message but no value
		// field.
		s.createContext("/", ex -> {
			byte[] b = "{\"status\":1,\"msg\":\"设置成功\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		// Services builds its URLs from url_root, so this sends the call to the local server.
		MyApp.url_root = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
		Services.Result r = Services.ControlSilence(token, "010000000001", true);
		// Stops at once; the call has already completed.
		s.stop(0);
		assertNotNull(r);
		assertTrue(r.success);
		assertEquals("设置成功", r.msg);
	}
}
