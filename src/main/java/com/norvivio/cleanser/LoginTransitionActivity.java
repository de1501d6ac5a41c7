/*
 * A splash screen that waits two seconds, then shows a two-page welcome pager on first launch or
 * otherwise checks for a saved login token. With a token, it saves the user, binds push services
 * and loads the cleaners list on a background thread, then opens a screen chosen by any
 * push-notification extras. Without a token it opens MainActivity. Each step passes to the next as
 * a message on one main-thread handler: MSG_GO_WELCOME, then initWelcome or initNext, then
 * MSG_LOGIN_SUCCESS, then MSG_GET_CLEANERS, which reads notifExtra and notifId as set in onCreate
 * or onNewIntent.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.baidu.android.pushservice.PushManager;
import com.norvivio.cleanser.models.Cleaners;

public class LoginTransitionActivity extends Activity implements Handler.Callback 
{
	private MyApp myApp;
	private int imgIdArray[];

	public static final int MSG_LOGIN_SUCCESS = 0;
	protected static final int MSG_GET_CLEANERS = 1;
	private static final int MSG_GO_WELCOME = 2;
	/**
	 * Action name from a push notification; null means a normal launch, so MSG_GET_CLEANERS takes
	 * the default route. It is cleared after a notification route is taken.
	 */
	String notifExtra;
	/**
	 * Cleaner id from the notification, used by the showCleanserDetail lookup and passed on by
	 * showCleanser.
	 */
	String notifId;

	@Override
	public void onResume() {
        super.onResume();
        Log.i("PUSH_SERVICE", "In LoginTranAct: onResume");
    }
    	
	@Override
    public void onPause(){
        super.onPause();
        Log.i("PUSH_SERVICE", "In LoginTranAct: onPause");
    }

	@Override
    public void onStop(){
        super.onStop();
        Log.i("PUSH_SERVICE", "In LoginTranAct: onStop");
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving during the splash drops its pending welcome or login decision.
		handler.removeMessages(MSG_GO_WELCOME);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Overwrites both fields without calling setIntent, so getIntent still returns the
		// launching intent. The new values only matter if they arrive before MSG_GET_CLEANERS is
		// handled.
		notifExtra = intent.getStringExtra("PushService");
		notifId = intent.getStringExtra("cleaner_id");
		Log.i("PUSH_SERVICE", "In LoginTranAct onNewIntent: notifExtra: "+notifExtra+" cleaner_id: "+notifId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("PUSH_SERVICE", "In LoginTranAct: onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_transition);
		// Cleared first so a launch not from a notification always reaches routing with a null
		// extra.
		resetNotifExtra();
		// Extras are read only when the stored flag says the launch came from a notification; each
		// notification branch below clears that flag.
		if(Utils.isStartFromNotif(getApplicationContext())){
			notifExtra = getIntent().getStringExtra("PushService");
			notifId = getIntent().getStringExtra("cleaner_id");
			Log.i("PUSH_SERVICE", "In LoginTranAct onNewIntent: notifExtra: "+notifExtra+" cleaner_id: "+notifId);
		}
		
		// Created before any message is posted; callbacks run on the main thread through
		// handleMessage.
		handler = new Handler(this);
		myApp = (MyApp) getApplication();
		myApp.checkNetwork();
		// jump to welcome view or onto main view
		Message msg = new Message();
		msg.what = MSG_GO_WELCOME;
		// The two-second splash delay; onDestroy removes this message if the activity goes away
		// first.
		handler.sendMessageDelayed(msg, 2000);
	}

	private ViewPager viewPager;
	private Handler handler;
	private ImageView[] mImageViews;

	private void initNext() {
		// check login session
		MyApp.my_self = myApp.getUserFromSP("login_user");
		// An empty token means no saved session.
		if (MyApp.my_self.token.length() > 0) {
			Log.i("LOGIN INIT","TOKEN: present");
			Message msg=new Message();
			msg.what = MSG_LOGIN_SUCCESS;
			// The message is only queued, so the push binding below runs before MSG_LOGIN_SUCCESS
			// is handled.
			handler.sendMessage(msg);	
			// bind push_service before directly entering the owned cleaner activity
			if (!Utils.hasBind(getApplicationContext())) {  
				  // Binding happens once; hasBind keeps later launches from starting it again.
				  PushManager.startWork(getApplicationContext(), 0,
				    Utils.getMetaValue(this,"api_key"));  
				  Log.i("PUSH_SERVICE","In LoginTransitionActivity: Bind push_service. API KEY: "+Utils.getMetaValue(this,"api_key"));
				 } 
			Log.i("PUSH_SERVICE","In LoginTransitionActivity: Has been bound push_service. API KEY: "+Utils.getMetaValue(this,"api_key"));
			// Same once-only pattern for the app's own server, checked with its own flag.
			if(!Utils.hasBindOwnServer(getApplicationContext())){
				Utils.bindOwnServer(getApplicationContext());
				Log.i("PUSH_SERVICE","In LoginTransitionActivity: bind own server");
			}
			Log.i("PUSH_SERVICE","In LoginTransitionActivity: has bound own server");
		} else {
			Log.i("LOGIN INIT","New Login");
			// jump to main view
				Intent intent = new Intent();
				intent.setClass(LoginTransitionActivity.this, MainActivity.class);
				startActivity(intent);
				// Finishing removes the splash from the back stack, so Back does not return to it.
				finish();
				overridePendingTransition(R.anim.dync_in_from_right,
					R.anim.dync_out_to_left);	
		}
	}

	private void initWelcome() {

		// A missing key marks the first launch. It is written straight away, so the welcome pages
		// appear only once even if the user leaves partway through.
		String firstTime = myApp.getStringFromSP("first_record", null);
		if (firstTime == null) {
			// only welcome once
			findViewById(R.id.logo_pic).setVisibility(View.GONE);
			
			myApp.putStringToSP("first_record", "first_record");

			viewPager = (ViewPager) findViewById(R.id.viewPager);
			viewPager.setVisibility(View.VISIBLE);

			// 2 pages initialization
			imgIdArray = new int[] { R.drawable.w1, R.drawable.w2 };
			// One ImageView per drawable; MyAdapter.getCount returns 2, which matches this array.
			mImageViews = new ImageView[imgIdArray.length];
			for (int i = 0; i < mImageViews.length; i++) {
				ImageView imageView = new ImageView(LoginTransitionActivity.this);
				mImageViews[i] = imageView;
				imageView.setBackgroundResource(imgIdArray[i]);
			}
			viewPager.setAdapter(new MyAdapter());
			viewPager.setOnPageChangeListener(listener);
			
		} else {
			initNext();
		}
	}
	
	
	
	public void resetNotifExtra(){
		 notifExtra = null;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_LOGIN_SUCCESS:
			// Saves the session user again before the cleaners list is loaded.
			myApp.putUserToSP("login_user", MyApp.my_self);
			// check if package initialized
			new Thread() {
				@Override
				public void run() {
					Cleaners cs = myApp.getCleaners();
					if(cs != null)
						MyApp.cleaners = cs.value;
					else
						MyApp.cleaners = null;
					
					Message msg1=new Message();
					msg1.what = MSG_GET_CLEANERS;					
					// arg1 is 1 when a list was loaded and 0 when getCleaners returned null.
					msg1.arg1 = MyApp.cleaners==null?0:1;
					handler.sendMessage(msg1);				
				}				
			}.start();
			
			
			break;
		case MSG_GO_WELCOME:
			initWelcome();
			break;

		case MSG_GET_CLEANERS:
			// Without a cleaners list a notification cannot open its screen either: back to login.
			if(notifExtra == null || msg.arg1 == 0){
				Log.i("PUSH_SERVICE", "In LoginTranAct: MSG_GET_CLEANERS: notifyExtra: "+notifExtra);
				// With a list and no notification, open MyCleanerActivity. Without a list, show a
				// toast, sleep two seconds on a separate thread so the main thread is not held,
				// then open MainActivity.
				if (msg.arg1 == 1) {
					Log.i("PUSH_SERVICE", "In LoginTranAct: not from Notif. About to start MyCleanerAct.");
					Log.i("LOGIN TOKEN:", MyApp.my_self.token != null ? "present" : "missing");
					Intent intent = new Intent();
					intent.setClass(LoginTransitionActivity.this, MyCleanerActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.dync_in_from_right,
							R.anim.dync_out_to_left);
				} else {
					myApp.displayToast(this, getString(R.string.loginexcption_checknet));
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Intent intent = new Intent();
							intent.setClass(LoginTransitionActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.dync_in_from_right,
									R.anim.dync_out_to_left);
						}
					}).start();
				}
			}
			else if("showAirQuality".equalsIgnoreCase(notifExtra)){
				Log.i("PUSH_SERVICE", "In LoginTranAct: about to start showAirQuality");
				// Clears the notification flag so the next normal launch does not reuse these
				// extras.
				Utils.setStartFromNotif(getApplicationContext(),false);
				Intent intent = new Intent();
				intent.putExtra("showQualityMenu", true);
				intent.setClass(LoginTransitionActivity.this, MyCleanerActivity.class);
				startActivity(intent);
				resetNotifExtra();
				finish();
				overridePendingTransition(R.anim.dync_in_from_right,
						R.anim.dync_out_to_left);
			}
			else if("showCleanserDetail".equalsIgnoreCase(notifExtra)){
				Log.i("PUSH_SERVICE", "In LoginTranAct: about to start CleanerDetailAct");
				Utils.setStartFromNotif(getApplicationContext(),false);
				Intent intent = new Intent();
				intent.putExtra("cleaner_id", notifId);
				// The static curCleaner is looked up in the cleaners map by notifId; its city is
				// passed to the detail screen.
				MyCleanerActivity.curCleaner = MyApp.cleaners.get(notifId);
				intent.putExtra("city", MyCleanerActivity.curCleaner.city);
				intent.setClass(LoginTransitionActivity.this, CleanerDetailActivity.class);
				startActivity(intent);
				resetNotifExtra();
				finish();
				overridePendingTransition(R.anim.dync_in_from_right,
						R.anim.dync_out_to_left);
			}
			else if("showCleanser".equalsIgnoreCase(notifExtra)){
				Log.i("PUSH_SERVICE", "In LoginTranAct: about to start showCleanser");
				Utils.setStartFromNotif(getApplicationContext(),false);
				Intent intent = new Intent();
				intent.putExtra("cleaner_id", notifId);
				intent.setClass(LoginTransitionActivity.this, MyCleanerActivity.class);
				startActivity(intent);
				resetNotifExtra();
				finish();
				overridePendingTransition(R.anim.dync_in_from_right,
						R.anim.dync_out_to_left);
			}

			break;
		default:
			break;
		}
		// Returning false also lets the Handler's own handleMessage run.
		return false;
	}

	/**
	 * Serves the two welcome ImageViews. Each view is its own page key, so isViewFromObject
	 * compares identity.
	 */
	public class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
				// The modulo keeps the index within the array for any position.
				final ImageView im = mImageViews[position % mImageViews.length];
				try {
					Log.d("instantiateItem", "instantiateItem: " + position);

					((ViewPager) container).addView(im, 0);

					// tapping the last welcome page continues to login
					if (position == mImageViews.length - 1) {
						// Only the final page gets a listener, so the user must reach it to
						// continue.
						im.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Stops further swiping and a second tap while leaving the welcome pages.
								viewPager.setEnabled(false);
								v.setOnClickListener(null);
								initNext();
							}
						});
					}

				} catch (Exception e) {

				}
			return im;
		}
	}

	/**
	 * Only logs page events; no flow depends on it.
	 */
	ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
			Log.d("my", "onPageSelected: " + arg0);

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			Log.d("my", "onPageScrolled: " + arg0 + "," + arg2);

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			Log.d("my", "onPageSelected: " + arg0);

		}
	};

}
