/*
 * Builds a fixed, ordered list of labelled statistic entries under header rows (track,
 * coordinates, speed, altitude, timers) and recomputes their values from recorded track points and
 * the current location. The constructor fills the list and stores each entry's position in a
 * static index constant, so those constants are set only once an instance exists, and each new
 * instance overwrites them. update takes the map's selected range under a lock on the track
 * manager, runs startUpdate, then doUpdate for each point, then endUpdate to derive totals,
 * extremes and averages, and then refreshes timer countdowns and live location values. Views read
 * the entries through getVisibleStatistics, which drops hidden ones.
 */
package briveto.gpsplot.gps;

import android.content.res.Resources;

import java.util.ArrayList;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.units.UVAltitude;
import briveto.gpsplot.units.UVClimbSpeed;
import briveto.gpsplot.units.UVDelay;
import briveto.gpsplot.units.UVDirection;
import briveto.gpsplot.units.UVDistance;
import briveto.gpsplot.units.UVLatitude;
import briveto.gpsplot.units.UVLongitude;
import briveto.gpsplot.units.UVSpeed;
import briveto.gpsplot.units.UVTime;
import briveto.gpsplot.units.UnitValue;

public class StatisticManager {
	
	
	/**
	 * Source of the track points and count read by update, and the object update locks on while
	 * reading them.
	 */
	private TrackManager trackManager = null;
	
	// ----- track section -----

	public static int JOURNEY_TITLE;
	
	public static int START;
	public static int END;
	public static int DISTANCE;
	
	public static int DELAY_TT;
	public static int DELAY_CUM;
	public static int DELAY_RUNNING;
	public static int DISTANCE_RUNNING;
	
	// ----- current section -----
	
	public static int COORD_TITLE;
	
	public static int COORD_PROVIDER;
	public static int COORD_LATITUDE;
	public static int COORD_LONGITUDE;
	
	public static int DIRECTION_GPS;
	public static int DIRECTION_COMPASS;
	
	// ----- speed section -----
	
	public static int SPEED_TITLE;
	
	public static int SPEED_CURRENT;
	public static int SPEED_AVERAGE_TT;
	public static int SPEED_AVERAGE_CUM;
	public static int SPEED_AVERAGE_RUNNING;
	public static int SPEED_MAX;
	
	public static int CLIMB_SPEED_CURRENT;
	
	// ----- altitude section -----
	
	public static int ALTITUDE_TITLE;
	
	public static int ALTITUDE_CURRENT;
	public static int ALTITUDE_MAX;
	public static int ALTITUDE_MIN;
	
	// ----- alert section -----
	
	public static int TIMER_TITLE;
	
	/**
	 * Holds the list index of each timer entry; the constructor allocates it with NB_TIMER_ALERT
	 * slots and fills it.
	 */
	public static int TIMER_REMAINING[];

	
	
	/**
	 * Sets the length of timerAlert and TIMER_REMAINING, and bounds every timer loop; both arrays
	 * take this value when an instance is created.
	 */
	public static int NB_TIMER_ALERT = 5;
	
	/**
	 * Appends one entry and returns its list position, which every index constant stores. Level 0
	 * marks a group header and sets currentName for the entries added after it, so a header must
	 * be added before its items. Entries with hasEndLocation get a GPSTrackPoint, which endUpdate
	 * later fills; START, END, SPEED_MAX, ALTITUDE_MAX and ALTITUDE_MIN need it or that call fails
	 * on null.
	 */
	private int addStatistic(String groupName, UnitValue value, int level, boolean hasEndLocation, boolean exportable) {
		// The returned index equals the list size before the add, so it matches the entry's
		// position in the list.
		int idx = statistics.size();
		if(hasEndLocation) {
			value.gpsPoint = new GPSTrackPoint();
		}
		String t;
		// Only header rows may pass a null value, because items read and rewrite value.title.
		if(level == 0) {
			currentName = groupName;
			t = groupName;
		} else {
			// The entry keeps the plain title while the value's title gets the current header's
			// name in front; for example, header "A" and item "B" give the value title "A B".
			t = value.title;
			value.title = currentName + " " + t;
		}
		// size() is read again before the add, so the short id equals idx; the cast assumes fewer
		// than 32768 entries.
		statistics.add(new StatisticElement((short)statistics.size(),
											currentName,
											groupName,
											t, 
											value, level, exportable));
		return idx;
	}
	
