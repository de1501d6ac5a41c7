/*
 * Shows the scheduled working times of the cleaner selected in MyCleanerActivity, at most two
 * rows, each with start, end and an on/off toggle, and opens EditWorkingTimeActivity to add or
 * edit one. The list is drawn by the static showTimeSet into the root view of PlaceholderFragment.
 * The fragment hands that view to the activity through fragmentView, so the list can be redrawn
 * when an edit returns RESULT_OK. A row's index travels as a string tag to timeItemOnClick, while
 * adding passes index -1; toggling a row only changes the open flag of the in-memory
 * CleanerTimeSet.
 */
package com.norvivio.cleanser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norvivio.cleanser.models.Cleaner;
import com.norvivio.cleanser.models.CleanerTimeSet;

import java.util.ArrayList;

public class SetWorkingTimeActivity extends FragmentActivity {

	private String cleanerID;
	private static final int REQUEST_CODE_EDIT_TIME = 0;
	private View fragmentView;
	/**
	 * Static so that showTimeSet, which is called from the static fragment class, can read it; it
	 * refers to the same object as MyCleanerActivity.curCleaner.
	 */
	private static Cleaner cleaner;
	private MyApp myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_working_time);
		myApp=(MyApp)getApplication();
		cleanerID = MyCleanerActivity.curCleanerID;
		cleaner = MyCleanerActivity.curCleaner;

		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}

	}

	public void backOnClick(View v) {
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		backOnClick(null);
	}
	
	public void addWorkingTimeBtnOnClick(View v) {
		// Adding is allowed only below two time sets, the same limit that showTimeSet displays.
		if(cleaner.timeSet.size()<2)
		{
			toEditWorkingTimeActivity(-1);
		}
		else
		{
			Toast.makeText(getApplicationContext(), "最多设置两个定时时间！", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void timeItemOnClick(View v) {
		// The clicked view must carry the string tag set in showTimeSet, e.g. "1" for the second
		// row, which becomes index 1 for the editor.
		String idx = (String)v.getTag();
		int tsIdx=Integer.parseInt(idx);
		toEditWorkingTimeActivity(tsIdx);
	}
	
	private void toEditWorkingTimeActivity(int timeSetIdx) {
		Intent i = new Intent(this, EditWorkingTimeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		// Pass current cleaner_id to next activity
		i.putExtra("cleaner_id", cleanerID);
		i.putExtra("time_set_idx", timeSetIdx);
		startActivityForResult(i, REQUEST_CODE_EDIT_TIME);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_EDIT_TIME:
				// Redraws the rows into the view the fragment stored in fragmentView.
				showTimeSet(getLayoutInflater(), fragmentView);
				break;
			default:
				break;
			}
		}
	}
	
	private static void showTimeSet(LayoutInflater inflater,View rootView) {
	    ArrayList<CleanerTimeSet> timeSet=cleaner!=null ? cleaner.timeSet : null;

        LinearLayout timeSetLL = (LinearLayout)rootView.findViewById(R.id.timeSetLL);
        // Clears the rows of any earlier call before the current ones are added.
        timeSetLL.removeAllViewsInLayout();

        if(cleaner!=null && cleaner.timeSet!=null && cleaner.timeSet.size()>0) {
            int tsLen=timeSet.size();
            // More than two time sets are cut to the first two.
            if(tsLen>2)
                tsLen=2;
            Log.i("Update Preset Time", "Update the Current no. of timeset: " + tsLen);

            for(int idx=0;idx<tsLen;idx++) {
                final CleanerTimeSet ts = timeSet.get(idx);
                View v = inflater.inflate(R.layout.working_time_item,null);

                final TextView startTimeTV = (TextView)v.findViewById(R.id.WTTStartTimeTV);
                startTimeTV.setText("开"+ts.start_time);
                final TextView endTimeTV = (TextView) v.findViewById(R.id.WTTEndTimeTV);
                endTimeTV.setText("关"+ts.end_time);
                ToggleButton WTTIsOpenBtn = (ToggleButton)v.findViewById(R.id.WTTIsOpenBtn);
                WTTIsOpenBtn.setChecked(ts.open==1);
                WTTIsOpenBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                   @Override
                   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                       // Only the in-memory time set changes here; this listener sends nothing to
                       // the server.
                       ts.open=(isChecked?1:0);
                   }
                });

                View WTTTimeLL = v.findViewById(R.id.WTTTimeLL);
                // The index is stored as a String, which timeItemOnClick casts back and parses.
                WTTTimeLL.setTag(String.valueOf(idx));

                timeSetLL.addView(v);
            }

        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.timing, container, false);
			// The first draw uses rootView directly, so it does not depend on fragmentView, which
			// is set only after this call.
			showTimeSet(inflater, rootView);
			Button button=(Button)rootView.findViewById(R.id.btnMore);

			((SetWorkingTimeActivity) getActivity()).fragmentView=rootView;
			return rootView;
		}
		
	}

}
