package briveto.gpsplot.units;

import briveto.gpsplot.Global;

/**
 * UnitValueEditor for distance.
 *
 */
public class UVEDistance extends UnitValueEditor {
    /**
	 * Creates new UVEDistance.
	 * @param allowNA True to allow not availble value.
	 * @param valueFormat The precision expected.
	 * If -1 the value is edited in small units (m / ft).
	 */	
    public UVEDistance(boolean allowNA, int valueFormat) {
    	// With allowNA, -10 is passed as the n/a marker. Otherwise 0 is passed.
    	super(allowNA ? Units.DISTANCE_NA : 0f, valueFormat);
    }
	
    /**
	 * Creates new UVEDistance.
	 * @param valueFormat The precision expected.
	 * If -1 the value is edited in small units (m / ft).
	 */	
    public UVEDistance(int valueFormat) {
    	// This form always allows n/a.
    	super(Units.DISTANCE_NA, valueFormat);
    }
    
	/**
	 * Sets distance value.
	 * @param dist The distance value.
	 * @return This object.
	 */
	public UVEDistance set(float dist) {
		final boolean na = !isValue(dist);
		if (na) dist = 0f;
		switch (Global.getPreferenceInt("display_unit", 0))
		{
		case Units.DISPLAY_UNITS_METRIQUE:
		// Mode 2 edits in metric here, although UVDistance shows mode 2 in MN.
		case Units.DISPLAY_UNITS_MARINE:
		case Units.DISPLAY_UNITS_FLIGHT:
			// A valueFormat of -1 edits in m or ft. Any other value edits in km or mi.
			if (valueFormat == LOW_VALUE)
				set(dist, 1, Units.M);
			else
				set(dist, 1, Units.KM);
			break;
		case Units.DISPLAY_UNITS_ANGLO:
			if (valueFormat == LOW_VALUE)
				set(dist, Units.FEET_FACT, Units.FT);
			else
				set(dist, Units.MI_FACT, Units.MI);
			break;
		default:
			break;
		}
		// An n/a distance keeps the unit but clears value.
		if (na) value = null;
		return this;	
	}
}
