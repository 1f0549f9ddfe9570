/*
 * Holds one recorded track point, stores it in the trackpoint table and derives per-segment
 * figures from its predecessor. Points are loaded through LOAD_CURSOR with setFromLoadCursor and
 * filled from a fix with set. updateTrack chains each point to the one before it, so distance and
 * time totals run along the track. merge averages points, and divider counts how many fixes a
 * point stands for. Real values are stored as scaled integers, and commit inserts while id is -1,
 * then updates by id.
 */
package briveto.gpsplot.gps;

import android.content.ContentValues;
import android.database.Cursor;

import briveto.gpsplot.Global;

public class GPSTrackPoint extends GPSPoint{
	public static final int TRACE_UPDATED=0x04;
	public static final int TRACE_DISPLAYABLE=0x08;
	public static final int TRACE_DISPLAYABLE2=0x10;
	/**
	 * Equals TRACE_DISPLAYABLE | TRACE_DISPLAYABLE2 (0x08 + 0x10).
	 */
	public static final int TRACE_DISPLAYABLE_ALL=0x18;
	public static final int BREAK_DISP=0x02;
	public static final int BREAK_COLOR=0x20;
	public static final int BREAK_START=0x1000;
	public static final int BREAK_END=0x2000;
	
	public static final String TABLE_NAME="trackpoint";
	public static final String TABLE_ROW="id INTEGER PRIMARY KEY AUTOINCREMENT, "
										+"status INTEGER, "
										+" x INTEGER, "
										+"y INTEGER, "
										+"altitude INTEGER, "
										+"color INTEGER, "
										+"number INTEGER, "
										+" divider INTEGER, "
										+" speed INTEGER, "
										+"time INTEGER, "
										+" bias INTEGER, "
										+" direction INTEGER, "
										+" signal_level INTEGER, "
										+" dist INTEGER, "
										+" cumulated_dist INTEGER";
	
	/**
	 * The column order must match the indexes read in setFromLoadCursor; moving a name here shifts
	 * every field read after it.
	 */
	public static String[] LOAD_CURSOR={
		"id", 
		"status", 
		"x", 
		"y", 
		"altitude", 
		"color", 
		"divider", 
		"speed", 
		"time", 
		"bias", 
		"direction", 
		"signal_level", 
		"dist",
		"cumulated_dist",
		"number"
	};
	
	public void setFromLoadCursor(Cursor cursor) {
		id=			cursor.getInt(0);
		status=		cursor.getShort(1);
		// Coordinates are stored multiplied by 1e10, altitude, speed and signal level by 1000, and
		// distances by 100000, mirroring updateContentValues.
		X=			(double)cursor.getLong(2)/1e10;
		Y=			(double)cursor.getLong(3)/1e10;
		altitude=	cursor.getInt(4)/1000.0F;
		color=		cursor.getShort(5);
		divider=	cursor.getShort(6);
		speed=		cursor.getInt(7)/1000.0F;
		time=		cursor.getLong(8);
		bias=		cursor.getShort(9);
		direction=	cursor.getShort(10);
		signalLevel=cursor.getInt(11)/1000.0F;
		dist=		cursor.getLong(12)/100000.0F;
		cumulatedDist=cursor.getLong(13)/100000.0F;
		number=		cursor.getShort(14);
		updateFromXY();		
	}

	public short number;
	
		
	public float dispX, dispY;// position sur la carte lors du dessin de la trace
	public short dspColor;
	
	/* inter-point data */
	public float 	dist;
	public float 	speed;
	public long 	time;
	public short 	bias;
	public short 	direction;
	public float 	signalLevel;
	public float	cumulatedDist;
	
	/* cumulated data update by updateTrack() */
	public int cumulatedTime;
	public int runningTime;
	public float runningDist;

	
	public short divider;
	
		
	public GPSTrackPoint(){init();}
	public GPSTrackPoint(short trackNumber){ init(); number=trackNumber; }
	
	public void init(){
		super.init();
		divider=1;
		dist=0;
		speed=0;
		time=0;
		bias=Global.timeBias;
		dspColor=0;
		direction=0;
		signalLevel=0;
		altitude=0;
		cumulatedDist=0;
		cumulatedTime=0;
		runningTime=0;
		runningDist=0;
	}
	
