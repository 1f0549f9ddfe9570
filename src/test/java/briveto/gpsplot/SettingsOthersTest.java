/*
 * Opens the other-settings screen from the map's menu and checks that choices made there reach the
 * running app. These choices are units and coordinate format, main, layer and live maps with their
 * filters, and the data and other-maps folders. openSettings pauses the map and builds the
 * settings activity from the intent the menu fired. close ends the settings activity and resumes
 * the map, and the checks on map state come only after it. tap and choose click list rows as a
 * user would, and message reads the latest alert dialog. The folder tests put files on disk, then
 * draw frames in polling loops until the background work posts its dialog, failing after a
 * deadline.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import briveto.gpsplot.dialog.FilePickerDialog;
import briveto.gpsplot.gps.view.NoniMapView;
import briveto.gpsplot.tile.TileType;
import briveto.gpsplot.units.UVDistance;
import briveto.gpsplot.units.UVLatLon;

public class SettingsOthersTest extends AppHost {

	/**
	 * Selecting the item only records an intent in the shadow application; it is checked to target
	 * SettingsOthersActivity, the map is paused as a real switch would do, and setup runs create,
	 * start and resume on the new screen.
	 */
	private ActivityController<SettingsOthersActivity> openSettings() {
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnSettingsOthers));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsOthersActivity.class.getName(), i.getComponent().getClassName());
		main.pause();
		ActivityController<SettingsOthersActivity> c = Robolectric.buildActivity(SettingsOthersActivity.class, i).setup();
		frames(3);
		return c;
	}

	/** Leaves the screen with Back, back to the map. */
	private void close(ActivityController<SettingsOthersActivity> c) {
		// Takes the settings screen through the end of its life before the map resumes, so every
		// later check on the map runs after that resume.
		c.pause().stop().destroy();
		main.resume();
		frames(3);
	}

	private static Preference pref(SettingsOthersActivity settings, String key) {
		// The screen hosts a PreferenceFragment in android.R.id.content, where keys are looked up.
		return ((android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
	}

	/** Taps the preference's row in the screen's list, as a user does. */
	private static Preference tap(SettingsOthersActivity settings, String key) {
		// Rows are matched by identity with the Preference object, not by title, so the match
		// holds in any language.
		ListView list = (ListView) settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref(settings, key)) {
				list.performItemClick(null, i, i);
				frames(3);
				return pref(settings, key);
			}
		// Thrown when the key has no row in the list shown.
		throw new AssertionError("no row " + key);
	}

	/** Taps the entry whose text starts with label ("..": the folder above) in the dialog's list. */
	private static void choose(Dialog d, String label) {
		// A ListPreference shows its choices in an AlertDialog list; FilePickerDialog has its own
		// list under R.id.list.
		ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : (ListView) d.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// File rows compare by file name, others by toString, and the first prefix match wins;
			// ".." takes the very first row, whatever it holds.
			if (label.equals("..") || (item instanceof File ? ((File) item).getName() : item.toString()).startsWith(label)) {
				list.performItemClick(null, i, i);
				frames(3);
				return;
			}
		}
		throw new AssertionError("no entry " + label);
	}

	/** The map's scale bar as the next frame shows it. */
	private String scaleBar() throws Exception {
		// Drawing into a throwaway bitmap lets the view work out its scale; the private field
		// mapScale is then read by reflection.
		main.get().mapView.draw(new Canvas(Bitmap.createBitmap(main.get().mapView.getWidth(), main.get().mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		Field f = NoniMapView.class.getDeclaredField("mapScale");
		f.setAccessible(true);
		return f.get(main.get().mapView).toString();
	}

	private static String message() {
		// The latest dialog must be an AlertDialog, or the cast fails.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void unitsCoordinatesAndMapsChosenAreUsed() throws Exception {
		startApp();
		acceptLicense();
		// Before any change the scale bar ends in km.
		assertTrue(scaleBar().endsWith(" km"));
		ActivityController<SettingsOthersActivity> c = openSettings();
		SettingsOthersActivity settings = c.get();

		Preference unit = tap(settings, "display_unit");
		choose(ShadowDialog.getLatestDialog(), "Imperial");
		// The list stores the index of the choice as a string: "1" for Imperial here, "3" for UTM
		// below.
		assertEquals("1", Global.preference.getString("display_unit", null));
		assertEquals("Imperial (mi, ft)", unit.getSummary());
		assertTrue(new UVDistance(true).set(2f).toString().endsWith("mi"));

		tap(settings, "display_coordinates");
		choose(ShadowDialog.getLatestDialog(), "UTM");
		assertEquals("3", Global.preference.getString("display_coordinates", null));
		// With UTM chosen, the latitude field takes the R.string.y title.
		UVLatLon y = new UVLatLon();
		y.setTitle(UVLatLon.VALUE_LAT);
		assertEquals(app.getString(R.string.y), y.title);

		// OpenStreetMap takes no layer: the layer is off until a map that takes one is chosen
		assertFalse(pref(settings, "map_layer").isEnabled());
		tap(settings, "map_main");
		choose(ShadowDialog.getLatestDialog(), "Bing Sat");
		assertTrue(pref(settings, "map_layer").isEnabled());
		tap(settings, "map_layer");
		choose(ShadowDialog.getLatestDialog(), "Open Piste");
		tap(settings, "map_live");
		choose(ShadowDialog.getLatestDialog(), "SeaMap");
		// Choosing a live map leaves the layer's summary as chosen.
		assertEquals("Open Piste", pref(settings, "map_layer").getSummary());
		// one filter for all layers unless asked otherwise
		assertFalse(pref(settings, "map_layer_filter").isEnabled());
		// Tapping this checkbox turns it on, which enables the layer's own filter.
		tap(settings, "maps_filter_different");
		assertTrue(pref(settings, "map_layer_filter").isEnabled());
		tap(settings, "map_main_filter");
		choose(ShadowDialog.getLatestDialog(), "Reversed");
		assertEquals("2", Global.preference.getString("map_main_filter", null));
		close(c);
		assertTrue("the scale bar in the unit chosen, with the map at rest", scaleBar().endsWith(" mi"));
		// getSource packs one map per byte, the low byte being the main map (read with & 0xFF
		// further on): 10 | 15 << 8 | 17 << 16 = 1117962.
		assertEquals(10 | 15 << 8 | 17 << 16, Global.tileManager.getSource());
		Bitmap white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		white.eraseColor(0xffffffff);
		// Filter 1 must change a white pixel.
		assertTrue(Global.tileBitmapManager.applyFilter(white, 1).getPixel(1, 1) != 0xffffffff);

		c = openSettings();
		settings = c.get();
		assertEquals("Bing Sat", ((ListPreference) pref(settings, "map_main")).getEntry());
		tap(settings, "map_main");
		choose(ShadowDialog.getLatestDialog(), "OpenStreetMap");
		assertFalse(pref(settings, "map_layer").isEnabled());
		// A main map without layer resets map_layer to "0", so the source keeps only the main and
		// live bytes: 6 | 17 << 16.
		assertEquals("0", Global.preference.getString("map_layer", null));
		close(c);
		assertEquals(6 | 17 << 16, Global.tileManager.getSource());
	}

	@Test
	public void foldersAreProThenMovedAndScanned() throws Exception {
		startApp();
		acceptLicense();
		ActivityController<SettingsOthersActivity> c = openSettings();
		SettingsOthersActivity settings = c.get();

		// a user without the pro version is asked to get it, and no folder picker opens
		for (String key : new String[] {"tiles_folder_path", "tiles_other_folder_path"}) {
			// Both folder keys stop at the same pro-version message without a picker.
			tap(settings, key);
			assertEquals(app.getString(R.string.license_pro), message());
			assertFalse(ShadowDialog.getLatestDialog() instanceof FilePickerDialog);
			assertFalse(settings.isFinishing());
		}

		// the pickers behind the check, as the screen opens them
		String old = Global.dataPath;
		// An empty file at a tile path lets the move be checked afterwards.
		File tile = new File(old + "/maps/main/OpenStreetMap Road/01/0000000/0000000.png");
		tile.getParentFile().mkdirs();
		new FileOutputStream(tile).close();
		// The picker is built directly with the settings screen as listener, so the folder picked
		// reaches the screen.
		FilePickerDialog picker = new FilePickerDialog(settings, Global.dataPath, 513, null, -1);
		picker.setListener(settings);
		picker.show();
		// Going up first puts the new folder beside the data folder, as the expected path parent +
		// "/moved" shows.
		choose(picker, "..");
		picker.findViewById(R.id.addFolder).performClick();
		// The add-folder button opens an AlertDialog whose view is an EditText for the name.
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(name).getView()).setText("moved");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(2);
		picker.findViewById(R.id.okFolder).performClick();
		// The move runs in the background: frames are drawn until dataPath has changed and the
		// latest dialog reads folder_path_changed, for at most 60 s.
		long end = System.currentTimeMillis() + 60000;
		while (Global.dataPath.equals(old) || !message().equals(app.getString(R.string.folder_path_changed))) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
			frames(1);
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(2);
		String moved = new File(old).getParent() + "/moved";
		assertEquals(moved, Global.dataPath);
		assertEquals(moved, Global.preference.getString("tiles_folder_path", null));
		assertEquals(moved, pref(settings, "tiles_folder_path").getSummary());
		// The tile is moved, not copied: present under the new folder, gone from the old, and
		// otherPath follows to moved/maps/other.
		assertTrue(new File(moved + "/maps/main/OpenStreetMap Road/01/0000000/0000000.png").exists());
		assertFalse(tile.exists());
		assertEquals(moved + "/maps/other", Global.otherPath);

		// a folder that cannot be written is refused
		settings.onPickerValue(5, 0, 0, 0, "/proc");
		frames(2);
		// /proc cannot be written, so the screen shows base_folder_write_error and dataPath is
		// left as it was.
		assertEquals(app.getString(R.string.base_folder_write_error), message());
		assertEquals(moved, Global.dataPath);

		// an other-maps folder: each of its sub-folders is a map to choose
		File z1 = new File(moved + "/maps/mine/MyMap/01/0000000/0000000.png");
		// A real 256x256 PNG rather than an empty file, since a tile is later made from it.
		z1.getParentFile().mkdirs();
		FileOutputStream png = new FileOutputStream(z1);
		Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		picker = new FilePickerDialog(settings, Global.otherPath, 1025, null, -1);
		picker.setListener(settings);
		// The sender 1005 is the code that, passed to onPickerValue, sets the other-maps folder.
		picker.setSender(1005);
		picker.show();
		choose(picker, "..");
		// Up from maps/other to maps, then into mine, whose sub-folder MyMap is the map offered.
		choose(picker, "mine");
		picker.findViewById(R.id.okFolder).performClick();
		frames(2);
		assertEquals(moved + "/maps/mine", Global.otherPath);
		assertEquals(moved + "/maps/mine", Global.preference.getString("tiles_other_folder_path", null));
		close(c);

		c = openSettings();
		tap(c.get(), "map_main");
		// MyMap now appears among the main maps.
		choose(ShadowDialog.getLatestDialog(), "MyMap");
		close(c);
		assertEquals("MyMap", TileType.getName(Global.tileManager.getSource() & 0xFF));
		// a tile the map lacks is made from the zoom above and kept with the other substitutes
		end = System.currentTimeMillis() + 30000;
		// Tile (1, 1) at zoom 2 is not on disk; frames are drawn until its status reads 11, then
		// its scaled copy must exist.
		while (Global.tileManager.getTile(1, 1, 2).getStatus() != 11) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
			frames(1);
		}
		assertTrue(new File(moved + "/scaled/other/MyMap/02/0000001/0000001.png").exists());
	}

	/** Moves the data folder to the folder given, as its picker answers, and waits for the end. */
	private static String moveData(SettingsOthersActivity settings, String to, boolean cancelOnceStarted) throws Exception {
		// Code 5 is the one these tests use for the data folder, as with /proc.
		settings.onPickerValue(5, 0, 0, 0, to);
		Dialog progress = ShadowDialog.getLatestDialog();
		long end = System.currentTimeMillis() + 60000;
		String[] moved;
		// When cancelling, waits until to/icons holds at least two entries, so the copy has begun
		// before the progress dialog is cancelled.
		while (cancelOnceStarted && ((moved = new File(to + "/icons").list()) == null || moved.length < 2) && System.currentTimeMillis() < end)
			Thread.sleep(1);
		if (cancelOnceStarted)
			progress.cancel();
		// Waits for a new AlertDialog to replace the progress dialog, then returns its message
		// after clicking its positive button.
		while (ShadowDialog.getLatestDialog() == progress || !(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
			frames(1);
		}
		String message = message();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(2);
		return message;
	}

	@Test
	public void aMoveLeavesACustomOtherFolderAndACancelPutsAllBack() throws Exception {
		startApp();
		acceptLicense();
		ActivityController<SettingsOthersActivity> c = openSettings();
		SettingsOthersActivity settings = c.get();
		String old = Global.dataPath;
		File mine = new File(old + "/maps/mine/MyMap/01/0000000/0000000.png");
		mine.getParentFile().mkdirs();
		new FileOutputStream(mine).close();
		// Points the other-maps folder inside the data folder before the move.
		settings.onPickerValue(1005, 0, 0, 0, old + "/maps/mine");
		frames(2);
		String moved = new File(old).getParent() + "/elsewhere";
		assertEquals(app.getString(R.string.folder_path_changed), moveData(settings, moved, false));
		assertEquals(moved, Global.dataPath);
		assertTrue("the other folder stays", mine.exists());
		// maps/mine is neither copied nor moved with the data.
		assertFalse(new File(moved + "/maps/mine").exists());
		assertEquals(old + "/maps/mine", Global.otherPath);

		// 3000 icon sets keep the copy running long enough to cancel it midway.
		for (int i = 0; i < 3000; i++) {
			File icon = new File(moved + "/icons/set" + i + "/icon.png");
			icon.getParentFile().mkdirs();
			new FileOutputStream(icon).close();
		}
		String again = new File(old).getParent() + "/again";
		assertEquals("Process cancelled.", moveData(settings, again, true));
		assertEquals(moved, Global.dataPath);
		// After the cancel every icon is still in the old folder.
		for (int i = 0; i < 3000; i++)
			assertTrue("set" + i, new File(moved + "/icons/set" + i + "/icon.png").exists());
		assertEquals(1, new File(again + "/icons").list().length); // .nomedia
		close(c);
	}
}
