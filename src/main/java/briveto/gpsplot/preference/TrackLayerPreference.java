/*
 * Track chooser offering the main track and the numbered layer tracks, one entry for each of
 * Global.NB_TRACK_MANAGER track managers. The entry value is the track index.
 */
package briveto.gpsplot.preference;

import android.content.Context;
import android.util.AttributeSet;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

public class TrackLayerPreference extends ListPreference {

	public TrackLayerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();		
	}	
	
	public TrackLayerPreference(Context context) {
		super(context);		
		init();
	}

	protected void init() {
		String entries[] = new String[Global.NB_TRACK_MANAGER];
		String entriesKey[] = new String[Global.NB_TRACK_MANAGER];
		int i;
		
		// Index 0 is always labelled as the main track.
		entries[0]=getContext().getResources().getString(R.string.track_name_main);
		entriesKey[0]=new String("0");
	
		// Each later index fills the track_name_layer format string, so index 3 is labelled with
		// the number 3.
		for (i=1;i!=Global.NB_TRACK_MANAGER;i++) {
			entries[i]=getContext().getResources().getString(R.string.track_name_layer,i);
			entriesKey[i]=new String(i+"");
		}
		
		this.setEntryValues(entriesKey);
		this.setEntries(entries);
	}
}
