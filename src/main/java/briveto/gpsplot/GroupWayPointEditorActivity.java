/*
 * Edits many waypoints at once. The intent's "where" clause selects the rows, and the first
 * matching row serves as a template that fills the widgets. Only fields whose "update" checkbox is
 * ticked are written back. Touching a spinner or the speed field, or picking an image, ticks the
 * matching checkbox. parseValues collects the ticked fields and runs one database update over
 * every selected row through the ProgressMonitor. A second runnable then reports the row count,
 * returns it as the activity result and leaves the editor. setValues reads wayPoint, so init must
 * have run first.
 */
package briveto.gpsplot;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import briveto.gpsplot.activity.EditorActivity;
import briveto.gpsplot.dialog.WayPointImagePickerDialog;
import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.gps.GPSWayPointManager;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tools.EditorSpinner;
import briveto.gpsplot.tools.ProgressMonitor;
import briveto.gpsplot.tools.SimpleSpinner;
import briveto.gpsplot.units.UVESpeed;

public class GroupWayPointEditorActivity extends EditorActivity implements PickerListener {
	
	
	private ProgressMonitor progressMonitor;
	private UVESpeed alertSpeed;
	private SimpleSpinner displayType;
	private SimpleSpinner displayName;
	private EditorSpinner alerts;
	private GPSWayPoint wayPoint;
	/**
	 * Row count from the update. It is written by the worker runnable and read afterwards by the
	 * finishing runnable for the toast and the result code.
	 */
	private int nbUpdated;

    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    }

    @Override
	protected void init() {
    	setContentView(R.layout.group_update);
		// Stays -1 when the where clause matches no row, and that -1 is handed to GPSWayPoint as
		// is.
		int id = -1;
		// The selection may match many waypoints, but only the first row's id is read; that row
		// supplies the defaults shown in the widgets.
		Cursor c = Global.dbManager.get("waypoint", 
				new String[]{"id"}, getIntent().getStringExtra("where"));
		if (c.moveToFirst()) {
			id = c.getInt(0);
		}
		c.close();
		
		//load the waypoint
		wayPoint = new GPSWayPoint(id);
		progressMonitor = new ProgressMonitor(this,new Handler());
		setTitle(R.string.edit);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void setValues() {
		displayType = new SimpleSpinner(this,R.id.displayType,wayPoint.type);
		displayType.set(R.array.wp_display_type);
		displayName = new SimpleSpinner(this,R.id.displayName,wayPoint.displayName);
		displayName.set(R.array.wp_display_name);
		alerts = new EditorSpinner(this,R.id.alert, wayPoint.alertId);
		// Only proximity alerts (type 0) belong to waypoints, as in the single-point editor.
		alerts.set("alert","type=0",true);
		//Set editor for alert speed
		alertSpeed = new UVESpeed(true);
		// The speed editor starts from the template's stored alert speed and is bound to both the
		// value field and its unit selector.
		alertSpeed.set(wayPoint.alertSpeed).setEditor(this,R.id.alertSpeed,R.id.alertSpeedUnit);

		final GroupWayPointEditorActivity activity = this;
		// The image checkbox is ticked when an image is picked, not when the dialog opens.
		findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				WayPointImagePickerDialog d = new WayPointImagePickerDialog(
						activity,wayPoint.bitmap == null ? -1 : (int) wayPoint.bitmap.id);
				d.setTitle(R.string.select_image);
				d.setListener(activity);
				d.show();
			}
		});
		// Each touch listener returns false, so the touch still reaches the widget and opens it
		// normally. Merely touching a widget ticks its checkbox even if the value is left
		// unchanged, and that unchanged template value is then written to every selected row.
		findViewById(R.id.displayType).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				((CheckBox)findViewById(R.id.updateType)).setChecked(true);
				return false;
			}
		});
		findViewById(R.id.displayName).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				((CheckBox)findViewById(R.id.updateDisplayName)).setChecked(true);
				return false;
			}
		});
		findViewById(R.id.alert).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				((CheckBox)findViewById(R.id.updateAlert)).setChecked(true);
				return false;
			}
		});
		findViewById(R.id.alertSpeed).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				((CheckBox)findViewById(R.id.updateAlertSpeed)).setChecked(true);
				return false;
			}
		});
		if (wayPoint.bitmap != null) {
			((ImageButton)findViewById(R.id.image)).setImageBitmap(wayPoint.bitmap.bitmap);
		}

	}

	@Override
	protected int parseValues() throws Exception {
		int ret;
		final ContentValues values = new ContentValues();
		if (((CheckBox)findViewById(R.id.updateImage)).isChecked()) {
			// Uses the bitmap set by onPickerValue, which is also where this checkbox gets ticked.
			values.put("bitmap_id", wayPoint.bitmap.id);
		}
		if (((CheckBox)findViewById(R.id.updateAlert)).isChecked()) {
			values.put("alert_id", alerts.getSelectedId());
		}
		if (((CheckBox)findViewById(R.id.updateAlertSpeed)).isChecked()) {
			// The speed is stored as an integer: the editor value times DBManager.FLOAT_FACTOR,
			// truncated by the int cast. Reading it through getValue with an error resource can
			// throw, which aborts parseValues before any database write.
			values.put("alert_speed", (int) (DBManager.FLOAT_FACTOR * alertSpeed
					.getValue(R.string.error_editor_alertspeed)));
		}
		if (((CheckBox)findViewById(R.id.updateType)).isChecked()) {
			values.put("type", displayType.getSelectedId());
		}
		if (((CheckBox)findViewById(R.id.updateDisplayName)).isChecked()) {
			values.put("display_name", displayName.getSelectedId());
		}

		// With nothing ticked it returns 0 and touches no data. Otherwise it starts the update and
		// returns -1, and leaving the editor happens later in the finishing runnable.
		if (values.size() == 0) {
			ret = 0;
		} else {
			progressMonitor.run(new Runnable() {
				public void run() {
					// Runs the update with the same where clause used in init, so every matching
					// waypoint changes, not only the template row; the returned count is narrowed
					// to int.
					nbUpdated = (int)Global.dbManager.update("waypoint",
							getIntent().getStringExtra("where"), values);
					//Signal update of waypoints without changing DB
					Global.waypointManager.setDBUpdated(GPSWayPointManager.UPDATE_INVALIDATE);
				}
			}, new Runnable() {
				public void run() {
					Global.application.toast(getResources().getString(R.string.wp_updated,nbUpdated));
					// The caller receives the number of updated rows as the result code.
					setResult(nbUpdated);
					doOnBack();
				}
			});
			ret = -1;
		}
	   	return ret;
	}
	
	@Override
	public void onPickerValue(int sender, int contextMenu, int value,
			int extra, String strValue) {
		
		switch (sender) {
		case WAYPOINT_IMAGE_PICKER:
				// The picker's value is the bitmap id, narrowed to short. After setBitmap, the
				// button preview and the checkbox are updated so the new image is saved.
				wayPoint.setBitmap((short) value);
				((CheckBox)findViewById(R.id.updateImage)).setChecked(true);
				((ImageButton)findViewById(R.id.image)).setImageBitmap(wayPoint.bitmap.bitmap);
				break;
		}
	}
	
	@Override
	public void onChange(int id, int value) {
		super.onChange(id, value);
		switch (id) {
		case R.id.alert:
			// A value of -1 means no alert is selected, and the speed field is disabled in that
			// case.
			findViewById(R.id.alertSpeed).setEnabled(value != -1);
			break;
		}
	}

}
