/*
 * Shows the export preferences for tracks selected by the SQL condition in the "where" extra, then
 * writes them to a chosen file on a background thread. Context menu 11000 opens a FilePickerDialog
 * in the export folder, tied to the export_tracks_format preference and the track format list. Its
 * FILE_PICKER answer picks a writer from the file name's extension, compared case-insensitively.
 */
package briveto.gpsplot;

import android.os.Bundle;

import java.io.File;

import briveto.gpsplot.activity.MyPreferenceActivity;
import briveto.gpsplot.dialog.FilePickerDialog;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tools.MoveTilesProcess;
import briveto.gpsplot.tools.importexport.tracks.WriterGPX;
import briveto.gpsplot.tools.importexport.tracks.WriterKML;
import briveto.gpsplot.tools.importexport.tracks.WriterNGT;

public class ExportTracksActivity extends MyPreferenceActivity implements PickerListener {

	private String sqlWhere;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void init() {
		setTitle(R.string.track_export);
		setPreferencesResId(R.xml.export_tracks);
		sqlWhere = getIntent().getStringExtra("where");
	}

	@Override
	public void onPickerValue(int sender, int contextMenu, int value, int extra, String strValue) {
		if (contextMenu == 11000) {
			FilePickerDialog FolderPicker = new FilePickerDialog(ExportTracksActivity.this, Global.dataPath + File.separator + MoveTilesProcess.folders[MoveTilesProcess.EXPORT_IDX], FilePickerDialog.SELECT_EXPORT_FLAG, "export_tracks_format", R.array.tracks_format);
			FolderPicker.setListener(ExportTracksActivity.this);
			FolderPicker.show();
			return;
		} else if (sender == FILE_PICKER) {
			// Only .ngt, .gpx and .kml names start a writer; any other name leaves activityProcess
			// null. The NGT writer gets 0 as its second argument, while the other two get 1.
			activityProcess = null;
			if (strValue.toLowerCase().endsWith(".ngt"))
				activityProcess = new WriterNGT(strValue, 0, sqlWhere, ExportTracksActivity.this);
			else if (strValue.toLowerCase().endsWith(".gpx"))
				activityProcess = new WriterGPX(strValue, 1, sqlWhere, ExportTracksActivity.this);
			else if (strValue.toLowerCase().endsWith(".kml"))
				activityProcess = new WriterKML(strValue, 1, sqlWhere, ExportTracksActivity.this);
			if (activityProcess != null)
				new Thread(activityProcess).start();
		}
	}
}
