/*
 * Maps numeric button action codes to labels, icons and effects. getButtonTitle gives a fixed
 * resource label. getButtonText gives the live label of the start/stop and wait buttons, read from
 * the recording state. process carries out an action: toggling or arming track recording,
 * resetting the track, adding a waypoint at the GPS fix or the map centre, or shutting the
 * application down. All the state it reads and changes sits in Global's static fields.
 */
package briveto.gpsplot.tools;

import android.content.res.Resources;

import java.util.Date;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.GPSPoint;
import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.gps.view.NoniMapView;
import briveto.gpsplot.units.Units;

public class ButtonActionHandler {
	public static final int BASE								=1000;
	public static final int BUTTON_START_STOP					=BASE;
	public static final int BUTTON_RESET 						=BASE+1;
	public static final int BUTTON_WAIT_STOP 					=BASE+2;
	public static final int BUTTON_ADD_GPS_WP					=BASE+3;

	public static final int BUTTON_QUIT_NO_CONF					=BASE+100;
	public static final int BUTTON_ADD_IMMEDIAT					=BASE+101;

	/**
	 * Returns a fresh array of the three recording buttons. BUTTON_ADD_GPS_WP and the BASE+100
	 * codes are left out, but the methods below still handle them.
	 */
	public static int[] getActions() {
		return new int[] {BUTTON_START_STOP, 					BUTTON_RESET,
						  BUTTON_WAIT_STOP
		};
	}
	
	/**
	 * Unknown codes and BUTTON_ADD_IMMEDIAT give an empty string.
	 */
	public static String getButtonTitle(int action) {
		String title="";
		Resources res=Global.application.getResources();
		switch (action) {
		case BUTTON_START_STOP:
			title=res.getString(R.string.button_start_stop);
			break;
		case BUTTON_RESET:
			title=res.getString(R.string.button_reset);
			break;
		case BUTTON_WAIT_STOP:
			title=res.getString(R.string.button_wait_stop);
			break;
		case BUTTON_ADD_GPS_WP:
			title=res.getString(R.string.button_add_immediat);
			break;
		case BUTTON_QUIT_NO_CONF:
			title=res.getString(R.string.quit);
			break;
		}
		return title;
	}

	/**
	 * Only the quit and GPS-waypoint codes get a platform icon; every other code gets
	 * R.drawable.none.
	 */
	public static int getButtonSmallIcon(int action) {
		int icon=R.drawable.none;
		switch (action) {
		case BUTTON_QUIT_NO_CONF:
			icon=android.R.drawable.ic_menu_close_clear_cancel;
			break;
		case BUTTON_ADD_GPS_WP:
			icon=android.R.drawable.ic_menu_add;
			break;
		}
		return icon;
	}

	public static String getButtonText(int action) {
		String title="";
		Resources res=Global.application.getResources();
		switch (action) {
		case BUTTON_START_STOP:
			title=Global.persistant.isRecord()?res.getString(R.string.button_stop)
										:res.getString(R.string.button_start);
			break;
		case BUTTON_WAIT_STOP:
			// Shows start when a wait is armed, or when the speed already reaches the wait speed
			// while nothing records, because process then starts recording at once; otherwise it
			// shows wait.
			if (Global.persistant.isWaitStart() 
					||(Global.currentLocation.getSpeed()>=Global.getWaitSpeed() 
							&& !Global.persistant.isRecord())) {
				title=res.getString(R.string.button_start);
			} else {
				title=res.getString(R.string.button_wait);
			}
			break;
		default:
			title=getButtonTitle(action);
			break;
		}
		return title;
	}


	public static void process(int action) {
		NoniMapView mapView=Global.application.MainActivity.mapView;
		switch (action) {
		case BUTTON_START_STOP:
			if (Global.persistant.isRecord()){
				Global.application.notifyEvent(R.string.track_record_off);
				Global.persistant.setRecord(false);
			} else {
				Global.application.notifyEvent(R.string.track_record_on);
				Global.persistant.setRecord(true);
			}
			Global.trackManager[0].forceBreak();
			break;
		case BUTTON_WAIT_STOP:
			// An armed wait turns into recording at once. Otherwise recording starts directly if
			// the device already moves fast enough; if not, a wait is armed and announced.
			if (Global.persistant.isWaitStart()){
				Global.application.notifyEvent(R.string.track_record_on);
				Global.persistant.setRecord(true);
			} else {
				if (Global.currentLocation.getSpeed()>=Global.getWaitSpeed() 
						&& !Global.persistant.isRecord()) {
					Global.persistant.setRecord(true);
				} else {
					Global.application.notifyEvent(R.string.track_record_wait);
					Global.persistant.setWaitStart(true);
				}
			}
			Global.trackManager[0].forceBreak();
			break;
		case BUTTON_RESET:
			Global.trackManager[0].resetTrack();
			Global.application.notifyEvent(R.string.track_next);
			break;
		case BUTTON_ADD_GPS_WP:
		case BUTTON_ADD_IMMEDIAT:
		{
			double lat=0;
			double lon=0;
			// alt keeps -9999 when the position comes from the map centre rather than from a fix.
			float alt=-9999.0f;
			GPSWayPoint point;
			// GPS waypoints always use the current fix, immediate ones only when the map follows the GPS
			if (action == BUTTON_ADD_GPS_WP || mapView.isOnGPSLocation()) {
				// Without a defined fix the action reports an error and returns before any point
				// is made.
				if ((Global.currentPoint.status & GPSPoint.DEFINED)!=0) {
					lat=Global.currentPoint.getLatitude();
					lon=Global.currentPoint.getLongitude();
					alt=Global.currentPoint.altitude;
				} else {
					Global.application.notifyEvent(R.string.action_error);
					return;
				}
			} else {
				lat=mapView.getViewCtrLat();
				lon=mapView.getViewCtrLon();
			}
			// The name joins the localized immediate label with the current time in
			// Units.datetimesec format, and the bitmap is whatever getBmp returns for null.
			point = new GPSWayPoint().set(lat, lon, 
					Global.application.getResources().getString(R.string.immediate)+" ("+Units.datetimesec.format(new Date())+")" ,Global.waypointManager.getBmp(null)); 
			point.altitude=alt;
			Global.waypointManager.add(point);
			mapView.addImmediatDspPosition(point);
			Global.application.notifyEvent(R.string.point_created);
		}
			break;
		case BUTTON_QUIT_NO_CONF:
			// Shuts down straight away through the application's onDestroy, without any
			// confirmation.
			Global.application.onDestroy();
			break;
		default:
			break;
		}
	}

}
