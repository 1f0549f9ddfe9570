/*
 * Lists the visible statistics from Global.statisticManager and reports the chosen one's index in
 * that list. Entries with a null value become headers that cannot be chosen; they are marked by
 * idx -1 and drawn on dark gray with no indent, while the others are indented beneath them. The
 * sender set in init is replaced by the constructor's argument.
 */
package briveto.gpsplot.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.StatisticElement;

public class StatisticPickerDialog extends PickerDialog {
	
	public static final int THEME_DISPLAY_ALL		= 1;
	
	private ArrayList<StatisticView>		statistics;
	
	private ListView 				listLayer;	
	private LayerAdapter 			adapter;

	private class StatisticView {

		public String 	name;
		/**
		 * Position in getVisibleStatistics, headers included, or -1 for a header; e.g. header,
		 * speed, altitude give -1, 1, 2.
		 */
		public int		idx;
		public View 	view;			
		
		public StatisticView(int idx, String name) {
			this.name 	= name;
			this.idx	= idx;
			this.view 	= null;
		}		
	}

	/**
	 * sender and extra are assigned after init(), so this sender replaces the 2 set there.
	 */
	public StatisticPickerDialog(Context context, int sender, int extra) {
		super(context);
		this.sender		= sender;
		this.extra		= extra;			
	}
	
	@Override
	protected void init(int option) {
		super.init(option);		
		sender 			= 2;
		setContentView(R.layout.simple_list);
		setTitle(R.string.value_select);
		statistics = new ArrayList<StatisticView>();
		ArrayList<StatisticElement> stat = Global.statisticManager.getVisibleStatistics();
		for (int i=0; i != stat.size(); i++) {
			if (stat.get(i).value == null) {
				statistics.add(new StatisticView(-1,stat.get(i).title));
			}
			else {
				statistics.add(new StatisticView(i,stat.get(i).title));
			}
		}
		adapter = new LayerAdapter(getContext(), R.layout.marged_list, statistics);
		listLayer = (ListView) findViewById(R.id.list);
		listLayer.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listLayer.setOnItemClickListener(this);		
	}

	final private class LayerAdapter extends ArrayAdapter<StatisticView> {

		public LayerAdapter(Context context, int textViewResourceId, ArrayList<StatisticView> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return updateElement(position, convertView);
		}

	}

	/**
	 * Each entry inflates and keeps one view, and convertView is ignored. Padding is scaled by
	 * Global.deviceDensity: 2 on every side for headers, and 20 on the left for items.
	 */
	public View updateElement(int position, View convertView) {

		StatisticView lv = statistics.get(position);
		if (lv.view == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lv.view = inflater.inflate(R.layout.simple_element_title, null);
		}
		TextView tv = ((TextView)lv.view.findViewById(R.id.name)); 
		tv.setText(lv.name);
		if (lv.idx == -1) {
			int p = (int)(2*Global.deviceDensity);
			tv.setPadding(p,p,p,p);
			lv.view.setBackgroundColor(0xff444444);
		}
		else {
			int p = (int)(1*Global.deviceDensity);
			tv.setPadding((int)(20*Global.deviceDensity),p,p,p);
			lv.view.setBackgroundColor(0xff000000);
		}
		return lv.view;
	}

	/**
	 * Unlike the base, a header tap or a missing listener leaves the dialog open; otherwise idx,
	 * not the list position, is reported.
	 */
	@Override
	protected void onSelected(int value) {
		if (listener != null && statistics.get(value).idx != -1) {
			listener.onPickerValue(sender, contextMenu, statistics.get(value).idx, extra, null);
			dismiss();			
		}
	}	

}
