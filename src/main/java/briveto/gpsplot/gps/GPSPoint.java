/*
 * Holds a point in two forms: X and Y in the projection GoogleTools uses, stored ×1e10, and linX
 * and linY as longitude and latitude divided by 180. moveDist, distTo and directionTo work on the
 * linear pair. Every setter keeps the two forms in step, and status carries DEFINED in the low bit
 * with persistent bits under PERSISTANT_MASK.
 */
package briveto.gpsplot.gps;

import android.content.ContentValues;

import briveto.gpsplot.Global;
import briveto.gpsplot.units.Units;

public class GPSPoint {
	public static final String TABLE_ROW=
		"id INTEGER PRIMARY KEY AUTOINCREMENT"+", "+
		"status INTEGER"+",  "+	//persistant_bit+defined
		"x INTEGER"+", "+		//Google mercator  x = x*1E10
		"y INTEGER"+", "+		//Google mercator  y = y*1E10
		"altitude INTEGER"+", "+//altitude * 1000
		"color INTEGER";

	public static final int DEFINED=1;
	public static final int PERSISTANT_MASK=0xf000;
	
	public int id;
	public short status;
	public double X,Y;
	public double linX,linY;
	public float altitude;
	public short color;
	
	public GPSPoint(){init();}
	public GPSPoint(MyLocation loc){
		init();
		set(loc);
	}
	
	public void init()	{
		status=0;
		// distTo uses altitude only when both points pass Units.isAltitudeValid.
		altitude=-9999;
		X=0;		Y=0;
		linX=0;		linY=0;
		color=0;	id=-1;
	}
	
	//set to the specified value
	public GPSPoint set(GPSPoint point)	{
		// Keeps only the persistent bits and DEFINED from the source.
		status	=(short)(point.status & 0xf001);
		id		=point.id;
		X		=point.X;	linX=point.linX;
		Y		=point.Y;	linY=point.linY;
		altitude=point.altitude;
		color	=point.color;
		return this;
	}
	
	//set from latitude and longitude in degrees
	public GPSPoint set(double lat,double lon){
		X=GoogleTools.XFromLon(lon);
		Y=GoogleTools.YFromLat(lat);
	
		// The linear pair lies in about -1..1 for X and -0.5..0.5 for Y.
		linX=lon/180;
		linY=lat/180;
		
		status&=PERSISTANT_MASK;
		status|=DEFINED;
		
		return this;
	}

	/**
	 * Recomputes the linear pair from X and Y; without it, distTo would use stale values.
	 */
	public GPSPoint setXY(double X,double Y){
		this.X=X;
		this.Y=Y;
		updateFromXY();
		return this;
	}
	
	public GPSPoint set(double lat,double lon,float altitude){
		X=GoogleTools.XFromLon(lon);
		Y=GoogleTools.YFromLat(lat);
	
		linX=lon/180;
		linY=lat/180;
		
		status&=PERSISTANT_MASK;
		status|=DEFINED;
		this.altitude=altitude;
		return this;
	}
	
	public GPSPoint updateFromXY(){
		linX=GoogleTools.LonFromX(X);
		linY=GoogleTools.LatFromY(Y);
	
		linX/=180;
		linY/=180;
		
		status|=DEFINED;
		
		return this;
	}

	//Move by the given distance along X and Y
	public void moveDist(double lon,double lat) {
		// Distance divided by the constant gives linear units; latitude is held just inside ±0.5,
		// so moving by 20037.508342789242 from the equator stops at 0.499999.
		double newY=linY+(lat/20037.508342789242);
		if (newY<-0.499999) newY=-0.499999;
		if (newY>0.499999) newY=0.499999;
		// (linY+newY)·π/2 is the mean of the two latitudes in radians; its cosine widens the
		// longitude step away from the equator.
		double angleY=(linY+newY)*Math.PI/2;
		linY=newY;
		
		linX+=(lon/20037.508342789242)/Math.cos(angleY);

		set(linY*180,linX*180);
	}

	/**
	 * Flat-earth distance with the longitude difference scaled by the cosine of the mean latitude,
	 * multiplied back by the constant moveDist divides by; the altitude term, whose divisor is
	 * that constant ×1000, is added only when the calc_from_altitude preference is on.
	 */
	public float distTo(GPSPoint dest) {
		double angleY=(linY+dest.linY)*Math.PI/2;
		double a=(linX-dest.linX)*Math.cos(angleY);
		double b=(linY-dest.linY);
		double c=0;
		if (Global.preference.getBoolean("calc_from_altitude",false)
										&& Units.isAltitudeValid(altitude)
										&& Units.isAltitudeValid(dest.altitude))
				c=(altitude-dest.altitude)/2.0037508342789244E07;
	
		return (float)
				Math.sqrt(a*a+b*b+c*c)*20037.508f;
	}

	/**
	 * Bearing in degrees clockwise from +Y: a=1, b=0 gives 90 and a=-1, b=0 gives 270.
	 * invalidValue is returned when the points are within 1e-7.
	 */
	public float directionTo(GPSPoint dest,float invalidValue) {
		double a=dest.linX-linX;
		double b=dest.linY-linY;
		double dist;

		dist=Math.sqrt(a*a+b*b);
		if (dist>0.1e-6){
			double angle=Math.acos(b/dist);
			if (a<0) angle=Math.PI*2-angle;
			return (float)(180*angle/Math.PI);
		}
		return invalidValue;
	}

	/**
	 * A provider named "---" leaves the point unchanged; altitude is taken only from the "gps"
	 * provider.
	 */
	public GPSPoint set(MyLocation location){
		if (!location.getProvider().equals("---")){
			set(location.getLatitude(),location.getLongitude());
	
			if (location.getProvider().equals("gps"))
                altitude=(float)location.getAltitude();
		}
        return this;
	}

	public double getLatitude(){	return linY*180;}
	public double getLongitude(){	return linX*180;}

	/**
	 * The casts truncate: X is stored ×1e10 and altitude ×1000, as TABLE_ROW describes.
	 */
	protected ContentValues updateContentValues(ContentValues values){
		if (values==null)
			values=new ContentValues();

		values.put("status",	status);
		values.put("x",			(long)(X*1e10));
		values.put("y",			(long)(Y*1e10));
		values.put("altitude",	(int)(altitude*1000));
		values.put("color",		color);
		return values;
	}

	public String toString(){
		return
			id		+") "+
			"st="	+status+" "+
			"X="	+X+"~"+linX+" "+
			"Y="	+Y+"~"+linY+" "+
			"alt="	+altitude+" "+
			"cl="	+color;
	}

}
