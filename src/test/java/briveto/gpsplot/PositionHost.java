package briveto.gpsplot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Vector;

import briveto.gpsplot.gps.view.NoniView;

/** The started app behind its licence screen, with a GPS device, a finger and a screen for its map. */
public abstract class PositionHost extends AppHost {
	protected NoniGPSPlotActivity activity;
	protected Bitmap screen;
	private long lastFix;

	protected void start() throws Exception {
		activity = startApp();
		// a start after a quit finds the licence accepted
		if (Global.preference.getInt("license_version", -1) != app.getResources().getInteger(R.integer.licence_version))
			acceptLicense();
		screen = Bitmap.createBitmap(activity.mapView.getWidth(), activity.mapView.getHeight(), Bitmap.Config.ARGB_8888);
		show(2);
	}

	/**
	 * A fix from the given provider as a device gives them: the app and the provider take one each
	 * 200 ms at most, so fixes come 250 ms apart, in real time and on the looper clock.
	 */
	protected void fix(String provider, double lat, double lon, float kmh) throws Exception {
		long wait = lastFix + 250 - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		idle(250);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(provider, true);
		shadowOf(lm).simulateLocation(location(provider, lat, lon, 500, kmh / 3.6f, System.currentTimeMillis()));
		idle(20);
		lastFix = System.currentTimeMillis();
	}

	protected void gps(double lat, double lon, float kmh) throws Exception {
		fix(LocationManager.GPS_PROVIDER, lat, lon, kmh);
	}

	/** n frames of the map, drawn as the screen would. */
	protected void show(int n) {
		for (int i = 0; i < n; i++) {
			idle(16);
			activity.mapView.draw(new Canvas(screen));
		}
	}

	protected void touch(int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		activity.mapView.dispatchTouchEvent(e);
		e.recycle();
	}

	protected void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
		show(2);
	}

	/** Frames of the map for ms of real time: its fades and moves run on the wall clock. */
	protected void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do
			show(1);
		while (System.currentTimeMillis() < end);
	}

	/** Where the map's button with this index is drawn: a push button, else one of the strip. */
	protected float[] button(int id) throws Exception {
		settle(600);
		for (Object pb : (Vector<?>) field(NoniView.class, "pushButtons").get(activity.mapView))
			if (field(pb.getClass(), "id").getInt(pb) == id)
				return new float[] { field(pb.getClass(), "px").getInt(pb) + Global.buttons[id].getWidth() / 2, field(pb.getClass(), "py").getInt(pb) + Global.buttons[id].getHeight() / 2 };
		// the strip fades in when the empty map is touched
		tap(activity.mapView.getWidth() / 4, activity.mapView.getHeight() / 3);
		settle(600);
		if ((((int[]) field(NoniView.class, "buttonStatus").get(activity.mapView))[id] & 2) == 0)
			throw new AssertionError("button " + id + " not shown");
		Point p = ((Point[]) field(NoniView.class, "buttonPos").get(activity.mapView))[id];
		return new float[] { p.x + Global.buttons[id].getWidth() / 2, p.y + Global.buttons[id].getHeight() / 2 };
	}

	protected void tapButton(int id) throws Exception {
		float[] at = button(id);
		tap(at[0], at[1]);
	}

	protected boolean pushButtonShown(int id) throws Exception {
		settle(600);
		for (Object pb : (Vector<?>) field(NoniView.class, "pushButtons").get(activity.mapView))
			if (field(pb.getClass(), "id").getInt(pb) == id)
				return ((android.graphics.Paint) field(pb.getClass(), "paint").get(pb)).getAlpha() > 10;
		return false;
	}

	/** In the open colour picker, touches a cell of the palette, sets the width and presses OK. */
	protected void pickColour(int cell, int width) {
		Dialog picker = ShadowDialog.getLatestDialog();
		View palette = picker.findViewById(R.id.colorPicker);
		palette.draw(new Canvas(Bitmap.createBitmap(palette.getWidth(), palette.getHeight(), Bitmap.Config.ARGB_8888)));
		float size = palette.getWidth() / 7;
		press(palette, size * (cell % 7 + 0.5f), (palette.getHeight() - 30 * Global.density - size * 4) / 2 + size * (cell / 7 + 0.5f));
		((SeekBar) picker.findViewById(R.id.width)).setProgress(width);
		press(picker.findViewById(R.id.btOk), 1, 1);
		frames(2);
	}

	private static void press(View v, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	protected static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	protected static int rows(String where) {
		Cursor c = Global.dbManager.get("trackpoint", new String[] { "count(*)" }, where);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
