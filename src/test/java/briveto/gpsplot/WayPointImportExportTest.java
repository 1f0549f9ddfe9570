/*
 * Exercises importing and exporting waypoints through the picker's import and export screens. Both
 * are preference screens: a format list, option rows, and a run row that opens a file dialog and
 * ends with a report dialog. The helpers follow that path: exportAll and importFile open the
 * picker and the screen, choose sets the format, tapPref taps rows, and report waits for the
 * report and closes it. The tests cover KML paths and blank NGP lines, a round trip through the
 * four formats, groups in NGP and KML, export limited to points near the track, and alerts kept
 * after another alert is deleted. The field main must be set by each test before the helpers open
 * menus.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import briveto.gpsplot.gps.Alert;
import briveto.gpsplot.gps.GPSWayPoint;

public class WayPointImportExportTest extends WayPointHost {
	/**
	 * Each test sets this from its start, and exportAll and importFile open their menus on it.
	 */
	private NoniGPSPlotActivity main;

	/** Taps the row of the preference screen that has this title. */
	private static Preference tapPref(Activity a, int title) throws InterruptedException {
		// The preference fragment and its view may appear a few loops after the screen, so the
		// test waits for both.
		until("preferences shown", () -> a.getFragmentManager().findFragmentById(android.R.id.content) != null
				&& a.getFragmentManager().findFragmentById(android.R.id.content).getView() != null);
		ListView list = (ListView) a.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (a.getString(title).equals(((Preference) list.getAdapter().getItem(i)).getTitle().toString())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return (Preference) list.getAdapter().getItem(i);
			}
		throw new AssertionError("no preference " + a.getString(title));
	}

	/** Chooses entry i of the list preference with this title, in its dialog. */
	private static void choose(Activity a, int title, int i) throws InterruptedException {
		// Tapping a list preference opens its choice dialog, which the next line reads.
		ListPreference p = (ListPreference) tapPref(a, title);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = d.getListView();
		items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		// the list posts its dismiss on the dialog's window, which this host never runs: dismiss as it would
		d.dismiss();
		// The stored value is the index as text, "0" to "3", and the test waits until it is saved.
		until("format chosen", () -> ("" + i).equals(p.getValue()));
	}

	/** Waits for the end of the import or export, reads its report and presses OK. */
	private static String report(Activity a) throws InterruptedException {
		// The message is kept in a one-slot array so the lambda can write it.
		String[] msg = new String[1];
		until("process ended", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			CharSequence m = d == null || !d.isShowing() ? null : shadowOf(d).getMessage();
			msg[0] = m == null ? null : m.toString();
			// Matching "point" or "rror" catches both a count report and an error or Error
			// message.
			return msg[0] != null && (msg[0].contains("point") || msg[0].contains("rror"));
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK on the report closes the screen.
		until("screen left", a::isFinishing);
		return msg[0];
	}

	/** Asks for the export of all the points of the list, which shows these rows; returns the list. */
	private WayPointPickerActivity exportAll(String shown) throws Exception {
		menu(main, R.id.mnWayPoints);
		WayPointPickerActivity picker = opened(WayPointPickerActivity.class).get();
		rows(picker, shown);
		menu(picker, R.id.mnMultiSelectAll);
		RoboMenu m = new RoboMenu(picker);
		picker.onCreateOptionsMenu(m);
		menu(picker, m.findItem(8).getItemId()); // "export"
		return picker;
	}

	private void export(int format, boolean allData) throws Exception {
		// The list shows the group G & H and the ungrouped Plain, and all three points are
		// exported as pts.
		WayPointPickerActivity picker = exportAll("G & H,Plain");
		ExportPointsActivity screen = opened(ExportPointsActivity.class).get();
		choose(screen, R.string.format_file, format);
		if (allData)
			tapPref(screen, R.string.export_all_data);
		tapPref(screen, R.string.doexport);
		Dialog files = ShadowDialog.getLatestDialog();
		((TextView) files.findViewById(R.id.fileName)).setText("pts");
		files.findViewById(R.id.okFile).performClick();
		assertEquals("3 points exported", report(screen));
		picker.finish();
	}

	private String importFile(int format, String name, boolean folders) throws Exception {
		menu(main, R.id.mnWayPoints);
		WayPointPickerActivity picker = opened(WayPointPickerActivity.class).get();
		menu(picker, R.id.mnImport);
		ImportPointsActivity screen = opened(ImportPointsActivity.class).get();
		choose(screen, R.string.format_file, format);
		if (folders)
			tapPref(screen, R.string.import_points_folder);
		tapPref(screen, R.string.doimport);
		Dialog files = ShadowDialog.getLatestDialog();
		ListView list = (ListView) files.findViewById(R.id.list);
		// The file row is found by its name among the files the dialog lists.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString()))
				list.performItemClick(row, i, i);
		}
		String msg = report(screen);
		picker.finish();
		return msg;
	}

	private static void clear() {
		// The "1=1" condition removes every row. setDBUpdated then lets the waypoint manager know
		// that the table changed.
		Global.dbManager.remove("waypoint", "1=1");
		Global.dbManager.remove("waypointgroup", "1=1");
		Global.waypointManager.setDBUpdated(10);
	}

	private static void made(String name, String group, double lat, double lon, float alt, String icon) {
		GPSWayPoint p = new GPSWayPoint();
		p.set(lat, lon);
		p.name = name;
		// Only names longer than five characters get a comment: "A&B <1>" has 7, while Twin (4)
		// and Plain (5) get none.
		p.comment = name.length() > 5 ? "c & d" : "";
		p.altitude = alt;
		p.setGroup(group);
		p.setBitmap(icon);
		p.commit();
	}

	@Test
	public void aKmlPathIsNoPointAndABlankNgpLineIsSkipped() throws Exception {
		main = startWithLicence();
		clear();
		File exports = new File(Global.dataPath + "/exports");
		Files.writeString(new File(exports, "paths.kml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
				+ "<Placemark><name>One</name><Point><coordinates>5.7,45.1</coordinates></Point></Placemark>\n"
				+ "<Placemark><name>Trail Line</name><LineString><coordinates>5.7,45.1 5.8,45.2</coordinates></LineString></Placemark>\n"
				+ "<Placemark><name>Two</name><Point><coordinates>5.8,45.2</coordinates></Point></Placemark>\n"
				+ "</Document></kml>\n");
		// The LineString placemark is not taken as a point, so two are imported. startsWith allows
		// text after the count.
		assertTrue(importFile(3, "paths.kml", false).startsWith("2 point(s) imported"));
		assertEquals(0, count("waypoint", "name='Trail Line'"));
		assertEquals(2, count("waypoint", null));

		clear();
		Files.writeString(new File(exports, "blank.ngp").toPath(),
				"GPSCoord|3|One|45.1|5.7|1|12|0||\n\nGPSCoord|3|Two|45.2|5.8|1|12|0||\n");
		assertEquals("2 point(s) imported", importFile(0, "blank.ngp", false).trim());
	}

	@Test
	public void pointsExportedInEachFormatAreImportedBackWithWhatTheFormatCarries() throws Exception {
		main = startWithLicence();
		// The index f is both the format entry and the position in this list of extensions.
		String[] ext = {"ngp", "asc", "gpx", "kml"};
		for (int f = 0; f < 4; f++) {
			clear();
			made("A&B <1>", "G & H", 45.1234567, 5.7654321, 1234.5f, "Flag");
			made("Twin", "G & H", 45.1234567, 5.7654321, 1234.5f, "Flag"); // same place, other name
			// Plain has no group or icon, and -9999 as its altitude.
			made("Plain", "", -33.8568, 151.2153, -9999, "");
			// The all-data row is tapped only for GPX, and the folder option only when importing
			// KML.
			export(f, f == 2);
			File file = new File(Global.dataPath + "/exports/pts." + ext[f]);
			assertTrue(file.getPath(), file.exists());
			clear();
			assertEquals("3 point(s) imported", importFile(f, "pts." + ext[f], f == 3).trim());

			GPSWayPoint p = point("A&B <1>");
			// An ASC import puts every point in a group named after the file.
			String group = f == 1 ? "pts.asc" : "G & H";
			assertEquals(ext[f], group, p.getGroupName());
			assertEquals(ext[f], group, point("Twin").getGroupName());
			assertEquals(ext[f], 45.1234567, p.getLatitude(), 1e-6);
			assertEquals(ext[f], 5.7654321, p.getLongitude(), 1e-6);
			// Altitude survives only GPX and KML; the other formats bring back -9999.
			assertEquals(ext[f], f >= 2 ? 1234.5f : -9999, p.altitude, 0.01);
			// NGP and GPX keep the icon, while ASC and KML bring back Point.
			assertEquals(ext[f], f == 0 || f == 2 ? "Flag" : "Point", p.bitmap.name);
			// GPX and KML keep the comment.
			assertEquals(ext[f], f >= 2 ? "c & d" : "", p.comment);
			GPSWayPoint plain = point("Plain");
			assertEquals(ext[f], f == 1 ? "pts.asc" : "", plain.getGroupName());
			assertEquals(ext[f], -33.8568, plain.getLatitude(), 1e-6);
			assertEquals(ext[f], 151.2153, plain.getLongitude(), 1e-6);
		}
		// the same file again: same places and names, so the points are updated, not added
		assertEquals("3 point(s) updated", importFile(3, "pts.kml", false).trim());
		assertEquals(3, count("waypoint", null));
	}

	/** A binary NGP record of type 1: its length (type byte and the rest), type, version, then body. */
	private static void record(ByteBuffer b, int version, byte[] body) {
		// The length counts the body plus 2 for the type and version bytes, so a 5-byte body is
		// written as 7.
		b.putShort((short) (body.length + 2)).put((byte) 1).put((byte) version).put(body);
	}

	@Test
	public void ngpAndKmlFilesKeepEachPointInItsGroup() throws Exception {
		main = startWithLicence();
		// an NGP export flags as ungrouped only the point without a group
		clear();
		made("A&B <1>", "G & H", 45.1234567, 5.7654321, 1234.5f, "Flag");
		made("Twin", "G & H", 45.1234567, 5.7654321, 1234.5f, "Flag");
		made("Plain", "", -33.8568, 151.2153, -9999, "");
		File exported = new File(Global.dataPath + "/exports/pts.ngp");
		exported.delete(); // an export over a file asks first
		export(0, false);
		for (String line : Files.readAllLines(exported.toPath())) {
			String[] f = line.split("\\|");
			// Field 5 must have bit 0x10 set on the Plain line and on no other line.
			assertEquals(line, f[2].equals("Plain"), (Integer.parseInt(f[5]) & 0x10) != 0);
		}
		exported.delete();

		// a binary NGP record of an unknown version is skipped whole: the next one is read in step
		clear();
		ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0xFF);
		// The version 7 record must be skipped by its length, so the version 0 record after it is
		// read from its first byte.
		record(b, 7, new byte[] {1, 2, 3, 4, 5});
		ByteBuffer p = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
		// The name is written as a length byte and its bytes, followed by latitude and longitude
		// as doubles.
		p.put((byte) 3).put("Two".getBytes()).putDouble(45.2).putDouble(5.8).putInt(1).putInt(0);
		p.put((byte) 1).put("G".getBytes()).put((byte) 0).put((byte) 4).put("Flag".getBytes()).putInt(0).putShort((short) 0).putInt(0);
		record(b, 0, Arrays.copyOf(p.array(), p.position()));
		Files.write(new File(Global.dataPath + "/exports/bin.ngp").toPath(), Arrays.copyOf(b.array(), b.position()));
		// The skipped record is counted as ignored in the report.
		assertEquals("1 point(s) imported, 1 point(s) ignored", importFile(0, "bin.ngp", false));
		GPSWayPoint two = point("Two");
		assertEquals(45.2, two.getLatitude(), 1e-6);
		assertEquals(5.8, two.getLongitude(), 1e-6);
		assertEquals("G", two.getGroupName());

		// with a group per folder, a folder without a name keeps the group of the folder around it
		clear();
		Files.writeString(new File(Global.dataPath + "/exports/folders.kml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Folder><name>A</name>\n"
				+ "<Folder><Placemark><name>In</name><Point><coordinates>5.7,45.1</coordinates></Point></Placemark></Folder>\n"
				+ "<Placemark><name>Out</name><Point><coordinates>5.8,45.2</coordinates></Point></Placemark>\n"
				+ "</Folder></Document></kml>\n");
		// The nested folder without a name puts In in group A, like Out.
		assertEquals("2 point(s) imported", importFile(3, "folders.kml", true).trim());
		assertEquals("A", point("In").getGroupName());
		assertEquals("A", point("Out").getGroupName());
	}

	@Test
	public void exportOnTrackTakesThePointsNearTheRecordedTrack() throws Exception {
		main = startWithLicence();
		clear();
		for (int i = 0; i < 5; i++) // 220 m north
			fix(45 + i * 0.0005, 6, 500, 20, System.currentTimeMillis());
		made("Near", "Hike", 45.001, 6.0005, 0, ""); // 40 m from the track
		made("Town", "Hike", 45.001, 6.06, 0, ""); // 4.7 km away
		exportAll("Hike");
		ExportPointsActivity screen = opened(ExportPointsActivity.class).get();
		tapPref(screen, R.string.export_on_track);
		tapPref(screen, R.string.doexport);
		Dialog files = ShadowDialog.getLatestDialog();
		((TextView) files.findViewById(R.id.fileName)).setText("near");
		files.findViewById(R.id.okFile).performClick();
		// Only Near lies close enough to the track, so one point is exported.
		assertEquals("1 points exported", report(screen));
	}

	@Test
	public void importedPointsKeepTheirAlertAfterAnotherAlertIsDeleted() throws Exception {
		main = startWithLicence();
		clear();
		short sound = Global.alertManager.alertSound.get(0).id;
		// Both alerts are proximity alerts with the same sound and value, so they differ only by
		// name.
		Alert near = new Alert().set("Near", Alert.PROXY, sound, 0.3f), far = new Alert().set("Far", Alert.PROXY, sound, 0.3f);
		near.commit();
		far.commit();
		File exports = new File(Global.dataPath + "/exports");
		for (String p : new String[] {"One", "Two"})
			Files.writeString(new File(exports, p + ".gpx").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\">"
					+ "<wpt lat=\"45.1\" lon=\"5.7\"><name>" + p + "</name><alert>Near</alert></wpt></gpx>\n");
		assertTrue(importFile(2, "One.gpx", false).startsWith("1 point(s) imported"));
		// The alert name in the file is matched to Near's id.
		assertEquals(near.id, point("One").alertId);

		// Far is deleted from the alert list
		menu(main, R.id.mnAlert);
		AlertPickerActivity alerts = opened(AlertPickerActivity.class).get();
		// Far is at row 2 in this order, and that row is selected below.
		rows(alerts, "Proximity,Alert 400 m,Far,Near");
		tapRow(alerts, 2, false);
		menu(alerts, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete ends with Far's row gone from the alert table, which the test waits for.
		until("alert deleted", () -> count("alert", "name='Far'") == 0);
		alerts.finish();

		assertTrue(importFile(2, "Two.gpx", false).startsWith("1 point(s) imported"));
		// After Far is deleted, the same alert name still resolves to Near's id.
		assertEquals(near.id, point("Two").alertId);
	}
}
