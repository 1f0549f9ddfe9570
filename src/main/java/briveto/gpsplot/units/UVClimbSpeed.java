package briveto.gpsplot.units;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

/**
 * UnitValue to display climb / vertical speed.
 *
 */
public class UVClimbSpeed extends UnitValue {
	
	/**
	 * Creates new UVClimbSpeed with the default title.
	 */
	public UVClimbSpeed() {
		if (Global.application != null)
			title = Global.application.getResources().getString(R.string.climb_speed);
	}
	
	/**
	 * Creates new UVClimbSpeed.
	 * @param title The title.
	 */	
	public UVClimbSpeed(String title) {
		super(title);
	}
	
	/**
	 * Sets the value. Uses <code>shortFmt</code> to format the decimal digit.
	 * @param speed The climb speed.
	 * @return This object.
	 */
	public UVClimbSpeed set(float speed) {
		// The decimal digit shows only when shortFmt is false.
		return set(speed, !shortFmt);
	}
	
	/**
	 * Sets climb speed and force the decimal digit display.
	 * @param speed The climb speed.
	 * @param showDec True to show the decimal digit, false to hide.
	 * @return This object.
	 */
	public UVClimbSpeed set(float speed, boolean showDec) {
		switch (Global.getPreferenceInt("display_unit", 0))
		{
		case Units.DISPLAY_UNITS_METRIQUE:
			set(speed, showDec, Units.MMN);
			break;
		case Units.DISPLAY_UNITS_ANGLO:
		case Units.DISPLAY_UNITS_MARINE:
		case Units.DISPLAY_UNITS_FLIGHT:
			set(Units.FEET_FACT * speed, showDec, Units.FTMN);
			break;
		// An unknown display_unit leaves the previous value and unit unchanged.
		default:
			break;
		}
		return this;
	}
}