	public ArrayList<StatisticElement> statistics;
	public static final int VERSION = 1;
	

	/**
	 * The order of the addStatistic calls sets the list order and which header each item belongs
	 * to; resources are read through Global.application, so that object must exist first.
	 */
	public StatisticManager(TrackManager trackManager) {
		super();
		TIMER_REMAINING = new int[NB_TIMER_ALERT];
		this.trackManager = trackManager;
		Resources rs = Global.application.getResources();

        // A value of -1 means no track count has been read yet; update replaces it.
        nbTrack = -1;
        statistics = new ArrayList<StatisticElement>();

    	JOURNEY_TITLE = 				addStatistic(rs.getString(R.string.track),null,0, false, true);
    	DISTANCE = 						addStatistic(null, new UVDistance(),1, false, true);
    	START = 						addStatistic(null, new UVTime(rs.getString(R.string.start), false),1, true, true);
    	END = 							addStatistic(null, new UVTime(rs.getString(R.string.end), false),1, true, true);
    	DELAY_TT = 						addStatistic(null, new UVDelay(rs.getString(R.string.delay_tt), false, true),1, true, true);
    	DELAY_CUM = 					addStatistic(null, new UVDelay(rs.getString(R.string.delay_cum), false, true),1, true, true);
    	DELAY_RUNNING = 				addStatistic(null, new UVDelay(rs.getString(R.string.delay_running), false, true),1, true, true);
    	DISTANCE_RUNNING = 				addStatistic(null, new UVDistance(rs.getString(R.string.distance_running)),1, false, true);

    	// The coordinate group and its items are marked not exportable, unlike the track, speed
    	// and altitude groups.
    	COORD_TITLE = 					addStatistic(rs.getString(R.string.coordinates),null,0, false, false);
    	COORD_PROVIDER = 				addStatistic(null, new UnitValue(rs.getString(R.string.provider)),1, false, false);
    	COORD_LATITUDE = 				addStatistic(null, new UVLatitude(),1, false, false);
    	COORD_LONGITUDE = 				addStatistic(null, new UVLongitude(),1, false, false);
    	DIRECTION_GPS = 				addStatistic(null, new UVDirection(rs.getString(R.string.direction_GPS)),1, false, false);
    	DIRECTION_COMPASS = 			addStatistic(null, new UVDirection(rs.getString(R.string.direction_compass)),1, false, false);
    	
    	SPEED_TITLE =					addStatistic(rs.getString(R.string.speed),null,0, false, true);
    	SPEED_CURRENT = 				addStatistic(null, new UVSpeed(rs.getString(R.string.current)),1, false, false);
    	SPEED_AVERAGE_TT =				addStatistic(null, new UVSpeed(rs.getString(R.string.average_tt), false),1, false, true);
    	SPEED_AVERAGE_CUM =				addStatistic(null, new UVSpeed(rs.getString(R.string.average_cum), false),1, false, true);
    	SPEED_AVERAGE_RUNNING =			addStatistic(null, new UVSpeed(rs.getString(R.string.average_running), false),1, false, true);
    	SPEED_MAX = 					addStatistic(null, new UVSpeed(rs.getString(R.string.max)),1, true, true);
    	CLIMB_SPEED_CURRENT = 			addStatistic(null, new UVClimbSpeed(rs.getString(R.string.climb)),1, false, false);

    	ALTITUDE_TITLE =				addStatistic(rs.getString(R.string.altitude),null,0, false, true);
    	ALTITUDE_CURRENT = 				addStatistic(null, new UVAltitude(rs.getString(R.string.current)),1, false, false);
    	ALTITUDE_MAX = 					addStatistic(null, new UVAltitude(rs.getString(R.string.max)),1, true, true);
    	ALTITUDE_MIN = 					addStatistic(null, new UVAltitude(rs.getString(R.string.min)),1, true, true);

    	TIMER_TITLE =					addStatistic(rs.getString(R.string.timer),null,0, false, false);
    	
    	// Each timer entry is built with a GPSTrackPoint, but endUpdate does not fill it;
    	// updateTimerNames later titles the entry or hides it.
    	for(int i=0;i!=NB_TIMER_ALERT;i++) {
    		TIMER_REMAINING[i] =		addStatistic(null, new UVDelay(rs.getString(R.string.remaining)+" "+(i+1), false, true),1, true, false);
    	}

	}
	
