/*
 * Runs the app's own start path once under Robolectric and prints each screen's visible views to
 * standard output: the splash, both welcome pages once the main looper has advanced two seconds,
 * and the login activity that the last page starts. It asserts nothing; show and print walk a
 * window's view tree to produce a readable dump.
 */
package com.norvivio.cleanser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): the cloud stand-in, then the launcher under Robolectric with the
 * real MyApp, its own flow (splash, welcome pager, a tap on its last page, login), printing what
 * each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends CloudAppBase {

	@Test
	public void start() {
		System.out.println("cloud stand-in at " + MyApp.url_root);
		ActivityController<LoginTransitionActivity> c = Robolectric.buildActivity(LoginTransitionActivity.class).setup();
		LoginTransitionActivity splash = c.get();
		show("splash", splash);
		// Advancing the main looper 2000 ms lets the splash's delayed step run and show the pager.
		ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
		ViewPager pager = (ViewPager) splash.findViewById(R.id.viewPager);
		show("welcome, page 1 of " + pager.getAdapter().getCount(), splash);
		pager.setCurrentItem(1);
		// The second page's view exists only once the pager holds two children, so its click
		// listener is searched for after that.
		waitFor("the last welcome page", () -> pager.getChildCount() == 2);
		show("welcome, page 2", splash);
		// Clicks every page view that has a listener, so it does not matter which child carries
		// it.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).hasOnClickListeners())
				pager.getChildAt(i).performClick();
		// The started intent is replayed into a real MainActivity so the login screen can be
		// printed too.
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity login = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		show("login", login);
	}

	private static void show(String screen, Activity a) {
		System.out.println("== " + screen + " (" + a.getClass().getSimpleName() + ")");
		print(a.getWindow().getDecorView(), "  ");
	}

	private static void print(View v, String indent) {
		// Invisible and gone views are skipped together with their children, so only what a user
		// could see is printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// The hint is printed only when one is set, which shows what empty input fields are
			// for.
			String hint = ((TextView) v).getHint() == null ? "" : " hint \"" + ((TextView) v).getHint() + "\"";
			System.out.println(indent + v.getClass().getSimpleName() + " \"" + t + "\"" + hint);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
		} else {
			// Views without a positive id print just their class name; the others add their
			// resource entry name.
			String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
			System.out.println(indent + v.getClass().getSimpleName() + " " + id);
		}
	}
}
