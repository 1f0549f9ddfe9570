/*
 * Checks the editor for several points at once: only the ticked fields are written, and only to
 * the selected points. Four points are made with made. Two of them get an icon id that has no
 * file, and one alert is deleted before the editor opens, so its point carries what that delete
 * leaves. After a save with alert, type and icon ticked, the two selected points have the new
 * values and the others keep theirs. A second save over all four, with the icon grid cancelled,
 * changes the type and leaves the missing icon ids as they are.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import briveto.gpsplot.gps.Alert;
import briveto.gpsplot.gps.GPSWayPoint;

public class WayPointGroupEditorTest extends WayPointHost {

	/**
	 * Longitude grows by 0.01 per letter of the name, so each point sits at a different place: A
	 * at 5.01 and DDDD at 5.04.
	 */
	private static GPSWayPoint made(String name, short alert) {
		GPSWayPoint p = new GPSWayPoint();
		p.set(45, 5 + name.length() * 0.01);
		p.name = name;
		p.alertId = alert;
		p.commit();
		return p;
	}

	@Test
	public void groupEditorChangesTheSelectedPointsOnly() throws Exception {
		NoniGPSPlotActivity main = startWithLicence();
		// Near and Old are type 0 alerts. Fast is type 3, with a value of 130.
		short proximity = (short) new Alert().set("Near", (short) 0, Global.alertManager.alertSound.get(0).id, 1f).commit();
		short doomed = (short) new Alert().set("Old", (short) 0, Global.alertManager.alertSound.get(0).id, 1f).commit();
		new Alert().set("Fast", (short) 3, Global.alertManager.alertSound.get(0).id, 130f).commit();
		made("A", doomed);
		// An alert id of -1 is the "no alert" value checked for CCC below.
		made("BB", (short) -1);
		made("CCC", (short) -1);
		made("DDDD", (short) -1);
		ContentValues lost = new ContentValues();
		lost.put("bitmap_id", 999); // their icon file is gone
		Global.dbManager.update("waypoint", "name IN ('CCC','DDDD')", lost);
		// the alert list's delete: its points lose the alert, and keep no direction or speed
		Global.alertManager.deleteAlert(doomed);

		menu(main, R.id.mnWayPoints);
		WayPointPickerActivity picker = opened(WayPointPickerActivity.class).get();
		rows(picker, "A,BB,CCC,DDDD");
		// Taps away from the expander select A and BB.
		tapRow(picker, 0, false);
		tapRow(picker, 1, false);
		RoboMenu m = new RoboMenu(picker);
		picker.onCreateOptionsMenu(m);
		menu(picker, m.findItem(1).getItemId()); // "edit" with two points selected
		GroupWayPointEditorActivity editor = opened(GroupWayPointEditorActivity.class).get();

		Spinner alerts = (Spinner) editor.findViewById(R.id.alert);
		// Fast and the deleted Old are not offered, which leaves three entries.
		assertEquals("none, the default proximity alert and Near", 3, alerts.getCount());
		// Near is found by its label, not by a fixed position.
		for (int i = 1; i < alerts.getCount(); i++)
			if (alerts.getItemAtPosition(i).toString().equals("Near"))
				alerts.setSelection(i);
		((CheckBox) editor.findViewById(R.id.updateAlert)).setChecked(true);
		((CheckBox) editor.findViewById(R.id.updateType)).setChecked(true);
		((Spinner) editor.findViewById(R.id.displayType)).setSelection(2);
		editor.findViewById(R.id.image).performClick(); // picking an icon ticks its box
		Dialog d = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) d.findViewById(R.id.list);
		grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4); // Home
		idle();
		// Picking Home ticks updateImage without the box being touched.
		assertTrue(((CheckBox) editor.findViewById(R.id.updateImage)).isChecked());
		menu(editor, R.id.mnOk);
		// The save finishes the editor only once the points are written, so the test waits for it.
		until("points updated", editor::isFinishing);

		for (String name : new String[]{"A", "BB"}) {
			GPSWayPoint p = point(name);
			assertEquals(proximity, p.alertId);
			assertEquals(2, p.type);
			assertEquals("Home", p.bitmap.name);
		}
		GPSWayPoint a = point("A");
		// A got Near in place of its deleted alert, but the -10 direction and speed left by
		// deleteAlert stay.
		assertEquals("no direction after the alert's delete", -10, a.alertDirection);
		assertEquals(-10, a.alertSpeed, 0.001);
		GPSWayPoint c = point("CCC");
		assertEquals(-1, c.alertId);
		assertEquals(0, c.type);
		// CCC was not selected, so its alert, type and missing icon id are unchanged.
		assertEquals(1, count("waypoint", "name='CCC' AND bitmap_id=999"));

		// points whose icon is gone: opening the icons and cancelling changes nothing, the save goes on
		tapRow(picker, 0, false);
		tapRow(picker, 1, false);
		tapRow(picker, 2, false);
		tapRow(picker, 3, false);
		menu(picker, m.findItem(1).getItemId());
		editor = opened(GroupWayPointEditorActivity.class).get();
		editor.findViewById(R.id.image).performClick();
		ShadowDialog.getLatestDialog().cancel();
		idle();
		// Cancelling the grid leaves updateImage unticked, so the save does not rewrite any icon.
		assertFalse(((CheckBox) editor.findViewById(R.id.updateImage)).isChecked());
		((CheckBox) editor.findViewById(R.id.updateType)).setChecked(true);
		((Spinner) editor.findViewById(R.id.displayType)).setSelection(2);
		menu(editor, R.id.mnOk);
		until("points updated", editor::isFinishing);
		assertEquals(2, point("DDDD").type);
		// Both points whose icon file is gone still keep id 999 after the save.
		assertEquals(2, count("waypoint", "bitmap_id=999"));
	}
}
