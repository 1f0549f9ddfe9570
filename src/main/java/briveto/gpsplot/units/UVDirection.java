package briveto.gpsplot.units;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

/**
 * UnitValue for direction in degree.
 *
 */
public class UVDirection extends UnitValue {
	
	/**
	 * Creates new UVDirection with the default title.
	 */
	public UVDirection() {
		if (Global.application != null)
			title = Global.application.getResources().getString(R.string.direction);
	}
	
	/**
	 * Creates new UVDirection.
	 * @param title The title.
	 */
	public UVDirection(String title) {
		super(title);
	}
	
	/**
	 * Sets direction.
	 * @param dir The direction in degree, or below -9 for not available.
	 * @return This object.
	 */
	public UVDirection set(float dir) {
		// Any value below -9 is n/a and keeps only the degree unit. Values such as -5 still print
		// as numbers.
		if (dir < -9)
			set(null, Units.DEG);
		else
			set(Units.intdec0.format(dir), Units.DEG);
		return this;
	}
}
