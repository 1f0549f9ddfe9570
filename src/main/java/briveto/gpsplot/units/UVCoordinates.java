package briveto.gpsplot.units;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

/**
 * UnitValue for coordinates. Coordinates is stored as an ASCII string and can
 * be split into Long / Lat value.
 *
 */
public class UVCoordinates extends UnitValue {
	public final static int VALUE_ALL = 0;
	public final static int VALUE_X = 1;
	public final static int VALUE_Y = 2;
	
	private UVLatLon ll;
	private double lat;
	private double lon;
	private String valueX;
	private String valueY;

	/**
	 * Creates new UV with the default title.
	 */
	public UVCoordinates() {
		if (Global.application != null)
			title = Global.application.getResources().getString(R.string.coordinates);
		defaultNbChar = 16;
		ll = new UVLatLon();
	}

	/**
	 * Sets coordinates.
	 * @param lat Latitude.
	 * @param lon Longitude.
	 * @param separator The separator, or null to use the default one (,).
	 * @return This object.
	 */
	public UVCoordinates set(double lat, double lon, String separator) {
		StringBuffer buf = new StringBuffer();
		String s;
		
		// The raw degrees are kept alongside the formatted strings.
		this.lat = lat; this.lon = lon;
		s = separator == null ? "," : separator;
		// ll is reused, so each string must be taken with toString() before the next ll.set call
		// overwrites it. Mode 0 gives the latitude text and mode 1 gives the longitude text.
		valueY = ll.set(this.lat, this.lon, 0).toString();
		valueX = ll.set(this.lat, this.lon, 1).toString();
		// Latitude comes first, then the separator, then longitude, as in "lat,lon". No unit is
		// set.
		buf.append(valueY).append(s).append(valueX);
		set(buf.toString(), null);
		
		return this;
	}
	
	/**
	 * Returns the longitude.
	 * @return the longitude.
	 */
	public String getValueX() { return valueX; }
	
	/**
	 * Returns the latitude.
	 * @return the latitude.
	 */
	public String getValueY() { return valueY; }
}
