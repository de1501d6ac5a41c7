/*
 * Carries one purifier's state and settings as public fields, with helpers that format values for
 * display and turn its timeSet list into JSON. vocToString and getPMOuterVal map codes to display
 * text, and getNumPerDay counts schedule entries for one weekday. The two JSON methods differ in
 * their day field: one writes the days bitmask and the other writes the raw day string.
 */
package com.norvivio.cleanser.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cleaner {
	/**
	 * These flag and mode values are strings, while the matching fields below hold ints.
	 */
	public static final String CLEANER_ON = "1";
	public static final String CLEANER_OFF = "0";

	public static final String CHILDLOCK_ON = "1";
	public static final String CHILDLOCK_OFF = "0";

	public static final String LEVEL_MANUAL = "0";
	public static final String LEVEL_AUTO = "1";

	public int status;

	public String id;

	public int level = 0;
	public int auto_level = 2;
	public int childlock;

	public String qrcode;
	public String name;
	public String city;
	public String tip;

	public int in_timeset;

	public int is_open;
	public int type;
	public int aqi;
	public int pm_outer_index;
	public int automatic;   // is auto cmd
	public int voc;

	public String last_operator;

	public ArrayList<CleanerFilter> filter;
	public ArrayList<CleanerTimeSet> timeSet;

	public boolean isShown = false;

	public static HashMap<Integer,String> VOC_DICT = null;
	/**
	 * Builds the shared VOC_DICT on first use; a voc outside 0 to 4 gets the same text as 4.
	 */
	public String vocToString()
	{
		if( VOC_DICT==null ) {
			VOC_DICT = new HashMap<Integer, String>(4);
			VOC_DICT.put(0,"优");
			VOC_DICT.put(1,"良");
			VOC_DICT.put(2,"中");
			VOC_DICT.put(3,"差");
			VOC_DICT.put(4,"无");
		}
		if( VOC_DICT.containsKey(this.voc) )
		{
			return VOC_DICT.get(this.voc);
		}
		else
		{
			return "无";
		}
	}
	/**
	 * -1 stands for no reading and returns the same text as an unknown voc.
	 */
	public String getPMOuterVal() {
		if (pm_outer_index == -1) {
			return "无";
		} else {
			return String.valueOf( pm_outer_index );
		}
	}

	/**
	 * dayIdx runs from 1 to 7 starting at Monday, so 3 tests the Wednesday bit; timeSet must be
	 * non-null.
	 */
	public int getNumPerDay(int dayIdx) {
		int ret = 0;
		for (CleanerTimeSet t : timeSet) {
			if (t.days.has(CleanerTimeSet.Days.WEEKDAYS[dayIdx - 1])) {
				ret++;
			}
		}
		return ret;
	}

	/*******************时序转json格式**************************/
	public String timeSetToJSON(){
		// Each entry's day comes from its days bitmask as numbers, e.g. "1,3"; on JSONException
		// the result is null.
		String ret;
		ret = null;
		JSONArray array = new JSONArray();
		try {
			for(CleanerTimeSet s : timeSet){
				JSONObject obj = new JSONObject();
				obj.put("day", s.days.toNumbers());
				obj.put("start_time", s.start_time.toString());
				obj.put("end_time", s.end_time.toString());
				obj.put("open", s.open);
				array.put(obj);
			}
			Log.d("my", "格式转换测试-----：" + array.toString());
			ret = array.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same as timeSetToJSON but writes the raw day string, so the output matches days only if both
	 * were kept in step.
	 */
	public String timeSetToJSONArray(){
		String ret=null;
		JSONArray array = new JSONArray();
		try {
			for(CleanerTimeSet s : timeSet){
				JSONObject obj = new JSONObject();
				obj.put("start_time", s.start_time.toString());
				obj.put("end_time", s.end_time.toString());
				obj.put("open", s.open);
				obj.put("day", s.day);
				array.put(obj);
			}
			ret = array.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

}
