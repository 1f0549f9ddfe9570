/*
 * Main screen of a GPS track plotter. It shows a splash layout until the background service
 * reports it has started, then brings up the map view and registers mHandler for location updates.
 * It also drives the menu, the track layer and color pickers, the back key and the location
 * permission request. Static helpers post messages through the static context to mHandler, so
 * other code can change this screen's UI on its thread. Setup runs at once in init if the service
 * is already running; otherwise startTask polls for it.
 */
package briveto.gpsplot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Vector;

import briveto.gpsplot.activity.MyActivity;
import briveto.gpsplot.dialog.ColorPickerDialog;
import briveto.gpsplot.dialog.TrackLayerPickerDialog;
import briveto.gpsplot.gps.MyLocation;
import briveto.gpsplot.gps.view.NoniMapView;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tools.ButtonActionHandler;
import briveto.gpsplot.tools.MyString;
import briveto.gpsplot.tools.UpgradeProcess;

/**
 * Lint warning for anonymous Handler subclasses, which keep a reference to the enclosing activity.
 */
@SuppressLint({ "HandlerLeak" })
public class NoniGPSPlotActivity extends MyActivity implements PickerListener {

	// Latest instance, assigned in onCreate; the static helpers do nothing while it is null.
	public static NoniGPSPlotActivity context;
	// Shown once when the map comes up, then cleared; both startup paths check it.
	public static String errorMessage = null;
	// Created only on the splash path of init, so it stays null when the service was already
	// running; onDestroy checks for that.
	private Handler handler;
	// Codes for the what field of messages sent to mHandler; the two PERMISSION values are request
	// codes for requestPermissions.
	public static final int MESSAGE_UPDATEVERSION = 10011;
	public static final int MESSAGE_LOW_MEMORY = 10012;
	public static final int MESSAGE_STATUS = 10013;
	public static final int MESSAGE_CONFTOQUIT = 10020;
	public static final int MESSAGE_PERMISSION_REFUSED = 10021;
	public static final int MESSAGE_UPGRADE = 10030;
	public static final int MESSAGE_DOUPGRADE = 10031;
	public static final int PERMISSION_LOCATION = 20000;
	public static final int PERMISSION_EXTERNAL_STORAGE = 20001;

	public NoniMapView mapView;
	// Time in milliseconds until which a second back press quits; set to now plus 5000 on the
	// first press.
	private long lastBack;

