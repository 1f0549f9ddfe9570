package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.view.MyView;

public class WayPointListTest extends WayPointHost {

	private WayPointEditorActivity addPoint(WayPointPickerActivity picker, String name, String lat, String lon) {
		menu(picker, R.id.mnAddWP);
		WayPointEditorActivity editor = opened(WayPointEditorActivity.class).get();
		type(editor, R.id.name, name);
		type(editor, R.id.latitude, lat);
		type(editor, R.id.longitude, lon);
		menu(editor, R.id.mnOk);
		return editor;
	}

	/** The options menu shown with the current selection, by title. */
	private static MenuItem shown(WayPointPickerActivity picker, int title) {
		RoboMenu m = new RoboMenu(picker);
		picker.onCreateOptionsMenu(m);
		picker.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().equals(picker.getString(title)))
				return m.getItem(i);
		return null;
	}

	@Test
	public void listShowsGroupsAndPointsAddsSelectsGoesToAndDeletes() throws Exception {
		NoniGPSPlotActivity main = startWithLicence();
		menu(main, R.id.mnWayPoints);
		ActivityController<WayPointPickerActivity> ctl = opened(WayPointPickerActivity.class);
		WayPointPickerActivity picker = ctl.get();
		rows(picker, "");

		// a group, then a point at the top level and one in the group
		menu(picker, R.id.mnAddGroup);
		answer("Trips");
		rows(picker, "Trips");
		assertTrue(addPoint(picker, "Tower", "48.858370", "2.294481").isFinishing());
		ctl.pause().resume();
		rows(picker, "Trips,Tower");

		tapRow(picker, 0, true); // the group's expander enters it
		rows(picker, "..");
		assertFalse(shown(picker, R.string.folder).isEnabled()); // no groups inside a group
		addPoint(picker, "Bridge", "48.8606", "2.3376");
		ctl.pause().resume();
		rows(picker, "..,Bridge");
		assertEquals(1, count("waypoint", "name='Bridge' and group_id=(select id from waypointgroup where name='Trips')"));
		tapRow(picker, 0, false); // ".." goes back
		rows(picker, "Trips,Tower");

		// select all / none / invert
		menu(picker, R.id.mnMultiSelectAll);
		assertNotNull(shown(picker, R.string.delete));
		menu(picker, R.id.mnMultiSelectInvert);
		assertNotNull(shown(picker, R.string.wp_add));
		tapRow(picker, 1, false);
		assertNotNull(shown(picker, R.string.distance)); // one point: go to and distance offered

		// distance to the point: back on the map with the measure from the point
		GPSWayPoint tower = point("Tower");
		assertTrue(menu(picker, shown(picker, R.string.distance).getItemId()));
		assertTrue(picker.isFinishing());
		assertEquals(tower.X, Global.trackManager[Global.LENGTH_TRACK_MANAGER].track[0].X, 1e-12);

		// a new list: select the group and delete it with its points
		menu(main, R.id.mnWayPoints);
		WayPointPickerActivity picker2 = opened(WayPointPickerActivity.class).get();
		tapRow(picker2, 1, false);
		assertTrue(menu(picker2, shown(picker2, R.string.center_on).getItemId()));
		assertEquals(tower.X, Global.persistant.getViewPosX(), 1e-8); // where the map moves to (kept as a float)

		menu(main, R.id.mnWayPoints);
		WayPointPickerActivity picker3 = opened(WayPointPickerActivity.class).get();
		tapRow(picker3, 0, false);
		menu(picker3, shown(picker3, R.string.delete).getItemId());
		answer(null);
		rows(picker3, "Tower");
		assertEquals(0, count("waypoint", "name='Bridge'"));
		assertEquals(0, count("waypointgroup", null));
	}

	/** Scrolls the list as a finger does, 30 steps of dy pixels, and lays it out on a short screen. */
	private static void show(ListView list, int dy) {
		for (int i = 0; i < 30; i++)
			list.scrollListBy(dy);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 300);
	}

	@Test
	public void aRowScrolledAwayAndBackShowsItsOwnSelection() throws Exception {
		NoniGPSPlotActivity main = startWithLicence();
		for (int i = 10; i < 40; i++) {
			GPSWayPoint p = new GPSWayPoint();
			p.set(45, 5 + i * 0.01);
			p.name = "P" + i;
			p.commit();
		}
		menu(main, R.id.mnWayPoints);
		WayPointPickerActivity picker = opened(WayPointPickerActivity.class).get();
		ListView list = (ListView) picker.findViewById(R.id.list);
		until("points listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 30 && list.getOnItemClickListener() != null);
		show(list, 0);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
		list.performItemClick(list.getChildAt(0), 0, 0); // P10 selected
		show(list, 50); // down to the end, rows recycled
		show(list, -50); // and back
		menu(picker, R.id.mnMultiSelectInvert); // P10 no more, all the others
		assertEquals("P10", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals(0, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
		assertEquals(MyView.getSelectedColor(), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
	}
}