	private String currentName;
	
	
	/**
	 * Drops cached view references so that views are rebuilt, and resets the track count.
	 */
	public void init() {
		nbTrack = -1;
		for(int i=0;i!=statistics.size();i++) {
			statistics.get(i).view = null;
		}
	}
	
    /**
     * Working copies of the extreme points. startUpdate recreates them, doUpdate replaces them,
     * and endUpdate copies them into the entries.
     */
    private GPSTrackPoint maxSpeed;
    private GPSTrackPoint maxAlt;
    private GPSTrackPoint minAlt;

    private GPSTrackPoint startPoint;
    private GPSTrackPoint endPoint;

	
	private long start;
	private long end;
	
	/**
	 * Must run before doUpdate, which dereferences these holders. The sentinels are chosen so that
	 * the first real point replaces each one.
	 */
	public void startUpdate() {
    	this.maxSpeed = new GPSTrackPoint();
    	this.maxAlt = new GPSTrackPoint();
    	this.minAlt = new GPSTrackPoint();
    	startPoint = null;
    	endPoint = null;
    	start = 0;
    	end = 0;
    	
		maxSpeed.speed = - 10;
		maxAlt.altitude = -9999;
		minAlt.altitude = 999999;
	}
	
	/**
	 * The first point after startUpdate is copied into startPoint and every point overwrites
	 * endPoint, so endPoint ends as the last point. The strict comparisons mean that on ties the
	 * earliest point is kept.
	 */
	public void doUpdate(GPSTrackPoint track) {
		if(startPoint == null) {
			startPoint = new GPSTrackPoint();
			startPoint.set(track);
		}
		if(endPoint == null) {
			endPoint = new GPSTrackPoint();
		}
		endPoint.set(track);
		
 		if(track.speed > maxSpeed.speed) {
			maxSpeed.speed = track.speed;
			maxSpeed.set(track);
		}
		if(track.altitude > maxAlt.altitude) {
			maxAlt.altitude = track.altitude;
			maxAlt.set(track);
		}
		if(track.altitude < minAlt.altitude) {
			minAlt.altitude = track.altitude;
			minAlt.set(track);
		}
    }
	
