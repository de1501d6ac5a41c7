/*
 * Shows the user's air cleaners as swipeable pages, one for each entry of MyApp.cleaners plus a
 * last page for adding a cleaner, with a row of dots marking the current page and two sliding side
 * menus. Button handlers start a worker thread that calls Services and posts the result to the
 * handler, which then updates the static curCleaner, the page's fragment and toasts on the main
 * thread. The static curIdx, curCleanerID and curCleaner name the selected cleaner and must stay
 * in step with the page shown, and cleanerKeys maps a page index to a cleaner id. While resumed,
 * the handler polls the selected cleaner every ten seconds, and onPause and onResume carry the
 * page and menu state through Utils preferences. Share statistics fill the right menu and can be
 * shared, and a completed share may open a dialog that collects a postal address.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norvivio.cleanser.models.Address;
import com.norvivio.cleanser.models.City;
import com.norvivio.cleanser.models.CityDataManager;
import com.norvivio.cleanser.models.Cleaner;
import com.norvivio.cleanser.models.ContinuousSharing;
import com.norvivio.cleanser.models.DayTips;
import com.norvivio.cleanser.models.MyShareData;
import com.norvivio.cleanser.tools.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The cleaner button handlers read curCleaner directly, so they expect a cleaner page, not the add
 * page, to be selected when they run.
 */
public class MyCleanerActivity extends FragmentActivity {
	private static final String SHARING = "sharing";
	/**
	 * The same manager backs the pager adapter and is checked with isDestroyed before the next
	 * poll is scheduled.
	 */
	private FragmentManager fm = getSupportFragmentManager();
	private SlidingMenu mSlidingMenu;
	/**
	 * state picks what back does: 1 hides the left layout, 2 the right, and anything else leaves.
	 * length is the margin that the four menu runnables animate, shared among them; it holds 404
	 * between left runs and 250 between right runs. am_time is the delay in milliseconds between
	 * animation steps.
	 */
	int state,length=404,am_time=20;
	LinearLayout pageCountLL;
	TextView tittle_view;
	Button show_left,show_right;
	RelativeLayout left_menu,right_menu,main_content;
	PopupWindow pop;
	boolean showQualityMenu;
	public static final String ACTIVITY_START_FROM_MENU="com.norvivio.cleanser.activity_origin";
	boolean startFromMenu;
	/**
	 * These are static, so later instances of this activity see the same selection. The handler
	 * changes curCleaner in place after server calls succeed.
	 */
	public static String curCleanerID = null;
	public static Cleaner curCleaner = null;
	public static final int REQUEST_CODE_FOR_SETTING = 2;
	public static final int REQUEST_CODE_FOR_ADD_CLEANER = 3;
	private static final int REQUEST_CODE_SET_TIME = 0;
	private static final int REQUEST_CODE_CLEANER_DETAIL = 1;
	/**
	 * The pager's last page: a CleanerFragment that is given no cleaner.
	 */
	CleanerFragment addFragment;
	/**
	 * cleanerKeys[i] is the id of the cleaner on page i, taken in MyApp.cleaners key order when
	 * init ran, and it is null when there are no cleaners.
	 */
	private static String[] cleanerKeys;
	/**
	 * Page index of the selection; it equals fragments.size() while the add page is shown.
	 */
	private static int curIdx = 0;
	private static CityDataManager cityManager;
	public static final String TAG = "MyCleanerActivity";
	/**
	 * The root view of the current page, captured by levelSwitchBtnOnClick and levelBtnOnClick
	 * before their request starts. The level cases of the handler look up widgets in it, so it
	 * must be set before those messages arrive.
	 */
	View fragmentView;
	boolean fromNewIntent;
	float density;
	
	protected static final int MSG_SET_CHILDLOCK_FINISHED = 102;
	protected static final int MSG_SET_LEVEL_FINISHED = 103;
	protected static final int MSG_LEVEL_SWITCH_FINISHED = 104;
	protected static final int MSG_CLEANER_OFF_FINISHED = 105;
	protected static final int MSG_CLEANER_ON_FINISHED = 106;
	protected static final int MSG_GET_SHAREDATA_FINISHED = 107;
	protected static final int MSG_SHARE_TO_WEIBO_ERROR = 108;
	protected static final int MSG_SHARE_TO_WEIBO_COMPLETE = 109;
	private static final int MSG_CHECK_CLEANER_STATE = 110;
	protected static final int MSG_CHECK_CLEANER_STATE_DONE = 111;
	protected static final int MSG_CHECK_CONTINUOUS_SHARING = 112;
	protected static final int MSG_CLEANER_DEL_FINISHED = 113;
	/**
	 * Created during field initialisation, but getCount reads fragments, so it is attached to the
	 * pager only in init, after fragments is filled.
	 */
	MyFragmentPagerAdapter fragment_adapter = new MyFragmentPagerAdapter(fm);
	List<CleanerFragment> fragments;
	ViewPager container;
	/**
	 * While true, checkCurCleanerState fetches nothing and posts a null cleaner.
	 */
	protected boolean isInAddPage;
	/**
	 * One progress dialog reference is shared by showProgressDialog, closeProgressDialog and the
	 * handler. Each showProgressDialog call replaces it with a new dialog.
	 */
	private static ProgressDialog pd;
	static MyApp myApp;
	/**
	 * One dot per page, so fragments.size()+1 entries; nav2 marks the current page and nav1 every
	 * other one.
	 */
	List<ImageView> flags;
	private boolean is_refresh;
	private static final int ANIM_NONE = 3;  
	
