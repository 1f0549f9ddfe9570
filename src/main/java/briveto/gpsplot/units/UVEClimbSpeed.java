package briveto.gpsplot.units;

import briveto.gpsplot.Global;

/**
 * UnitValueEditor for climb speed / vertical speed.
 *
 */
public class UVEClimbSpeed extends UnitValueEditor {
	
	/**
	 * Creates new UVEClimbSpeed.
	 */
	public UVEClimbSpeed() {
		super(0f, NODEC_VALUE);
	}
	
	/**
	 * Sets climb speed value.
	 * @param speed The climb speed.
	 * @return This object.
	 */
	public UVEClimbSpeed set(float speed) {
		switch (Global.getPreferenceInt("display_unit", 0))
		{
		case Units.DISPLAY_UNITS_METRIQUE:
			set(speed, 1, Units.MMN);
			break;
		case Units.DISPLAY_UNITS_ANGLO:
		case Units.DISPLAY_UNITS_MARINE:
		case Units.DISPLAY_UNITS_FLIGHT:
			set(speed, Units.FEET_FACT, Units.FTMN);
			break;
		default:
			break;
		}
		return this;
	}
	
	@Override
	public float getValue(int resId_missingValue, int resId_invalidValue) throws Exception {
		// Negative climb speeds are rejected as invalid, and 0 is accepted. The message lookup
		// needs Global.application to be set.
		float v = super.getValue(resId_missingValue, resId_invalidValue);
		if (isValue(v)) {
			Exception e = new Exception(Global.application.getResources().getString(resId_invalidValue));
			if (v < 0) throw e;
		}
		return v;
	}
}
