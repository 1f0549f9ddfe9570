/*
 * Runs as a long-lived Android service that owns GPS, network-location and compass input, keeps
 * the device awake and shows an ongoing notification with action buttons. Location updates reach
 * the private handler from the location listener, then update the Global current point and
 * location, feed the track recorder and alerts, and are forwarded to handlers that activities
 * registered. Activities report their lifecycle here, and the service keeps them in a stack whose
 * top is the current screen, used for dialogs and the notification target. A background thread
 * checks alerts and the stored licence value every five seconds until onDestroy asks it to stop.
 */
package briveto.gpsplot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.Vector;

import briveto.gpsplot.gps.MyCompassListener;
import briveto.gpsplot.gps.MyGpsStatusListener;
import briveto.gpsplot.gps.MyLocation;
import briveto.gpsplot.gps.MyLocationListener;
import briveto.gpsplot.tools.ActityRequest;
import briveto.gpsplot.tools.ActivityItem;
import briveto.gpsplot.tools.ButtonActionHandler;
import briveto.gpsplot.tools.ProgressMonitor;
import briveto.gpsplot.units.Units;

/**
 * Several static flags are read by other classes; isStarted stays false until Global.init
 * succeeds, and until then location updates and alert checks are skipped.
 */
public class NoniGPSPlotService extends Service {
	public NoniGPSPlotActivity MainActivity;

	public static boolean isStarted = false;
	public static boolean isLocationManagerStarted = false;

	public static final String APP_NAME = "NoniGPSPlot";
	public static final String DOWNLOAD_URL = "http://download.example/Download";

	private Context context;
	private PowerManager pm;
	private WakeLock powerLock;
	private WakeLock cpuLock;
	private boolean powerLockAck;
	private int powerPolicy;
	private LocationManager locationManager;
	private MyLocationListener locationListener;
	private MyGpsStatusListener gpsStatusLister;
	private GnssStatus.Callback gnssCallback;
	private MyCompassListener compassListener;
	private SensorManager sensorManager;
	private NotificationManager NManager;
	private Notification notification;
	private Notification.Builder notificationBuilder;
	private Thread threadGPS;
	private boolean terminated = false;
	/**
	 * Activity handlers keyed by activity toString and message code; a paused entry stays in the
	 * list but receives no forwarded updates.
	 */
	protected Vector<ActityRequest> handlerRequest = new Vector<ActityRequest>();
	/**
	 * Stack of known activities in creation order; the last element is treated as the current
	 * screen and index 0 as the bottom one kept by backToMain.
	 */
	protected Vector<ActivityItem> activityMgr = new Vector<ActivityItem>();
	private String lastNotifiation;
	private String lastNotifiationClass = "";
	private int notitificationType;
	/**
	 * Each code here becomes both a notification action button and an intent action
	 * "NOTIFICATION_<code>" that the receiver registered in onCreate listens for.
	 */
	public static final int[] NOTIFICATION_BUTTON = { ButtonActionHandler.BUTTON_QUIT_NO_CONF, ButtonActionHandler.BUTTON_ADD_GPS_WP };
	private static final String NOTIFICATION_TOKEN_EXTRA = "token";
	/**
	 * Random per service instance, sent with every notification button intent; the receiver
	 * ignores broadcasts that do not carry the same value.
	 */
	private final String notificationToken = Long.toHexString(new SecureRandom().nextLong());
	private Toast toastMsg = null;

	public static final int MESSAGE_UPDATE = 10001;
	public static final int MESSAGE_FATAL = 10002;
	public static final int MESSAGE_STRING = 10010;

