/*
 * Shows a fault-reporting menu screen with a sliding side menu and a two-entry list, and routes
 * the user onward. A click on the second entry starts ReportFaultSimple for a result, and when
 * that screen returns RESULT_OK this one closes as well. The back label, the back key and the
 * side-menu buttons each finish this screen; the first two also clear the app's start-from-menu
 * flag and play a left-to-right exit animation.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class ReportFault extends Activity {
	private SlidingMenu mSlidingMenu;
	/**
	 * Entries of the list on this screen; their positions are the index values checked in the item
	 * click listener below.
	 */
	String[] items={"查看常见问题解决办法 (FAQ)", "故障报告售后预约"};
	/**
	 * Static, set from the Application in onCreate and then used by the back handlers and the
	 * side-menu callback.
	 */
	static MyApp myApp;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report_fault);
		
		myApp = (MyApp) getApplication();

		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeDegree(0.35f);
		// Attaching with SLIDING_CONTENT slides only the content area, and the FULLSCREEN touch
		// mode above lets a swipe anywhere on it open the menu.
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		mSlidingMenu.setMenu(R.layout.slide_menu);
		((RadioGroup) findViewById(R.id.leftMenuGroup)).check(R.id.LFBtn3);
		ArrayAdapter<String> ad= new ArrayAdapter<String>(this,R.layout.error_report_list_item, R.id.txtItemText, items);
		ListView lvItems=(ListView) findViewById(R.id.lvFaultTypeItems);
		lvItems.setAdapter(ad);
		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Only index 1 is handled: it sends id 1, which ReportFaultSimple submits as the
				// fault type, and request code 1, which onActivityResult matches.
				switch(index){
					case 1:
						Intent intent = new Intent();
						intent.setClass(ReportFault.this, ReportFaultSimple.class);
						intent.putExtra("id", 1);
						startActivityForResult(intent, 1); //1=simple fault
						break;
				}
			}
			
		});
		TextView lbBack=(TextView) findViewById(R.id.lbFaultTypeBack);
		lbBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				myApp.setStartActivityFromMenu(false);				
				finish();
				overridePendingTransition(R.anim.dync_in_from_left, R.anim.dync_out_to_right);
			}
			
		});
	}
	@Override
	public void onBackPressed() {
		myApp.setStartActivityFromMenu(false);
		finish();
		overridePendingTransition(R.anim.dync_in_from_left, R.anim.dync_out_to_right);
		super.onBackPressed();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// A submitted report (RESULT_OK) closes this screen too; a cancel leaves it open.
			if(resultCode == RESULT_OK){
				finish();
			}
			break;
		}
		
	}
	/**
	 * Closes this screen first, then hands the clicked menu button to MyApp along with this
	 * activity as the caller.
	 */
	public void leftMenuBtnOnClick(View v) {
		this.finish();
		String selIdxStr = (String) v.getTag();
		Integer.parseInt(selIdxStr);
		myApp.leftMenuBtnOnClick(v, ReportFault.this);
	}
}
