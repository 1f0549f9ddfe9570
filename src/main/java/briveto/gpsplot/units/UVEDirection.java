package briveto.gpsplot.units;

import briveto.gpsplot.Global;

/**
 * UnitValueEditor for directions in degree.
 *
 */
public class UVEDirection extends UnitValueEditor {

	/**
	 * Creates new {@link UVEDirection}.
	 * @param allowNA True to allow not availble value (n/a).
	 */
	public UVEDirection(boolean allowNA) {
		// With allowNA, -10 is passed as the n/a marker. UVDirection also treats anything below -9
		// as n/a.
		super(allowNA ? Units.DIRECTION_NA : 0f, NODEC_VALUE);
	}
	
	/**
	 * Sets direction value.
	 * @param dir The direction value in degree.
	 * @return This object.
	 */
	public UVEDirection set(float dir) {
		final boolean na = !isValue(dir);
		set(na ? 0f : dir, 1, "\u00b0");
		if (na) value = null;
		return this;	
	}
	
	@Override
	public float getValue(int resId_missingValue, int resId_invalidValue) throws Exception {
		float v = super.getValue(resId_missingValue, resId_invalidValue);
		// Valid directions lie in [0, 360). 360 is rejected and must be entered as 0. The message
		// lookup needs Global.application.
		if (isValue(v)) {
			Exception e = new Exception(Global.application.getResources().getString(resId_invalidValue));
			if (v < 0) throw e;
			if (v >= 360) throw e;
		}
		return v;
	}	
}
