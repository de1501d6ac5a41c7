/*
 * Shows the user's message list under a sliding side menu. onCreate starts GetMessages with the
 * stored token and timestamp "0"; when the request succeeds, onPostExecute stores the Messages in
 * mMessages and binds a MessageAdapter to the list view. Item clicks read the same mMessages to
 * toast a message's content. The back button and back key clear MyApp's start-from-menu flag and
 * slide out, while side-menu buttons finish this screen and hand the click to
 * MyApp.leftMenuBtnOnClick.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norvivio.cleanser.models.Message;
import com.norvivio.cleanser.models.Messages;

import java.util.Calendar;
import java.util.Locale;

public class MessageActivity extends Activity
{
	private SlidingMenu mSlidingMenu;
	
	private Messages mMessages;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.message);
	    
	    GetMessages gm = new GetMessages();
	    // The timestamp travels as the string "0" and is parsed back to an int in doInBackground.
	    gm.execute(MyApp.my_self.token, "0");
	    
		// myApp is static, so each onCreate reassigns the one shared reference that the click
		// handlers use.
		myApp = (MyApp)this.getApplication();
	    
	    mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeDegree(0.35f);
        // SLIDING_CONTENT attaches the menu behind the activity content, so swipes across the full
        // screen (TOUCHMODE_FULLSCREEN) reveal slide_menu.
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        mSlidingMenu.setMenu(R.layout.slide_menu);
        
        RadioGroup group = (RadioGroup)findViewById(R.id.leftMenuGroup);

        ListView lvMessages = (ListView)findViewById(R.id.lvMessages);
        lvMessages.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Rows exist only after the adapter is set, and that happens together with
				// assigning mMessages, so position indexes the same list shown.
				Message m = mMessages.get(position);
				Toast.makeText(MessageActivity.this, m.content, Toast.LENGTH_SHORT).show();
			}
		});
        
        TextView cmdBack = (TextView)this.findViewById(R.id.cmdMessageBack);
        cmdBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				myApp.setStartActivityFromMenu(false);
				finish();
				overridePendingTransition(R.anim.dync_in_from_left, R.anim.dync_out_to_right);
			}

		});
	}
	
	@Override 
	public void onBackPressed(){
		// Same exit as the back button, before the default back handling runs.
		myApp.setStartActivityFromMenu(false);
		finish();
		overridePendingTransition(R.anim.dync_in_from_left, R.anim.dync_out_to_right);
		super.onBackPressed();
	}
	/**
	 * Failed or null results leave the list without an adapter and show nothing.
	 */
	private class GetMessages extends AsyncTask<String, Void, Services.Result>
	{
		@Override
		protected Services.Result doInBackground(String... params)
		{
			int timestamp = Integer.parseInt(params[1]);
			return Services.MessageList(params[0], timestamp);
		}
		@Override
		protected void onPostExecute(Services.Result result)
		{
			if (result != null && result.success)
			{
				Services.MessageListResult r = (Services.MessageListResult)result.value.get(0);
				
				mMessages = r.messages;
				
				MessageAdapter ma = new MessageAdapter(mMessages, MessageActivity.this);
				ListView lvMessages = (ListView)findViewById(R.id.lvMessages);
				lvMessages.setAdapter(ma);

				lvMessages.requestLayout();
			}
		}
	}
	
	/**
	 * The button's tag must be a decimal string, since Integer.parseInt throws on anything else.
	 */
	public void leftMenuBtnOnClick(View v)
	{
		finish();
		
		String selIdxStr = (String)v.getTag();
		int selIdx = Integer.parseInt(selIdxStr);
		
		myApp.leftMenuBtnOnClick(v, this);
	}
	
	static MyApp myApp;
	
	/**
	 * Adapts a Messages list to rows of title, time and content; ids come from each message's id.
	 */
	public static class MessageAdapter extends BaseAdapter
	{
		private Messages mMessages;
		private LayoutInflater mInflater;

		public MessageAdapter(Messages ms, Context context)
		{
			mMessages = ms;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return mMessages.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return mMessages.get(position).id;
		}
		
		/**
		 * Takes epoch seconds. A time after today's midnight shows as "%tR", e.g. "14:05"; one
		 * before midnight a year ago shows "去年或更老"; anything between shows month and day, e.g.
		 * March 7 as "3月7日".
		 */
		private String getMessageTimeString(long seconds)
        {
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                
                Calendar msgTime = Calendar.getInstance();
                // Seconds are converted to milliseconds in long arithmetic, so large timestamps do
                // not overflow.
                msgTime.setTimeInMillis(seconds * 1000);
                
                if (msgTime.after(today))
                    return String.format("%tR", seconds * 1000);
                else
                {
                    // Moves the reference point to midnight one year ago for the older-than-a-year
                    // test.
                    today.add(Calendar.YEAR, -1);
                    if (msgTime.before(today))
                        return "去年或更老";
                    else
                        // Calendar.MONTH is zero-based
                        return String.format(Locale.CHINA, "%d月%d日", msgTime.get(Calendar.MONTH) + 1, msgTime.get(Calendar.DAY_OF_MONTH));
                }
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row view is inflated on every call; convertView is not reused.
			View view = mInflater.inflate(R.layout.message_item, null);

			TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
			TextView txtTime = (TextView)view.findViewById(R.id.txtTime);
			TextView txtMessage = (TextView)view.findViewById(R.id.txtMessage);
			
			txtTitle.setText(mMessages.get(position).title);
			txtMessage.setText(mMessages.get(position).content);
			// add_time is passed as seconds, matching getMessageTimeString.
			txtTime.setText(this.getMessageTimeString(mMessages.get(position).add_time));

			return view;
		}
		
	}
}
