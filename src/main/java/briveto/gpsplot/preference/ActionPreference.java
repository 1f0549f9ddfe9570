/*
 * Preference row that, when clicked, sends its configured action code to the current activity as
 * an ACTION_PREFERENCE report. Unless configured not to, it then commits the activity's
 * preferences and closes the preference screen.
 */
package briveto.gpsplot.preference;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.view.View;

import briveto.gpsplot.Global;
import briveto.gpsplot.listener.PickerListener;

public class ActionPreference extends Preference {
	private View view;
	private int action_code;
	private boolean back;

	public ActionPreference(Context context) {
		super(context);
	}

	public ActionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
				
		// Both attributes are read with no namespace. A missing action gives 0, and a missing back
		// gives true, so by default a click also closes the screen.
		action_code=attrs.getAttributeIntValue(null, "action", 0);
		back=attrs.getAttributeBooleanValue(null, "back", true);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		this.view=view;
	}

	/**
	 * The current activity must implement PickerListener, or the cast throws ClassCastException
	 * before any action is sent.
	 */
	@Override
	protected void onClick() {
		((PickerListener)Global.application.getCurrentActivityItem().activity).onPickerValue(PickerListener.ACTION_PREFERENCE, action_code,0,0,null);
		
		if (back) {
			((PreferenceActivity)this.getContext()).getPreferences(0).edit().commit();
			((PreferenceActivity)this.getContext()).finish();			
		}
	}

}
