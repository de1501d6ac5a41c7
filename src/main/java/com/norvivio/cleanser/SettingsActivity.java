/*
 * Shows and edits the signed-in user's profile held in the shared MyApp.my_self object.
 * PlaceholderFragment fills the views from that object, and the dialog handlers write edits back
 * into it and refresh the matching view; only backBtnOnClick persists it through
 * myApp.putUserToSP. City selection is two chained dialogs fed by cityManager: provinces first,
 * then the cities under the chosen province id. Nickname and mute changes go to the server off the
 * main thread: the nickname through a plain Thread that posts to handler, and the mute toggle
 * through MuteSwitcherChangeAsyncTask. Password and mute-time edits open other activities, and the
 * mute times are read back in onActivityResult.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norvivio.cleanser.Services.Result;
import com.norvivio.cleanser.models.City;
import com.norvivio.cleanser.models.CityDataManager;
import com.norvivio.cleanser.upgrade.InstallPackage;
import com.norvivio.cleanser.utils.DeviceUtils;
import com.norvivio.cleanser.xutilsrequest.CleanerInfoRequest;
import com.norvivio.cleanser.xutilsrequest.OnResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends FragmentActivity {
	
	/**
	 * Message what-codes; within this class only MSG_RENAME_NICKNAME_FINISHED is sent and handled.
	 */
	private static final int MSG_RENAME_NICKNAME_FINISHED = 1;
	public static final int MSG_LOCATION_FINISHED = 3;
    private static final int MSG_LOCALTION_GET_CITYLIST_FINISHED = 2;
    /**
     * Request code passed by setMuteTimeLLOnClick and matched in onActivityResult.
     */
    private static final int REQ_SET_MUTETIME = 0;
	/**
	 * Opened in onCreate and closed in onDestroy, so it is only usable while this activity is
	 * alive.
	 */
	private CityDataManager cityManager;

	/**
	 * Last nickname typed in setNickNameLLOnClick; when a rename succeeds, the handler displays
	 * this field rather than a value from the server.
	 */
	String nickName;
	private MyApp myApp;
	
    public SlidingMenu mSlidingMenu;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// The fragment is added only on a fresh start, because after recreation the fragment
		// manager restores the existing one and a second add would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		cityManager = new CityDataManager(this);
		myApp = (MyApp) getApplication();
		 //左按键菜单
        mSlidingMenu = new SlidingMenu(this);  
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);  
        
        
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);  
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset); 
        mSlidingMenu.setFadeDegree(0.35f);  
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);  
        mSlidingMenu.setMenu(R.layout.slide_menu);
        
        RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.leftMenuGroup);
        radioGroup.check(R.id.LFBtn5);
	}

	/**
	 * Finishes this screen first, then hands the tapped view and this activity to MyApp to pick
	 * the next destination.
	 */
	public void leftMenuBtnOnClick(View v) {
		finish();
		String selIdxStr = (String) v.getTag();
		// The result is discarded, but a null or non-numeric tag throws NumberFormatException
		// here, so every left-menu button needs an integer string tag.
		Integer.parseInt(selIdxStr);
		myApp.leftMenuBtnOnClick(v, this);
	}
	
	 //设置城市
    public void setCityOnClick(View v) {
    	// query(null, ...) supplies the province dialog: cNames sets the order of the items and
    	// the returned map resolves each tapped name back to its City.
    	final ArrayList<String> cNames = new ArrayList<String>();
    	final HashMap<String, City> cities = cityManager.query(null, cNames);
    	final String[] names = new String[cNames.size()];
    	cNames.toArray(names);
    	
		new AlertDialog.Builder(SettingsActivity.this).setTitle("选择省份")
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int itemId) {
						di.dismiss();
						
						// The tapped index picks the name and the name picks the City, so if two
						// entries share a name, the map holds only one of them and both items
						// resolve to it.
						City city = cities.get(names[itemId]);
						// Province fields are written as soon as a province is tapped, whether or
						// not a city is chosen afterwards.
						MyApp.my_self.provinceId = city.id;
						MyApp.my_self.provinceName = city.name;

						final ArrayList<String> cNames = new ArrayList<String>();
						// The second query is keyed by the province id as a string (id 11 becomes
						// "11"), and these locals shadow the outer cNames, cities and names for
						// the city dialog.
						final HashMap<String, City> cities = cityManager.query(String.valueOf(city.id), cNames);
						final String[] names = new String[cNames.size()];
						cNames.toArray(names);
						
						new AlertDialog.Builder(SettingsActivity.this)
								.setTitle("选择城市")
								.setItems(names,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface di,
													int itemId) {
												di.dismiss();
												  
												City chosenCity = cities.get(names[itemId]);
												MyApp.my_self.cityId = chosenCity.id;
												MyApp.my_self.cityName = chosenCity.name;
												// Looked up through the activity at click time
												// because the view belongs to the fragment layout
												// inside R.id.container.
												TextView MSCityNameTV = (TextView)findViewById(R.id.MSCityNameTV);
												MSCityNameTV.setText(MyApp.my_self.provinceName + " " + chosenCity.name);
											}
										})
								.setNegativeButton("确定", null)
								.show();
					}
				}).setNegativeButton("确定", null).show();
    }
    
    //修改姓名
    public void editNameLOnClick(View v){
    	// Each edit dialog works the same way: the EditText starts with the current value, and OK
    	// copies its text into MyApp.my_self and the fragment's TextView. Nothing is stored until
    	// backBtnOnClick runs; Cancel changes nothing.
    	final EditText nameET = new EditText(this);
    	nameET.setText(myApp.my_self.name);
		new AlertDialog.Builder(this).setTitle("请输入姓名").setView(nameET)
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						TextView MSNameTv = (TextView)findViewById(R.id.MSNameTv);
						myApp.my_self.name = nameET.getText().toString();
						MSNameTv.setText(myApp.my_self.name);
					}
				}).setNegativeButton("取消", null)
				.show();
    }
  //修改电话
    public void editTelphoneLOnClick(View v){
    	// Same pattern as editNameLOnClick, applied to the mobile field and its view.
    	final EditText nameET = new EditText(this);
    	nameET.setText(myApp.my_self.mobile);
		new AlertDialog.Builder(this).setTitle("请输入电话").setView(nameET)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						TextView MSTelphoneTv = (TextView)findViewById(R.id.MSTelphoneTv);
						myApp.my_self.mobile = nameET.getText().toString();
						MSTelphoneTv.setText(myApp.my_self.mobile);
					}
				}).setNegativeButton("取消", null)
				.show();
    }
    //修改地址
    public void editAddrLOnClick(View v){
    	// Same pattern as editNameLOnClick, applied to the address field and its view.
    	final EditText nameET = new EditText(this);
    	nameET.setText(myApp.my_self.address);
		new AlertDialog.Builder(this).setTitle("请输入地址").setView(nameET)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						TextView MSAddrTv = (TextView)findViewById(R.id.MSAddrTv);
						myApp.my_self.address = nameET.getText().toString();
						MSAddrTv.setText(myApp.my_self.address);
					}
				}).setNegativeButton("取消", null)
				.show();
    }
    //返回按钮
    public void backBtnOnClick(View v) {
    	// Save before finishing so the in-memory edits from the dialogs survive.
    	myApp.putUserToSP("login_user", myApp.my_self);
	    setResult(RESULT_OK);
	    myApp.setStartActivityFromMenu(false);
	    finish();
	    overridePendingTransition(R.anim.dync_in_from_left, R.anim.dync_out_to_right);
	}
	
    
    @Override
 	public void onBackPressed() {
 		// Runs the same save-and-finish path as the on-screen back button, so the hardware back
 		// key also persists the profile before the default handling.
 		backBtnOnClick(null);
 		super.onBackPressed();
 	}
    
    
    
	@Override
    protected void onDestroy() {
		super.onDestroy();
		cityManager.closeDB();
	}
	
	public void setInformationOnClick(View v) {
		Intent i = new Intent(SettingsActivity.this, UpdatePasswordActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		startActivity(i);
		overridePendingTransition(R.anim.dync_in_from_left, R.anim.dync_out_to_right);
	}

	public void setPasswordLLOnClick(View v) {
		Intent i = new Intent(SettingsActivity.this, UpdatePasswordActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		startActivity(i);
		overridePendingTransition(R.anim.dync_in_from_left, R.anim.dync_out_to_right);
	}
	
	public void setMuteTimeLLOnClick(View v){
		Intent i = new Intent(SettingsActivity.this, SetMuteTimeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		// onActivityResult reads the new times from MyApp.my_self rather than from the returned
		// Intent, so SetMuteTimeActivity must store them there before returning RESULT_OK.
		startActivityForResult(i, REQ_SET_MUTETIME);
		overridePendingTransition(R.anim.dync_in_from_left, R.anim.dync_out_to_right);
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult", "onActivityResult");
		if (resultCode == RESULT_OK) {
    		switch (requestCode) {
    		case REQ_SET_MUTETIME:
    			TextView WTTStartTimeTV = (TextView) findViewById(R.id.WTTStartTimeTV);
    			WTTStartTimeTV.setText(MyApp.my_self.start_time);
    			TextView WTTEndTimeTV = (TextView) findViewById(R.id.WTTEndTimeTV);
    			// The end time gets a leading dash so the two views read as a range, e.g. "22:00"
    			// followed by "-07:00"; the fragment uses the same format.
    			WTTEndTimeTV.setText("-"+MyApp.my_self.end_time);
    			break;
    		}
    	}
	}
	
	
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}
		/**
		 * Filled in onCreateView; the handler finds the nickname view through the activity instead
		 * of through this field.
		 */
		public TextView nickname;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Rebuilds every profile view from MyApp.my_self each time the view is created, so it
			// shows whatever the activity's dialogs last stored there.
			View rootView = inflater.inflate(R.layout.fragment_settings,
					container, false);
			nickname=(TextView)rootView.findViewById(R.id.curnickname);
			nickname.setText(MyApp.my_self.nickname);
			rootView.findViewById(R.id.view_check_version).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sends the installed version name. In the reply, code 1 means the check
					// succeeded, and data then carries needUpdate, plus forceUpdate, updateUrl,
					// title and info when an update exists.
					CleanerInfoRequest.checkVersion(DeviceUtils.getPackageVersionName(getActivity().getApplicationContext()), new OnResult(){

						@Override
						public void onResult(int code, String msg,
								Map<String, Object> data) {
							if(1==code){
								// Unboxing throws if needUpdate is absent, so a code-1 reply must
								// always include it.
								boolean needUpdate = (Boolean)data.get("needUpdate");
								if(needUpdate){
									InstallPackage ip = new InstallPackage(getActivity());
									// Passes the force flag, the download URL, the dialog text and
									// the two button labels ("upgrade now" and "later") to
									// InstallPackage.
									ip.install((Boolean)data.get("forceUpdate"),data.get("updateUrl").toString(),data.get("title").toString(),data.get("info").toString(),"立即升级","稍后升级");
								}else{
									Toast.makeText(getActivity().getApplicationContext(), "当前已是最新版本", Toast.LENGTH_SHORT).show();
								}
							}else{
								// Any code other than 1 shows the server's message unchanged.
								Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							}
							
						}});
					
				}
			});
			
			
			TextView MSNameTv = (TextView) rootView.findViewById(R.id.MSNameTv);
			MSNameTv.setText(MyApp.my_self.name);
			TextView MSTelphoneTv = (TextView) rootView.findViewById(R.id.MSTelphoneTv);
			MSTelphoneTv.setText(MyApp.my_self.mobile);
			TextView MSCityNameTV = (TextView) rootView.findViewById(R.id.MSCityNameTV);
			MSCityNameTV.setText(MyApp.my_self.provinceName + " "
					+ MyApp.my_self.cityName);
			TextView MSAddrTv = (TextView) rootView.findViewById(R.id.MSAddrTv);
			MSAddrTv.setText(MyApp.my_self.address);
			
			TextView WTTStartTimeTV = (TextView) rootView.findViewById(R.id.WTTStartTimeTV);
			WTTStartTimeTV.setText(MyApp.my_self.start_time);
			
			TextView WTTEndTimeTV = (TextView) rootView.findViewById(R.id.WTTEndTimeTV);
			WTTEndTimeTV.setText("-"+MyApp.my_self.end_time);
			
			ToggleButton WTTIsOpenBtn = (ToggleButton)rootView.findViewById(R.id.WTTIsOpenBtn);
			Log.d("MyApp.my_self.silence", " "+(MyApp.my_self.silence == 1));
			// silence 1 means muting is on; any other value shows the toggle off.
			WTTIsOpenBtn.setChecked(MyApp.my_self.silence == 1);
			
			return rootView;
		}
	}

	/**
	 * Runs the blocking Services call on a background thread and hands its Result to handler,
	 * which updates the UI on the main thread.
	 */
	protected void setNickName(String nickName) {
		final String name = nickName;
		new Thread() {

			

			@Override
			public void run() {
				// Logs only whether a token exists, never its value.
				Log.d("my","当前token--"+(MyApp.my_self.token == null ? "null" : "***"));
				Result result = Services.ProfileChangeNickname(
						MyApp.my_self.token, name);

				final Message msg = new Message();
				msg.what = MSG_RENAME_NICKNAME_FINISHED;
				msg.obj = result;
				// The shared nickname is updated on the worker thread before the message is
				// posted, so it already holds the new name when handleMessage runs.
				if ((msg.obj != null) && (result.success)) {
					MyApp.my_self.nickname = name;
					Log.d("my","successful---------nickName");
				}else{
					Log.d("my","fail---------nickName");
				}
				handler.sendMessage(msg);

				
			}

		}.start();
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there. A null Result
	 * means no reply and is reported with the pleasechecknet string.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final Result r = (Result) msg.obj;
			switch (msg.what) {

			case MSG_RENAME_NICKNAME_FINISHED:
				Log.d("my","在服务器上修改完毕！");
				Log.d("my","msg.obj.msg--"+(r == null ? null : r.msg));
				if(r != null && r.success){
					Toast.makeText(SettingsActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
					TextView tv = (TextView) findViewById(R.id.container).findViewById(R.id.curnickname);
					tv.setText(nickName);
					
				}else{
					Toast.makeText(SettingsActivity.this, r == null ? getString(R.string.pleasechecknet) : r.msg, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	String locationCity = "北京";
    Spinner provinceLocal;
    Spinner cityLocal;
	
	public void setNickNameLLOnClick(View view) {
		final EditText nameET = new EditText(this);
		nameET.setText(myApp.my_self.nickname);
		new AlertDialog.Builder(this).setTitle("请输入新的昵称").setView(nameET)
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Log.d("my","开始 修改昵称");
						nickName = nameET.getText().toString();
						// An unchanged nickname sends no request at all.
						if (nickName.equals(MyApp.my_self.nickname)) {
							return;
						} 
						setNickName(nickName);
					}
				}).setNegativeButton("取消", null).show();
	}
	/**
	 * A ToggleButton has already flipped when onClick fires, so isChecked is the requested state
	 * and becomes the task's only argument.
	 */
	public void muteSwitcherBtnOnClick(View v) {
		ToggleButton tb = (ToggleButton)v;
		MuteSwitcherChangeAsyncTask task = new MuteSwitcherChangeAsyncTask(
				this);
		Log.d("muteSwitcherBtnOnClick", " "+tb.isChecked());
		task.execute(tb.isChecked());
	}
	
	
	public class MuteSwitcherChangeAsyncTask extends
			AsyncTask<Boolean, Integer, Result> {
		private ProgressDialog pd;
		private Activity act;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs those two in that
		 * order.
		 */
		private int silence;
	
		public MuteSwitcherChangeAsyncTask(Activity act) {
			this.act = act;
		}
	
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(act);
			pd.setTitle("正在处理");
			pd.show();
		}
	
		@Override
		protected Result doInBackground(Boolean... args) {
			// true maps to 1 and false to 0, the encoding the fragment reads back from
			// MyApp.my_self.silence.
			silence = args[0] ? 1 : 0;
			return Services.ControlSilence(MyApp.my_self.token, MyCleanerActivity.curCleanerID, args[0]);
		}
	
		@Override
		protected void onPostExecute(Result r) {
			// pd is cleared after dismissal so a later pass cannot dismiss it again.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			if (r != null && r.success) {
				Toast.makeText(SettingsActivity.this.getApplicationContext(),
						"静音时间设置成功！", Toast.LENGTH_SHORT).show();
				// Stores the state that was requested, which the toggle shows.
				MyApp.my_self.silence = silence;
			} else {
				Toast.makeText(SettingsActivity.this.getApplicationContext(),
						"设置失败[" + (r == null ? getString(R.string.pleasechecknet) : r.msg) + "]，请稍后重试！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	DialogInterface.OnClickListener provinceListOnClick = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
		}
		
	};
	
}
