/*
 * Preference row that stores one packed color value, opens a ColorPickerDialog on click and takes
 * the picked value back through onPickerValue. It then persists the value, redraws itself and
 * makes the app reload its settings. The row's swatch and label are drawn from the packed value.
 */
package briveto.gpsplot.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.dialog.ColorPickerDialog;
import briveto.gpsplot.listener.PickerListener;

public class ColorPreference extends Preference implements PickerListener {
	/**
	 * The low 8 bits index Global.colors, and the higher bits are shown as a number one above
	 * their value. For example, 780 = 3*256 + 12 gives palette entry 12 with the label "4".
	 */
	public static final int DEFAULT_COLOR = 780;
	int color;
	private boolean init=false;
	
	
	public ColorPreference(Context context) {
		super(context);
		initData();
	}

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData();
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData();
	}
	
	/**
	 * All three constructors call this, and the flag keeps the layout and the persisted read from
	 * running twice.
	 */
	private void initData() {
		if (init)
			return;
		
		setWidgetLayoutResource(R.layout.color_preference);
		this.color = getPersistedInt(DEFAULT_COLOR);
		init=true;
	}
	
	@Override
	public void onPickerValue(int source,int result, int value,int value2,String str) {
		// Only value is used; the source, result, value2 and str arguments are ignored.
		color=value;
		persistInt(color);
		notifyChanged();
		Global.updateFromPreference();
	}

	@Override
	protected void onClick() {
		ColorPickerDialog dialog = new ColorPickerDialog(getContext());
		dialog.setListener(this);
		dialog.setColor(color);
		dialog.show();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView w = (TextView) view.findViewById(R.id.width);
		int cv = Global.colors[color & 255];

		// pick black text on light colors, white text on dark ones
		int sum = ((cv >> 16) & 255) + ((cv >> 8) & 255) + (cv & 255);
		// The sum of the channels is compared with 384. Yellow gives 255+255+0 = 510 and gets
		// black text, while pure blue gives 255 and gets white text.
		if (sum > 256 * 3 / 2) {
			w.setTextColor(0xff000000);
		} else {
			w.setTextColor(0xffffffff);
		}

		// When the upper bits are zero, the label stays empty.
		if ((color >> 8) != 0)
			w.setText("" + ((color >> 8) + 1));
		else
			w.setText("");

		LinearLayout c = (LinearLayout) view.findViewById(R.id.color);
		c.setBackgroundColor(cv);

	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			color = getPersistedInt(color);
		} else {
			// The default is unboxed as an Integer, so it must be one.
			color = (Integer) defaultValue;
			persistInt(color);
		}
	}
}
