/*
 * Edits one working-time entry of the cleaner held in MyCleanerActivity.curCleaner: a new entry
 * when the intent carries no index, otherwise a copy of the entry at that index. The activity and
 * its nested fragment share the static fields timeSet and timeSetIdx, so the fragment's wheels,
 * radio buttons and weekday checkboxes write straight into timeSet. Done puts timeSet into
 * curCleaner's list, either appended or in place of the original. Delete removes the original
 * after a confirmation dialog, and cancel leaves the list alone. Each of them sets a result and
 * finishes.
 */
package com.norvivio.cleanser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norvivio.cleanser.models.CleanerTimeSet;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class EditWorkingTimeActivity extends FragmentActivity {
    /**
     * The last time string built by setHourMin, in "HH:mm" form.
     */
    private static String selectedTime;
    /**
     * The entry being edited. It is static so that the static nested fragment can reach it, and so
     * that it outlives a recreated activity, where onCreate returns early and keeps it.
     */
    public static CleanerTimeSet timeSet;
    /**
     * Seven weekday display labels, Monday first.
     */
    public final static String[] stringDay = new String[] {
            "周一", "周二", "周三", "周四", "周五",
            "周六", "周日"};

    /**
     * Taken from the "cleaner_id" intent extra.
     */
    private String cleanerId;
    private MyApp myApp;
    /**
     * The position of the edited entry in curCleaner.timeSet, or -1 when a new entry is being
     * added. It is static so the fragment can read it.
     */
    private static int timeSetIdx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_working_time);
        // Only a fresh start adds the fragment; after recreation the fragment manager restores the
        // existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            // The commit is queued, so the fragment builds its view after onCreate returns, by
            // which point timeSet below has been assigned.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        Intent intent = getIntent();
        cleanerId = intent.getStringExtra("cleaner_id");
        // A missing extra gives -1, which selects add mode.
        timeSetIdx = intent.getIntExtra("time_set_idx", -1);

        myApp = (MyApp)getApplication();

        // After recreation, e.g. on rotation, timeSet still holds the edits that the restored
        // fragment shows.
        if (savedInstanceState != null && timeSet != null) {
            return;
        }
        // Add mode starts from a fresh entry and rebuilds its days object from its day field
        // through fromString, so the two fields agree.
        if (timeSetIdx == -1) {
            timeSet = new CleanerTimeSet();
            timeSet.days = timeSet.days.fromString(timeSet.day);
        } else {
            // Edit mode works on a copy, so cancelling leaves the cleaner's stored entry
            // untouched. The guard requires curCleaner and its list to exist and the index to fall
            // inside the list.
            if (MyCleanerActivity.curCleaner != null && MyCleanerActivity.curCleaner.timeSet != null
                    && MyCleanerActivity.curCleaner.timeSet.size() > timeSetIdx) {
                timeSet = MyCleanerActivity.curCleaner.timeSet.get(timeSetIdx).copy();
            }
        }

    }

    /**
     * Asks for confirmation first; the negative button only closes the dialog. In add mode nothing
     * has been stored yet, so confirming just closes with RESULT_OK.
     */
    public void delBtnOnClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认删除这个时间设置吗？");
        builder.setTitle("删除提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Removes the entry only in edit mode and only while the index is still
                        // inside the list.
                        if (timeSetIdx != -1 && MyCleanerActivity.curCleaner.timeSet.size() > timeSetIdx) {
                            MyCleanerActivity.curCleaner.timeSet.remove(timeSetIdx);
                        }

                        setResult(RESULT_OK);
                        finish();
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Discards the edits: in edit mode they were made on a copy, and in add mode the new entry
     * never joined the list.
     */
    public void cancelBtnOnClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doneBtnOnClick(View v) {
        // Add mode appends the entry and creates the list first if there is none. For example, a
        // list of two entries puts the new one at index 2, and the log reports 3.
        if (timeSetIdx == -1) {
            //Add
            if (MyCleanerActivity.curCleaner.timeSet == null) {
                MyCleanerActivity.curCleaner.timeSet = new ArrayList<CleanerTimeSet>();
            }

            MyCleanerActivity.curCleaner.timeSet.add(timeSet);

            Log.i("Update Preset Time", "Add a preset time. Current no. of timeset: "
                    + MyCleanerActivity.curCleaner.timeSet.size());

        } else {
            // Removing and then inserting at the same index replaces the entry in place and keeps
            // the order: editing index 1 of [A, B, C] gives [A, B', C].
            MyCleanerActivity.curCleaner.timeSet.remove(timeSetIdx);
            MyCleanerActivity.curCleaner.timeSet.add(timeSetIdx, timeSet);
        }

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_working_time, menu);
        return true;
    }

    /**
     * The settings item is consumed without doing anything; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * These are the two values of curSelId, and they decide which end of the entry setHourMin
         * writes.
         */
        private final static int START_TIME = 0;
        private final static int END_TIME = 1;

        /**
         * Index 0 is a filler, so checkbox i (1 to 7) pairs with WEEKDAYS[i-1].
         */
        int[] weekdayIds = {0, R.id.ETWeekday1CB, R.id.ETWeekday2CB, R.id.ETWeekday3CB, R.id.ETWeekday4CB,
                R.id.ETWeekday5CB, R.id.ETWeekday6CB, R.id.ETWeekday7CB};
        /**
         * This starts at START_TIME, matching onActivityCreated, which loads the start time into
         * the wheels.
         */
        public int curSelId = START_TIME;
        private boolean timeChanged = false;
        private boolean timeScrolled = false;

        /**
         * Every tap rebuilds days from scratch by reading all seven checkboxes. For example, with
         * boxes 1 and 3 ticked, days holds WEEKDAYS[0] and WEEKDAYS[2], and day is then
         * regenerated from it.
         */
        View.OnClickListener WeekdayBtnOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ticked boxes become the entry's days.
                timeSet.days = new CleanerTimeSet.Days();
                // Starting at 1 skips the filler slot of weekdayIds.
                for (int i = 1 ; i < weekdayIds.length ; ++i) {
                    if (((CheckBox)getView().findViewById(weekdayIds[i])).isChecked())
                        timeSet.days.add(CleanerTimeSet.Days.WEEKDAYS[i-1]);
                }
                timeSet.day = timeSet.days.toNumbers();
            }
        };

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.edit_time, container, false);
            CheckBox v;

            // Each checkbox gets its index as a string tag and the shared click listener, and it
            // is ticked exactly when days contains the matching weekday.
            for (int i = 1 ; i < weekdayIds.length ; ++i) {
                v = (CheckBox)rootView.findViewById(weekdayIds[i]);
                v.setTag(String.valueOf(i));
                v.setOnClickListener(WeekdayBtnOnClick);

                if (timeSet.days.has(CleanerTimeSet.Days.WEEKDAYS[i-1])) {
                    v.setChecked(true);
                }
                else {
                    v.setChecked(false);
                }
            }

            // This runs after the checkboxes have been set from days, so they show the prior
            // state. A set with no days then holds all seven weekdays, and day is rebuilt from it.
            initTimeSet();
            return rootView;
        }

        /**
         * Fills an entry that has no days with all seven weekdays, then always refreshes day from
         * days so the two fields match.
         */
        private void initTimeSet() {
            if (timeSet.days.value() == CleanerTimeSet.Days.None) {
                for (int weekDay : CleanerTimeSet.Days.WEEKDAYS ) {
                    timeSet.days.add(weekDay);
                }
            }
            timeSet.day = timeSet.days.toNumbers();
        }

        /**
         * The wheels and text views are looked up through the activity, whose hierarchy holds the
         * fragment's inflated view by this point.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.d("EditWorkingTimeActivity", "onActivityCreated");
            final FragmentActivity act = getActivity();

            final WheelView hours = (WheelView)act.findViewById(R.id.hour);
            // Both adapters start at 0, so a wheel's item index equals the hour or minute it
            // shows: hours run 0 to 23 and minutes 0 to 59, with two-digit labels.
            hours.setViewAdapter(new NumericWheelAdapter(act, 0, 23, "%02d"));

            final WheelView mins = (WheelView) act.findViewById(R.id.mins);
            mins.setViewAdapter(new NumericWheelAdapter(act, 0, 59, "%02d"));
            // Only the minute wheel is cyclic, so scrolling past 59 wraps to 00, while hours stop
            // at 0 and 23.
            mins.setCyclic(true);

            if (timeSetIdx == -1) {
                act.findViewById(R.id.main_tab).setVisibility(View.INVISIBLE); //无论显示还是隐藏，仍占用空间
            }

            TextView ETStartTimeTV = (TextView)act.findViewById(R.id.ETStartTimeTV);
            ETStartTimeTV.setText(timeSet.start_time);

            TextView ETEndTimeTV = (TextView)act.findViewById(R.id.ETEndTimeTV);
            ETEndTimeTV.setText(timeSet.end_time);

            // This places the wheels on the start time without animation, to match curSelId's
            // initial START_TIME; later switches use setWheelTime, which animates.
            initWheelTime(timeSet.start_time);

            // add listeners
            addChangingListener(mins, "min");
            addChangingListener(hours, "hour");

            // During a finger scroll timeScrolled is true, so the intermediate changes are skipped
            // and the time is written once, when the scroll listener reports the end of the
            // scroll. Other changes are written at once.
            OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    if (!timeScrolled) {
                        timeChanged = true;
                        setHourMin(hours.getCurrentItem(), mins.getCurrentItem());
                        timeChanged = false;
                    }
                }
            };
            hours.addChangingListener(wheelListener);
            mins.addChangingListener(wheelListener);

            // Tapping an item scrolls the wheel to it with animation.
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
                    timeChanged = true;
                    setHourMin(hours.getCurrentItem(), mins.getCurrentItem());
                    timeChanged = false;
                }
            };
            hours.addScrollingListener(scrollListener);
            mins.addScrollingListener(scrollListener);

            // The two radio buttons choose which time the wheels edit, and each listener unchecks
            // the other.
            final RadioButton ETStartTimeBtn = (RadioButton)act.findViewById(R.id.ETStartTimeBtn);
            final RadioButton ETEndTimeBtn = (RadioButton)act.findViewById(R.id.ETEndTimeBtn);

            ETStartTimeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking start moves the wheels to the stored start time. Unchecking end
                    // from here runs end's listener with false, which also sets curSelId to
                    // START_TIME, so the value ends up consistent.
                    if (isChecked) {
                        curSelId = START_TIME;
                        setWheelTime(timeSet.start_time);
                        ETEndTimeBtn.setChecked(false);
                    }
                    else {
                        curSelId = END_TIME;
                    }
                }
            });

            ETEndTimeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        curSelId = END_TIME;
                        setWheelTime(timeSet.end_time);
                        ETStartTimeBtn.setChecked(false);
                    }
                    else {
                        curSelId = START_TIME;
                    }
                }
            });
            
        }

        /**
         * Parses "HH:mm" and moves the wheels without animation. A string that does not split into
         * exactly two parts leaves them where they are; for example, "08:30" selects hour item 8
         * and minute item 30.
         */
        public void initWheelTime(String timeStr) {
            String[] ts = timeStr.split(":");
            if (ts.length == 2) {
                WheelView hours = (WheelView)getActivity().findViewById(R.id.hour);
                WheelView mins = (WheelView)getActivity().findViewById(R.id.mins);
                hours.setCurrentItem(Integer.parseInt(ts[0]));
                mins.setCurrentItem(Integer.parseInt(ts[1]));
            }
        }

        /**
         * Works the same way as initWheelTime, but scrolls the wheels with animation.
         */
        public void setWheelTime(String timeStr) {
            String[] ts = timeStr.split(":");
            if (ts.length == 2) {
                WheelView hours = (WheelView)getActivity().findViewById(R.id.hour);
                WheelView mins = (WheelView)getActivity().findViewById(R.id.mins);
                hours.setCurrentItem(Integer.parseInt(ts[0]), true);
                mins.setCurrentItem(Integer.parseInt(ts[1]), true);
            }
        }

        /**
         * Formats the wheel positions as two-digit values and stores them in whichever end
         * curSelId selects, updating that end's label too; hour 7 and minute 5 give "07:05".
         */
        public void setHourMin(int hour, int min) {
            //Update the selected time
            selectedTime = String.format("%02d:%02d", hour, min);
            
            if (curSelId == START_TIME) {
                timeSet.start_time = selectedTime;

                TextView ETStartTimeTV = (TextView)getActivity().findViewById(R.id.ETStartTimeTV);
                ETStartTimeTV.setText(timeSet.start_time);
            }
            else if (curSelId == END_TIME) {
                timeSet.end_time = selectedTime;

                TextView ETEndTimeTV = (TextView)getActivity().findViewById(R.id.ETEndTimeTV);
                ETEndTimeTV.setText(timeSet.end_time);
            }
            
        }


        private void addChangingListener(final WheelView wheel, final String label) {
            wheel.addChangingListener(new OnWheelChangedListener() {
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                }
            });
        }
        

    }
}
