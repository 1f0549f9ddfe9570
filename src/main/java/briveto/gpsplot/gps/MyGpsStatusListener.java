/*
 * Forwards each satellite-status event to a MyLocationListener after refreshing a single reused
 * GpsStatus from the LocationManager; both public fields must be assigned before events arrive.
 */
package briveto.gpsplot.gps;

import android.location.GpsStatus;
import android.location.LocationManager;

public class MyGpsStatusListener implements GpsStatus.Listener {
	public LocationManager locationManager = null;
	public MyLocationListener myLocationListener = null;
	private GpsStatus gpsStatus = null;

	@Override
	public void onGpsStatusChanged(int event) {

		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
			if (gpsStatus == null) {
				// The first event allocates the status object, and later events refill that same
				// object.
				gpsStatus = locationManager.getGpsStatus(null);
			} else {
				locationManager.getGpsStatus(gpsStatus);
			}
			myLocationListener.onGpsStatus(gpsStatus);
		}
	}
}