	// Handles service location updates and UI requests from the static helpers; any exception from
	// a case is caught and printed, so one bad message does not stop later ones.
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				final AlertDialog.Builder alert;
				switch (msg.what) {
				case NoniGPSPlotService.MESSAGE_UPDATE: // location update
					MyLocation obj = (MyLocation) msg.obj;
					// Location messages are ignored until the map view exists.
					if (mapView != null) {
						mapView.onLocationUpdated();
					}
					break;
				case MESSAGE_UPDATEVERSION:
					try {
						TextView tvv = (TextView) findViewById(R.id.version);
						if (tvv != null) {
							PackageInfo pin = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
							// Example: name 2.1, target SDK 23 and code 45 give "v2.1-23-45", with
							// "-" and the pro string appended for pro users.
							tvv.setText("v" + pin.versionName + "-" + pin.applicationInfo.targetSdkVersion + "-"
									+ pin.versionCode + (Global.isPro(null) ? "-" + getResources().getString(R.string.pro) : ""));
						}
					} catch (PackageManager.NameNotFoundException e) {
					}
					break;
				case MESSAGE_LOW_MEMORY:
					// The flag defaults to true and is committed false before the dialog opens, so
					// the warning appears once per stored preferences.
					if (Global.preference.getBoolean("low_memory", true)) {
						Global.preference.edit().putBoolean("low_memory", false).commit();
						alert = new AlertDialog.Builder(context);
						alert.setMessage(R.string.low_memory).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alert.show();
					}
					break;
				case MESSAGE_STATUS:
					TextView tv = (TextView) findViewById(R.id.status);
					if (tv != null) {
						String txt = msg.obj.toString();
						tv.setText(txt);
					}
					break;
				case MESSAGE_CONFTOQUIT:
					alert = new AlertDialog.Builder(context);
					alert.setMessage(R.string.conf_to_quit).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Confirming quits through the application object rather than
							// finishing this activity.
							Global.application.onDestroy();
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alert.show();
					break;
				case MESSAGE_PERMISSION_REFUSED:
					alert = new AlertDialog.Builder(context);
					alert.setMessage(R.string.permission_request).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// After a refused location permission the user can only acknowledge,
							// which ends the app.
							Global.application.onDestroy();
						}
					});
					alert.show();
					break;
				case MESSAGE_UPGRADE:
					Global.application.backToMain();
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
					// lastBuild defaults to the installed code, so with nothing stored the test is
					// false and no dialog appears; stored "52" against installed 50 offers the
					// upgrade. A non-numeric value throws and is caught below.
					if (Integer.parseInt(Global.preference.getString("lastBuild", "" + pi.versionCode)) > pi.versionCode) {
						@SuppressWarnings("unchecked")
						Vector<String> changeLog = (Vector<String>) msg.obj;
						final String ctx = changeLog.get(0);
						String cl = "";
						for (int i = 1; i != changeLog.size(); i++) {
							if (!cl.equals("")) {
								cl += "\n";
							}
							cl += changeLog.get(i);
						}
						// Built on the registered main activity rather than the instance that owns
						// this handler.
						alert = new AlertDialog.Builder(Global.application.MainActivity);
						alert.setMessage(Global.application.getResources().getString(R.string.doUpdate, Global.preference.getString("lastVersion", "") + "-" + Global.preference.getString("lastBuild", "")) + "\n" + getResources().getString(R.string.change_log_text) + ":\n" + cl)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Message m = new Message();
								m.what = MESSAGE_DOUPGRADE;
								m.obj = ctx;
								// The upgrade is queued through the main activity's handler
								// instead of starting inside the click callback.
								Global.application.MainActivity.mHandler.sendMessage(m);
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alert.show();
					}
					break;
				case MESSAGE_DOUPGRADE:
					UpgradeProcess upgrade = new UpgradeProcess(context, msg.obj.toString(), context.getResources().getString(R.string.update));
					(new Thread(upgrade)).start();
					break;

				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// Posting lets callers on any thread refresh the label, since the text is set later on this
	// handler's thread.
	public static void updateVersion() {
		if (context != null) {
			Message msg = new Message();
			msg.what = NoniGPSPlotActivity.MESSAGE_UPDATEVERSION;
			context.mHandler.sendMessage(msg);
		}
	}

	// Reschedules itself until the service flag is set, then does the same setup as the direct
	// path of init. The difference is that the map is added over the splash layout, and the two
	// fade in and out over 500 ms.
	protected Runnable startTask = new Runnable() {
		public void run() {
			if (NoniGPSPlotService.isStarted) {
				checkPermission();

				AlphaAnimation mapAnimation = new AlphaAnimation(0.0f, 1.0f);
				mapAnimation.setDuration(500);

				AlphaAnimation startAnimation = new AlphaAnimation(1.0f, 0.0f);
				startAnimation.setDuration(500);
				startAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The splash layout is removed only when its fade-out ends, posted so the
						// removal runs after the animation callback returns.
						handler.post(new Runnable() {
							public void run() {
								((FrameLayout) findViewById(R.id.mainLayout)).removeView(((FrameLayout) findViewById(R.id.startLayout)));
							}
						});
					}
				});

				mapView = new NoniMapView(context);
				((FrameLayout) findViewById(R.id.mainLayout)).addView(mapView);
				// The handler is registered only after mapView exists, which location messages
				// need.
				Global.application.registerHandler(context, mHandler, NoniGPSPlotService.MESSAGE_UPDATE);
				Global.application.MainActivity = context;
				Global.application.onActivityCreated(context);
				Global.application.onActitivityResume(context);
				mapView.onResume();
				mapView.startAnimation(mapAnimation);
				((FrameLayout) findViewById(R.id.startLayout)).startAnimation(startAnimation);
				setMenuId(R.menu.main);
				if (getActionBar() != null) {
					getActionBar().setDisplayShowTitleEnabled(false);
				}
				invalidateOptionsMenu();
				// Stays 0 if the package lookup fails.
				int code = 0;
				try {
					PackageInfo pin = NoniGPSPlotActivity.this.getPackageManager().getPackageInfo(NoniGPSPlotActivity.this.getPackageName(), PackageManager.GET_META_DATA);
					code = pin.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
				}
				// A license version differing from the resource opens the license screen and
				// stores the current code_version, so the change-log check below does nothing on
				// that start.
				if (Global.preference.getInt("license_version", -1) != getResources().getInteger(R.integer.licence_version)) {
					startActivity(new Intent(context, LicenseActivity.class));
					Global.preference.edit().putInt("code_version", code).commit();
				}
				// A new install code, or -1 on first run, opens the change log once unless the
				// user disabled it.
				if (Global.preference.getInt("code_version", -1) != code) {
					Global.preference.edit().putInt("code_version", code).commit();
					if (Global.preference.getBoolean("show_change_log", true)) {
						startActivity(new Intent(context, ChangeLogActivity.class));
					}
				}
				if (Global.initError != null) {
					Global.application.message(Global.initError);
				}
				if (NoniGPSPlotActivity.errorMessage != null) {
					Global.application.message(NoniGPSPlotActivity.errorMessage);
					Global.application.notifyDefaultEvent();
					NoniGPSPlotActivity.errorMessage = null;
				}
			} else {
				// A fatal error from startup ends polling and is reported instead.
				if (Global.fatalError != null) {
					Global.application.fatal(Global.fatalError);
				} else {
					// Polls every 100 ms after the first 1000 ms delay.
					handler.postDelayed(startTask, 100);
				}
			}
		}
	};

	// Prompts for a donor code, prefilled with the current one. OK stores it, rechecks the license
	// and shows the pro label if it now passes. Cancelling the dialog calls cancelLicenseFromDonor
	// instead. The version type label is cleared first and stays empty unless the check succeeds.
	public static void getDonorCode(final MyActivity context) {
		final AlertDialog.Builder alert;
		final TextView tv = (TextView) context.findViewById(R.id.versionType);
		if (tv != null) {
			tv.setText("");
		}
		alert = new AlertDialog.Builder(context);
		final EditText editCode = new EditText(context);
		editCode.setText(Global.licenseProvider.getCode());
		alert.setTitle(R.string.donor_number).setView(editCode);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Global.licenseProvider.setCode(editCode.getText().toString());
				Global.licenseProvider.checkLicense(true);
				if (tv != null && Global.isPro(null)) {
					tv.setText(MyString.unCrypt(R.string.pro));
				}
			}
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Global.licenseProvider.cancelLicenseFromDonor();
			}
		});
		alert.show();

	}

	// Same posting pattern as updateVersion; a null txt throws in the handler, where it is caught
	// and printed.
	public static void updateStatus(String txt) {
		if (context != null) {
			Message msg = new Message();
			msg.what = NoniGPSPlotActivity.MESSAGE_STATUS;
			msg.obj = txt;
			context.mHandler.sendMessage(msg);
		}
	}

	// Requests the one-time low memory dialog; the empty payload is not read.
	public static void lowMemory() {
		if (context != null) {
			Message msg = new Message();
			msg.what = NoniGPSPlotActivity.MESSAGE_LOW_MEMORY;
			msg.obj = "";
			context.mHandler.sendMessage(msg);
		}

	}

	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before the superclass onCreate so the static helpers and init already see this
		// instance.
		context = this;
		if (errorMessage != null) {
		}
		super.onCreate(savedInstanceState, false);
	}

	// If the service is running, the map becomes the whole content view at once; otherwise the
	// splash layout with the version label shows and startTask first runs after 1000 ms. Both
	// paths start the service and record the orientation.
	@Override
	protected void init() {
		requestFullScreen(true);
		if (NoniGPSPlotService.isStarted) {
			checkPermission();

			setMenuId(R.menu.main);
			if (getActionBar() != null) {
				getActionBar().setDisplayShowTitleEnabled(false);
			}
			invalidateOptionsMenu();

			mapView = new NoniMapView(context);
			setContentView(mapView);
			Global.application.registerHandler(context, mHandler, NoniGPSPlotService.MESSAGE_UPDATE);
			Global.application.MainActivity = this;
			Global.application.onActivityCreated(context);
			Global.application.onActitivityResume(context);
			if (errorMessage != null) {
				Global.application.message(errorMessage);
				Global.application.notifyDefaultEvent();
				errorMessage = null;
			}
		} else {
			setContentView(R.layout.start);
			updateVersion();
			handler = new Handler();
			handler.postDelayed(startTask, 1000);
		}

		// Sent on both paths, including when the service is already running.
		Intent it = new Intent(getApplicationContext(), NoniGPSPlotService.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(it);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Orientation from pixel size: 1920 by 1080 gives landscape true, 1080 by 1920 false.
		Global.LandScape = metrics.widthPixels > metrics.heightPixels;
	}

	@Override
	public void onPickerValue(int sender, int contextMenu, int value, int extra, String strValue) {
		SharedPreferences.Editor e;
		ColorPickerDialog ctd;
		switch (sender) {
		case COLOR_PICKER:
			switch (contextMenu) {
			case R.id.mnTrackColor:
				if (extra == 0) {
					e = Global.preference.edit();
					e.putInt("trace_color", value);
					e.commit();
				}
				Global.trackManager[extra].changeColor((short) value);
				mapView.invalidate();
				break;
			}
			break;
		case TRACKLAYER_PICKER:
			switch (contextMenu) {
			case R.id.mnTrackReset:
				// The last picker index resets every layer from 1 up; other values are shifted by
				// one, so entry 0 resets layer 1. Layer 0 is never reset here. With four managers,
				// value 3 resets layers 1 to 3.
				if (value == Global.NB_TRACK_MANAGER - 1) {
					for (int i = 1; i != Global.NB_TRACK_MANAGER; i++) {
						Global.trackManager[i].resetTrack();
					}
				} else {
					Global.trackManager[value + 1].resetTrack();
				}
				mapView.invalidate();
				break;
			case R.id.mnTrackColor:
				ctd = new ColorPickerDialog(this);
				// Starting color: layer 0 uses its current color; other layers use their last
				// track's color, or 0 when they hold no tracks.
				if (value == 0) {
					ctd.setColor(Global.trackManager[0].currentColor);
				} else if (Global.trackManager[value].nbTrack != 0) {
					ctd.setColor(Global.trackManager[value].track[Global.trackManager[value].nbTrack - 1].color);
				} else {
					ctd.setColor(0);
				}
				ctd.setContextMenu(R.id.mnTrackColor);
				ctd.setExtra(value);
				ctd.setListener(this);
				ctd.show();
				break;
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True for handled ids; unknown ids return false without reaching the superclass.
		boolean ret = true;
		Intent intent;
		TrackLayerPickerDialog dialog;
		switch (item.getItemId()) {
		case R.id.mnRefreshView:
			Global.tileManager.reset();
			break;
		case R.id.mnSettingsView:
			startActivity(new Intent(this, SettingsViewActivity.class));
			break;
		case R.id.mnTrackList:
			startActivity(new Intent(this, TrackPickerActivity.class));
			break;
		case R.id.mnWayPoints:
			startActivity(new Intent(this, WayPointPickerActivity.class));
			break;
		case R.id.mnSatellite:
			startActivity(new Intent(this, SatelliteActivity.class));
			break;
		case R.id.mnTrackNext:
			ButtonActionHandler.process(ButtonActionHandler.BUTTON_RESET);
			mapView.invalidate();
			break;
		case R.id.mnTrackReset:
			dialog = new TrackLayerPickerDialog(this, 6);
			dialog.setContextMenu(R.id.mnTrackReset);
			dialog.setListener(this);
			dialog.show();
			break;
		case R.id.mnTrackColor:
			dialog = new TrackLayerPickerDialog(this, 3);
			dialog.setContextMenu(R.id.mnTrackColor);
			dialog.setListener(this);
			dialog.show();
			break;
		case R.id.mnTrackImport:
			startActivity(new Intent(this, ImportTracksActivity.class));
			break;
		case R.id.mnTrackExport:
			intent = new Intent(this, ExportTracksActivity.class);
			// Export is filtered to the current track of layer 0, for example "number = 7".
			intent.putExtra("where", "number = " + (int) Global.trackManager[0].getTrackNumber());
			startActivity(intent);
			break;
		case R.id.mnDashboard0:
			startActivity(new Intent(this, DashboardActivity.class).putExtra("number", 0));
			break;
		case R.id.mnDashboard1:
			startActivity(new Intent(this, DashboardActivity.class).putExtra("number", 1));
			break;
		case R.id.mnDashboard2:
			startActivity(new Intent(this, DashboardActivity.class).putExtra("number", 2));
			break;
		case R.id.mnGraphic:
			startActivity(new Intent(this, GraphicActivity.class));
			break;
		case R.id.mnStatistic:
			startActivity(new Intent(this, StatisticPickerActivity.class));
			break;
		case R.id.mnDownloader:
			startActivity(new Intent(this, DownloaderActivity.class));
			break;
		case R.id.mnAlert:
			startActivity(new Intent(this, AlertPickerActivity.class));
			break;
		case R.id.mnSettingsOthers:
			startActivity(new Intent(this, SettingsOthersActivity.class));
			break;
		case R.id.mnAbout:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		default:
			ret = false;
		}
		return ret;
	}

	// Lifecycle calls reach the map only after the service has started and the map exists.
	public void onPause() {
		super.onPause();
		if (NoniGPSPlotService.isStarted && mapView != null) {
			mapView.onPause();
		}
	}

	public void onResume() {
		super.onResume();
		if (NoniGPSPlotService.isStarted && mapView != null) {
			mapView.onResume();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Cancels pending polling so startTask never touches a destroyed activity.
		if (handler != null) handler.removeCallbacks(startTask);
		if (NoniGPSPlotService.isStarted && mapView != null) {
			mapView.onDestroy();
		}
	}

	public NoniMapView getMapView() {
		return mapView;
	}

	// Delegates to the map, so it must not be called before the map view exists.
	public void setManualPostion(double x, double y) {
		mapView.setManualPostion(x, y);
	}

	public void setDistanceTo(double x, double y) {
		mapView.setDistanceTo(x, y);
	}

	// Back first clears point info on the map. Only if nothing was cleared does quitting start,
	// through the confirmation dialog or a double press. The back key always returns false; other
	// keys go to the superclass.
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mapView == null || !mapView.clearPointInfo()) {
				if (Global.preference.getBoolean("quit_with_conf", true)) {
					Global.application.toast(null);
					Message msg = new Message();
					msg.what = MESSAGE_CONFTOQUIT;
					context.mHandler.sendMessage(msg);
				} else {
					// The first press opens a 5000 ms window and shows a hint. A press at t plus
					// 3000 quits, while one at t plus 6000 only opens a new window.
					if (System.currentTimeMillis() > lastBack) {
						lastBack = System.currentTimeMillis() + 5000;
						Global.application.toast(R.string.back_to_quit);
					} else {
						Global.application.onDestroy();
					}
				}
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	// With permission held the location manager starts at once; otherwise the answer arrives in
	// onRequestPermissionsResult.
	public void checkPermission() {
	    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
	        Global.application.startLocationManager();
	    } else {
	        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION);
	    }
	}
	
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// An empty or denied result, for either request code, shows the refusal dialog; only a
		// grant for the location request starts location.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == PERMISSION_LOCATION) {
				Global.application.startLocationManager();
			}
		} else {
			Message msg = new Message();
			msg.what = MESSAGE_PERMISSION_REFUSED;
			context.mHandler.sendMessage(msg);
		}
		
	}
}
