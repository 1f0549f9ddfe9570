/*
 * Drives the graph and statistics screens with recorded or imported tracks and checks what they
 * draw and compute. Each test calls start() first. It then feeds fixes through track(), or passes
 * points straight to the shared Global.statisticManager. It opens a screen by its menu id and
 * reads the result in one of three ways: pixels of the drawn view, the text of a statistic row, or
 * the view's zoom buttons reached through reflection. The statistics test changes the default time
 * zone and restores it in a finally block, so later tests see the usual zone.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import briveto.gpsplot.gps.StatisticElement;
import briveto.gpsplot.gps.StatisticManager;
import briveto.gpsplot.gps.view.GraphicView;
import briveto.gpsplot.gps.view.NoniView;
import briveto.gpsplot.units.Units;

public class GraphicStatisticTest extends DashHost {

	/** Five fixes 22.24 m apart going north: speeds 36-72 km/h, altitudes 400-430 m unless flat. */
	private void track(boolean flat) throws Exception {
		// With these altitudes the statistics test expects a maximum of 430, a minimum of 400 and
		// a current value of 405, the last fix; the flat track sends 400 for all five.
		double[] alt = {400, 410, 430, 420, 405};
		// The doc comment's range reads these as metres per second: 10 × 3.6 = 36 and 20 × 3.6 =
		// 72 km/h, the maximum the statistics test expects.
		float[] speed = {10, 20, 15, 12, 8};
		// Each step adds 0.0002° of latitude, about 22.24 m, so the four steps make the 89 m total
		// checked later.
		for (int i = 0; i < 5; i++)
			gps(46.5 + i * 0.0002, 6.6, flat ? 400 : alt[i], speed[i]);
	}

	/** Pure-colour pixels in rows [from, to) of the picture. */
	private static int count(Bitmap b, int color, int from, int to) {
		// Crops the rows into a new bitmap and counts with the two-argument count; to must exceed
		// from and stay within the height, or Bitmap.createBitmap throws.
		return count(Bitmap.createBitmap(b, 0, from, b.getWidth(), to - from), color);
	}

	@Test
	public void graphicDrawsSpeedAndAltitudeOfTheRecordedTrack() throws Exception {
		start();
		track(false);
		GraphicActivity g = open(R.id.mnGraphic, GraphicActivity.class);
		View view = g.findViewById(R.id.graphic);
		Bitmap graph = part(show(g, 5), view);
		int h = graph.getHeight();
		// the curves cross the middle of the graph: speed white, altitude red
		assertTrue(count(graph, Color.WHITE, h / 3, h * 2 / 3) > 50);
		assertTrue(count(graph, Color.RED, h / 3, h * 2 / 3) > 50);
		// a tap on the info strip shows the curve names (graph_choice)
		int blue = count(graph, Color.BLUE);
		tap(view, view.getWidth() / 2, view.getHeight() - 5);
		assertTrue(count(part(show(g, 20), view), Color.BLUE) > blue + 20);
	}

	@Test
	public void aConstantSeriesIsStillDrawn() throws Exception {
		start();
		track(true);
		GraphicActivity g = open(R.id.mnGraphic, GraphicActivity.class);
		Bitmap graph = part(show(g, 5), g.findViewById(R.id.graphic));
		// the altitude line lies along the bottom of the graph, under the fading slider
		int red = 0;
		// Rows within Global.InfoHeight of the top and bottom are skipped. Any pixel whose red
		// channel beats its green by over 40 counts, so a blended line still counts where an exact
		// Color.RED match would not.
		for (int y = Global.InfoHeight; y < graph.getHeight() - Global.InfoHeight; y++)
			for (int x = 0; x < graph.getWidth(); x++)
				if (Color.red(graph.getPixel(x, y)) > Color.green(graph.getPixel(x, y)) + 40)
					red++;
		assertTrue(red > 100);
	}

	@Test
	public void statisticsOfTheTrackAreShownAndAPointLeadsToTheMap() throws Exception {
		start();
		track(false);
		StatisticPickerActivity s = open(R.id.mnStatistic, StatisticPickerActivity.class);
		show(s, 2);
		// 4 × 22.24 m ≈ 88.96 m, shown rounded as 89 m.
		assertEquals("89 m", row(StatisticManager.DISTANCE));
		assertEquals("72 km/h", row(StatisticManager.SPEED_MAX));
		assertEquals("430 m", row(StatisticManager.ALTITUDE_MAX));
		assertEquals("400 m", row(StatisticManager.ALTITUDE_MIN));
		assertEquals("405 m", row(StatisticManager.ALTITUDE_CURRENT));
		assertEquals(app.getString(R.string.speed) + " " + app.getString(R.string.max), Global.statisticManager.getUnitValue(StatisticManager.SPEED_MAX).title);

		ListView list = s.findViewById(R.id.list);
		// The list is scrolled to the maximum-speed row and drawn again before the click on that
		// position; the click must finish the picker activity.
		list.setSelection(StatisticManager.SPEED_MAX);
		show(s, 2);
		list.performItemClick(list, StatisticManager.SPEED_MAX, 0);
		assertTrue(s.isFinishing());
	}

	/**
	 * The assertions below read dist and runDist as kilometres, and time, moving and running as
	 * milliseconds.
	 */
	private static briveto.gpsplot.gps.GPSTrackPoint point(long time, float dist, int moving, int running, float runDist, float speed, float alt) {
		briveto.gpsplot.gps.GPSTrackPoint p = new briveto.gpsplot.gps.GPSTrackPoint();
		p.time = time;
		p.cumulatedDist = dist;
		p.cumulatedTime = moving;
		p.runningTime = running;
		p.runningDist = runDist;
		p.speed = speed;
		p.altitude = alt;
		return p;
	}

	private static String value(int idx) {
		return Global.statisticManager.getUnitValue(idx).toString();
	}

	@Test
	public void statisticSumsAndAveragesRunFromTheFirstToTheLastPoint() throws Exception {
		start();
		StatisticManager m = Global.statisticManager;
		// 10 km in 1 h, 30 min of it moving; 5 km running in 15 min; speeds in km/h
		m.startUpdate();
		// Each figure is the change from the first to the last point. Distance 11 − 1 = 10 km over
		// 3,600,000 ms = 1 h gives 10 km/h. Moving time 1,800,000 ms = 30 min gives 20 km/h.
		// Running 5.5 − 0.5 = 5 km in 900,000 ms = 15 min gives 20 km/h.
		m.doUpdate(point(1000, 1, 0, 0, 0.5f, 10, 500));
		m.doUpdate(point(1000 + 1800000, 6, 900000, 0, 0.5f, 40, 350));
		m.doUpdate(point(1000 + 3600000, 11, 1800000, 900000, 5.5f, 20, 600));
		m.endUpdate();
		assertEquals("10.0 km", value(StatisticManager.DISTANCE));
		assertEquals("1:00:00s", value(StatisticManager.DELAY_TT));
		assertEquals("30:00s", value(StatisticManager.DELAY_CUM));
		assertEquals("10.0 km/h", value(StatisticManager.SPEED_AVERAGE_TT));
		assertEquals("20.0 km/h", value(StatisticManager.SPEED_AVERAGE_CUM));
		assertEquals("20.0 km/h", value(StatisticManager.SPEED_AVERAGE_RUNNING));
		assertEquals("40 km/h", value(StatisticManager.SPEED_MAX));
		assertEquals("600 m", value(StatisticManager.ALTITUDE_MAX));
		assertEquals("350 m", value(StatisticManager.ALTITUDE_MIN));
		// one point: no time, so no averages
		m.startUpdate();
		// With a single point every difference is zero, so distance reads 0 m and the averages
		// show only their unit, while maximum speed and minimum altitude come from this point.
		m.doUpdate(point(1000, 1, 0, 0, 0.5f, 10, 500));
		m.endUpdate();
		assertEquals("0 m", value(StatisticManager.DISTANCE));
		assertEquals("km/h", value(StatisticManager.SPEED_AVERAGE_TT)); // no value
		assertEquals("10 km/h", value(StatisticManager.SPEED_MAX));
		assertEquals("500 m", value(StatisticManager.ALTITUDE_MIN));
		// a start earlier on the same local day, across midnight UTC, shows no day (local clock now 18:00 or 06:00)
		long now = System.currentTimeMillis(), tod = now % 86400000L;
		TimeZone zone = TimeZone.getDefault();
		// The offset makes the local clock read 18:00 when UTC is before noon, otherwise 06:00.
		// For example, at 03:00 UTC the offset is 15 h, and a point one second before UTC midnight
		// falls at 14:59:59 local on today's date.
		TimeZone.setDefault(new SimpleTimeZone((int) ((tod < 43200000L ? 64800000L : 21600000L) - tod), "local"));
		try {
			m.startUpdate();
			// Before noon UTC the first point lies one second before today's UTC midnight,
			// otherwise one second after tomorrow's; in both cases its local date equals that of
			// now.
			m.doUpdate(point(tod < 43200000L ? now - tod - 1000 : now - tod + 86400000L + 1000, 1, 0, 0, 0.5f, 10, 500));
			m.doUpdate(point(now, 2, 0, 0, 0.5f, 10, 500));
			m.endUpdate();
			// The START value is also the failure message, so a wrong format shows in the report.
			assertFalse(value(StatisticManager.START), value(StatisticManager.START).contains(Units.DAY));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private static String row(int idx) {
		StatisticElement e = Global.statisticManager.statistics.get(idx);
		// Joins the row's value and unit TextViews with a space, giving the on-screen form such as
		// "89 m".
		return ((TextView) e.view.findViewById(R.id.value)).getText() + " " + ((TextView) e.view.findViewById(R.id.valueUnit)).getText();
	}

	@Test
	public void aTapOnTheInfoStripAfterAZoomButtonZoomsNoMore() throws Exception {
		start();
		// a track of 5 minutes imported as the recording track: room to zoom in
		Files.writeString(new File(TrackHost.exports(), "hill.gpx").toPath(), String.format(TrackImportTest.GPX, ""));
		ImportTracksActivity im = open(R.id.mnTrackImport, ImportTracksActivity.class);
		TrackHost.choose(im, 1, 0);
		TrackHost.choose(im, 2, 0);
		TrackHost.tapPref(im, 0);
		TrackHost.pickFile("hill.gpx");
		TrackHost.resultAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until track manager 0 reports nbTrack of 3 before the graph is opened.
		TrackHost.waitFor("track loaded", () -> Global.trackManager[0].nbTrack == 3);

		GraphicActivity g = open(R.id.mnGraphic, GraphicActivity.class);
		GraphicView view = g.findViewById(R.id.graphic);
		show(g, 5);
		tap(view, view.getWidth() / 2, view.getHeight() / 3); // a touch brings the zoom buttons
		show(g, 30);
		// buttonPos is private in NoniView, so reflection reads where entry 2 is drawn; the tap
		// lands at the centre of Global.buttons[2].
		Field pos = NoniView.class.getDeclaredField("buttonPos");
		pos.setAccessible(true);
		Point plus = ((Point[]) pos.get(view))[2];
		tap(view, plus.x + Global.buttons[2].getWidth() / 2, plus.y + Global.buttons[2].getHeight() / 2);
		show(g, 40);
		// One press leaves view value 5 at 2 within 0.01, and the same check after the strip tap
		// shows that tap changes nothing.
		assertEquals(2, view.getViewValue(5), 0.01);
		tap(view, view.getWidth() / 2, view.getHeight() - 5);
		show(g, 40);
		assertEquals(2, view.getViewValue(5), 0.01);
	}
}
