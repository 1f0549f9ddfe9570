/*
 * Runs the tile downloader with its HTTP traffic going to the StubServer that AppHost starts. Each
 * test picks an area size and zoom levels, starts the run, waits for the closing AlertDialog, and
 * checks the tile files and that no download thread is left. The waits watch different things:
 * result polls ShadowDialog while frames run, workers and downloading search the stack of every
 * live thread for class or method names, and the tests poll for tile files or folders on disk.
 * Each test starts the app and accepts the licence first, because the downloader is opened from
 * the main screen's menu.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import briveto.gpsplot.tile.TileType;

public class DownloaderTest extends AppHost {

	/**
	 * Takes the next started activity as the downloader, so nothing else may be waiting in the
	 * queue. The km text is set after setup, so the tile count updates for it.
	 */
	private DownloaderActivity openDownloader(NoniGPSPlotActivity activity, String km) {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnDownloader));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloaderActivity.class.getName(), i.getComponent().getClassName());
		DownloaderActivity d = Robolectric.buildActivity(DownloaderActivity.class, i).setup().get();
		((EditText) d.findViewById(R.id.value)).setText(km);
		return d;
	}

	/** Ticks exactly the zoom levels given, as a user does in the zoom rows. */
	private static void zooms(DownloaderActivity d, Integer... z) {
		LinearLayout rows = (LinearLayout) d.findViewById(R.id.zoom);
		// Numbers the boxes from 1 upward, row by row and left to right. Each box is set on or
		// off, so any box not listed is cleared.
		int n = 1;
		for (int r = 0; r < rows.getChildCount(); r++)
			for (int c = 0; c < ((LinearLayout) rows.getChildAt(r)).getChildCount(); c++, n++)
				((CheckBox) ((LinearLayout) rows.getChildAt(r)).getChildAt(c)).setChecked(Arrays.asList(z).contains(n));
	}

	/** Waits, with frames going on as on a device, for the dialog that tells the end of the run. */
	private static AlertDialog result() throws InterruptedException {
		long end = System.currentTimeMillis() + 120000;
		Dialog d;
		// A ProgressDialog is also an AlertDialog, so it is skipped. Frames keep the main looper
		// running so that the result can be posted and shown. The wait fails after 120 s.
		while (!((d = ShadowDialog.getLatestDialog()) instanceof AlertDialog) || d instanceof ProgressDialog) {
			assertTrue("download not ended", System.currentTimeMillis() < end);
			Thread.sleep(20);
			frames(1);
		}
		return (AlertDialog) d;
	}

	/** The file the tile z/x/y of the main map is kept in. */
	private static File tile(int z, int x, int y) {
		// The path is zoom, then y, then x, padded to 2, 7 and 7 digits: tile z 2, x 1, y 2 is
		// 02/0000002/0000001.png. Only the low byte of getSource chooses the folder.
		return new File(TileType.getPath(Global.tileManager.getSource() & 0xFF, false) + String.format("%02d/%07d/%07d.png", z, y, x));
	}

	/** The download threads still running 5 s after the end (one may finish the tile it was fetching). */
	private static int workers() throws InterruptedException {
		int n = 0;
		// Counts every 20 ms until the count is zero or 5 s have passed, and returns the last
		// count. A thread counts when any frame of its stack names a TileDownloader inner class.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			n = 0;
			for (StackTraceElement[] st : Thread.getAllStackTraces().values())
				n += Arrays.toString(st).contains("TileDownloader$") ? 1 : 0;
			if (n == 0)
				break;
		}
		return n;
	}

	@Test
	public void tilesOfTheAreaAreDownloaded() throws Exception {
		NoniGPSPlotActivity activity = startApp();
		acceptLicense();
		// the map shows the whole world at zoom 1, centred on 0,0: a square of 200 km around the
		// centre touches the four tiles of zoom 1 and the four middle tiles of zoom 2
		DownloaderActivity d = openDownloader(activity, "100");
		zooms(d, 1, 2);
		// 8 = the 4 tiles of zoom 1 plus the 4 middle tiles of zoom 2.
		assertEquals("8", ((TextView) d.findViewById(R.id.nbtile)).getText().toString());
		((CheckBox) d.findViewById(R.id.overwrite)).setChecked(true);
		d.findViewById(R.id.start).performClick();

		AlertDialog done = result();
		assertEquals("8 maps downloaded, with 0 errors", shadowOf(done).getMessage().toString());
		for (int[] t : new int[][] {{1, 0, 0}, {1, 1, 0}, {1, 0, 1}, {1, 1, 1}, {2, 1, 1}, {2, 2, 1}, {2, 1, 2}, {2, 2, 2}})
			assertTrue(Arrays.toString(t), tile(t[0], t[1], t[2]).length() > 0);
		// A corner tile of zoom 2 lies outside the area, so its file must not exist.
		assertFalse(tile(2, 0, 0).exists());
		assertEquals("workers left running", 0, workers());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(2);
		assertTrue(d.isFinishing());
	}

	@Test
	public void unitsLevelsAndCancel() throws Exception {
		NoniGPSPlotActivity activity = startApp();
		acceptLicense();
		Global.preference.edit().putString("display_unit", "1").commit();
		DownloaderActivity d = openDownloader(activity, "5000");
		LinearLayout row = (LinearLayout) ((LinearLayout) d.findViewById(R.id.zoom)).getChildAt(0);
		CheckBox z1 = (CheckBox) row.getChildAt(0);
		assertTrue(z1.getText().toString(), z1.getText().toString().endsWith("mi"));
		assertEquals("mi", ((TextView) d.findViewById(R.id.valueUnit)).getText().toString());
		// only the shown zoom and the 5 next can be ticked
		zooms(d, 6);
		// With 6 ticked, the box at row 1, column 1 can still be ticked and the one after it
		// cannot.
		assertTrue(((CheckBox) ((LinearLayout) ((LinearLayout) d.findViewById(R.id.zoom)).getChildAt(1)).getChildAt(1)).isEnabled());
		assertFalse(((CheckBox) ((LinearLayout) ((LinearLayout) d.findViewById(R.id.zoom)).getChildAt(1)).getChildAt(2)).isEnabled());
		((EditText) d.findViewById(R.id.value)).setText("x");
		// Text that is not a number shows "?" as the tile count.
		assertEquals("?", ((TextView) d.findViewById(R.id.nbtile)).getText().toString());
		((EditText) d.findViewById(R.id.value)).setText("5000");

		// The count for 5000 is read before starting, so the cancelled run can be checked to have
		// stopped somewhere between none and all of the tiles.
		int total = Integer.parseInt(((TextView) d.findViewById(R.id.nbtile)).getText().toString());
		d.findViewById(R.id.start).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		File z6 = new File(TileType.getPath(Global.tileManager.getSource() & 0xFF, false) + "06");
		long end = System.currentTimeMillis() + 60000;
		// Waits up to 60 s for the zoom 6 folder to appear, so the run is under way when it is
		// cancelled.
		while (!z6.exists() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		progress.cancel();
		AlertDialog cancelled = result();
		assertEquals("Process cancelled.", shadowOf(cancelled).getMessage().toString());
		int got = 0;
		// Each child of the zoom folder is a y folder, and their files are added up.
		for (File y : z6.listFiles())
			got += y.list().length;
		assertTrue(got + " of " + total, got > 0 && got < total);
		assertEquals(0, workers());
	}

	@Test
	public void aScreenTurnedDuringTheDownloadShowsTheEndAndCloses() throws Exception {
		NoniGPSPlotActivity activity = startApp();
		acceptLicense();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnDownloader));
		ActivityController<DownloaderActivity> c = Robolectric.buildActivity(DownloaderActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		((EditText) c.get().findViewById(R.id.value)).setText("5000");
		zooms(c.get(), 5);
		c.get().findViewById(R.id.start).performClick();
		File z5 = new File(TileType.getPath(Global.tileManager.getSource() & 0xFF, false) + "05");
		long end = System.currentTimeMillis() + 60000;
		while (!z5.exists() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// the screen turns: Android makes a new one in place of the old
		Bundle state = new Bundle();
		// The saved Bundle is passed to the new activity. The run goes on, and the new screen must
		// show the end and close once the end is confirmed.
		c.saveInstanceState(state).pause().stop().destroy();
		c = Robolectric.buildActivity(DownloaderActivity.class, c.get().getIntent()).setup(state);
		AlertDialog done = result();
		// Only the " errors" ending is checked, not the counts.
		assertTrue(shadowOf(done).getMessage().toString().endsWith(" errors"));
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(2);
		assertTrue(c.get().isFinishing());
	}

	/** True while a thread runs the download itself (its workers aside). */
	private static boolean downloading() {
		// Returns true as soon as any thread's stack contains MyProcess.run.
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			if (Arrays.toString(st).contains("MyProcess.run"))
				return true;
		return false;
	}

	@Test(timeout = 300000) // ends a frozen main thread
	public void backJustAfterTheDownloadEndsStillShowsTheEnd() throws Exception {
		NoniGPSPlotActivity activity = startApp();
		acceptLicense();
		DownloaderActivity d = openDownloader(activity, "100");
		zooms(d, 1);
		((CheckBox) d.findViewById(R.id.overwrite)).setChecked(true);
		d.findViewById(R.id.start).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		long end = System.currentTimeMillis() + 60000;
		// Loops until all four zoom 1 tiles are non-empty and no thread is in MyProcess.run, or
		// until 60 s pass. The product of the four lengths stays 0 while any tile is missing or
		// empty.
		while ((tile(1, 0, 0).length() * tile(1, 1, 0).length() * tile(1, 0, 1).length() * tile(1, 1, 1).length() == 0 || downloading())
				&& System.currentTimeMillis() < end)
			Thread.sleep(10);
		// The time of the cancel, so the test fails if the end takes a minute to show.
		long t = System.currentTimeMillis();
		progress.cancel(); // the end is posted, not yet shown
		assertEquals("4 maps downloaded, with 0 errors", shadowOf(result()).getMessage().toString());
		assertTrue("the app froze", System.currentTimeMillis() - t < 60000);
	}
}
