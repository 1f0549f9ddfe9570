/*
 * Checks the waypoint editor's save rules through its OK menu. A blank name, an unreadable
 * coordinate or altitude, a negative alert speed or an alert direction of 400 must each keep the
 * editor open, with a dialog whose message starts with that field's error text and ends with the
 * shared editor text. Answering "yes" to that dialog leaves without saving. A second test fills
 * the alert direction from the recorded track while the point is typed in UTM.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WayPointEditorRulesTest extends WayPointHost {

	/**
	 * The picker is opened from the main menu and the editor from the picker's add menu; opened
	 * reads the next started activity each time, so these steps must run in this order.
	 */
	private WayPointEditorActivity newPoint(NoniGPSPlotActivity main) {
		menu(main, R.id.mnWayPoints);
		WayPointPickerActivity picker = opened(WayPointPickerActivity.class).get();
		menu(picker, R.id.mnAddWP);
		return opened(WayPointEditorActivity.class).get();
	}

	/** Presses OK; the editor must refuse with the message of this error text. */
	private void refused(WayPointEditorActivity editor, int error) {
		menu(editor, R.id.mnOk);
		// A refused save must not finish the editor before the dialog is even read.
		assertFalse(editor.isFinishing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String msg = shadowOf(d).getMessage().toString();
		// The message joins the field's own error text and the shared editor text, so both of its
		// ends are checked instead of the whole string.
		assertTrue(msg, msg.startsWith(app.getString(error)));
		assertTrue(msg, msg.endsWith(app.getString(R.string.error_editor)));
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "no": go on editing
		// idle runs the work that the click posted before the editor is checked a second time.
		idle();
		assertFalse(editor.isFinishing());
	}

	@Test
	public void editorRefusesEmptyNameBadCoordinatesSpeedAndDirectionEachWithItsText() throws Exception {
		// Latitude and longitude are valid from the start, so the first two refusals can only come
		// from the name.
		WayPointEditorActivity editor = newPoint(startWithLicence());
		type(editor, R.id.latitude, "45.5N");
		type(editor, R.id.longitude, "5.25E");
		refused(editor, R.string.error_editor_name);
		// A name made of a single space is refused with the same text as an empty one.
		type(editor, R.id.name, " ");
		refused(editor, R.string.error_editor_name);
		type(editor, R.id.name, "Peak");
		// 95 lies outside the ±90 range of a latitude.
		type(editor, R.id.latitude, "95");
		refused(editor, R.string.error_editor_latitude);
		type(editor, R.id.latitude, "45.5N");
		type(editor, R.id.longitude, "5.25X");
		refused(editor, R.string.error_editor_longitude);
		type(editor, R.id.longitude, "5.25E");
		type(editor, R.id.altitude, "high");
		refused(editor, R.string.error_editor_altitude);
		// Each field is cleared after its refusal. A blank altitude, speed or direction is not
		// what the next refusal reports.
		type(editor, R.id.altitude, "");
		type(editor, R.id.alertSpeed, "-5");
		refused(editor, R.string.error_editor_alertspeed);
		type(editor, R.id.alertSpeed, "");
		type(editor, R.id.alertDirection, "400");
		refused(editor, R.string.error_editor_alertdirection);
		// If the speed and direction texts were equal, the last refusal could not show which field
		// failed.
		assertNotEquals(app.getString(R.string.error_editor_alertspeed), app.getString(R.string.error_editor_alertdirection));
		assertEquals(0, count("waypoint", null));

		// "yes" leaves without saving
		menu(editor, R.id.mnOk);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The editor may finish later than the click, so the test waits for isFinishing instead of
		// checking it at once.
		until("editor left", editor::isFinishing);
		assertEquals(0, count("waypoint", null));
	}

	@Test
	public void directionFromTrackTakesThePointTypedInUtm() throws Exception {
		NoniGPSPlotActivity main = startWithLicence();
		Global.persistant.setRecord(true);
		// the recorded track comes from 50 m north heading 45, then passes the tower heading 135
		long t = System.currentTimeMillis();
		// The two fixes are 2000 ms apart. The first heads 45 and the second heads 135.
		Global.trackManager[0].addTrack(48.858820, 2.294481, (short) 45, 100, 35, 0, t, true);
		Global.trackManager[0].addTrack(48.858370, 2.294481, (short) 135, 100, 35, 0, t + 2000, true);
		// Mode 3 makes the editor read latitude as a northing and longitude as zone plus easting.
		Global.preference.edit().putString("display_coordinates", "3").commit();
		WayPointEditorActivity editor = newPoint(main);
		// After this reset, a null latest toast shows that the track button raised no message.
		ShadowToast.reset();
		// These UTM values are the ones the other editor test saves as about 48.858375, 2.294488,
		// beside the second fix.
		type(editor, R.id.latitude, "5411952");
		type(editor, R.id.longitude, "31 U 448251");
		editor.findViewById(R.id.alertDirFromTrack).performClick();
		idle();
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// 135 is the heading of the fix at the typed point, not the 45 of the fix 50 m north of
		// it.
		assertEquals("135", text(editor, R.id.alertDirection));
	}
}