	public void updateTrack(GPSTrackPoint previousTp){
		float dd=0;
		int dt=0;
		int dtr=0;
		float ddr=0;
		
		// A point that follows a BREAK_START point is marked BREAK_END, and a BREAK_END point adds
		// zero distance and time, so the totals do not jump across a gap.
		if( (previousTp.status & GPSTrackPoint.BREAK_START)!=0 ) status|=GPSTrackPoint.BREAK_END;
		if( (status & GPSTrackPoint.BREAK_END)==0 ){
			dd=distTo(previousTp);
			dt=(int) (time-previousTp.time);
			// Only segments whose end speed reaches the running speed count toward running time
			// and distance.
			if( speed>=Global.getRunningSpeed() ){
				dtr=(int) (time-previousTp.time);
				ddr=dd;
			}
		}
		dist=dd;
		// Example: a previous cumulatedTime of 100 and a time step of 5 give 105; across a break
		// the total stays 100.
		cumulatedDist=previousTp.cumulatedDist+dd;
		cumulatedTime=previousTp.cumulatedTime+dt;
		runningTime=previousTp.runningTime+dtr;
		runningDist=previousTp.runningDist+ddr;
	}

	public void merge(GPSTrackPoint tp){
		// Weighted average by fix count: a point standing for 2 fixes at X=10 merged with one fix
		// at X=13 gives (20+13)/3 = 11, and divider becomes 3.
		final int divider=this.divider+tp.divider;
		
		X=(X*this.divider+tp.X*tp.divider)/divider;
		Y=(Y*this.divider+tp.Y*tp.divider)/divider;
		updateFromXY();
		
		altitude=(altitude*this.divider+tp.altitude*tp.divider)/divider;
		speed=(speed*this.divider+tp.speed*tp.divider)/divider;
		time=(time*this.divider+tp.time*tp.divider)/divider;
		signalLevel=(signalLevel*this.divider+tp.signalLevel*tp.divider)/divider;
		
		this.divider=(short) divider;
	}
	
	public void set(GPSTrackPoint tp){
		super.set(tp);
		status=tp.status;
		number=tp.number;
		divider=tp.divider;
		dist=tp.dist;
		speed=tp.speed;
		time=tp.time;
		bias=tp.bias;
		dspColor=tp.dspColor;
		direction=tp.direction;
		signalLevel=tp.signalLevel;
		cumulatedDist=tp.cumulatedDist;
		cumulatedTime=tp.cumulatedTime;
		runningDist=tp.runningDist;
		runningTime=tp.runningTime;
	}
	
	public void setAsNew(GPSTrackPoint tp){
		set(tp);

		// Keeps only the DEFINED bit and clears id, so commit inserts a new row instead of
		// overwriting the source row.
		status=(short)(tp.status & DEFINED);
		id=-1;
	}

	public void set
	(
		double x, 
		double y, 
		float altitude, 
		GPSTrackPoint previousTp
	){
		set(x, y, altitude);
		divider=1;
		updateTrack(previousTp);
	}


	public void set
	(
		double x, 
		double y, 
		short direction, 
		float speed, 
		float altitude, 
		float signalLevel, 
		long time,
		short color
	){
		set(x, y, direction, speed, altitude, signalLevel, time, Global.timeBias, color);
	}

	public void set
	(
		double x, 
		double y, 
		short direction, 
		float speed, 
		float altitude, 
		float signalLevel, 
		long time, 
		short timeBias, 
		short color
	){
		set(x, y, altitude);
		divider=1;
		// A color of -1 keeps the current color.
		if( color!=-1 ) this.color=color;
		this.direction=direction;
		this.time=time;
		this.bias=timeBias;
		this.signalLevel=signalLevel;
		this.speed=speed;
	}


	protected ContentValues updateContentValues(ContentValues values){
		if( values==null ) values=new ContentValues();
		super.updateContentValues(values);
		values.put("number",number);
		values.put("divider",divider);
		// The cast to long truncates, dropping anything below 1/100000 of a distance unit on each
		// save.
		values.put("dist",(long)(dist*100000));
		values.put("cumulated_dist",(long)(cumulatedDist*100000));
		values.put("speed",(long)(speed*1000));
		values.put("time",time);
		values.put("bias",bias);
		values.put("direction",direction);
		values.put("signal_level",(long)(signalLevel*1000));
		return values;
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
	
	/**
	 * Stores the id returned by the insert, so the next commit of this object updates that row.
	 */
	public int commit(){
		if( id==-1 ) id=insert();
		else update();
		return id;
	}	

	
	public String toString(){
		return	id+") "+
				"st:"+status+" "+
				"X="+X+" "+
				"Y="+Y+" "+
				"Z="+altitude+" "+
				"spd="+speed+" "+
				"d="+divider+" "+
				"dst="+dist
				;
	}
	
	public long getLocalTime(){
		return Global.getLocalTime(time, bias);
	}
}
