/*
 * Merges location fixes, satellite reports and compass readings into one MyLocation and posts it
 * to mHandler as MESSAGE_UPDATE. Posts happen at most once per 200 ms, and only when the location
 * differs from the copy kept from the last post. Every message carries the same MyLocation object,
 * so receivers also see later changes to it.
 */
package briveto.gpsplot.gps;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Date;

import briveto.gpsplot.NoniGPSPlotService;

public class MyLocationListener implements LocationListener {
	public Handler mHandler = null;

	private long lastSend;
	private MyLocation location = null;
	private MyLocation prevLocation = null;

	/**
	 * A null loc only makes sure a location exists, so satellite and compass updates can arrive
	 * before any fix.
	 */
	private void setLocation(Location loc) {
		if (loc != null) {
			if (location == null) {
				location = new MyLocation(loc);
			} else {
				location.set(loc);
			}
			location.setTime(new Date().getTime());
		} else if (location == null) {
			location = new MyLocation();
		}
		location.updateCompassCorr();
	}

	private void send() {
		// The 200 ms window restarts even when nothing is posted, so a change inside the window
		// waits for the next callback.
		if (System.currentTimeMillis() >= lastSend) {
			lastSend = System.currentTimeMillis() + 200;
			if (mHandler != null) {
				if (prevLocation == null) {
					prevLocation = new MyLocation();
				}
				// prevLocation starts as an empty MyLocation and then holds a value copy of what
				// was last posted.
				if (!location.equals(prevLocation)) {
					prevLocation.set(location);
					Message msg = new Message();
					msg.what = NoniGPSPlotService.MESSAGE_UPDATE;
					msg.obj = location;
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location loc) {
		setLocation(loc);
		send();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onGpsStatus(GpsStatus gpsStatus) {
		setLocation(null);
		location.setGpsSatellites(gpsStatus.getSatellites().iterator());
		send();
	}

	public void onCompass(float az, float p, float roll) {
		setLocation(null);
		location.setCompass(az, p, roll);
		send();
	}
}
