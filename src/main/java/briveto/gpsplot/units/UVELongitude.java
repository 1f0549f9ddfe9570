/*
 * Longitude editor: fills from a lat/lon pair or from map X/Y converted through GoogleTools, and
 * reads back the longitude in the preferred coordinate format.
 */
package briveto.gpsplot.units;

import briveto.gpsplot.gps.GoogleTools;

public class UVELongitude  extends UVELatLon
{
	public UVELongitude set(double lat, double lon) {
		set(lat, lon, VALUE_LON);
		return this;
	}

	public UVELongitude setXY(double X, double Y) {
		set(GoogleTools.LatFromY(Y), GoogleTools.LonFromX(X), VALUE_LON);
		return this;
	}

	public double getValue() throws Exception {
		return super.doGetValue(VALUE_LON);
	}
	
}
