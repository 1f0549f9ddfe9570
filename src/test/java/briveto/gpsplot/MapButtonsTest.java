package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import briveto.gpsplot.gps.TrackManager;
import briveto.gpsplot.gps.view.NoniMapView;
import briveto.gpsplot.units.UVCoordinates;

public class MapButtonsTest extends PositionHost {

	private void choose(int rows, int row) {
		frames(2);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(rows, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
	}

	private int waypoints() {
		Cursor c = Global.dbManager.get("waypoint", new String[] { "count(*)" }, (String) null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void theMapButtons() throws Exception {
		start();
		NoniMapView map = activity.mapView;
		double lat = 45.0;
		for (int i = 0; i < 12; i++)
			gps(lat += 0.0001, 6.0, 30);

		// without the action buttons, the strip holds record/pause and "add a point now"
		Global.preference.edit().putBoolean("action_button", false).commit();
		main.pause().resume();
		assertFalse(pushButtonShown(21));
		tapButton(8);
		assertFalse(Global.persistant.isRecord());
		tapButton(7);
		assertTrue(Global.persistant.isRecord());
		int points = waypoints();
		tapButton(9);
		assertEquals(points + 1, waypoints());

		// a drag stops following the position; the top right button follows it again
		touch(MotionEvent.ACTION_DOWN, 100, 150);
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, 100 + i * 10, 150 + i * 10);
			show(1);
		}
		touch(MotionEvent.ACTION_UP, 200, 250);
		show(5);
		assertFalse(map.isOnGPSLocation());
		tapButton(18);
		assertTrue(map.isOnGPSLocation());

		tapButton(10); // heading up
		tapButton(11);
		tapButton(17); // hide the centre mark
		tapButton(16);

		// distance measure: the push button adds the map centre, within the measure's room
		tapButton(12);
		float[] add = button(19);
		for (int i = 0; i < 30; i++)
			tap(add[0], add[1]);
		TrackManager measure = Global.trackManager[Global.LENGTH_TRACK_MANAGER];
		assertTrue(measure.nbTrack + " points", measure.nbTrack > 2 && measure.nbTrack < measure.maxNbPoint + 10);
		tapButton(13);
		assertEquals(0, measure.nbTrack);

		// on track: the info bar shows the selected point, and the tools cut the track after it
		tapButton(14);
		assertTrue(map.getEndOnTrack() == -1 && !map.isOnGPSLocation());
		tapButton(29);
		choose(5, 4);
		assertEquals(4, Global.persistant.getMapViewInfoBar());
		show(2);
		UVCoordinates shown = (UVCoordinates) field(NoniMapView.class, "dspcoord").get(map);
		assertTrue(shown.getValueY(), shown.getValueY().startsWith("45.0"));
		TrackManager track = Global.trackManager[0];
		int before = rows("number=" + track.number);
		tapButton(24);
		choose(2, 0); // rows 2-3 without a selection: "delete before this point"
		for (int i = 0; i < 50 && rows("number=" + track.number) == before; i++) {
			Thread.sleep(100);
			frames(1);
		}
		assertTrue(rows("number=" + track.number) < before);
	}
}
