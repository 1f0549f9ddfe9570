package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.view.Surface;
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

	/** Where the satellite dots lie on the sky view, on average, from its centre: {dx, dy}. */
	private float[] dots(SatelliteActivity s) {
		View compass = s.findViewById(R.id.compass);
		Bitmap sky = part(show(s, 2), compass);
		s.onOptionsItemSelected(new RoboMenuItem(R.id.mnShowSatellite));
		Bitmap bare = part(show(s, 2), compass);
		s.onOptionsItemSelected(new RoboMenuItem(R.id.mnShowSatellite));
		float cx = sky.getWidth() / 2f, cy = sky.getHeight() / 2f, sx = 0, sy = 0;
		int n = 0;
		for (int y = 0; y < sky.getHeight(); y++)
			for (int x = 0; x < sky.getWidth(); x++)
				if (Math.hypot(x - cx, y - cy) < Math.min(cx, cy) && sky.getPixel(x, y) != bare.getPixel(x, y)) {
					sx += x - cx;
					sy += y - cy;
					n++;
				}
		assertTrue(n > 20);
		return new float[] {sx / n, sy / n};
	}

	/** Moving on this heading, one satellite low over the horizon at this azimuth. */
	private void ahead(SatelliteActivity s, int heading, int azimuth) throws Exception {
		Thread.sleep(250);
		idle(250);
		Location loc = location(LocationManager.GPS_PROVIDER, 46.5, 6.6, 400, 10, System.currentTimeMillis());
		loc.setBearing(heading);
		shadowOf(locationManager()).simulateLocation(loc);
		for (int i = 0; i < 2; i++) {
			Thread.sleep(250);
			idle(250);
			shadowOf(locationManager()).simulateGnssStatus(new GnssStatus.Builder()
					.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40, 10, azimuth, true, true, true, false, 0, false, 0).build());
			show(s, 30);
		}
	}

	@Test
	public void theSkyAndTheCompassKeepTheirBearingsOnAnyScreen() throws Exception {
		start();
		SatelliteActivity s = open(R.id.mnSatellite, SatelliteActivity.class);
		show(s, 3);
		// the sky view turns with the heading: a satellite straight ahead stays at one place
		ahead(s, 90, 90);
		float[] east = dots(s);
		ahead(s, 180, 180);
		float[] south = dots(s);
		double turn = Math.toDegrees(Math.atan2(east[1], east[0]) - Math.atan2(south[1], south[0]));
		assertEquals(0, Math.IEEEremainder(turn, 360), 20);

		// compass: the device held up and tilted, then the screen turned over with the device: the
		// same heading, pitch and roll
		gps(46.5, 6.6, 400, 0);
		for (int i = 0; i < 2; i++)
			sensors(new float[] {0, 8.5f, 4.9f}, new float[] {-20, -40, -20});
		float compass = Global.currentLocation.getCompass(), pitch = Global.currentLocation.getPitch(), roll = Global.currentLocation.getRoll();
		assertNotEquals(0, pitch, 10);
		shadowOf(Global.display).setRotation(Surface.ROTATION_180);
		gps(46.5, 6.6, 400, 0);
		for (int i = 0; i < 2; i++)
			sensors(new float[] {0, -8.5f, 4.9f}, new float[] {20, 40, -20});
		assertEquals(compass, Global.currentLocation.getCompass(), 0.5);
		assertEquals(pitch, Global.currentLocation.getPitch(), 0.5);
		assertEquals(roll, Global.currentLocation.getRoll(), 0.5);
	}
}
