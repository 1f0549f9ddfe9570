/*
 * Shows a full-screen grid of live values for one of four dashboards, chosen by the "number"
 * intent extra, and redraws it when the service posts location updates. init() builds the layout,
 * hands the grid its value container and number, prepares statistics and registers the handler.
 * Menus, the back key and pause/resume are forwarded to the grid.
 */
package briveto.gpsplot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import briveto.gpsplot.activity.MyActivity;
import briveto.gpsplot.view.GridValueView;

public class DashboardActivity extends MyActivity {
	private GridValueView gridView;
	
	private int number;
	
	public Handler mHandler;
	
	private Context context;
	private RelativeLayout valueContent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = getApplicationContext();
		requestFullScreen();
		super.onCreate(savedInstanceState);
	}


	protected void init() {
		// The extra defaults to 0. Values outside 0 to 3 keep the activity's default title but are
		// still passed to the grid.
		number = getIntent().getIntExtra("number", 0);
		
		switch(number) {
			case 0: setTitle(R.string.dashboard_1); break; 
			case 1: setTitle(R.string.dashboard_2); break; 
			case 2: setTitle(R.string.dashboard_3); break; 
			case 3: setTitle(R.string.dashboard_4); break; 
			default: break; 
		}
		
		setContentView(R.layout.dashboard);

		gridView = (GridValueView) findViewById(R.id.gridView);
		valueContent = (RelativeLayout) findViewById(R.id.valueContent);
		
		gridView.setValues(valueContent, number);

		mHandler = new Handler() {
			private long last;
			@Override
			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {
				try {						
					switch (msg.what) {
					// The first update always redraws because last starts at 0. Updates inside the
					// 500 ms window are dropped rather than queued, and the next message after the
					// window brings the grid up to date.
					case NoniGPSPlotService.MESSAGE_UPDATE:
						// Refresh the grid at most every 500 ms
						if (System.currentTimeMillis() > last) {
							gridView.onLocationUpdated();
							last = System.currentTimeMillis() + 500; 
						}
						break;
					}
					super.handleMessage(msg);
				} catch (Exception e) {e.printStackTrace();}
			}
		};
		
		Global.statisticManager.init();

		registerForContextMenu(gridView);
		
		Global.application.registerHandler(this,mHandler, NoniGPSPlotService.MESSAGE_UPDATE);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		gridView.inflateMenu(menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		gridView.startAction(item.getItemId());
		return false; 
	}

	@Override
	public void onPause() {
		super.onPause();
		if (gridView != null) gridView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (gridView != null) gridView.onResume();
		
		// Shows a toast whenever the map reports a track start other than -1.
		if (Global.application.MainActivity.mapView.getStartOnTrack() != -1) {
			Global.application.toast(R.string.statistic_ontrack);
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// While the grid has an action in progress, back resets it to ACTION_NONE and is consumed
		// without leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && (gridView.getAction() != GridValueView.ACTION_NONE)) {
			gridView.startAction(GridValueView.ACTION_NONE);
		} else
			ret = super.onKeyDown(keyCode, event);
		
	 	return ret;
	}
}
