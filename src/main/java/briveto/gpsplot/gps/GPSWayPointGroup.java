/*
 * Names a waypoint group stored in the waypointgroup table; waypoints refer to it through their
 * group_id column. commit inserts while id is -1 and otherwise updates the name by id. remove
 * deletes the group's waypoints together with the group row.
 */
package briveto.gpsplot.gps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import briveto.gpsplot.Global;

public class GPSWayPointGroup {
	public static final String TABLE_NAME="waypointgroup";
	public static final String TABLE_ROW="id INTEGER PRIMARY KEY AUTOINCREMENT, "
										+"name TEXT";
	public short id;
	public String name;

			
	public GPSWayPointGroup(){ init(); }
	
	/**
	 * get(short) runs init first, so an id with no row leaves the name empty.
	 */
	public GPSWayPointGroup(short id){ get(id); }
	
	public GPSWayPointGroup(String name){ init(); this.name=name; }

	public void get(short id){ init(); this.id=id; get(); }
	
	public void set(GPSWayPointGroup wp){ id=wp.id; name=wp.name;}

	public void init(){
		id=-1;
		name="";	
	}

	protected ContentValues updateContentValues(ContentValues values){
		if( values==null ) values=new ContentValues();
		values.put("name",name);
		return values;
	}
	
	protected short insert(){
		ContentValues values=updateContentValues(null);
		return (short)Global.dbManager.insert(
     		TABLE_NAME,
     		values
     	);
	}
	
	protected short update(){
		short ret=-1;
		if( id!=-1 ) ret=(short)Global.dbManager.update(
     		TABLE_NAME,
     		id,
     		updateContentValues(null)
     	);
		return ret;
	}
	
	protected int remove(){
		// Waypoints are deleted first; the returned count is of removed waypoints, not of group
		// rows.
		int nb=(int)Global.dbManager.remove(
			GPSWayPoint.TABLE_NAME, 
			"group_id="+id
		);
     	Global.dbManager.remove(TABLE_NAME, id);
     	return nb;
	}

	public long commit(){
		if( id==-1 ) id=insert();
		else update();
		return id;
	}	

	public boolean get(){ 
     	Cursor c=Global.dbManager.get(
			TABLE_NAME, 
			new String[]{"name"}, id
		); 
    	boolean found=c.moveToFirst();
    	if (found) {
	    	name=c.getString(0);
		}
    	c.close();
 		// Returns whether a row was found.
 		return found;
	}
	
	public short getFromName(){ 
		Cursor c=Global.dbManager.get(
			TABLE_NAME, 
			new String[]{"id"}, 
			"name="+DatabaseUtils.sqlEscapeString(String.valueOf(name))
		);
		id=-1;
    	if( c.moveToFirst() ){
	    	id=c.getShort(0);
		}
    	c.close();
 		return id;
	}

	public String toString(){
		return 	id+") "+
				"name="+name;
	}
	
	

}
