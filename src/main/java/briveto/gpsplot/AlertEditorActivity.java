package briveto.gpsplot;

import android.os.Bundle;
import android.widget.CheckBox;

import briveto.gpsplot.activity.EditorActivity;
import briveto.gpsplot.gps.Alert;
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
	private Alert alert;
	private SoundSpinner sounds;
	private UnitValueEditor uveValue; 
	private EditorSpinner upDown;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // alert types: 0 proximity, 1 altitude, 2 uneven, 3 speed, 4 climb speed, 5 timer
    @Override
    protected void init() {
    	setTitle(R.string.alert);
    	alert = new Alert((short)getIntent().getIntExtra("id",-1));
    	alert.type=(short) getIntent().getIntExtra("type",alert.type);
    	// Only a new alert (id -1) gets a per-type default threshold. An existing alert keeps the
    	// dist it already has.
    	if (alert.id == -1)
    		switch (alert.type) {
    		case 5: alert.dist = 60; break;
    		case 0: alert.dist = (float) 0.4; break;
    		case 1: alert.dist = 2; break;
    		case 3: alert.dist = 130; break;
    		case 4: alert.dist = 50; break;
    		case 2: alert.dist = 400; break;
    		}
    	// Each layout must hold the view ids that setValues and parseValues look up for that type.
    	switch (alert.type) {
		case 5: setContentView(R.layout.alert_timer_editor); break;
    	case 0: setContentView(R.layout.alert_proxy_editor); break;
    	case 1: setContentView(R.layout.alert_altitude_editor); break;
    	case 2: setContentView(R.layout.alert_uneven_editor); break;
    	case 3: setContentView(R.layout.alert_speed_editor); break;
    	case 4: setContentView(R.layout.alert_climbspeed_editor); break;	
    	}
     }

     @Override
     protected void setValues() {
      	sounds = new SoundSpinner(this,R.id.sound,alert.sound_id);
     	switch (alert.type) {
		case 5: uveValue = new UVEDelay(); break;
     	case 0: 
     		uveValue = new UVEDistance(false,-1);
     		((CheckBox)findViewById(R.id.onWayOnly)).setChecked(alert.onTheWay);
     		break;
     	case 1: 
     		uveValue = new UVEAltitude(false);  
     		upDown = new EditorSpinner(this,R.id.upDown,(short)alert.upDown);
     		upDown.set(R.array.alert_up_down);
     		break;
     	case 2: 
     		uveValue = new UVEAltitude(false); 
     		upDown = new EditorSpinner(this,R.id.upDown,(short)alert.upDown);
     		upDown.set(R.array.alert_up_down);
     		break;
     	case 3: 
     		uveValue = new UVESpeed(false);  
     		upDown = new EditorSpinner(this,R.id.upDown,(short)alert.upDown);
     		upDown.set(R.array.alert_hight_low);
     		break;
     	case 4: 
     		uveValue = new UVEClimbSpeed();
     		upDown = new EditorSpinner(this,R.id.upDown,(short)alert.upDown);
     		upDown.set(R.array.alert_up_down);
     		break;
     	}     	
    	uveValue.set(alert.dist).setEditor(this,R.id.value,R.id.valueUnit);  
     	((CheckBox)findViewById(R.id.enabled)).setChecked(alert.enabled);
     	
     	// Uneven (2) and timer (5) alerts have no repeat checkbox, so it is neither set nor read
     	// for them.
     	if (alert.type != 2 && alert.type != 5) {
	     	((CheckBox)findViewById(R.id.repeat)).setChecked(alert.repeat);
	     	findViewById(R.id.repeat).setEnabled(alert.type != 2);
     	}
     }

     @Override
     protected int parseValues() throws Exception {
    	 // The parsed value is written back so the field shows exactly what will be stored.
    	 alert.dist = uveValue.getValue(R.string.error_editor_altitude);
    	 uveValue.set(alert.dist);
    	 
    	 alert.enabled=((CheckBox)findViewById(R.id.enabled)).isChecked(); 	
     	if (alert.type != 2 && alert.type != 5)
    	 alert.repeat=((CheckBox)findViewById(R.id.repeat)).isChecked();
    	
    	alert.sound_id=(short) sounds.getSelectedId();
    	
    	switch (alert.type) {
    	case 0: 
    		// Proximity alerts are capped at 1. The error shows that cap formatted as a distance.
    		if (alert.dist > 1)
    			throw new Exception(getResources().getString(R.string.error_editor_hight_value)+" "+new UVDistance(true).set((float) 1).toString());
    		alert.onTheWay= ((CheckBox)findViewById(R.id.onWayOnly)).isChecked();
    		break;
      	case 1: 
      	case 2: 
      	case 3:
      	case 4: 
      		alert.upDown = (byte) upDown.getSelectedId();
      		break;
    	}   	
    	// The alert is committed before the managers refresh, so they see the new row. The
    	// returned id is read after the commit.
    	alert.setDefaultName();
    	alert.commit();
    	Global.alertManager.updateStatisticManager();
    	Global.waypointManager.setDBUpdated(2);
    	return alert.id;
     }

 	@Override
 	public void onChange(int id,int type) {
 		super.onChange(id, type);
 		switch (id) {
 		case R.id.upDown:
 			// Choosing entry 2 in the up/down spinner clears and locks the repeat box. Any other
 			// entry unlocks it. Uneven alerts are skipped because their layout has no repeat box.
 			if (alert.type != 2)
 	 			if (type == 2) {
 	 				((CheckBox)findViewById(R.id.repeat)).setChecked(false);
 	 				findViewById(R.id.repeat).setEnabled(false);
 	 			} else findViewById(R.id.repeat).setEnabled(true);
 			break;
 		}
 	}
}
