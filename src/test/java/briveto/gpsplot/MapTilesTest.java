/*
 * Exercises the map's tile handling against a stub tile server. It covers download and disk
 * caching, refresh, zoom buttons, source switching, the cache bound, release of pooled and decoded
 * bitmaps, stale and substitute tiles, and drag scale. Each test begins with startAt10, which sets
 * map and screen for the helpers. draw steps the looper, paints the map into screen and keeps the
 * last frame's texts, while load polls the tile cache as it draws. Loader threads and animations
 * run on the wall clock, so helpers sleep between frames and retry a bounded number of times.
 * Tests that stop the server restart it in a finally block.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import briveto.gpsplot.gps.TrackManager;
import briveto.gpsplot.gps.view.NoniMapView;
import briveto.gpsplot.gps.view.NoniView;
import briveto.gpsplot.tile.MyTileCombiner;
import briveto.gpsplot.tile.TileType;
import briveto.gpsplot.units.UVCoordinates;
import stubs.server.StubServer;

public class MapTilesTest extends AppHost {
	// Paris: tile 518/352 at zoom 10
	private static final double X = 2.35 / 360, Y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(48.85) / 2)) / (2 * Math.PI);

	/**
	 * Set by startAt10; every helper and test reads it.
	 */
	private NoniMapView map;
	private Bitmap screen;
	/**
	 * Filled by draw with the strings passed to the four-argument drawText during the last frame;
	 * other drawText overloads are not recorded.
	 */
	private final List<String> texts = new ArrayList<String>();

	/** Starts the app on the default source, the map at zoom 10 over Paris. */
	private void startAt10() throws Exception {
		NoniGPSPlotActivity activity = startApp();
		acceptLicense();
		map = activity.mapView;
		// Offscreen target sized like the view, which draw paints into every frame.
		screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		// X is longitude/360 and Y the Mercator ordinate over 2π: (0.5 + X) × 1024 ≈ 518.7 and
		// (0.5 − Y) × 1024 ≈ 352.5, which floor to tile 518/352 at zoom 10.
		activity.setManualPostion(X, Y);
		map.zoomTo(10);
		draw(60);
	}

	/** Steps n frames, drawing the map in each as the window would; the drawn texts are kept. */
	private void draw(int n) {
		for (int i = 0; i < n; i++) {
			frames(1);
			// Cleared before each frame, so after draw(n) texts holds only the last frame's
			// strings.
			texts.clear();
			map.draw(new Canvas(screen) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					texts.add(text);
					super.drawText(text, x, y, paint);
				}
			});
		}
	}

	/** Draws the map until the loader threads have done the tile at x/y/zoom (loaded or in error). */
	private MyTileCombiner load(int x, int y, int zoom) throws Exception {
		// Up to 150 rounds of one frame plus 50 ms, about 7.5 s, before failing; status 11 and
		// status 10 both end the wait.
		for (int i = 0; i < 150; i++) {
			draw(1);
			Thread.sleep(50);
			MyTileCombiner tile = Global.tileManager.getAvailableTileFromCache(x, y, zoom);
			if (tile != null && (tile.getStatus() == 11 || tile.getStatus() == 10))
				return tile;
		}
		fail("tile " + zoom + "/" + x + "/" + y + " not loaded");
		// Never reached, since fail throws, but the compiler needs a return.
		return null;
	}

	private static File tileFile(String source, int x, int y, int zoom) {
		// Zoom is padded to two digits and row and column to seven, with the row folder first:
		// tile 518/352 at zoom 10 is 10/0000352/0000518.png.
		return new File(String.format("%s/maps/main/%s/%02d/%07d/%07d.png", Global.dataPath, source, zoom, y, x));
	}

	private void tapAt(float x, float y) {
		long t = SystemClock.uptimeMillis();
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		draw(2);
	}

	/** Taps a push button, or a strip button after a tap on the map has brought the strip in. */
	private void tap(int id) throws Exception {
		Field push = NoniView.class.getDeclaredField("pushButtons");
		push.setAccessible(true);
		for (Object b : (List<?>) push.get(map))
			if (b.getClass().getField("id").getInt(b) == id) {
				// Taps 5 px inside the button's top-left corner.
				tapAt(b.getClass().getField("px").getInt(b) + 5, b.getClass().getField("py").getInt(b) + 5);
				return;
			}
		// With no push button of this id, a tap on the map at (width/2, height/3) brings the strip
		// in. Then 50 frames with 10 ms sleeps let it slide before buttonPos is read.
		tapAt(map.getWidth() / 2, map.getHeight() / 3);
		for (int i = 0; i < 50; i++) { // the strip slides in on the wall clock
			draw(1);
			Thread.sleep(10);
		}
		Field pos = NoniView.class.getDeclaredField("buttonPos");
		pos.setAccessible(true);
		Point p = ((Point[]) pos.get(map))[id];
		tapAt(p.x + 5, p.y + 5);
	}

	/** The zoom animation runs on the wall clock. */
	private void zoomTo(int zoom) throws Exception {
		// Compares the double zoom with the int exactly, so it waits for the animation to end.
		// After 300 rounds it returns without failing, and callers assert the zoom.
		for (int i = 0; i < 300 && map.getViewZoom() != zoom; i++) {
			draw(1);
			Thread.sleep(10);
		}
	}

	private static void restartServer() throws Exception {
		// A fresh server replaces the stopped one and setProxy is called on it, so later tests
		// still get tiles.
		server = new StubServer();
		server.start();
		server.setProxy();
	}

	private static int pooledInUse() {
		// Reads the number between "16b " and the next slash in the bitmap manager's status text;
		// the assertion fails if the text lacks it.
		Matcher m = Pattern.compile("16b (\\d+)/").matcher(Global.tileBitmapManager.status());
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	private static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}

	private static int rgbDistance(int a, int b) {
		int d = 0;
		// Largest difference over the low three bytes, with alpha ignored: 0xFF102030 against
		// 0xFF122A30 differ by 0, 10 and 2, giving 10.
		for (int s = 0; s < 24; s += 8)
			d = Math.max(d, Math.abs(((a >> s) & 0xFF) - ((b >> s) & 0xFF)));
		return d;
	}

	@Test
	public void mapShowsServedTilesKeptOnDiskAndReadBackAfterRefresh() throws Exception {
		startAt10();
		// Source 6 has no layer or live bits set.
		assertEquals(6, Global.tileManager.getSource());
		MyTileCombiner tile = load(518, 352, 10);
		assertEquals(11, tile.getStatus());
		byte[] served;
		// Fetching the tile URL again gives the served bytes, which the file saved on disk must
		// match exactly.
		try (InputStream in = new URL("http://a.tile.openstreetmap.org/10/518/352.png").openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(tileFile("OpenStreetMap Road", 518, 352, 10).toPath()));
		// Pixel (128, 30) of the served PNG; the tile's own bitmap may differ slightly, hence the
		// tolerance of 8 per channel.
		int pixel = BitmapFactory.decodeByteArray(served, 0, served.length).getPixel(128, 30);
		assertTrue(rgbDistance(pixel, tile.bitmap.getPixel(128, 30)) <= 8);

		// With the server down, the refresh empties the cache, and the reload must yield a new
		// tile object that still reaches status 11, so it comes from the saved file.
		server.stop();
		try {
			main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnRefreshView));
			assertEquals(0, Global.tileManager.nb_tile);
			MyTileCombiner again = load(518, 352, 10);
			assertNotSame(tile, again);
			assertEquals(11, again.getStatus());
			assertTrue(rgbDistance(pixel, again.bitmap.getPixel(128, 30)) <= 8);
		} finally {
			restartServer();
		}
	}

	@Test
	public void zoomButtonsLoadTheNextZoom() throws Exception {
		startAt10();
		load(518, 352, 10);
		tap(2);
		zoomTo(11);
		assertEquals(11.0, map.getViewZoom(), 0);
		assertEquals(11, load(1037, 704, 11).getStatus());
		assertTrue(tileFile("OpenStreetMap Road", 1037, 704, 11).exists());
		tap(4);
		zoomTo(10);
		assertEquals(10.0, map.getViewZoom(), 0);
		assertEquals(11, load(518, 352, 10).getStatus());
		tap(3); // the highest zoom on disk here
		zoomTo(11);
		assertEquals(11.0, map.getViewZoom(), 0);
	}

	@Test
	public void sourceChangeResetsAndTheCacheStaysBounded() throws Exception {
		startAt10();
		MyTileCombiner tile = load(518, 352, 10);
		Global.updateFromPreference();
		// Reapplying unchanged preferences must keep the very same tile object.
		assertSame("same source, cache kept", tile, Global.tileManager.getTile(518, 352, 10));

		Global.preference.edit().putString("map_main", "13").putString("map_layer", "15").putString("map_live", "17").commit();
		Global.updateFromPreference();
		// Main, layer and live sources take one byte each: 13 | 15 << 8 | 17 << 16 = 1,117,965.
		// The change empties the cache, and new tiles carry the packed value.
		assertEquals(13 | 15 << 8 | 17 << 16, Global.tileManager.getSource());
		assertEquals(0, Global.tileManager.nb_tile);
		assertEquals(13 | 15 << 8 | 17 << 16, Global.tileManager.getTile(518, 352, 10).source);
		Global.tileManager.setSourceFromPrefNoLive();
		// Dropping the live byte leaves 13 | 15 << 8 = 3853.
		assertEquals(13 | 15 << 8, Global.tileManager.getSource());

		int max = Global.tileManager.max_nb_tile;
		assertTrue(max > 0);
		Global.tileManager.paused = true; // no loader looks at the tiles while they are counted
		// Creates max + 5 tiles at zoom 12 along row 0. The count stays at max; the first, x = 0,
		// is evicted and the last, x = max + 4, remains.
		for (int i = 0; i < max + 5; i++)
			Global.tileManager.getTile(i, 0, 12);
		assertEquals(max, Global.tileManager.nb_tile);
		assertNull("eldest dropped", Global.tileManager.getAvailableTileFromCache(0, 0, 12));
		assertNotNull(Global.tileManager.getAvailableTileFromCache(max + 4, 0, 12));
		Global.tileManager.reset(); // stops their loads, which would go on into the next test
		Global.tileManager.paused = false;
	}

	/** Waits, without drawing the map, for the loader threads to load the tile. */
	private static void waitLoaded(int x, int y, int zoom) throws Exception {
		// Polls every 50 ms for about 5 s and returns without failing; the tile must already be
		// cached, since a null lookup throws here.
		for (int i = 0; i < 100 && Global.tileManager.getAvailableTileFromCache(x, y, zoom).getStatus() != 11; i++)
			Thread.sleep(50);
	}

	@Test
	public void droppedTilesGiveBackTheirPooledBitmaps() throws Exception {
		startAt10();
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnRefreshView));
		// zoom 9 set up before its zoom 10 children: nothing to draw from, its preview bitmap goes back
		for (int x = 1036; x < 1040; x++)
			for (int y = 704; y < 708; y++)
				Global.tileManager.getTile(x, y, 11);
		// Waits for the last of the 16 zoom-11 tiles 1036–1039 × 704–707. These are the children
		// of zoom-10 tiles 518–519 × 352–353, whose parent is zoom-9 tile 259/176.
		waitLoaded(1039, 707, 11);
		// Loaders are held while the zoom-10 and zoom-9 tiles are created, then 1.5 s lets them
		// run.
		Global.tileManager.paused = true;
		for (int x = 518; x < 520; x++)
			for (int y = 352; y < 354; y++)
				Global.tileManager.getTile(x, y, 10);
		Global.tileManager.getTile(259, 176, 9);
		Global.tileManager.paused = false;
		Thread.sleep(1500);
		// a tile dropped while its preview is drawn from zoom 12 stops and keeps nothing
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnRefreshView));
		// Zoom-12 tiles 2072–2073 × 1408–1409 are the four children of zoom-11 tile 1036/704, the
		// tile dropped below.
		MyTileCombiner last = null;
		for (int x = 2072; x < 2074; x++)
			for (int y = 1408; y < 1410; y++)
				last = Global.tileManager.getTile(x, y, 12);
		waitLoaded(2073, 1409, 12);
		MyTileCombiner dropped;
		// While this thread holds the last zoom-12 tile's bitmapLock, any other thread
		// synchronizing on it blocks. Tile 1036/704 is requested and the cache refreshed inside
		// that window, and the sleeps give loaders time to reach the lock.
		synchronized (last.bitmapLock) {
			dropped = Global.tileManager.getTile(1036, 704, 11);
			Thread.sleep(300);
			main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnRefreshView));
			Thread.sleep(300);
		}
		Thread.sleep(1000);
		// A second after the lock is released, the dropped tile must report -1, hold no bitmap,
		// and leave no pooled bitmap in use.
		assertEquals(-1, dropped.getStatus());
		assertNull(dropped.bitmap);
		assertEquals(0, pooledInUse());
	}

	@Test
	public void failedRefreshKeepsTheStaleTileAndOtherFoldersAreSources() throws Exception {
		startAt10();
		load(518, 352, 10);
		// only zoom 10 on disk, 4 days old: nothing to scale a substitute from
		File root = new File(Global.dataPath + "/maps/main/OpenStreetMap Road");
		for (File zoom : root.listFiles())
			if (!zoom.getName().equals("10"))
				delete(zoom);
		// Every zoom-10 file is set 4 × 86,400,000 = 345,600,000 ms in the past.
		for (File row : new File(root, "10").listFiles())
			for (File f : row.listFiles())
				f.setLastModified(System.currentTimeMillis() - 4 * 86400000L);
		server.stop();
		try {
			// The refresh with no server must still give status 11 and a bitmap, read from the
			// aged file.
			main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnRefreshView));
			MyTileCombiner tile = load(518, 352, 10);
			assertEquals(11, tile.getStatus());
			assertNotNull(tile.bitmap);

			// a sub-folder of the other maps folder is a main source
			File other = new File(Global.otherPath + "/Mine/10/0000352");
			other.mkdirs();
			Files.copy(tileFile("OpenStreetMap Road", 518, 352, 10).toPath(), new File(other, "0000518.png").toPath());
			// The test expects the new folder, Mine, to come back from this scan as the last
			// source.
			TileType.scanOther();
			int index = TileType.sources.size() - 1;
			assertEquals("Mine", TileType.getName(index));
			Global.preference.edit().putString("map_main", "" + index).commit();
			Global.updateFromPreference();
			// The expected value is the bare index, with no layer or live bits.
			assertEquals(index, Global.tileManager.getSource());
			assertEquals(11, load(518, 352, 10).getStatus());
			// 519/352 has no file in Mine and the server is down, so that tile ends at status 10.
			assertEquals("no data: a grid", 10, load(519, 352, 10).getStatus());
		} finally {
			restartServer();
		}
	}

	@Test
	public void onTrackInfoAndDistanceMeasure() throws Exception {
		startAt10();
		// A fix at 48.85, 2.35, the place X and Y point at, puts a track point under the map
		// centre.
		fix(48.85, 2.35, 50, 3, System.currentTimeMillis());
		main.get().setManualPostion(X, Y);
		draw(30);
		Global.persistant.setMapViewInfoBar(4); // info bar: lat/lon of the map centre or the point on the track
		tap(14);
		draw(30);
		UVCoordinates point = new UVCoordinates().set(48.85, 2.35, " - ");
		// The last frame's texts must hold both formatted coordinates of that point; the list
		// itself is the failure message.
		assertTrue(texts.toString(), texts.contains(point.getValueY()) && texts.contains(point.getValueX()));
		tap(15);

		tap(12);
		TrackManager measure = Global.trackManager[Global.LENGTH_TRACK_MANAGER];
		for (int i = 0; i < 30; i++)
			tap(19);
		// Thirty presses of button 19 must leave exactly maxNbPoint points, so the measure stops
		// at its limit.
		assertEquals(measure.maxNbPoint, measure.nbTrack);
	}

	private static int decodedInUse() {
		// Reads the number after "/ i " in the status text.
		Matcher m = Pattern.compile("/ i (\\d+)").matcher(Global.tileBitmapManager.status());
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void aTileScaledFromASubstituteAboveKeepsNoDecodedBitmap() throws Exception {
		startAt10();
		load(518, 352, 10);
		// The low byte of the packed source is the main source.
		int src = Global.tileManager.getSource() & 0xFF;
		// zoom 9 has only a substitute, zoom 10 lacks the tile, and tiles are not downloaded
		File scaled9 = new File(TileType.getPath(src, true) + "09/0000176/0000259.png");
		scaled9.getParentFile().mkdirs();
		Files.copy(tileFile("OpenStreetMap Road", 518, 352, 10).toPath(), scaled9.toPath());
		tileFile("OpenStreetMap Road", 259, 176, 9).delete();
		tileFile("OpenStreetMap Road", 518, 352, 10).delete();
		new File(TileType.getPath(src, true) + "10/0000352/0000518.png").delete();
		// With downloads off and no zoom-10 file left, the tile can only be built from the zoom-9
		// file above.
		Global.preference.edit().putBoolean("download_tiles", false).commit();
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnRefreshView));
		assertEquals(11, load(518, 352, 10).getStatus());
		// Other tiles in view may still be loading, so up to 60 frames with 50 ms sleeps wait for
		// the count to reach 0; the status text is the failure message.
		for (int i = 0; i < 60 && decodedInUse() != 0; i++) { // the other tiles end their loads
			draw(1);
			Thread.sleep(50);
		}
		assertEquals(Global.tileBitmapManager.status(), 0, decodedInUse());
	}

	/** How far the map centre moves, in world units, under a finger dragged 200 px to the right. */
	private double drag() {
		double x = map.getCtrX();
		long t = SystemClock.uptimeMillis();
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 150, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves of 20 px each take the finger from x = 60 to 260, with a frame drawn after
			// each.
			map.onTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 60 + i * 20, 150, 0));
			draw(1);
		}
		// Measured before ACTION_UP, so nothing started by the release counts; the value is
		// positive when the centre moves left, against the finger.
		double moved = x - map.getCtrX();
		map.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 260, 150, 0));
		draw(2);
		return moved;
	}

	@Test
	public void aDragFollowsTheFingerAtAnyZoom() throws Exception {
		startAt10();
		zoomTo(10);
		double at10 = drag();
		assertTrue(at10 > 0);
		// zoomTo takes an int and cannot wait for 10.5, so the same wait is written inline.
		map.zoomTo(10.5);
		for (int i = 0; i < 300 && map.getViewZoom() != 10.5; i++) {
			draw(1);
			Thread.sleep(10);
		}
		// half a level closer, the same drag moves the map 2^0.5 times less far
		assertEquals(at10 / Math.sqrt(2), drag(), at10 / 100);
	}
}
