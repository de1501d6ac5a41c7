/*
 * Walks the user through adding a cleaner device on one screen that swaps fragments inside a
 * single container. The steps are: choose scanning or typing the device ID, check that ID with the
 * server, enter the Wi-Fi name and password, start EasySdk with the password while polling it for
 * the device's reply, then name the device and register it. The int state records which step is
 * showing (-1 first choice, 0 scanner, 1 ID input, 2 Wi-Fi, 3 connect, 4 loading, 5 name), and
 * point picks the progress image from top_state. Server calls run on plain threads and report back
 * through myHandler, which makes the screen changes on the main thread. The on-screen back button
 * and the hardware back key follow the same backward rules, and Close() has to run whenever
 * pairing is abandoned so the SDK stops and recv stops polling.
 */
package com.norvivio.cleanser.easy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvivio.cleanser.MyApp;
import com.norvivio.cleanser.MyCleanerActivity;
import com.norvivio.cleanser.R;
import com.norvivio.cleanser.Services;
import com.norvivio.cleanser.models.Cleaners;

import java.util.ArrayList;
import java.util.HashMap;

import yhq.jad.easysdk.EasySdk;

public class EasyConnectActivity extends FragmentActivity {
	TextView back;
	TextView next;
	FragmentManager fm;
	Fragment first, input, connect, loading, message, name;
	ZxingFragment zxing;
	/**
	 * Static, so a WifiFragment created here outlives this activity and is reused by later
	 * instances while it is non-null.
	 */
	static WifiFragment wifi;
	LinearLayout container;
	ArrayList<HashMap<String, Object>> listItem;
	/**
	 * Index into top_state and so must stay in 0..4; onResume redraws the progress image from it.
	 */
	int point;
	boolean peldaVik=false;
	Handler handler = new Handler();
	private EasySdk sdk = new EasySdk();
	/**
	 * Set from the first two characters of cleanerID: "01" gives 1 and "03" gives 2. Any other
	 * prefix leaves the previous value, starting at 1.
	 */
	private int cleanerType = 1;
	/**
	 * Step currently on screen: -1 first choice, 0 scanner, 1 ID input, 2 Wi-Fi form, 3 connect, 4
	 * waiting for the device, 5 naming. Both back handlers and the next button switch on it.
	 */
	int state = -1;
	// MSG_CODE
	public static final int MSG_GET_CLEANER_ID = 10;
	/**
	 * Its obj is the hex string built by recv, which becomes mac_add. It is null when the server
	 * marks the device as simple.
	 */
	protected static final int MSG_TO_SET_NAME = 11;
	protected static final int MSG_CLEANER_CREATED = 12;
	protected static final int MSG_GET_CLEANERS = 13;
	protected static final int MSG_TO_INPUT_WIFI_INFO = 14;
	/**
	 * Posted by recv once 200 polls in a row have returned no data.
	 */
	protected static final int MSG_CANNOT_TO_CLEANER = 15;
	protected String cleanerName;
	ImageView spv;
	/**
	 * Five progress images in step order, indexed by point.
	 */
	int[] top_state = {R.drawable.esay_connect_1,R.drawable.esay_connect_2,R.drawable.esay_connect_3,R.drawable.esay_connect_4,R.drawable.esay_connect_5};
	/**
	 * True only between sdk.Start and Close(), so sdk.Stop is called only on an SDK that was
	 * started.
	 */
	boolean sdkSign = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the user waits up to about twenty seconds for the device
		// to answer.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_easy_connect);
		back = (TextView) findViewById(R.id.connect_back);
		spv = (ImageView)findViewById(R.id.point);
		container = (LinearLayout) findViewById(R.id.container);
		next = (TextView) findViewById(R.id.connect_next);
		fm = getSupportFragmentManager();
		first = new FirstFragment();
		((FirstFragment) first).setOnClickListener(listener);
		fm.beginTransaction().replace(R.id.container, first).commit();
		// The next button stays hidden on the first screen until the user picks manual entry.
		next.setVisibility(View.GONE);
		back.setOnClickListener(listener);
		next.setOnClickListener(listener);
		myApp = (MyApp) getApplication(); 
		sdkSign = false;
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.connect_back) {
				switch (state) {
				// On the first screen the back button leaves the flow through onBackPressed.
				case -1:
					onBackPressed();
					break;
				case 0:
				case 1:
				case 2:
					// States 0 to 2 return to the first choice screen and restore the back
					// button's normal look and text, which zxing() changes to "  返回".
					back.setVisibility(View.VISIBLE);
					if (first == null) {
						first = new FirstFragment();
						((FirstFragment) first).setOnClickListener(listener);
					}
					fm.beginTransaction()
							.setCustomAnimations(R.anim.dync_in_from_left,R.anim.dync_out_to_right)
							.replace(R.id.container, first).commit();
					state = -1;
					point = 0;
					spv.setVisibility(View.VISIBLE);
					spv.setImageResource(top_state[point]);
					back.setBackgroundColor(Color.WHITE);
					back.setTextColor(0xff52b4db);
					back.setText("  上一步");
					next.setVisibility(View.GONE);
					break;
				case 4:
				case 3:
					if (wifi == null) {
						wifi = new WifiFragment();
					}
					fm.beginTransaction().setCustomAnimations(R.anim.dync_in_from_left,R.anim.dync_out_to_right).replace(R.id.container, wifi).commit();
					state = 2;
					point = 1;
					next.setVisibility(View.VISIBLE);
					spv.setVisibility(View.VISIBLE);
					spv.setImageResource(top_state[point]);
					// Leaving the connect or waiting step stops the SDK and cancels pending recv
					// runs, so a late device reply cannot jump to the naming screen.
					Close();
					break;
				default:
					break;
				}
			} else if (v.getId() == R.id.connect_next) {
				switch (state) {
				case 0:
					if(input==null){
						input = new InputFragment();
					}
					fm.beginTransaction().setCustomAnimations(R.anim.dync_in_from_right, R.anim.dync_out_to_left).replace(R.id.container, input).commit();
					state = 1;
					break;
				case 1:
					EditText InputCleanerIDET = (EditText) findViewById(R.id.InputCleanerIDET);
					String icid = InputCleanerIDET.getText().toString();
					// An empty ID shows a toast and keeps state at 1. Otherwise the server check
					// decides the next screen through MSG_TO_INPUT_WIFI_INFO.
					if (icid.length() == 0) {
						myApp.displayToast(EasyConnectActivity.this,"请输入净化器序列号！ ");
						break;
					} else {
						cleanerID = icid;
						checkCleanerIsAdd(icid, MSG_TO_INPUT_WIFI_INFO);
						break;
					}
				case 2:
					back.setVisibility(View.INVISIBLE);
					TextView input_wifi_name = (TextView) findViewById(R.id.input_wifi_name);
					wifi_name = input_wifi_name.getText().toString();
					EditText input_wifi_pwd = (EditText) findViewById(R.id.input_wifi_pwd);
					wifi_pwd = input_wifi_pwd.getText().toString();
					// cleanerID must have at least two characters here. Manual entry reaches this
					// step only with a non-empty ID.
					if (cleanerID.substring(0, 2).equals("01")) {
						cleanerType  = 1;
					} else if (cleanerID.substring(0, 2).equals("03")) {
						cleanerType  = 2;
					}
					// Both branches build a new ConnectFragment, so it always gets the current
					// cleanerType even if the ID changed since the last visit.
					if(connect==null){
						connect = new ConnectFragment(cleanerType);
					}else{
						connect = null;
						connect = new ConnectFragment(cleanerType);
					}
					fm.beginTransaction().setCustomAnimations(R.anim.dync_in_from_right,R.anim.dync_out_to_left).replace(R.id.container,connect).commit();
					state = 3;
					point =1;
					spv.setVisibility(View.VISIBLE);
					spv.setImageResource(top_state[point]);
					break;
				case 3:
					back.setVisibility(View.VISIBLE);
					// sdk.Start receives the password bytes and the password's character count.
					// sdkSign is then set so Close() will stop it.
					int len = wifi_pwd.length();
					byte[] psk_data=wifi_pwd.getBytes();
					if (loading == null) {
						loading = new WifiLoadingFragment(cleanerType);
					}
					fm.beginTransaction()
							.setCustomAnimations(R.anim.dync_in_from_right,
									R.anim.dync_out_to_left)
							.replace(R.id.container, loading).commit();
					state = 4;
					// Resetting timeCount gives every attempt the full 200 polls before recv gives
					// up.
					timeCount = 0;
					sdk.Start(psk_data,len);
					sdkSign = true;
					// The first poll runs right away; recv reposts itself until the device answers
					// or it times out.
					handler.post(recv);
					Log.d("my", wifi_name);
					point =2;
					next.setVisibility(View.GONE);
					spv.setVisibility(View.VISIBLE);
					spv.setImageResource(top_state[point]);
					break;
				case 4:
					if(name==null){
						name= new NameFragment();
					}
					fm.beginTransaction().setCustomAnimations(R.anim.dync_in_from_right, R.anim.dync_out_to_left).replace(R.id.container, name).commit();
					state = 5;
					// Uses the last progress image (4), whereas reaching the name step through
					// MSG_TO_SET_NAME uses image 3.
					point =4;
					spv.setVisibility(View.VISIBLE);
					spv.setImageResource(top_state[point]);
					back.setVisibility(View.GONE);
					next.setVisibility(View.VISIBLE);
					next.setText("完成  ");
					break;
				case 5:
					//这是给新添加的净化器起的名字
					EditText cleanerNameET = (EditText) findViewById(R.id.cleanerNameET);
					cleanerName = cleanerNameET.getText().toString();
					// The progress dialog comes from MyCleanerActivity and is closed when
					// MSG_CLEANER_CREATED arrives.
					MyCleanerActivity.showProgressDialog(EasyConnectActivity.this);
					addCleanerToServer();
					break;
				default:
					break;
				}
				// Any next press clears isZxing, so onResume no longer reopens the scanner.
				isZxing = false;
			} else if (v.getId() == R.id.code_btn_start) {
				// 跳转到扫描界面
				zxing();
			} else if (v.getId() == R.id.code_btn_input) {
				if(input==null){
					input = new InputFragment();
				}
				fm.beginTransaction().setCustomAnimations(R.anim.dync_in_from_right, R.anim.dync_out_to_left).replace(R.id.container, input).commit();
				state = 1;
				point = 0;
				spv.setVisibility(View.VISIBLE);
				spv.setImageResource(top_state[point]);
				next.setVisibility(View.VISIBLE);
				isZxing = false;
			}

		}
	};

	/**
	 * True while the scanner step is expected on screen. onResume then calls zxing() again to
	 * rebuild the scanner fragment.
	 */
	boolean isZxing = false;

	private void zxing() {
		isZxing = true;
		if (zxing == null) {
			zxing = new ZxingFragment();
			zxing.setOnFinsh(onFinsh);
		} else {
			// The old scanner fragment is removed and a fresh one is created. The replacement
			// listener behaves like the onFinsh field, without its log line.
			fm.beginTransaction().remove(zxing).commit();
			zxing = new ZxingFragment();
			onFinsh = new ZxingFragment.OnFinsh() {
				@Override
				public void onFinish(String result) {
					cleanerID = result;
					if (cleanerID.substring(0, 2).equals("01")) {
						cleanerType  = 1;
					} else if (cleanerID.substring(0, 2).equals("03")) {
						cleanerType  = 2;
					}
					checkCleanerIsAdd(cleanerID, MSG_TO_INPUT_WIFI_INFO);
				}
			};
			zxing.setOnFinsh(onFinsh);
		}
		fm.beginTransaction().setCustomAnimations(R.anim.bugforblackreen_in, R.anim.bugforblackscreen_out).replace(R.id.container, zxing).commit();
		state = 0;
		point =0;
		spv.setVisibility(View.VISIBLE);
		spv.setImageResource(top_state[point]);
		back.setText("  返回");
	}

	/**
	 * Receives the scanned string, sets cleanerType from its first two characters as the manual
	 * path does, and asks the server about the ID.
	 */
	ZxingFragment.OnFinsh onFinsh = new ZxingFragment.OnFinsh() {

		@Override
		public void onFinish(String result) {
			cleanerID = result;
			if (cleanerID.substring(0, 2).equals("01")) {
				cleanerType  = 1;
			} else if (cleanerID.substring(0, 2).equals("03")) {
				cleanerType  = 2;
			}
			Log.d("my","对扫描结果进行截取  用于判断 机器型号"+cleanerID);
			checkCleanerIsAdd(cleanerID, MSG_TO_INPUT_WIFI_INFO);
		}
	};

	public String wifi_name, wifi_pwd;

	@Override
	public void onResume() {
		super.onResume();
		// Coming back to the scanner step rebuilds the scanner, so the camera view is created
		// again after the pause.
		if (isZxing) {
			zxing();
		}
		spv.setVisibility(View.VISIBLE);
		spv.setImageResource(top_state[point]);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("test", "state=" + state);
			// Mirrors the back button: -1 leaves, 0 to 2 go to the first screen, 3 and 4 go back
			// to the Wi-Fi form and stop pairing. State 5 has no case, so the key is swallowed
			// there.
			switch (state) {
			case -1:
				onBackPressed();
				break;
			case 0:
			case 1:
			case 2:
				if (first == null) {
					first = new FirstFragment();
					((FirstFragment) first).setOnClickListener(listener);
				}
				fm.beginTransaction()
						.setCustomAnimations(R.anim.dync_in_from_left,
								R.anim.dync_out_to_right)
						.replace(R.id.container, first).commit();
				state = -1;
				point = 0;
				spv.setVisibility(View.VISIBLE);
				spv.setImageResource(top_state[point]);
				back.setBackgroundColor(Color.WHITE);
				back.setTextColor(0xff52b4db);
				back.setText("  上一步");
				next.setVisibility(View.GONE);
				break;
			case 3:
			case 4:
				if (wifi == null) {
					wifi = new WifiFragment();
				}
				fm.beginTransaction().setCustomAnimations(R.anim.dync_in_from_left,R.anim.dync_out_to_right)
						.replace(R.id.container, wifi).commit();
				state = 2;
				point = 1;
				next.setVisibility(View.VISIBLE);
				spv.setVisibility(View.VISIBLE);
				spv.setImageResource(top_state[point]);
				Close();
				break;

			}
			// The back key is always consumed, so super never handles it. That is why myHandler
			// can call this method with a null event.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	protected MyApp myApp;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == EasyConnectActivity.this.RESULT_OK) {
			Log.d("my", "onActivityResult");
		}
	}

	/**
	 * Counts empty polls since the last sdk.Start; recv gives up at 200.
	 */
	protected int timeCount = 0;

	Runnable recv = new Runnable() {

		@Override
		public void run() {
			byte[] recv_data = null;
			try {
				// An exception from the SDK is logged and treated like "no data yet", so polling
				// continues.
				recv_data = sdk.chek_data();
			} catch (Exception e) {
				Log.d("my", "exception------" + e.toString());
				e.printStackTrace();
			}
			if (recv_data != null) {
				Log.d("my", "信息内容-----" + recv_data.toString());
				int len = recv_data.length;
				Log.d("my", "信息长度------" + recv_data.length);
				String StrHead = "";
				// A 42-byte reply carries an IPv4 address in bytes 32 to 35 (logged only) and six
				// bytes at 36 to 41 that become StrHead.
				if (len == 42) {
					int temp;
					String Ip = "IP=";
					Ip += (recv_data[32] & 0xFF) + "."
							+ (recv_data[33] & 0xFF) + "."
							+ (recv_data[34] & 0xFF) + "."
							+ (recv_data[35] & 0xFF);
					String strtemp = "";
					// Each signed byte becomes two lowercase hex digits. For example, -1 plus
					// 0x100 gives 255, which is "ff", and 10 gives "a", which is padded to "0a".
					// Six bytes give 12 characters.
					for (int j = 36; j < 42; j++) {
						if (recv_data[j] < 0) {
							temp = recv_data[j]+0x0100;
						}
						else {
							temp = recv_data[j];
	 					}
						
						strtemp = "" + toHex(temp);
						if (strtemp.length() == 1) {
							strtemp = "0" + strtemp;
						}
						StrHead += strtemp;
					}
					Log.d("my", StrHead + " " + Ip);
				} else if (len % 6 == 0) {
					int temp;
					for (int j = 0; j < 6; j++) {
						if (recv_data[j]<0)  
						{  
							temp = recv_data[j]+0x0100; 
						}  
						else {
							temp =recv_data[j];
						}
						String strtemp = "" + toHex(temp);
						if (strtemp.length() == 1) {
							strtemp = "0" + strtemp;
						}
						StrHead += strtemp;
					}
					Log.d("my", "strhead" + StrHead);
				} else {
					Log.d("my", "return?");
					// Any other length ends this run without reposting, so polling stops here and
					// no message is sent.
					return;
				}
				// Stop the SDK before moving on so no further polls are queued.
				Close();
				Message msg = new Message();
				msg.what = MSG_TO_SET_NAME;
				msg.obj = StrHead;
				myHandler.sendMessage(msg);
			} else {
				timeCount++;
				// At 100 ms between polls, 200 tries allow about 20 seconds for the device to
				// answer.
				if (timeCount < 200) {
					Log.d("my", "循环" + timeCount);
					handler.postDelayed(recv, 100);
				} else {
					Log.d("my", "循环结束" + timeCount);
					Close();
					Message msg = new Message();
					msg.what = MSG_CANNOT_TO_CLEANER;
					myHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * No zero padding here; callers add the leading "0" for values below 16.
	 */
	String toHex(int value) {

		return Integer.toHexString(value);

	}

	/**
	 * Safe to call more than once: sdk.Stop runs only while sdkSign is true, and removing
	 * callbacks that are not queued has no effect.
	 */
	private void Close() {
		if (sdkSign == true) {
			sdk.Stop();
		}
		sdkSign = false;
		handler.removeCallbacks(recv);
	}
 
	protected String mac_add;
	public String cleanerID;
	private ProgressDialog pd;
	private double latitude = 0.0;
	private double longitude = 0.0;

	/**
	 * Uses the last known GPS fix when GPS is enabled and the network fix otherwise. Without a
	 * fix, latitude and longitude stay 0.0. It runs on addCleanerToServer's worker thread.
	 */
	private void initLocation() {
		LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS是否可用
		boolean isOpen = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (isOpen == true) {
			Location location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		} else {
			Location location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		}
	}

	protected boolean showError = false;
	
	protected void showProgressDialog() {
	}

	/**
	 * Dismisses and forgets pd if one is set. myHandler calls it before handling each message.
	 */
	protected void closeProgressDialog() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	/**
	 * Created on the main thread, so every message posted by the worker threads and by recv is
	 * handled on the UI thread, where the fragment changes are allowed.
	 */
	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			closeProgressDialog();
			switch (msg.what) {
			case MSG_GET_CLEANER_ID:
				if (wifi == null) {
					wifi = new WifiFragment();
				}
				fm.beginTransaction()
						.setCustomAnimations(R.anim.dync_in_from_right,
								R.anim.dync_out_to_left)
						.replace(R.id.container, wifi).commit();
				state = 2;
				point = 1;
				spv.setVisibility(View.VISIBLE);
				spv.setImageResource(top_state[point]);
				back.setBackgroundColor(Color.WHITE);
				back.setTextColor(0xff52b4db);
				back.setText("  上一步");
				break;
			// There is no break here: after the dialog the code falls into the next case with a
			// null obj, so the Wi-Fi form is shown again at state 2 with showError false.
			case MSG_CANNOT_TO_CLEANER:
				showError =true;
				if (showError) {
					showError = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							EasyConnectActivity.this);
					builder.setMessage(EasyConnectActivity.this.getResources()
							.getString(R.string.connect_msg_connect));
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setCancelable(false);
					builder.show();
				}
			case MSG_TO_INPUT_WIFI_INFO:
				Services.Result er = (Services.Result) msg.obj;
				if (er != null) {
					if (er.status == 0) {
						Toast.makeText(EasyConnectActivity.this, er.msg,
								Toast.LENGTH_SHORT).show();
						// A status of 0 from the server shows its message and then acts like the
						// back key. From state 0 or 1 this returns to the first screen.
						EasyConnectActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
						break;
					}
					Services.CheckCleanerExistResult ccer = (Services.CheckCleanerExistResult) (er.value
							.get(0));
					// A device marked simple skips Wi-Fi pairing: is_simple is set and
					// MSG_TO_SET_NAME is sent without an obj, so mac_add becomes null.
					if (ccer.simple) {
						is_simple = ccer.simple;
						Message nmsg = new Message();
						nmsg.what = MSG_TO_SET_NAME;
						myHandler.sendMessage(nmsg);
						break;
					}
				}
				is_simple = false;
				if (wifi == null) {
					wifi = new WifiFragment();
				}
				// Passes the current flag to the form. It is already reset to false when reached
				// through the timeout case.
				wifi.showError = showError;
				fm.beginTransaction()
						.setCustomAnimations(R.anim.dync_in_from_right,
								R.anim.dync_out_to_left)
						.replace(R.id.container, wifi).commit();
				state = 2;
				point = 1;
				next.setVisibility(View.VISIBLE);
				spv.setVisibility(View.VISIBLE);
				spv.setImageResource(top_state[point]);
				break;
			case MSG_TO_SET_NAME:
				if (name == null) {
					name= new NameFragment();
				}
				// Taken from the message; null when the naming screen is reached for a simple
				// device.
				mac_add = (String)msg.obj;
				fm.beginTransaction().setCustomAnimations(R.anim.dync_in_from_right, R.anim.dync_out_to_left).replace(R.id.container, name).commit();
				state = 5;
				point =3;
				spv.setVisibility(View.VISIBLE);
				spv.setImageResource(top_state[point]);
				back.setVisibility(View.GONE);
				next.setVisibility(View.VISIBLE);
				next.setText("完成  ");
				break;
			case MSG_CLEANER_CREATED:
				Services.Result result = (Services.Result) msg.obj;
				MyCleanerActivity.closeProgressDialog(EasyConnectActivity.this);
				if (result.success) {
					myApp.displayToast(EasyConnectActivity.this, "净化器添加成功！");
					// On success the cleaner list is reloaded off the main thread into
					// MyApp.cleaners. The reply then reports through arg1 whether a list was
					// obtained.
					new Thread(){
						public void run(){
							Cleaners cs = myApp.getCleaners();
							if (cs != null) {
								MyApp.cleaners =cs.value;
							} else {
								MyApp.cleaners =null;
							};
							Message msg = new Message();
							msg.what = MSG_GET_CLEANERS;
							msg.arg1 = (MyApp.cleaners == null) ? 0 : 1;;
							myHandler.sendMessage(msg);
						}
					}.start();
				} else {
					myApp.displayToast(EasyConnectActivity.this, result.msg);
				}
				break;
			case MSG_GET_CLEANERS:
				if (msg.arg1 == 1) {
					Log.i("my", "EasyConnectActivity 中 跳转到mycleaneractivity");
					
					// 将当前的净化器ID写入到SP文件中
					SharedPreferences sp = getSharedPreferences("detialindex", 0);
					android.content.SharedPreferences.Editor edit = sp.edit();
					edit.putString("curCleanerID",cleanerID); // 储存当前净化器的ID
					edit.commit();
					Log.d("my", "将刚刚添加的 设备序列号 记录到SP中跳转后 读取显示");
					
					Intent intent = new Intent();
					intent.putExtra("cleaner_id", cleanerID);					
					intent.setClass(EasyConnectActivity.this,MyCleanerActivity.class);
					startActivity(intent);
					// Finishing removes this screen from the back stack, so back from
					// MyCleanerActivity does not return to pairing.
					finish();
					overridePendingTransition(R.anim.dync_in_from_left,
							R.anim.dync_out_to_right);
				} else {
					myApp.displayToast(EasyConnectActivity.this,MyApp.responseInfo);
				}
				break;
			}
		}

	};
	/**
	 * Decided by the server check; it selects which create call addCleanerToServer makes.
	 */
	protected boolean is_simple = false;

	/**
	 * Runs the server lookup on a new thread and posts the result as msg.obj under the given
	 * message code. Both the scan path and manual entry use MSG_TO_INPUT_WIFI_INFO.
	 */
	private void checkCleanerIsAdd(final String cid, final int msg_what) {
		showProgressDialog();
		new Thread() {
			public void run() {
				Services.Result result = Services.CleanerCheck(
						MyApp.my_self.token, cid);
				Message msg = new Message();
				msg.what = msg_what;
				msg.obj = result;
				myHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Reads the location first, then registers the device. The full call sends mac_add, the Wi-Fi
	 * credentials and the name, with longitude before latitude, and the simple call sends only the
	 * token, ID and name. The result always comes back as MSG_CLEANER_CREATED.
	 */
	protected void addCleanerToServer() {
		Log.i("addCleanerToServer", "addCleanerToServer");
		showProgressDialog();
		new Thread() {
			public void run() {
				initLocation();
				Services.Result result=null;
				if(!is_simple){
				result = Services.CleanerCreate(
						MyApp.my_self.token, mac_add, cleanerID,
						wifi_name, wifi_pwd, cleanerName,
						String.valueOf(longitude),
						String.valueOf(latitude));
				}else{
					result = Services.CleanerSimpleCreate(MyApp.my_self.token, cleanerID, cleanerName);
				}

				Message msg = new Message();
				msg.what = MSG_CLEANER_CREATED;
				msg.obj = result;
				myHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		// Back from the first screen always opens MyCleanerActivity rather than returning to the
		// previous activity. With peldaVik true it does nothing.
		if (peldaVik == false) {
			Log.d("my","Easy onBackPressed");
			Intent intent = new Intent();
			intent.setClass(this,MyCleanerActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.dync_in_from_left,
					R.anim.dync_out_to_right);
		}

	}

	@Override
	public void onDestroy() {
		Log.d("my", "Easy onDestroy");
		super.onDestroy();
		// Stops the SDK and the polling loop if the screen goes while waiting for the device.
		Close();

	}
	
}
