package briveto.gpsplot;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import stubs.server.StubServer;

/**
 * Does the device's part of a start, as Android would: external storage, the location permission,
 * the activity then the service, and the stand-in server behind the JVM's HTTP proxy. The app's
 * statics live for the whole JVM, so each start first lets go of the previous one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHost {
	protected static StubServer server;
	protected ActivityController<NoniGPSPlotActivity> main;
	protected NoniGPSPlotService service;
	protected Application app;
	private long lastFix;
	protected boolean exited;

	protected NoniGPSPlotActivity startApp() throws Exception {
		forgetPreviousStart();
		if (server == null) {
			server = new StubServer();
			server.start();
			server.setProxy();
		}
		app = RuntimeEnvironment.getApplication();
		// frames come with the looper clock, as on a device: the map's endless frame-clock animation
		// would otherwise advance the clock by itself and never let the looper go idle
		ShadowChoreographer.setPaused(true);
		ShadowEnvironment.addExternalDir("sdcard");
		// the device has the app's sounds: this host's MediaPlayer needs their media info
		for (Field raw : R.raw.class.getFields())
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://briveto.gpsplot/" + raw.getInt(null)), new ShadowMediaPlayer.MediaInfo());
		// a device has an id
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		main = Robolectric.buildActivity(NoniGPSPlotActivity.class).setup();
		service = Robolectric.buildService(NoniGPSPlotService.class).create().get();
		long end = System.currentTimeMillis() + 60000;
		while (!NoniGPSPlotService.isStarted && Global.fatalError == null) {
			assertTrue("start timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
		// startTask runs 1 s after onCreate, then the start layout fades out over 500 ms
		idle(1100);
		frames(40);
		assertNotNull("no map: " + Global.fatalError, main.get().mapView);
		return main.get();
	}

	/** Opens the licence screen the start asked for. */
	protected LicenseActivity licenseScreen() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null && !LicenseActivity.class.getName().equals(i.getComponent().getClassName()))
			;
		assertNotNull("licence screen not opened", i);
		return Robolectric.buildActivity(LicenseActivity.class, i).setup().get();
	}

	/** Opens the licence screen the start asked for and accepts it, as a user does. */
	protected void acceptLicense() {
		licenseScreen().findViewById(R.id.btOk).performClick();
		idle();
	}

	/** Runs r; a quit it asks for ends in Runtime.exit, which is stopped here and noted in exited. */
	@SuppressWarnings("removal")
	protected void blockingExit(Runnable r) {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exited = true;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			r.run();
		} catch (SecurityException e) {
			// the exit the app asked for
		} finally {
			System.setSecurityManager(previous);
		}
	}

	/**
	 * Feeds a fix as the GPS device would, a second after the previous one on the looper clock and
	 * at least 250 ms after it on the wall clock (the app takes one each 200 ms at most), then draws
	 * a frame so that the map's pending layout lets it through.
	 */
	protected void fix(double lat, double lon, double alt, float speed, long time) throws InterruptedException {
		long wait = lastFix + 250 - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		idle(1000);
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, lat, lon, alt, speed, time));
		frames(2);
		lastFix = System.currentTimeMillis();
	}

	/** A fix as the device's provider reports it, 5 m accurate, taken now on the elapsed-time clock. */
	protected static Location location(String provider, double lat, double lon, double alt, float speed, long time) {
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAltitude(alt);
		loc.setSpeed(speed);
		loc.setAccuracy(5);
		loc.setTime(time);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return loc;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A paused choreographer draws one frame, and steps animations by one frame, each time the clock moves. */
	protected static void frames(int n) {
		for (int i = 0; i < n; i++)
			idle(16);
	}

	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void forgetPreviousStart() throws Exception {
		if (Global.application != null) {
			// the previous start's GPS thread would go on working on the new statics
			Field terminated = NoniGPSPlotService.class.getDeclaredField("terminated");
			terminated.setAccessible(true);
			terminated.setBoolean(Global.application, true);
		}
		// nor would the previous map's way point thread
		if (NoniGPSPlotActivity.context != null && NoniGPSPlotActivity.context.mapView != null)
			NoniGPSPlotActivity.context.mapView.onDestroy();
		NoniGPSPlotService.isStarted = false;
		NoniGPSPlotActivity.errorMessage = null;
		Global.application = null;
		Global.fatalError = null;
		Global.initError = null;
	}
}
