package briveto.gpsplot.units;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import briveto.gpsplot.R;

/**
 * UnitValueEditor for delay / time in h:m:s format.
 *
 */
public class UVEDelay extends UnitValueEditor {
	/**
	 * The fields from hourUp to secondeDown hold view ids. h, m and s hold the current value.
	 */
	private int hourUp;
	private int hour;
	private int hourDown;
	private int minuteUp;
	private int minute;
	private int minuteDown;
	private int secondeUp;
	private int seconde;
	private int secondeDown;
	private int h;
	private int m;
	private int s;
	
	/**
	 * Creates new UVEDelay.
	 */
	public UVEDelay() {
		// The base editor gets -1 as its only argument.
		super(-1f);
	}
	
	/**
	 * Sets delay value.
	 * @param delay The delay value in seconds.
	 * @return This object.
	 */	
	public UVEDelay set(float delay) {
		// Negative delays are ignored and the previous value is kept. So 30 s minus 60 from a down
		// button leaves 30 s.
		if (delay < 0) return this;
		// Hours are not wrapped into days: 3725.4 s becomes h=1, m=2, s=5, and 90000 s becomes
		// h=25.
		int t = Math.round(delay);
		h = t / 3600;
		t = t - h * 3600;
		m = t / 60;
		t = t - m * 60;
		s = t;
		updateView();
		return this;
	}
	
	private void updateView() {
		TextView tv;
		
		// value is rebuilt from h, m and s on every call.
		value = "";
		// The ids stay 0 until setEditor, so a set() before that only rebuilds value and never
		// touches activity.
		if (hour > 0) {
			tv = (TextView) activity.findViewById(hour);
			if (tv != null) tv.setText(h + "");
		}
		if (h > 0) value = h + ":";
		if (minute > 0) {
			tv = (TextView) activity.findViewById(minute);
			if (tv != null) tv.setText(Units.int2.format(m));
		}
		// Minutes are omitted when both h and m are 0. Once a leading part exists they are
		// formatted with Units.int2.
		if (value.equals(""))
			{ if (m > 0) value += m + ":"; }
		else
			value += Units.int2.format(m) + "m";
		if (seconde > 0) {
			tv = (TextView) activity.findViewById(seconde);
			if (tv != null) tv.setText(Units.int2.format(s));
		}
		// Seconds always appear. They are plain when alone, for example "5s", and formatted with
		// Units.int2 after a leading part.
		if (value.equals("")) value += s + "s";
		else value += Units.int2.format(s) + "s";
	}
	
	/**
	 * Sets the editor view.
	 * @param act The {@link Activity}.
	 * @param hourUp The Hour up resource view identifier. If -1, {@link R.id#hourUp}.
	 * @param hour The Hour resource view identifier. If -1, {@link R.id#hour}.
	 * @param hourDown The Hour down resource view identifier. If -1, {@link R.id#hourDown}.
	 * @param minuteUp The Minute up resource view identifier. If -1, {@link R.id#minuteUp}.
	 * @param minute The Minute resource view identifier. If -1, {@link R.id#minute}.
	 * @param minuteDown The Minute down resource view identifier. If -1, {@link R.id#minuteDown}.
	 * @param secondeUp The Second up resource view identifier. If -1, {@link R.id#secondeUp}.
	 * @param seconde The Second resource view identifier. If -1, {@link R.id#seconde}.
	 * @param secondeDown The Second down resource view identifier. If -1, {@link R.id#secondeDown}.
	 */
	public void setEditor(Activity act,
			int hourUp, int hour, int hourDown,
			int minuteUp, int minute, int minuteDown,
			int secondeUp, int seconde, int secondeDown) {
		// The base gets -1 ids because this editor binds its own nine views instead.
		super.setEditor(act, -1, -1);
		this.hourUp = hourUp == -1 ? R.id.hourUp : hourUp;
		this.hour = hour == -1 ? R.id.hour : hour;
		this.hourDown = hourDown == -1 ? R.id.hourDown : hourDown;
		this.minuteUp = minuteUp == -1 ? R.id.minuteUp : minuteUp;
		this.minute = minute == -1 ? R.id.minute : minute;
		this.minuteDown = minuteDown == -1 ? R.id.minuteDown : minuteDown;
		this.secondeUp = secondeUp == -1 ? R.id.secondeUp : secondeUp;
		this.seconde = seconde == -1 ? R.id.seconde : seconde;
		this.secondeDown = secondeDown == -1 ? R.id.secondeDown : secondeDown;
		
		Button bt;
		bt = (Button) act.findViewById(this.hourUp);
		// Each button steps the total seconds and re-splits it through set. So adding 1 to 59 s
		// gives 1 mn 0 s, and hour up from 0 gives 1:00m00s. Missing buttons are skipped.
		if (bt != null) bt.setOnClickListener(new View.OnClickListener(){public void onClick(View v){UVEDelay.this.set(UVEDelay.this.getValue(-1) + 3600);};});
		bt = (Button) act.findViewById(this.hourDown);
		if (bt != null) bt.setOnClickListener(new View.OnClickListener(){public void onClick(View v){UVEDelay.this.set(UVEDelay.this.getValue(-1) - 3600);};});
		bt = (Button) act.findViewById(this.minuteUp);
		if (bt != null) bt.setOnClickListener(new View.OnClickListener(){public void onClick(View v){UVEDelay.this.set(UVEDelay.this.getValue(-1) + 60);};});
		bt = (Button) act.findViewById(this.minuteDown);
		if (bt != null) bt.setOnClickListener(new View.OnClickListener(){public void onClick(View v){UVEDelay.this.set(UVEDelay.this.getValue(-1) - 60);};});
		bt = (Button) act.findViewById(this.secondeUp);
		if (bt != null) bt.setOnClickListener(new View.OnClickListener(){public void onClick(View v){UVEDelay.this.set(UVEDelay.this.getValue(-1) + 1);};});
		bt = (Button) act.findViewById(this.secondeDown);
		if (bt != null) bt.setOnClickListener(new View.OnClickListener(){public void onClick(View v){UVEDelay.this.set(UVEDelay.this.getValue(-1) - 1);};});
		// Shows the current value once the views are bound.
		updateView();
	}
	
	/**
	 * Sets the editor view.
	 * @param act The {@link Activity}.
	 */
	public void setEditor(Activity act) {
		setEditor(act, -1,-1,-1,-1,-1,-1,-1,-1,-1);
	}
	
	@Override
	public void setEditor(Activity act, int ignored1, int ignored2) {
		// The base ids are ignored, and the default R.id views are always used.
		setEditor(act, -1,-1,-1,-1,-1,-1,-1,-1,-1);
	}	
	
	/**
	 * Gets delay value.
	 * @param errMsgResId Ignored.
	 * @return The delay value in seconds.
	 */
	public float getValue(int errMsgResId) {
		// Never throws and never returns n/a. An unset editor gives 0.
		return h * 3600 + m * 60 + s;
	}
}
