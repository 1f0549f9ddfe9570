/*
 * Imports GPX, KML and NGT files written into the export folder and checks what reaches the
 * database and the chosen layer: points, segments, names, times, altitudes and colours. The
 * templates take a format argument (extra tracks after the first for GPX, the first coordinate
 * tuple for KML), so the same text can be made valid or broken. Parsers are also run directly
 * through doProcess to check their error messages. One test checks that imports, including a
 * failing one into layer 0, leave the recording track's points in place.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import briveto.gpsplot.gps.GPSTrackName;
import briveto.gpsplot.gps.GPSTrackPoint;
import briveto.gpsplot.preference.ColorPreference;
import briveto.gpsplot.tools.ButtonActionHandler;
import briveto.gpsplot.tools.importexport.MyParser;
import briveto.gpsplot.tools.importexport.tracks.ParserGPX;
import briveto.gpsplot.tools.importexport.tracks.ParserKML;
import briveto.gpsplot.tools.importexport.tracks.ParserNGT;

public class TrackImportTest extends TrackHost {
	/**
	 * %s follows the first track so a test can append tracks or routes; the first track has
	 * segments of 2 and 1 points, and only its first point has a colour element.
	 */
	static final String GPX = "<?xml version='1.0' encoding='UTF-8'?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Hill</name>\n"
			+ "<trkseg><trkpt lat=\"45.0\" lon=\"5.0\"><ele>200</ele><time>2024-05-01T10:00:00Z</time><color>ff0000</color></trkpt>\n"
			+ "<trkpt lat=\"45.001\" lon=\"5.001\"><time>2024-05-01T10:01:00.5Z</time></trkpt></trkseg>\n"
			+ "<trkseg><trkpt lat=\"45.01\" lon=\"5.01\"><time>2024-05-01T10:05:00Z</time></trkpt></trkseg></trk>%s</gpx>\n";
	/**
	 * %s is the first lon,lat,alt tuple; a tuple with a single value makes the file invalid.
	 */
	static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml><Document><Folder><name>Walk</name>\n"
			+ "<Placemark><Style><LineStyle><color>ff0000ff</color><width>4</width></LineStyle></Style><LineString><coordinates>\n"
			+ "%s\n5.001,45.001,210\n</coordinates></LineString></Placemark>\n</Folder></Document></kml>\n";
	/**
	 * Two trace lines of one segment, each followed by a blank line.
	 */
	static final String NGT = "GPSMap|Trace|Trc5|0.027777777778|0.250000000000|0.00|200.00|0|0.0|1|0|780|8618.416667|-2|\n\n"
			+ "GPSMap|Trace|Trc5|0.027783333333|0.250005555556|0.00|210.00|0|0.0|1|1|780|8618.417361|-2|\n\n";

	/**
	 * Writes into the export folder, where the import picker lists files; a file of the same name
	 * is overwritten, so bad.gpx can be reused.
	 */
	static File write(String name, String text) throws Exception {
		File f = new File(exports(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/**
	 * Waits until the layer holds n points, then reads that layer's track back from the database
	 * by its number.
	 */
	private static List<GPSTrackPoint> shown(final int layer, final int n) throws Exception {
		waitFor("not shown on layer " + layer, () -> Global.trackManager[layer].nbTrack == n);
		return points(Global.trackManager[layer].number);
	}

	@Test
	public void importsGpxKmlAndNgtIntoTheChosenLayerWithColourOptions() throws Exception {
		startApp();
		acceptLicense();
		write("hill.gpx", String.format(GPX, ""));
		write("walk.kml", String.format(KML, "5.0,45.0,200"));
		write("run.ngt", NGT);

		assertEquals(app.getString(R.string.track_points, 3) + ", " + app.getString(R.string.track_segments, 2) + ", "
				+ app.getString(R.string.track_tracks, 1) + " " + app.getString(R.string.track_imported), importFile(0, 2, "hill.gpx"));
		List<GPSTrackPoint> hill = shown(2, 3);
		assertEquals("Hill", new GPSTrackName(Global.trackManager[2].number).name);
		assertEquals(Arrays.asList(2, 1), segments(hill));
		assertEquals(1714557600000L, hill.get(0).time);
		// Sixty seconds after the first point: the half second in the second timestamp is dropped.
		assertEquals(1714557660000L, hill.get(1).time);
		assertEquals(200, hill.get(0).altitude, 0.01);
		assertEquals(45.01, hill.get(2).getLatitude(), 1e-7);
		// Only the first point has a colour element, yet all three carry that colour with width 3.
		for (GPSTrackPoint p : hill)
			assertEquals(Global.setColorWidth(Global.getColorFromRGB(0xff0000), 3), p.color);

		// NGT holds no name, so the track takes the file name without its extension.
		importFile(2, 1, "run.ngt");
		List<GPSTrackPoint> run = shown(1, 2);
		assertEquals("run", new GPSTrackName(Global.trackManager[1].number).name);
		assertEquals(Arrays.asList(2), segments(run));
		assertEquals(1714557600000L, run.get(0).time, 100);
		assertEquals(2, run.get(0).bias);
		assertEquals(5.001, run.get(1).getLongitude(), 1e-7);

		// forced colour: the colour picker hands its colour back through the preference
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnTrackImport));
		ImportTracksActivity im = started(ImportTracksActivity.class);
		// Row 3 is tapped before the colour preference on row 4 receives the picked colour and
		// width.
		tapPref(im, 3);
		ListView prefs = im.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
		((ColorPreference) prefs.getAdapter().getItem(4)).onPickerValue(1, 0, Global.setColorWidth(7, 2), 0, null);
		// importFile opens a fresh import screen, which takes the forced colour from the
		// preference, so it replaces the KML style colour on every point.
		importFile(1, 3, "walk.kml");
		List<GPSTrackPoint> walk = shown(3, 2);
		assertEquals("Walk", new GPSTrackName(Global.trackManager[3].number).name);
		for (GPSTrackPoint p : walk)
			assertEquals(Global.setColorWidth(7, 2), p.color);
		assertEquals(210, walk.get(1).altitude, 0.01);
	}

	private String parse(MyParser p) {
		// doProcess runs the parser on this thread and returns the message the result alert would
		// show.
		return p.doProcess();
	}

	@Test
	public void parsersRefuseBadFilesAndNameTracks() throws Exception {
		startApp();
		acceptLicense();
		NoniGPSPlotActivity a = main.get();
		String ok = app.getString(R.string.track_imported);
		String twoTracks = String.format(GPX, "<trk><trkseg><trkpt lat=\"46\" lon=\"6\"/></trkseg></trk><rte><name>Road</name><rtept lat=\"46\" lon=\"6\"/></rte>");
		// Three tracks: the named one, a nameless one and a route.
		assertTrue(parse(new ParserGPX(write("two.gpx", twoTracks).getPath(), 0, a)).endsWith(app.getString(R.string.track_tracks, 3) + " " + ok));
		// The nameless second track is named after the file plus its rank; the route keeps its own
		// name.
		assertEquals("two 2", new GPSTrackName((short) 2).name);
		assertEquals("Road", new GPSTrackName((short) 3).name);

		String bad = String.format(GPX, "").replace("2024-05-01T10:05:00Z", "2024-05-01 10:05:00");
		// A date without the T separator and zone is refused.
		assertTrue(parse(new ParserGPX(write("bad.gpx", bad).getPath(), 0, a)).contains("Invalid date"));
		bad = String.format(GPX, "").replace("lat=\"45.01\" ", "");
		assertTrue(parse(new ParserGPX(write("bad.gpx", bad).getPath(), 0, a)).contains("Invalid lat/lon value"));
		// A tuple with one value has no latitude.
		assertTrue(parse(new ParserKML(write("bad.kml", String.format(KML, "5.0")).getPath(), 0, a)).contains("Invalid double value in '5.0'"));
		// A file holding only a waypoint line yields no track.
		assertEquals(app.getString(R.string.no_track_found), parse(new ParserNGT(write("none.ngt", "\nGPSMap|Waypoint|x|\n").getPath(), 0, a)));
		assertTrue(parse(new ParserNGT(exports() + "/missing.ngt", 0, a)).startsWith("Unable to open"));

		// an unknown extension starts no import
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnTrackImport));
		ImportTracksActivity im = started(ImportTracksActivity.class);
		Dialog shown = ShadowDialog.getLatestDialog();
		// A path with an unknown extension is handed over; after 20 frames the latest dialog is
		// still the one shown before, so no progress or result dialog appeared.
		im.onPickerValue(5, 0, 0, 0, write("run.asc", NGT).getPath());
		frames(20);
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void importsLeaveTheRecordedTrackAlone() throws Exception {
		startApp();
		acceptLicense();
		walk(45, 14);
		// Track 0 is closed and recording goes on as track 1.
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnTrackNext));
		assertEquals(1, Global.trackManager[0].number);
		write("hill.gpx", String.format(GPX, ""));
		importFile(0, 1, "hill.gpx");
		shown(1, 3);
		// The import got a new number instead of reusing the recording track's.
		assertTrue(Global.trackManager[1].number != Global.trackManager[0].number);

		ButtonActionHandler.process(1000); // the record button: the import stopped recording
		walk(46, 3);
		// Positions recorded after the import go to track 1, not to the imported track on layer 1.
		assertEquals(3, points(Global.trackManager[1].number).size());
		List<GPSTrackPoint> rec = points(1);

		// a failed import into the recording layer: the recording goes on where it was
		write("bad.gpx", String.format(GPX, "<trk><trkseg><trkpt lat=\"46\" lon=\"6\"><time>2024-05-01 10:00</time></trkpt></trkseg></trk>"));
		// This import targets layer 0, the recording layer, and fails on its date.
		assertTrue(importFile(0, 0, "bad.gpx").contains("Invalid date"));
		ButtonActionHandler.process(1000);
		walk(46.001, 2);
		List<GPSTrackPoint> after = points(1);
		assertTrue(after.size() > rec.size());
		// Track 1 still begins at its first recorded point and has grown, so the failed import
		// removed nothing.
		assertEquals(rec.get(0).getLatitude(), after.get(0).getLatitude(), 1e-9);
	}

	@Test
	public void kmlTuplesApartByTabsAndAFractionalLineWidthAreRead() throws Exception {
		startApp();
		acceptLicense();
		// A tab instead of a space separates the two tuples, and the line width is 5.6.
		write("tabs.kml", String.format(KML, "5.0,45.0,200\t5.0005,45.0005,205").replace("<width>4</width>", "<width>5.6</width>"));
		importFile(1, 1, "tabs.kml");
		List<GPSTrackPoint> walk = shown(1, 3);
		assertEquals(45.0005, walk.get(1).getLatitude(), 1e-7);
		assertEquals(205, walk.get(1).altitude, 0.01);
		// The width of 5.6 comes back rounded to 6.
		for (GPSTrackPoint p : walk)
			assertEquals(6, Global.getColorWidthNoDens(p.color));
	}
}