	/**
	 * Milliseconds between polls of the selected cleaner: 10000, ten seconds.
	 */
	protected final long cleanerRefreshInterval = 10000;
	/**
	 * The handler is built on the main thread with the activity, so the messages the worker
	 * threads send are handled on the UI thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message dismisses the shared progress dialog first, poll answers included, so
			// a poll answer also closes a dialog that is still waiting on another request.
			if(pd!=null && pd.isShowing()){
				pd.dismiss();
			}
		      
			switch(msg.what) {
			case MSG_CLEANER_DEL_FINISHED:
				Services.Result dr = (Services.Result)msg.obj;
				if(dr.success){
					// Drops the deleted id from the local map and, if it was there, restarts the
					// activity, so the pages are rebuilt from the current map.
					if(MyApp.cleaners.remove(curCleanerID) != null) {
						finish();
						startActivity(getIntent());
					}
				}else{
					displayToast("删除失败："+dr.msg);
				}
				break;
			case MSG_SET_CHILDLOCK_FINISHED:
				Services.Result result = (Services.Result)msg.obj;
				if(result.success){
					displayToast("操作成功！");
				} else {
					displayToast("操作失败："+ result.msg);
				}
				break;
				
			case MSG_SET_LEVEL_FINISHED:
				Services.Result lresult = (Services.Result)msg.obj;
				if(lresult.success){
					// A manual level choice ends automatic mode. The level control is shown as
					// manual and the working-time button is disabled before the new level is
					// stored.
					if(curCleaner.automatic == 1){
						CheckBox radio_button_level = (CheckBox)fragmentView.findViewById(R.id.radio_button_level);
						radio_button_level.setText(R.string.level_manul);
						radio_button_level.setChecked(true);
						curCleaner.automatic = 0;
						setTimeBtnState(fragmentView, false);
					}
					Log.i("Level Switch", "Mode: " + curCleaner.automatic);
					
					// arg1 carries the level chosen in levelBtnOnClick.
					curCleaner.level = msg.arg1;

					// Levels 2 to 5 take their speed name from levelCN; for example arg1 4 puts
					// levelCN[4] in the toast. Any other value shows no toast.
					switch(curCleaner.level){
					case 0:
						displayToast("待机模式开启！");
						break;
					case 1:
						displayToast("静音模式开启！");
						break;
					case 2:
					case 3:
					case 4:
					case 5:
						displayToast(levelCN[curCleaner.level] + "模式开启！");
						break;
					}
				} else {
					displayToast("操作失败："+ lresult.msg);
				}
				break;
				
			case MSG_LEVEL_SWITCH_FINISHED:
				Services.Result sresult = (Services.Result)msg.obj;
				if(sresult.success){
					// 1 - automatic swaps 0 and 1. The request asked for the opposite of the old
					// value, so success means the swap took place on the device.
					curCleaner.automatic = 1 - curCleaner.automatic;
					CheckBox radio_button_level = (CheckBox)fragmentView.findViewById(R.id.radio_button_level);
					if(curCleaner.automatic == 1){
						displayToast("智能模式开启！");
						if(curCleaner.in_timeset == 1) {
				            Toast.makeText(MyCleanerActivity.this, R.string.string_in_timeset, Toast.LENGTH_LONG).show();
				        }
						Log.i("Level Switch", "Changed to Auto mode");
						radio_button_level.setText(R.string.level_auto);
						radio_button_level.setChecked(false);
						// levelRadioBtns is indexed by level, so level must be 0 to 5 here. Both
						// branches check the radio button of the current level.
						RadioButton rb = (RadioButton) fragmentView.findViewById(levelRadioBtns[curCleaner.level]);
						Log.i("Level Switch", "Auto: curCleaner.level: " + curCleaner.level);
						rb.setChecked(true);						
						setTimeBtnState(fragmentView, true);
					} else {
						displayToast("手动模式开启！");
						Log.i("Level Switch", "Changed to Manual mode");
						radio_button_level.setText(R.string.level_manul);
						radio_button_level.setChecked(true);
						RadioButton rb = (RadioButton) fragmentView.findViewById(levelRadioBtns[curCleaner.level]);
						Log.i("Level Switch", "Manual: curCleaner.level: " + curCleaner.level);
						rb.setChecked(true);						
						setTimeBtnState(fragmentView, false);
					}
				} else {
					displayToast("操作失败："+ sresult.msg);
				}
				break;
				
			case MSG_SHARE_TO_WEIBO_ERROR:
			case MSG_SHARE_TO_WEIBO_COMPLETE:
				String info = (String)msg.obj;
				displayToast(info);
				break;
				
			case MSG_CLEANER_OFF_FINISHED:
				Services.Result closeResult = (Services.Result)msg.obj;
				if(closeResult.success){
					curCleaner.is_open = 0;
					
					// The fragment is refreshed only when a cleaner page is selected; a curIdx
					// equal to fragments.size() is the add page.
					if(curIdx < fragments.size()){
						CleanerFragment fragment = fragments.get(curIdx);
						boolean isPeriodic = false;
						fragment.refresh(MyCleanerActivity.this, curCleaner, isPeriodic);
					}
				} else {
					displayToast("操作失败："+ closeResult.msg);
				}
				break;
				
			case MSG_CLEANER_ON_FINISHED:
				Services.Result openResult = (Services.Result)msg.obj;
				if(openResult.success){
					curCleaner.is_open = 1;
					
					if(curCleaner.in_timeset == 1) {
			            Toast.makeText(MyCleanerActivity.this, R.string.string_in_timeset, Toast.LENGTH_LONG).show();
			        }
					
					if(curIdx < fragments.size()){
						CleanerFragment fragment = fragments.get(curIdx);
						boolean isPeriodic = false;
						fragment.refresh(MyCleanerActivity.this, curCleaner, isPeriodic);
					}
					
				} else {
					displayToast("操作失败："+ openResult.msg);
				}
				break;
				
				
			case MSG_GET_SHAREDATA_FINISHED:
				Services.Result r = (Services.Result)msg.obj;
				// A failed or null result shows the no-data panel. A successful result with an
				// empty list leaves the right menu as it is.
				if(r!=null && r.success){
					if(r.value==null || r.value.size()==0){
						break;
					}
					Services.ShareDataResult sdresult = (Services.ShareDataResult)r.value.get(0);
					if(sdresult!=null){
						MyShareData msd = sdresult.shareData;
						// Cached on the profile, so getShareData and shareToBtnOnClick reuse it
						// without a new request.
						MyApp.my_self.myShareData = msd;
						setMyShareInfo(MyCleanerActivity.this, msd);
					}else{
						setMyShareInfo(MyCleanerActivity.this, null);
					}
				}else{
					setMyShareInfo(MyCleanerActivity.this, null);
				}
				break;
			case MSG_CHECK_CLEANER_STATE:
				Log.i("MSG_CHECK_CLEANER_STATE","refresh cleaner："+curCleanerID);
				// The check runs on a worker thread and always answers with
				// MSG_CHECK_CLEANER_STATE_DONE, which schedules the next poll.
				checkCurCleanerState();
				break;
			case MSG_CHECK_CLEANER_STATE_DONE:
				// msg.obj is null when the add page is showing or no cleaner is selected, and it
				// is another page's cleaner when the user swiped on while it was fetched. The
				// fragment is then left alone, but the next check is still scheduled.
				if(msg.obj != null && fragments.size()>curIdx && cleanerKeys[curIdx].equals(((Cleaner) msg.obj).id)){
					Cleaner c = (Cleaner) msg.obj;
					CleanerFragment cf = fragments.get(curIdx);
					Log.d("MSG_CHECK_CLEANER_STATE_DONE", "cleaner name: " + c.name + " current index: " + curIdx + " cleaner id:" + c.id);
					cf.setCleaner(c);
					// The fetched Cleaner object replaces both curCleaner and the map entry, so
					// later edits act on the new object.
					curCleaner = c;
					MyApp.cleaners.put(c.id, c);
					Log.i("Level Switch", "Periodically refresh: " + curCleaner.automatic);
					Log.i("CleanerFragment", "cleaner id:" + c.id + " curIdx:" + curIdx + " CF:" + cf.toString());
					boolean isPeriodic = true;
					cf.refresh(MyCleanerActivity.this,c, isPeriodic);
				}
				Log.i("MSG_CHECK_CLEANER_STATE_DONE", "refresh cleaner");
				// Rescheduling only when none is pending keeps a single polling chain alive.
				// onResume and onActivityResult also try to start one, and without this check each
				// would add another ten-second loop. An answer that comes after onDestroy schedules
				// nothing.
				if(!handler.hasMessages(MSG_CHECK_CLEANER_STATE) && !fm.isDestroyed()) {
					handler.sendEmptyMessageDelayed(MSG_CHECK_CLEANER_STATE, cleanerRefreshInterval);
				}
				break;
			case MSG_CHECK_CONTINUOUS_SHARING:
				Log.i("ContinuousSharing", "Sharing in the handler");
				Services.Result sharing = (Services.Result)msg.obj;
				if(sharing.success){
					if(sharing.value != null && sharing.value.size() != 0){
						Services.ContinuousSharingResult sharingResult = (Services.ContinuousSharingResult)sharing.value.get(0);
						ContinuousSharing cShare = sharingResult.sharing;
						Log.i("ContinuousSharing", "shareComplete: " + cShare.applied);
						Log.i("ContinuousSharing", "shareEnough: " + cShare.enough);
						Log.i("ContinuousSharing", "showTip: " + cShare.is_tip);
						// The address dialog opens only when the reward is not yet applied and
						// enough shares are counted. Any other answer is only logged.
						if(cShare.applied == 0){
							if(cShare.enough == 1) showAlertDialog();
						}
					}
				} else {
					displayToast("操作失败："+ sharing.msg);
				}
				break;
			}
		}
	};
	
	// used to set the combined multi-button group according to MyCleanerActivity.curCleaner.level
	static int[] levelRadioBtns = {
		R.id.radio_button5,
		R.id.radio_button6,
		R.id.radio_button1,
		R.id.radio_button2,
		R.id.radio_button3,
		R.id.radio_button4
	};
	
	/**
	 * Indexed by level. Levels 0 and 1 have their own toasts in the handler, so their entries are
	 * empty.
	 */
	protected String[] levelCN = {"", "", "低速", "中速", "高速", "喷射"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_cleaner);
		// Marked true here and false again in onStop.
		Utils.setAppInMemory(getApplicationContext(), true);
		
