/*
 * Opens the app's SQLite database "nonigpsplot.db" at schema version 17. onCreate builds the
 * current schema in one go: waypoints, waypoint groups, waypoint bitmaps, alert sounds, alerts,
 * track points, track names and navigation points, with their indexes. onUpgrade runs steps keyed
 * on the old version in ascending order, each guarded by a comparison with oldVersion. A database
 * several versions behind therefore passes through every later step in a single call. Every
 * statement goes through execSQL, which logs it first.
 */
package briveto.gpsplot;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class NoniGPSDataBase extends SQLiteOpenHelper {
	

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs. Each schema change
     * must be added both to onCreate and as a new guarded step in onUpgrade, or new and upgraded
     * databases will differ.
     */
    public static final int VERSION=17;
    
    public NoniGPSDataBase(Context context) {
    	super(context,"nonigpsplot.db",null,VERSION);
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// bitmap_id holds a waypointbmp id and alert_id holds an alert id. display_name and type
		// hold the positions selected in the editors' spinners.
		execSQL(db,"CREATE TABLE waypoint ("+
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"status INTEGER,  "+
				"x INTEGER, " +
				"y INTEGER, " +
				"altitude INTEGER, " +
				"color INTEGER, "+ //store argb color
				"group_id INTEGER, " + 
				"single INTEGER,  "+
                "display_name INTEGER,  "+
				"name TEXT, " + 
				"bitmap_id INTEGER, " + 
				"type INTEGER, " +
				"alert_id INTEGER, " +
				"alert_speed INTEGER, " +
				"alert_direction INTEGER, " +
				"distance REAL, " +
				"comment TEXT" +
				");");
		execSQL(db,"CREATE INDEX waypoint_idx1 on waypoint (x);");
		execSQL(db,"CREATE INDEX waypoint_idx2 on waypoint (y);");
		execSQL(db,"CREATE INDEX waypoint_idx3 on waypoint (type);");
		execSQL(db,"CREATE INDEX waypoint_idx4 on waypoint (single);");
		
		execSQL(db,"CREATE TABLE waypointgroup (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"name TEXT" +
				");");
		execSQL(db,"CREATE INDEX waypointgroup_idx1 on waypointgroup (name);");
		execSQL(db,"CREATE TABLE waypointbmp (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"name TEXT,  " + 
				"bitmap BLOB,  " + 
				"bitmapShadow BLOB,  " + 
				"bitmapDate INTEGER" + 
				");");
		execSQL(db,"CREATE INDEX waypointbmp_idx1 on waypointbmp (name);");
		 
		execSQL(db,"CREATE TABLE alertsound (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"name TEXT" +
				");");
		execSQL(db,"CREATE INDEX alertsound_idx1 on alertsound (name);");
		execSQL(db,"CREATE TABLE alert (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"name TEXT,  " + 
				"type INTEGER,  " + 
				"dist INTEGER,  " + 
				"sound_id INTEGER,  " + 
				"enabled INTEGER,  " + 
				"on_way INTEGER,  " + 
				"repeat INTEGER,  " + 
				"up_down INTEGER" + 
				");");
		
		execSQL(db,"CREATE INDEX alert_idx1 on alert (name);");
		
		execSQL(db,"CREATE TABLE trackpoint ("+
				"id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"status INTEGER,  "+
				"x INTEGER, " +
				"y INTEGER, " +
				"altitude INTEGER, " +
				"color INTEGER, " +
				"number INTEGER,  " +
				"divider INTEGER,  " +
				"speed INTEGER, " +
				"time INTEGER,  " +
				"bias INTEGER,  " +
				"direction INTEGER,  " +
				"signal_level INTEGER,  " +
				"dist INTEGER,  " +
				"cumulated_dist INTEGER" +
				");");
		execSQL(db,"CREATE INDEX trackpoint_idx1 on trackpoint (number);");
		
		// Has no primary key. number links a name and its lock flag to the trackpoint rows
		// carrying the same number.
		execSQL(db,"CREATE TABLE trackname ("+
				"number INTEGER, "+
				"lock INTEGER,  "+
				"name TEXT"+
				");");
		execSQL(db,"CREATE INDEX trackname_idx1 on trackname ("+
				"number);");

		execSQL(db,"CREATE TABLE naviguationpoint (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"status INTEGER,  "+
				"x INTEGER, " +
				"y INTEGER, " +
				"altitude INTEGER, " +
				"color INTEGER, "+ //store argb color
				"single INTEGER,  "+
				"distance REAL"+
				");");
		execSQL(db,"CREATE INDEX naviguationpoint_idx1 on naviguationpoint ("+
                "single);");
	}
	
	/**
	 * Logs each statement at info level before running it. A failing statement throws out of
	 * onCreate or onUpgrade, and SQLiteOpenHelper then rolls back its transaction and leaves the
	 * stored version unchanged.
	 */
	private void execSQL(SQLiteDatabase db,String cmd) {
		Log.i("NoniGPSDataBase","Exec "+cmd);
		db.execSQL(cmd);
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are independent ifs rather than else-ifs, so all steps newer than the
		// installed version run in order.
		if (oldVersion < 4) {
			execSQL(db,"DROP TABLE trackname;");
			execSQL(db,"CREATE TABLE trackname ("+
					"number INTEGER, "+
					"lock INTEGER,  "+
					"name TEXT"+
					");");
			execSQL(db,"CREATE INDEX trackname_idx1 on trackname ("+
					"number);");
		}
		if (oldVersion < 5) {
			// Takes the current time-zone offset in whole hours, truncated by integer division.
			// For example, +5:30 is 19800000 ms, which gives 5. That single value is written into
			// every existing row.
			int biasGMT = Calendar.getInstance().getTimeZone().getOffset((new Date()).getTime())/1000/60/60;
			// Before version 8, tracks lived in separate tables trackpoint_0 up to
			// trackpoint_{NB_TRACK_MANAGER-1}.
			for (int x=0;x!=Global.NB_TRACK_MANAGER;x++) {
				execSQL(db,"ALTER TABLE trackpoint_"+x+" ADD COLUMN bias INTEGER;");
				execSQL(db,"UPDATE trackpoint_"+x+" SET bias="+biasGMT+";");
			}
		}
		if (oldVersion < 6) {
			for (int x=0;x!=Global.NB_TRACK_MANAGER;x++) {
				execSQL(db,"ALTER TABLE trackpoint_"+x+" ADD COLUMN cumulated_time INTEGER;");
			}
		}
		// Merges the per-track tables into one trackpoint table keyed by number, matching the
		// onCreate layout.
		if (oldVersion < 8) {
			Log.d("NoniGPSDataBase","   Create trackpoint");
			execSQL(db,"DROP TABLE IF EXISTS trackpoint;");
			//Create new table
			execSQL(db,"CREATE TABLE trackpoint ("+
					"id INTEGER PRIMARY KEY AUTOINCREMENT, "+
					"status INTEGER,  "+
					"x INTEGER, " +
					"y INTEGER, " +
					"altitude INTEGER, " +
					"color INTEGER, " +
					"number INTEGER,  " +
					"divider INTEGER,  " +
					"speed INTEGER, " +
					"time INTEGER,  " +
					"bias INTEGER,  " +
					"direction INTEGER,  " +
					"signal_level INTEGER,  " +
					"dist INTEGER,  " +
					"cumulated_dist INTEGER" +
					");");
			execSQL(db,"CREATE INDEX trackpoint_idx1 on trackpoint (number);");
			
			String names = "id INTEGER PRIMARY KEY AUTOINCREMENT, "+
					"status INTEGER,  "+
					"x INTEGER, " +
					"y INTEGER, " +
					"altitude INTEGER, " +
					"color INTEGER, " +
					"number INTEGER,  " +
					"divider INTEGER,  " +
					"speed INTEGER, " +
					"time INTEGER,  " +
					"bias INTEGER,  " +
					"direction INTEGER,  " +
					"signal_level INTEGER,  " +
					"dist INTEGER,  " +
					"cumulated_dist INTEGER";
			//keep only the column names
			names = names.replaceAll("INTEGER PRIMARY KEY AUTOINCREMENT", "").replaceAll("INTEGER","");
			
			// Rows are copied from trackpoint_0 alone; the loop that follows drops every per-track
			// table.
			execSQL(db,"INSERT INTO trackpoint ("+names+") SELECT "+names+" FROM trackpoint_0 ;");
			//drop old table
			for (int x=0;x!=Global.NB_TRACK_MANAGER;x++) {
				Log.d("NoniGPSDataBase","  Drop trackpoint_"+x);
				execSQL(db,"DROP TABLE IF EXISTS trackpoint_"+x+";");
			}
			execSQL(db,"DROP TABLE IF EXISTS trackname;");
			execSQL(db,"CREATE TABLE trackname ("+
					"number INTEGER, "+
					"lock INTEGER,  "+
					"name TEXT"+
					");");
			execSQL(db,"CREATE INDEX trackname_idx1 on trackname ("+
					"number);");
		}
		// A database older than 8 gets a trackname table with lock from the step above, so only a
		// database at exactly version 8 needs the column added.
		if (oldVersion == 8) {
			execSQL(db,"ALTER TABLE trackname ADD COLUMN lock INTEGER;");
		}
		// Recreating waypointbmp discards all stored bitmaps, while waypoint.bitmap_id values are
		// left as they were.
		if (oldVersion < 14) {
			execSQL(db,"DROP TABLE IF EXISTS waypointbmp;");
			execSQL(db,"CREATE TABLE waypointbmp (" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"name TEXT,  " + 
					"bitmap BLOB,  " + 
					"bitmapShadow BLOB,  " + 
					"bitmapDate INTEGER" + 
					");");
			execSQL(db,"CREATE INDEX waypointbmp_idx1 on waypointbmp (name);");
		}
		if (oldVersion < 15) {
			execSQL(db,"CREATE INDEX waypoint_idx4 on waypoint (single);");
			execSQL(db,"CREATE TABLE naviguationpoint (" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"status INTEGER,  "+
					"x INTEGER, " +
					"y INTEGER, " +
					"altitude INTEGER, " +
					"color INTEGER, "+ //store argb color
					"single INTEGER,  "+
					"distance REAL"+
					");");
			execSQL(db,"CREATE INDEX naviguationpoint_idx1 on naviguationpoint ("+
	                "single);");
		}
		
		if (oldVersion < 17) {
			// SQLite fills the new columns with NULL for existing waypoints.
			execSQL(db,"ALTER TABLE waypoint ADD COLUMN display_name INTEGER;");
			execSQL(db,"ALTER TABLE waypoint ADD COLUMN comment TEXT;");
			// Each pair is the old bitmap name and its new name.
			String[][] bmps = {
					{"Point","Point"},{"Arrivee","Arrival"},{"Borne","Boundary"},
					{"Danger","Danger"},{"Feu Rouge","FireRed"},{"Flag","Flag"},
					{"MOB","MOB"},{"Maison","Home"},{"Onde","Wave"},
					{"RadarFixe","FixedRadar"}
			};
			String bmpIn="";
			for (int i=0;i<bmps.length;i++) {
				String oldBmp = bmps[i][0];
				// For each old name, the dotted form is the row kept. Waypoints using the plain
				// row are pointed at the dotted row's id, the plain row is deleted, and the dotted
				// row is renamed. For "Maison": waypoints move to ".Maison.", "Maison" is removed,
				// and ".Maison." becomes "Home". If no dotted row exists, the subquery yields NULL
				// and those waypoints get a NULL bitmap_id.
				String oldBMP = "."+bmps[i][0]+".";
				//replace all references
				execSQL(db,"UPDATE waypoint SET bitmap_id=" +
						"(select id from waypointbmp where name='"+oldBMP+"') " +
						"WHERE bitmap_id=" +
						"(select id from  waypointbmp where name='"+oldBmp+"');");
				execSQL(db,"delete from waypointbmp where name='"+oldBmp+"';");
				execSQL(db,"update waypointbmp set name='"+bmps[i][1]+"' where name='"+oldBMP+"';");
				// Builds the quoted list 'Point','Arrival',… of new names. After the loop, every
				// waypointbmp row whose name is not in this list is deleted.
				if (!bmpIn.equals("")) {
					bmpIn += ",";
				}
				bmpIn += "'"+bmps[i][1]+"'";
			}
			//delete unneeded Bitmaps
			execSQL(db,"delete from waypointbmp where name not in ("+bmpIn+");");
		}
	}
}
