package briveto.gpsplot.units;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

/**
 * UnitValue for altitude.
 *
 */
public class UVAltitude extends UnitValue {
	/**
	 * Creates new UVAltitude with the default title.
	 */
	public UVAltitude() {
		// Without a running application the title stays at its base default.
		if (Global.application != null)
			title = Global.application.getResources().getString(R.string.altitude);
	}
	
	/**
	 * Creates new UVAltitude.
	 * @param title The title.
	 */
	public UVAltitude(String title) {
		super(title);
	}
	
	/**
	 * Sets altitude value.
	 * @param alt The altitude value in meters.
	 * @return This object.
	 */
	public UVAltitude set(float alt) {
		boolean na = false;
		
		// An invalid altitude is converted as 0 so the unit is still chosen, and the value is then
		// cleared below.
		if (!Units.isAltitudeValid(alt)) {
			na = true;
			alt = 0f;
		}
		switch (Global.getPreferenceInt("display_unit", 0))
		{
		case Units.DISPLAY_UNITS_METRIQUE:
			set(alt, false, Units.M);
			break;
		case Units.DISPLAY_UNITS_ANGLO:
		case Units.DISPLAY_UNITS_MARINE:
		case Units.DISPLAY_UNITS_FLIGHT:
			set(Units.FEET_FACT * alt, false, Units.FT);
			break;
		default:
			break;
		}
		// Also clears the value for an unknown display_unit.
		if (na) value = null;
		return this;
	}
}
