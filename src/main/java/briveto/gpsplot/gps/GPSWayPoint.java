/*
 * Represents a named map marker with references to a group, a bitmap and an alert, stored in the
 * waypoint table. Reference ids are resolved through Global.waypointManager and
 * Global.alertManager. The group name is looked up lazily and cached in groupName, which every
 * setter that may change groupId resets to null. commit inserts while id is -1 and stores the new
 * id, otherwise it updates by id; get reloads all columns for the current id.
 */
package briveto.gpsplot.gps;

import android.content.ContentValues;
import android.database.Cursor;

import briveto.gpsplot.Global;

public class GPSWayPoint extends GPSPoint{
	public static final int SECONDARY=1;
	public static final int HIDDEN=2;
	
	public static final int DEFAULT=0;
	
	public static final int DISPLAYNAME_NONE=0;
	public static final int DISPLAYNAME_NAME=1;
	public static final int DISPLAYNAME_GROUP_NAME=2;
	
	
	public static final String TABLE_NAME="waypoint";
	public static final String TABLE_ROW="id INTEGER PRIMARY KEY AUTOINCREMENT, "
										+"status INTEGER, "
										+" x INTEGER, "
										+"y INTEGER, "
										+"altitude INTEGER, "
										+"color INTEGER, "
										+"group_id INTEGER, "
										+"single INTEGER, "
										+" display_name INTEGER, "
										+" name TEXT, "
										+"bitmap_id INTEGER, "
										+"type INTEGER, "
										+"alert_id INTEGER, "
										+"alert_speed INTEGER, "
										+"alert_direction INTEGER, "
										+"distance REAL, "
										+"comment TEXT";
	public short 	groupId;
	private String 	groupName;
	public short 	alertId;
	public float 	alertSpeed;
	public short 	alertDirection;
	/**
	 * Random identifier saved in the single column; set(GPSWayPoint) treats zero as not set.
	 */
	public int		unique;
	public String 	name;
	public String 	comment;
	public GPSWayPointBmp bitmap;
	public short 	displayName;
	public short 	type;
	
	public GPSWayPoint(){ }
	public GPSWayPoint(int id){
		this.id=id;
		get();
	}
	
	/**
	 * init runs first, so an id with no row yields a default waypoint that carries that id.
	 */
	public void get(int id){
		init();
		this.id=id;
		get();
	}
	
	public void init() {
		super.init();
		groupId=-1;
		alertId=-1;
		// Math.random is in [0,1), so the product truncates to 0..2147483644 and the +1 gives
		// 1..2147483645, never 0.
		unique=(int)(Math.random()*2147483645.0)+1;
		alertSpeed=-10;
		alertDirection=-10;
		name=null;
		comment="";
		bitmap=null;
		displayName=DISPLAYNAME_NONE;
		groupName=null;
		type=DEFAULT;
	}
	
	public GPSWayPoint set(GPSWayPoint wp){
		super.set(wp);
		groupId=wp.groupId;
		alertId=wp.alertId;
		alertSpeed=wp.alertSpeed;
		alertDirection=wp.alertDirection;
		name=wp.name;
		comment=wp.comment;
		bitmap=wp.bitmap;
		type=wp.type;
		
		displayName=wp.displayName;
		groupName=null;
		// A source with unique 0 leaves this object's own identifier in place.
		if( wp.unique!=0 ) unique=wp.unique;
		return this;
	}
	
	public GPSWayPoint set(double x, double y, String name, GPSWayPointBmp pb){
		super.set(x, y);
		this.name=name;
		bitmap=pb;
		groupName=null;
		return this;
	}

