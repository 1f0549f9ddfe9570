/*
 * Edits the name of the track whose id comes from the launching intent. init loads that track into
 * the display track manager on a background task through ProgressMonitor. When loading ends, it
 * fills in the start date, duration and distance and adds a fading-in map view. parseValues saves
 * the edited name and returns the track number. The connect-points menu item runs
 * TrackConnectPoints on its own thread. The map view follows the activity's pause and resume once
 * it exists.
 */
package briveto.gpsplot;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import briveto.gpsplot.activity.EditorActivity;
import briveto.gpsplot.activity.MyActivity;
import briveto.gpsplot.gps.GPSTrackName;
import briveto.gpsplot.gps.TrackManager;
import briveto.gpsplot.gps.view.NoniMapView;
import briveto.gpsplot.tools.ProgressMonitor;
import briveto.gpsplot.tools.trackprocess.TrackConnectPoints;
import briveto.gpsplot.units.UVDate;
import briveto.gpsplot.units.UVDelay;
import briveto.gpsplot.units.UVDistance;
import briveto.gpsplot.units.Units;

public class TrackEditorActivity extends EditorActivity {

	private Handler handler;
	private briveto.gpsplot.gps.GPSTrackName trackName;
	private NoniMapView mapView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void reInit() {
		// Posts init on the handler created by the last init, so init must have run once before
		// this is called.
		handler.post( new Runnable() { public void run() { init(); } } );
	}
	
	@Override
	protected void init() {
		setTitle(R.string.track);
		setMenuId(R.menu.track_editor);
		setContentView(R.layout.track_editor);
		// A missing id defaults to -1, cast to short.
		trackName = new GPSTrackName( (short)getIntent().getIntExtra("id", -1) );
		if ( trackName.commited == false ) trackName.setDefaultName();

		final TrackManager tm = Global.trackManager[Global.DISPLAY_TRACK_MANAGER];
		handler = new Handler();
		final Activity activity = this;
		new ProgressMonitor(this,handler).run(
				new Runnable() {
					public void run() {
						tm.resetData();
						tm.load(trackName.number);
					}
				},
				new Runnable() {
					public void run() {
						// With no track points, the summary fields and map are left unset and
						// mapView stays null.
						if ( tm.nbTrack == 0 ) return;
						// Start time is shifted to local time with the point's bias; date and
						// duration stay blank when it is not a valid date.
						long startTime = Global.getLocalTime(tm.track[0].time, tm.track[0].bias);
						// Index nbTrack is taken as the end point: duration is its time minus the
						// first point's, and distance is its cumulated distance.
						long delay = tm.track[tm.nbTrack].time - tm.track[0].time;
						float dist = tm.track[tm.nbTrack].cumulatedDist;
						((TextView)findViewById(R.id.startDate)).setText( Units.isDateTimeValid(startTime) ? (new UVDate()).set(startTime).toString() : "");
						((TextView)findViewById(R.id.delay)).setText( Units.isDateTimeValid(startTime) ? (new UVDelay(false,true)).set(delay).toString() : "");
						((TextView)findViewById(R.id.distance)).setText( (new UVDistance()).set(dist).toString());

						// One 500 ms fade from transparent to opaque is started on both the map
						// and its container layout.
						AlphaAnimation mapAnimation = new AlphaAnimation(0.0f, 1.0f);  
						mapAnimation.setDuration(500);   
						mapView = new NoniMapView((MyActivity)activity, NoniMapView.THEME_DISPLAY_TRACK, Global.DISPLAY_TRACK_MANAGER);					
						((LinearLayout)findViewById(R.id.mapViewLayer)).addView(mapView);
						mapView.onResume();
						mapView.startAnimation(mapAnimation);
						((LinearLayout)findViewById(R.id.mapViewLayer)).startAnimation(mapAnimation);
					}
				}
		);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are handled here only when the superclass does not handle them; unknown ids return
		// false.
		if ( !super.onOptionsItemSelected(item) ) {
			activityProcess = null;
			switch (item.getItemId()) {
				case R.id.mnConnectPoints:
					activityProcess = new TrackConnectPoints(this, trackName.number, -1, -1);
					break;
				default:
					return false;
			}
			if ( activityProcess != null ) {
				new Thread(activityProcess).start();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void setValues() {
		((EditText)findViewById(R.id.name)).setText( trackName.name );
	}

	@Override
	protected int parseValues() throws Exception {
		trackName.name = ((EditText)findViewById(R.id.name)).getText().toString();
		// The name is committed before the number is returned, so the caller gets the number of a
		// saved track.
		trackName.commit();
		return trackName.number;
	}

	@Override
	public void onPause() {
		super.onPause();
		// mapView is null until loading finishes, so pause and resume before then do nothing to
		// the map.
		if ( mapView!=null ) mapView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if ( mapView!=null ) mapView.onResume();
	}
	
}
