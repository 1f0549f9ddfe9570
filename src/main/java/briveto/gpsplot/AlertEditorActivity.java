/*
 * Creates or edits one Alert whose id and type come from the Intent extras. init seeds a default
 * threshold for a new alert (id -1) and picks the layout for its type. setValues fills that
 * layout's widgets and needs the content view init set. parseValues reads the widgets back,
 * validates them, commits the alert, then refreshes the alert statistics and the waypoint cache
 * and returns the alert id. onChange turns the repeat checkbox on or off according to the up/down
 * spinner.
 */
package briveto.gpsplot;

import android.os.Bundle;
import android.widget.CheckBox;

import briveto.gpsplot.activity.EditorActivity;
import briveto.gpsplot.gps.Alert;
import briveto.gpsplot.gps.AlertManager;
import briveto.gpsplot.gps.GPSWayPointManager;
import briveto.gpsplot.tools.EditorSpinner;
import briveto.gpsplot.tools.SoundSpinner;
import briveto.gpsplot.units.UVDistance;
import briveto.gpsplot.units.UVEAltitude;
import briveto.gpsplot.units.UVEClimbSpeed;
import briveto.gpsplot.units.UVEDelay;
import briveto.gpsplot.units.UVEDistance;
import briveto.gpsplot.units.UVESpeed;
import briveto.gpsplot.units.UnitValueEditor;

public class AlertEditorActivity extends EditorActivity {
	/**
	 * The single alert being edited, shared by init, setValues, parseValues and onChange.
	 */
	private Alert alert;
	private SoundSpinner sounds;
	/**
	 * Unit editor matching the alert type, created in setValues and read in parseValues.
	 */
	private UnitValueEditor uveValue; 
	/**
	 * Only assigned for altitude, uneven, speed and climb-speed alerts; parseValues reads it only
	 * for those same types.
	 */
	private EditorSpinner upDown;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // alert types: 0 proximity, 1 altitude, 2 uneven, 3 speed, 4 climb speed, 5 timer
    @Override
    protected void init() {
    	setTitle(R.string.alert);
    	// The id extra defaults to -1 (a new alert). The type extra, when present, overrides the
    	// alert's type, and otherwise the alert keeps its own type.
    	alert = new Alert((short)getIntent().getIntExtra("id",-1));
    	alert.type=(short) getIntent().getIntExtra("type",alert.type);
    	// Defaults apply only to new alerts, so editing keeps the stored threshold; for example, a
    	// new proximity alert starts at 0.4.
    	if (alert.id == -1)
    		switch (alert.type) {
    		case Alert.TIMER: alert.dist = 60; break;
    		case Alert.PROXY: alert.dist = (float) 0.4; break;
    		case Alert.ALTITUDE: alert.dist = 2; break;
    		case Alert.SPEED: alert.dist = 130; break;
    		case Alert.CLIMB_SPEED: alert.dist = 50; break;
    		case Alert.MOVING_BOTH: alert.dist = 400; break;
    		}
    	switch (alert.type) {
		case Alert.TIMER: setContentView(R.layout.alert_timer_editor); break;
    	case Alert.PROXY: setContentView(R.layout.alert_proxy_editor); break;
    	case Alert.ALTITUDE: setContentView(R.layout.alert_altitude_editor); break;
    	case Alert.MOVING_BOTH: setContentView(R.layout.alert_uneven_editor); break;
    	case Alert.SPEED: setContentView(R.layout.alert_speed_editor); break;
    	case Alert.CLIMB_SPEED: setContentView(R.layout.alert_climbspeed_editor); break;	
    	}
     }

