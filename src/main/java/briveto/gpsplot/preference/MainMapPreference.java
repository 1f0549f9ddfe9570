/*
 * Map chooser listing the active main-type sources, with index 6 into TileType.sources as its
 * default.
 */
package briveto.gpsplot.preference;

import android.content.Context;
import android.util.AttributeSet;

import briveto.gpsplot.tile.TileType;
import briveto.gpsplot.tile.TileTypeElement;

public class MainMapPreference extends MapPreference {
	public static final int DEFAULT_MAP = 6;

	public MainMapPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MainMapPreference(Context context) {
		super(context);
		init();
	}

	private void init() {
		super.init(TileTypeElement.LAYER_MAIN, DEFAULT_MAP);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// The layer settings are refreshed from the main map only when the dialog is confirmed.
		if (positiveResult)
			TileType.updateLayerFromForMain();
	}
}
