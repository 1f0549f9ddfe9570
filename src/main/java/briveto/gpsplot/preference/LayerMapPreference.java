/*
 * Map chooser listing the active sources of the layer type, with source 0 as the default. It is
 * disabled whenever the map chosen in the preference it depends on does not allow a layer.
 */
package briveto.gpsplot.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import briveto.gpsplot.tile.TileType;
import briveto.gpsplot.tile.TileTypeElement;

public class LayerMapPreference extends MapPreference {

	public static final int DEFAULT_MAP=0;

	public LayerMapPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LayerMapPreference(Context context) {
		super(context);
		init();
	}
	
	protected void init() {
		super.init(TileTypeElement.LAYER_INFO,DEFAULT_MAP);
	}
	
	public void onDependencyChanged(Preference dependency,
			boolean disableDependent) {
		super.updateStatus();
		// The dependency must be a MapPreference, and its current value, not disableDependent,
		// decides the state.
		super.onDependencyChanged(dependency, !TileType.allowLayer(((MapPreference) dependency).currentValue));
	}
}
