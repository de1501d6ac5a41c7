/*
 * Lets the user pick a city, first a province and then one of its cities, and hands the chosen
 * city back to the calling screen. A worker thread started from onCreate builds provincesList from
 * string-array resources and then posts MSG_GETDATE_FINISHED to the handler. On the UI thread, the
 * handler installs both adapters and the click listeners, so neither list responds until that load
 * has finished. Tapping a city shows a progress dialog and starts a second thread, which sends the
 * city through Services.Location. Its reply comes back as MSG_LOCATION_FINISHED: on success the
 * city is returned with setResult, otherwise a toast is shown.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationCity extends Activity {
	ListView provincelistview;
	ListView citylistview;
	/**
	 * One map per province, holding the province name under "name" and its String[] of cities
	 * under "citys". Its order follows R.array.citys, so a list position equals the resource
	 * index.
	 */
	private ArrayList<HashMap<String,Object>> provincesList =new ArrayList<HashMap<String,Object>>();
	/**
	 * Holds the city last tapped; this is the value returned in the result intent.
	 */
	String locationCity="北京";
	private HashMap<String,Object> provinceContait;
	private String[] citys ;
	/**
	 * Static, so it is shared by every instance and keeps its value across launches when the
	 * incoming city matches no province. It marks the highlighted province and the province whose
	 * cities are listed.
	 */
	private static int curIndexOfProvince = 0 ;
	private int MSG_GETDATE_FINISHED = 1;
	MyApp myApp;
	ProgressDialog pd;
	String myCity;
	public static final int MSG_LOCATION_FINISHED = 3;
	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread. Both worker threads report back here.
	 */
	public Handler handler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what == MSG_GETDATE_FINISHED) {
				Log.d("my","get msg");
				// provincesList is complete at this point, because getDate posts this message only
				// after its loop ends.
				ProcinceAdapter madapter = new ProcinceAdapter();
				provincelistview.setAdapter(madapter);
				AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
				fadeIn.setDuration(500);
				TranslateAnimation slideIn = new TranslateAnimation(-200, 0, 0, 0);
				slideIn.setDuration(800);
				// AnimationSet(false) lets each child keep its own interpolator. The fade takes
				// 500 ms and the 200-pixel slide from the left takes 800 ms. The city list reuses
				// the same set below.
				AnimationSet anset = new AnimationSet(false);
				anset.addAnimation(fadeIn);
				anset.addAnimation(slideIn);
				provincelistview.startAnimation(anset);
				//加载当前省份的城市
				citylistview.setAdapter((new CitysAdapter((String) provincesList.get(curIndexOfProvince).get("name"))));
				citylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int location, long id) {
						// The city list shows this same array in the same order, so the tapped
						// position indexes it directly.
						locationCity = ((String[])provincesList.get(curIndexOfProvince).get("citys"))[location];
						Log.d("my", "通过点击获取当前选择的城市为--"+locationCity);
						showProgressDialog(LocationCity.this);
						setLocateCity(locationCity);
					}
				});
				citylistview.startAnimation(anset);
				
				provincelistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int location, long id) {
						citylistview.setAdapter((new CitysAdapter((String) provincesList.get(location).get("name"))));
						Log.d("my", "通过点击获取当前选择的城市为--"+location);
						// Must be set before notifyDataSetChanged, so the province getView call
						// moves the highlight to the tapped row. It must also be set before any
						// later city tap, which reads it.
						curIndexOfProvince = location;
						madapter.notifyDataSetChanged();
						AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
						fadeIn.setDuration(500);
						TranslateAnimation slideIn = new TranslateAnimation(-200, 0, 0, 0);
						slideIn.setDuration(500);
						AnimationSet anset = new AnimationSet(false);
						anset.addAnimation(fadeIn);
						anset.addAnimation(slideIn);
						citylistview.startAnimation(anset);
						// Registers a city listener identical to the earlier one. Both resolve the
						// city through curIndexOfProvince, which now points at the new province.
						citylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,int location, long id) {
								locationCity = ((String[])provincesList.get(curIndexOfProvince).get("citys"))[location];
								Log.d("my", "通过点击获取当前选择的城市为--"+locationCity);
								showProgressDialog(LocationCity.this);
								setLocateCity(locationCity);
							}
						});
					}
				});
			} else if(msg.what == MSG_LOCATION_FINISHED){
				// The dialog is closed first, so it disappears whatever the outcome.
				closePD();
				Services.Result res = (Services.Result) msg.obj;
				if(res != null && res.success){
					Intent it = new Intent();
					it.putExtra("city", locationCity);
					setResult(RESULT_OK, it);
					finish();
				} else if (res != null){
					Toast.makeText(LocationCity.this, res.msg, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(LocationCity.this, "网络异常！", Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	/**
	 * A new dialog replaces pd on every call, but it is shown only when the app reports a network.
	 * The location request is started either way. Making it non-cancelable keeps it on screen
	 * until closePD runs.
	 */
	private void showProgressDialog(Activity ctx){
		pd = new ProgressDialog(ctx);
		if (myApp.hasNetwork){
			pd.setMessage("正在加载…");
			pd.show();
			pd.setCancelable(false);
		}
	}
	
	/**
	 * Safe to call when no dialog exists. It clears pd, so a repeated call does nothing.
	 */
	public void closePD(){
		if (pd != null){
			pd.dismiss();
			pd = null;
		} 
		if (pd != null){
			pd.dismiss();
			pd = null;
		} 
	}
	
	/**
	 * Runs on a worker thread because it reads and builds many resource arrays. The first loop
	 * finds the index whose name equals myCity; the last match wins, and a null myCity matches
	 * nothing. The second loop maps each province name to its city array resource.
	 */
	private void getDate() {
		new Thread(){
			public void run(){
				String[] province = getResources().getStringArray(R.array.citys);
				for(int i=0;i<province.length;i++){
					if(province[i].equals(myCity)){
						curIndexOfProvince = i;
					}
				}
				for(String p : province){
					// A fresh map each pass, so entries already added to provincesList are not
					// overwritten.
					provinceContait=new HashMap<String,Object>() ;
					if (p.equals("福建")) {
						citys = getResources().getStringArray(R.array.fujian);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "福建");
					} else if (p.equals("山东")) {
						citys = getResources().getStringArray(R.array.shandong);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "山东");
					} else if (p.equals("四川")) {
						citys = getResources().getStringArray(R.array.sichuan);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "四川");
					} else if (p.equals("云南")) {
						citys = getResources().getStringArray(R.array.yunnan);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "云南");
					} else if (p.equals("河北")) {
						citys = getResources().getStringArray(R.array.hebei);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "河北");
					} else if (p.equals("北京")) {
						citys = getResources().getStringArray(R.array.beijing);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "北京");
					} else if (p.equals("江苏")) {
						citys = getResources().getStringArray(R.array.jiangsu);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "江苏");
					} else if (p.equals("辽宁")) {
						citys = getResources().getStringArray(R.array.liaoning);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "辽宁");
					} else if (p.equals("吉林")) {
						citys = getResources().getStringArray(R.array.jilin);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "吉林");
					} else if (p.equals("内蒙古")) {
						citys = getResources().getStringArray(R.array.neimenggu);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "内蒙古");
					} else if (p.equals("浙江")) {
						citys = getResources().getStringArray(R.array.zhejiang);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "浙江");
					} else if (p.equals("西藏")) {
						citys = getResources().getStringArray(R.array.xizang);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "西藏");
					} else if (p.equals("青海")) {
						citys = getResources().getStringArray(R.array.qinghai);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "青海");
					} else if (p.equals("湖北")) {
						citys = getResources().getStringArray(R.array.hubei);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "湖北");
					} else if (p.equals("黑龙江")) {
						citys = getResources().getStringArray(R.array.heilongjiang);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "黑龙江");
					} else if (p.equals("广西")) {
						citys = getResources().getStringArray(R.array.guangxi);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "广西");
					} else if (p.equals("河南")) {
						citys = getResources().getStringArray(R.array.henan);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "河南");
					} else if (p.equals("山西")) {
						citys = getResources().getStringArray(R.array.shanxi);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "山西");
					} else if (p.equals("重庆")) {
						citys = getResources().getStringArray(R.array.chongqing);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "重庆");
					} else if (p.equals("天津")) {
						citys = getResources().getStringArray(R.array.tianjin);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "天津");
					} else if (p.equals("江西")) {
						citys = getResources().getStringArray(R.array.jiangxi);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "江西");
					} else if (p.equals("宁夏")) {
						citys = getResources().getStringArray(R.array.ningxia);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "宁夏");
					} else if (p.equals("陕西")) {
						citys = getResources().getStringArray(R.array.shaanxi);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "陕西");
					} else if (p.equals("上海")) {
						citys = getResources().getStringArray(R.array.shanghai);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "上海");
					} else if (p.equals("广东")) {
						citys = getResources().getStringArray(R.array.guangdong);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "广东");
					} else if (p.equals("甘肃")) {
						citys = getResources().getStringArray(R.array.gansu);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "甘肃");
					} else if (p.equals("贵州")) {
						citys = getResources().getStringArray(R.array.guizhou);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "贵州");
					} else if (p.equals("新疆")) {
						citys = getResources().getStringArray(R.array.xinjiang);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "新疆");
					} else if (p.equals("湖南")) {
						citys = getResources().getStringArray(R.array.hunan);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "湖南");
					} else if (p.equals("安徽")) {
						citys = getResources().getStringArray(R.array.anhui);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "安徽");
					} else if (p.equals("海南")) {
						citys = getResources().getStringArray(R.array.hainan);
						provinceContait.put("citys",citys);
						provinceContait.put("name", "海南");
					} 
					// Added for every name, even one that matches no branch, so list positions
					// stay aligned with resource indices.
					provincesList.add(provinceContait);
					citys=null;
				}
				Log.d("my", "send msg");
				// Sent last, so the UI thread never reads a partially filled list.
				handler.sendEmptyMessage(MSG_GETDATE_FINISHED);
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("my", "LocationCity   onCreate"+curIndexOfProvince);
		setContentView(R.layout.activity_location_city);
		myApp = (MyApp) this.getApplication();
		myCity = getIntent().getStringExtra("city");
		// Started before the list views are looked up. That works because the views are used only
		// in the handler, and its message is processed on this same thread after onCreate returns.
		getDate();
		provincelistview = (ListView) findViewById(R.id.province_listview);
		citylistview = (ListView) findViewById(R.id.city_listView);
		// This listener and the one on the city list only log selection changes. Picking an item
		// works through the click listeners set in the handler.
		provincelistview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("my", "province selected:"+position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		citylistview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				Log.d("my", "citylistview selected:"+position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		TextView tv = (TextView) findViewById(R.id.localbackbtn);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	/**
	 * Shows the city array of the first province whose name equals the one given. getItem and
	 * getItemId return placeholders, because the click handlers work from positions only.
	 */
	class CitysAdapter extends BaseAdapter {
		String  curcityslist[];
		String curProvince = "北京";
		CitysAdapter(String province) {
			curProvince = province;
			for(HashMap<String, Object> provinceMap:provincesList){
				if(provinceMap.get("name").equals(province)){
					Log.d("my", "----z找到省份");
					curcityslist = (String[]) provinceMap.get("citys");
					break;
				}
			}
		}
		@Override
		public int getCount() {
			return curcityslist.length;
		}

		@Override
		public Object getItem(int location) {
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;

		}

		@Override
		public View getView(int location, View convertview, ViewGroup view) {
			// A recycled row is reused. Its text and color are reset below, so stale content is
			// overwritten.
			if (convertview == null) {
				convertview = LayoutInflater.from(LocationCity.this).inflate(R.layout.spinner_item, null);
			}
			TextView t = (TextView) convertview.findViewById(R.id.item_textview);
			t.setText(curcityslist[location]);
			t.setTextColor(getResources().getColor(R.color.LightGrey));
			return convertview;
		}

	}

	@Override
	protected void onResume() {
		Log.d("my", "LocationCity   onResume");
		super.onResume();
	}
	
	/**
	 * Lists provinces in provincesList order and marks the row at curIndexOfProvince.
	 */
	class ProcinceAdapter extends BaseAdapter{//定义ListView的适配器
		@Override
		public int getCount() {
			return provincesList.size();
		}
		@Override
		public Object getItem(int location) {
			Log.d("my", "getItem");
			return provincesList.get(location).get("name");
		}
		@Override
		public long getItemId(int id) {
			return id;

		}
		
		@Override
		public View getView(int location, View convertview, ViewGroup view) {
			if (convertview == null) {
				convertview = LayoutInflater.from(LocationCity.this).inflate(R.layout.spinner_item, null);
			}
			TextView t = (TextView) convertview.findViewById(R.id.item_textview);
			// The selected row gets a translucent grey background, larger text and a visible
			// marker image. The else branch resets all three, because a recycled view may still
			// carry a previous highlight.
			if(location == curIndexOfProvince){
				Log.d("my", "选择的 条目索引值"+location);
				ImageView iv = (ImageView) convertview.findViewById(R.id.itme_imageview);
				t.setBackgroundColor(Color.argb(100, 150, 150, 150));
				t.setTextSize(23);
				iv.setVisibility(View.VISIBLE);
			} else {
				ImageView iv = (ImageView) convertview.findViewById(R.id.itme_imageview);
				iv.setVisibility(View.INVISIBLE);
				t.setTextSize(17);
				t.setBackgroundResource(0);
			}
			t.setText((String) provincesList.get(location).get("name"));
			t.setTextColor(getResources().getColor(R.color.LightGrey));
			return convertview;
		}
	}
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	/**
	 * Sends the city with the app's current token and MyCleanerActivity.curCleanerID on a worker
	 * thread. It always posts MSG_LOCATION_FINISHED, passing the result object, which may be null,
	 * as msg.obj.
	 */
	protected void setLocateCity(final String city) {
		new Thread(){
			public void run(){
				// Logs only whether a token is present, never its value.
				Log.d("my", "当前token--"+(MyApp.my_self.token != null ? "***" : "null"));
				Services.Result res = Services.Location(MyApp.my_self.token, MyCleanerActivity.curCleanerID, city);
				Message msg = new Message();
				msg.what = MSG_LOCATION_FINISHED;
				msg.obj = res;
				if(msg.obj != null && res.success){
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

}