     @Override
     protected void setValues() {
      	// The sound spinner starts on the alert's stored sound id.
      	sounds = new SoundSpinner(this,R.id.sound,alert.sound_id);
     	// The uneven type reuses the altitude editor. Speed alerts label the spinner with high/low
     	// entries, while the other spinner types use up/down entries.
     	switch (alert.type) {
		case Alert.TIMER: uveValue = new UVEDelay(); break;
     	case Alert.PROXY: 
     		uveValue = new UVEDistance(false,-1);
     		((CheckBox)findViewById(R.id.onWayOnly)).setChecked(alert.onTheWay);
     		break;
     	case Alert.ALTITUDE: 
     		uveValue = new UVEAltitude(false);  
     		upDown = new EditorSpinner(this,R.id.upDown,(short)alert.upDown);
     		upDown.set(R.array.alert_up_down);
     		break;
     	case Alert.MOVING_BOTH: 
     		uveValue = new UVEAltitude(false); 
     		upDown = new EditorSpinner(this,R.id.upDown,(short)alert.upDown);
     		upDown.set(R.array.alert_up_down);
     		break;
     	case Alert.SPEED: 
     		uveValue = new UVESpeed(false);  
     		upDown = new EditorSpinner(this,R.id.upDown,(short)alert.upDown);
     		upDown.set(R.array.alert_hight_low);
     		break;
     	case Alert.CLIMB_SPEED: 
     		uveValue = new UVEClimbSpeed();
     		upDown = new EditorSpinner(this,R.id.upDown,(short)alert.upDown);
     		upDown.set(R.array.alert_up_down);
     		break;
     	}     	
    	// Shows the threshold in the editor bound to the value and unit views; this needs the
    	// switch above to have set uveValue for the alert's type.
    	uveValue.set(alert.dist).setEditor(this,R.id.value,R.id.valueUnit);  
     	((CheckBox)findViewById(R.id.enabled)).setChecked(alert.enabled);
     	
     	if (alert.type != Alert.MOVING_BOTH && alert.type != Alert.TIMER) {
	     	((CheckBox)findViewById(R.id.repeat)).setChecked(alert.repeat);
	     	findViewById(R.id.repeat).setEnabled(alert.type != Alert.MOVING_BOTH);
     	}
     }

     @Override
     protected int parseValues() throws Exception {
    	 // The parsed threshold is written back into the editor, so the field shows the value that
    	 // was actually stored.
    	 alert.dist = uveValue.getValue(R.string.error_editor_altitude);
    	 uveValue.set(alert.dist);
    	 
    	 alert.enabled=((CheckBox)findViewById(R.id.enabled)).isChecked(); 	
     	if (alert.type != Alert.MOVING_BOTH && alert.type != Alert.TIMER)
    	 alert.repeat=((CheckBox)findViewById(R.id.repeat)).isChecked();
    	
    	alert.sound_id=(short) sounds.getSelectedId();
    	
    	switch (alert.type) {
    	case Alert.PROXY: 
    		// A proximity distance above AlertManager.MAX_PROXY_DIST throws before commit, so
    		// nothing is saved. The message ends with the limit formatted as a distance.
    		if (alert.dist > AlertManager.MAX_PROXY_DIST)
    			throw new Exception(getResources().getString(R.string.error_editor_hight_value)+" "+new UVDistance(true).set(AlertManager.MAX_PROXY_DIST).toString());
    		alert.onTheWay= ((CheckBox)findViewById(R.id.onWayOnly)).isChecked();
    		break;
      	case Alert.ALTITUDE: 
      	case Alert.MOVING_BOTH: 
      	case Alert.SPEED:
      	case Alert.CLIMB_SPEED: 
      		// The spinner's selected id is stored in a byte.
      		alert.upDown = (byte) upDown.getSelectedId();
      		break;
    	}   	
    	// The default name is set before commit so the saved record carries it. The statistics and
    	// waypoint-cache refreshes then run against the committed data.
    	alert.setDefaultName();
    	alert.commit();
    	Global.alertManager.updateStatisticManager();
    	Global.waypointManager.setDBUpdated(GPSWayPointManager.UPDATE_REFRESH_CACHE);
    	return alert.id;
     }

 	@Override
 	public void onChange(int id,int type) {
 		// The base handler runs first; this class reacts only to the up/down spinner.
 		super.onChange(id, type);
 		switch (id) {
 		case R.id.upDown:
 			// When the selection equals Alert.UNEVEN, repeat is cleared and locked; any other
 			// selection unlocks it without changing its checked state.
 			if (alert.type != Alert.MOVING_BOTH)
 	 			if (type == Alert.UNEVEN) {
 	 				((CheckBox)findViewById(R.id.repeat)).setChecked(false);
 	 				findViewById(R.id.repeat).setEnabled(false);
 	 			} else findViewById(R.id.repeat).setEnabled(true);
 			break;
 		}
 	}
}
