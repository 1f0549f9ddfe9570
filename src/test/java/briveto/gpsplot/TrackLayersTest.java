/*
 * Checks two main-screen menus. The layer reset menu empties one layer or every layer from 1 up
 * without touching the recorded track. A colour picked for the recorded track is saved as a
 * preference, applied to the track in memory and written to every stored point.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import briveto.gpsplot.gps.TrackManager;

public class TrackLayersTest extends PositionHost {

	/**
	 * Opens a main-screen menu that offers its choices as a list dialog and returns that list.
	 */
	private ListView menuList(int menu) {
		activity.onOptionsItemSelected(new RoboMenuItem(menu));
		idle();
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
	}

	private void choose(ListView list, int row) {
		// Builds the row's view for the click, then runs three frames so the resulting work is
		// done.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		frames(3);
	}

	@Test
	public void resetALayerAndColourTheTrack() throws Exception {
		start();
		TrackManager track = Global.trackManager[0];
		for (int i = 0; i < 4; i++)
			gps(45.0 + i * 0.0001, 6.0, 30);
		// the track list shows a track on a layer this way
		Global.trackManager[1].load(track.number, true);
		Global.trackManager[2].load(track.number, true);

		// reset: layers 1..NB-1 then "all"; a row tells the layer's points
		ListView layers = menuList(R.id.mnTrackReset);
		assertEquals(Global.NB_TRACK_MANAGER, layers.getAdapter().getCount());
		// Row r stands for layer r + 1: row 1 shows layer 2's point count.
		assertEquals(getString(R.string.track_name_points, Global.trackManager[2].nbTrack),
				((TextView) layers.getAdapter().getView(1, null, layers).findViewById(R.id.comment)).getText().toString());
		choose(layers, 0);
		assertEquals(0, Global.trackManager[1].nbTrack);
		// A reset layer also forgets its persisted track number.
		assertEquals(-1, Global.persistant.getTrackNumber(1));
		// The last row resets every layer from 1 up.
		choose(menuList(R.id.mnTrackReset), Global.NB_TRACK_MANAGER - 1);
		assertEquals(0, Global.trackManager[2].nbTrack);
		assertEquals("the recorded track stays", 4, track.nbTrack);

		// colour: the recorded track, then a cell of the palette and a width
		choose(menuList(R.id.mnTrackColor), 0);
		pickColour(5, 1);
		// pickColour(5, 1) stores palette cell 5 in the low byte and width 1 from bit 8 up: 5 +
		// 256 = 261.
		int colour = 5 | 1 << 8;
		assertEquals(colour, Global.preference.getInt("trace_color", 0));
		assertEquals(colour, track.currentColor);
		Cursor c = Global.dbManager.get("trackpoint", new String[] { "count(*)" }, "number=" + track.number + " and color=" + colour);
		c.moveToFirst();
		// Every stored point of the track has the new colour.
		assertEquals(rows("number=" + track.number), c.getInt(0));
		c.close();
	}

	private String getString(int id, Object arg) {
		return app.getResources().getString(id, arg);
	}
}
