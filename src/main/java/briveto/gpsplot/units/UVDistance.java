package briveto.gpsplot.units;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

/**
 * UnitValue for distance.
 *
 */
public class UVDistance extends UnitValue {
	/**
	 * Creates new UVDistance with the default title.
	 */
	public UVDistance() {
		if (Global.application != null)
			title = Global.application.getResources().getString(R.string.distance);
	}
	
	/**
	 * Creates new UVDistance.
	 * @param title The title.
	 */
	public UVDistance(String title) {
		this.title = title;
	}
	
	/**
	 * Creates new UVDistance with the default title.
	 * @param shortFmt True to uses shorter display.
	 */	
	public UVDistance(boolean shortFmt) {
		super(shortFmt);
		if (Global.application != null)
			title = Global.application.getResources().getString(R.string.distance);
	}
	
	/**
	 * Sets distance value.
	 * @param dist The distance value in meters.
	 * @return This object.
	 */
	public UVDistance set(float dist) {
		boolean na = false;
		
		// An invalid distance is converted as 0 so the units are still chosen, and the value is
		// cleared below.
		if (!Units.isDistanceValid(dist)) {
			na = true;
			dist = 0f;
		}
		switch (Global.getPreferenceInt("display_unit", 0))
		{
		case Units.DISPLAY_UNITS_METRIQUE:
		// Flight mode shows km/m here, while marine mode uses MN.
		case Units.DISPLAY_UNITS_FLIGHT:
			set(dist, Units.KM, Units.M);
			break;
		case Units.DISPLAY_UNITS_ANGLO:
			set(dist, Units.MI_FACT, Units.MI, Units.FEET_FACT, Units.FT);			
			break;
		case Units.DISPLAY_UNITS_MARINE:
			set(dist, Units.MN_FACT, Units.MN, 1, Units.M);			
			break;
		default:
			break;
		}
		if (na) value = null;
		return this;
	}
}
