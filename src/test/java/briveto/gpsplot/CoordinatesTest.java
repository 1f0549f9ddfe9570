/*
 * Checks the coordinate display formats 0 to 4, chosen by the display_coordinates preference. It
 * shows fixed points the way the map's info bar does, reads them back through latitude and
 * longitude editors, and compares the converters with fixed reference numbers. The tests that use
 * editors first call startApp and acceptLicense, so Global.preference exists before format writes
 * to it. The editors are a bare activity holding two EditTexts with the coordinate tab's ids,
 * which UVELatitude and UVELongitude find through setEditor.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import briveto.gpsplot.gps.MyLocation;
import briveto.gpsplot.tools.CoordConverterTools;
import briveto.gpsplot.units.UVCoordinates;
import briveto.gpsplot.units.UVELatLon;
import briveto.gpsplot.units.UVELatitude;
import briveto.gpsplot.units.UVELongitude;

/**
 * The display_coordinates formats 0..4: a position shown as the map's info bar shows it, typed
 * back into latitude/longitude editors as the waypoint editor's coordinate tab reads them.
 */
public class CoordinatesTest extends AppHost {
	/**
	 * Plain activity built after the app has started; lat, lon and the round-trip test look up its
	 * two fields by id.
	 */
	private Activity editor;

	/** The two editor fields of the coordinate tab (R.id.latitude, R.id.longitude). */
	private void startEditor() throws Exception {
		startApp();
		acceptLicense();
		editor = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout l = new LinearLayout(editor);
		for (int id : new int[] { R.id.latitude, R.id.longitude }) {
			EditText e = new EditText(editor);
			e.setId(id);
			l.addView(e);
		}
		editor.setContentView(l);
	}

	/**
	 * Uses commit rather than apply, so the format is already stored when the next value is built
	 * or read.
	 */
	private static void format(int pref) {
		Global.preference.edit().putString("display_coordinates", "" + pref).commit();
	}

	/**
	 * Sets the field's text first, then binds a new UVELatitude to R.id.latitude, so getValue or
	 * error read back what was typed.
	 */
	private UVELatitude lat(String text) {
		((EditText) editor.findViewById(R.id.latitude)).setText(text);
		UVELatitude e = new UVELatitude();
		e.setEditor(editor, R.id.latitude, -1);
		return e;
	}

	private UVELongitude lon(String text) {
		((EditText) editor.findViewById(R.id.longitude)).setText(text);
		UVELongitude e = new UVELongitude();
		e.setEditor(editor, R.id.longitude, -1);
		return e;
	}

	/**
	 * Returns the message of the exception that doGetValue throws for bad text. If the text
	 * parses, fail throws an AssertionError, which is an Error and not caught here, so the test
	 * fails and shows the parsed value. The final return is never reached.
	 */
	private static String error(UVELatLon e, int valueId) {
		try {
			fail("parsed " + e.doGetValue(valueId));
		} catch (Exception ex) {
			return ex.getMessage();
		}
		return null;
	}

	@Test
	public void positionShownInEachFormatIsTypedBackToTheSamePlace() throws Exception {
		startEditor();
		// The first two points are checked in formats 0 to 3. The third point, at index 2, is
		// checked only in format 4, whose row holds nulls for the first two.
		double[][] points = { { 48.858370, 2.294481 }, { -22.9519, -43.2105 }, { 46.951083, 7.438632 } };
		String[][] shown = {
				{ "48.858370N - 2.294481E", "22.951900S - 43.210500W" },
				{ "48°51.502'N - 2°17.669'E", "22°57.114'S - 43°12.630'W" },
				{ "48°51'30.13N - 2°17'40.13E", "22°57'06.84S - 43°12'37.80W" },
				{ "5411952 - 31 U 448251", "-2539313 - 23 K 683477" },
				{ null, null, "200000 - 600000" } };
		for (int f = 0; f < 5; f++) {
			format(f);
			// Format 4 starts at p = 2, so only the third point is checked there; for formats 0 to
			// 3 the loop stops after two points.
			for (int p = f < 4 ? 0 : 2; p < shown[f].length; p++) {
				double la = points[p][0], lo = points[p][1];
				UVCoordinates map = new UVCoordinates().set(la, lo, " - ");
				assertEquals(shown[f][p], map.toString());
				UVELatitude uveLat = new UVELatitude().set(la, lo);
				UVELongitude uveLon = new UVELongitude().set(la, lo);
				uveLat.setEditor(editor, R.id.latitude, -1);
				uveLon.setEditor(editor, R.id.longitude, -1);
				// Latitude pairs with getValueY and longitude with getValueX, joined with the same
				// separator as the info bar.
				assertEquals(map.getValueY() + " - " + map.getValueX(), uveLat + " - " + uveLon);
				// Converts the editors' values back to a position. The 2e-5 degree tolerance
				// covers each format's rounding: format 1 keeps 0.001 minute, about 1.7e-5 degree.
				MyLocation loc = new UVELatLon().getConvertion(uveLat.getValue(), uveLon.getValue());
				assertEquals(shown[f][p], la, loc.getLatitude(), 2e-5);
				assertEquals(shown[f][p], lo, loc.getLongitude(), 2e-5);
			}
		}
	}

