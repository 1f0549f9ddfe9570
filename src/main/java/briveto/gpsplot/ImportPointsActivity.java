/*
 * Imports waypoints from a file. A preference callback with context menu 11000 opens a file picker
 * on the export folder under the data path. The picked file's extension, compared
 * case-insensitively, chooses the parser: .ngp, .asc, .gpx or .kml. The parser is stored in
 * activityProcess and started on a new thread; any other extension starts nothing.
 */
package briveto.gpsplot;

import android.os.Bundle;

import java.io.File;

import briveto.gpsplot.activity.MyPreferenceActivity;
import briveto.gpsplot.dialog.FilePickerDialog;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tools.MoveTilesProcess;
import briveto.gpsplot.tools.importexport.points.ParserASC;
import briveto.gpsplot.tools.importexport.points.ParserGPX;
import briveto.gpsplot.tools.importexport.points.ParserKML;
import briveto.gpsplot.tools.importexport.points.ParserNGP;

public class ImportPointsActivity extends MyPreferenceActivity implements PickerListener {

    /** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    }

    @Override
	protected void init() {
    	setTitle(R.string.wp_import);
    	setPreferencesResId(R.xml.import_points);
    }

	@Override
	public void onPickerValue(int sender, int contextMenu, int value,
			int extra, String strValue) {
		// Any callback other than context menu 11000 is treated as a picker result and dispatched
		// on its sender.
		if (contextMenu == 11000) {
			// The dialog is tied to the "import_points_format" preference and to the points_format
			// array of allowed formats.
			FilePickerDialog d =new FilePickerDialog(this, 
					Global.dataPath+File.separator+MoveTilesProcess.folders[MoveTilesProcess.EXPORT_IDX], 
					258, "import_points_format", R.array.points_format);
	    	d.setListener(this);
	    	d.show();
		} else {
			switch (sender) {
				case FILE_PICKER:
					// Cleared first so that an unknown extension leaves nothing to start, rather
					// than re-running an earlier parser.
					activityProcess = null;
					if (strValue.toLowerCase().endsWith(".ngp")) {
						activityProcess = new ParserNGP(strValue, 0, this);
					} else if (strValue.toLowerCase().endsWith(".asc")) {
						activityProcess = new ParserASC(strValue, 0, this);
					} else if (strValue.toLowerCase().endsWith(".gpx")) {
						activityProcess = new ParserGPX(strValue, 0, this);
					} else if (strValue.toLowerCase().endsWith(".kml")) {
						activityProcess = new ParserKML(strValue, 0, this);
					}
					// Parsing runs off the UI thread; the parser gets this activity as its
					// listener.
					if (activityProcess != null) {
						//lancement du thread (parsing)
						new Thread(activityProcess).start();
					}
					break;
				}
		}
	}
	

}