		showQualityMenu = getIntent().getBooleanExtra("showQualityMenu", false);
		Log.i("PUSH_SERVICE", "In MyCleanerActivity onCreate: showQualityMenu: " + showQualityMenu);
		// init() overwrites this with the first cleaner's id whenever at least one cleaner exists;
		// a cleaner named by the intent is selected after it, as onNewIntent does.
		curCleanerID=getIntent().getStringExtra("cleaner_id");
		Log.i("PUSH_SERVICE", "In MyCleanerActivity onCreate: curCleanerID: " + curCleanerID);
		
		myApp = (MyApp) getApplication();
		
		// Static, and used later by the province and city picker in showAlertDialog.
		cityManager = new CityDataManager(this);
		init();
		// This runs after init because onNewIntent indexes cleanerKeys and flags, which init
		// builds.
		if (getIntent().getStringExtra("cleaner_id") != null)
			onNewIntent(getIntent());
		// Initialised here for the share buttons and stopped in onDestroy.
		ShareSDK.initSDK(this);
		UpdateManager um = new UpdateManager(this);
		um.check_new();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		showQualityMenu = intent.getBooleanExtra("showQualityMenu", false);
		Log.i("PUSH_SERVICE", "In MyCleanerAct: onNewIntent: showQualityMenu: " + showQualityMenu);
		curCleanerID=intent.getStringExtra("cleaner_id");
		Log.i("PUSH_SERVICE", "In MyCleanerActivity onNewIntent: curCleanerID: " + curCleanerID);
		if(curCleanerID!=null){
			int idx = 0;
			// The loop is bounded by the map's size, which equals cleanerKeys.length as long as
			// the map has not changed since init.
			for (int i = 0; i < MyApp.cleaners.size(); i++) {
				Log.i("PUSH_SERVICE", "In MyCleanerAct: onCreate: init(): cleanerKeys: " + cleanerKeys[i]);
				if(curCleanerID.equalsIgnoreCase(cleanerKeys[i])) {
					idx = i;
					break;
				}
			}
			curIdx=idx;
			// The id is taken back from cleanerKeys so that its case matches the map key.
			curCleanerID = cleanerKeys == null ? null : cleanerKeys[curIdx];
			// Only the new dot is set here. The others are reset when onResume runs showPage,
			// which calls setFlag.
			flags.get(curIdx).setImageResource(R.drawable.nav2);
			curCleaner=MyApp.cleaners.get(curCleanerID);
			// onResume reloads curIdx from these preferences, so saving it here is what makes the
			// chosen page appear; both menus are saved as closed.
			Utils.saveCurStateSP(getApplicationContext(), curIdx, false, false);
			Log.i("PUSH_SERVICE", "In MyCleanerAct: onCreate: init(): findNotifIdx: " + curIdx);
		}
	}
	
	/**
	 * Builds the views, the sliding menus, one page and one dot per cleaner plus the add page, and
	 * the share popup. It must run before any use of fragments, flags or cleanerKeys.
	 */
	private void init() {
		Log.i("PUSH_SERVICE", "In MyCleanerAct: onCreate: init()");
		show_left=(Button) findViewById(R.id.show_left_button);
		show_right=(Button) findViewById(R.id.show_right_button);
		main_content=(RelativeLayout)findViewById(R.id.main_content); 
		left_menu=(RelativeLayout)findViewById(R.id.left_menu);  
		right_menu=(RelativeLayout)findViewById(R.id.right_menu);  
		container=(ViewPager) findViewById(R.id.container);  
		tittle_view=(TextView) findViewById(R.id.tittle_view);  
		pageCountLL=(LinearLayout) findViewById(R.id.pageCountLL);  
		DisplayMetrics metric = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metric);  
		// The main content is set to the full screen width.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main_content.getLayoutParams();
		params.width = metric.widthPixels;
		main_content.setLayoutParams(params);
		density = metric.density;
		show_left.setOnClickListener(show_listener);
		show_right.setOnClickListener(show_listener);
		// LEFT_RIGHT mode: slide_menu is the primary (left) menu and right_slide_menu the
		// secondary (right) one.
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
	    mSlidingMenu.setMenu(R.layout.slide_menu);
	    // leftMenuGroup lives in slide_menu, so it can be found only after setMenu.
	    RadioGroup group=(RadioGroup)findViewById(R.id.leftMenuGroup);
	    group.check(R.id.LFBtn1);
	    mSlidingMenu.setSecondaryMenu(R.layout.right_slide_menu); 
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);
		
		fragments = new ArrayList<CleanerFragment>();
		// toArray fills an array sized to the map, so page i shows the cleaner whose key is
		// cleanerKeys[i].
		cleanerKeys = new String[MyApp.cleaners.size()];
		MyApp.cleaners.keySet().toArray(cleanerKeys);
		for (String key : cleanerKeys) {
			Log.d("Cleaner", "Cleaner ID:" + key);
		    CleanerFragment fragment = new CleanerFragment();
		    Cleaner c = MyApp.cleaners.get(key);
		    c.isShown = true;
		    fragment.setCleaner(c);
		    fragments.add(fragment);
		}
		addFragment = new CleanerFragment();
		pageCountLL.removeAllViews();
		flags=new ArrayList<ImageView>();
		// There is one more dot than there are cleaners, for the add page; two cleaners give three
		// dots.
		for(int i = 0;i < fragments.size()+1;i++) {
			ImageView image=new ImageView(getApplicationContext());
			image.setImageResource(R.drawable.nav1);
			pageCountLL.addView(image);
			flags.add(image);
		}
		curIdx=0;
		// With no cleaners only the add page exists, and the whole selection is cleared.
		if (MyApp.cleaners.size() >0) {
			curCleanerID = cleanerKeys[curIdx];
			flags.get(curIdx).setImageResource(R.drawable.nav2);
		    curCleaner = MyApp.cleaners.get(curCleanerID);
		    tittle_view.setText(curCleaner.name);
		} else {
			cleanerKeys = null;
			curCleaner = null;
			curCleanerID = null;
		}
		// The adapter is attached only now because getCount reads fragments, which is filled
		// above.
		container.setAdapter(fragment_adapter);
		container.setOnPageChangeListener(changeListener);
		container.setCurrentItem(curIdx);
		
		View view = LayoutInflater.from(this).inflate(R.layout.share_to_items, null);
		pop = new PopupWindow(view, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, false);
		// On Android a PopupWindow needs a background drawable for setOutsideTouchable to close it
		// on an outside touch.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.anim.slide_in_bottom);
		showGuideShare();
		getShareData();
	}
	
	/**
	 * Shows the guideShare overlay once for the stored preferences; a tap hides it. The preference
	 * is written before the view is looked up, so the overlay is not offered again even when the
	 * view is missing.
	 */
	public void showGuideShare(){
		String hasShowGuideShare=myApp.getStringFromSP("hasShowGuideShare", null);
		if(hasShowGuideShare==null){
			myApp.putStringToSP("hasShowGuideShare", "hasShowGuideShare");
			View v=findViewById(R.id.guideShare);
			if(v!=null){
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setVisibility(View.GONE);
					}
				});
			}else{
				Log.d("showGuideShare", "guideShare is null");
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if (state==1) {
			handler.post(hideLeft);
			state=0;
		}
		else if (state==2) {
			handler.post(hideRight);
			state=0;
		}
		else {
			// Polling stops before the activity leaves.
			handler.removeMessages(MSG_CHECK_CLEANER_STATE);
			MyCleanerActivity.super.onBackPressed();
		}
	}
	
	/**
	 * The loop runs size+1 times so the add page's dot is included, which means flags must hold
	 * that many entries.
	 */
	public void setFlag(int idx) {
		int size=MyApp.cleaners.size();
		for(int i = 0;i < size+1;i++) {
			if (i!=idx) 
				flags.get(i).setImageResource(R.drawable.nav1);
			else
				flags.get(i).setImageResource(R.drawable.nav2);
		}
	}
	
	public void showPage(){
		setFlag(curIdx);
		Log.i("PUSH_SERVICE", "In MyCleanerActivity onResume: curIdx: " + curIdx);
		container.setCurrentItem(curIdx);
		// getItemPosition returns POSITION_UNCHANGED, so this keeps the existing fragments and
		// only rechecks the page count.
		fragment_adapter.notifyDataSetChanged();
		if (curCleaner != null) 
			tittle_view.setText(curCleaner.name);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("onResume", "onResume curIdx:" + curIdx);
		
		// The page comes from the preferences written by onPause, onNewIntent or onDestroy, and
		// onDestroy writes 0.
		curIdx = Utils.getCurStateSP(getApplicationContext());
		boolean showLeft = Utils.getLeftMenuShowingSP(getApplicationContext());
		boolean showRight = Utils.getRightMenuShowingSP(getApplicationContext());
		Log.i("PUSH_SERVICE", "In MyCleanerActivity onResume: curIdx: " + curIdx);
		showPage();
		Log.i("PUSH_SERVICE", "In MyCleanerActivity onResume: curIdx: " + curIdx + " showleft: " + showLeft + " showRight: " + showRight + " Myapp.pageridx: " + MyApp.pagerIdx);
		// The left menu reopens only if it was showing and the start did not come from the menu.
		// The right menu reopens if it was showing or the intent set showQualityMenu. Left wins
		// when both are true.
		boolean showLeftFinal = (showLeft & !myApp.getStartAcitivityFromMenu(true));
		boolean showRightFinal = (showRight | showQualityMenu);
		Log.i("PUSH_SERVICE", "In MyCleanerActivity showLeftFinal: " + showLeftFinal + " showRightFinal: " + showRightFinal);
		if(showLeftFinal) {
		  if(!mSlidingMenu.isMenuShowing()){
			  mSlidingMenu.showMenu();
		  }
		  
		}else if(showRightFinal) {
		  if(!mSlidingMenu.isMenuShowing()){
			  mSlidingMenu.showSecondaryMenu();
		  }
		}else{
		 mSlidingMenu.showContent();
		}
		
		// Both flags are reset so that they apply to this one resume only.
		myApp.setStartActivityFromMenu(false);
		Log.i("PUSH_SERVICE", "In MyCleanerActivity onResume: showQualityMenu: " + showQualityMenu);
		showQualityMenu = false;
		RadioGroup group=(RadioGroup)findViewById(R.id.leftMenuGroup);
		group.check(R.id.LFBtn1);
		
		// Polling starts unless a check is already pending; after that the handler keeps the chain
		// going.
		if(!handler.hasMessages(MSG_CHECK_CLEANER_STATE)) {
			handler.sendEmptyMessageDelayed(MSG_CHECK_CLEANER_STATE, cleanerRefreshInterval);
		}
	}
	
	@Override    
	public void onPause() {
		// Saves the page and menu state that onResume restores.
		boolean isLeftShowing = getLeftShowing();
		Utils.saveCurStateSP(getApplicationContext(), curIdx, isLeftShowing, mSlidingMenu.isSecondaryMenuShowing());
		super.onPause();
		Log.i("PUSH_SERVICE", "In MyCleanerAct: paused.");
	}
	
	/**
	 * SlidingMenu's isMenuShowing is true for either menu, so the left menu counts as showing only
	 * when the secondary menu is not.
	 */
	public boolean getLeftShowing(){
		boolean menuShowing = mSlidingMenu.isMenuShowing();
		return !mSlidingMenu.isSecondaryMenuShowing() & menuShowing;
	}
	
	@Override  
	public void onStop() {  
	    super.onStop();  
	    Utils.setAppInMemory(getApplicationContext(), false);
	    Log.i("PUSH_SERVICE", "In MyCleanerAct: stopped.");
	} 
	
	@Override
	public void onDestroy() {
	    // Removes the pending animation steps and the poll so none of them run after destroy. Page
	    // 0 with both menus closed is then saved, so the next launch opens on the first page.
	    handler.removeCallbacks(hideRight);
	    handler.removeCallbacks(hideLeft);
		handler.removeCallbacks(showLeft);
		handler.removeCallbacks(showRight);
		handler.removeMessages(MSG_CHECK_CLEANER_STATE);
		ShareSDK.stopSDK(this);
		Utils.saveCurStateSP(getApplicationContext(), 0, false, false);
		Log.i("PUSH_SERVICE", "In MyCleanerAct: application is terminated.");
	    super.onDestroy();
	}
	
	View.OnClickListener show_listener=new View.OnClickListener() {
		
		@Override 
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.show_left_button:
				mSlidingMenu.toggle();
				break;
			case R.id.show_right_button:
				// A tap on the right button closes the right menu if it is open and opens it
				// otherwise.
				if(mSlidingMenu.isSecondaryMenuShowing()) mSlidingMenu.toggle();
				else mSlidingMenu.showSecondaryMenu();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Share data is fetched only once; after that the cached copy fills the menu directly. The
	 * fetch waits 500 ms on its worker thread before sending the request.
	 */
	public void getShareData(){
		if(MyApp.get_myself(myApp).myShareData==null){
			new Thread(){
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Services.Result result=Services.ShareData(MyApp.my_self.token);  
				     Message msg=new Message();
				     msg.what=MyCleanerActivity.MSG_GET_SHAREDATA_FINISHED;
				     msg.obj=result;
				     handler.sendMessage(msg);
				    };
			}.start();
		}else{
			setMyShareInfo(this, MyApp.my_self.myShareData);
		}
	}
	
	/**
	 * Collects a delivery address for the sharing reward, prefilled from the profile. Each row
	 * opens a small dialog that edits one field of mAddress together with its label, and nothing
	 * is sent until the positive button passes its checks.
	 */
	private void showAlertDialog(){
		final Address mAddress = MyApp.my_self.toAddress();
		
		View v=getLayoutInflater().inflate(R.layout.fragment_sharing, null);
		final TextView mName = (TextView)v.findViewById(R.id.sharing_name);
		final TextView mMobile = (TextView)v.findViewById(R.id.sharing_phone);
		final TextView mCity = (TextView)v.findViewById(R.id.sharing_city);
		final TextView mAddr = (TextView)v.findViewById(R.id.sharing_address);
		RelativeLayout boxName = (RelativeLayout)v.findViewById(R.id.login_box_name);
		RelativeLayout boxAddr = (RelativeLayout)v.findViewById(R.id.login_box_addr);
		RelativeLayout boxMobile = (RelativeLayout)v.findViewById(R.id.login_box_mobile);
		RelativeLayout boxCity = (RelativeLayout)v.findViewById(R.id.login_box_city);
		Button posBtn = (Button) v.findViewById(R.id.positiveBtn);
		Button negBtn = (Button) v.findViewById(R.id.negativeBtn);
		
		boxName.setOnClickListener(new View.OnClickListener() {
		     
			@Override
			public void onClick(View view) {
				final EditText nameET = new EditText(MyCleanerActivity.this);
				nameET.setText(mAddress.name);
				new AlertDialog.Builder(MyCleanerActivity.this).setTitle("请输入姓名")
				   .setView(nameET).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                @Override
							public void onClick(DialogInterface dialogInterface, int which) {
							    mAddress.name = nameET.getText().toString();
							    Log.i(TAG, "name: " + mAddress.name + " " + mAddress.name.length());
							    mName.setText(mAddress.name);
							}
				        }).setNegativeButton("取消", null).show();
			}
		});
		
		boxAddr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final EditText addrET = new EditText(MyCleanerActivity.this);
				addrET.setText(mAddress.address);
				new AlertDialog.Builder(MyCleanerActivity.this).setTitle("请输入地址")
				   .setView(addrET).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                @Override
							public void onClick(DialogInterface dialogInterface, int which) {
							    mAddress.address = addrET.getText().toString();  
							    Log.i(TAG, "address: " + mAddress.address + " "+mAddress.address.length());
							    mAddr.setText(mAddress.address);
							}
				        }).setNegativeButton("取消", null).show();
			}
		});
		
		boxMobile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final EditText mobileET = new EditText(MyCleanerActivity.this);
				mobileET.setText(mAddress.mobile);
				new AlertDialog.Builder(MyCleanerActivity.this).setTitle("请输入电话")
				   .setView(mobileET).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                @Override
							public void onClick(DialogInterface dialogInterface, int which) {
							    mAddress.mobile = mobileET.getText().toString();    
							    Log.i(TAG, "mobile: " + mAddress.mobile + " " + mAddress.mobile.length());
							    mMobile.setText(mAddress.mobile);
							}
				        }).setNegativeButton("取消", null).show();
			}
		});
		
		boxCity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
                final ArrayList<String> cNames = new ArrayList<String>();
                // query(null, cNames) fills cNames with top-level (province) names and returns a
                // name-to-City map; the chosen province's id is then queried for its cities.
                final HashMap<String,City> cities = cityManager.query(null, cNames);
                final String[] names = new String[cNames.size()];
                cNames.toArray(names);
                
		        // 支持城市列表对话框
		        new AlertDialog.Builder(MyCleanerActivity.this)
				   .setTitle("选择省份")
				   .setItems(names, new DialogInterface.OnClickListener() {
		                @Override
						public void onClick(DialogInterface di, int itemId) {
		                	di.dismiss();
		                	
		                	City city = cities.get(names[itemId]); 
		                	mAddress.provinceId = city.id;
		                	mAddress.provinceName = city.name;
		                	
		                	final ArrayList<String> cNames = new ArrayList<String>();
	                        final HashMap<String,City> cities = cityManager.query(String.valueOf(city.id), cNames);
	                        final String[] names = new String[cNames.size()];
	                        cNames.toArray(names);
		                	
			                // 支持城市列表对话框
	                        new AlertDialog.Builder(MyCleanerActivity.this)
					           .setTitle("选择城市")
					           .setItems(names, new DialogInterface.OnClickListener() {
	                                @Override
									public void onClick(DialogInterface di, int itemId) {
		                	            di.dismiss();
		                	            City c = cities.get(names[itemId]); 
		                	            mAddress.cityId = c.id;
		                                mAddress.cityName = c.name;
                	                    mCity.setText(mAddress.provinceName + " " + c.name);
			                            Toast.makeText(MyCleanerActivity.this,c.toString(), Toast.LENGTH_SHORT)
					                         .show();
					                }
			                     }).setNegativeButton("确定", null).show();
				        }
			         }).setNegativeButton("确定", null).show();
			}
		});
		
		mName.setText(mAddress.name);
		mMobile.setText(mAddress.mobile);
		mCity.setText(mAddress.provinceName + " " +mAddress.cityName);
		mAddr.setText(mAddress.address);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so only negBtn or a positive button that passes
		// validation closes it. The listeners on these custom buttons are set after show.
		final AlertDialog dialog = builder.setView(v)
				.setTitle(R.string.sharing_success).setCancelable(false).create();
		dialog.show();
		
		posBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Fields are checked in the order name, mobile, city, address, and the first empty
				// one gets its own message while the form stays open. length() is called on each,
				// so toAddress must give non-null strings.
				if (mAddress.name.length() == 0) {
					new AlertDialog.Builder(MyCleanerActivity.this)
							.setTitle("请输入名字").setMessage("名字不能为空")
							.setPositiveButton("确定", null)
							.show();
				} else if (mAddress.mobile.length() == 0) {
					new AlertDialog.Builder(MyCleanerActivity.this)
							.setTitle("请输入手机号码").setMessage("手机号码不能为空")
							.setPositiveButton("确定", null)
							.show();
				} else if (mAddress.cityName.length() == 0) {
					new AlertDialog.Builder(MyCleanerActivity.this)
							.setTitle("请输入城市").setMessage("城市不能为空")
							.setPositiveButton("确定", null)
							.show();
				} else if (mAddress.address.length() == 0) {
					new AlertDialog.Builder(MyCleanerActivity.this)
							.setTitle("请输入地址").setMessage("地址不能为空")
							.setPositiveButton("确定", null)
							.show();
				} else {
					// The upload runs in the background and its result is only logged. The
					// confirmation is shown and the form closed straight away.
					new Thread(){
						public void run() {
						    Services.Result result = Services.ProfileAddress(MyApp.my_self.token, mAddress.name, 
						    		mAddress.mobile, mAddress.provinceId, mAddress.provinceName, mAddress.cityId, mAddress.cityName, mAddress.address);
						    Log.i(TAG, "Uploaded reward profile: " + result.msg);
						}
					}.start();
					new AlertDialog.Builder(MyCleanerActivity.this)
							.setTitle("获赠滤芯").setMessage("已成功上传收件地址")
							.setPositiveButton("确定", null)
							.show();
					dialog.dismiss();
				}
			}
		});
		
		negBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * curCleanerID and isInAddPage are read when the thread runs. When there is nothing to fetch,
	 * a null cleaner is posted so that the poll chain carries on.
	 */
	private void checkCurCleanerState(){
		new Thread(){
			public void run() {
				Cleaner c = null;
				if(curCleanerID != null && !isInAddPage){
					Log.i("MSG_CHECK_CLEANER_STATE","refresh cleaner in the spot："+curCleanerID);
					c = myApp.checkCleanerState(curCleanerID);
				}
				Message msg=new Message();
				msg.what=MyCleanerActivity.MSG_CHECK_CLEANER_STATE_DONE;
				msg.obj=c;
				handler.sendMessage(msg);
			};
		}.start() ;
	}
	
	ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			Log.i("PUSH_SERVICE", "onPageSelected arg0:"+position);
			setFlag(position);
			// position equal to fragments.size() is the add page, and it only updates the title
			// and curIdx.
			if (fragments.size() == position) {
				tittle_view.setText("添加新的净化器");
				isInAddPage = true;
				curIdx = position;
			} else {
				isInAddPage = false;
				curIdx = position;
				// The static selection follows the swipe, and the page is refreshed right away
				// rather than at the next poll.
				curCleanerID = cleanerKeys[curIdx];
				curCleaner = MyApp.cleaners.get(curCleanerID);
				tittle_view.setText(curCleaner.name);
				CleanerFragment cf = fragments.get(curIdx);
				cf.refresh(MyCleanerActivity.this, curCleaner, false);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	};
	
	public void displayToast(String info){
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
	
	public void leftMenuBtnOnClick(View v) {
		myApp.leftMenuBtnOnClick(v, this);
	}
	
	class MyFragmentPagerAdapter extends FragmentPagerAdapter {  
		public MyFragmentPagerAdapter(FragmentManager fm) {  
			super(fm);  
		}  

		@Override  
		public int getCount() {  
			// One extra page for adding a cleaner.
			return fragments.size() + 1;
		}  

		@Override
		public int getItemPosition(Object object) {
			// Existing pages are never dropped or moved on notifyDataSetChanged; this activity
			// rebuilds pages by restarting itself.
			return POSITION_UNCHANGED;
		}


		@Override
		public Fragment getItem(int position) {
			Log.i("getItem", "position:" + position); 
			// position equal to the size gives addFragment, a larger one null, and any other the
			// cleaner's fragment. With two cleaners, pages 0 and 1 are cleaners and page 2 is the
			// add page.
			return fragments.size()==position?addFragment:fragments.size()<position?null:fragments.get(position);  
		}  
		
		/**
		 * Removes every fragment from the manager in one transaction, executes it at once, then
		 * notifies the pager so it asks getItem again.
		 */
		public void refreshFragments(){
			if(fragments!=null){
				FragmentTransaction ft=fm.beginTransaction();
				List<Fragment> fs=fm.getFragments();
				for(Fragment f : fs) {
					ft.remove(f);
				}
				ft.commit();
				fm.executePendingTransactions();
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Fills the right menu's statistics and pie charts from msd. A null msd shows the no-data
	 * panel and hides the statistics panel.
	 */
	private void setMyShareInfo(Activity act, MyShareData msd){
		if(msd!=null){
			TextView RMShareData1TV=(TextView)act.findViewById(R.id.RMShareData1TV);
			TextView RMShareData2TV=(TextView)act.findViewById(R.id.RMShareData2TV);
			
			TextView RMShareData1TV2=(TextView)act.findViewById(R.id.RMShareData1TV2);
			TextView RMShareData2TV2=(TextView)act.findViewById(R.id.RMShareData2TV2);
			
			String info = this .getString(R.string.share_str1);
			info=String.format(info, msd.inner_pm25_index);
			RMShareData1TV.setText(info);
			
			info = this .getString(R.string.share_str2);
			info=String.format(info, msd.pm25_ratio);
			RMShareData1TV2.setText(info);
			
			info = this .getString(R.string.share_str3);
			info=String.format(info, msd.total_clean_volume);
			RMShareData2TV.setText(info);
			
			info = this .getString(R.string.share_str4);
			info=String.format(info, msd.volumn_ratio);
			RMShareData2TV2.setText(info);
			
			TextView pieChartText = (TextView)act.findViewById(R.id.comp_percent);
			// The ratio is text ending in '%', and the part before it is parsed: "35%" gives "35",
			// so the PercentView gets 35. A ratio without '%' makes indexOf -1 and substring
			// throws.
			String trimText = msd.pm25_ratio.substring(0, msd.pm25_ratio.indexOf('%'));
			int pieNum = Integer.parseInt(trimText);
	        PercentView compView = (PercentView)act.findViewById(R.id.comp_percent_view);
	        compView.percentage = pieNum;
            pieChartText.setText(msd.pm25_ratio);
            
            String trimText2 = msd.volumn_ratio.substring(0, msd.volumn_ratio.indexOf('%'));
            int pieNum2 = Integer.parseInt(trimText2);
            PercentView volView = (PercentView)act.findViewById(R.id.vol_percent_view);
            volView.percentage = pieNum2;
            TextView pieChartText2 = (TextView)act.findViewById(R.id.vol_percent);
            pieChartText2.setText(msd.volumn_ratio);
            
            TextView dayTip = (TextView)act.findViewById(R.id.dayTips);
    	    // nextInt(length) gives 0 to length-1, so any tip can be picked and the array must not
    	    // be empty.
    	    Random rand = new Random();
    	    int length = DayTips.tips.length;
    	    int num = rand.nextInt(length);
    	    Log.i("MyCleanerActivity", "randomn number: " + num);
    	    String tip = DayTips.tips[num];
    	    dayTip.setText(tip);
		}else{
			View RMNOShareDataRL=(View)act.findViewById(R.id.RMNOShareDataRL);
			RMNOShareDataRL.setVisibility(View.VISIBLE);
			View RMShareDataRL=(View)act.findViewById(R.id.RMShareDataRL);
			RMShareDataRL.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the shared progress dialog and posts the result as MSG_SET_CHILDLOCK_FINISHED, whose
	 * handler only shows a toast.
	 */
	private void setChildlock(boolean isLock, final FragmentActivity ctx) {
		showProgressDialog(ctx);
		new Thread(){
			public void run() {
			    Services.Result result = Services.ControlChildLock(MyApp.my_self.token, curCleaner.id, isLock);
			    Message msg=new Message();
			    msg.what=MyCleanerActivity.MSG_SET_CHILDLOCK_FINISHED;
			    msg.obj=result;
			    handler.sendMessage(msg);
			}
		}.start();
	}
	
	Runnable showLeft = new Runnable() {
		
		@Override
		public void run() {
			// First the right layout is forced to its hidden margin, -270*density, and its
			// animations are cancelled, restarting length.
			if (((RelativeLayout.LayoutParams)right_menu.getLayoutParams()).rightMargin!=(int)(density*-270)) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) right_menu.getLayoutParams();
				params.rightMargin = (int)(density*-270);
				right_menu.setLayoutParams(params);
				handler.removeCallbacks(hideRight);
				handler.removeCallbacks(showRight);
				length=404;
			}
			if (length==404) {
				
				length=(int)(-200*density);
			}
			// Each step adds 60*density. With density 2, starting from 404 gives -400, then -280,
			// -160 and -40, and the next step passes 0 and is clamped, so the layout opens in four
			// steps 20 ms apart.
			length = (int) (length+60*density);
			if (length>0) {
				
				length=0;
			}else if (length<0) {
				
				handler.postDelayed(showLeft, am_time);
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) left_menu.getLayoutParams();
			params.leftMargin = length;
			left_menu.setLayoutParams(params);
			if (length==0) {
				length=404;
				handler.removeCallbacks(showLeft);
			}
		}
	};
  
	Runnable hideLeft = new Runnable() {
		
		@Override
		public void run() {
			// If the left layout is partly open, the animation starts from its current margin and
			// any opening run is cancelled.
			if (((RelativeLayout.LayoutParams)left_menu.getLayoutParams()).leftMargin!=0) {
				length = ((RelativeLayout.LayoutParams)left_menu.getLayoutParams()).leftMargin;
				handler.removeCallbacks(showLeft);
			}
			if (length==404) {
				length=0;
			}
			// Each step subtracts 60*density. With density 2 from margin 0: -120, -240, -360, then
			// -480 is clamped to -400 and length goes back to 404.
			length = (int) (length-60*density);
			if (length<(int)(-200*density)) {
				length=(int)(-200*density);
			}else if (length>(int)(-200*density)) {
				handler.postDelayed(hideLeft, am_time); 
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) left_menu.getLayoutParams();
			params.leftMargin = length;
			left_menu.setLayoutParams(params);
			if (length==(int)(-200*density)) {
				length=404;
				handler.removeCallbacks(hideLeft);
			}
		}
	};
	
	Runnable showRight = new Runnable() {
		
		@Override
		public void run() {
			// First the left layout is forced to its hidden margin and its animations are
			// cancelled, setting length to 250.
			if (((RelativeLayout.LayoutParams)left_menu.getLayoutParams()).leftMargin!=(int)(density*-200)) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) left_menu.getLayoutParams();
				params.leftMargin = (int)(density*-200);
				left_menu.setLayoutParams(params);
				handler.removeCallbacks(hideLeft);
				handler.removeCallbacks(showLeft);
				length=250;
			}
			if (length==250) {
				
				length=(int)(density*-200);
			}
			// Steps like showLeft: with density 2, starting from 250 gives -400, then -280, -160
			// and -40, and the next step is clamped at 0.
			length = (int) (length+60*density);
			if (length>0) {
				
				length=0;
			}else if (length<0) {
				
				handler.postDelayed(showRight, am_time);
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) right_menu.getLayoutParams();
			params.rightMargin = length;
			right_menu.setLayoutParams(params);
			if (length==0) {
				length=250;
				handler.removeCallbacks(showRight);
			}
		}
	};
  
	Runnable hideRight = new Runnable() {
		
		@Override
		public void run() {
			// If the right layout is partly open, the animation starts from its current margin and
			// any opening run is cancelled.
			if (((RelativeLayout.LayoutParams)right_menu.getLayoutParams()).rightMargin!=0) {
				length = ((RelativeLayout.LayoutParams)right_menu.getLayoutParams()).rightMargin;
				handler.removeCallbacks(showRight);
			}
			if (length==250) {
				length=0;
			}
			// Steps of -60*density down to -200*density, where length goes back to 250.
			length = (int) (length-60*density);
			if (length<(int)(-200*density)) {
				length=(int)(-200*density);
			}else if (length>(int)(-200*density)) {
				handler.postDelayed(hideRight, am_time);
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) right_menu.getLayoutParams();
			params.rightMargin = length;
			right_menu.setLayoutParams(params);
			if (length==(int)(-200*density)) {
				length=250;
				handler.removeCallbacks(hideRight);
			}
		}
	};
	
	/**
	 * Asks for the opposite of the current mode; the handler flips curCleaner.automatic only when
	 * the server reports success.
	 */
	public void levelSwitchBtnOnClick(View v) {
		
		Log.i("Level Switch", "levelSwitchBtnOnClick Mode: " + curCleaner.automatic);
		showProgressDialog(this);
		fragmentView = fragments.get(curIdx).getRootView();
		new Thread(){
			public void run() {
			    // automatic != 1 is true in manual mode, so the request turns automatic mode on,
			    // and false in automatic mode.
			    Services.Result result = Services.ControlAutomatic(MyApp.my_self.token, curCleaner.id, curCleaner.automatic != 1);
			    Message msg=new Message();
			    msg.what=MyCleanerActivity.MSG_LEVEL_SWITCH_FINISHED;
				msg.obj=result;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Opens the working-time screen for the selected cleaner. Polling stops while it is away, and
	 * onResume starts it again on return.
	 */
	public void setWorkingTimeOnClick(View v) {
		((CheckBox) v).setChecked(true);
		Intent i = new Intent(this, SetWorkingTimeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		i.putExtra("cleaner_id", curCleanerID);
		handler.removeMessages(MSG_CHECK_CLEANER_STATE);
		startActivityForResult(i, REQUEST_CODE_SET_TIME);
		overridePendingTransition(R.anim.dync_in_from_right, R.anim.dync_out_to_left);
	}
	
	public void deleteThisCleaner(View v) {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage("确认删除这个净化器吗？");
		builder.setTitle("删除提示");
		builder.setPositiveButton("确认",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				delCleaner();
			}});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});
		builder.create().show();
	}
	
	/**
	 * Deletes curCleanerID on the server. On success the handler drops it from the map and
	 * restarts the activity to rebuild the pages.
	 */
	protected void delCleaner(){
		showProgressDialog(this);
		new Thread(){
			public void run() {
				Services.Result result = Services.CleanerDelete(MyApp.my_self.token, curCleanerID); 
				Message msg=new Message();
				msg.what=MSG_CLEANER_DEL_FINISHED;
				msg.obj=result;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * When the cleaner is off, this button turns it on instead of opening the detail screen.
	 */
	public void cleanerDetailBtnOnClick(View v) {
		if(curCleaner.is_open == 0){
			CleanerOnOffOnClick(v);
		}else {
			Intent i = new Intent(this,CleanerDetailActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			i.putExtra("cleaner_id", curCleanerID);
			i.putExtra("city", curCleaner.city);
			startActivityForResult(i,REQUEST_CODE_CLEANER_DETAIL);
			overridePendingTransition(R.anim.dync_in_from_right, R.anim.dync_out_to_left);
		}
	}
	
	/**
	 * Static so that other activities can show the same dialog. The reference is replaced each
	 * call, so only the latest dialog can be closed through it.
	 */
	public static void showProgressDialog(Activity ctx) {
		pd = new ProgressDialog(ctx);
		pd.setMessage("正在处理…");
		pd.show();
	}
	
	public static void closeProgressDialog(Activity ctx) {
		if(pd!=null){
			pd.dismiss();
			pd = null;	
		}
	}
	
	/**
	 * In automatic mode the working-time box is clickable and checked; in manual mode it is
	 * neither. A page without the box is ignored.
	 */
	private void setTimeBtnState(View rootView, boolean available) {
		CheckBox setTimeView = (CheckBox) rootView.findViewById(R.id.radio_button_workingtime);
		if (setTimeView != null) {
			setTimeView.setClickable(available);
			setTimeView.setChecked(available);
		}
	}
	
	public void levelBtnOnClick(View v) {
		fragmentView = fragments.get(curIdx).getRootView();
		// The button's tag holds the level as a decimal string.
		final int _level = Integer.parseInt((String)v.getTag());
		Log.i("Level Switch", "levelBtnOnClick: " + _level);
		// The request is skipped only when the cleaner is already manual at that level. For
		// example, in manual mode at level 3, tapping tag "3" does nothing; in automatic mode the
		// same tap is sent and switches to manual.
		if(curCleaner.automatic!=0 || _level!=curCleaner.level) {
			showProgressDialog(this);
			new Thread() {
				public void run() {
					Services.Result result = Services.ControlLevel(MyApp.my_self.token, curCleaner.id, _level);
					Message msg=new Message();
					msg.what=MyCleanerActivity.MSG_SET_LEVEL_FINISHED;
					msg.arg1 = _level;
					msg.obj=result;
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * Opens or closes depending on is_open when the thread runs, and the reply code tells the
	 * handler which of the two was done.
	 */
	public void CleanerOnOffOnClick(View v) {
		showProgressDialog(this);
		new Thread(){
			public void run() {
				Message msg=new Message();
				Services.Result result;
				if (curCleaner.is_open == 0){
					result = Services.ControlOpen(MyApp.my_self.token, curCleanerID);
					msg.what=MyCleanerActivity.MSG_CLEANER_ON_FINISHED;
				}
			    else{
			    	result = Services.ControlClose(MyApp.my_self.token, curCleanerID); 
			    	msg.what=MyCleanerActivity.MSG_CLEANER_OFF_FINISHED;
			    }
			    msg.obj=result;
			    handler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("onActivityResult", "onActivityResult");
		switch (resultCode) {
		case RESULT_CANCELED:
			// The detail screen's back returns the chosen city as newcity.
			if (requestCode == REQUEST_CODE_CLEANER_DETAIL && data != null)
				curCleaner.city = data.getStringExtra("newcity");
            // A cancelled return restarts polling unless a check is already pending.
            if(!handler.hasMessages(MSG_CHECK_CLEANER_STATE)) {
            	handler.sendEmptyMessageDelayed(MSG_CHECK_CLEANER_STATE, cleanerRefreshInterval);
            }
			break;
		default:
			break;
		}
		
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SET_TIME:
				Log.i("Update Preset Time", "Come back from preset working time");
				// The screen being left here stores its times on the shared curCleaner; with none
				// set, nothing is uploaded.
				if (curCleaner.timeSet == null) {
					Log.i("Update Preset Time", "In the break, time is null.");
					break;
				}
				new Thread() {
					public void run() {
						Services.Result result = Services.ControlTimeSet(MyApp.my_self.token, curCleaner.id, curCleaner);
						Log.i("Update Preset Time", "Preset working time: " + result.msg);
					}
				}.start();
				break;
			case REQUEST_CODE_CLEANER_DETAIL:
				// data must be non-null for this request code.
				boolean is_deleted = data.getBooleanExtra("is_deleted", false);
				is_refresh = true;
				if (is_deleted) {
					curCleaner.isShown = false;
					CleanerFragment curCleanerFragment = null; 
					// The fragment is matched by object identity between its cleaner and
					// curCleaner.
					for (Fragment f : fragments) {
						if(f.getClass() != CleanerFragment.class)
							continue;
						CleanerFragment cf = (CleanerFragment) f;
						if (cf.cleaner == curCleaner) {
							curCleanerFragment = cf;
							break;
						} 
					}
					if (curCleanerFragment != null) {
					    fragments.remove(curCleanerFragment);
					    // The entry is removed under the current page's key, then cleanerKeys is
					    // rebuilt from the map so the indexes match the remaining pages.
					    MyApp.cleaners.remove(cleanerKeys[curIdx]);
					    cleanerKeys = new String[MyApp.cleaners.size()];
					    MyApp.cleaners.keySet().toArray(cleanerKeys);
					    // The previous page becomes current; on page 0 the index stays 0.
					    if (curIdx>0) {
					    	flags.get(curIdx).setImageResource(R.drawable.nav1);
					    	curIdx--;
					    	flags.get(curIdx).setImageResource(R.drawable.nav2);
					    }
				    	if (curIdx>-1 && curIdx<cleanerKeys.length) {
						    curCleaner = MyApp.cleaners.get(cleanerKeys[curIdx]);
						    tittle_view.setText(curCleaner.name);
					    }
					    // The last dot is dropped because there is one page less.
					    pageCountLL.removeView(flags.get(flags.size()-1));
					    flags.remove(flags.size()-1);
					}
					// The activity restarts after any deletion, so all pages are rebuilt from the
					// map.
					finish();
				    startActivity(getIntent());
				}
				break;
			case REQUEST_CODE_FOR_SETTING:
				// Sends the settings map back to the server after the settings screen returns OK;
				// the result is only logged.
				new Thread() {
					public void run() {
						Log.i("Update profile:", Services.ProfileUpdate(MyApp.my_self.token, MyApp.my_self.getSettingsMap()).msg);
					}
				}.start();
				break;
			}
		}
	}
	
	public void shareToBtnOnClick(View v){
		// Needs the share data to be cached already, because msd is read without a null check.
		ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// title标题
		oks.setTitle("空气质量排名");
		// text是分享文本
		String info=this.getString(R.string.share_str1my);
		MyShareData msd=MyApp.my_self.myShareData;
		info=String.format(info,msd.city, msd.outer_pm25_index, msd.inner_pm25_index,msd.pm25_ratio);
		String info2=this.getString(R.string.share_str2my);
		info2=String.format(info2, msd.total_clean_volume,msd.volumn_ratio);
		// Any "%%" left in the formatted text is collapsed to a single "%".
		info = info.replace("%%", "%");
		info2 = info2.replace("%%", "%");
		String imgUrl = msd.img;
		// imageUrl是图片的网络路径
		oks.setImageUrl(imgUrl);
		oks.setText(info);
		Log.i("ContinuousSharing", "sharetoBtnOnClick: Image Url: " + imgUrl);
		// 启动分享GUI
		oks.setCallback(new ShareCallback());
		// A completed share goes through ShareCallback, which asks the server whether enough
		// shares were made.
		oks.show(this);
	}
	
	public void cancelShareBtnOnClick(View v) {
		pop.dismiss();
	}
	
	/**
	 * Waits 500 ms, asks the server for the sharing status, and posts it as
	 * MSG_CHECK_CONTINUOUS_SHARING.
	 */
	public void checkContinuousSharing(){
		new Thread(){
			public void run() {
			    try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Services.Result result = Services.ShareCallback(MyApp.my_self.token, 2);
			    Message msg = new Message();
			    msg.what = MSG_CHECK_CONTINUOUS_SHARING;
			    msg.obj = result;
			    handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Errors and cancels are only logged; only a completed share starts the follow-up check.
	 */
	public class ShareCallback implements PlatformActionListener{

		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			throwable.printStackTrace();
			Log.i("PlatformActionListener","出错:"+throwable.getLocalizedMessage());
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
			Log.i("ContinuousSharing", "Sharing successfully");
			// The check runs on its own thread and answers through the handler, so the address
			// dialog opens on the UI thread.
			checkContinuousSharing();
			Log.i("PlatformActionListener onComplete:", platform.getName() + " " + action + " " + data.toString());
			
		}

		@Override
		public void onCancel(Platform platform, int action) {
			Log.i("PlatformActionListener","取消");
		}
		
	}
	
	/**
	 * Shares the text currently shown in the first statistics line to Weibo. Each outcome is sent
	 * to the handler as a text message for a toast.
	 */
	public void shartToWeiboBtnOnClick(View v){
		TextView RMShareData1TV=(TextView)findViewById(R.id.RMShareData1TV);
		String shareText=RMShareData1TV.getText().toString();
		SinaWeibo.ShareParams sp=new SinaWeibo.ShareParams();
		sp.setText(shareText);
		Platform weibo=ShareSDK.getPlatform(SinaWeibo.NAME);
		weibo.SSOSetting(true);
		weibo.setPlatformActionListener(new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				Log.e("shartToWeiboBtnOnClick", throwable.getStackTrace().toString());
				Message msg=new Message();
				msg.obj="分享到新浪微博失败："+throwable.getLocalizedMessage();
				msg.what=MyCleanerActivity.MSG_SHARE_TO_WEIBO_ERROR;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
				Message msg=new Message();
				msg.obj="已成功分享到新浪微博！";
				msg.what=MyCleanerActivity.MSG_SHARE_TO_WEIBO_COMPLETE;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
				Message msg=new Message();
				msg.obj="已取消享到新浪微博！";
				// A cancel reuses the complete code; both codes only show the text they carry.
				msg.what=MyCleanerActivity.MSG_SHARE_TO_WEIBO_COMPLETE;
				handler.sendMessage(msg);
			}
		});
		weibo.share(sp);
	}

	public void childlockBtnOnClick(View v) {
		ChildlockSwitchAsyncTask csat = new ChildlockSwitchAsyncTask(this);
		// Passes true while the cleaner is unlocked (childlock 0), so the request asks for the
		// opposite state.
		csat.execute(curCleaner.childlock == 0);
	}
	
	/**
	 * Keeps its own progress dialog, separate from the static pd, so handler messages do not close
	 * it.
	 */
	public class ChildlockSwitchAsyncTask extends AsyncTask<Boolean, Integer,  Services.Result> {
		private Activity act;
		private ProgressDialog pd;
		
		public ChildlockSwitchAsyncTask (Activity act) {
            this.act = act;
		}
		
		@Override  
        protected void onPreExecute() {
			pd = new ProgressDialog(act);
			pd.show();
        }
		
		@Override
		protected  Services.Result doInBackground(Boolean... args) {
			// Uses curCleanerID as it stands when the task runs in the background.
			return Services.ControlChildLock(MyApp.my_self.token, curCleanerID, args[0]);
		}

		@Override
		protected void onPostExecute( Services.Result r) {
			if(pd!=null){
				pd.dismiss();
				pd=null;
			}
			if(r.success) {
				// 1 - childlock swaps 0 and 1, following the state the server confirmed.
				curCleaner.childlock = 1 - curCleaner.childlock;
				if(curCleaner.childlock == 1){
					Toast.makeText(MyCleanerActivity.this, "儿童锁已上锁", Toast.LENGTH_SHORT).show();
				} else{
					Toast.makeText(MyCleanerActivity.this, "儿童锁已解锁", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(MyCleanerActivity.this, "操作失败:" + r.msg + "！", Toast.LENGTH_SHORT).show();
			}
		}		
	}
}
