/*
 * Hosts a full-screen GraphicView and redraws it on every MESSAGE_UPDATE from the service, with no
 * throttling, through a handler registered in init(). Pause and resume are forwarded to the view.
 */
package briveto.gpsplot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import briveto.gpsplot.activity.MyActivity;
import briveto.gpsplot.gps.view.GraphicView;

public class GraphicActivity extends MyActivity {
	private GraphicView graphView;
	
	public Handler mHandler;
	
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = getApplicationContext();
		super.onCreate(savedInstanceState);
	}

	protected void init() {
		requestFullScreen();
		setContentView(R.layout.graphic);

		graphView = (GraphicView) findViewById(R.id.graphic);
		mHandler = new Handler() {
			@Override
			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {
				try {						
					switch (msg.what) {
					case NoniGPSPlotService.MESSAGE_UPDATE:
						graphView.invalidate();
						break;
					}
					super.handleMessage(msg);
				} catch (Exception e) {e.printStackTrace();}
			}
		};
		
		
		Global.application.registerHandler(this,mHandler, NoniGPSPlotService.MESSAGE_UPDATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Null-checked because graphView is only assigned in init().
		if (graphView != null) graphView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (graphView != null) graphView.onResume();
	}
}
