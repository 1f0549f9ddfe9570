/*
 * Shows the live statistics kept by Global.statisticManager as a list. Each StatisticElement
 * caches its own row view, built and refreshed by updateElement. The adapter calls updateElement
 * while drawing, and a handler calls it for every element on service update messages, at most once
 * per 500 ms. Entries without a value are headers styled by nesting level. Entries with a value
 * show the value, its unit and a location icon when a defined GPS point is attached. Clicking such
 * an entry moves the main map to that point and returns to it.
 */
package briveto.gpsplot;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import briveto.gpsplot.activity.PickerActivity;
import briveto.gpsplot.gps.GPSPoint;
import briveto.gpsplot.gps.StatisticElement;
import briveto.gpsplot.view.PickerElementView;

public class StatisticPickerActivity extends PickerActivity {

	/**
	 * Registered with the application in init for MESSAGE_UPDATE, so it receives service updates
	 * while this list exists.
	 */
	public Handler mHandler;

	public StatisticPickerActivity() {
		super("StatisticPickerActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private StatisticAdapter adapter;

	@Override
	protected void init() {
		protectedElements = true;
		sender = 2;
		mHandler = new Handler() {
			// Earliest time of the next refresh; it starts at 0, so the first update message
			// always refreshes.
			private long last;
			@Override
			public void handleMessage(Message msg) {
				try {
					switch(msg.what) {
					case NoniGPSPlotService.MESSAGE_UPDATE:
						// throttle refreshes to at most one every 500 ms
						if ( System.currentTimeMillis() > last ) {
							Global.statisticManager.update();
							for ( int i=0; i!=Global.statisticManager.statistics.size(); i++ ) updateElement(i, null);
							// Example: a refresh at t=1000 sets last to 1500, so messages up to
							// 1500 ms are skipped.
							last = System.currentTimeMillis() + 500;
						}
						break;
					}
					super.handleMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		setContentView(R.layout.simple_list);
		listElements = (ListView) findViewById(R.id.list);
		// The manager is initialised before its statistics list is handed to setElements and the
		// adapter.
		Global.statisticManager.init();
		setElements( Global.statisticManager.statistics );
		noGroupSelect = true;
		noElementSelect = true;
		// The adapter holds the visible statistics, but getView passes only the position to
		// updateElement, which indexes the full statistics list.
		adapter = new StatisticAdapter(this, R.layout.simple_list, Global.statisticManager.getVisibleStatistics() );
		listElements.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		registerListForOnClick();
		Global.application.registerHandler(this, mHandler, NoniGPSPlotService.MESSAGE_UPDATE);
	}

	/**
	 * A position outside the statistics list returns convertView unchanged. The row layout is
	 * picked once, at first inflation, by whether value is null; later calls only rewrite text,
	 * icon, colour and padding on the cached view.
	 */
	public View updateElement(int position, View convertView) {
		if (position < Global.statisticManager.statistics.size() ) {
			StatisticElement se = Global.statisticManager.statistics.get( position );
			if ( se.view == null ) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if ( se.value == null )
					se.view = vi.inflate(R.layout.simple_element_title, null);
				else
					se.view = vi.inflate(R.layout.statistic_icon_element, null);
			}
			TextView title = (TextView)se.view.findViewById(R.id.name);
			title.setText( se.title );
			if ( se.value != null ) {
				int exp = R.drawable.none;
				((TextView)se.view.findViewById(R.id.value)).setText( se.value.value );
				((TextView)se.view.findViewById(R.id.valueUnit)).setText( se.value.unit );
				// The location icon appears only when the point has the DEFINED status bit; the
				// same test gates clicks in onElementClick.
				if ( se.value.gpsPoint!=null && ( se.value.gpsPoint.status & GPSPoint.DEFINED ) != 0 ) exp=android.R.drawable.ic_menu_mylocation;
				((ImageView)se.view.findViewById(R.id.expender)).setImageResource(exp);
				// Indents value rows one step less than headers: level 2 at density 1.5 gives
				// (2-1)*20*1.5 = 30 px.
				se.view.findViewById(R.id.expender).setPadding( (int) ((se.level-1)*20*Global.density), 0, 0, 0);
			} else {
				// Headers get darker and smaller with depth: level 1 gives grey 40 and text size
				// 22, level 2 gives grey 32 and size 19.
				se.view.setBackgroundColor( Color.rgb(48-se.level*8, 48-se.level*8, 48-se.level*8) );
				title.setText( se.name );
				title.setTextSize( 25-se.level*3 );
				title.setPadding( (int) (se.level*20*Global.density), 0, 0, 0);
			}
			se.view.invalidate();
			convertView = se.view;
		}
		return convertView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Global.statisticManager.update();
		for ( int i=0; i!=Global.statisticManager.statistics.size(); i++ ) updateElement(i, null);
		// A toast is shown when the map's getStartOnTrack is not -1.
		if ( Global.application.MainActivity.mapView.getStartOnTrack() != -1 ) Global.application.toast(R.string.statistic_ontrack);
	}

	private class StatisticAdapter extends ArrayAdapter<StatisticElement> {
		public StatisticAdapter(Context context, int textViewResourceId, ArrayList<StatisticElement> items) {
			super(context, textViewResourceId, items);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			return updateElement(position, convertView);
		}
	}

	@Override
	protected void onElementExpend(PickerElementView el) {
	}

	@Override
	protected void onElementClick(PickerElementView el) {
		StatisticElement se = ((StatisticElement) el);
		if ( se.value!=null && se.value.gpsPoint!=null && ( se.value.gpsPoint.status & GPSPoint.DEFINED ) != 0 ) {
			Global.application.MainActivity.setManualPostion(se.value.gpsPoint.X, se.value.gpsPoint.Y);
			Global.application.backToMain();
		}
	}

	@Override
	public ArrayAdapter doInvalidateList(PickerActivity ctx) {
		return null;
	}

	@Override
	protected boolean doCreateContextMenu(Menu menu) {
		return false;
	}

	@Override
	protected boolean doContextItemSelected(int id, PickerElementView al) {
		return false;
	}

	@Override
	protected boolean doOptionsItemSelected(int id) {
		return false;
	}
}
