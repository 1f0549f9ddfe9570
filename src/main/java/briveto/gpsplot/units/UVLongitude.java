/*
 * Longitude display value whose title is set at construction; set accepts a MyLocation, a lat/lon
 * pair or map X/Y converted through GoogleTools.
 */
package briveto.gpsplot.units;

import briveto.gpsplot.gps.GoogleTools;
import briveto.gpsplot.gps.MyLocation;

public class UVLongitude extends UVLatLon
{
	public UVLongitude() {
		super();
		// The title follows the preference at construction; call setTitle again to follow a later
		// change.
		setTitle();
	}
	
	public void setTitle() {
		super.setTitle(VALUE_LON);
	}
	
	public UVLongitude set(MyLocation loc)
	{
		set(loc.getLatitude(), loc.getLongitude(), VALUE_LON);
		return this;
	}
	
	public UVLongitude set(double lat, double lon)
	{
		set(lat, lon, VALUE_LON);
		return this;
	}

	public UVLongitude setXY(double X, double Y)
	{
		set(GoogleTools.LatFromY(Y), GoogleTools.LonFromX(X), VALUE_LON);
		return this;
	}	
}
