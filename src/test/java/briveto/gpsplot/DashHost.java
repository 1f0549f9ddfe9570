package briveto.gpsplot;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * What the dashboard, graphic, statistic and satellite tests share: the GPS device (fixes, satellites),
 * the motion sensors, the screen (frames drawn as a device draws them) and the finger.
 */
public abstract class DashHost extends AppHost {
	protected NoniGPSPlotActivity home;
	protected Sensor accelerometer, magnetic;

	/** Starts the app behind the licence screen, with the device's accelerometer and magnetic sensor. */
	protected void start() throws Exception {
		SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		home = startApp();
		acceptLicense();
	}

	/** A GPS fix as the device gives it, 250 ms after anything before: the app drops closer updates (wall clock). */
	protected void gps(double lat, double lon, double alt, float speed) throws Exception {
		Thread.sleep(250);
		idle(250);
		shadowOf(locationManager()).simulateLocation(location(LocationManager.GPS_PROVIDER, lat, lon, alt, speed, System.currentTimeMillis()));
		frames(1); // a pending frame holds the app's messages back until it is drawn
	}

	protected LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Accelerometer then magnetic field readings, to the listener the app registered. */
	protected void sensors(float[] acc, float[] mag) throws Exception {
		Thread.sleep(250);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(acc).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(mag).build());
		frames(1);
	}

	/** Picks a main menu item and brings up the screen it started. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(int menuId, Class<T> screen) {
		home.onOptionsItemSelected(new RoboMenuItem(menuId));
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null && !screen.getName().equals(i.getComponent().getClassName()))
			;
		assertNotNull(screen.getSimpleName() + " not started", i);
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** n frames of the window, each drawn as the device draws it; returns the last picture. */
	protected static Bitmap show(Activity a, int n) {
		View v = a.getWindow().getDecorView();
		Bitmap b = null;
		for (int i = 0; i < n; i++) {
			frames(1);
			try {
				Thread.sleep(25); // the views animate on the wall clock
			} catch (InterruptedException e) {
			}
			b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
		}
		return b;
	}

	/** The view as drawn on the screen picture. */
	protected static Bitmap part(Bitmap screen, View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return Bitmap.createBitmap(screen, at[0], at[1], v.getWidth(), v.getHeight());
	}

	protected static int count(Bitmap b, int color) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if ((b.getPixel(x, y) & 0xFFFFFF) == (color & 0xFFFFFF))
					n++;
		return n;
	}

	protected static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		frames(1);
	}

	protected static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}
}
