/*
 * Maps a track's display name to rows of the trackname table, which are keyed by the track number
 * rather than by an autoincrement id. Reading by number (get) or by name (getFromName) sets
 * commited when a row exists. commit then chooses update or insert from that flag, so a lookup
 * must come before commit to avoid a second row for the same number. setDefaultName builds a name
 * from the track's points.
 */
package briveto.gpsplot.gps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.units.UVDate;
import briveto.gpsplot.units.UVDistance;

public class GPSTrackName {
	public short number;
		
	public static final String TABLE_NAME="trackname";
	public static final String TABLE_ROW="number INTEGER, "
										+"lock INTEGER, "
										+" name TEXT";

	public String name;
	/**
	 * True once a row for this number has been read; commit relies on it to choose update instead
	 * of insert.
	 */
	public boolean commited;
	
	public GPSTrackName(){init();}

	public GPSTrackName(short trackNumber){ set(trackNumber); }
	public GPSTrackName(String name){init(); this.name=name;}
	/**
	 * init runs first, so a number with no row leaves the name empty and commited false.
	 */
	public void set(short trackNumber){init(); this.number=trackNumber; get();}
	
	public void set(GPSTrackName e) {	
		number=e.number;
		name=e.name;
		commited=e.commited;
	}
	
	public void init(){
		number=-1;
		commited=false;
		name="";
	}

	protected ContentValues updateContentValues(ContentValues values){
		if( values==null ) values=new ContentValues();
		values.put("number",number);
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
		int ret=-1;
		// Number -1 is the unset marker; nothing is written then and -1 is returned.
		if( number!=-1 ) ret=(int)Global.dbManager.update(
     		TABLE_NAME,
     		"number="+number,
     		updateContentValues(null)
     	);
		return (short)ret;
	}
	
	protected int remove(){
     	return (int)Global.dbManager.remove(TABLE_NAME, "number="+number);
	}

	public long commit(){
		if( commited ) update();
		else insert();
		return 1;
	}	

	public boolean get(){ 
     	Cursor c=Global.dbManager.get(TABLE_NAME, new String[]{"name"}, "number="+number); 
    	if (c.moveToFirst()) {
	    	name=c.getString(0);
	    	commited=true;
		}
    	c.close();
 		return true;
	}
	
	public short getFromName(){ 
		// sqlEscapeString wraps the name in quotes and doubles any embedded quotes; when no row
		// matches, number stays -1.
		Cursor c=Global.dbManager.get(TABLE_NAME, new String[]{"number"}, "name="+DatabaseUtils.sqlEscapeString(String.valueOf(name)));
		number=-1;
    	if( c.moveToFirst() ){
	    	number=c.getShort(0);
	    	commited=true;
		}
    	c.close();
 		return number;
	}

	public String setDefaultName(){ 
     	Cursor c=Global.dbManager.get(
     		GPSTrackPoint.TABLE_NAME, 
     		new String[]{"min(time)", "max(cumulated_dist)"}, 
     		"number="+number
     	); 
    	// The aggregates give one row even without points, then with null values: such a track
    	// gets the name the track list shows for it.
    	if( c.moveToFirst() && !c.isNull(0) ){
    		// Distances are stored multiplied by 100000, so a max(cumulated_dist) of 1250000
    		// becomes 12.5 for the formatter.
    		name=new UVDate().set(c.getLong(0)).value+", "+new UVDistance().set(c.getFloat(1)/100000);
		}
    	else name=Global.application.getResources().getString(R.string.track)+" n°"+number;
    	c.close();
    	return name;
	}


	public String toString(){
		return 	number+") "+
				"name="+name;
	}

}
