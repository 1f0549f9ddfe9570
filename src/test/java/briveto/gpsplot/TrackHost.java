package briveto.gpsplot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import briveto.gpsplot.gps.GPSTrackPoint;

/** The user's steps the track tests share: recording, screens, preference rows, dialogs. */
public abstract class TrackHost extends AppHost {

	/** A fix as the GPS device gives it, climbing as it goes north. */
	protected void gps(double lat, double lon) throws Exception {
		fix(lat, lon, 200 + (lat - 45) * 10000, 20, System.currentTimeMillis());
	}

	/** n fixes 22 m apart going north. */
	protected void walk(double lat, int n) throws Exception {
		for (int i = 0; i < n; i++)
			gps(lat + i * 0.0002, 5);
	}

	/** Waits for the app's threads; a frame each turn lets posts queued behind a layout pass run. */
	protected static void waitFor(String what, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < end);
			frames(1);
			Thread.sleep(20);
		}
		frames(1);
	}

	/** The next screen the app started, of this class, set up as Android would. */
	protected <T extends Activity> T started(Class<T> type) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null && !type.getName().equals(i.getComponent().getClassName()))
			;
		assertTrue(type.getSimpleName() + " not started", i != null);
		T a = Robolectric.buildActivity(type, i).setup().get();
		idle();
		return a;
	}

	/** The result alert a process shows when its thread ends. */
	protected static AlertDialog resultAlert() throws Exception {
		final Dialog before = ShadowDialog.getLatestDialog();
		waitFor("no result", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != before && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** Taps the row of a preference screen. */
	protected static void tapPref(PreferenceActivity a, int row) {
		ListView l = a.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
		l.performItemClick(null, row, 0);
		idle();
	}

	/**
	 * Picks an entry of the list preference on that row. The list dialog dismisses itself through
	 * a post on its window, which this host never runs: the dismiss is done here.
	 */
	protected static void choose(PreferenceActivity a, int row, int entry) {
		tapPref(a, row);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getListView().performItemClick(null, entry, 0);
		d.dismiss();
		frames(2);
	}

	/**
	 * Imports a file of the export folder from the main menu into a layer and answers the result;
	 * returns its message. On success the track is then loaded into the layer.
	 */
	protected String importFile(int format, int layer, String file) throws Exception {
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnTrackImport));
		ImportTracksActivity im = started(ImportTracksActivity.class);
		choose(im, 1, format);
		choose(im, 2, layer);
		tapPref(im, 0);
		ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		for (int i = 1; i < files.getAdapter().getCount(); i++) // after "..", the files of that format
			assertTrue(files.getAdapter().getItem(i).toString().endsWith(file.substring(file.lastIndexOf('.'))));
		pickFile(file);
		AlertDialog done = resultAlert();
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return message(done);
	}

	protected static File exports() {
		File f = new File(Global.dataPath + "/exports");
		f.mkdirs();
		return f;
	}

	/** Picks a file of the import file picker, as the user taps it. */
	protected static void pickFile(String name) {
		ListView l = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((File) l.getAdapter().getItem(i)).getName().equals(name)) {
				l.performItemClick(null, i, 0);
				idle();
				return;
			}
		throw new AssertionError(name + " not listed");
	}

	protected static List<GPSTrackPoint> points(int number) {
		List<GPSTrackPoint> res = new ArrayList<GPSTrackPoint>();
		Cursor c = Global.dbManager.get("trackpoint", GPSTrackPoint.LOAD_CURSOR, "number=" + number, "id");
		while (c.moveToNext()) {
			GPSTrackPoint p = new GPSTrackPoint();
			p.setFromLoadCursor(c);
			res.add(p);
		}
		c.close();
		return res;
	}

	/** Points per segment: a segment ends at a point flagged 0x1000. */
	protected static List<Integer> segments(List<GPSTrackPoint> pts) {
		List<Integer> res = new ArrayList<Integer>();
		int n = 0;
		for (GPSTrackPoint p : pts) {
			n++;
			if ((p.status & 0x1000) != 0) {
				res.add(n);
				n = 0;
			}
		}
		if (n != 0)
			res.add(n);
		return res;
	}
}
