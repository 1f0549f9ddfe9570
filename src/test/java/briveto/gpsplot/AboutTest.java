/*
 * Tests the About screen, the change log and the donor code on the app that AppHost starts. A menu
 * choice's screen is found in the queue of started intents, built with Robolectric and given two
 * frames before its views are read. The change log tests show it follows the stored code_version
 * and the show_change_log box. The donor test shows that a code the licence server refuses leaves
 * the licence at 0 and the app not pro.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import briveto.gpsplot.tile.TileManager;

public class AboutTest extends AppHost {

	/** The screen the last menu choice or start asked for, or null if it asked for none. */
	private <T extends Activity> ActivityController<T> opened(Class<T> type) {
		Intent i;
		// Intents of other screens are taken off the queue and dropped, so a later call cannot
		// find them.
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (type.getName().equals(i.getComponent().getClassName())) {
				// setup() runs the activity up to resumed, and the two frames let the work it
				// posts to the main looper run before its views are read.
				ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
				frames(2);
				return c;
			}
		return null;
	}

	private AboutActivity openAbout() {
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnAbout));
		return opened(AboutActivity.class).get();
	}

	@Test
	public void aboutListsTheFiguresAndOpensTheChangeLog() throws Exception {
		startApp();
		acceptLicense();
		AboutActivity about = openAbout();
		ListView list = (ListView) about.findViewById(R.id.list);
		StringBuilder rows = new StringBuilder();
		// Each row becomes "name" or "name=value" on its own line, so the asserts below can anchor
		// the first rows, a middle row and the last row on line breaks.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			rows.append(((TextView) v.findViewById(R.id.name)).getText());
			if (v.findViewById(R.id.value) != null)
				rows.append('=').append(((TextView) v.findViewById(R.id.value)).getText());
			rows.append('\n');
		}
		String r = rows.toString();
		assertTrue(r, r.startsWith("About\nVersion=1.2-23-45\nID="));
		assertTrue(r, r.contains("\nCPU / tile loaders=" + Runtime.getRuntime().availableProcessors() + "/" + TileManager.MAX_NB_LOAD + "\n"));
		// The counts come from the live Global.tileManager, so the check holds whatever
		// max_nb_tile the screen size gives.
		assertTrue(r, r.endsWith("\nTiles in memory=" + Global.tileManager.nb_tile + "/" + Global.tileManager.max_nb_tile + "\n"));
		// An empty version type goes with a copy that is not pro, as the donor test also shows.
		assertEquals("", ((TextView) about.findViewById(R.id.versionType)).getText().toString());

		RoboMenu menu = new RoboMenu(about);
		about.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.mnSetDonor));
		about.onOptionsItemSelected(menu.findItem(R.id.mnChangeLog));
		ActivityController<ChangeLogActivity> log = opened(ChangeLogActivity.class);
		String html = shadowOf((WebView) log.get().findViewById(R.id.changeLog)).getLastLoadData().data;
		assertTrue(html, html.contains("<h2>1.2-45</h2>\n<ul><li>"));
		CheckBox next = (CheckBox) log.get().findViewById(R.id.showNextTime);
		assertTrue(next.isChecked());
		next.setChecked(false);
		log.get().findViewById(R.id.btOk).performClick();
		assertTrue(log.get().isFinishing());
		// The preference is only read after pause, so the untick is seen as stored once the screen
		// is paused.
		log.pause();
		assertFalse(Global.preference.getBoolean("show_change_log", true));
	}

	@Test
	public void donorCodeIsRefusedAndProStaysLocked() throws Exception {
		startApp();
		acceptLicense();
		AboutActivity about = openAbout();
		about.onOptionsItemSelected(new RoboMenuItem(R.id.mnSetDonor));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(ask).getView()).setText("DONOR-1234");
		// The server's served count must go up by exactly one, which shows the code was sent for
		// checking.
		int served = server.getServed();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(3);
		assertEquals("the licence server was not asked", served + 1, server.getServed());
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.license_invalid), shadowOf(refused).getMessage().toString());
		assertEquals(0, Global.preference.getLong("license", 0));
		assertFalse(Global.preference.getBoolean("donor_code_validate", true));
		assertEquals("DONOR-1234", Global.preference.getString("donor_code", null));
		assertFalse(Global.isPro(null));
		assertEquals("", ((TextView) about.findViewById(R.id.versionType)).getText().toString());
	}

	@Test
	public void changeLogAfterAnUpdateUnlessUnticked() throws Exception {
		startApp();
		acceptLicense();
		// A stored code_version below the running one makes the next start count as an update.
		Global.preference.edit().putInt("code_version", 44).commit();
		startApp();
		ActivityController<ChangeLogActivity> log = opened(ChangeLogActivity.class);
		assertNotNull("change log not shown after an update", log);
		// Opening the change log also stores the running code_version.
		assertEquals(45, Global.preference.getInt("code_version", 0));
		((CheckBox) log.get().findViewById(R.id.showNextTime)).setChecked(false);
		log.get().findViewById(R.id.btOk).performClick();
		log.pause().stop().destroy();

		// The same update again, but with the box unticked no change log may start.
		Global.preference.edit().putInt("code_version", 44).commit();
		startApp();
		assertNull("change log shown though unticked", opened(ChangeLogActivity.class));
	}
}