	/**
	 * Built with no Looper argument during construction, so messages sent here from listener or
	 * worker threads are handled on the thread that created the service.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MESSAGE_UPDATE:
					if (isStarted) {
						notifyEvent((String) null);
						MyLocation loc = (MyLocation) msg.obj;
						// A GPS fix updates the point, records track and alerts; a fix without GPS
						// only moves the point and compass; with no fix only compass data is kept.
						if (loc.isGPSFixed()) {
							Global.currentPoint.bitmap = Global.positionGPSBmp;
							Global.currentPoint.set(loc);
							// Auto-start: while waiting to start, recording switches on at the
							// first GPS fix whose speed reaches the configured wait speed.
							if (Global.persistant.isWaitStart() && loc.getSpeed() >= Global.getWaitSpeed()) {
								Global.persistant.setRecord(true);
								toast(R.string.track_record_on);
							}
							// Notify current Location : unfiltered
							Global.currentLocation.set(loc);
							// Process recording
							if (loc.isLocationUpdated()) {
								// The flag is cleared first so the same location is not added to
								// the track or checked for alerts twice on later messages.
								loc.clearLocationUpdated();
								Global.trackManager[0].addTrack(loc);
								Global.alertManager.processAlerts(loc);
							}
						} else if (loc.isFixed()) {
							Global.currentPoint.bitmap = Global.positionNetBmp;
							Global.currentPoint.set(loc);
							Global.currentLocation.setCompass(loc.getCompass(), loc.getPitch(), loc.getRoll());
						} else {
							Global.currentLocation.setCompass(loc.getCompass(), loc.getPitch(), loc.getRoll());
						}
						// Satellites in view are shown before the first fix too
						Global.currentLocation.setGpsSatellites(loc.getGpsSatellites());
						// Send to registered activity
						for (int i = 0; i != handlerRequest.size(); i++) {
							// A fresh Message is built for each handler because one Message
							// instance cannot be queued more than once.
							if (handlerRequest.get(i).message == MESSAGE_UPDATE && !handlerRequest.get(i).pause) {
								Message fmsg = new Message();
								fmsg.what = msg.what;
								fmsg.obj = msg.obj;
								if (handlerRequest.get(i).handler != null)
									handlerRequest.get(i).handler.sendMessage(fmsg);
							}
						}
					}
					break;
				// Without a main activity only a long toast is shown; otherwise a non-cancelable
				// dialog whose OK button destroys the service and ends the process.
				case MESSAGE_FATAL:
					if (Global.application.MainActivity == null) {
						// Only toast
						toast(msg.obj.toString(), Toast.LENGTH_LONG);
					} else {
						new AlertDialog.Builder(Global.application.MainActivity)
								.setTitle(R.string.process_error)
								.setMessage(msg.obj.toString())
								.setCancelable(false)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Global.application.onDestroy();
									}
								}).show();
					}
					break;
				case MESSAGE_STRING:
					// arg1 of -1 asks for a modal dialog on the current activity, falling back to
					// the main one; any other arg1 is used as the toast duration.
					if (msg.arg1 == -1) {
						Activity act = null;
						if (getCurrentActivityItem() != null)
							act = getCurrentActivityItem().activity;
						if (act == null && Global.application.MainActivity == null) {
							// Only toast
							toast(msg.obj.toString(), Toast.LENGTH_LONG);
						} else {
							if (act == null)
								act = Global.application.MainActivity;
							new AlertDialog.Builder(act)
									.setTitle(R.string.process_error)
									.setMessage(msg.obj.toString())
									.setCancelable(false)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).show();
						}
					} else {
						// The previous toast is cancelled so a new message replaces it instead of
						// queuing behind it.
						if (toastMsg != null) {
							toastMsg.cancel();
							toastMsg = null;
						}
						if (msg.obj != null) {
							toastMsg = Toast.makeText(context, msg.obj.toString(), msg.arg1);
							// Halving the default offsets moves the toast toward the screen
							// centre.
							toastMsg.setGravity(Gravity.CENTER, toastMsg.getXOffset() / 2, toastMsg.getYOffset() / 2);
							toastMsg.show();
						}
					}
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Posted by setPowerLock with a 500 ms delay; a new setPowerLock call removes it, so a pause
	 * quickly followed by a resume keeps the lock held.
	 */
	private Runnable powerPostRelease = new Runnable() {
		public void run() {
			if (powerLockAck)
				powerLock.release();
			powerLockAck = false;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public synchronized void onCreate() {
		super.onCreate();

		// A second onCreate after a successful start does nothing, leaving the existing listeners
		// and threads in place.
		if (isStarted)
			return;

		nReceiver = new NotificationReceiver();
		IntentFilter filter = new IntentFilter();
		for (int act : NOTIFICATION_BUTTON)
			filter.addAction("NOTIFICATION_" + act);
		registerReceiver(nReceiver, filter);

		MainActivity = NoniGPSPlotActivity.context;
		context = getApplicationContext();
		Global.application = this;
		Global.preference = PreferenceManager.getDefaultSharedPreferences(this);
		Global.persistant = new Persistent(getSharedPreferences(APP_NAME, Context.MODE_PRIVATE), "main");
		if (MainActivity == null) {
			Log.e(APP_NAME, APP_NAME + " killed!!!!!!");
			NoniGPSPlotActivity.errorMessage = getResources().getString(R.string.nonigpsplot_killed);
			toast(NoniGPSPlotActivity.errorMessage, Toast.LENGTH_LONG);
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		locationListener = new MyLocationListener();
		locationListener.mHandler = mHandler;
		gpsStatusLister = new MyGpsStatusListener();
		gpsStatusLister.locationManager = locationManager;
		gpsStatusLister.myLocationListener = locationListener;
		compassListener = new MyCompassListener();
		compassListener.myLocationListener = locationListener;

		// Define Cpu lock to disable sleep
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		powerLock = null;
		powerPolicy = -1;
		powerLockAck = false;
		// The partial CPU lock is held for the service's whole life and released only in
		// onDestroy.
		cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, APP_NAME);
		cpuLock.acquire();

		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				// Global.init runs on its own looper thread; if it fails, isStarted stays false
				// and the thread just loops without enabling update processing.
				if (!Global.init(APP_NAME))
					Looper.loop();
				else {
					Units.init();
					isStarted = true;
					Looper.loop();
				}
			}
		});
		t.start();

