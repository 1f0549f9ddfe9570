/*
 * Holds one satellite's PRN, azimuth, elevation, signal level and fix flag. It can be filled from
 * the platform's GpsSatellite, copied from another instance, or parsed from five comma-separated
 * fields. Every fill passes through set(int, ...), which wraps the angles and marks the entry
 * unset when the PRN is 0. toString and fromString write and read the same five-field layout that
 * MyLocation embeds in its records.
 */
package briveto.gpsplot.gps;

import android.location.GpsSatellite;

import briveto.gpsplot.units.Units;

public class MyGpsSatellite {
	public static final float SIGNAL_LOW = 31;
	public static final float SIGNAL_HIGH = 41;
	private int prn;
	private int azimuth;
	private int elevation;
	private float signalLevel;
	private boolean usedInFix;
	private float extra1;
	private float extra2;
	private float extra3;
	private boolean isSet = false;

	public MyGpsSatellite() {
	}

	public MyGpsSatellite(int prn, int azimuth, int elevation, float signalLevel, boolean usedInFix) {
		this.set(prn, azimuth, elevation, signalLevel, usedInFix);
		setExtra1(0);
		setExtra2(0);
		setExtra3(0);
	}

	public MyGpsSatellite(GpsSatellite sat) {
		this.set(sat);
		setExtra1(0);
		setExtra2(0);
		setExtra3(0);
	}

	public void set(int prn, int az, int el, float sig, boolean usedInFix) {
		this.prn = prn;
		// Wrapped into [0, 360), so an elevation of -5 is stored as 355.
		this.azimuth = MyDirection.round(az);
		this.elevation = MyDirection.round(el);
		this.signalLevel = sig;
		this.usedInFix = usedInFix;
		if (prn == 0) {
			isSet = false;
		} else {
			isSet = true;
		}
	}

	/**
	 * Two unset entries count as equal; otherwise only the five observed fields are compared,
	 * never the extras.
	 */
	public boolean equals(MyGpsSatellite sat) {
		boolean res = !(isSet || sat.isSet());
		if (isSet && sat.isSet()) {
			res = prn == sat.getPrn() && azimuth == sat.getAzimuth() && elevation == sat.getElevation()
					&& signalLevel == sat.getSignalLevel() && usedInFix == sat.isUsedInFix();
		}
		return res;
	}

	public void set(GpsSatellite sat) {
		// Azimuth, elevation and SNR are rounded to whole numbers, so an SNR of 37.6 is stored as
		// 38.0.
		this.set(sat.getPrn(), Math.round(sat.getAzimuth()), Math.round(sat.getElevation()), Math.round(sat.getSnr()),
				sat.usedInFix());
	}

	public void set(MyGpsSatellite sat) {
		this.set(sat.getPrn(), sat.getAzimuth(), sat.getElevation(), sat.getSignalLevel(), sat.isUsedInFix());
		// Replaces the set flag that the PRN rule chose, so the copy mirrors the source exactly.
		this.isSet = sat.isSet();
		this.extra1 = sat.getExtra1();
		this.extra2 = sat.getExtra2();
		this.extra3 = sat.getExtra3();
	}

	public int getPrn() {
		return prn;
	}

	public int getAzimuth() {
		return azimuth;
	}

	public int getElevation() {
		return elevation;
	}

	public float getSignalLevel() {
		return signalLevel;
	}

	public boolean isUsedInFix() {
		return usedInFix;
	}

	@Override
	public String toString() {
		// An unset entry writes nothing, so MyLocation can skip it.
		return isSet ? getPrn() + "," + getAzimuth() + "," + getElevation() + "," + getSignalLevel() + ","
				+ (isUsedInFix() ? "Y" : "N") : "";
	}

	/**
	 * Returns 0 without touching the entry when fewer than five fields remain from idx, and -1
	 * when parsing fails. Otherwise it returns the index just past the five fields: starting at 10
	 * it reads fields 10 to 14 and returns 15.
	 */
	public int fromString(String[] line, int idx) {
		int res = 0;
		if (idx + 5 <= line.length) {
			res = -1;
			try {
				int prn = Integer.parseInt(line[idx++]);
				int az = Math.round(Units.parseFloat(line[idx++]));
				int el = Math.round(Units.parseFloat(line[idx++]));
				float sig = Math.round(Units.parseFloat(line[idx++]));
				// res takes the index of the flag field and ends one past it after the flag is
				// read.
				res = idx++;
				set(prn, az, el, sig, line[res++].equals("Y"));
			} catch (Exception ex) {
			}
		}
		return res;
	}

	public void setSet(boolean isSet) {
		this.isSet = isSet;
	}

	public boolean isSet() {
		return isSet;
	}

	public float getExtra1() {
		return extra1;
	}

	public void setExtra1(float extra1) {
		this.extra1 = extra1;
	}

	public float getExtra2() {
		return extra2;
	}

	public void setExtra2(float extra2) {
		this.extra2 = extra2;
	}

	public float getExtra3() {
		return extra3;
	}

	public void setExtra3(float extra3) {
		this.extra3 = extra3;
	}
}
