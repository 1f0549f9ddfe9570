/*
 * Speed editor that shows a speed in the unit chosen by display_unit and reads it back, refusing
 * negative entries.
 */
package briveto.gpsplot.units;

import briveto.gpsplot.Global;

public class UVESpeed extends UnitValueEditor
{
	public UVESpeed(boolean allowN_A) {
		super(allowN_A ? Units.SPEED_NA : 0f, DEC_1_VALUE);
	}
	
	@Override
	public UVESpeed set(float speed) {
		
		// Validity is checked on the raw speed first; after the converted value is set, an invalid
		// speed clears the displayed value.
		boolean isValue = isValue(speed);

		// display_unit: 0 and 3 km/h, 1 mph, 2 knots
		switch (Global.getPreferenceInt("display_unit", 0))
		{
			case Units.DISPLAY_UNITS_METRIQUE:
			case Units.DISPLAY_UNITS_FLIGHT:
				set(speed, 1f, Units.KMH);
				break;
			case Units.DISPLAY_UNITS_ANGLO:
				set(speed, Units.MI_FACT, Units.MIH);
				break;
			case Units.DISPLAY_UNITS_MARINE:
				set(speed, Units.MN_FACT, Units.ND);
				break;
		}
			
		if (!isValue)
			value = null;
		
		return this; 
	}
		
	@Override
	public float getValue(int errorId, int parseErrorId) throws Exception
	{
		float res = super.getValue(errorId, parseErrorId);
		
		// Only values that isValue accepts get the sign check, so other values pass through
		// unchanged.
		if (isValue(res)) {
			Exception e = new Exception(Global.application.getResources().getString(parseErrorId));
			if (res < 0)
				throw e;
		}
				
		return res;
	}
	
}
