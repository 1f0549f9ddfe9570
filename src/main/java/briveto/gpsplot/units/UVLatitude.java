/*
 * Latitude display value whose title is set at construction; set accepts a MyLocation, a lat/lon
 * pair or map X/Y converted through GoogleTools.
 */
package briveto.gpsplot.units;

import briveto.gpsplot.gps.GoogleTools;
import briveto.gpsplot.gps.MyLocation;

public class UVLatitude extends UVLatLon
{	
	public UVLatitude() {
		super();
		// The title follows the preference at construction; call setTitle again to follow a later
		// change.
		setTitle();
	}

	public void setTitle() {
		super.setTitle(VALUE_LAT);
	}
	
	public UVLatitude set(MyLocation loc)
	{
		set(loc.getLatitude(), loc.getLongitude(), VALUE_LAT);
		return this;
	}
	
	public UVLatitude set(double lat, double lon)
	{
		set(lat, lon, VALUE_LAT);
		return this;
	}
	
	public UVLatitude setXY(double X, double Y)
	{
		set(GoogleTools.LatFromY(Y), GoogleTools.LonFromX(X), VALUE_LAT);
		return this;
	}
}