	protected ContentValues updateContentValues(ContentValues values){
		ContentValues ret=super.updateContentValues(values);
		ret.put("group_id",groupId);
		ret.put("alert_id",alertId);
		// Alert speed is stored multiplied by 1000 and truncated, so the default -10 is written as
		// -10000.
		ret.put("alert_speed",(int)(alertSpeed*1000));
		ret.put("alert_direction",alertDirection);
		// -1 in bitmap_id means no bitmap.
		ret.put("bitmap_id", bitmap==null? -1: bitmap.id);
		ret.put("name",name);
		ret.put("comment",comment);
		ret.put("type",type);
		ret.put("single",unique);
		ret.put("display_name",displayName);
		return ret;
	}
	
	protected int insert(){
		ContentValues values=updateContentValues(null);
		return (int)Global.dbManager.insert(
     		TABLE_NAME,
     		values
     	);
	}
	
	protected int update(){
		int ret=-1;
		if( id!=-1 ) ret=(int)Global.dbManager.update(
     		TABLE_NAME,
     		id,
     		updateContentValues(null)
     	);
		return ret;
	}
	
	protected int remove(){
     	return (int)Global.dbManager.remove(TABLE_NAME, id);
     	// La table GPSWayPointBmp n'a pas de référence sur waypoint et donc ne doit pas être modifiée ici. 
	}

	public int commit(){
		if( id==-1 ) id=insert();
		else update();
		return id;
	}	
	
	public void setGroup(GPSWayPointGroup group){
		groupId=Global.waypointManager.getGroupByName(group);
		groupName=null;
	}

	public void setGroup(String group){
		groupId=Global.waypointManager.getGroupByName(group);
		groupName=null;
	}
	
	public void setAlert(String alert){ 
		if( alert.equals("") ) alertId=-1;
		else{
			Alert a=Global.alertManager.get(alert);
			// An unknown alert name leaves alertId unchanged; only an empty string clears it.
			if( a!=null ) alertId=a.id;
		}
	}
	
	public void setBitmap(short id){
		bitmap=Global.waypointManager.getBmp(id);
	}

	public void setBitmap(String name){
		// An empty name is turned into null before the lookup.
		if( name.equals("") ) name=null;
		bitmap=Global.waypointManager.getBmp(name);
	}

	public boolean get(){ 
     	if( id!=-1 ){
	     	Cursor c=Global.dbManager.get(
	     		TABLE_NAME, 
	     		new String[]{
		     		"status", //0
		     		"x", //1
				    "y", //2
				    "altitude", //3
				    "color", //4
				    "group_id", //5
				    "name", //6
				    "bitmap_id", //7
				    "type", //8
				    "alert_id",//9
				    "alert_speed", //10
				    "alert_direction", //11
				    "single", //12
				    "display_name", //13
				    "comment", //14
	     		}, 
	     		id
	     	); 

			if( c.moveToFirst() ){
				// id déjà défini
				setXY(c.getDouble(1)/1e10, c.getDouble(2)/1e10);
				status=    	c.getShort(0);
				altitude= 	c.getInt(3)/1000.0F;
				color= 		c.getShort(4);
				groupId= 	c.getShort(5);
				name= 		c.getString(6); 
				// Resolves the stored id to a shared bitmap object through the waypoint manager.
				setBitmap(  c.getShort(7) );
				type=		c.getShort(8);
				alertId= 	c.getShort(9);
				alertSpeed=	c.getInt(10)/1000.0F;
				alertDirection=c.getShort(11);
				unique= 	c.getInt(12);
				displayName=c.getShort(13);
				comment=	c.getString(14);
			}
			// Cleared whether or not a row was found, so getGroupName recomputes from the current
			// groupId.
			groupName=null;
			c.close();
			return true;
     	}
     	return false;
	}
	
	public String getGroupName() {
		if (groupName!=null) return groupName;

		GPSWayPointGroup g=Global.waypointManager.getGroupById(groupId);
		// A missing group caches the empty string, so later calls return "" without asking the
		// manager again.
		if( g==null ) groupName="";
		else groupName=g.name;
		
		return groupName;
	}
	
	public String toString(){
		return	super.toString()+
				" name='"+name+
				" aId="+alertId+
				" aSpeed="+alertSpeed+
				" aDir="+alertDirection;
	}

}
