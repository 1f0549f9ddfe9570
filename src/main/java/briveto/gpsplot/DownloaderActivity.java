/*
 * Lets the user choose an area around the map centre, given as a distance each way, plus a set of
 * zoom levels. It shows the resulting tile count and starts a TileDownloader thread for them. The
 * distance and zoom flags live in static fields, so a recreated activity keeps them while
 * activityProcess is set; otherwise init() computes fresh defaults from the current map. Every
 * edit of the distance or a zoom box reruns updateNbTile(), which rebuilds the bounds in
 * setFromTo() and recounts. startDownload() passes those same bounds and flags to the downloader.
 */
package briveto.gpsplot;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import briveto.gpsplot.activity.MyActivity;
import briveto.gpsplot.gps.GPSPoint;
import briveto.gpsplot.tools.TileDownloader;
import briveto.gpsplot.units.UVDistance;
import briveto.gpsplot.units.UVEDistance;
import briveto.gpsplot.units.Units;

public class DownloaderActivity extends MyActivity {
	private static float value = 0;
    private Handler handler;
    
    private CheckBox[] zoomCB;
    private TextView nbTile;
	private static boolean[] zoom = null;
	
	private double fromX;
	private double fromY;
	private double toX;
	private double toY;
	
	private UVEDistance distance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		setTitle(R.string.downloader_title);
		setContentView(R.layout.downloader);
		handler = new Handler();
		
		distance = new UVEDistance(false, 1);

		if (activityProcess == null) {
			// Index 0 is unused, and zooms 1 to 21 use slots 1 to 21. The default distance is the
			// map's km per pixel times the screen diagonal over 1.7, rounded to 0.1 and never
			// below 0.1. For example, 0.004 km/px with a diagonal of 1000 gives about 2.35, stored
			// as 2.4.
			zoom = new boolean[22];
			double tmp = Global.application.MainActivity.getMapView().getKmPerPixel() * Global.diagonal / 1.7;
			tmp = Math.round(10D * tmp) / 10.0;
			if (tmp < 0.1) tmp = 0.1;
			value = (float) tmp;
		}
		
		distance.set(value);
		distance.setEditor(this, R.id.value, R.id.valueUnit);
		((TextView) findViewById(R.id.value)).addTextChangedListener(new TextWatcher(){
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateNbTile();
			}
    	});
		int dspz = (int) Global.application.MainActivity.getMapView().getViewZoom();
		int MaxNb = 4;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			MaxNb = 6;
		// Starting above MaxNb forces a new row for the first box. Each row then holds MaxNb
		// boxes: 4 in portrait and 6 in landscape.
		int nb=MaxNb + 1;
		LinearLayout layout=null;
		zoomCB = new CheckBox[22];
		float textSize = 16f; 
		for (int z = 1; z <= 21; z++) {
			if (nb >= MaxNb) {
				layout = new LinearLayout(this);
				layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				((LinearLayout) findViewById(R.id.zoom)).addView(layout);
				nb = 0;
			}
			zoomCB[z] = new CheckBox(this);
			zoomCB[z].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			zoomCB[z].setTextSize(textSize);
			double pix = 256.0;
			// Earth circumference in km, scaled by latitude and zoom level
			double kp = (40075.016685578485 * Math.cos(Global.application.MainActivity.mapView.getViewCtrLat() * Math.PI / 180.0)) / (pix * Math.pow(2,z)*Global.density);
			// ds is the distance spanned by a fifth of the screen width at this zoom, in km.
			float ds = (float) ((Global.width * kp) / 5);
			float fact = 1f;
			// Below 0.1 mile the label switches to the feet factor. In marine units, below 0.1
			// nautical mile it falls back to factor 1, the metric scale.
			switch (Global.getPreferenceInt("display_unit", 0)) {
				case Units.DISPLAY_UNITS_ANGLO:
					fact = Units.MI_FACT;
					if (ds * fact < 0.1) fact = Units.FEET_FACT;
					break;
				case Units.DISPLAY_UNITS_MARINE:
					fact = Units.MN_FACT;
					if (ds * fact < 0.1) fact = 1f;
					break;
				default:;
			}
			ds *= ((float) 1000) * fact;
			// Rounds to one significant digit. For example, 3456 m gives mult 1000 and
			// round(3.456) = 3, so the label is 3000 m, divided back to 3 km. For ds below 1 the
			// truncated log is 0, so mult is 1.
			int mult = (int)Math.pow(10, (int)(Math.log10(ds)+0.000001));
			if (mult <= 1) mult = 1;
			float Unit = Math.round(ds / mult);
			if (Unit == 0) Unit = 1;
			else Unit = Unit * mult;
			Unit = Unit / ( ((float) 1000) * fact  ); 
			zoomCB[z].setText(new UVDistance(true).set(Unit).toString());
			// A fresh start checks the displayed zoom and the next one, while a recreated activity
			// restores the saved flags. Only zooms up to five above the displayed one can be
			// chosen.
			if (activityProcess == null)
				zoomCB[z].setChecked(z==dspz || z ==dspz+1);
			else
				zoomCB[z].setChecked(zoom[z]);
			zoomCB[z].setEnabled(z < dspz + 6);
			// The listener is attached after the initial setChecked, so building the boxes
			// triggers no recount.
			zoomCB[z].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateNbTile();
				}
			});
			layout.addView(zoomCB[z]);
			nb++;
		}
		nbTile = (TextView) findViewById(R.id.nbtile);
		updateNbTile();
		((Button) findViewById(R.id.start)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload();
			}
		});
	}
	
	private void startDownload() {
		// Refreshes bounds and zoom flags from the widgets before they are passed to the
		// downloader. An invalid distance, shown as "?", starts nothing.
		updateNbTile();
		if (nbTile.getText().toString().equals("?")) return;

		// Receives the static zoom array itself, just filled by setFromTo(). Keeping the
		// downloader in activityProcess is what makes a recreated activity keep value and zoom.
		activityProcess = new TileDownloader(this, fromX, fromY, toX, toY, zoom, Global.tileManager.getSource(), ((CheckBox) findViewById(R.id.overwrite)).isChecked());
		new Thread(activityProcess).start();
	}

	public void setFromTo() {
		GPSPoint point = new GPSPoint();
		point.setXY(Global.application.MainActivity.getMapView().getViewCtrX(),
					Global.application.MainActivity.getMapView().getViewCtrY());
		// Moving by -value and then +2 × value from the centre makes the X range span twice the
		// distance, capped at 2 X units past fromX. fromY is the centre moved by +value and toY
		// the centre moved by -value.
		point.moveDist(-value, 0);
		fromX = point.X;
		point.moveDist(value*2, 0);
		toX = point.X;
		if (toX > fromX + 2)
			toX = fromX + 2;
		point.setXY(Global.application.MainActivity.getMapView().getViewCtrX(),
					Global.application.MainActivity.getMapView().getViewCtrY());
		point.moveDist(0, value);
		fromY = point.Y;
		point.moveDist(0, -value*2);
		toY = point.Y;
		for (int z = 1; z <= 21; z++)
			zoom[z] = zoomCB[z].isChecked();
	}
	
	public void updateNbTile() {
		try {
			// Any exception from reading the distance, computing the bounds or counting the tiles
			// ends in "?".
			value = distance.getValue(R.string.error_editor_distance); 
			setFromTo();
			nbTile.setText(""+TileDownloader.getNbTile(fromX, fromY, toX, toY, zoom, Global.tileManager.getSource()));
		} catch (Exception e) {
			nbTile.setText("?");
		}
	}
}
