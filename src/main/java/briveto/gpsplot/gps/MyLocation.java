/*
 * Extends the platform Location with a table of up to 48 satellites, a compass heading with a
 * self-adjusting correction, a ring of the last ten GPS fixes for the climb rate, lazily converted
 * UTM and SG grid coordinates, and a comma-separated record format. A MyLocationListener feeds it
 * through set(Location), setGpsSatellites and setCompass. For five seconds after a GPS fix, fixes
 * from other providers are ignored. getSpeed reports km/h while the stored speed stays in m/s. Any
 * change of latitude or longitude invalidates the cached grid coordinates.
 */
package briveto.gpsplot.gps;

import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;

import java.util.Date;
import java.util.Iterator;

import briveto.gpsplot.tools.CoordConverterTools;
import briveto.gpsplot.units.Units;

public class MyLocation extends Location {
	private MyGpsSatellite[] GpsSatellites = new MyGpsSatellite[MAX_NB_SAT];
	/**
	 * Static, so every instance shares the learned compass offset.
	 */
	public static float compassCorr = 0;
	private float compass = 0;
	private float pitch = 0;
	private float roll = 0;
	private boolean compassFixed = false;
	/**
	 * Time in ms until which the last GPS fix counts as current; it becomes 0 once another
	 * provider's fix is accepted.
	 */
	private long lastGPSRecv = 0;
	/**
	 * Earliest time in ms for the next correction step, which limits updateCompassCorr to one step
	 * per second.
	 */
	private long lastCorrUpdated = 0;
	/**
	 * Number of 2-degree correction steps still allowed before 5-degree steps are used.
	 */
	private int corrCount = 5;
	public static final int MAX_NB_SAT = 48;
	private static final int NB_MEMORY_POS = 10;
	/**
	 * The four memory arrays form a ring indexed by memoryIdx, which stays -1 until the first GPS
	 * fix; memoryLock guards them.
	 */
	private long[] memoryTime;
	private double[] memoryAlt;
	private double[] memoryLat;
	private double[] memoryLon;
	/**
	 * Scratch output for the converters: latitude and longitude, or x, y, zone and letter.
	 */
	private double[] tempRes;
	private int memoryIdx;
	private Object memoryLock;
	private boolean locationUpdated;
	/**
	 * othX and othY hold either UTM or SG coordinates; othSrc records which, and 0 means neither
	 * is valid.
	 */
	private double othX;
	private double othY;
	private int othZone;
	private int othLetter;
	private int othSrc;
	private final int OTHER_UTM = 1;
	private final int OTHER_SG = 2;

	public MyLocation() {
		super("---");
		allocMemory();
		allocSatellite(GpsSatellites);
	}

	public MyLocation(double lat, double lon) {
		super("---");
		allocMemory();
		allocSatellite(GpsSatellites);
		set(lat, lon);
	}

	public MyLocation(Location l) {
		super("---");
		allocMemory();
		allocSatellite(GpsSatellites);
		set(l);
	}

	public MyLocation(String provider) {
		super(provider);
		allocMemory();
		allocSatellite(GpsSatellites);
	}

	public MyLocation set(double lat, double lon) {
		this.setLatitude(lat);
		this.setLongitude(lon);
		return this;
	}

	private void allocMemory() {
		memoryLock = new Object();
		memoryTime = new long[NB_MEMORY_POS];
		memoryAlt = new double[NB_MEMORY_POS];
		memoryLat = new double[NB_MEMORY_POS];
		memoryLon = new double[NB_MEMORY_POS];
		memoryIdx = -1;
		tempRes = new double[10];
	}

	public boolean isLocationUpdated() {
		return locationUpdated;
	}

	public void clearLocationUpdated() {
		locationUpdated = false;
	}

	@Override
	public void setLatitude(double latitude) {
		super.setLatitude(latitude);
		// Any change of position drops the cached grid coordinates.
		this.othSrc = 0;
	}

	@Override
	public void setLongitude(double longitude) {
		super.setLongitude(longitude);
		this.othSrc = 0;
	}