	@Test
	public void conversionsMatchReferenceValues() {
		double[] r = new double[10];
		// lat, lon -> easting, signed northing, zone, band letter (PROJ, WGS84)
		double[][] utm = { { 48.858370, 2.294481, 448250.58, 5411951.59, 31, 'U' },
				{ -33.8568, 151.2153, 334900.57, -3747711.25, 56, 'H' },
				{ 47, 6, 271930.44, 5209532.85, 32, 'T' },
				{ 47, 5.9999, 728061.96, 5209532.56, 31, 'T' } };
		// Each row goes forward and then back. Lat/lon to UTM must match within 0.5 m, and
		// easting, northing and zone back to lat/lon within 1e-7 degree. The last two rows lie on
		// either side of 6°E at 47°N, giving zones 32 and 31 with eastings 271930 and 728062,
		// about 228070 m either side of 500000.
		for (double[] u : utm) {
			CoordConverterTools.latLonToUTM(u[0], u[1], r);
			assertArrayEquals(new double[] { u[2], u[3], u[4], u[5] }, new double[] { r[0], r[1], r[2], r[3] }, 0.5);
			CoordConverterTools.UTMToLatLon(u[2], u[3], (int) u[4], r);
			assertArrayEquals(new double[] { u[0], u[1] }, new double[] { r[0], r[1] }, 1e-7);
		}
		CoordConverterTools.LatLonToSW(46.951083, 7.438632, r);
		assertArrayEquals(new double[] { 599999.97, 200000.03 }, new double[] { r[0], r[1] }, 0.5);
		CoordConverterTools.SWToLatLon(683304.1, 247926.1, r);
		assertArrayEquals(new double[] { 47.3769042, 8.5417028 }, new double[] { r[0], r[1] }, 1e-5);
		// The encoded value must decode to exactly the same easting and zone, and the negative
		// zone must come back as given.
		for (int zone : new int[] { 31, -56 }) {
			double[] d = new double[2];
			CoordConverterTools.UTMXDecode(CoordConverterTools.UTMXEncode(448251, zone), d);
			assertArrayEquals(new double[] { 448251, zone }, d, 0);
		}
	}

	@Test
	public void typedValuesAndTheirErrors() throws Exception {
		// In format 0 a hemisphere letter or a sign sets the side, and values out of range or with
		// trailing letters give the messages shown.
		startEditor();
		format(0);
		assertEquals(45.0, lat("45N").getValue(), 0);
		assertEquals("Invalid latitude (-95.0)", error(lat("-95"), 0));
		assertEquals("Invalid longitude (-200.0)", error(lon("-200"), 1));
		assertEquals("Invalid latitude (X)", error(lat("45.5X"), 0));
		format(1);
		assertEquals(-45.5, lat("45°30S").getValue(), 0);
		format(2);
		// 45°30'15 west is -(45 + 30/60 + 15/3600) = -45.5041666…, so the tolerance is 1e-12.
		assertEquals(-(45.5 + 15 / 3600.), lon("45°30'15w").getValue(), 1e-12);
		assertEquals("Invalid longitude (Z)", error(lon("12Z"), 1));
		format(3);
		// Format 3 needs the zone in front of the easting: a bare easting is refused, while
		// 31u448251 reads back as the number 31448251.
		assertEquals("Invalid X", error(lon("448251"), 1));
		assertEquals("Invalid Y", error(lat("north"), 0));
		assertEquals(31448251, lon("31u448251").getValue(), 0);
		format(4);
		// Format 4 refuses an easting written with a space in it.
		assertEquals("Invalid X", error(lon("600 000"), 1));
	}

}