		// GPS event processed into separate thread
		// Alert definition
		// Pro acounting
		threadGPS = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				// Each pass sleeps 50 times 100 ms, about 5 s, checking the stop request every 100
				// ms so onDestroy gets an answer within its 1 s wait.
				while (true)
					try {
						for (int i = 0; i != 50; i++) {
							if (!terminated)
								Thread.sleep(100);
							else {
								// Resetting the flag is the acknowledgement that onDestroy polls
								// for.
								terminated = false;
								Looper.loop();
								return;
							}
						}
						if (isStarted)
							Global.alertManager.processGPS(Global.currentLocation);
						if (Global.isPro(null)) {
							String id = android.provider.Settings.Secure.getString(getContentResolver(),
									android.provider.Settings.Secure.ANDROID_ID).toLowerCase();
							// Key derived from the device ANDROID_ID: for each character key =
							// (key + char) * 93 - index * 11; for "ab" this gives 97 * 93 = 9021,
							// then (9021 + 98) * 93 - 11 = 848056.
							long key = 0;
							for (int i = 0; i < id.length(); i++)
								key = (key + (long) id.charAt(i)) * 93 - i * 11l;
							// Zero is mapped to 1 so a computed key never equals the default 0
							// read from preferences.
							if (key == 0)
								key = 1;
							// When the stored licence value differs from the computed key it is
							// overwritten with 0.
							if (key != Global.preference.getLong("license", 0L))
								Global.preference.edit().putLong("license", 0L).commit();
						}
					} catch (InterruptedException e) {
						// An interrupt from onDestroy ends the polling loop the same way as the
						// terminated flag.
						terminated = false;
						Looper.loop();
						return;
					}
			}
		});
		threadGPS.start();
	}

	@Override
	public void onDestroy() {
		// Activities are finished newest first before the locks, persistent state and location
		// listeners are released.
		for (int i = activityMgr.size() - 1; i >= 0; i--)
			if (!activityMgr.get(i).activity.isFinishing())
				activityMgr.get(i).activity.finish();
		setPowerLock(false, true);
		if (cpuLock != null)
			cpuLock.release();
		Global.persistant.commit();
		for (int i = 0; i != activityMgr.size(); i++)
			activityMgr.get(i).onDestroy();
		stopLocationManager();
		stopForeground(false);
		if (NManager != null)
			NManager.cancelAll();
		if (threadGPS != null) {
			try {
				// Ask thread to stop
				terminated = true;
				// Waits up to 10 times 100 ms for the worker thread to reset the flag, then
				// interrupts it.
				int i = 0;
				while (terminated && i != 10) {
					Thread.sleep(100);
					i++;
				}
				if (terminated)
					threadGPS.interrupt();
			} catch (InterruptedException e) {
				;
			}
		}
		if (MainActivity != null)
			MainActivity.stopService(new Intent(this, NoniGPSPlotService.class));
		super.onDestroy();
		// Exits the whole process, so no static state survives into a later start.
		Runtime.getRuntime().exit(0);
	}

	/**
	 * Matches by activity toString; returns -1 when the activity was never registered or has been
	 * removed.
	 */
	private int getActivityIdx(String name) {
		for (int i = 0; i != activityMgr.size(); i++)
			if (activityMgr.get(i).name.equals(name))
				return i;
		return -1;
	}

	public ActivityItem getCurrentActivityItem() {
		return activityMgr.size() > 0 ? activityMgr.get(activityMgr.size() - 1) : null;
	}

	/**
	 * Registers satellite status, accelerometer and magnetic sensors, and GPS and network location
	 * at 200 ms with no minimum distance; all of them feed the same location listener.
	 */
	public void startLocationManager() {
		try {
			locationManager.addGpsStatusListener(gpsStatusLister);
		} catch (Exception e) {
			// Where GpsStatus is refused (targets above API 30, this host) satellites come as GnssStatus
			if (gnssCallback == null)
				gnssCallback = new GnssStatus.Callback() {
					public void onSatelliteStatusChanged(GnssStatus status) {
						locationListener.onGpsStatus(GpsStatus.create(status, 0));
					}
				};
			// The callback object is kept in a field so stopLocationManager can unregister the
			// same instance.
			locationManager.registerGnssStatusCallback(gnssCallback);
		}
		sensorManager.registerListener(compassListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(compassListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_NORMAL);
		try {
			// Each provider is requested separately so a failure on one still lets the other be
			// registered.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 200, 0, locationListener);
		} catch (Exception e) {
			;
		}
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 200, 0, locationListener);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Safe to call before onCreate has set locationManager, since the null check skips all
	 * removals.
	 */
	public void stopLocationManager() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			try {
				locationManager.removeGpsStatusListener(gpsStatusLister);
			} catch (Exception e) {
				if (gnssCallback != null)
					locationManager.unregisterGnssStatusCallback(gnssCallback);
			}
			sensorManager.unregisterListener(compassListener);
		}
	}

	/**
	 * A known activity created again finishes every activity above it; a new one is pushed, state
	 * is committed and the notification is refreshed.
	 */
	public void onActivityCreated(Activity a) {
		String name = a.toString();
		// Reset tiles in memory
		if (Global.LOW_MEMORY)
			Global.tileManager.reset();
		// Free tiles are reset on each activity creation when memory is declared low.
		if (getActivityIdx(name) != -1) {
			// Closed activities detached from current : should end this
			for (int i = activityMgr.size() - 1; i > getActivityIdx(name); i--)
				activityMgr.get(i).activity.finish();
		} else {
			activityMgr.add(new ActivityItem(name, a));
			Global.persistant.commit();
			notifyDefaultEvent();
			dumpStack();
		}
	}

	// Notification hundler
	private NotificationReceiver nReceiver;

	public void notifyDefaultEvent() {
		notifyEvent(R.string.msg_notification);
	}

	public void notifyEvent(int id) {
		notifyEvent(getResources().getString(id));
	}

	/**
	 * A null message reuses the last text; nothing is rebuilt when both the text and the target
	 * activity class match the previous call.
	 */
	public void notifyEvent(String msg) {
		String l = lastNotifiation == null ? "" : lastNotifiation;
		if (msg != null)
			lastNotifiation = msg;
		if (lastNotifiation == null)
			lastNotifiation = getResources().getString(R.string.msg_notification);
		Activity act = null;
		if (act == null && getCurrentActivityItem() != null)
			act = getCurrentActivityItem().activity;
		if (act == null)
			act = MainActivity;
		Class<?> cl = act == null ? NoniGPSPlotActivity.class : act.getClass();
		if (lastNotifiation.equals(l) && lastNotifiationClass.equals(cl.toString()))
			return;
		Intent it = new Intent(this, cl);
		lastNotifiationClass = cl.toString();
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, it, 0);
		if (NManager == null)
			NManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Text ending in "%" selects a progress notification (type 2); anything else is type 1
		// with the action buttons.
		int nType = 1;
		// Progress
		if (lastNotifiation.endsWith("%"))
			nType = 2;
		// Buttons or the progress bar are only added when the builder is created, so switching
		// type forces a new builder.
		if (nType != notitificationType) {
			notitificationType = nType;
			notificationBuilder = null;
		}
		if (notificationBuilder == null) {
			notificationBuilder = new Notification.Builder(this)
					.setContentTitle(APP_NAME)
					.setContentText(lastNotifiation)
					.setSmallIcon(R.drawable.icon)
					.setPriority(Notification.PRIORITY_MAX)
					.setContentIntent(pIntent);
			switch (nType) {
			case 1:
				for (int code : NOTIFICATION_BUTTON) {
					Intent buttonIntent = new Intent("NOTIFICATION_" + code);
					buttonIntent.setPackage(getPackageName());
					// FLAG_UPDATE_CURRENT with request code 0 keeps the latest extras, including
					// the token, on each button PendingIntent.
					buttonIntent.putExtra(NOTIFICATION_TOKEN_EXTRA, notificationToken);
					notificationBuilder.addAction(ButtonActionHandler.getButtonSmallIcon(code),
							ButtonActionHandler.getButtonText(code),
							PendingIntent.getBroadcast(this, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				}
				break;
			case 2:
				notificationBuilder.setProgress(100, 0, false);
				break;
			}
		}
		switch (nType) {
		case 2:
			int pct = 0;
			// The percent is the text between the last space and the final "%": "Loading 45%"
			// gives 45; with no space, or a space at index 0, it stays 0.
			int p = lastNotifiation.lastIndexOf(" "); // Extract percent
			if (p > 0)
				try {
					pct = Integer.parseInt(lastNotifiation.substring(p + 1, lastNotifiation.length() - 1));
				} catch (Exception e) {
					e.printStackTrace();
				}
			notificationBuilder.setProgress(100, pct, false);
			break;
		}
		notificationBuilder.setContentText(lastNotifiation);
		notification = notificationBuilder.build();
		// Marks the notification as ongoing and not clearable before it is posted and the service
		// is put in the foreground.
		notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		startForeground(1, notification);
		NManager.notify(1, notification);
	}

	// For Main activity
	public void setPowerLock(boolean state, boolean now) {
		// Preference backlight_policy (default true) chooses a screen-bright lock (1) or a partial
		// lock (0); when it changes, a held lock is released and replaced before use.
		int policy = Global.preference.getBoolean("backlight_policy", true) ? 1 : 0;
		if (policy != powerPolicy) {
			if (powerLock != null) {
				if (powerLockAck && powerLock != null)
					powerLock.release();
				powerLockAck = false;
			}
			powerPolicy = policy;
			powerLock = null;
			if (Global.preference.getBoolean("backlight_policy", true))
				powerLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, APP_NAME);
			else
				powerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, APP_NAME);
		}

		// Any pending delayed release is cancelled first so it cannot drop a lock that this call
		// acquires.
		mHandler.removeCallbacks(powerPostRelease);
		if (state) {
			if (!powerLockAck)
				powerLock.acquire();
			powerLockAck = true;
		} else {
			// With now false the release is delayed 500 ms through powerPostRelease; with now true
			// it happens at once.
			if (now) {
				if (powerLockAck)
					powerLock.release();
				powerLockAck = false;
			} else
				mHandler.postDelayed(powerPostRelease, 500);
		}
	}

	/**
	 * Pauses every handler the activity registered and schedules a delayed power-lock release.
	 */
	public void onActitivityPause(Activity a) {
		String name = a.toString();
		for (int i = 0; i != handlerRequest.size(); i++)
			if (handlerRequest.get(i).name.equals(name))
				handlerRequest.get(i).pause = true;
		if (getActivityIdx(name) != -1) {
			activityMgr.get(getActivityIdx(name)).onPause();
		}
		setPowerLock(false, false);
		dumpStack();
	}

	/**
	 * Resumes the activity's handlers, finishes every activity above it in the stack and acquires
	 * the power lock.
	 */
	public void onActitivityResume(Activity a) {
		String name = a.toString();
		for (int i = 0; i != handlerRequest.size(); i++)
			if (handlerRequest.get(i).name.equals(name))
				handlerRequest.get(i).pause = false;
		if (getActivityIdx(name) != -1) {
			activityMgr.get(getActivityIdx(name)).onResume();
			// Close all newer activities
			for (int i = activityMgr.size() - 1; i > getActivityIdx(name); i--)
				if (!activityMgr.get(i).activity.isFinishing())
					activityMgr.get(i).activity.finish();
		}
		setPowerLock(true, false);
		dumpStack();
	}

	/**
	 * Removes the activity from the stack; if others remain the notification is refreshed so it
	 * targets the new top activity.
	 */
	public void onActivityDestroy(Activity a) {
		String name = a.toString();
		if (getActivityIdx(name) != -1) {
			ActivityItem item = activityMgr.get(getActivityIdx(name));
			item.onDestroy();
			activityMgr.remove(getActivityIdx(name));
		}
		ActivityItem item = getCurrentActivityItem();
		if (item != null)
			notifyEvent((String) null);
		else {
			// With an empty stack the main activity reference is cleared, except when the
			// destroyed name begins with "NoniGPSPlotActivity".
			if (!name.toString().startsWith("NoniGPSPlotActivity")) {
				Log.i(name, "Terminating main activity");
				MainActivity = null;
			}
		}
	}

	/**
	 * Finishes every activity except index 0, so only the bottom of the stack remains.
	 */
	public void backToMain() {
		for (int i = activityMgr.size() - 1; i > 0; i--)
			if (!activityMgr.get(i).activity.isFinishing())
				activityMgr.get(i).activity.finish();
		dumpStack();
		notifyEvent((String) null);
	}

	/**
	 * At most one entry per activity and message code is added; registering again only replaces
	 * the handler.
	 */
	public void registerHandler(Activity activity, Handler handler, int message) {
		String name = activity.toString();
		for (int i = 0; i != handlerRequest.size(); i++)
			if (handlerRequest.get(i).name.equals(name) && handlerRequest.get(i).message == message) {
				handlerRequest.get(i).handler = handler;
				return;
			}
		handlerRequest.add(new ActityRequest(name, handler, message));
	}

	/**
	 * A message of -1 matches any code; only the first matching entry is removed per call.
	 */
	public void unregisterHandler(Activity activity, int message) {
		String name = activity.toString();
		for (int i = 0; i != handlerRequest.size(); i++)
			if (handlerRequest.get(i).name.equals(name) && (message == -1 || handlerRequest.get(i).message == message)) {
				handlerRequest.remove(i);
				return;
			}
	}

	/**
	 * Monitors are attached only to activities already in the stack; unknown activities are
	 * ignored.
	 */
	public void registerProgressMonitor(Activity activity, ProgressMonitor pm) {
		String name = activity.toString();
		int item = getActivityIdx(name);
		if (item != -1)
			activityMgr.get(item).progress.add(pm);
	}

	public void unregisterProgressMonitor(Activity activity, ProgressMonitor pm) {
		String name = activity.toString();
		int item = getActivityIdx(name);
		if (item != -1)
			activityMgr.get(item).progress.remove(pm);
	}

	private void dumpStack() {
	}

	@Override
	public void onLowMemory() {
		Log.e(APP_NAME, "onLowMemory " + Runtime.getRuntime().freeMemory());
		super.onLowMemory();
	}

	// Some actions
	public void fatal(String message) {
		Message msg = new Message();
		// The notification text is updated before the fatal message is queued for the handler.
		notifyEvent(message);
		msg.what = MESSAGE_FATAL;
		msg.obj = message;
		mHandler.sendMessage(msg);
	}

	public void toast(int messageId) {
		toast(getResources().getString(messageId));
	}

	public void toast(String message) {
		toast(message, Toast.LENGTH_SHORT);
	}

	/**
	 * Every toast also replaces the notification text before it is queued for the handler.
	 */
	public void toast(String message, int duration) {
		notifyEvent(message);
		Message msg = new Message();
		msg.what = MESSAGE_STRING;
		msg.obj = message;
		msg.arg1 = duration;
		mHandler.sendMessage(msg);
	}

	/**
	 * arg1 of -1 makes the handler show a modal dialog instead of a toast.
	 */
	public void message(String message) {
		Message msg = new Message();
		notifyEvent(message);
		msg.what = MESSAGE_STRING;
		msg.obj = message;
		msg.arg1 = -1;
		mHandler.sendMessage(msg);
	}

	/**
	 * Returns true after finishing the activity when it is being restored without a running
	 * service, or when test is set and there is no service or main activity.
	 */
	public static boolean testServiceKilled(Bundle savedInstanceState, Activity act, boolean test) {
		if (savedInstanceState != null && Global.application == null) {
			Log.e("NoiGPSPlotService", "Try to start an activity without service");
			act.finish();
			return true;
		}
		if (test && (Global.application == null || Global.application.MainActivity == null)) {
			Log.e("NoiGPSPlotService", "Try to start an activity without Main");
			act.finish();
			return true;
		}
		return false;
	}

	class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Broadcasts without this instance's token are ignored before the action is
				// parsed.
				if (!notificationToken.equals(intent.getStringExtra(NOTIFICATION_TOKEN_EXTRA)))
					return;
				// The button code is the integer after the "NOTIFICATION_" prefix; codes that are
				// zero or negative are not processed, and a parse failure is only logged.
				int button = Integer.parseInt(intent.getAction().substring("NOTIFICATION_".length()));
				if (button > 0)
					ButtonActionHandler.process(button);
			} catch (Exception e) {
				Log.e("NoiGPSPlotService", e.toString());
				return;
			}
		}
	}
}
