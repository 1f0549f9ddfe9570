package briveto.gpsplot.units;

import briveto.gpsplot.Global;

/**
 * UnitValueEditor for altitude.
 *
 */
public class UVEAltitude extends UnitValueEditor {
	
	/**
	 * Creates new {@link UVEAltitude}.
	 * @param allowNA True to allow not availble value (n/a).
	 */
	public UVEAltitude(boolean allowNA) {
		// With allowNA, -9999 is passed to the base as the n/a marker. Otherwise 0 is passed.
		super(allowNA ? Units.ALTITUDE_NA : 0f, NODEC_VALUE);
	}
	
	/**
	 * Sets altitude value.
	 * @param alt The altitude value in meters.
	 * @return This object.
	 */
	public UVEAltitude set(float alt) {
		// An n/a altitude is converted as 0 so the unit is set, then value is cleared.
		final boolean na = !isValue(alt);
		if (na) alt = 0f;
		switch (Global.getPreferenceInt("display_unit", 0))
		{
		case Units.DISPLAY_UNITS_METRIQUE:
			set(alt, 1.f, Units.M);
			break;
		case Units.DISPLAY_UNITS_ANGLO:
		case Units.DISPLAY_UNITS_MARINE:
		case Units.DISPLAY_UNITS_FLIGHT:
			set(alt, Units.FEET_FACT, Units.FT);
			break;
		default:
			break;
		}
		if (na) value = null;
		return this;	
	}
}
