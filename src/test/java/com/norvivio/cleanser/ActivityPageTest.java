/*
 * Signs in against the test cloud, opens the dashboard and follows its activity button to the web
 * page. It checks the address built from the token, the cloud root and the cleaner number, and
 * which links stay inside the WebView. It then drives the page's share bridge twice and checks
 * that the cloud records each share. A second dashboard is expected to hide the button. A separate
 * test checks PersonActivity's action bar and title.
 */
package com.norvivio.cleanser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.norvivio.cleanser.models.Message;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Issue 11: the activity page from a cleaner page, and PersonActivity opened by intent. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPageTest extends CloudAppBase {

	/**
	 * Page 0 of the dashboard is the cleaner page of the signed-in cleaner.
	 */
	private Button activityButton(MyCleanerActivity dash) {
		View page = dash.fragments.get(0).getRootView();
		return (Button) page.findViewById(R.id.bt_web);
	}

	/**
	 * Counts the share reports among the cloud's first page (index 0) of the user's messages.
	 */
	private int shareMessages() {
		Services.Result r = Services.MessageList(MyApp.my_self.token, 0);
		int n = 0;
		for (Object m : ((Services.MessageListResult) r.value.get(0)).messages)
			if ("分享领滤芯".equals(((Message) m).title))
				n++;
		return n;
	}

	/** What the page's share button calls, on the WebView's bridge thread. */
	private void shareFromPage(WebViewActivity web) throws Exception {
		// The bridge method is called on a non-main thread, as page script calls are. join waits
		// for it, and idle then runs the work it posted to the main looper, such as showing the
		// dialog.
		Thread t = new Thread(() -> web.webWeixinShare(cloud.url() + "activity/page", "分享领滤芯", "分享就能领新滤芯！",
				cloud.url() + "share/img?user_id=1", "3"));
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void activityPageSharesToWechatAndCloses() throws Exception {
		signIn("13800000031", "secret31", "010000000001");
		MyCleanerActivity dash = openDashboard();
		waitFor("the activity button", () -> activityButton(dash).getVisibility() == View.VISIBLE);
		assertEquals("分享领滤芯", activityButton(dash).getText().toString());
		activityButton(dash).performClick();
		Intent next = shadowOf(dash).getNextStartedActivity();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
		WebView view = (WebView) web.findViewById(R.id.web);
		ShadowWebView page = shadowOf(view);
		String url = page.getLastLoadedUrl();
		// url_root ends with "/", so dropping the last character gives get_url as the cloud root
		// without it.
		assertEquals(cloud.url() + "activity/page?bearer_token=" + MyApp.my_self.token + "&get_url="
				+ cloud.url().substring(0, cloud.url().length() - 1) + "&cleaner_id=010000000001", url);
		try (InputStream in = new URL(url).openStream()) { // the cloud serves the page at this address
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("js2Android.webWeixinShare("));
		}
		// a link to the page's own site loads here; one to another site opens outside, away from the bridge
		WebViewClient client = page.getWebViewClient();
		client.shouldOverrideUrlLoading(view, cloud.url() + "activity/page#rules");
		assertEquals(cloud.url() + "activity/page#rules", page.getLastLoadedUrl());
		// A link to another site leaves the WebView's last URL unchanged and starts an outside
		// activity with that address instead.
		client.shouldOverrideUrlLoading(view, "http://example.com/");
		assertEquals(cloud.url() + "activity/page#rules", page.getLastLoadedUrl());
		assertEquals("http://example.com/", shadowOf(web).getNextStartedActivity().getDataString());

		shareFromPage(web);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.view_friend).performClick();
		// After a friend share, the activity reports back by loading javascript:share_success()
		// into the same WebView.
		waitFor("the page told", () -> "javascript:share_success()"
				.equals(shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl()));
		assertEquals(1, shareMessages());
		shareFromPage(web);
		// Each share builds a new dialog rather than reusing the first one.
		assertTrue(ShadowDialog.getLatestDialog() != d);
		ShadowDialog.getLatestDialog().findViewById(R.id.view_moment).performClick();
		// The report is sent in the background, so the test waits until the count reaches 2.
		waitFor("the second report", () -> shareMessages() == 2);
		web.fxFinish();
		assertTrue(web.isFinishing());

		// the filter is given: the cloud names no activity now, and a cleaner page shows no button
		MyCleanerActivity again = Robolectric.buildActivity(MyCleanerActivity.class).setup().get();
		// No view change marks the end of the new dashboard's lookup, so the test waits a fixed
		// 1.5 s before checking the button.
		long end = System.currentTimeMillis() + 1500;
		waitFor("the activity info", () -> System.currentTimeMillis() > end);
		// INVISIBLE rather than GONE, so the button still takes up its place in the layout.
		assertEquals(View.INVISIBLE, activityButton(again).getVisibility());
	}

	@Test
	public void personActivityShowsItsLayout() {
		PersonActivity p = Robolectric.buildActivity(PersonActivity.class, new Intent(app, PersonActivity.class)).setup().get();
		assertNotNull(p.getSupportActionBar());
		ViewGroup content = (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
		// The first child of the layout's root is the title text.
		assertEquals("个人信息", ((TextView) content.getChildAt(0)).getText().toString());
	}
}
