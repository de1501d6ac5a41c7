/*
 * Shows one air cleaner's state, or an add-device card when no Cleaner is set. setCleaner or
 * refresh supply the Cleaner. onCreateView inflates a layout once and keeps it in rootView, and
 * refresh later rewrites the same views from a newer Cleaner. The cleaner is drawn as offline when
 * status is 0, switched off when is_open is 0, and running otherwise, where the PM and VOC rings
 * and the level, working-time and child-lock controls are filled in. onStart registers with an
 * ActivityManager and asks for activity info, and its onSuccess callback decides whether the web
 * button appears.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvivio.cleanser.activities.ActivityManager;
import com.norvivio.cleanser.activities.IActivitiesCallBack;
import com.norvivio.cleanser.easy.EasyConnectActivity;
import com.norvivio.cleanser.models.Cleaner;
import com.norvivio.cleanser.utils.StringUtils;

public class CleanerFragment extends Fragment implements IActivitiesCallBack {
	/**
	 * Extra keys for WebViewActivity: the cleaner id and the URL it should open.
	 */
	public static final String EXTRA_CLEANER_ID = "cleanerId";
	public static final String EXTRA_WEB_URL = "web_url";
	View rootView;
	public Cleaner cleaner;
	FrameLayout inner_ring;
	TextView pm_value;
	TextView pm_out;
	ImageView inner_layout;
	FrameLayout voc_layout;
	ImageView voc_ring;
	Button button;
	TextView lastOPTV;
	private Button webButton;
	private ActivityManager activityManager;

	/**
	 * cleaner.level is used as the index, so level 0 selects radio_button5 and level 2 selects
	 * radio_button1, and a level must lie in 0 to 5.
	 */
	static int []levelRadioBtns = { R.id.radio_button5, R.id.radio_button6, R.id.radio_button1, R.id.radio_button2,
		R.id.radio_button3, R.id.radio_button4};

	public View getRootView() {
		return rootView;
	}

	public static void clearLevelSelected(View v)
	{

		for(int idx = 0; idx < levelRadioBtns.length; idx++)
		{
			RadioButton rb = (RadioButton) v.findViewById(levelRadioBtns[idx]);
			// Buttons not found in the given view are skipped, so a layout lacking some of them is
			// still handled.
			if(rb != null)
			{
				rb.setChecked(false);
			}
		}
	}

	/**
	 * Offline display: hides the level group, tab, prompt, tip, VOC ring, title and detail button,
	 * shows the delete button, stops both ring animations and puts the offline image in the PM
	 * ring. It uses voc_layout, inner_ring, inner_layout and pm_value, so those fields must
	 * already point into the device layout.
	 */
	private void offLineCheck() {
		View v = rootView.findViewById(R.id.levelGroup);
		v.setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.main_tab).setVisibility(View.INVISIBLE);
		v = rootView.findViewById(R.id.promptInfo);
		if (v != null) {
			v.setVisibility(View.INVISIBLE);
		}
		rootView.findViewById(R.id.mima_text)
				.setVisibility(View.INVISIBLE);
		voc_layout.setVisibility(View.INVISIBLE);

		rootView.findViewById(R.id.pmInnerTitle).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.cleanerDetailBtn).setVisibility(
				View.INVISIBLE);
		rootView.findViewById(R.id.delCleanerBtn).setVisibility(View.VISIBLE);

		inner_ring.clearAnimation();
		voc_layout.clearAnimation();

		inner_layout.setImageResource(R.drawable.cleaneroffline);
		pm_value.setText("");
	}

	protected static final int MSG_LEVEL_SWITCH = 0x68;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("testFragment", "onCreateView");
		// The view is inflated once and reused. It is detached from its old parent first because a
		// view can have only one parent when the fragment is attached again. A later change of
		// cleaner does not pick a new layout here, so only refresh updates the contents.
		if (this.rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}
		// Without a cleaner the add-device card is shown. Tapping it opens EasyConnectActivity
		// without keeping it in history and closes the hosting activity.
		if (cleaner == null) {
			this.rootView = inflater.inflate(R.layout.add_equipment, container,
					false);
			RelativeLayout paper_layout = (RelativeLayout) this.rootView
					.findViewById(R.id.paper_layout);

			paper_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							EasyConnectActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					getActivity().startActivity(intent);
					getActivity().finish();
				}
			});

			return this.rootView;
		}

		this.rootView = inflater.inflate(R.layout.purification_munual,
				container, false);
		this.pm_out = (TextView) this.rootView.findViewById(R.id.pm25OutValTV);
		this.pm_value = (TextView) this.rootView.findViewById(R.id.pm25ValTV);
		this.inner_layout = (ImageView) this.rootView
				.findViewById(R.id.pmValInnerLL);
		this.inner_ring = (FrameLayout) this.rootView
				.findViewById(R.id.inner_ring);
		this.voc_layout = (FrameLayout) this.rootView
				.findViewById(R.id.pmOuterLayout);
		this.voc_ring = (ImageView) this.rootView
				.findViewById(R.id.pmValOuterLL);
		lastOPTV = (TextView) this.rootView.findViewById(R.id.lastOPTV);
		button = (Button) this.rootView.findViewById(R.id.bind_management);
		webButton = (Button) this.rootView.findViewById(R.id.bt_web);
		// Stays hidden until refreshActivityButton finds both an activity name and a URL.
		webButton.setVisibility(View.INVISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(),
						DeviceManagerActivity.class);
				intent.putExtra("cleaner_id", cleaner.id);
				getActivity().startActivity(intent);
			}
		});
		// Loaded for every cleaner but applied to the rings only in the running state.
		LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(
				getActivity(), R.anim.circle_scale);
		if (cleaner.status == 0) {
			offLineCheck();
		} else {
			// Switched off: the same controls as offline are hidden, but the PM ring shows the
			// switch_k image instead of the offline one.
			if (cleaner.is_open == 0) {
				this.rootView.findViewById(R.id.levelGroup).setVisibility(
						View.INVISIBLE);
				this.rootView.findViewById(R.id.main_tab).setVisibility(
						View.INVISIBLE);

				View v = this.rootView.findViewById(R.id.promptInfo);
				if (v != null) {
					v.setVisibility(View.INVISIBLE);
				}

				this.rootView.findViewById(R.id.mima_text).setVisibility(
						View.INVISIBLE);
				voc_layout.setVisibility(View.INVISIBLE);

				this.rootView.findViewById(R.id.pmInnerTitle).setVisibility(
						View.INVISIBLE);
				this.rootView.findViewById(R.id.cleanerDetailBtn)
						.setVisibility(View.INVISIBLE);
				this.rootView.findViewById(R.id.delCleanerBtn).setVisibility(
						View.VISIBLE);

				inner_ring.clearAnimation();
				voc_layout.clearAnimation();

				inner_layout.setImageResource(R.drawable.switch_k);
				pm_value.setText("");
			} else {
				this.rootView.findViewById(R.id.levelGroup).setVisibility(
						View.VISIBLE);
				this.rootView.findViewById(R.id.main_tab).setVisibility(
						View.VISIBLE);
				View v = rootView.findViewById(R.id.promptInfo);
				this.rootView.findViewById(R.id.delCleanerBtn).setVisibility(
						View.GONE);

				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
				// With a null or empty tip, mima_text keeps the visibility set in the layout.
				if (cleaner.tip != null && cleaner.tip.length() > 0) {
					TextView mmView = (TextView) this.rootView
							.findViewById(R.id.mima_text);
					mmView.setVisibility(View.VISIBLE);
					mmView.setText(cleaner.tip);
				}

				voc_layout.setVisibility(View.VISIBLE);
				voc_ring.setImageResource(getVOCColorRes(cleaner.voc));
				this.rootView.findViewById(R.id.pmInnerTitle).setVisibility(
						View.VISIBLE);
				this.rootView.findViewById(R.id.cleanerDetailBtn)
						.setVisibility(View.VISIBLE);
				if (cleaner.last_operator != null
						&& cleaner.last_operator.length() > 0) {
					lastOPTV.setVisibility(View.VISIBLE);
					lastOPTV.setText(cleaner.last_operator
							+ " "
							+ getResources()
									.getString(R.string.lastest_operater));
				} else {
					lastOPTV.setVisibility(View.INVISIBLE);
					lastOPTV.setText("");
				}
				TextView pmVOCValTV = (TextView) this.rootView
						.findViewById(R.id.pmVOCValTV);

				pmVOCValTV.setText(cleaner.vocToString());
				pm_out.setText("" + cleaner.getPMOuterVal());

				// The inner ring colour follows aqi, e.g. 60 gives blue and 120 gives yellow.
				pm_value.setText("" + cleaner.aqi);
				inner_layout.setImageResource(getPMInnerColorRes(cleaner.aqi));

				inner_ring.setLayoutAnimation(lac);
				voc_layout.setLayoutAnimation(lac);

				CheckBox radio_button_level = (CheckBox) this.rootView
						.findViewById(R.id.radio_button_level);

				// Unchecks all six level buttons before the one for cleaner.level is checked.
				clearLevelSelected(this.rootView);
				// automatic 1 means the level checkbox reads auto and is unchecked, and the
				// working-time box is clickable and checked. Any other value means manual: the
				// checkbox is checked and working time is made unclickable and unchecked.
				if (cleaner.automatic == 1) {

					radio_button_level.setText(R.string.level_auto);
					radio_button_level.setChecked(false);
					RadioButton rb = (RadioButton) this.rootView
							.findViewById(levelRadioBtns[cleaner.level]);
					rb.setChecked(true);
					
					CheckBox setTimeView = (CheckBox) this.rootView
							.findViewById(R.id.radio_button_workingtime);
					if(setTimeView != null)
					{
						setTimeView.setClickable(true);
						setTimeView.setChecked(true);
					}
					
				} else {
					radio_button_level.setText(R.string.level_manul);
					radio_button_level.setChecked(true);
					RadioButton rb = (RadioButton) this.rootView
							.findViewById(levelRadioBtns[cleaner.level]);
					rb.setChecked(true);
					CheckBox setTimeView = (CheckBox) this.rootView
							.findViewById(R.id.radio_button_workingtime);
					if(setTimeView != null)
					{
						setTimeView.setClickable(false);
						setTimeView.setChecked(false);
					}
				}
				
				CheckBox radio_button_childlock = (CheckBox) this.rootView
						.findViewById(R.id.radio_button_childlock);
				if(radio_button_childlock != null)
				{
					// Only childlock 1 checks the box, and every other value clears it.
					if (cleaner.childlock == 1) {
						radio_button_childlock.setChecked(true);
					} else {
						radio_button_childlock.setChecked(false);
					}
				}
			}
		}
		return this.rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The add-device card has no cleaner, so nothing is registered for it.
		if (cleaner != null) {
			// One ActivityManager is kept for the fragment and registered again on each start, and
			// onStop unregisters it.
			if(activityManager == null){
				activityManager = new ActivityManager();
			}
			activityManager.registerMessageListener(this);
			// Results come back through onSuccess, which may show the web button.
			activityManager.getActivityInfo(cleaner.id);
		}
		Log.d("testFragment", "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Undoes the registration made in onStart. A fragment started without a cleaner and given
		// one since has registered nothing.
		if(activityManager != null){

		activityManager.unRegisterMessageListener(this);
		}
	}

	/**
	 * The web button appears only when both the activity name and the URL are non-blank. Otherwise
	 * it stays invisible, as set in onCreateView. The add-device layout has no web button.
	 */
	private void refreshActivityButton() {
		if (cleaner != null && webButton != null && StringUtils.isNotBlank(activityManager.activityName)
				&& StringUtils.isNotBlank(activityManager.activityUrl)
				) {
			webButton.setVisibility(View.VISIBLE);
			webButton.setText(activityManager.activityName);
			// The listener reads activityManager.activityUrl when tapped, so it opens whatever URL
			// the manager holds at that moment. Each call replaces the previous listener.
			webButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity()
							.getApplicationContext(), WebViewActivity.class);
					intent.putExtra(EXTRA_CLEANER_ID, cleaner.id);
					intent.putExtra(EXTRA_WEB_URL, activityManager.activityUrl);
					startActivity(intent);
				}
			});

		}
	}

	public Cleaner getCleaner() {
		return cleaner;
	}

	public void setCleaner(Cleaner cleaner) {
		this.cleaner = cleaner;
	}

	/**
	 * Each bound is inclusive: up to 40 is green, 41 to 80 blue, 81 to 150 yellow and above 150
	 * red. So 40 is green and 41 is blue, and negative values are green.
	 */
	private static int getPMInnerColorRes(int v) {
		int ret;
		if (v <= 40)
			ret = R.drawable.big_round_green;
		else if (v <= 80)
			ret = R.drawable.big_round_blue;
		else if (v <= 150)
			ret = R.drawable.big_round_yellow;
		else

			ret = R.drawable.big_round_red;
		return ret;
	}

	/**
	 * Values 0 to 3 map to green, yellow, orange and red. Any other value gives gray.
	 */
	private static int getVOCColorRes(int v) {
		int ret;
		if (v == 0)
			ret = R.drawable.temperature_green;
		else if (v == 1)
			ret = R.drawable.temperature_yellow;
		else if (v == 2)
			ret = R.drawable.temperature_orange;
		else if (v == 3)
			ret = R.drawable.temperature_red;
		else
			ret = R.drawable.temperature_gray;
		return ret;
	}

	/**
	 * Redraws the device layout from a newer Cleaner. isPeriod marks a timed refresh, which leaves
	 * the ring animations as they are instead of clearing or restarting them.
	 */
	public void refresh(Activity activity, Cleaner cleaner, boolean isPeriod) {
		// Stored before the checks below, so a fragment whose view is not built yet uses this
		// cleaner when onCreateView runs.
		this.cleaner = cleaner;

		if (activity == null || rootView == null)
			return;
		// The views are looked up again because the fields may be unset. The add-device layout has
		// no pm25OutValTV, so for it the method stops here.
		pm_out = (TextView) rootView.findViewById(R.id.pm25OutValTV);
		if (pm_out == null)
			return;
		pm_value = (TextView) rootView.findViewById(R.id.pm25ValTV);
		inner_layout = (ImageView) rootView.findViewById(R.id.pmValInnerLL);
		voc_layout = (FrameLayout) rootView.findViewById(R.id.pmOuterLayout);
		voc_ring = (ImageView) rootView.findViewById(R.id.pmValOuterLL);

		inner_ring = (FrameLayout) rootView.findViewById(R.id.inner_ring);
		lastOPTV = (TextView) rootView.findViewById(R.id.lastOPTV);
		LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(
				rootView.getContext(), R.anim.circle_scale);
		if (cleaner.status == 0) {
			offLineCheck();
		} else {
			if (cleaner.is_open == 0) {
				// Switched off also hides the outdoor PM value here, and the running branch shows
				// it again.
				pm_out.setVisibility(View.INVISIBLE);
				inner_layout.setImageResource(R.drawable.switch_k);

				if (this.cleaner.status == 0) {
					pm_value.setText("N/A");
					inner_layout
							.setImageResource(R.drawable.big_round_blue);
				} else if (this.cleaner.status == 1) {
					pm_value.setText("");
					inner_layout.setImageResource(R.drawable.switch_k);
				}

				rootView.findViewById(R.id.levelGroup).setVisibility(
						View.INVISIBLE);
				rootView.findViewById(R.id.main_tab).setVisibility(
						View.INVISIBLE);

				View v = rootView.findViewById(R.id.promptInfo);
				if (v != null) {
					v.setVisibility(View.INVISIBLE);
				}
				rootView.findViewById(R.id.mima_text).setVisibility(
						View.INVISIBLE);
				voc_layout.setVisibility(View.INVISIBLE);
				// A one-off refresh stops the ring animations, while a periodic one leaves them
				// running.
				if (!isPeriod) {
					inner_ring.clearAnimation();
					voc_layout.clearAnimation();
				}

				rootView.findViewById(R.id.pmInnerTitle).setVisibility(
						View.INVISIBLE);
				rootView.findViewById(R.id.cleanerDetailBtn).setVisibility(
						View.INVISIBLE);
				rootView.findViewById(R.id.delCleanerBtn).setVisibility(
						View.VISIBLE);
			} else {
				pm_out.setVisibility(View.VISIBLE);
				if (cleaner.last_operator != null
						&& !cleaner.last_operator.equals("")) {
					lastOPTV.setVisibility(View.VISIBLE);
					lastOPTV.setText(cleaner.last_operator
							+ " "
							+ getResources()
									.getString(R.string.lastest_operater));
				} else {
					lastOPTV.setVisibility(View.INVISIBLE);
					lastOPTV.setText("");
				}
				pm_out.setText("" + cleaner.getPMOuterVal());

				// Only status 1 writes aqi into the PM text, and any other non-zero status keeps
				// the previous text. The ring colour below is still taken from aqi in every case.
				if (this.cleaner.status == 0) {
					pm_value.setText("N/A");
				} else if (this.cleaner.status == 1) {
					pm_value.setText("" + cleaner.aqi);
				}

				inner_layout.setImageResource(getPMInnerColorRes(cleaner.aqi));
				TextView pmVOCValTV = (TextView) rootView
						.findViewById(R.id.pmVOCValTV);
				pmVOCValTV.setText(cleaner.vocToString());
				rootView.findViewById(R.id.levelGroup).setVisibility(
						View.VISIBLE);
				rootView.findViewById(R.id.main_tab).setVisibility(
						View.VISIBLE);
				rootView.findViewById(R.id.delCleanerBtn).setVisibility(
						View.GONE);

				View v = rootView.findViewById(R.id.promptInfo);
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
				if (cleaner.tip != null && cleaner.tip.length() > 0) {
					TextView mmView = (TextView) rootView
							.findViewById(R.id.mima_text);
					mmView.setVisibility(View.VISIBLE);
					mmView.setText(cleaner.tip);
				}

				voc_layout.setVisibility(View.VISIBLE);

				voc_ring.setImageResource(getVOCColorRes(cleaner.voc));

				// periodic refreshes skip restarting the ring animations
				if (!isPeriod) {
					voc_layout.setLayoutAnimation(lac);
					inner_ring.setLayoutAnimation(lac);

					inner_ring.startLayoutAnimation();
					voc_layout.startLayoutAnimation();
				}

				rootView.findViewById(R.id.pmInnerTitle).setVisibility(
						View.VISIBLE);
				rootView.findViewById(R.id.cleanerDetailBtn).setVisibility(
						View.VISIBLE);
				
				// The level, working-time and child-lock controls follow the same rules as in
				// onCreateView.
				CheckBox radio_button_level = (CheckBox) rootView
						.findViewById(R.id.radio_button_level);
				
				if (cleaner.automatic == 1) {
					radio_button_level.setText(R.string.level_auto);
					radio_button_level.setChecked(false);
					RadioButton rb = (RadioButton) rootView
							.findViewById(levelRadioBtns[cleaner.level]);
					
					rb.setChecked(true);
					CheckBox setTimeView = (CheckBox) rootView
							.findViewById(R.id.radio_button_workingtime);
					if(setTimeView != null)
					{
						setTimeView.setClickable(true);
						setTimeView.setChecked(true);
					}
					
				} else {
					radio_button_level.setText(R.string.level_manul);
					radio_button_level.setChecked(true);
					RadioButton rb = (RadioButton) rootView
							.findViewById(levelRadioBtns[cleaner.level]);
					rb.setChecked(true);
					
					CheckBox setTimeView = (CheckBox) rootView
							.findViewById(R.id.radio_button_workingtime);
					if(setTimeView != null)
					{
						setTimeView.setClickable(false);
						setTimeView.setChecked(false);
					}
				}
				
				CheckBox radio_button_childlock = (CheckBox) rootView
						.findViewById(R.id.radio_button_childlock);
				if(radio_button_childlock != null)
				{
					if (cleaner.childlock == 1) {
						radio_button_childlock.setChecked(true);
					} else {
						radio_button_childlock.setChecked(false);
					}
				}
				
				if (cleaner.status == 0) {
					offLineCheck();
				}
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Listener method registered in onStart. It re-checks the web button against the name and URL
	 * that activityManager now holds.
	 */
	@Override
	public void onSuccess() {
		refreshActivityButton();
	}
}
