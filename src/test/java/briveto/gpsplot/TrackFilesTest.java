/*
 * Records a walk in two segments, gives it a name with XML-special characters, then exports it as
 * GPX, KML and NGT and imports each file back into layer 1. Each round trip must keep the point
 * count, segment sizes, positions and colours, and also the times except for KML. The name must
 * also come back, except from NGT, which names the track after its file. The export helper drives
 * the export screen in order: format row, file-name row, name, OK, then the result alert.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import briveto.gpsplot.gps.GPSTrackName;
import briveto.gpsplot.gps.GPSTrackPoint;

public class TrackFilesTest extends TrackHost {

	/** Exports layer 0's track from the main menu in the format of that entry, as file "name". */
	private String export(int format, String name) throws Exception {
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnTrackExport));
		ExportTracksActivity ex = started(ExportTracksActivity.class);
		// Row 1 is the format list; entry f matches ext[f] in the test.
		choose(ex, 1, format);
		tapPref(ex, 0);
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.fileName)).setText(name);
		ShadowDialog.getLatestDialog().findViewById(R.id.okFile).performClick();
		// The alert appears only when the export thread ends; its positive button is pressed so it
		// is not left over the next screen.
		AlertDialog done = resultAlert();
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return message(done);
	}

	@Test
	public void exportedTracksImportBackTheSame() throws Exception {
		// Set before the app starts so the recorded points carry colour 3 with width 5 for the
		// colour checks.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("trace_color", Global.setColorWidth(3, 5)).commit();
		startApp();
		acceptLicense();
		walk(45, 6);
		// This walk starts 0.019° (about 2.1 km) north of the first one's end; the assertion then
		// requires that gap to split the track into two segments.
		walk(45.02, 6);
		List<GPSTrackPoint> rec = points(0);
		assertEquals(2, segments(rec).size());

		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnTrackList));
		TrackPickerActivity list = started(TrackPickerActivity.class);
		waitFor("list", () -> ((android.widget.ListView) list.findViewById(R.id.list)).getAdapter() != null);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.mnMultiSelectAll));
		list.onOptionsItemSelected(new RoboMenuItem(1));
		// The &, < and > check that the name is escaped on export and read back whole.
		TrackEditorActivity ed = started(TrackEditorActivity.class);
		((TextView) ed.findViewById(R.id.name)).setText("Walk & <run>");
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.mnOk));

		String[] ext = {"gpx", "kml", "ngt"};
		for (int f = 0; f < 3; f++) {
			if (f == 0) {
				main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnTrackExport));
				tapPref(started(ExportTracksActivity.class), 2); // all data: colours in GPX
				assertTrue(Global.preference.getBoolean("export_all_data", false));
			}
			assertEquals(rec.size() + " point(s), 2 segment(s), 1 track(s) exported", export(f, "walk" + f));
			String msg = importFile(f, 1, "walk" + f + "." + ext[f]);
			assertEquals(ext[f], app.getString(R.string.track_points, rec.size()) + ", " + app.getString(R.string.track_segments, 2)
					+ ", " + app.getString(R.string.track_tracks, 1) + " " + app.getString(R.string.track_imported), msg);
			// The imported tracks take numbers 1, 2 and 3 after the recorded track 0, so round f
			// lands as f + 1 on layer 1.
			final int number = f + 1;
			waitFor("not shown on layer 1", () -> Global.trackManager[1].number == number && Global.trackManager[1].nbTrack == rec.size());
			List<GPSTrackPoint> back = points(number);
			assertEquals(ext[f], segments(rec), segments(back));
			for (int i = 0; i < rec.size(); i++) {
				GPSTrackPoint a = rec.get(i), b = back.get(i);
				assertEquals(ext[f], a.getLatitude(), b.getLatitude(), 1e-6);
				assertEquals(ext[f], a.getLongitude(), b.getLongitude(), 1e-6);
				assertEquals(ext[f] + i, a.color, b.color);
				// KML times are not compared; GPX and NGT times must match within a second.
				if (f != 1)
					assertEquals(ext[f], a.time, b.time, 1000d);
			}
			// The NGT import comes back named after its file, the others with the edited name.
			assertEquals(f == 2 ? "walk2" : "Walk & <run>", new GPSTrackName((short) number).name);
		}
	}
}
