/*
 * Checks, through PositionHost's start and gps helpers, the notification's two actions and the
 * ways Back leaves the app. One action stores a waypoint at the current position and changes the
 * notification text; the other quits. Back either asks for confirmation or, with quit_with_conf
 * off, shows a toast and quits on a second press. Each step that can quit runs inside
 * blockingExit, and the tests then read the shared exited flag and the activity's finishing state.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The notification's buttons and the ways out of the app; a quit ends in Runtime.exit, stopped here. */
public class QuitTest extends PositionHost {
	/**
	 * Reads the notification with id 1 again on each call, because its content text changes after
	 * an action.
	 */
	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/**
	 * Sends a Back key down and runs the looper inside blockingExit, since a Back may quit at once
	 * when no confirmation is asked.
	 */
	private void back() {
		blockingExit(() -> {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle();
		});
	}

	/**
	 * Clicks a button of the newest alert dialog and draws two frames; the positive button quits,
	 * hence blockingExit.
	 */
	private void press(int button) {
		blockingExit(() -> {
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			frames(2);
		});
	}

	@Test
	public void theNotificationButtonsAddAPointAndQuit() throws Exception {
		start();
		gps(45.0, 6.0, 0);
		Notification n = notification();
		// Action 0 is Quit, as the title check shows; action 1 creates the point.
		assertEquals(2, n.actions.length);
		assertEquals(app.getString(R.string.quit), n.actions[0].title.toString());
		// Waypoints are matched by a name prefix from R.string.immediate, so with none before the
		// action, the row found afterwards is the one it made.
		Cursor c = Global.dbManager.get("waypoint", new String[] { "count(*)" }, "name like '" + app.getString(R.string.immediate) + "%'");
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
		n.actions[1].actionIntent.send();
		idle();
		c = Global.dbManager.get("waypoint", new String[] { "y" }, "name like '" + app.getString(R.string.immediate) + "%'");
		assertTrue(c.moveToFirst());
		// y is stored as a long scaled by 1e10, so dividing compares it with currentPoint.Y within
		// 1e-9.
		assertEquals(Global.currentPoint.Y, c.getLong(0) / 1e10, 1e-9);
		c.close();
		assertEquals(app.getString(R.string.point_created), shadowOf(notification()).getContentText());

		n.actions[0].actionIntent.send();
		// The quit intent is handled only when the looper runs, so idle itself is wrapped.
		blockingExit(() -> idle());
		assertTrue(exited);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backQuitsAfterConfirmationOrASecondBack() throws Exception {
		start();
		back();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(exited);
		assertFalse(activity.isFinishing());
		back();
		assertEquals(app.getString(R.string.conf_to_quit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(exited);

		// The flag is reset by hand before the app is started a second time in the same test.
		exited = false;
		start();
		// With confirmation off, the first Back shows the back_to_quit toast and only the second
		// one quits.
		Global.preference.edit().putBoolean("quit_with_conf", false).commit();
		back();
		assertEquals(app.getString(R.string.back_to_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(exited);
		back();
		assertTrue(exited);
	}
}
