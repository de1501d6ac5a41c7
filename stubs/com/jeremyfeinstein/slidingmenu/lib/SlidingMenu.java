// Small working replacement of the SlidingMenu library's SlidingMenu, with only the members this
// app calls. attachToActivity moves the activity's content view into this frame and installs the
// frame as the content; setMenu/setSecondaryMenu inflate the left/right menus into it, so the
// activity's findViewById finds their views. Menus are shown and hidden by visibility; the look
// setters (shadow, offset, fade, touch mode) only keep their values.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout content;
	private View menu, secondaryMenu;
	private int mode, touchModeAbove = TOUCHMODE_MARGIN;
	private int shadowWidth, behindOffset;
	private int shadowDrawable, secondaryShadowDrawable;
	private float fadeDegree;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Moves the activity's current content views into this frame and installs this frame as the content. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		while (root.getChildCount() > 0) {
			View v = root.getChildAt(0);
			root.removeViewAt(0);
			content.addView(v);
		}
		root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int res) {
		if (menu != null) removeView(menu);
		menu = inflateMenu(res, Gravity.LEFT);
	}

	public void setSecondaryMenu(int res) {
		if (secondaryMenu != null) removeView(secondaryMenu);
		secondaryMenu = inflateMenu(res, Gravity.RIGHT);
	}

	private View inflateMenu(int res, int gravity) {
		View v = LayoutInflater.from(getContext()).inflate(res, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
		if (gravity == Gravity.LEFT) lp.rightMargin = behindOffset; else lp.leftMargin = behindOffset;
		v.setVisibility(View.GONE);
		addView(v, lp);
		return v;
	}

	public void showMenu() {
		show(menu);
	}

	public void showSecondaryMenu() {
		show(secondaryMenu);
	}

	public void showContent() {
		show(null);
	}

	private void show(View which) {
		if (menu != null) menu.setVisibility(menu == which ? View.VISIBLE : View.GONE);
		if (secondaryMenu != null) secondaryMenu.setVisibility(secondaryMenu == which ? View.VISIBLE : View.GONE);
	}

	/** Closes an open menu (either side), or opens the left one. */
	public void toggle() {
		if (isMenuShowing()) showContent(); else showMenu();
	}

	/** True when either menu is showing. */
	public boolean isMenuShowing() {
		return (menu != null && menu.getVisibility() == View.VISIBLE) || isSecondaryMenuShowing();
	}

	public boolean isSecondaryMenuShowing() {
		return secondaryMenu != null && secondaryMenu.getVisibility() == View.VISIBLE;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setShadowWidthRes(int res) {
		shadowWidth = getResources().getDimensionPixelSize(res);
	}

	public void setShadowDrawable(int res) {
		shadowDrawable = res;
	}

	public void setSecondaryShadowDrawable(int res) {
		secondaryShadowDrawable = res;
	}

	public void setBehindOffsetRes(int res) {
		behindOffset = getResources().getDimensionPixelSize(res);
	}

	public void setFadeDegree(float f) {
		fadeDegree = f;
	}
}
