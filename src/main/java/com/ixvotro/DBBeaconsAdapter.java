/*
 * Keeps beacons in one SQLite table keyed by each beacon's id. open must run before any other
 * method, since it sets the db field that they all use. disableAllBeacons, updateBeacon and
 * addBeacon let a caller flag every row disabled and then rewrite or insert the current beacons.
 */
package com.ixvotro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons of the app JSON, one row each, keyed by the beacon's id as _id.
 */
public class DBBeaconsAdapter extends SQLiteOpenHelper {

	private static final String DATABASE = "beacons.db";
	private static final String TABLE = "beacons";
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context context){
		super(context, DATABASE, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Booleans are stored as INTEGER 0 or 1, and distance is kept as text.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER,"
				+ " longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public DBBeaconsAdapter open(){
		db = getWritableDatabase();
		return this;
	}

	/**
	 * This has no WHERE clause, so it flags every row; rows are never deleted here.
	 */
	public void disableAllBeacons(){
		ContentValues values = new ContentValues();
		values.put("enabled", false);
		db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons(){
		// Returns all columns, ordered by _id ascending.
		return db.query(TABLE, null, null, null, null, null, "_id");
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout){
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		values.put("_id", id);
		// insert returns the new rowid, or -1 on failure, for example when the _id is already
		// present.
		return db.insert(TABLE, null, values);
	}

	public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout){
		// Returns the number of rows changed, which is 0 when no beacon has this id; nothing is
		// inserted in that case.
		return db.update(TABLE, values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout), "_id = ?", new String[]{ String.valueOf(id) });
	}

	/**
	 * Shared by add and update so that both write the same ten columns; _id is added only on
	 * insert.
	 */
	private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout){
		ContentValues values = new ContentValues();
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
