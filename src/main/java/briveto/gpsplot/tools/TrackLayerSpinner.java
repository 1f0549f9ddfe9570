/*
 * Refills the spinner with value 0 for the main track and values 1 to NB_TRACK_MANAGER-1 as
 * numbered layers.
 */
package briveto.gpsplot.tools;

import android.app.Activity;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

public class TrackLayerSpinner extends SimpleSpinner {
	public TrackLayerSpinner(Activity activity, int Id, short value) {
		super(activity, Id, value);
	}
	
	
	public void set() {
		// Clearing first keeps repeated calls from duplicating entries.
		clear();

		add((short)0, activity.getResources().getString(R.string.track_name_main));
		for (int i=1;i!=Global.NB_TRACK_MANAGER;i++) {
			add((short)i, activity.getResources().getString(R.string.track_name_layer, i));
		}

		setAdaptater();
	}
}
