/*
 * Latitude editor: fills from a lat/lon pair or from map X/Y converted through GoogleTools, and
 * reads back the latitude in the preferred coordinate format.
 */
package briveto.gpsplot.units;

import briveto.gpsplot.gps.GoogleTools;

public class UVELatitude extends UVELatLon
{
	public UVELatitude set(double lat, double lon) {
		set(lat, lon, VALUE_LAT);
		return this;
	}
	
	public UVELatitude setXY(double X, double Y) {
		set(GoogleTools.LatFromY(Y), GoogleTools.LonFromX(X), VALUE_LAT);
		return this;
	}
			
	public double getValue() throws Exception {
		return super.doGetValue(VALUE_LAT);
	}
	
}
