/*
 * A GPSPoint stored in the naviguationpoint table with one extra column, "single", held in unique.
 * It uses the same insert-or-update commit as the other records, and get reads the row back,
 * decoding the scaled coordinates and altitude.
 */
package briveto.gpsplot.gps;

import android.content.ContentValues;
import android.database.Cursor;

import briveto.gpsplot.Global;

public class GPSNaviguationPoint extends GPSPoint {
	public static final String TABLE_NAME="naviguationpoint";
	public static final String TABLE_ROW=GPSPoint.TABLE_ROW+", "+
		"single INTEGER"+",  "+
		"distance REAL";
	public int unique;

	public GPSNaviguationPoint()
	{
	}

	/**
	 * Loads the row with this id at once.
	 */
	public GPSNaviguationPoint(int waypoint_id)
	{
		super();
		this.id=waypoint_id;
		get();
	}

	public void get(int id)
	{
		init();
		this.id=id;
		get();
	}
	
	public void init() {
		super.init();
		unique=0;
	}
	/**
	 * unique is copied only when non-zero, so a source with 0 keeps this point's current value.
	 */
	public GPSNaviguationPoint set(GPSNaviguationPoint point)
	{
		super.set(point);
		if (point.unique!=0) unique=point.unique;
		return this;
	}
	
	public GPSNaviguationPoint set(double lat,double lon)
	{
		super.set(lat,lon);
		return this;
	}
	
	protected ContentValues updateContentValues(ContentValues values)
	{
		values=super.updateContentValues(values);
		values.put("single",unique);
		return values;
	}
	protected int insert(){
		return (int)Global.dbManager.insert(GPSNaviguationPoint.TABLE_NAME,updateContentValues(null));
	}
	protected int update(){
		if (id!=-1)
			return (int)Global.dbManager.update(GPSNaviguationPoint.TABLE_NAME,id,updateContentValues(null));
		return -1;
	}
	protected int remove(){
		return (int)Global.dbManager.remove(GPSNaviguationPoint.TABLE_NAME,id);
	}
	public int commit(){
		if (id==-1)
				id=insert();
		else
				update();
		return id;
	}
	/**
	 * Returns false only for id -1; when no row is found it still returns true and leaves the
	 * fields unchanged.
	 */
	public boolean get()
	{
		if (id==-1) return false;
		Cursor cursor = Global.dbManager.get(
			GPSNaviguationPoint.TABLE_NAME,
			new String[] {
				"status",
				"x",
				"y",
				"altitude",
				"color",
				"single"},
			id);
		
		if (cursor.moveToFirst()){
			setXY(cursor.getDouble(1)/1e10, cursor.getDouble(2)/1e10);
			status=cursor.getShort(0);
			// Altitude is stored ×1000, so a stored 1500 reads as 1.5.
			altitude = cursor.getInt(3)/1000.0f;
			color=cursor.getShort(4);
			unique=cursor.getInt(5);
		}
		cursor.close();
		return true;
	}
	
	public String toString()
	{
		return super.toString();
	}
}
