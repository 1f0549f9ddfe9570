/*
 * Shows a speed converted to the unit chosen by display_unit. Invalid speeds are formatted as zero
 * so the unit is still set, and the value is then cleared.
 */
package briveto.gpsplot.units;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

public class UVSpeed extends UnitValue
{
	public UVSpeed(boolean simpleFmt) {
		super(simpleFmt);
	}
	
	public UVSpeed() {
		super();
		
		if (Global.application != null)
			title = Global.application.getResources().getString(R.string.speed);		

		// The default constructor always uses the short format.
		this.shortFmt = true;
	}
	
	public UVSpeed(String prefix) {
		super(prefix);
		
		this.shortFmt = true;
	}

	public UVSpeed(String title, boolean simpleFmt) {
		super(title);
		this.shortFmt = simpleFmt;
	}
	
	@Override
	public UVSpeed set(float speed) {
		
		boolean isValue = Units.isSpeedValid(speed);
		
		if (!isValue)
			speed = 0f;
		
		float v = speed;
		
		// display_unit: 0 and 3 km/h, 1 mph, 2 knots
		switch (Global.getPreferenceInt("display_unit", 0))
		{
		case Units.DISPLAY_UNITS_METRIQUE:
		case Units.DISPLAY_UNITS_FLIGHT:
			set(v, !shortFmt || v < 10, Units.KMH);
			break;
		case Units.DISPLAY_UNITS_ANGLO:
			set(v = speed * Units.MI_FACT, !shortFmt || v < 10, Units.MIH);
			break;
		case Units.DISPLAY_UNITS_MARINE:
			set(v = speed * Units.MN_FACT, !shortFmt || v < 10, Units.ND);
			break;
		}		
		
		if (!isValue)
			this.value = null;
		
		return this;
	}
	
}
