package briveto.gpsplot;

import android.view.View;
import android.widget.Button;

import briveto.gpsplot.activity.MyActivity;

/**
 * Licence screen, opened at start while the accepted licence version differs from
 * R.integer.licence_version. Accepting stores that version; refusing quits the application.
 */
public class LicenseActivity extends MyActivity {

	@Override
	protected void init() {
		setContentView(R.layout.license);

		((Button) findViewById(R.id.btOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.preference.edit().putInt("license_version", getResources().getInteger(R.integer.licence_version)).commit();
				finish();
			} });

		((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.application.onDestroy();
			} });
	}

	/** Back refuses the licence, as the Refuse button does. */
	@Override
	public void onBackPressed() {
		findViewById(R.id.cancel).performClick();
	}
}
