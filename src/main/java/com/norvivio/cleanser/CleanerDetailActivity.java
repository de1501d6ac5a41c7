/*
 * Shows one purifier's details (name, code, city, firmware versions and up to three filter slots)
 * and lets the user rename or delete it, change its city, open a filter screen and start a
 * firmware update. Each server call runs on a background thread, and its result is posted to a
 * Handler built on this activity, so handleMessage does all the UI work on the main thread,
 * switching on the message code. getDetail runs at creation and again when the filter screen
 * broadcasts its refresh action. finishGetDetail becomes true only after a successful detail load,
 * and the location, filter, delete and rename actions check it first. Firmware update runs
 * updateHardware, then onUpdateResult, then the judgeUpdateState polling loop, which stops once
 * onUpdateStateResult or onDestroy sets finish.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvivio.cleanser.models.Cleaner;
import com.norvivio.cleanser.models.CleanerDetail;
import com.norvivio.cleanser.models.CleanerFilter;
import com.norvivio.cleanser.xutilsrequest.CleanerInfoRequest;
import com.norvivio.cleanser.xutilsrequest.OnResult;

import java.util.Map;

public class CleanerDetailActivity extends FragmentActivity implements
		Handler.Callback {

	/**
	 * Codes 0, 1 and 2 are Handler message codes that handleMessage handles; codes 3 and 4 are
	 * request codes passed to startActivityForResult and checked in onActivityResult.
	 */
	protected static final int MSG_CLEANER_DEL_FINISHED = 1;
	protected static final int MSG_GET_DETAIL_FINISHED = 0;
	protected static final int MSG_REFUSH_FRAGMENT = 5;
	protected static final int MSG_RENAME_FINISHED = 2;
	public static final int REQ_GET_CLEANER_DETAIL = 3;
	public static final int REQ_LOCATION_CITY = 4;

	/**
	 * Comes from the "cleaner_id" extra and is sent with every detail, delete, rename and update
	 * request.
	 */
	private String cid;
	private CleanerDetail cleanerDetail;
	private boolean canClick;
	private ProgressDialog pd;
	/**
	 * Static so that the static PlaceholderFragment can read it; the location result replaces it,
	 * and onBackPressed returns it as "newcity".
	 */
	static String city;
	MyApp myApp;
	Handler handler;
	ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cleaner_detail);
		registReceiver();

		cid = getIntent().getStringExtra("cleaner_id");
		city= getIntent().getStringExtra("city");
		Log.i("my","获得的城市"+city);
		// Stores the position of cid in MyApp.cleaners, or the map's size when cid is not a key.
		MyApp.pagerIdx = getCleanerIdx(cid);
		Log.i("CleanerDetailActivity", "Cleaner ID" + cid);

		myApp = (MyApp) getApplication();
		// The handler must exist before getDetail below, because its worker thread sends its
		// result to it.
		handler=new Handler(this);

		Log.i("my", "detail onCreate");

		getDetail(cid);
		

		// Resetting after getDetail is harmless: its result goes through the main-thread handler,
		// which cannot run until onCreate returns, so this cannot overwrite a true value.
		finishGetDetail = false;//进入页面并无信息加载完成
		// Added only on the first creation; after recreation the fragment manager restores the
		// fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d("Filter", "on Pause");
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
    protected void onDestroy() {
	  // Ends the firmware update polling of judgeUpdateState.
	  finish = true;
	  // unregisterReceiver throws IllegalArgumentException, a RuntimeException, when the receiver
	  // is not registered; that case is logged here.
	  try{
        unregisterReceiver(filterResetReceiver);
	  }catch(RuntimeException e){
		  Log.e("error", e.toString());
		  super.onDestroy();		  
	  }
        super.onDestroy();
    }
	
	 /**
	  * Listens for the action the filter screen sends after a filter reset; onReceive runs on the
	  * main thread, so cid is already set when it fires.
	  */
	 private void registReceiver() {
		 IntentFilter filter=new IntentFilter();
		 filter.addAction("CLEANERFILTERACTIVITY_SENDTO_REFUSH_CLEANERDETAIL");
		 registerReceiver(filterResetReceiver, filter);
	}
	 private void unregistReciver() {
		 unregisterReceiver(filterResetReceiver);
	}

	public BroadcastReceiver filterResetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d("my", "接收到  广播广播");
			String action = intent.getAction();
			if (action
					.equals("CLEANERFILTERACTIVITY_SENDTO_REFUSH_CLEANERDETAIL")) {
				Log.d("my", "接收到  已经完成重置滤芯的操作广播");
				getDetail(cid);
			}
		}

	};

	/**
	 * Always replaces pd with a new dialog but shows it only when MyApp.hasNetwork; otherwise
	 * closePD later dismisses a dialog that was never shown.
	 */
	private void showProgressDialog(Activity ctx) {
		pd = new ProgressDialog(ctx);
		if(MyApp.hasNetwork){
			pd.setMessage("正在加载…");
			pd.show();
			pd.setCancelable(false);
		}
	}
	public void closePD() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	/**
	 * Starts two threads: one fetches the detail and posts MSG_GET_DETAIL_FINISHED, and the other
	 * dismisses this call's dialog after ten seconds if it is still showing.
	 */
	private void getDetail(final String cid) {

		showProgressDialog(this);

		new Thread() {
			@Override
			public void run() {
				Log.d("my", "版本检查=" + MyApp.my_self.token+","+cid);
				Services.Result result = Services.CleanerDetail(
						MyApp.my_self.token, cid);
				Message msg = new Message();
				msg.what = MSG_GET_DETAIL_FINISHED;
				msg.obj = result;
				
				try{
					// Drops a detail result that is still queued, so only this reply stays in the
					// queue for handleMessage.
					if(handler.hasMessages(MSG_GET_DETAIL_FINISHED)){
					   handler.removeMessages(MSG_GET_DETAIL_FINISHED);
					}				
					handler.sendMessage(msg);
					
				}catch(NullPointerException e){
					Log.e("my", "异常");
				}
			}
		}.start();

		// Closes this load's progress dialog if loading takes longer than 10 seconds
		final ProgressDialog loading = pd;
		new Thread() {
			public void run() {
				Log.d("my", "detail   send timer msg");
				try {
					sleep(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(loading.isShowing()){
				loading.dismiss();
				}			

			};
		}.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void backBtnOnClick(View v) {
		this.onBackPressed();
	}

	/**
	 * Opens LocationCity with the current city, but only after the detail has loaded; the chosen
	 * city comes back through onActivityResult as REQ_LOCATION_CITY.
	 */
	public void locationOnClicked(View v) {
		Log.d("my", "点击了 定位按钮");
		if(finishGetDetail){
			Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.putExtra("city", city);
			i.setClass(this, LocationCity.class);
			this.startActivityForResult(i, REQ_LOCATION_CITY);
		}else{
			Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns RESULT_CANCELED with the current city as "newcity", so the caller gets the city even
	 * on back, and drops any queued delete result before finishing.
	 */
	@Override
	public void onBackPressed() {
		Log.i("PUSH_SERVICE", "In CleanerDetailAct: onBackPressed");
		Intent intent = new Intent();
		intent.putExtra("newcity", city);
		this.setResult(Activity.RESULT_CANCELED, intent);
		if (handler.hasMessages(MSG_CLEANER_DEL_FINISHED))
			handler.removeMessages(MSG_CLEANER_DEL_FINISHED);
		if (handler.hasMessages(MSG_CLEANER_DEL_FINISHED))
			handler.removeMessages(MSG_CLEANER_DEL_FINISHED);
		if (handler.hasMessages(MSG_CLEANER_DEL_FINISHED))
			handler.removeMessages(MSG_CLEANER_DEL_FINISHED);
		finish();

		super.onBackPressed();
	}

	/**
	 * Fills the name and code from MyCleanerActivity.curCleaner and the city from the static
	 * field, so the screen shows data before the server replies; handleMessage later writes the
	 * server's name and code into the same views.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.product_inf, container,
					false);
			
			TextView cleanerNameTV = (TextView) rootView.findViewById(R.id.cleanerNameTV);
			cleanerNameTV.setText(MyCleanerActivity.curCleaner.name);
			
			TextView cleanerIDTV = (TextView) rootView.findViewById(R.id.cleanerIDTV);
			cleanerIDTV.setText(MyCleanerActivity.curCleaner.qrcode);
			
			TextView tv=(TextView) rootView.findViewById(R.id.curcity);
			tv.setText(city);
			
			return rootView;
		}
	}

	/**
	 * Walks the keys in the key set's iteration order and returns the matching position. For keys
	 * [a, b, c], "b" gives 1, while "z" or null gives 3, the map's size.
	 */
	public int getCleanerIdx(String cleanerId) {
		String[] cleanerKeys = new String[MyApp.cleaners.size()];
		MyApp.cleaners.keySet().toArray(cleanerKeys);
		int i = 0;
		for (String key : cleanerKeys) {
			if (key.equals(cleanerId)) {
				Log.i("PUSH_SERVICE", "In CleanerDetailAct: idx (loop): " + i);
				return i;
			}
			i++;
		}
		Log.i("PUSH_SERVICE", "In CleanerDetailAct: idx: " + i);
		return i;
	}

	/**
	 * Always returns false. A message whose obj is null returns before the switch, so its code is
	 * never looked at.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		Services.Result r = (Services.Result) msg.obj;
		if(r==null){
			return false;
		}
		
		switch (msg.what) {
		case MSG_GET_DETAIL_FINISHED:
			closePD();
			if (r == null || !r.success) {
				
				displayToast("获取净化器信息失败：" + r.msg);
				break;
			
			} else {
				finishGetDetail=true;
				// The first element of r.value is taken as the CleanerDetailResult.
				Services.CleanerDetailResult cdr = (Services.CleanerDetailResult) r.value.get(0);
				cleanerDetail = cdr.detail;

				TextView cleanerNameTV = (TextView) findViewById(R.id.cleanerNameTV);
				cleanerNameTV.setText(cdr.detail.name);

				TextView cleanerIDTV = (TextView) findViewById(R.id.cleanerIDTV);
				cleanerIDTV.setText(cdr.detail.qrcode);

				version = cleanerDetail.version;
				update = cleanerDetail.update;
				latestVersion = cleanerDetail.latestVersion;
				TextView tv_version = (TextView) findViewById(R.id.tv_version_info);
				TextView tv_lastVersion = (TextView) findViewById(R.id.tv_lastversion_info);
				TextView tv_lastVersionName = (TextView) findViewById(R.id.tv_lastversion);
				Button bt_update = (Button) findViewById(R.id.bt_update);
				tv_version.setText(version);			
				tv_lastVersion.setText(latestVersion);
				// Hides the latest-version row when it matches the installed version; the next
				// check also hides it when latestVersion is null or empty. For example, version
				// "1.0" with latestVersion "" first shows the row, then hides it.
				if (version.equals(latestVersion)) {
					tv_lastVersion.setVisibility(View.GONE);
					tv_lastVersionName.setVisibility(View.GONE);
				} else {					
					tv_lastVersion.setVisibility(View.VISIBLE);
					tv_lastVersionName.setVisibility(View.VISIBLE);
				}
				if(latestVersion==null||latestVersion.length()==0){
					tv_lastVersionName.setVisibility(View.GONE);
					tv_lastVersion.setVisibility(View.GONE);	
				}
				// The update button is shown and wired to updateListener only when the server
				// reports update == 1.
				if (update == 1) {
					bt_update.setClickable(true);
					bt_update.setOnClickListener(updateListener);
					bt_update.setVisibility(View.VISIBLE);
				} else {
					bt_update.setClickable(false);
					bt_update.setVisibility(View.GONE);
				}

				// Stores the fresh filter list on the shared curCleaner for other screens.
				MyCleanerActivity.curCleaner.filter = cdr.detail.filters;

				// Slot i uses index i of the three parallel id arrays. Filters beyond the third
				// are ignored, and slots with no filter are hidden. Slots open the filter screen
				// only for purifier type 1 or 4.
				for (int i = 0; i < 3; i++) {
					RelativeLayout l = (RelativeLayout) findViewById(filtersLayout[i]);
					if (i < cdr.detail.filters.size()) {
						final CleanerFilter f = cdr.detail.filters.get(i);
						Log.d("cleaner", "cleaner type-----" +MyCleanerActivity.curCleaner.type );
					    if (MyCleanerActivity.curCleaner.type == 4 || MyCleanerActivity.curCleaner.type == 1 ) {
					    	l.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								filterOnClick(v, f);
							}
						});
					    	
					    }
						TextView fTv = (TextView) findViewById(filtersTv[i]);
						fTv.setText(f.name);
						TextView lifeTv = (TextView) findViewById(filtersLTv[i]);
						// A remaining life of "0%" gets a replacement notice added; any other
						// value, such as "35%", is shown unchanged.
						if(!f.surplus_life.equals("0%")){
							lifeTv.setText(String.valueOf(f.surplus_life));
						}else{
							lifeTv.setText(f.surplus_life+"，需要更换");
						}
						
					} else {
						l.setVisibility(View.GONE);
					}

				}
			}
			break;

		// On success the activity always finishes, but sets RESULT_OK with "is_deleted" only when
		// cid is still a key in MyApp.cleaners.
		case MSG_CLEANER_DEL_FINISHED:
			closePD();
			if (r.success) {
				if (MyApp.cleaners.containsKey(cid)) {
					
					Intent intent=getIntent();
					intent.putExtra("is_deleted", true);
					this.setResult(Activity.RESULT_OK, intent);
				}

				finish();
			} else {
				displayToast("删除失败：" + r.msg);
			}
			break;

		// setName's worker thread has already stored the new name in cleanerDetail before posting
		// on success, so that name is copied to curCleaner. On failure cleanerDetail still holds
		// the old name, which is shown again.
		case MSG_RENAME_FINISHED:
			closePD();
			if (r.success) {
				Cleaner c = MyCleanerActivity.curCleaner;
				c.name = cleanerDetail.name;
				Log.i("MSG_RENAME_FINISHED", "OK");
			} else {
				((TextView) findViewById(R.id.cleanerNameTV)).setText(cleanerDetail.name);
				displayToast("重命名失败：" + r.msg);
			}
			break;
			
	
		}
		return false;
	}


	/**
	 * Index i of filtersLayout, filtersTv and filtersLTv belongs to the same filter slot.
	 */
	int[] filtersLayout = { R.id.filter1Layout, R.id.filter2Layout,
			R.id.filter3Layout };

	int[] filtersTv = { R.id.fn1Tv, R.id.fn2Tv, R.id.fn3Tv };
	int[] filtersLTv = { R.id.fn1lTv, R.id.fn2lTv, R.id.fn3lTv };

	/**
	 * Switches on the result code first. A RESULT_OK location result replaces the static city and
	 * updates the curcity view inside the fragment container.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			if(requestCode==REQ_LOCATION_CITY){
				Log.d("my", "完成 城市定位0:"+data.getStringExtra("city"));
				Toast.makeText(this, "当前城市："+data.getStringExtra("city"), Toast.LENGTH_SHORT).show();
				
				 TextView tv=(TextView) findViewById(R.id.container).findViewById(R.id.curcity);
				city=data.getStringExtra("city");
				 tv.setText(city);
				
			}else if (requestCode ==REQ_GET_CLEANER_DETAIL) {				
				   handler.sendEmptyMessage(MSG_GET_DETAIL_FINISHED);				
			}			
			break;
			
		case Activity.RESULT_CANCELED:
			break;
		case Activity.RESULT_FIRST_USER:
			break;
		}
	}

	/**
	 * Sends the filter's id and name to CleanerFilterActivity; its reset broadcast is what makes
	 * filterResetReceiver reload the detail.
	 */
	public void filterOnClick(View v, CleanerFilter filter) {
		
		if(finishGetDetail){
			Log.d("cleaner", "filter 点击");
			Intent intent = new Intent(this, CleanerFilterActivity.class);
			intent.putExtra("filter_id", filter.id);
			intent.putExtra("name", filter.name);
			startActivityForResult(intent, REQ_GET_CLEANER_DETAIL);
			overridePendingTransition(R.anim.dync_in_from_left,
					R.anim.dync_out_to_right);
		}else {
			Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Refreshes MyApp.hasNetwork first. With a network but no loaded detail, nothing happens and
	 * no message is shown.
	 */
	public void delCleanerBtnOnClick(View v) {
		myApp.checkNetwork();
		if(MyApp.hasNetwork){
			if(finishGetDetail){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确认删除这个净化器吗？");

			builder.setTitle("删除提示");

			builder.setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							delCleaner();
						}
					});
			// 取消
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
		}else{
			Toast.makeText(this, "网络异常！", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Runs the delete request on a background thread and posts MSG_CLEANER_DEL_FINISHED with its
	 * result.
	 */
	protected void delCleaner() {
		showProgressDialog(this);

		new Thread() {
			@Override
			public void run() {
				Services.Result result = Services.CleanerDelete(
						MyApp.my_self.token, cid);
				Message msg = new Message();
				msg.what = MSG_CLEANER_DEL_FINISHED;
				msg.obj = result;
				Log.d("my", msg.obj.toString());
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The input is prefilled with the current name; confirming passes the text to setName, which
	 * ignores an unchanged name.
	 */
	public void editNameLOnClick(View v) {
		myApp.checkNetwork();
		if(MyApp.hasNetwork){
			if(finishGetDetail){
			final EditText nameET = new EditText(this);
			nameET.setText(this.cleanerDetail.name);
			new AlertDialog.Builder(this)
					.setTitle("请输入净化器名称")
					.setView(nameET)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									setName(nameET.getText().toString());
								}
							}).setNegativeButton("取消", null).show();
		}
		}else{
			Toast.makeText(this, "网络异常！", Toast.LENGTH_SHORT).show();
		}
	}

	protected void setName(final String newName) {
		// An unchanged name sends no request; a changed one is shown at once, before the server
		// answers, and the old one is shown again if the server refuses it.
		if (!newName.equals(this.cleanerDetail.name)) {
			TextView cleanerNameTV = (TextView) findViewById(R.id.cleanerNameTV);
			cleanerNameTV.setText(newName);
			showProgressDialog(this);
			new Thread() {
				@Override
				public void run() {
					Services.Result result = Services.CleanerUpdate(
							MyApp.my_self.token, cid, newName);
					Message msg = new Message();
					msg.what = MSG_RENAME_FINISHED;
					msg.obj=result;
					// cleanerDetail.name is updated here, before the message is sent, so
					// handleMessage reads the new name on success.
					if (msg.obj != null && result.success) {
						cleanerDetail.name = newName;						
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(CleanerDetailActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
							}
						});
					}
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	public void displayToast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks for confirmation before calling updateHardware; cancelling only closes the dialog.
	 */
	View.OnClickListener updateListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					CleanerDetailActivity.this);
			builder.setTitle("升级提示");
			builder.setMessage("确定升级净化器固件？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					updateHardware();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});
			builder.create().show();

		}
	};

	/**
	 * Set from the most recent successful detail load.
	 */
	String version;
	int update;
	String latestVersion;

	/**
	 * Firmware update spinner; onUpdateResult creates it and onUpdateStateResult dismisses it when
	 * the device reports it has finished.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * Always toasts the status and message; only the message "success" opens the spinner and
	 * starts polling.
	 */
	OnResult onUpdateResult = new OnResult() {

		@Override
		public void onResult(int status, String msg, Map<String, Object> data) {

			Toast.makeText(CleanerDetailActivity.this, status + "," + msg,
					Toast.LENGTH_SHORT).show();
			if (msg.equals("success")) {
				progressDialog = new ProgressDialog(CleanerDetailActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setTitle("固件升级中...");
				progressDialog.setMessage("请勿关闭界面！");
				progressDialog.show();
				judgeUpdateState();

			}
		}
	};
	/**
	 * Volatile because the polling thread reads it while other threads write it.
	 */
	volatile boolean finish = false;
	/**
	 * The local variable finish hides the field, so the field is set through
	 * CleanerDetailActivity.this. A non-1 status shows the server message, and polling goes on.
	 */
	OnResult onUpdateStateResult = new OnResult() {

		@Override
		public void onResult(int status, String msg, Map<String, Object> data) {
			if (status == 1) {
				if (data != null) {
					int finish = (Integer) data.get("finish");
					if (finish == 1 && progressDialog != null) {
						progressDialog.dismiss();
						CleanerDetailActivity.this.finish = true;

					} else {
						Log.d("轮询获取的finish值：", "" + finish);
					}
				}
			} else {
				Toast.makeText(CleanerDetailActivity.this, msg,
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * Sends the resources, token and cid; the reply goes to onUpdateResult.
	 */
	public void updateHardware() {
		CleanerInfoRequest.updateHardware(getResources(), MyApp.my_self.token,
				cid, onUpdateResult);
	}

	// Polls the firmware update state every 5 seconds until it reports finished
	public void judgeUpdateState() {
		// Cleared before the thread starts, so a true value left by an earlier update does not end
		// the new loop at once. Each pass sleeps before it asks, so the first request goes out
		// after five seconds.
		finish = false;
		new Thread() {
			public void run() {
				// The loop ends after a state reply with status 1 and finish == 1 while
				// progressDialog is non-null, or when the screen is destroyed; until then it polls
				// every 5 seconds.
				while (!finish) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					CleanerInfoRequest.getUpdateState(getResources(),
							MyApp.my_self.token, cid, onUpdateStateResult);
				}

			}
		}.start();
	}
	/**
	 * True only after a successful detail load; never set back to false while the screen lives.
	 */
	private boolean finishGetDetail=false;
}
