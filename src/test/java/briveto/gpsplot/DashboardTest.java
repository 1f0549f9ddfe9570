/*
 * Drives the dashboard screens through DashHost. It covers live GPS values in grid cells, the
 * next-track and record buttons, the compass and horizon controls, the saved layout string, and an
 * edit menu that asks for the pro licence. Two tests write a layout into the NoniGPSPlot
 * preferences before start, so the app loads a stored dashboard; stored then commits
 * Global.persistant to compare what was written back. Cells are found by their statistic index
 * among the children of R.id.valueContent and tapped through the GridValueView's cell bounds.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import briveto.gpsplot.gps.StatisticManager;
import briveto.gpsplot.gps.view.HorizonView;
import briveto.gpsplot.gps.view.SatelliteCompass;
import briveto.gpsplot.view.GridValueView;
import briveto.gpsplot.view.ValueView;

public class DashboardTest extends DashHost {

	/**
	 * Scans the direct children of the content for the ValueView showing statistic valueIdx and
	 * returns the first match, or null when there is none.
	 */
	private static ValueView cell(DashboardActivity d, int valueIdx) {
		RelativeLayout content = d.findViewById(R.id.valueContent);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof ValueView && ((ValueView) content.getChildAt(i)).valueIdx == valueIdx)
				return (ValueView) content.getChildAt(i);
		return null;
	}

	/** Taps the centre of grid cell (x, y). */
	private static void tapCell(DashboardActivity d, int x, int y) {
		// Taps the middle between the cell's start and end on each axis, so the tap lands inside
		// that cell whatever the screen size.
		GridValueView g = d.findViewById(R.id.gridView);
		tap(g, (g.getXStart(x) + g.getXEnd(x)) / 2, (g.getYStart(y) + g.getYEnd(y)) / 2);
	}

	/** The dashboard 1 portrait layout as written to the preferences file. */
	private String stored() {
		// Commits first so that the preferences file holds what Global.persistant has in memory
		// before it is read.
		Global.persistant.commit();
		return app.getSharedPreferences("NoniGPSPlot", 0).getString("dashBoard_p_0", null);
	}

	private static Menu menu(DashboardActivity d) {
		// A new menu filled by the screen's own onCreateOptionsMenu, so items can be found by id
		// as the action bar would find them.
		Menu m = new com.android.internal.view.menu.MenuBuilder(d);
		d.onCreateOptionsMenu(m);
		return m;
	}

	@Test
	public void dashboardsShowLiveValuesAndTheirButtonsAct() throws Exception {
		start();
		gps(46.5, 6.6, 400, 10);
		DashboardActivity d = open(R.id.mnDashboard0, DashboardActivity.class);
		show(d, 3);
		assertEquals("Dashboard 1", d.getTitle().toString());
		// The 10 m/s fix reads 10 × 3.6 = 36 km/h; the later 20 m/s fix reads 72 km/h.
		assertEquals("36 km/h", cell(d, StatisticManager.SPEED_CURRENT).getText());
		assertEquals("400 m", cell(d, StatisticManager.ALTITUDE_CURRENT).getText());
		gps(46.5002, 6.6, 420, 20);
		assertEquals("72 km/h", cell(d, StatisticManager.SPEED_CURRENT).getText());
		// After the second fix at 420 m, the maximum becomes 420 and the minimum stays at the
		// first fix's 400.
		assertEquals("420 m", cell(d, StatisticManager.ALTITUDE_MAX).getText());
		assertEquals("400 m", cell(d, StatisticManager.ALTITUDE_MIN).getText());

		// dashboard 2: next track (1001) and record (1000) buttons on the bottom row
		d = open(R.id.mnDashboard1, DashboardActivity.class);
		show(d, 3);
		// The fixes above started a track. Tapping next track on row 8 drops it as too short, so
		// nbTrack falls to 0, while recording stays on until the record cell is tapped.
		assertTrue(Global.trackManager[0].nbTrack > 0);
		tapCell(d, 0, 8); // a short track is dropped, not kept
		assertEquals(0, Global.trackManager[0].nbTrack);
		assertTrue(Global.persistant.isRecord());
		tapCell(d, 1, 8);
		assertFalse(Global.persistant.isRecord());
		assertEquals(app.getString(R.string.button_start), cell(d, 1000).getText());

		// dashboard 3: the compass keeps the bearing set before; a drag turns it from there
		Global.persistant.setCompassBearing(90);
		d = open(R.id.mnDashboard2, DashboardActivity.class);
		show(d, 3);
		RelativeLayout content = d.findViewById(R.id.valueContent);
		assertTrue(content.getChildAt(0) instanceof SatelliteCompass);
		GridValueView g = d.findViewById(R.id.gridView);
		tap(g, 150, 150); // a touch brings the bearing button up
		show(d, 15);
		touch(g, MotionEvent.ACTION_DOWN, 10, 20);
		touch(g, MotionEvent.ACTION_MOVE, 7, 20);
		touch(g, MotionEvent.ACTION_UP, 7, 20);
		// Dragging left from x 10 to x 7 turns the stored 90 degree bearing to 91.
		assertEquals(91, Global.persistant.getCompassBearing());
	}

	@Test
	public void aSavedDashboardIsReadBackWithItsWaitButtonAndHorizon() throws Exception {
		// as a pro licence had left it: wait button, horizon 1x3, current speed (statistic 15) 2x2
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("NoniGPSPlot", 0).edit().putInt("persistance_statistic_version", 1)
				.putString("dashBoard_p_0", "1002:0:0:0|5000:0:1:5|15:0:4:1").commit();
		// The stored layout is written before start so that the app reads it when it loads.
		start();
		String saved = "1002:0:0:0|5000:0:1:5|15:0:4:1";
		DashboardActivity d = open(R.id.mnDashboard0, DashboardActivity.class);
		// left before it was ever drawn: the layout stays
		d.onPause();
		assertEquals(saved, stored());
		d.onResume();
		show(d, 25);
		RelativeLayout content = d.findViewById(R.id.valueContent);
		// The three entries of the saved string give three children, and the second one, statistic
		// 5000, is the horizon.
		assertEquals(3, content.getChildCount());
		assertTrue(content.getChildAt(1) instanceof HorizonView);

		// wait for speed
		Global.persistant.setRecord(false);
		// Recording is switched off first; then tapping the wait cell at 0,0 turns wait-start on.
		tapCell(d, 0, 0);
		assertTrue(Global.persistant.isWaitStart());

		// horizon: the device tilted, then calibrated from the horizon button
		gps(46.5, 6.6, 400, 0);
		// The same tilted reading is sent twice before the pitch is read, and the pitch must end
		// up at least 1 away from zero.
		sensors(new float[] {0, 8.5f, 4.9f}, new float[] {0, -40, -20});
		sensors(new float[] {0, 8.5f, 4.9f}, new float[] {0, -40, -20});
		float pitch = Global.currentLocation.getPitch();
		assertNotEquals(0, pitch, 1);
		GridValueView g = d.findViewById(R.id.gridView);
		// The first tap only brings the faded button back. After 15 frames, the second tap near
		// the cell's top-left hits the button and opens the calibration dialog, and confirming
		// stores the current pitch as the offset.
		tap(g, 120, g.getYStart(1) + 100); // a touch brings the faded button back
		show(d, 15);
		tap(g, 10, g.getYStart(1) + 20);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.tar_horizon), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(pitch, Global.persistant.getPitchOffset(), 0.01);

		d.onPause();
		assertEquals(saved, stored());
		// reset is free: back to the built-in layout of dashboard 1
		d.onResume();
		// Reset restores the built-in dashboard 1, which has nine children, the DELAY_CUM cell
		// among them.
		d.onOptionsItemSelected(menu(d).findItem(GridValueView.ACTION_RESET));
		show(d, 2);
		assertEquals(9, content.getChildCount());
		assertNotNull(cell(d, StatisticManager.DELAY_CUM));
	}

	@Test
	public void editingNeedsTheProVersionAndTheGridPlacesBySize() throws Exception {
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("NoniGPSPlot", 0).edit().putInt("persistance_statistic_version", 1)
				.putString("dashBoard_p_0", "1000:0:0:0").commit();
		start();
		DashboardActivity d = open(R.id.mnDashboard0, DashboardActivity.class);
		show(d, 2);
		GridValueView g = d.findViewById(R.id.gridView);
		// portrait 2 x 9; sizes 0:1x1 1:2x2 2:2x3 3:3x3 4:3x4 5:1x3 6:2x6
		assertEquals(2, g.getGridWidth());
		assertEquals(9, g.getGridHeight());
		// Bit i of the mask stands for size i. At 0,0 the existing item leaves 0. At column 1,
		// 0b0100001 allows only 1x1 and 1x3, as one column is left. At row 1, 1x1, 2x2, 2x3, 1x3
		// and 2x6 fit. At row 4 only five rows remain, so 2x6 drops out. With 0 as the third
		// argument, 0,0 gives the same mask as row 1.
		assertEquals(0, g.getMaxItemMask(0, 0, -1));
		assertEquals(0b0100001, g.getMaxItemMask(1, 0, -1) & 0x7F);
		assertEquals(0b1100111, g.getMaxItemMask(0, 1, -1) & 0x7F);
		assertEquals(0b0100111, g.getMaxItemMask(0, 4, -1) & 0x7F);
		assertEquals(0b1100111, g.getMaxItemMask(0, 0, 0) & 0x7F);

		Menu m = menu(d);
		MenuItem add = m.findItem(R.id.mbSubMenuNone);
		assertEquals(app.getString(R.string.value_add), add.getTitle().toString());
		// The add submenu offers compass size 6 and value size 2, but not value size 3 or map size
		// 5.
		assertNotNull(add.getSubMenu().findItem(GridValueView.ACTION_ADD_COMPASS + 6));
		assertNotNull(add.getSubMenu().findItem(GridValueView.ACTION_ADD + 2));
		assertNull(add.getSubMenu().findItem(GridValueView.ACTION_ADD + 3));
		assertNull(add.getSubMenu().findItem(GridValueView.ACTION_ADD_MAP + 5));

		// every edit asks for the pro version and changes nothing
		for (int action : new int[] {GridValueView.ACTION_ADD_COMPASS + 6, GridValueView.ACTION_EDIT, GridValueView.ACTION_DELETE, GridValueView.ACTION_MOVE}) {
			ShadowDialog.reset();
			// Ids above 100 are taken from the add submenu, the others from the main menu.
			// ShadowDialog.reset makes the latest dialog the one this choice opened.
			d.onOptionsItemSelected(action > 100 ? add.getSubMenu().findItem(action) : m.findItem(action));
			assertEquals(app.getString(R.string.license_pro), org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(0, g.getAction());
		}
		tapCell(d, 0, 3); // no statistic picker
		assertFalse(ShadowDialog.getLatestDialog() instanceof briveto.gpsplot.dialog.StatisticPickerDialog);

		// a finger leaving the grid over the action bar
		touch(g, MotionEvent.ACTION_DOWN, 50, 30);
		touch(g, MotionEvent.ACTION_MOVE, 50, -60);
		touch(g, MotionEvent.ACTION_UP, 50, -60);
		assertEquals(1, ((RelativeLayout) d.findViewById(R.id.valueContent)).getChildCount());
	}
}
