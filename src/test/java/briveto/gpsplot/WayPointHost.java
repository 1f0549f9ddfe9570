package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.function.BooleanSupplier;

import briveto.gpsplot.gps.GPSWayPoint;

/**
 * What the waypoint tests share: screens opened from the app's own intents, dialogs answered. The
 * tab editor runs on the framework's own TabActivity, TabHost and TabSpec: Robolectric's stand-ins
 * for them keep the tabs in a list and never fill the TabWidget the editor reads.
 */
@Config(shadows = {WayPointHost.RealTabActivity.class, WayPointHost.RealTabHost.class, WayPointHost.RealTabSpec.class})
public abstract class WayPointHost extends AppHost {
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	protected NoniGPSPlotActivity startWithLicence() throws Exception {
		NoniGPSPlotActivity a = startApp();
		acceptLicense();
		return a;
	}

	/** Builds the next screen the app started, which must be of the given class. */
	protected <T extends Activity> ActivityController<T> opened(Class<T> c) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull(c.getSimpleName() + " not started", i);
		assertTrue(i.getComponent().getClassName(), c.getName().equals(i.getComponent().getClassName()));
		ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
		idle();
		return ctl;
	}

	protected static void until(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle(10); // work posted from other threads is due on the moving clock
		}
	}

	protected static boolean menu(Activity a, int id) {
		return a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/** Types a text into the latest dialog's edit field and presses its positive button. */
	protected static void answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the list shows these names, row by row. */
	protected static void rows(Activity picker, String expected) throws InterruptedException {
		ListView list = (ListView) picker.findViewById(R.id.list);
		long end = System.currentTimeMillis() + 20000;
		String shown = null;
		while (!expected.equals(shown) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			idle(10);
			if (list.getAdapter() == null)
				continue;
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				b.append(i == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.name)).getText());
			}
			shown = b.toString();
		}
		assertEquals(expected, shown);
	}

	/** Taps row i of the list as a finger would, on its expander when open is true. */
	protected static void tapRow(Activity picker, int i, boolean open) throws InterruptedException {
		ListView list = (ListView) picker.findViewById(R.id.list);
		until("row " + i + " shown", () -> {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
			return list.getChildCount() > i && list.getOnItemClickListener() != null; // taps wait for the new list
		});
		View row = list.getChildAt(i);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, open ? row.getWidth() - 2 : 2, row.getTop() + 2, 0));
		list.performItemClick(row, i, i);
		idle();
	}

	protected static int count(String table, String where) {
		Cursor c = Global.dbManager.get(table, new String[]{"id"}, where);
		int n = c.getCount();
		c.close();
		return n;
	}

	protected static GPSWayPoint point(String name) {
		Cursor c = Global.dbManager.get("waypoint", new String[]{"id"}, "name='" + name + "'");
		assertTrue(name + " not saved", c.moveToFirst());
		GPSWayPoint p = new GPSWayPoint(c.getInt(0));
		c.close();
		return p;
	}
}
