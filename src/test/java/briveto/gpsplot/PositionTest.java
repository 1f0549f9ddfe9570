package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import briveto.gpsplot.gps.GoogleTools;
import briveto.gpsplot.gps.TrackManager;

public class PositionTest extends PositionHost {

	@Test
	public void aFixMovesThePositionAndIsRecordedIntoTheTrack() throws Exception {
		start();
		TrackManager track = Global.trackManager[0];
		fix(LocationManager.NETWORK_PROVIDER, 44.9, 6.0, 0);
		assertSame(Global.positionNetBmp, Global.currentPoint.bitmap);
		assertEquals(44.9, Global.currentPoint.getLatitude(), 1e-6);
		assertEquals("a network position is not recorded", 0, track.nbTrack);

		for (int i = 0; i < 10; i++)
			gps(45.0 + i * 0.00025, 6.0, 100);
		assertSame(Global.positionGPSBmp, Global.currentPoint.bitmap);
		assertEquals(45.00225, Global.currentPoint.getLatitude(), 1e-6);
		assertEquals(10, track.nbTrack);
		assertEquals(10, rows("number=" + track.number));
		Cursor c = Global.dbManager.get("trackpoint", new String[] { "y" }, "number=" + track.number, "id");
		c.moveToFirst();
		assertEquals("the first fix is stored", GoogleTools.YFromLat(45.0), c.getLong(0) / 1e10, 1e-9);
		c.close();

		// the map follows the position; the track runs south of it in the track colour
		activity.mapView.zoomTo(17);
		for (long end = System.currentTimeMillis() + 20000; activity.mapView.getViewZoom() < 16.99 && System.currentTimeMillis() < end;)
			show(1); // the zoom runs on the wall clock
		int y = (int) activity.mapView.getViewValue(1) + 80, colour = Global.getColor(Global.preference.getInt("trace_color", 780));
		boolean drawn = false;
		for (int x = screen.getWidth() / 2 - 3; x <= screen.getWidth() / 2 + 3; x++)
			drawn |= screen.getPixel(x, y) == colour;
		assertTrue("the track line is drawn south of the position", drawn);
	}

	@Test
	public void recordPauseWaitForSpeedNextTrackAndClear() throws Exception {
		long t0 = System.currentTimeMillis();
		start();
		System.out.println("PROBE start " + (System.currentTimeMillis() - t0));
		TrackManager track = Global.trackManager[0];
		short first = track.number;
		double lat = 45.0;
		for (int i = 0; i < 3; i++)
			gps(lat += 0.0001, 6.0, 30);
		assertEquals(3, rows("number=" + first));

		tapButton(21); // pause
		assertFalse(Global.persistant.isRecord());
		gps(lat += 0.0001, 6.0, 30);
		assertEquals(3, rows("number=" + first));
		tapButton(20); // record: each fix after the break is stored once, in order
		for (int i = 0; i < 5; i++)
			gps(lat += 0.0001, 6.0, 30);
		assertEquals(8, rows("number=" + first));
		Cursor c = Global.dbManager.get("trackpoint", new String[] { "y" }, "number=" + first, "id");
		c.moveToPosition(2);
		for (int i = 0; i < 5; i++) {
			c.moveToNext();
			assertEquals(GoogleTools.YFromLat(lat - (4 - i) * 0.0001), c.getLong(0) / 1e10, 1e-9);
		}
		c.close();

		System.out.println("PROBE rec " + (System.currentTimeMillis() - t0));
		// wait for speed: recording starts with the first fix at wait_speed (2 km/h) or more
		tapButton(21);
		gps(lat, 6.0, 0);
		assertTrue("wait button shown when stopped", pushButtonShown(23));
		tapButton(23);
		assertTrue(Global.persistant.isWaitStart());
		gps(lat += 0.00001, 6.0, 1);
		assertFalse(Global.persistant.isRecord());
		gps(lat += 0.0001, 6.0, 30);
		assertTrue(Global.persistant.isRecord());
		for (int i = 0; i < 6; i++)
			gps(lat += 0.0001, 6.0, 30);
		int recorded = rows("number=" + first);
		assertTrue("" + recorded, recorded >= 10);

		System.out.println("PROBE wait " + (System.currentTimeMillis() - t0));
		// next track: the track is kept under its number, the new one is the next free number
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnTrackNext));
		assertEquals(first + 1, track.number);
		assertEquals(0, track.nbTrack);
		assertEquals(recorded, rows("number=" + first));
		assertEquals(first + 1, Global.persistant.getTrackNumber(0));

		// clear: a short track is deleted, its number stays
		gps(lat += 0.0001, 6.0, 30);
		gps(lat += 0.0001, 6.0, 30);
		assertEquals(2, rows("number=" + track.number));
		tapButton(22);
		assertEquals(0, rows("number=" + track.number));
		assertEquals(first + 1, track.number);
		assertEquals(0, track.nbTrack);
	}

	@Test
	public void theFilterAveragesAStopAndBreaksOnAJump() throws Exception {
		start();
		TrackManager track = Global.trackManager[0];
		String number = "number=" + track.number;
		double lat = 45.0;
		for (int i = 0; i < 3; i++)
			gps(lat += 0.0001, 6.0, 30);
		// closer than track_min_dist (5 m) and slower than wait_speed: one stop, kept as two points at speed 0
		for (int i = 0; i < 4; i++)
			gps(lat += 0.00001, 6.0, 0.5f);
		int before = rows(number);
		gps(lat += 0.0001, 6.0, 30);
		assertEquals("the stop, then the fix that ends it", before + 3, rows(number));
		Cursor c = Global.dbManager.get("trackpoint", new String[] { "y" }, number, "id desc");
		c.moveToFirst();
		assertEquals(GoogleTools.YFromLat(lat), c.getLong(0) / 1e10, 1e-9);
		c.close();
		c = Global.dbManager.get("trackpoint", new String[] { "time" }, number + " and speed=0", "id");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		long start = c.getLong(0);
		c.moveToNext();
		assertTrue("the stop lasts", c.getLong(0) > start);
		c.close();

		// a jump further than the speed allows ends the segment
		gps(lat += 0.01, 6.0, 30);
		gps(lat += 0.0001, 6.0, 30);
		assertEquals(1, rows(number + " and (status & 4096) != 0"));

		// without the filter every fix is a point
		Global.preference.edit().putBoolean("track_filter", false).commit();
		Global.updateFromPreference();
		gps(lat += 0.00001, 6.0, 0.5f);
		before = rows(number);
		for (int i = 0; i < 4; i++)
			gps(lat += 0.00001, 6.0, 0.5f);
		assertEquals(before + 4, rows(number));
	}
}
