/*
 * Imports tracks from a file, following the same flow as waypoint import. Context menu 11000 opens
 * a file picker on the export folder, and a picked file goes to the track parser chosen by its
 * extension: .ngt, .gpx or .kml, compared case-insensitively. The parser runs on its own thread as
 * activityProcess. Track recording is switched off before any parser is chosen.
 */
package briveto.gpsplot;

import android.os.Bundle;

import java.io.File;

import briveto.gpsplot.activity.MyPreferenceActivity;
import briveto.gpsplot.dialog.FilePickerDialog;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tools.MoveTilesProcess;
import briveto.gpsplot.tools.importexport.tracks.ParserGPX;
import briveto.gpsplot.tools.importexport.tracks.ParserKML;
import briveto.gpsplot.tools.importexport.tracks.ParserNGT;

public class ImportTracksActivity extends MyPreferenceActivity implements PickerListener {

    /** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    }

    @Override
	protected void init() {
    	setTitle(R.string.track_import);
    	setPreferencesResId(R.xml.import_tracks);
    }

	@Override
	public void onPickerValue(int sender, int contextMenu, int value,
			int extra, String strValue) {
		// Any callback other than context menu 11000 is handled as a file picker result.
		if (contextMenu == 11000) {
			// The picker is bound to the "import_tracks_format" preference and to the
			// tracks_format list.
			FilePickerDialog d =new FilePickerDialog(this, 
					Global.dataPath+File.separator+MoveTilesProcess.folders[MoveTilesProcess.EXPORT_IDX], 
					258, "import_tracks_format", R.array.tracks_format);
	    	d.setListener(this);
	    	d.show();
		} else {
			switch (sender) {
				case FILE_PICKER:
					// Reset so that an unsupported or .asc file leaves no parser to start.
					activityProcess = null;
					// Recording stops as soon as a file is picked, even when the extension then
					// selects no parser.
					Global.persistant.setRecord(false);
					if (strValue.toLowerCase().endsWith(".ngt")) {
						activityProcess = new ParserNGT(strValue, 0, this);
					} else if (strValue.toLowerCase().endsWith(".asc")) {
						//ASC files are not imported as tracks
					} else if (strValue.toLowerCase().endsWith(".gpx")) {
						activityProcess = new ParserGPX(strValue, 0, this);
					} else if (strValue.toLowerCase().endsWith(".kml")) {
						activityProcess = new ParserKML(strValue, 0, this);
					}
					// Only a recognised extension reaches this point with a parser; it runs on a
					// plain background thread.
					if (activityProcess != null) {
						//lancement du thread (parsing)
						new Thread(activityProcess).start();
					}
					break;
				}
		}
	}

}
