/*
 * Drives the full waypoint editor and the ways it is reached. The first test fills all four tabs,
 * with UTM coordinates, a group, display choices, an icon and an alert. It saves the point,
 * reopens it from the picker in the Swiss grid to move it, and then cancels a rename. A PNG placed
 * in the data folder's icons directory adds a locked pro icon. The second test shows a saved point
 * on the map from the picker menu, taps it twice on the map view to reach its action list, and
 * opens the editor from there. The third test checks that a file which is not an image is not
 * loaded as an icon.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.gps.GPSWayPointView;

public class WayPointEditorTest extends WayPointHost {

	/**
	 * idle lets the spinner's selection work run before the next step reads or saves the editor.
	 */
	private static void pick(WayPointEditorActivity editor, int spinner, int position) {
		((Spinner) editor.findViewById(spinner)).setSelection(position);
		idle();
	}

	/** Opens the icon grid from the editor's icon button and taps icon i. */
	private static void icon(WayPointEditorActivity editor, int i) {
		// The icon button opens a dialog holding the grid, so the latest dialog is that grid. The
		// click passes i as both position and id.
		editor.findViewById(R.id.image).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) d.findViewById(R.id.list);
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		idle();
	}

	@Test
	public void editorSavesEveryTabWithCoordinatesInTheChosenFormat() throws Exception {
		// The app is started once so that Global.dataPath is set. It is started again below so
		// that the new icon file is read.
		startWithLicence();
		// a user icon in the data folder is loaded at the next start, as a pro icon
		File icons = new File(Global.dataPath, "icons");
		icons.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(icons, "mine.png"))) {
			// A 20×20 ARGB bitmap compressed to PNG is a decodable image, unlike the text file
			// written in the last test.
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		NoniGPSPlotActivity main = startApp();
		// 15 icons here against 14 in the last test: the extra one is mine.png.
		assertEquals(15, Global.waypointManager.wayPointBmp.size());
		Global.preference.edit().putString("display_coordinates", "3").commit(); // UTM, as the settings write it
		menu(main, R.id.mnWayPoints);
		WayPointPickerActivity picker = opened(WayPointPickerActivity.class).get();
		menu(picker, R.id.mnAddGroup);
		// answer types the group name into the add-group dialog and confirms it.
		answer("Paris");
		rows(picker, "Paris");
		menu(picker, R.id.mnAddWP);
		WayPointEditorActivity editor = opened(WayPointEditorActivity.class).get();

		assertEquals(4, editor.getTabHost().getTabWidget().getTabCount());
		type(editor, R.id.name, "Tower");
		type(editor, R.id.comment, "Top");
		// Position 1 of the group spinner is checked below to be Paris.
		pick(editor, R.id.group, 1);
		// In UTM mode the latitude label shows the y text.
		assertEquals(app.getString(R.string.y), text(editor, R.id.tvLatitude));
		type(editor, R.id.latitude, "5411952");
		type(editor, R.id.longitude, "31 U 448251");
		type(editor, R.id.altitude, "324");
		pick(editor, R.id.displayType, 1);
		pick(editor, R.id.displayName, 2);
		icon(editor, 2); // Flag
		icon(editor, 14); // the user icon: pro only, stays locked
		// Tapping the pro-only icon shows the pro licence message instead of choosing it, so Flag
		// stays chosen, as the saved bitmap name confirms below.
		assertEquals(app.getString(R.string.license_pro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Choosing an alert enables the direction field. The query below shows that the chosen
		// alert is the one with the lowest id among type 0 alerts.
		pick(editor, R.id.alert, 1);
		assertTrue(editor.findViewById(R.id.alertDirection).isEnabled());
		type(editor, R.id.alertSpeed, "30");
		type(editor, R.id.alertDirection, "270");
		editor.findViewById(R.id.alertDirInvert).performClick();
		// Invert adds half a turn: 270 + 180 = 450, which wraps to 90.
		assertEquals("90", text(editor, R.id.alertDirection));
		menu(editor, R.id.mnOk);
		// A valid save finishes the editor at once.
		assertTrue(editor.isFinishing());

		GPSWayPoint p = point("Tower");
		assertEquals("Top", p.comment);
		assertEquals("Paris", p.getGroupName());
		// The typed northing 5411952 and easting 448251 in zone 31 U come back as 48.858375,
		// 2.294488 within 1e-5.
		assertEquals(48.858375, p.getLatitude(), 1e-5);
		assertEquals(2.294488, p.getLongitude(), 1e-5);
		assertEquals(324, p.altitude, 0.01);
		assertEquals(1, p.type);
		assertEquals(2, p.displayName);
		assertEquals("Flag", p.bitmap.name);
		assertEquals(1, count("waypoint", "alert_id=(select min(id) from alert where type=0)"));
		assertEquals(30, p.alertSpeed, 0.01);
		assertEquals(90, p.alertDirection);

		// the point opened again in the Swiss grid: moved to Bern, renamed, then a change cancelled
		Global.preference.edit().putString("display_coordinates", "4").commit();
		// Tapping the Paris row on its expander opens the group, which then lists the ".." parent
		// row and Tower.
		tapRow(picker, 0, true);
		rows(picker, "..,Tower");
		tapRow(picker, 1, true);
		editor = opened(WayPointEditorActivity.class).get();
		assertEquals("Tower", text(editor, R.id.name));
		// In the Swiss grid the longitude label shows the x text.
		assertEquals(app.getString(R.string.x), text(editor, R.id.tvLongitude));
		// The latitude field takes the grid's 200000 and the longitude field its 600000. They are
		// saved as 46.951083, 7.438632.
		type(editor, R.id.latitude, "200000");
		type(editor, R.id.longitude, "600000");
		menu(editor, R.id.mnOk);
		p = point("Tower");
		assertEquals(46.951083, p.getLatitude(), 1e-5);
		assertEquals(7.438632, p.getLongitude(), 1e-5);
		// Moving the point keeps its icon.
		assertEquals("Flag", p.bitmap.name);

		tapRow(picker, 1, true);
		editor = opened(WayPointEditorActivity.class).get();
		type(editor, R.id.name, "Other");
		menu(editor, R.id.mnCancel);
		assertTrue(editor.isFinishing());
		// Cancel finishes without saving, so there is still one Tower and no Other.
		assertEquals(1, count("waypoint", "name='Tower'"));
	}

	/**
	 * Down and up at the same spot, 50 ms apart, make a short tap.
	 */
	private static void tap(View v, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void pointShownOnTheMapOpensItsEditorFromTheMap() throws Exception {
		NoniGPSPlotActivity main = startWithLicence();
		menu(main, R.id.mnWayPoints);
		ActivityController<WayPointPickerActivity> ctl = opened(WayPointPickerActivity.class);
		WayPointPickerActivity picker = ctl.get();
		menu(picker, R.id.mnAddWP);
		WayPointEditorActivity editor = opened(WayPointEditorActivity.class).get();
		type(editor, R.id.name, "Here");
		type(editor, R.id.latitude, "45.5N");
		type(editor, R.id.longitude, "6.5E");
		menu(editor, R.id.mnOk);
		// The picker is paused and resumed before its rows are read, so the list shows the point
		// the editor saved.
		ctl.pause().resume();
		rows(picker, "Here");
		// A tap away from the expander selects the row instead of opening it.
		tapRow(picker, 0, false);
		// The options menu is built into a RoboMenu so that the id of its item 4 can be read and
		// sent.
		RoboMenu m = new RoboMenu(picker);
		picker.onCreateOptionsMenu(m);
		menu(picker, m.findItem(4).getItemId()); // "show on the map"
		GPSWayPoint p = point("Here");

		// the map moves to the point and shows it; a tap on it shows its bubble, a tap on the
		// bubble its actions. The device draws the screen; here it is drawn as a screenshot is.
		View screen = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		GPSWayPointView[] shown = new GPSWayPointView[1];
		// Each pass draws the screen into the bitmap. The point counts as shown once its cache
		// entry is displayed and the map centre X equals the point's X to 1e-9.
		until("point drawn", () -> {
			screen.draw(new Canvas(shot));
			for (GPSWayPointView v : Global.waypointManager.pointCache)
				if (v.id == p.id && v.displayed && Math.abs(main.mapView.getCtrX() - p.X) < 1e-9)
					shown[0] = v;
			return shown[0] != null;
		});
		// The tap lands 2 pixels above the point's screen position. The first tap brings up the
		// bubble.
		tap(main.mapView, shown[0].dspX, shown[0].dspY - 2);
		// Thirty 16 ms steps, each with a redraw, let the bubble appear before the second tap on
		// the same spot opens the actions.
		for (int i = 0; i < 30; i++) {
			idle(16);
			screen.draw(new Canvas(shot));
		}
		tap(main.mapView, shown[0].dspX, shown[0].dspY - 2);
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Here", shadowOf(actions).getTitle().toString());
		ListView items = actions.getListView();
		// Item 0 of the action list must be the edit entry.
		assertEquals(app.getString(R.string.edit), items.getAdapter().getItem(0).toString());
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		editor = opened(WayPointEditorActivity.class).get();
		assertEquals("Here", text(editor, R.id.name));
		editor.findViewById(R.id.curPos).performClick(); // the map centre: the point itself
		// The editor writes the map centre's 45.5 as six decimals followed by the hemisphere
		// letter.
		assertEquals("45.500000N", text(editor, R.id.latitude));
	}

	@Test
	public void aFileInTheIconsFolderThatIsNoImageIsLeftOut() throws Exception {
		startWithLicence();
		File icons = new File(Global.dataPath, "icons");
		icons.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(icons, "notes.png"))) {
			out.write("not an image".getBytes());
		}
		startApp(); // the icons are read at the start
		// 14 is the count without any user icon, one less than the 15 reached with a real PNG.
		assertEquals(14, Global.waypointManager.wayPointBmp.size());
	}
}