	/**
	 * If doUpdate was not called, startPoint is null and every entry keeps its previous value. The
	 * totals come from the last point's cumulative counters minus those of the first point.
	 */
	public void endUpdate() {
		if(startPoint != null) {
			long start = startPoint.time;
			long end = endPoint.time;
			
			long trackTTDelay = end - start;
			long trackCDelay = endPoint.cumulatedTime - startPoint.cumulatedTime;
			long trackRDelay = endPoint.runningTime - startPoint.runningTime;
			float dist = endPoint.cumulatedDist - startPoint.cumulatedDist;
			float distR = endPoint.runningDist - startPoint.runningDist;
			
			// A minimum still near its sentinel means no point set it; it is then shown as -9999,
			// the same value as the unset maximum.
			if(minAlt.altitude > 999990)
				minAlt.altitude = - 9999;
			
			// ----- update track info -----
			((UVDistance)statistics.get(DISTANCE).value).set(dist);
			((UVDistance)statistics.get(DISTANCE_RUNNING).value).set(distR);
			((UVTime)statistics.get(START).value).set(start);
			((UVTime)statistics.get(START).value).gpsPoint.set(startPoint);
			((UVTime)statistics.get(END).value).set(end);
			((UVTime)statistics.get(END).value).gpsPoint.set(endPoint);
			((UVDelay)statistics.get(DELAY_TT).value).set(trackTTDelay);
			((UVDelay)statistics.get(DELAY_CUM).value).set(trackCDelay);
			((UVDelay)statistics.get(DELAY_RUNNING).value).set(trackRDelay);
			
			// The average is dist times 3600000 divided by the delay; for example, dist 1000 over
			// a delay of 600000 gives 6000. A zero delay, as with a single point, stores -10
			// instead of dividing.
			if(trackTTDelay != 0)
				((UVSpeed)statistics.get(SPEED_AVERAGE_TT).value).set((dist * 3600000)/trackTTDelay);
			else
				((UVSpeed)statistics.get(SPEED_AVERAGE_TT).value).set(-10F);
			if(trackCDelay != 0)
				((UVSpeed)statistics.get(SPEED_AVERAGE_CUM).value).set((dist * 3600000)/trackCDelay);
			else
				((UVSpeed)statistics.get(SPEED_AVERAGE_CUM).value).set(-10F);
			if(trackRDelay != 0)
				((UVSpeed)statistics.get(SPEED_AVERAGE_RUNNING).value).set((distR * 3600000)/trackRDelay);
			else
				((UVSpeed)statistics.get(SPEED_AVERAGE_RUNNING).value).set(-10F);
			((UVSpeed)statistics.get(SPEED_MAX).value).set(maxSpeed.speed);
			((UVSpeed)statistics.get(SPEED_MAX).value).gpsPoint.set(maxSpeed);
			((UVAltitude)statistics.get(ALTITUDE_MAX).value).set(maxAlt.altitude);
			((UVAltitude)statistics.get(ALTITUDE_MAX).value).gpsPoint.set(maxAlt);
			((UVAltitude)statistics.get(ALTITUDE_MIN).value).set(minAlt.altitude);
			((UVAltitude)statistics.get(ALTITUDE_MIN).value).gpsPoint.set(minAlt);
		}
    }
		
    private int nbTrack;
	
	/**
	 * getStartOnTrack and getEndOnTrack return -1 when there is no selection, and that case is
	 * mapped to the whole track below.
	 */
	public void update() {
		
		// ----- update using track info -----
		
		int startTrack = Global.application.MainActivity.mapView.getStartOnTrack();
		int endTrack = Global.application.MainActivity.mapView.getEndOnTrack();
		
		// Locking trackManager keeps nbTrack and track[] consistent while the range is scanned.
		synchronized (trackManager) {
			nbTrack = trackManager.nbTrack;
			// With no points recorded, each enabled timer shows its whole timeout, which is dist
			// rounded and multiplied by 1000; for example, 90.4 gives 90000.
			if(nbTrack == 0) {
				for(int i=0;i!=NB_TIMER_ALERT;i++) {
					if(timerAlert[i] != null && timerAlert[i].id != -1) {
						long timeout = Math.round(timerAlert[i].dist) * 1000L;
						if(timerAlert[i].enabled)
							((UVDelay)statistics.get(TIMER_REMAINING[i]).value).set(timeout);
						else
							((UVDelay)statistics.get(TIMER_REMAINING[i]).value).set(0L);
					} else {
						((UVDelay)statistics.get(TIMER_REMAINING[i]).value).set(0L);
					}
				}
			} else {
				if(startTrack == -1)
					startTrack = 0;
				if(endTrack == -1)
					endTrack = nbTrack;
				startUpdate();
				// The loop includes endTrack; with no selection it runs from 0 to nbTrack
				// inclusive.
				for(int i=startTrack;i<=endTrack;i++) {
					doUpdate(trackManager.track[i]);
				}
				endUpdate();
				
				for(int i=0;i!=NB_TIMER_ALERT;i++) {
					if(timerAlert[i] != null && timerAlert[i].id != -1) {
						// Elapsed time counts from the first recorded point, not from the
						// selection start. With a timeout of 90000, start 1000000 and a location
						// time of 1030000, the remaining time is 60000, and it goes negative once
						// the timeout has passed.
						long start = trackManager.track[0].time;
						long timeout = Math.round(timerAlert[i].dist) * 1000L;
						if(timerAlert[i].enabled) {
							long current = Global.currentLocation.getTime() - start;
							((UVDelay)statistics.get(TIMER_REMAINING[i]).value).set(timeout - current);
						} else {
							((UVDelay)statistics.get(TIMER_REMAINING[i]).value).set(0L);
						}
					} else {
						((UVDelay)statistics.get(TIMER_REMAINING[i]).value).set(0L);
					}
				}
			}
		}
		// ----- update using currentLocation info -----
		
		if(Global.currentLocation != null) {
			statistics.get(COORD_PROVIDER).value.set(Global.currentLocation.getProvider(),null);
			// When the provider is "---", latitude and longitude keep their previous values, while
			// the other live fields are still updated.
			if(!Global.currentLocation.getProvider().equals("---")) {
				((UVLatitude)statistics.get(COORD_LATITUDE).value).set(Global.currentLocation);
				((UVLongitude)statistics.get(COORD_LONGITUDE).value).set(Global.currentLocation);
			}
			
			((UVDirection)statistics.get(DIRECTION_GPS).value).set(Global.currentLocation.getBearing());
			((UVDirection)statistics.get(DIRECTION_COMPASS).value).set(Global.currentLocation.getCompass());
			
			((UVSpeed)statistics.get(SPEED_CURRENT).value).set(Global.currentLocation.getSpeed());

			((UVClimbSpeed)statistics.get(CLIMB_SPEED_CURRENT).value).set((float)Global.currentLocation.getClimbSpeed(),true);
	
			((UVAltitude)statistics.get(ALTITUDE_CURRENT).value).set((float) Global.currentLocation.getAltitude());

		}
	}
	