	@Override
	public void set(Location loc) {
		this.othSrc = 0;
		// The first GPS fix seeds all ten ring slots with the same sample. After that the ring
		// advances only when a fix is more than 1000 ms newer than the latest slot, so fixes that
		// arrive closer together still update the position but not the ring.
		if (loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			synchronized (memoryLock) {
				if (memoryIdx == -1) {
					for (int i = 0; i != NB_MEMORY_POS; i++) {
						memoryTime[i] = loc.getTime();
						memoryAlt[i] = loc.getAltitude();
						memoryLat[i] = loc.getLatitude();
						memoryLon[i] = loc.getLongitude();
					}
					memoryIdx = 0;
				} else if (loc.getTime() > memoryTime[memoryIdx] + 1000) {
					memoryIdx++;
					if (memoryIdx == NB_MEMORY_POS) {
						memoryIdx = 0;
					}
					memoryTime[memoryIdx] = loc.getTime();
					memoryAlt[memoryIdx] = loc.getAltitude();
					memoryLat[memoryIdx] = loc.getLatitude();
					memoryLon[memoryIdx] = loc.getLongitude();
				}
			}
			// GPS keeps priority for five seconds, and any other provider's fix in that window
			// returns before the location is changed.
			lastGPSRecv = System.currentTimeMillis() + 5000;
		} else {
			if (System.currentTimeMillis() < lastGPSRecv) {
				return;
			}
			lastGPSRecv = 0;
		}
		super.set(loc);
		locationUpdated = true;
	}

	/**
	 * Altitude change per minute between the newest slot and the oldest one, which is the next
	 * slot in the ring: going from 100 to 130 over 9000 ms gives 30 / 0.15 = 200. The result stays
	 * 0 while every slot still holds the seeded first sample.
	 */
	public double getClimbSpeed() {
		double res = 0;
		synchronized (memoryLock) {
			if (memoryIdx >= 0) {
				int computeIdx = memoryIdx + 1;
				if (computeIdx == NB_MEMORY_POS) {
					computeIdx = 0;
				}
				if (memoryTime[computeIdx] != memoryTime[memoryIdx]) {
					res = (memoryAlt[memoryIdx] - memoryAlt[computeIdx])
							/ ((memoryTime[memoryIdx] - memoryTime[computeIdx]) / 1000.0 / 60.0);
				}
			}
		}
		return res;
	}

	public void set(MyLocation loc) {
		this.set((Location) loc);
		this.compass = loc.getCompass();
		this.compassFixed = loc.isCompassFixed();
		this.pitch = loc.getPitch();
		this.roll = loc.getRoll();
		// Copies the satellites entry by entry, so the two locations never share satellite
		// objects.
		this.setGpsSatellites(loc.getGpsSatellites());
	}

	/**
	 * Needs an array with at least 48 slots; missing entries are created, and all entries are
	 * marked unset.
	 */
	public static void allocSatellite(MyGpsSatellite[] sat) {
		for (int i = 0; i != MAX_NB_SAT; i++) {
			if (sat[i] == null) {
				sat[i] = new MyGpsSatellite();
			}
			sat[i].setSet(false);
		}
	}

	public static void initSatellites(MyGpsSatellite[] sat) {
		for (int i = 0; i != MAX_NB_SAT; i++) {
			sat[i].setSet(false);
		}
	}

	public void setCompass(float az, float p, float r) {
		// Each angle is wrapped into [0, 360), so a pitch of -10 is stored as 350.
		this.compass = MyDirection.round(az);
		this.pitch = MyDirection.round(p);
		this.roll = MyDirection.round(r);
		this.compassFixed = true;
	}

	/**
	 * At most once per second, and only when there is a compass reading, a current GPS fix and a
	 * speed of at least 3 km/h, this nudges compassCorr so the corrected compass moves toward the
	 * GPS bearing. A difference under 2 degrees is applied whole and resets the step budget.
	 * Larger differences move 2 degrees per call for five calls, then 5 degrees per call. With
	 * compass 90, correction 0 and bearing 100, delta is 10 and the correction becomes 2.
	 */
	public void updateCompassCorr() {
		if (System.currentTimeMillis() >= lastCorrUpdated) {
			lastCorrUpdated = System.currentTimeMillis() + 1000;
			if (compassFixed == true && isGPSFixed() && !(getSpeed() < 3)) {
				float varVal = MyDirection.round(compass + compassCorr);
				float varGPS = getBearing();
				float delta = MyDirection.diff(varVal, varGPS);
				float corr;
				if (Math.abs(delta) < 2) {
					corr = delta;
					corrCount = 5;
				} else {
					if (corrCount != 0) {
						if (delta < 0) {
							corr = -2;
						} else {
							corr = 2;
						}
						corrCount--;
					} else {
						if (delta < 0) {
							corr = -5;
						} else {
							corr = 5;
						}
					}
				}
				compassCorr = MyDirection.round(compassCorr + corr);
			}
		}
	}

	public float getCompass() {
		return compass;
	}

	public float getPitch() {
		return pitch;
	}

	public float getRoll() {
		return roll;
	}

