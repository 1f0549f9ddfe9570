/*
 * Map chooser listing the active sources of the live type, with source 0 as the default.
 */
package briveto.gpsplot.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import briveto.gpsplot.tile.TileTypeElement;

public class LiveMapPreference extends MapPreference {

	public static final int DEFAULT_MAP=0;

	public LiveMapPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LiveMapPreference(Context context) {
		super(context);
		init();
	}

	protected void init() {
		super.init(TileTypeElement.LAYER_LIVE,DEFAULT_MAP);
	}

	public void onDependencyChanged(Preference dependency,
			boolean disableDependent) {
		super.updateStatus();
		// The row is disabled when the preference it depends on holds 0, the first entry of every
		// MapPreference list. It does not use disableDependent.
		super.onDependencyChanged(dependency, ((MapPreference) dependency).currentValue == 0);
	}
}
