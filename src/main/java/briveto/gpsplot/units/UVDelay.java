package briveto.gpsplot.units;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

/**
 * UnitValue for delay / time in h:m:s format.
 *
 */
public class UVDelay extends UnitValue {
	private boolean asMS;
	
	/**
	 * Creates new UVDelay.
	 * @param title The title.
	 * @param shortFmt True to output shorter value.
	 * @param asMS True to read delay as milliseconde.
	 */
	public UVDelay(String title, boolean shortFmt, boolean asMS) {
		this.shortFmt = shortFmt;
		this.title = title;
		// When asMS is set, set(long) divides by 1000 before formatting.
		this.asMS = asMS;
	}
	
	/**
	 * Creates new UVDelay with the default title.
	 * @param shortFmt True to output shorter value.
	 * @param asMS True to read delay as milliseconde.
	 */	
	public UVDelay(boolean shortFmt, boolean asMS) {
		this.shortFmt = shortFmt;
		this.asMS = asMS;
		if (Global.application != null)
			title = Global.application.getResources().getString(R.string.delay);
	}	
	
	/**
	 * Sets time.
	 * @param delay Time to display in seconde (milliseconde if asMS).
	 * @return This object.
	 */
	public UVDelay set(float delay) {
		// Rounds to the nearest whole unit: 2.5 becomes 3 and 2.4 becomes 2.
		return set(Math.round(delay));
	}
	
	/**
	 * Sets time.
	 * @param delay Time to display in seconde (milliseconde if asMS).
	 * @return This object.
	 */
	public UVDelay set(long delay) {
		StringBuffer buf = new StringBuffer();
		int day, h, mn, sec;
		
		// The sign is written once and the rest is formatted from the magnitude.
		if (delay < 0) { buf.append("-"); delay = -delay; }
		delay = Math.abs(delay);
		
		// Milliseconds are truncated, not rounded: 1999 ms becomes 1 s.
		if (asMS) delay = delay / 1000;		
		// For example 90061 s splits into 1 day, 1 h, 1 mn and 1 s.
		day = (int)(delay / (24*60*60));
		if (day != 0) {
			buf.append(day);
			buf.append(Units.DAY); buf.append(" ");
		}
		delay -= day * 24*60*60;
		h = (int)(delay / 60 / 60);
		delay -= h * 60 * 60;
		mn = (int)(delay / 60);
		sec = (int)(delay - mn * 60);
		// With days or hours present the output is h:mm, and seconds are added only when shortFmt
		// is false.
		if (day != 0 || h != 0) {
			buf.append(Units.intdec0.format(h)); buf.append(":");
			buf.append(Units.int2.format(mn));
			if (shortFmt)
				buf.append(Units.MIN);
			else {
				buf.append(":"); buf.append(Units.int2.format(sec));
				buf.append(Units.SEC);
			}
		}
		else {
			if (mn != 0) {
				buf.append(Units.intdec0.format(mn));
				if (shortFmt)
					buf.append(Units.MIN);
				else {
					buf.append(":");
					buf.append(Units.int2.format(sec));
					buf.append(Units.SEC);
				}
			}
			else {
				// Under one minute, the short format shows "<1" minute instead of seconds.
				if (shortFmt) {
					buf.append("<1"); buf.append(Units.MIN);
				}
				else {
					buf.append(Units.intdec0.format(sec));
					buf.append(Units.SEC);
				}
			}
		}
		value = buf.toString();
		return this;
	}
}
