/*
 * Drives the track list. Rows show a track's name, distance, start date and the layer it is on,
 * and rows are selected through the options menu and the long-press menu. A selection exports
 * through a where clause, a row's expander and its edit item open the editor, and a track can be
 * shown on a layer or deleted. The editor test checks that cancel drops a typed name, OK stores
 * it, and connecting points merges the segments without adding the gap to the length. openList
 * sets the list field that later menu and string lookups use.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import briveto.gpsplot.gps.GPSTrackName;
import briveto.gpsplot.gps.GPSTrackPoint;
import briveto.gpsplot.units.UVDistance;

public class TrackListTest extends TrackHost {
	private TrackPickerActivity list;

	private ListView openList() throws Exception {
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnTrackList));
		list = started(TrackPickerActivity.class);
		final ListView l = list.findViewById(R.id.list);
		waitFor("list", () -> l.getAdapter() != null);
		frames(2);
		return l;
	}

	/**
	 * Counts rows painted with a non-transparent colour, which is how selected rows are drawn
	 * here; only laid-out children are counted.
	 */
	private int selected(ListView l) {
		int n = 0;
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getChildAt(i).getBackground() != null && ((android.graphics.drawable.ColorDrawable) l.getChildAt(i).getBackground()).getColor() != 0)
				n++;
		return n;
	}

	/** Long-presses a row and picks an item of its menu. */
	private void longPress(ListView l, int row, String item) {
		// The long press must be handled, and its menu is then the latest alert dialog.
		assertTrue(l.getChildAt(row).performLongClick());
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItem(i).toString().equals(item)) {
				menu.performItemClick(null, i, 0);
				idle();
				return;
			}
		throw new AssertionError(item);
	}

	/**
	 * Sends a down and an up at (x, 20) in the view's own coordinates, then lets the app run
	 * before the caller checks the result.
	 */
	private void tap(View v, float x) {
		for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, 20, 0));
		idle(300);
	}

	@Test
	public void recordedTracksAreListedSelectedShownExportedAndDeleted() throws Exception {
		startApp();
		acceptLicense();
		walk(45, 12);
		// Track 0 is closed, and the next three positions go to track 1.
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnTrackNext));
		walk(46, 3);
		assertEquals(1, Global.trackManager[0].number);

		ListView l = openList();
		// Newest first: row 0 is track 1 and row 1 is track 0.
		assertEquals(2, l.getChildCount());
		View row = l.getChildAt(1);
		assertEquals(list.getString(R.string.track) + " n°0", ((TextView) row.findViewById(R.id.name)).getText());
		// The distance column shows the last point's cumulated distance.
		float km = points(0).get(points(0).size() - 1).cumulatedDist;
		assertTrue(km > 0.2);
		assertEquals(new UVDistance().set(km).toString(), ((TextView) row.findViewById(R.id.distance)).getText());
		assertTrue(((TextView) row.findViewById(R.id.startDate)).getText().length() > 0);
		// The recording track on layer 0 shows no layer number.
		assertEquals("", ((TextView) l.getChildAt(0).findViewById(R.id.layerId)).getText());

		// select all, invert, and select none from the long-press menu
		list.onOptionsItemSelected(new RoboMenuItem(R.id.mnMultiSelectAll));
		assertEquals(2, selected(l));
		list.onOptionsItemSelected(new RoboMenuItem(R.id.mnMultiSelectInvert));
		assertEquals(0, selected(l));
		// From the long-press menu, invert toggles only the pressed row: 0 selected becomes 1.
		longPress(l, 0, list.getString(R.string.multi_select_invert));
		assertEquals(1, selected(l));
		longPress(l, 1, list.getString(R.string.multi_select_none));
		assertEquals(0, selected(l));

		// export the selection: the options menu now offers the selection's actions
		list.onOptionsItemSelected(new RoboMenuItem(R.id.mnMultiSelectAll));
		// Item 4 exports the selection; the where clause lists the selected numbers in row order,
		// and the selection is cleared afterwards.
		list.onOptionsItemSelected(new RoboMenuItem(4));
		assertEquals(" number in (1,0)", started(ExportTracksActivity.class).getIntent().getStringExtra("where"));
		assertEquals(0, selected(l));

		// the expander opens the editor of its track
		tap(l, l.getWidth() - 10);
		// A tap 10 px from the right edge hits the first row's expander, which opens the editor
		// for track 1.
		assertEquals(1, started(TrackEditorActivity.class).getIntent().getIntExtra("id", -1));
		list.onOptionsItemSelected(new RoboMenuItem(R.id.mnMultiSelectNone));

		// show track 0 on layer 1
		longPress(l, 1, list.getString(R.string.track_load_to_layer));
		ListView layers = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Row 0 of the layer list is layer 1; the track list closes once the track is loaded.
		layers.performItemClick(null, 0, 0);
		waitFor("not shown", () -> list.isFinishing());
		assertEquals(0, Global.trackManager[1].number);
		assertEquals(points(0).size(), Global.trackManager[1].nbTrack);

		l = openList();
		// After reopening, track 0's row shows layer 1.
		assertEquals("1", ((TextView) l.getChildAt(1).findViewById(R.id.layerId)).getText());
		longPress(l, 1, list.getString(R.string.delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ListView l2 = l;
		waitFor("not deleted", () -> l2.getAdapter().getCount() == 1);
		assertEquals(list.getString(R.string.track_deleted, 1), ShadowToast.getTextOfLatestToast());
		assertEquals(0, points(0).size());
		// Deleting the track also empties the layer it was shown on.
		assertEquals(-1, Global.trackManager[1].number);
	}

	@Test
	public void editorRenamesAndConnectsTheTrackWithItsMap() throws Exception {
		startApp();
		acceptLicense();
		walk(45, 6);
		walk(45.02, 6);
		// The gap between the two walks splits the track into two segments.
		assertEquals(2, segments(points(0)).size());

		ListView l = openList();
		longPress(l, 0, list.getString(R.string.edit));
		final TrackEditorActivity first = started(TrackEditorActivity.class);
		// The editor adds its map later; the test waits for it before reading the editor.
		waitFor("no map", () -> ((android.view.ViewGroup) first.findViewById(R.id.mapViewLayer)).getChildCount() == 1);
		TrackEditorActivity ed = first;
		assertTrue(((TextView) ed.findViewById(R.id.distance)).getText().length() > 0);
		((TextView) ed.findViewById(R.id.name)).setText("Other");
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.mnCancel));
		// Cancel finishes the editor without committing the typed name.
		assertTrue(ed.isFinishing() && !new GPSTrackName((short) 0).commited);
		longPress(l, 0, list.getString(R.string.edit));
		ed = started(TrackEditorActivity.class);
		((TextView) ed.findViewById(R.id.name)).setText("Morning walk");
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.mnOk));
		assertTrue(ed.isFinishing());
		assertEquals("Morning walk", new GPSTrackName((short) 0).name);
		l = openList();
		assertEquals("Morning walk", ((TextView) l.getChildAt(0).findViewById(R.id.name)).getText());

		longPress(l, 0, list.getString(R.string.edit));
		final TrackEditorActivity ed2 = started(TrackEditorActivity.class);
		assertEquals("Morning walk", ((TextView) ed2.findViewById(R.id.name)).getText().toString());
		float length = points(0).get(points(0).size() - 1).cumulatedDist;
		// Connect points works on a thread; its result alert reports the update.
		ed2.onOptionsItemSelected(new RoboMenuItem(R.id.mnConnectPoints));
		AlertDialog done = resultAlert();
		assertEquals(ed2.getString(R.string.track_updated), message(done));
		assertEquals(1, segments(points(0)).size());
		List<GPSTrackPoint> joined = points(0);
		assertEquals("the first point counts 0", 0, joined.get(0).cumulatedDist, 0);
		// Joining removes the segment break without adding the gap between the walks to the
		// cumulated distance.
		assertEquals("the joined track keeps its length", length, joined.get(joined.size() - 1).cumulatedDist, 1e-4);
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("editor still open", () -> ed2.isFinishing());
	}
}
