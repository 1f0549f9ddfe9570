/*
 * Shows the export preferences for points selected by the SQL condition in the "where" extra, then
 * writes them to a chosen file on a background thread. A picker event with context menu 11000
 * opens a FilePickerDialog in the export folder, bound to the export_points_format preference and
 * the point format list. The dialog reports back here as FILE_PICKER, and the chosen name's
 * extension, compared case-insensitively, selects the NGP, ASC, GPX or KML writer.
 */
package briveto.gpsplot;

import android.os.Bundle;

import java.io.File;

import briveto.gpsplot.activity.MyPreferenceActivity;
import briveto.gpsplot.dialog.FilePickerDialog;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tools.MoveTilesProcess;
import briveto.gpsplot.tools.importexport.points.WriterASC;
import briveto.gpsplot.tools.importexport.points.WriterGPX;
import briveto.gpsplot.tools.importexport.points.WriterKML;
import briveto.gpsplot.tools.importexport.points.WriterNGP;

public class ExportPointsActivity extends MyPreferenceActivity implements PickerListener {

	private String sqlWhere;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void init() {
		setTitle(R.string.wp_export);
		setPreferencesResId(R.xml.export_points);
		sqlWhere = getIntent().getStringExtra("where");
	}

	@Override
	public void onPickerValue(int sender, int contextMenu, int value, int extra, String strValue) {
		if (contextMenu == 11000) {
			FilePickerDialog FolderPicker = new FilePickerDialog(ExportPointsActivity.this, Global.dataPath + File.separator + MoveTilesProcess.folders[MoveTilesProcess.EXPORT_IDX], FilePickerDialog.SELECT_EXPORT_FLAG, "export_points_format", R.array.points_format);
			FolderPicker.setListener(ExportPointsActivity.this);
			FolderPicker.show();
			return;
		} else if (sender == FILE_PICKER) {
			// Cleared first, so an unrecognised extension leaves no writer and starts no thread. A
			// recognised writer is kept in activityProcess while it runs.
			activityProcess = null;
			if (strValue.toLowerCase().endsWith(".ngp"))
				activityProcess = new WriterNGP(strValue, 1, sqlWhere, ExportPointsActivity.this);
			else if (strValue.toLowerCase().endsWith(".asc"))
				activityProcess = new WriterASC(strValue, 1, sqlWhere, ExportPointsActivity.this);
			else if (strValue.toLowerCase().endsWith(".gpx"))
				activityProcess = new WriterGPX(strValue, 1, sqlWhere, ExportPointsActivity.this);
			else if (strValue.toLowerCase().endsWith(".kml"))
				activityProcess = new WriterKML(strValue, 1, sqlWhere, ExportPointsActivity.this);
			if (activityProcess != null)
				new Thread(activityProcess).start();
		}
	}
}
