/*
 * Drives the alert picker and editor through Robolectric and feeds simulated GPS fixes to see
 * which alerts fire. Edits are read back from the alert table, taking the row with the highest id.
 * Firing is read from the toasts, whose text joins the alert's type or name to its name or its
 * waypoint's, and from which sound players are started. gps() spaces fixes a second apart and
 * clears the toasts first, so assertFired and assertShown judge only the latest fix. Tests that
 * compare against earlier readings therefore send a first fix before checking anything.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import briveto.gpsplot.gps.Alert;
import briveto.gpsplot.gps.AlertSound;
import briveto.gpsplot.gps.GPSWayPoint;

public class AlertTest extends AppHost {

	@Test
	public void alertListAddsDisablesDeletesByTypeAndOpensTheEditor() throws Exception {
		start().onOptionsItemSelected(new RoboMenuItem(R.id.mnAlert));
		ActivityController<AlertPickerActivity> picker = Robolectric.buildActivity(AlertPickerActivity.class, next(AlertPickerActivity.class)).setup();
		ListView list = waitList(picker.get(), null);
		// Rows are a type header followed by its alerts; at the start there is one proximity alert
		// of 400 m.
		assertEquals("Proximity|Alert 400 m|", rows(list));

		picker.get().onOptionsItemSelected(new RoboMenuItem(R.id.mnAdd));
		// The add menu asks for a type, and the item index given is the Alert type constant.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Alert.ALTITUDE);
		// The picker is paused while the editor is open and resumed after it. waitList, given the
		// old adapter, then waits for a new one to replace it.
		picker.pause();
		AlertEditorActivity ed = Robolectric.buildActivity(AlertEditorActivity.class, next(AlertEditorActivity.class)).setup().get();
		((TextView) ed.findViewById(R.id.value)).setText("500");
		save(ed);
		picker.resume();
		list = waitList(picker.get(), list.getAdapter());
		// The rows are the Proximity header, its alert, the Altitude header and the new 500 m
		// alert, so the tap below on index 3 picks the new alert.
		assertEquals("Proximity|Alert 400 m|Altitude|Alert 500 m|", rows(list));

		tap(list, 3, false);
		picker.get().onOptionsItemSelected(new RoboMenuItem(5)); // disable
		list = waitList(picker.get(), list.getAdapter());
		assertEquals("1 alert(s) updated", ShadowToast.getTextOfLatestToast());
		// Reloading alert 2 from the table shows the change was stored and not only drawn.
		assertFalse(new Alert((short) 2).enabled);

		tap(list, 2, false); // the Altitude header: its alerts, not the alert whose id is its type
		picker.get().onOptionsItemSelected(new RoboMenuItem(2));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		list = waitList(picker.get(), list.getAdapter());
		assertEquals("1 alert(s) deleted", ShadowToast.getTextOfLatestToast());
		// Deleting through the header removed its one alert, and the empty header went with it.
		assertEquals("Proximity|Alert 400 m|", rows(list));

		// A tap near the right edge opens the editor for the alert in row 1, which has id 1.
		tap(list, 1, true);
		assertEquals(1, next(AlertEditorActivity.class).getIntExtra("id", -1));
	}

	@Test
	public void editorShowsAndSavesEachTypeInTheUserUnits() throws Exception {
		start();
		// With display_unit "1", speeds show in mph and lengths in feet, as the values below show.
		Global.preference.edit().putString("display_unit", "1").commit();
		AlertEditorActivity ed = editor("type", Alert.SPEED);
		// A new speed alert shows its default converted: 80.8 mph is about 130 km/h (80.8 ×
		// 1.609).
		assertEquals("80.8 mph", text(ed, R.id.value) + " " + text(ed, R.id.valueUnit));
		((TextView) ed.findViewById(R.id.value)).setText("50");
		((Spinner) ed.findViewById(R.id.upDown)).setSelection(1);
		ed.findViewById(R.id.sound).performClick();
		AlertDialog sounds = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Son 1|Son 2|pop|Navigation|Alarme|", String.join("|", shadowOf(sounds).getItems()) + "|");
		shadowOf(sounds).clickOnItem(4);
		// Picking an item in the sound list starts its preview.
		assertTrue("preview", playing(Global.alertManager.alertSound.get(4).id));
		click(sounds, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Alarme", text(ed, R.id.sound));
		Alert speed = save(ed);
		// The typed 50 mph is stored in km/h: 50 × 1.609344 = 80.467.
		assertEquals(80.467f, speed.dist, 0.01f);
		assertEquals(1, speed.upDown);
		assertEquals(Global.alertManager.alertSound.get(4).id, speed.sound_id);
		// Reopened by id, the stored value converts back to the 50 typed.
		assertEquals("50.0", text(editor("id", speed.id), R.id.value));

		ed = editor("type", Alert.CLIMB_SPEED);
		// 164 ft is about 50 m, and the 328 typed is stored in metres: 328 × 0.3048 = 99.97.
		assertEquals("164 ft/min", text(ed, R.id.value) + " " + text(ed, R.id.valueUnit));
		((TextView) ed.findViewById(R.id.value)).setText("328");
		assertEquals(99.97f, save(ed).dist, 0.01f);

		// Both show 1312 ft, about 400 m, but PROXY stores kilometres (0.4) while MOVING_BOTH
		// stores metres (400).
		assertEquals("1312 ft", text(ed = editor("type", Alert.PROXY), R.id.value) + " " + text(ed, R.id.valueUnit));
		assertEquals(0.4f, save(ed).dist, 0.002f);
		assertEquals("1312 ft", text(ed = editor("type", Alert.MOVING_BOTH), R.id.value) + " " + text(ed, R.id.valueUnit));
		assertEquals(400f, save(ed).dist, 0.2f);

		ed = editor("type", Alert.TIMER);
		assertEquals("0:01:00", text(ed, R.id.hour) + ":" + text(ed, R.id.minute) + ":" + text(ed, R.id.seconde));
		// From 0:01:00, a minute up and a second down give 0:01:59, which is 119 s.
		ed.findViewById(R.id.minuteUp).performClick();
		ed.findViewById(R.id.secondeDown).performClick();
		assertEquals(119f, save(ed).dist, 0);

		// Unit "2" shows knots: the stored 80.467 km/h / 1.852 = 43.4 kn.
		Global.preference.edit().putString("display_unit", "2").commit();
		assertEquals("43.4 kn", text(ed = editor("id", speed.id), R.id.value) + " " + text(ed, R.id.valueUnit));
	}

	@Test
	public void editorRefusesValuesItCannotStoreAndLocksRepeatBothWays() throws Exception {
		start();
		int count = alertCount();
		AlertEditorActivity ed = editor("type", Alert.PROXY);
		((TextView) ed.findViewById(R.id.value)).setText("1500");
		// 1500 ft is refused with the too-high message. The negative button leaves the editor open
		// so the value can be corrected.
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.mnOk));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().startsWith(app.getString(R.string.error_editor_hight_value) + " 1"));
		click(error, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ed.isFinishing());

		((TextView) ed.findViewById(R.id.value)).setText("1,5");
		// A value with a decimal comma gets the altitude error instead, and its positive button
		// closes the editor.
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.mnOk));
		error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().startsWith(app.getString(R.string.error_editor_altitude)));
		click(error, DialogInterface.BUTTON_POSITIVE);
		idle();
		assertTrue(ed.isFinishing());

		ed = editor("type", Alert.SPEED);
		((TextView) ed.findViewById(R.id.value)).setText("-5");
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.mnOk));
		// A negative speed keeps the editor open and adds no row.
		assertFalse(ed.isFinishing());
		assertEquals(count, alertCount());

		ed = editor("type", Alert.ALTITUDE); // both ways: no repeat
		CheckBox repeat = (CheckBox) ed.findViewById(R.id.repeat);
		repeat.setChecked(true);
		((Spinner) ed.findViewById(R.id.upDown)).setSelection(2);
		frames(2);
		// Choosing selection 2 (both ways) unticks and disables repeat once the frames let the
		// selection take effect.
		assertFalse(repeat.isChecked() || repeat.isEnabled());
	}

	/**
	 * Every waypoint and fix lies on latitude 45, where 0.001° of longitude is about 78.7 m
	 * (111320 × cos 45°). The distances in the comments come from this, e.g. 0.003° gives 236 m.
	 */
	private static final double LAT = 45, LON = 6;

	@Test
	public void alertsOfEachTypeMadeInTheEditorFireFromFixes() throws Exception {
		start();
		// The last two arguments of make are the direction spinner position and the index in the
		// sound list. Each alert gets its own sound, so assertFired can tell them apart by the
		// players started.
		Alert proxy = make(Alert.PROXY, "300", 0, 4);
		point("Summit", LON, proxy, -10, -10);
		Alert speed = make(Alert.SPEED, "50", 0, 1), altitude = make(Alert.ALTITUDE, "1020", 0, 2);
		Alert climb = make(Alert.CLIMB_SPEED, "100", 0, 3), uneven = make(Alert.MOVING_BOTH, "50", 1, 0);
		AlertEditorActivity ed = editor("type", Alert.TIMER);
		// From 0:01:00, a minute down and eight seconds up make an 8 s timer.
		ed.findViewById(R.id.minuteDown).performClick();
		for (int i = 0; i < 8; i++)
			ed.findViewById(R.id.secondeUp).performClick();
		Alert timer = save(ed);

		gps(LAT, LON + 0.02, 1000, 30, 0); // the first pass only takes the readings
		assertFired();
		gps(LAT, LON + 0.003, 1000, 60, 0); // 236 m from the summit, over 50 km/h
		assertFired(proxy, speed);
		gps(LAT, LON + 0.003, 1030, 40, 0); // over 1020 m, climbing
		assertFired(altitude, climb);
		// The timer can fire at this fix or a later one. gps() clears the toasts before each fix,
		// so a sighting is kept in timed first.
		boolean timed = ShadowToast.showedToast(said(timer));
		gps(LAT, LON + 0.003, 970, 40, 0); // 60 m under the highest reading
		assertTrue(ShadowToast.showedToast(said(uneven)) && playing(uneven.sound_id));
		// Proximity is still inside its 300 m yet does not toast again at this fix.
		assertFalse(ShadowToast.showedToast(said(proxy)) || ShadowToast.showedToast(said(speed)) || ShadowToast.showedToast(said(climb)));
		timed = timed || ShadowToast.showedToast(said(timer));
		Thread.sleep(4000);
		gps(LAT, LON + 0.003, 970, 40, 0); // 8 s after the track started
		assertTrue("timer", timed || ShadowToast.showedToast(said(timer)));
	}

	@Test
	public void anEditedProximityAlertFiresAsStoredWithItsOwnSound() throws Exception {
		start();
		// The range is 150 m, so at the 236 m fix below only the speed alert fires.
		Alert proxy = make(Alert.PROXY, "150", 0, 3);
		point("Summit", LON, proxy, -10, -10);
		Alert speed = make(Alert.SPEED, "40", 0, 1);
		gps(LAT, LON + 0.02, 1000, 30, 0); // the first pass only takes the readings
		gps(LAT, LON + 0.003, 1000, 60, 0); // 236 m from the summit, over 40 km/h
		assertFired(speed);
		AlertEditorActivity ed = editor("id", proxy.id);
		((TextView) ed.findViewById(R.id.value)).setText("70");
		save(ed);
		// The alert is reloaded so said() uses the name stored by the edit; save() returned the
		// speed alert, which has the higher id.
		proxy = new Alert(proxy.id);
		gps(LAT, LON + 0.0012, 1000, 30, 0); // 94 m: out of the new distance
		assertFired();
		gps(LAT, LON + 0.0004, 1000, 30, 0); // 31 m
		assertFired(proxy);
	}

	@Test
	public void proximityNeedsTheDistanceAndTheWaypointsSpeedAndHeading() throws Exception {
		start();
		// 0.3 is in kilometres, matching the "Alert 300 m" text that assertShown looks for.
		Alert near = alert(Alert.PROXY, 0.3f, 0), ahead = alert(Alert.PROXY, 0.3f, 0), off = alert(Alert.PROXY, 0.3f, 0);
		ahead.onTheWay = true;
		ahead.commit();
		off.enabled = false;
		off.commit();
		// Each waypoint tests one rule, as the asserts show. Fast fires only above its speed of
		// 50, East only while heading 90, and Behind only when it lies ahead with the on-the-way
		// alert. Far never fires, being about 590 m away (0.0075°), and neither does Off, whose
		// alert is disabled.
		point("Fast", LON, near, 50, -10);
		point("East", LON, near, -10, 90);
		point("Behind", LON - 0.006, ahead, -10, -10);
		point("Far", LON + 0.0045, near, -10, -10);
		point("Off", LON, off, -10, -10);
		String[] all = { "Fast", "East", "Behind", "Far", "Off" };
		gps(LAT, LON - 0.003, 500, 30, 90); // 236 m west of Fast, East and Off, heading east
		assertShown(all, "East");
		// Heading west at 60 km/h, Fast now fires and Behind lies ahead, while East is off its
		// heading.
		gps(LAT, LON - 0.003, 500, 60, 270);
		assertShown(all, "Fast", "Behind");
		gps(LAT, LON - 0.003, 500, 60, 90); // East comes back in, Fast is still in
		assertShown(all, "East");
	}

	@Test
	public void otherAlertsFireOnTheirSideOfTheThreshold() throws Exception {
		start();
		// With upDown 1, the alerts fire below their thresholds: speed at 10 < 20, then altitude
		// at 480 < 500. The disabled speed alert never toasts.
		Alert altitude = alert(Alert.ALTITUDE, 500, 1), speed = alert(Alert.SPEED, 20, 1), climb = alert(Alert.CLIMB_SPEED, 100, 1);
		Alert uneven = alert(Alert.MOVING_BOTH, 30, 0), off = alert(Alert.SPEED, 10, 0);
		off.enabled = false;
		off.commit();
		gps(LAT, LON, 520, 30, 0);
		gps(LAT, LON, 520, 10, 0);
		assertFired(speed);
		gps(LAT, LON, 480, 30, 0);
		assertFired(altitude, climb);
		// Rising 40 m, from 480 back to 520, goes past MOVING_BOTH's 30.
		gps(LAT, LON, 520, 30, 0);
		assertFired(uneven);
	}

	@Test
	public void gpsLostSoundsTheChosenSound() throws Exception {
		start();
		short pop = Global.alertManager.alertSound.get(2).id;
		// The chosen sound is stored as its id in string form.
		Global.preference.edit().putBoolean("gps_alert", true).putString("gps_alert_id", "" + pop).commit();
		for (int i = 0; i < 3; i++)
			gps(LAT, LON, 500, 30, 0);
		// The GPS-lost toast must come no sooner than 5 s after the last fix and no later than 11
		// s beyond that.
		long lost = System.currentTimeMillis() + 5000;
		while (!ShadowToast.showedToast(app.getString(R.string.gps_error))) {
			assertTrue("no alert", System.currentTimeMillis() < lost + 11000);
			Thread.sleep(50);
			frames(1);
		}
		assertTrue(System.currentTimeMillis() >= lost);
		assertTrue(playing(pop));
	}

	/** Shown: the waypoints whose proximity alert fired at the last fix. */
	private static void assertShown(String[] all, String... shown) {
		// A name outside shown must have no toast, so a waypoint that fires wrongly fails just
		// like one that is missing.
		for (String p : all)
			assertEquals(p, java.util.Arrays.asList(shown).contains(p), ShadowToast.showedToast("Alert 300 m:" + p));
	}

	/**
	 * Besides each alert's toast, only the given alerts' sounds may be playing and the toast count
	 * must match. Called with no alerts, it asserts that nothing fired.
	 */
	private void assertFired(Alert... alerts) {
		java.util.Set<Short> sounds = new java.util.HashSet<>();
		for (Alert a : alerts) {
			assertTrue(said(a), ShadowToast.showedToast(said(a)));
			sounds.add(a.sound_id);
		}
		for (int i = 0; i < Global.alertManager.alertSound.size(); i++)
			assertEquals(sounds.contains(Global.alertManager.alertSound.get(i).id), playing(Global.alertManager.alertSound.get(i).id));
		assertEquals(alerts.length, ShadowToast.shownToastCount());
	}

	private String said(Alert a) {
		// Proximity toasts name the waypoint, which is Summit wherever said() is used on one.
		// Other types toast their name from alert_type, indexed by the type constant.
		return a.type == Alert.PROXY ? a.name + ":Summit" : app.getResources().getStringArray(R.array.alert_type)[a.type] + ":" + a.name;
	}

	private static Alert alert(short type, float dist, int upDown) {
		// Made straight in the table without the editor, using the first sound in the list.
		Alert a = new Alert().set(null, type, Global.alertManager.alertSound.get(0).id, dist);
		a.upDown = (byte) upDown;
		a.commit();
		return a;
	}

	private static void point(String name, double lon, Alert a, float speed, int direction) {
		GPSWayPoint p = new GPSWayPoint().set(LAT, lon, name, Global.waypointManager.getBmp(null));
		p.alertId = a.id;
		p.alertSpeed = speed;
		p.alertDirection = (short) direction;
		Global.waypointManager.add(p);
	}

	private boolean playing(short sound) {
		// A sound counts as playing when its MediaPlayer is in the STARTED state.
		return shadowOf(Global.alertManager.getSound(sound).player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	/** One fix a second as the GPS gives them (alerts are checked at most once a second); sounds played before have ended. */
	private void gps(double lat, double lon, double alt, float kmh, float bearing) throws Exception {
		Thread.sleep(1000);
		idle(1000);
		// Toasts are cleared so the asserts after this call see only what this fix caused.
		ShadowToast.reset();
		// Location takes m/s, so for example 60 km/h becomes 16.67 m/s; the fix is stamped with
		// the wall clock.
		Location loc = location(LocationManager.GPS_PROVIDER, lat, lon, alt, kmh / 3.6f, System.currentTimeMillis());
		loc.setBearing(bearing);
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(loc);
		frames(2); // a frame lifts the map's pending layout barrier, then the fix is delivered
	}

	private Alert make(int type, String value, int upDown, int sound) {
		AlertEditorActivity ed = editor("type", type);
		((TextView) ed.findViewById(R.id.value)).setText(value);
		// Proximity alerts skip the direction spinner.
		if (type != Alert.PROXY)
			((Spinner) ed.findViewById(R.id.upDown)).setSelection(upDown);
		ed.findViewById(R.id.sound).performClick();
		AlertDialog sounds = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(sounds).clickOnItem(sound);
		click(sounds, DialogInterface.BUTTON_POSITIVE);
		return save(ed);
	}

	/** Dialog buttons answer through the main looper. */
	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		frames(1);
	}

	private AlertEditorActivity editor(String extra, int value) {
		// The "type" extra opens a new alert of that type, and "id" opens a stored one.
		AlertEditorActivity ed = Robolectric.buildActivity(AlertEditorActivity.class, new Intent(app, AlertEditorActivity.class).putExtra(extra, value)).setup().get();
		frames(2);
		return ed;
	}

	private Alert save(AlertEditorActivity ed) {
		frames(2);
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.mnOk));
		idle();
		assertTrue("editor left", ed.isFinishing());
		// The newest row by id is the saved alert only when it is the newest one. Callers that
		// edit an older alert reload it by id themselves.
		Cursor c = Global.dbManager.get("alert", new String[] { "id" }, null, "id desc");
		c.moveToFirst();
		Alert a = new Alert(c.getShort(0));
		c.close();
		return a;
	}

	private int alertCount() {
		Cursor c = Global.dbManager.get("alert", new String[] { "id" }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String rows(ListView list) {
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s += text(list, i) + "|";
		return s;
	}

	private static String text(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString();
	}

	/** The list is filled on a worker thread, then set on the main thread. */
	private static ListView waitList(Activity picker, Object old) throws Exception {
		ListView list = (ListView) picker.findViewById(R.id.list);
		// Tries up to 500 times at 10 ms each. With old set it waits for a replacement adapter,
		// and with null for the first one.
		for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter() == old); i++) {
			Thread.sleep(10);
			frames(1);
		}
		frames(2);
		return list;
	}

	private static void tap(ListView list, int pos, boolean expender) {
		// ListView holds views only for visible rows, so the child index is the position minus the
		// first visible one.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		// 4 px from the left hits the row itself and 4 px from the right edge hits its expander,
		// both at mid-height.
		float x = expender ? row.getWidth() - 4 : 4, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(20);
	}

	private NoniGPSPlotActivity start() throws Exception {
		NoniGPSPlotActivity a = startApp();
		acceptLicense();
		return a;
	}

	private Intent next(Class<?> c) {
		Intent i;
		// Intents of other screens are taken off the queue and dropped.
		while ((i = shadowOf(app).getNextStartedActivity()) != null && !c.getName().equals(i.getComponent().getClassName()))
			;
		assertNotNull(c.getSimpleName() + " not started", i);
		return i;
	}

	@Test
	public void okWithNoSoundPickedKeepsTheAlertsSound() throws Exception {
		start();
		// the alert's sound was in the sounds folder at an earlier start, and is gone from it
		AlertSound gone = new AlertSound("bell", null);
		gone.commit();
		Alert speed = alert(Alert.SPEED, 30, 0);
		speed.sound_id = gone.id;
		speed.commit();
		AlertEditorActivity ed = editor("id", speed.id);
		ed.findViewById(R.id.sound).performClick();
		// OK is pressed without any item picked.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The alert keeps the old sound's id rather than taking one of the listed sounds.
		assertEquals(gone.id, save(ed).sound_id);
	}
}
