/*
 * Lets the user pick the start and end of a mute window as hour and minute on two wheels, and
 * sends the pair to the server. Each wheel change is written straight into
 * MyApp.my_self.start_time or end_time, whichever curSelId points at, and shown in the matching
 * label. The two radio buttons switch curSelId and move the wheels to the stored value of that
 * end. Done runs SetMuteTimeAsyncTask with the current pair, while Cancel and the back key restore
 * the values saved in onCreate and close the screen.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SetMuteTimeActivity extends Activity {
    private final static int START_TIME=0;
    private final static int END_TIME=1;

    private static String selectedTime;
    /**
     * True between onScrollingStarted and onScrollingFinished, so the change listener skips the
     * intermediate positions of a scroll and only the final one is written.
     */
    private boolean timeScrolled = false;
    /**
     * Which end of the window the wheels edit, START_TIME (0) or END_TIME (1); setHourMin writes
     * nothing if it holds any other value.
     */
    public int curSelId=START_TIME;
    /**
     * The mute window as it was on opening; Cancel and the back key put it back.
     */
    private String oldStartTime, oldEndTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mute_time);
        final WheelView hours = (WheelView) findViewById(R.id.hour);
        hours.setViewAdapter(new NumericWheelAdapter(this, 0, 23, "%02d"));
        final WheelView mins = (WheelView) findViewById(R.id.mins);
        mins.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
        mins.setCyclic(true);

        oldStartTime = MyApp.my_self.start_time;
        oldEndTime = MyApp.my_self.end_time;
        TextView ETStartTimeTV=(TextView)findViewById(R.id.ETStartTimeTV);
        ETStartTimeTV.setText(MyApp.my_self.start_time);
        TextView ETEndTimeTV=(TextView)findViewById(R.id.ETEndTimeTV);
        ETEndTimeTV.setText(MyApp.my_self.end_time);

        // Positions the wheels on the start time before any of the listeners below are attached,
        // so this first move does not pass through setHourMin; the start end is edited first
        // because curSelId starts at START_TIME.
        initWheelTime(MyApp.my_self.start_time);

        addChangingListener(mins, "min");
        addChangingListener(hours, "hour");

        // updating time when weel view changes
        OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // During a drag or fling the write is left to onScrollingFinished; changes made
                // outside a scroll are written here at once.
                if (!timeScrolled) {
                    setHourMin(hours.getCurrentItem(),
                               mins.getCurrentItem());
                }
            }

        };
        hours.addChangingListener(wheelListener);
        mins.addChangingListener(wheelListener);

        // scrolling the wheel to the clicked item
        OnWheelClickedListener click = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        };
        hours.addClickingListener(click);
        mins.addClickingListener(click);

        OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
                timeScrolled = true;
            }

            public void onScrollingFinished(WheelView wheel) {
                timeScrolled = false;
                // Writes the resting position once, since the changes made during the scroll were
                // skipped.
                setHourMin(hours.getCurrentItem(),
                        mins.getCurrentItem());
            }
        };
        hours.addScrollingListener(scrollListener);
        mins.addScrollingListener(scrollListener);

        final RadioButton ETStartTimeBtn = (RadioButton)findViewById(R.id.ETStartTimeBtn);
        final RadioButton ETEndTimeBtn = (RadioButton)findViewById(R.id.ETEndTimeBtn);


        ETStartTimeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // curSelId is switched before the wheels move, so the changes caused by
                    // setWheelTime write into start_time (its own value) and not into the end time
                    // still shown on the wheels.
                    curSelId=START_TIME;
                    setWheelTime(MyApp.my_self.start_time);
                    // Unchecking the other button fires its listener, whose else branch sets
                    // curSelId to START_TIME again, so the final state is unchanged.
                    ETEndTimeBtn.setChecked(false);
                }
                else
                    curSelId=END_TIME;
            }
        });

        ETEndTimeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    curSelId=END_TIME;
                    setWheelTime(MyApp.my_self.end_time);
                    ETStartTimeBtn.setChecked(false);
                }
                else
                    curSelId=START_TIME;
            }
        });
    }


    /**
     * Parses a "HH:mm" string and sets both wheels without animation; the numbers are used as item
     * indexes, which match the values because both adapters start at 0, e.g. "22:30" selects hour
     * item 22 and minute item 30. A string that does not split into exactly two parts leaves the
     * wheels unchanged, and a part that is not an integer throws NumberFormatException.
     */
    public void initWheelTime(String timeStr) {
        String[] ts=timeStr.split(":");
        if(ts.length==2) {
            WheelView hours = (WheelView)findViewById(R.id.hour);
            WheelView mins = (WheelView)findViewById(R.id.mins);
            hours.setCurrentItem(Integer.parseInt(ts[0]));
            mins.setCurrentItem(Integer.parseInt(ts[1]));
        }
    }

    /**
     * Same parsing as initWheelTime but scrolls the wheels with animation; used when the user
     * switches between start and end.
     */
    public void setWheelTime(String timeStr) {
        String[] ts=timeStr.split(":");
        if(ts.length==2) {
            WheelView hours = (WheelView)findViewById(R.id.hour);
            WheelView mins = (WheelView)findViewById(R.id.mins);
            hours.setCurrentItem(Integer.parseInt(ts[0]),true);
            mins.setCurrentItem(Integer.parseInt(ts[1]),true);
        }
    }

    public void setHourMin(int hour, int min) {
        // Each part is zero-padded to two digits, so hour 7 and minute 5 become "07:05", the form
        // that initWheelTime and setWheelTime split on ':'.
        selectedTime = String.format("%02d:%02d",hour,min);
        if(curSelId==START_TIME) {
            MyApp.my_self.start_time=selectedTime;
            TextView ETStartTimeTV=(TextView)findViewById(R.id.ETStartTimeTV);
            ETStartTimeTV.setText(MyApp.my_self.start_time);
        }
        else if(curSelId==END_TIME) {
            MyApp.my_self.end_time=selectedTime;
            TextView ETEndTimeTV=(TextView)findViewById(R.id.ETEndTimeTV);
            ETEndTimeTV.setText(MyApp.my_self.end_time);
        }
    }

    /**
     * Adds an empty changing listener to the wheel
     * @param wheel the wheel
     * @param label the wheel label (unused)
     */
    private void addChangingListener(final WheelView wheel, final String label) {
        wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            }
        });
    }

    public void cancelBtnOnClick(View v) {
        // Makes no server call. Values already changed on MyApp.my_self by moving the wheels are
        // put back to those the screen opened with.
        MyApp.my_self.start_time = oldStartTime;
        MyApp.my_self.end_time = oldEndTime;
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.dync_in_from_left,
                                  R.anim.dync_out_to_right);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same restore path as Cancel, so the back key also undoes the wheel
        // edits.
        cancelBtnOnClick(null);
    }

    public void doneBtnOnClick(View v) {
        SetMuteTimeAsyncTask task = new SetMuteTimeAsyncTask(this);
        // Sends the values the wheels have already written; nothing is reverted if the request
        // fails, and the screen stays open for another try or Cancel.
        task.execute(MyApp.my_self.start_time,MyApp.my_self.end_time);
    }

    /**
     * Runs the server update off the UI thread, with a progress dialog shown from onPreExecute
     * until onPostExecute.
     */
    public class SetMuteTimeAsyncTask extends AsyncTask<String, Integer, Services.Result>
    {
        // Parent activity
        private Activity act;
        private ProgressDialog pd;

        public SetMuteTimeAsyncTask(Activity act) {
            this.act = act;
        }

        @Override
        protected void onPreExecute() { // 在执行后台任务前调用
            // 显示 Dialog
            pd = new ProgressDialog(act);
            pd.show();
        }

        @Override
        protected Services.Result doInBackground(String... args) {
            // args holds the start time and then the end time as passed from doneBtnOnClick; the
            // cleaner is the one held in MyCleanerActivity.curCleanerID.
            Services.Result r=Services.ControlSilenceSet(MyApp.my_self.token,
                                                         MyCleanerActivity.curCleanerID,
                                                         args[0],
                                                         args[1]);
            return r;
        }

        @Override
        protected void onPostExecute(Services.Result r) { // 在后台任务执行完毕之后调用


            if (pd != null) {
                // 关闭 Dialog
                pd.dismiss();
                pd = null;
            }

            // Only a non-null result with success set closes the screen with RESULT_OK.
            if(r != null && r.success) {
                Toast.makeText(SetMuteTimeActivity.this, "静音时间设置成功！", Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
                overridePendingTransition(R.anim.dync_in_from_left,
                                R.anim.dync_out_to_right);
            }
            else {
                // On failure the message is the server's r.msg, or the network-check string
                // resource when r is null; the activity stays open.
                Toast.makeText(SetMuteTimeActivity.this,"设置失败["+(r == null ? getString(R.string.pleasechecknet) : r.msg)+"]，请稍后重试！",Toast.LENGTH_SHORT).show();
            }
        }
    }

}
