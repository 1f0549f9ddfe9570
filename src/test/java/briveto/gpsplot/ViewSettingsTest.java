/*
 * Opens the view settings screen from the main activity, changes preferences through their rows
 * and dialogs, and checks their effect once the main activity resumes. open pauses the main
 * controller and back destroys the settings screen and resumes it, so the two are called in pairs.
 * click keeps the clicked row's view in row, which edit then reads for the summary. A second part
 * switches on the map source update and checks that the new source is stored, listed in the other
 * settings and used for tile requests.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import briveto.gpsplot.tile.TileType;
import briveto.gpsplot.tile.TileTypeElement;
import briveto.gpsplot.units.UVDistance;
import briveto.gpsplot.units.UVSpeed;

public class ViewSettingsTest extends PositionHost {
	private ActivityController<SettingsViewActivity> settings;
	private PreferenceScreen screen;
	/**
	 * View of the last clicked row, kept so its summary can be read after its dialog closes.
	 */
	private View row;

	private void open() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnSettingsView));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsViewActivity.class.getName(), i.getComponent().getClassName());
		main.pause();
		// Built from the intent the main activity sent, so the screen gets the same extras.
		settings = Robolectric.buildActivity(SettingsViewActivity.class, i).setup();
		frames(2);
		screen = ((PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
	}

	private Preference click(String key) {
		// Skips adapter items that are not preferences; a key that is not found fails the test.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) instanceof Preference && key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
				row = screen.getRootAdapter().getView(i, null, null);
				screen.onItemClick(null, row, i, i);
				frames(2);
				return (Preference) screen.getRootAdapter().getItem(i);
			}
		throw new AssertionError(key);
	}

	private void back() {
		settings.pause().stop().destroy();
		main.resume();
		show(2);
	}

	/** Types a value in the preference's dialog, and returns the summary its row then shows. */
	private String edit(String key, String value) {
		((EditTextPreference) click(key)).getEditText().setText(value);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(2);
		return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
	}

	@Test
	public void viewSettingsChangeTheMap() throws Exception {
		start();
		open();
		for (String key : new String[] { "update_map_url", "download_tiles", "trace_color", "action_button", "backlight_policy",
				"hideActionBar", "quit_with_conf", "track_filter", "track_min_dist", "wait_speed", "running_speed", "track_reset_auto",
				"calc_from_altitude" })
			assertNotNull(key, screen.findPreference(key));
		click("action_button");
		// The click turns action_button from its default on to off.
		assertFalse(Global.preference.getBoolean("action_button", true));
		click("trace_color");
		pickColour(3, 2);
		// 3 | 2 << 8 = 515: palette cell 3 with width 2.
		assertEquals("shown as soon as picked", 3 | 2 << 8, Global.trackManager[0].currentColor);
		// the summaries show what was just typed, in the units shown
		assertEquals(new UVSpeed(false).set(5f).toString(), edit("wait_speed", "5"));
		assertEquals(new UVDistance(false).set(0.02f).toString(), edit("track_min_dist", "0.02"));
		// an emptied field shows the default that the app then uses
		assertEquals(new UVSpeed(false).set(7f).toString(), edit("running_speed", ""));
		back();
		assertEquals(5f, Global.getWaitSpeed(), 0);
		assertEquals(0.02f, Global.getTrackMinDist(), 0);
		assertEquals(7f, Global.getRunningSpeed(), 0);
		// With action buttons off, button 21 is hidden and the strip's button 8 pauses recording.
		assertFalse("no action buttons", pushButtonShown(21));
		tapButton(8); // the strip's pause instead
		assertFalse(Global.persistant.isRecord());

		// the map source list is fetched when update_map_url is switched on, then the screen closes
		open();
		click("running_speed");
		// Dismissing the dialog without OK leaves the default shown in the summary.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(new UVSpeed(false).set(7f).toString(), ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
		click("update_map_url");
		// Polls up to 100 times, 100 ms apart, for the screen to close after the fetch.
		for (int i = 0; i < 100 && !settings.get().isFinishing(); i++) {
			Thread.sleep(100);
			frames(1);
		}
		assertTrue(settings.get().isFinishing());
		assertEquals(app.getString(R.string.update_map_url_done), ShadowToast.getTextOfLatestToast());

		// the stand-in's list names source 12 anew, on another server: stored, listed, its tiles fetched there
		int source = 0;
		// Finds the index of the source whose net index is 12; that index is also its map_main
		// value.
		while (TileType.sources.get(source).netIdx != 12)
			source++;
		TileTypeElement stored = new TileTypeElement(12, true);
		// The fetched entry for source 12 was persisted under that index.
		assertTrue(Global.persistant.getTile(source, stored));
		assertEquals("OSM France", stored.name);
		back();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnSettingsOthers));
		main.pause();
		ActivityController<SettingsOthersActivity> others = Robolectric.buildActivity(SettingsOthersActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		ListPreference map = (ListPreference) ((PreferenceFragment) others.get().getFragmentManager().findFragmentById(android.R.id.content)).findPreference("map_main");
		assertEquals("OSM France", map.getEntries()[map.findIndexOfValue("" + source)]);
		Global.preference.edit().putString("map_main", "" + source).commit();
		others.pause().stop().destroy();
		main.resume();
		// Polls up to 200 times, showing a frame each turn, until a tile is requested from the new
		// server.
		for (int i = 0; i < 200 && !server.getAsked().stream().anyMatch(u -> u.contains("tile.openstreetmap.fr/osmfr/")); i++) {
			Thread.sleep(50);
			show(1);
		}
		assertTrue(server.getAsked().stream().anyMatch(u -> u.contains("tile.openstreetmap.fr/osmfr/")));
	}
}
