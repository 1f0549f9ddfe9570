/*
 * Edits one way point across four tabs: description, coordinates, display and alert. init loads
 * the way point from the intent. setValues fills the widgets and wires the buttons that can set
 * the position or alert direction, and parseValues reads everything back, validates it, converts
 * the coordinates to latitude and longitude, commits and returns the id. onPickerValue receives
 * the chosen image, and onChange enables the alert fields only while an alert is selected. The
 * setValues listeners refer to the coordinate editors that are created later in the same method,
 * which works because they run only on a click after setValues has finished.
 */
package briveto.gpsplot;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import briveto.gpsplot.activity.EditorTabActivity;
import briveto.gpsplot.activity.MyTabActivity;
import briveto.gpsplot.dialog.WayPointImagePickerDialog;
import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.gps.GPSWayPointManager;
import briveto.gpsplot.gps.MyLocation;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tools.EditorTabSpinner;
import briveto.gpsplot.tools.SimpleSpinner;
import briveto.gpsplot.units.UVEAltitude;
import briveto.gpsplot.units.UVEDirection;
import briveto.gpsplot.units.UVELatLon;
import briveto.gpsplot.units.UVELatitude;
import briveto.gpsplot.units.UVELongitude;
import briveto.gpsplot.units.UVESpeed;
import briveto.gpsplot.units.UVLatitude;
import briveto.gpsplot.units.UVLongitude;
import briveto.gpsplot.view.DirectionView;
import briveto.gpsplot.view.MyView;

public class WayPointEditorActivity extends EditorTabActivity implements PickerListener
{
	// ===================================================
	// the element to edit
	// --------------------------------
	private GPSWayPoint wayPoint;
	
	/**
	 * The spinners and unit editors are kept as fields because parseValues and the click listeners
	 * read them back after setValues has built them.
	 */
	private EditorTabSpinner groups;
	private SimpleSpinner displayType;
	private SimpleSpinner displayName;
	private EditorTabSpinner alerts;
	private UVESpeed alertSpeed;
	private UVEDirection alertDirection;
	private UVEAltitude uveAlt;
	private UVELatitude uveLat;
	private UVELongitude uveLon;
	private DirectionView alertDirectionVue;

	// =================================================
	// init Interface
	// ------------------------------------------
	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override protected void setTabViews()
	{
		// There are four tabs, each with its own layout, and setValues looks up widgets from all
		// of them by id.
		tabViews = new MyTabActivity.MyTabView[]{
				new MyTabActivity.MyTabView(R.layout.waypoint_editor_1_desc, R.string.description),
				new MyTabActivity.MyTabView(R.layout.waypoint_editor_2_coord, R.string.coordinates),
				new MyTabActivity.MyTabView(R.layout.waypoint_editor_3_disp, R.string.display),
				new MyTabActivity.MyTabView(R.layout.waypoint_editor_4_alert, R.string.alert)
		};	
	}

	/**
	 * The "id" extra is passed as -1 when absent. The "groupId" extra defaults to the way point's
	 * current group, so that group is replaced only when an extra is given. A null bitmap is set
	 * to -1 because the image button and onPickerValue later read wayPoint.bitmap.
	 */
	@Override protected void init()
	{                
		// -----------------------------------------------------------
		// load the way point to edit
		// -----------------------------------------------------------
		wayPoint = new GPSWayPoint(getIntent().getIntExtra("id", -1));
		// Attach the way point to a group if specified in the extra
	    wayPoint.groupId = (short)getIntent().getIntExtra("groupId",wayPoint.groupId);
	    // ensure we have an icon associate to the waypoint (not null)
	    if(wayPoint.bitmap == null) wayPoint.setBitmap((short)-1);

	    setTitle(R.string.wp);
		setMenuId(R.menu.waypoint_editor);
	}

