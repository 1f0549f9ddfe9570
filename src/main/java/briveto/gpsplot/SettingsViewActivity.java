/*
 * Shows the view settings screen, where only the update_map_url preference has behavior. When it
 * is switched on, tile URL definitions are fetched in the background through ProgressMonitor. Once
 * the fetch finishes, the screen closes and a toast is shown. onPickerValue ignores every value it
 * receives.
 */
package briveto.gpsplot;

import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;

import briveto.gpsplot.activity.MyPreferenceActivity;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tile.TileType;
import briveto.gpsplot.tools.ProgressMonitor;

public class SettingsViewActivity extends MyPreferenceActivity implements PickerListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		setPreferencesResId(R.xml.settings_view);
	}

	@Override
	public void onPickerValue(int sender, int contextMenu, int value,
			int extra, String strValue) {
		switch ( sender ) {
			default:
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is attached again on each resume, replacing any earlier one on that
		// preference.
		getPreferenceByKey("update_map_url").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ( newValue.equals(true) ) {
					ProgressMonitor proc = new ProgressMonitor(SettingsViewActivity.this, new Handler());
					proc.run(
							new Runnable() {
								public void run() {
									TileType.getUrlTileFromWeb(false, true);
								}
							},
							new Runnable() {
								public void run() {
									SettingsViewActivity.this.finish();
									Global.application.toast(R.string.update_map_url_done);
								}
							}
					);						
				}
				// Always returns true, so the new value is stored; switching off stores false and
				// does nothing else.
				return true;
			}
		});
	}
	
}
