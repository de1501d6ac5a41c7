/*
 * Reads district rows from the SQLite database opened through DBHelper and turns them into City
 * objects keyed by name. The constructor opens one writable database that every query reuses, so
 * closeDB has to be the last call on an instance.
 */
package com.norvivio.cleanser.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvivio.cleanser.tools.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CityDataManager {
	private static final String TAG = "CityDataManager";
	private SQLiteDatabase db;
	private DBHelper helper;
	
	public CityDataManager(Context context){
		Log.d(TAG, "DBManager --> Constructor");
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}
	
	/**
	 * Returns the children of parent_id, ordered by _id; a null parent_id asks for the top level,
	 * parent_id 0. When retNames is given, the names are also added to it in that same order.
	 */
	public HashMap<String,City> query(String parent_id, ArrayList<String> retNames){
		Log.d(TAG, "DBManager --> query");
		HashMap<String,City> cities = new HashMap<String,City>();
		Cursor c=null;
		if( parent_id==null )
		{
			c = db.rawQuery("SELECT `_id`, `name`, `parent_id`, `level` FROM district" +
					" where parent_id=? order by _id", new String[]{ "0"} );
		}
		else
		{
			c = db.rawQuery("SELECT `_id`, `name`, `parent_id`, `level` FROM district" +
					" where parent_id=? order by _id", new String[]{ parent_id} );
		}		
		City city=null;
		while( c.moveToNext() ){
			city = new City();
			city.id=c.getInt(c.getColumnIndex("_id"));
			city.name=c.getString(c.getColumnIndex("name"));
			city.parent_id=c.getInt(c.getColumnIndex("parent_id"));
			city.level=c.getInt(c.getColumnIndex("level"));
			// A row whose name matches an earlier one replaces it in the map, while retNames still
			// gets every name.
			cities.put(city.name, city);
			if( retNames!=null ) retNames.add(city.name);
		}
		// The cursor is closed before returning, since the maps hold copies of the values.
		c.close();
		return cities;
	}

	public void closeDB() {
		Log.d(TAG, "DBManager --> closeDB");
		db.close();
	}
}