	@Override protected void setValues()
	{
		// The listeners below need the activity itself, since inside them this refers to the
		// listener.
		final WayPointEditorActivity activity = this;
		
	    ((EditText)findViewById(R.id.name)).setText(wayPoint.name);
	    ((EditText)findViewById(R.id.comment)).setText(wayPoint.comment);

	    
	    // -------------------------------------------------------------
	    // ---- gps positionning and current map positionning ----
	    // -------------------------------------------------------------
	    ((Button)findViewById(R.id.gspPos)).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
        		MyView.flashSelected(findViewById(R.id.gspPos), mHandler);
	        	// Fields are filled only with a fixed GPS position; otherwise a toast is shown and
	        	// the editors keep their values.
	        	if(Global.currentLocation.isFixed()) {
		        	// Each coordinate editor receives both latitude and longitude, as setXY does
		        	// below, and writes only its own field.
		        	uveLat.set(Global.currentLocation.getLatitude(), Global.currentLocation.getLongitude()).setEditor((Activity)activity, R.id.latitude, -1);
		        	uveLon.set(Global.currentLocation.getLatitude(), Global.currentLocation.getLongitude()).setEditor((Activity)activity, R.id.longitude, -1);
		    	    uveAlt.set((float)Global.currentLocation.getAltitude()).setEditor((Activity)activity, R.id.altitude, R.id.altitudeUnit);
	        	}
	        	else Global.application.toast(R.string.gpspos_not_fixed);	        	
	        }
	    });

	    ((Button)findViewById(R.id.curPos)).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
        		MyView.flashSelected(findViewById(R.id.curPos), mHandler);
	        	// The map centre button sets latitude and longitude only; unlike the GPS button,
	        	// it leaves the altitude untouched.
	        	uveLat.set(Global.application.MainActivity.mapView.getViewCtrLat(), Global.application.MainActivity.mapView.getViewCtrLon()).setEditor((Activity)activity, R.id.latitude, -1);
	        	uveLon.set(Global.application.MainActivity.mapView.getViewCtrLat(), Global.application.MainActivity.mapView.getViewCtrLon()).setEditor((Activity)activity, R.id.longitude, -1);
	        }
	    });

	    // -----------------------------------------
	    // To attach the way point to a group
	    // -----------------------------------------
	    groups = new EditorTabSpinner(this, R.id.group, wayPoint.groupId);
	    groups.set("waypointgroup", true);
	    // -----------------------------------------
	    // To define the way the way point is displayed on map
	    // -----------------------------------------
	    displayType = new SimpleSpinner(this, R.id.displayType, wayPoint.type);
	    displayType.set(R.array.wp_display_type);
	    // -----------------------------------------
	    // To define the name of the way point if displayed
	    // -----------------------------------------
	    displayName = new SimpleSpinner(this, R.id.displayName, wayPoint.displayName);
	    displayName.set(R.array.wp_display_name);
	    // -------------------------------------------
	    // To select the alert associated to a waypoint
	    // -------------------------------------------
	    alerts = new EditorTabSpinner(this, R.id.alert, wayPoint.alertId);
	    // Alerts are listed from the alert table, filtered by "type=0".
	    alerts.set("alert", "type=0",true);
		alertSpeed = new UVESpeed(true);	alertSpeed.set(wayPoint.alertSpeed).setEditor(this, R.id.alertSpeed, R.id.alertSpeedUnit);
		alertDirection = new UVEDirection(true);	alertDirection.set(wayPoint.alertDirection).setEditor(this, R.id.alertDirection, R.id.alertDirectionUnit);
		alertDirectionVue = (DirectionView)findViewById(R.id.alertDirectionView); alertDirectionVue.set(wayPoint.alertDirection);
			((EditText)findViewById(R.id.alertDirection)).setOnKeyListener(new View.OnKeyListener() {
			    // Every key updates the direction preview. Parse errors are swallowed so that
			    // partial input leaves the preview as it was, and returning false lets the
			    // EditText still handle the key.
			    public boolean onKey(View v, int keyCode, KeyEvent event) {
		            try {
		            	wayPoint.alertDirection = (short)alertDirection.getValue(R.string.error_editor_alertdirection);
		            	alertDirectionVue.set(wayPoint.alertDirection);
		            }
		            catch (Exception e) {
		            }
		            return false;
			    }
			}); 
			((ImageButton)findViewById(R.id.alertDirInvert)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		            try {
		            	wayPoint.alertDirection = (short)alertDirection.getValue(R.string.error_editor_alertdirection);
		            	// Adding 180 and wrapping at 360 reverses the direction. For example, 270
		            	// becomes 450 and then 90, while 30 becomes 210.
		            	wayPoint.alertDirection = (short)(wayPoint.alertDirection+180);
		            	if(wayPoint.alertDirection >= 360) wayPoint.alertDirection -= 360;
		            	alertDirectionVue.set(wayPoint.alertDirection);
		            	alertDirection.set(wayPoint.alertDirection).setEditor(activity, R.id.alertDirection, R.id.alertDirectionUnit);
		            }
		            catch (Exception e) {
		            	Global.application.toast(e.toString());
		            }
		        }
		    });
			
	    // -------------------------------------------
	    // Coordinates and altitude, then the image linked to the way point
	    // -------------------------------------------
 		uveLat = new UVELatitude();	uveLat.setXY(wayPoint.X, wayPoint.Y).setEditor(this, R.id.latitude, -1);
 		uveLon = new UVELongitude();uveLon.setXY(wayPoint.X, wayPoint.Y).setEditor(this, R.id.longitude, -1);
 		((TextView)findViewById(R.id.tvLatitude)).setText(new UVLatitude().title);
 		((TextView)findViewById(R.id.tvLongitude)).setText(new UVLongitude().title);
	    uveAlt = new UVEAltitude(true);	uveAlt.set(wayPoint.altitude).setEditor(this, R.id.altitude, R.id.altitudeUnit);
	    
		((ImageButton)findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				// The current image id is passed to the dialog, and the chosen image returns
				// through onPickerValue with the sender WAYPOINT_IMAGE_PICKER.
				WayPointImagePickerDialog dialog = new WayPointImagePickerDialog(activity, wayPoint.bitmap.id);
				dialog.setTitle(R.string.select_image);
				dialog.setListener(activity);
				dialog.show();
	        }
	    });
		
		// -----------------------------------------------------
		// To compute the direction based on the nearest track point from the way point
		// -----------------------------------------------------
		((Button)findViewById(R.id.alertDirFromTrack)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// find the track point nearest to the entered way point position, converted from
					// the display format (UTM or Swiss grid values are not degrees)
					MyLocation loc = new UVELatLon().getConvertion(uveLat.getValue(), uveLon.getValue());
					// This moves wayPoint in memory so that findNearest can search from the
					// entered position. Nothing is stored until parseValues commits.
					wayPoint.set(loc.getLatitude(), loc.getLongitude());
					// findNearest searches trackManager slot 0 and returns -1 when no point is
					// found, which leads to the toast instead.
					int idx = Global.trackManager[0].findNearest(wayPoint.X, wayPoint.Y);
					if(idx != -1) {
						alertDirection.set(Global.trackManager[0].track[idx].direction).setEditor(activity, R.id.alertDirection, R.id.alertDirectionUnit);
						alertDirectionVue.set(Global.trackManager[0].track[idx].direction);
					}
					else Global.application.toast(R.string.error_editor_unable_to_find_point);
				}
				catch(Exception e) {
					Global.application.toast(e.toString());
				}
			}
		});
		
		if(wayPoint.bitmap != null)
			((ImageButton)findViewById(R.id.image)).setImageBitmap(wayPoint.bitmap.bitmap);
		

	}

	
	@Override protected int parseValues() throws Exception
	{
		// The name is trimmed and must not be empty; each later getValue receives the error string
		// for its own field. commit is reached only if every read above it succeeds.
		wayPoint.name = ((EditText)findViewById(R.id.name)).getText().toString().trim();
		if(wayPoint.name.equals("")) throw(new Exception(Global.application.getResources().getString(R.string.error_editor_name)));
		wayPoint.comment = ((EditText)findViewById(R.id.comment)).getText().toString().trim();

		// --------------------------------------
		// Get latitude and longitude from UVE and set the way point position
		// --------------------------------------
		MyLocation loc = new UVELatLon().getConvertion(uveLat.getValue(), uveLon.getValue());
		wayPoint.set(loc.getLatitude(), loc.getLongitude());

		wayPoint.groupId = groups.getSelectedId();
		wayPoint.alertId = alerts.getSelectedId();
		wayPoint.alertSpeed = alertSpeed.getValue(R.string.error_editor_alertspeed);
		wayPoint.alertDirection = (short)alertDirection.getValue(R.string.error_editor_alertdirection);
		wayPoint.altitude = uveAlt.getValue(R.string.error_editor_altitude);
		wayPoint.type = displayType.getSelectedId();
		wayPoint.displayName = displayName.getSelectedId();
		
		wayPoint.commit();
		
		// The way point manager is flagged with UPDATE_REFRESH_CACHE only after the commit.
		Global.waypointManager.setDBUpdated(GPSWayPointManager.UPDATE_REFRESH_CACHE);

		return wayPoint.id;
	}

	@Override public void onPickerValue(int sender, int contextMenu, int value,	int extra, String strValue) {
		switch(sender) {
			case WAYPOINT_IMAGE_PICKER:
				// value is the image id picked in the dialog, and the button shows the new bitmap
				// at once.
				wayPoint.setBitmap((short)value);
				((ImageButton)findViewById(R.id.image)).setImageBitmap(wayPoint.bitmap.bitmap);
				break;
		}
	}

	@Override public void onChange(int id, int value)
	{
		// The superclass is notified first. An alert value of -1 means no alert, which disables
		// the speed, direction, track and invert controls and switches the invert icon to its dark
		// variant.
		super.onChange(id, value);
		switch(id) {
			case R.id.alert:
				findViewById(R.id.alertSpeed).setEnabled(value != -1);					
				findViewById(R.id.alertDirection).setEnabled(value != -1);
				findViewById(R.id.alertDirFromTrack).setEnabled(value != -1);
				findViewById(R.id.alertDirInvert).setEnabled(value != -1);
				((ImageButton)findViewById(R.id.alertDirInvert)).setImageResource(value != -1 ? R.drawable.ic_bt_reverse : R.drawable.ic_bt_reverse_dk);
				findViewById(R.id.alertDirectionView).setEnabled(value == -1 ? false : true);
				break;
		}
	}
}
