/*
 * A list of schedule entries that serialises itself to a JSON array.
 */
package com.norvivio.cleanser.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CleanerTimeSets extends ArrayList<CleanerTimeSet> {

	/**
	 * day comes from each entry's days bitmask as numbers, and the other values come from the
	 * string fields; on JSONException it returns null.
	 */
	public String toJSON(){
		String ret=null;
		JSONArray array = new JSONArray();
		try {
			for(CleanerTimeSet s : this){
				JSONObject obj = new JSONObject();
				obj.put("day", s.days.toNumbers());
				obj.put("start_time", s.start_time.toString());
				obj.put("end_time", s.end_time.toString());
				obj.put("open", s.open);
				array.put(obj);
			}
			ret = array.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
