/*
 * Offers the track managers as a list: the main track, the numbered layers 1 to NB_TRACK_MANAGER -
 * 1 and an "all" entry, each included by its bit in option, with each track entry showing its
 * track count. The picked list position goes out unchanged through PickerDialog's default item
 * click, so it counts from the first entry shown, not from the manager index.
 */
package briveto.gpsplot.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.listener.PickerListener;

public class TrackLayerPickerDialog extends PickerDialog {
	
	public static final int THEME_DISPLAY_MAIN		= 1;
	public static final int THEME_DISPLAY_LAYER		= 2;
	public static final int THEME_DISPLAY_ALL		= 4;
	private ArrayList<LayerView>		layers;
	private ListView 					listLayer;
	private LayerAdapter 				adapter;
	/**
	 * 1 when the main entry is left out, so that offset + position indexes Global.trackManager;
	 * e.g. option LAYER | ALL (6) maps position 0 to manager 1.
	 */
	private int							offset;

	private class LayerView {

		public String 	name;
		public int		value;
		public View 	view;			
		
		public LayerView(String name) {
			this.name 	= name;
			this.view 	= null;
		}		
	}
	
	/**
	 * This constructor and the one taking only a context pass -1 to init, which has every bit set,
	 * so all entries are listed.
	 */
	public TrackLayerPickerDialog(Context context,
			boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public TrackLayerPickerDialog(Context context, int option) {
		super(context, option);
	}
	
	public TrackLayerPickerDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void init(int option) {
		super.init(option);
		Log.d("TrackLayerPickerDialog","Init");
		sender 			= PickerListener.TRACKLAYER_PICKER;
		setContentView(R.layout.simple_list);
		setTitle(R.string.select_track_layer);
		layers = new ArrayList<LayerView>();
		offset = 0;
		if ((option & THEME_DISPLAY_MAIN) != 0) {
			layers.add(new LayerView(getContext().getResources().getString(R.string.track_name_main)));
		}
		else {
			offset = 1;
		}
		if ((option & THEME_DISPLAY_LAYER) != 0) {
			// Starts at 1 because manager 0 is the main entry.
			for (int i=1; i != Global.NB_TRACK_MANAGER; i++) 
				layers.add(new LayerView(getContext().getResources().getString(R.string.track_name_layer,i)));
		}
		if ((option & THEME_DISPLAY_ALL) != 0) {
			layers.add(new LayerView(getContext().getResources().getString(R.string.track_name_all)));
		}
		adapter = new LayerAdapter(getContext(), R.layout.marged_list, layers);
		listLayer = (ListView) findViewById(R.id.list);
		listLayer.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listLayer.setOnItemClickListener(this);		
	}

  final private class LayerAdapter extends ArrayAdapter<LayerView> {

		public LayerAdapter(Context context, int textViewResourceId, ArrayList<LayerView> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return updateElement(position, convertView);
		}

	}

	/**
	 * Views are inflated once per entry and kept, and convertView is ignored. The comment shows
	 * nbTrack of trackManager[offset + position]; with option 6 and NB_TRACK_MANAGER 4, position 3
	 * is "all", and 1 + 3 = 4 fails the bound, leaving it blank.
	 */
	public View updateElement(int position, View convertView) {

		LayerView lv = layers.get(position);
		if (lv.view == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lv.view = inflater.inflate(R.layout.tracklayer_element, null);
		}
		((TextView)lv.view.findViewById(R.id.name)).setText(lv.name);
		// The "all" entry gets an empty comment. With NB_TRACK_MANAGER of 4 and every entry
		// shown, position 4 is that entry.
		if (offset+position < Global.NB_TRACK_MANAGER && !lv.name.equals(getContext().getString(R.string.track_name_all))) {
			((TextView)lv.view.findViewById(R.id.comment)).setText(
					getContext().getResources().getString(R.string.track_name_points, Global.trackManager[offset+position].nbTrack));
		}
		else {
			((TextView)lv.view.findViewById(R.id.comment)).setText("");
		}
		return lv.view;
	}

}