	public float getDirection() {
		float dir;
		// At 3 km/h or more, or when there is no compass reading, the GPS bearing is used;
		// otherwise the corrected compass is used.
		if (!compassFixed || !(getSpeed() < 3)) {
			dir = getBearing();
		} else {
			dir = MyDirection.round(getCompass() + compassCorr);
		}
		return dir;
	}

	public void setGpsSatellites(Iterator<GpsSatellite> satellites) {
		// Every entry is cleared first, so satellites absent from this report disappear; any
		// beyond 48 are ignored.
		initSatellites(GpsSatellites);
		if (satellites != null) {
			for (int i = 0; satellites.hasNext() && i < MAX_NB_SAT; i++) {
				GpsSatellites[i].set(satellites.next());
			}
		}
	}

	public int getNbSatInView() {
		int res = 0;
		for (int i = 0; i != MAX_NB_SAT; i++) {
			if (GpsSatellites[i].isSet())
				res++;
		}
		return res;
	}

	public float getSignalLevel() {
		// Adds the levels of the used satellites as powers: each step converts to linear, sums and
		// converts back to dB. The starting 0 adds a linear term of 1, so two used satellites at
		// 30 give 10 log10(1 + 1000 + 1000), about 33.0.
		double res = 0;
		for (int i = 0; i != MAX_NB_SAT; i++) {
			if (GpsSatellites[i].isSet() && GpsSatellites[i].isUsedInFix()) {
				res = 10 * Math.log10(Math.pow(10, res / 10) + Math.pow(10, GpsSatellites[i].getSignalLevel() / 10));
			}
		}
		return (float) res;
	}

	public int getNbSatInUsed() {
		int res = 0;
		for (int i = 0; i != MAX_NB_SAT; i++) {
			if (GpsSatellites[i].isSet() && GpsSatellites[i].isUsedInFix())
				res++;
		}
		return res;
	}

	public void setGpsSatellites(MyGpsSatellite[] satellites) {
		for (int i = 0; i != MAX_NB_SAT; i++) {
			GpsSatellites[i].set(satellites[i]);
		}
	}

	public MyGpsSatellite[] getGpsSatellites() {
		return GpsSatellites;
	}

	/**
	 * Field order: updated flag, provider, time, latitude, longitude, altitude, speed in km/h,
	 * accuracy, bearing, compass, then five fields for each set satellite; the final trailing
	 * comma is cut off.
	 */
	@Override
	public String toString() {
		String res = (locationUpdated ? 1 : 0) + "," + getProvider() + "," + getTime() + "," + getLatitude() + ","
				+ getLongitude() + "," + getAltitude() + "," + getSpeed() + "," + getAccuracy() + "," + getBearing()
				+ "," + getCompass() + ",";
		for (int i = 0; i != MAX_NB_SAT; i++) {
			if (GpsSatellites[i].isSet()) {
				res += GpsSatellites[i].toString() + ",";
			}
		}
		return res.substring(0, res.length() - 1);
	}

	public void fromString(Location loc, String line) {
		String linebis[] = line.split(",");
		if (fromString(loc, linebis, 0) == -1) {
		}
	}

