/*
 * Shows every button action from ButtonActionHandler as a list row and reports the chosen action's
 * id to the listener. init builds one entry per action in getActions order. LayerAdapter draws
 * each row through updateElement, and a click passes its position to onSelected.
 */
package briveto.gpsplot.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.tools.ButtonActionHandler;

/**
 * 
 * select the action to assign to a button
 *
 */
public class ButtonActionPickerDialog extends PickerDialog {

	public static final int	THEME_DISPLAY_ALL	= 1;

	private LayerAdapter		adapter;
	private ArrayList<ButtonView> buttons;
	private ListView			listLayer;

	public ButtonActionPickerDialog(Context context, int sender, int extra) {
		super(context);
		this.sender = sender;
		this.extra = extra;
	}

	@Override
	protected void init(int theme) {
		super.init(theme);
		// Sets the sender reported with each pick to 2.
		sender = 2;

		setContentView(R.layout.simple_list);
		setTitle(R.string.button_select);

		buttons = new ArrayList<ButtonView>();
		// Items are added in getActions order, so a list position indexes buttons directly.
		int[] actions = ButtonActionHandler.getActions();
		for(int i=0 ; i!=actions.length ; i++) {
			buttons.add(new ButtonView(actions[i], ButtonActionHandler.getButtonTitle(actions[i])));
		}

		adapter = new LayerAdapter(getContext(), R.layout.marged_list, buttons);
		listLayer = (ListView) findViewById(R.id.list);
		listLayer.setAdapter(adapter);

		adapter.notifyDataSetChanged();
		listLayer.setOnItemClickListener(this);
	}

	public View updateElement(int position, View convertView) {
		ButtonView lv = buttons.get(position);
		// Each entry inflates its view once and keeps it; convertView is not reused.
		if (lv.view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lv.view = vi.inflate(R.layout.simple_element_title, null);
		}

		TextView tv = (TextView) lv.view.findViewById(R.id.name);
		// The left padding is 20 density units and the other sides are 1. At density 2 that gives
		// 40 px left and 2 px elsewhere.
		int padding = (int)(1f * Global.deviceDensity);
		tv.setPadding((int)(20f * Global.deviceDensity), padding, padding, padding);
		lv.view.setBackgroundColor(Color.BLACK);

		tv.setText(lv.name);
		return lv.view;
	}

	@Override
	protected void onSelected(int value) {
		// Entries whose action id is -1 are ignored and the dialog stays open; otherwise the pick
		// is reported and the dialog closes.
		if (listener != null && buttons.get(value).idx != -1) {
			listener.onPickerValue(sender, contextMenu, buttons.get(value).idx, extra, null);
			this.dismiss();
		}
	}

	/**
	 * 
	 * adapter managing programmaticaly the view
	 *
	 */
	private class LayerAdapter extends ArrayAdapter<ButtonView> {

		public LayerAdapter(Context context, int textViewResourceId, ArrayList<ButtonView> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Overriding getView means the adapter never inflates the layout passed to its
			// constructor.
			return updateElement(position, convertView);
		}
	}

	private class ButtonView {
		public String name;
		public int idx;
		public View view;

		public ButtonView(int idx, String name) {
			this.name = name;
			this.idx = idx;
			this.view = null;
		}
	}
}