	/**
	 * Throws for an index outside the list.
	 */
	public UnitValue getUnitValue(int index) {
		return statistics.get(index).value;
	}
	
	/**
	 * Returns null for an index at or past the end of the list; a negative index still throws.
	 */
	public UnitValue getNewUnitValue(int index) {
		if(index >= statistics.size())
			return null;
		return statistics.get(index).value;
	}
	
	
	/**
	 * Returns a new list in the same order, so removing items from it leaves statistics unchanged.
	 */
	public ArrayList<StatisticElement> getVisibleStatistics() {
		ArrayList<StatisticElement> stat = new ArrayList<StatisticElement>();
		for(int i=0;i!=statistics.size();i++) {
			if(!statistics.get(i).hidden)
				stat.add(statistics.get(i));
		}
		return stat;
	}
	
	/**
	 * Filled by callers outside this class; a null slot or an id of -1 marks an unused timer. Both
	 * update and updateTimerNames read it by slot number.
	 */
	public Alert[] timerAlert = new Alert[NB_TIMER_ALERT];
	
	/**
	 * A used slot is shown with the alert's name, and its value title gets the group name in
	 * front. An unused slot is hidden and reset to zero.
	 */
	public void updateTimerNames() {
		for(int i=0;i!=NB_TIMER_ALERT;i++) {
			if(timerAlert[i] != null && timerAlert[i].id != -1) {
				statistics.get(TIMER_REMAINING[i]).hidden = false;
				statistics.get(TIMER_REMAINING[i]).title = timerAlert[i].name;
				statistics.get(TIMER_REMAINING[i]).value.title = statistics.get(TIMER_REMAINING[i]).groupName + " " + timerAlert[i].name;
			} else {
				statistics.get(TIMER_REMAINING[i]).hidden = true;
				((UVDelay)statistics.get(TIMER_REMAINING[i]).value).set(0L);
			}
		}
	}
	
	
	/**
	 * Rebuilds the latitude and longitude titles, for example after a preference change.
	 */
	public void updateFromPreference() {
		 ((UVLatitude)statistics.get(COORD_LATITUDE).value).setTitle();
		 ((UVLongitude)statistics.get(COORD_LONGITUDE).value).setTitle();
	}
	
}
