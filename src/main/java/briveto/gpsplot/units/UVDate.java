package briveto.gpsplot.units;

import java.util.Date;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

/**
 * UnitValue to display a date / time.
 *
 */
public class UVDate extends UnitValue {

	/**
	 * Creates new UVDate with the default title.
	 */
	public UVDate() {
		if (Global.application != null)
			title = Global.application.getResources().getString(R.string.time_at);
	}
	
	/**
	 * Sets date / time.
	 * @param time UTC time in milliseconds.
	 * @return This object.
	 */
	public UVDate set(long time) {
		// The value is stored with no unit. Its pattern and time zone come from the shared
		// Units.datetime.
		value = Units.datetime.format(new Date(time));
		return this;
	}
}
