package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.GnssStatus;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import briveto.gpsplot.view.ValueView;

public class SatelliteTest extends DashHost {
	private static final int USED = Color.rgb(151, 192, 37), SEEN = Color.rgb(96, 96, 96);

	/**
	 * GPS 5 (used in the fix) and 12, GLONASS 3, reported twice a second apart as the GPS device does
	 * (a view still animating the previous change lets one report pass); returns the last frame.
	 */
	private Bitmap satellites(SatelliteActivity s) throws Exception {
		Bitmap b = null;
		for (int i = 0; i < 2; i++) {
			Thread.sleep(250); // after the last update sent, as gps()
			idle(250);
			shadowOf(locationManager()).simulateGnssStatus(new GnssStatus.Builder()
					.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40, 45, 90, true, true, true, false, 0, false, 0)
					.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 30, 20, 200, true, true, false, false, 0, false, 0)
					.addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 25, 60, 300, true, true, false, false, 0, false, 0).build());
			b = show(s, 30);
		}
		return b;
	}

	private static String text(SatelliteActivity s, int id) {
		return ((ValueView) s.findViewById(id)).getText();
	}

	@Test
	public void satellitesScreenShowsPositionSkySignalsCompassAndWaitsForAFix() throws Exception {
		start();
		gps(46.5, 6.6, 400, 0);
		SatelliteActivity s = open(R.id.mnSatellite, SatelliteActivity.class);
		show(s, 3);
		assertEquals("46.500000N", text(s, R.id.latitude));
		assertEquals("400 m", text(s, R.id.altitude));
		assertEquals("0.0 km/h", text(s, R.id.speed));
		assertEquals("gps", text(s, R.id.provider));

		gps(46.5, 6.6, 400, 0); // a fix of less than 5 s: satellite 5 counts as used
		Bitmap graph = part(satellites(s), s.findViewById(R.id.graph));
		assertTrue(count(graph, USED) > 100);
		assertTrue(count(graph, SEEN) > 100);

		// compass: device upright, magnetic north on its left
		sensors(new float[] {0, 9.81f, 0}, new float[] {-20, -40, 0});
		assertEquals(90, Global.currentLocation.getCompass(), 0.5);
		assertEquals("90 °", text(s, R.id.direction));

		// a drag turns the sky view
		View compass = s.findViewById(R.id.compass);
		int alpha = Global.persistant.getSatellite3dViewAlpha();
		touch(compass, MotionEvent.ACTION_DOWN, 200, 150);
		touch(compass, MotionEvent.ACTION_MOVE, 160, 150);
		touch(compass, MotionEvent.ACTION_UP, 160, 150);
		assertEquals(alpha + 20, Global.persistant.getSatellite3dViewAlpha());

		// show satellites off: the dots leave the sky view
		Bitmap sky = part(show(s, 50), compass);
		s.onOptionsItemSelected(new RoboMenuItem(R.id.mnShowSatellite));
		assertFalse(Global.persistant.isShowSatellite());
		assertFalse(sky.sameAs(part(show(s, 2), compass)));

		// wait for fix: the next GPS fix closes the screen
		s.onOptionsItemSelected(new RoboMenuItem(R.id.mnWait));
		assertFalse(s.isFinishing());
		gps(46.5001, 6.6, 400, 0);
		assertTrue(s.isFinishing());
	}

	@Test
	public void satellitesShowBeforeTheFirstFixAndAFixLostLongAgoEndsNoWait() throws Exception {
		start();
		SatelliteActivity s = open(R.id.mnSatellite, SatelliteActivity.class);
		show(s, 3);
		Bitmap graph = part(satellites(s), s.findViewById(R.id.graph));
		assertTrue(count(graph, SEEN) > 100);
		assertEquals(0, count(graph, USED));

		gps(46.5, 6.6, 400, 0);
		Thread.sleep(5500); // no GPS fix for more than 5 s
		s.onOptionsItemSelected(new RoboMenuItem(R.id.mnWait));
		sensors(new float[] {0, 9.81f, 0}, new float[] {-20, -40, 0});
		assertFalse(s.isFinishing());
		gps(46.5001, 6.6, 400, 0);
		assertTrue(s.isFinishing());
	}
}