	/**
	 * Parses the toString layout into loc and then into this object, returning 0 on success and -1
	 * on any failure after printing the stack trace. The stored time is replaced by the current
	 * time, speed goes from km/h back to m/s (36 becomes 10), and pitch and roll are reset to 0.
	 * set(loc) applies the provider priority, so a non-GPS record within five seconds of a GPS fix
	 * leaves the position unchanged. Satellites are read until too few fields remain, and more
	 * than 48 entries end in the caught index exception.
	 */
	public int fromString(Location loc, String[] line, int idx) {
		int res = -1;
		int i = 0;

		try {
			int updated = Integer.parseInt(line[idx++]);
			loc.setProvider(line[idx++]);
			loc.setTime(new Date().getTime());
			// the stored time field is skipped, the current time is used instead
			idx++;
			loc.setLatitude(Units.parseDouble(line[idx++]));
			loc.setLongitude(Units.parseDouble(line[idx++]));
			loc.setAltitude(Units.parseDouble(line[idx++]));
			loc.setSpeed(Units.parseFloat(line[idx++]) / 3600 * 1000);
			loc.setAccuracy(Units.parseFloat(line[idx++]));
			loc.setBearing(Units.parseFloat(line[idx++]));
			set(loc);
			setCompass(Units.parseFloat(line[idx++]), 0, 0);
			initSatellites(GpsSatellites);
			do {
				idx = GpsSatellites[i++].fromString(line, idx);
				if (idx == -1) {
					break;
				}
				if (idx == 0) {
					// The updated flag is restored only when the whole record has been parsed.
					locationUpdated = (updated != 0);
					res = idx;
					break;
				}
			} while (true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * Value comparison that the listener uses to detect changes. Provider, accuracy and the raw
	 * bearing are not compared directly, and at low speed getDirection can hide a change of
	 * bearing.
	 */
	public boolean equals(MyLocation loc) {
		boolean res = loc != null && getTime() == loc.getTime() && getLongitude() == loc.getLongitude()
				&& getLatitude() == loc.getLatitude() && getAltitude() == loc.getAltitude()
				&& getSpeed() == loc.getSpeed() && getDirection() == loc.getDirection() && getPitch() == loc.getPitch()
				&& getRoll() == loc.getRoll();
		if (res) {
			MyGpsSatellite[] locSat = loc.getGpsSatellites();
			for (int i = 0; i != MAX_NB_SAT; i++) {
				if (!GpsSatellites[i].equals(locSat[i])) {
					res = false;
					break;
				}
			}
		}
		return res;
	}

	@Override
	public float getSpeed() {
		// Converts the stored m/s to km/h, so 10 m/s gives 36; setSpeed still expects m/s.
		return super.getSpeed() / 1000 * 3600;
	}

	/**
	 * True only for GPS or network fixes; the default provider "---" is neither.
	 */
	public boolean isFixed() {
		return getProvider().equals(LocationManager.GPS_PROVIDER)
				| getProvider().equals(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isGPSFixed() {
		// True only within five seconds after the last GPS fix.
		return System.currentTimeMillis() < lastGPSRecv;
	}

	public boolean isCompassFixed() {
		return compassFixed;
	}

	@Override
	public String getProvider() {
		String provider = super.getProvider();
		// A null provider becomes "?", so callers can call equals on the result.
		if (provider == null) {
			provider = "?";
		}
		return provider;
	}

	private void UTMToLatLon() {
		CoordConverterTools.UTMToLatLon(this.othX, this.othY, this.othZone, this.tempRes);
		this.setLatitude(this.tempRes[0]);
		this.setLongitude(this.tempRes[1]);
		// This assignment must come after the setters, which reset othSrc to 0; otherwise the
		// coordinates just given would be recomputed on the next read.
		this.othSrc = OTHER_UTM;
	}

	void latLonToUTM() {
		CoordConverterTools.latLonToUTM(getLatitude(), getLongitude(), this.tempRes);
		this.othX = tempRes[0];
		this.othY = tempRes[1];
		this.othZone = (int) tempRes[2];
		this.othLetter = (int) tempRes[3];
		this.othSrc = OTHER_UTM;
	}

	public void setUTM(double x, double y, int k) {
		this.othX = x;
		this.othY = y;
		this.othZone = k;
		UTMToLatLon();
	}

	public double getUTMX() {
		// Recomputes x, y, zone and letter together whenever the cache does not hold UTM, which
		// includes after an SG read has overwritten othX and othY.
		if (this.othSrc != OTHER_UTM) {
			latLonToUTM();
		}
		return this.othX;
	}

	public double getUTMY() {
		if (this.othSrc != OTHER_UTM) {
			latLonToUTM();
		}
		return this.othY;
	}

	public double getUTMZone() {
		if (this.othSrc != OTHER_UTM) {
			latLonToUTM();
		}
		return this.othZone;
	}

	public double getUTMLetter() {
		if (this.othSrc != OTHER_UTM) {
			latLonToUTM();
		}
		return this.othLetter;
	}

	private void SWToLatLon() {
		CoordConverterTools.SWToLatLon(this.othX, this.othY, this.tempRes);
		this.setLatitude(this.tempRes[0]);
		this.setLongitude(this.tempRes[1]);
		// As in the UTM case, this is assigned after the setters have cleared othSrc.
		this.othSrc = OTHER_SG;
	}

	void LatLonToSW() {
		CoordConverterTools.LatLonToSW(getLatitude(), getLongitude(), this.tempRes);
		this.othX = this.tempRes[0];
		this.othY = this.tempRes[1];
		this.othSrc = OTHER_SG;
	}

	public void setSG(double x, double y) {
		this.othX = x;
		this.othY = y;
		SWToLatLon();
	}

	public double getSGX() {
		// Recomputes both values when the cache holds UTM coordinates or none.
		if (this.othSrc != OTHER_SG) {
			LatLonToSW();
		}
		return this.othX;
	}

	public double getSGY() {
		if (this.othSrc != OTHER_SG) {
			LatLonToSW();
		}
		return this.othY;
	}

}
