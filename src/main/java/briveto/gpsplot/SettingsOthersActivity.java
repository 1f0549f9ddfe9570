/*
 * Lets the user change two storage folders, each shown as a preference summary. A context-menu
 * action opens a folder picker, and only when Global.isPro allows it. The picker reports the
 * chosen path back through onPickerValue, tagged by its sender. A data-folder choice must be
 * writable and then starts MoveTilesProcess on a new thread. A choice for the other folder resets
 * the tile manager, stores the path, rescans tile types, reselects the source and refreshes the
 * summaries.
 */
package briveto.gpsplot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

import briveto.gpsplot.activity.MyPreferenceActivity;
import briveto.gpsplot.dialog.FilePickerDialog;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tile.TileType;
import briveto.gpsplot.tools.MoveTilesProcess;
import briveto.gpsplot.tools.MyFile;

public class SettingsOthersActivity extends MyPreferenceActivity implements PickerListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void init() {
		setPreferencesResId(R.xml.settings_others);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onPickerValue(int sender, int contextMenu, int value,
			int extra, String strValue) {
		// Context-menu codes 11000 and 11001 open the pickers; the later branches handle the
		// picker's answer, matched by sender.
		if ( contextMenu == 11000 ) {
			// sd data folder modification
			if ( Global.isPro(this)==false ) return;
			FilePickerDialog picker = new FilePickerDialog(this, Global.dataPath, 513, null, -1);
			picker.setListener(this);
			picker.show();
		} else if ( contextMenu == 11001 ) {
			// sd other folder modification
			if ( Global.isPro(this)==false ) return;
			FilePickerDialog picker = new FilePickerDialog(this, Global.otherPath, 1025, null, -1);
			picker.setListener(this);
			// Tagging this picker with sender 1005 routes its result to the last branch rather
			// than the data-folder branch.
			picker.setSender(1005);
			picker.show();			
		} else if ( sender == FILE_PICKER ) {
			// sd data folder picker
			File folder2 = new File(strValue);
			// An unwritable folder shows an error and returns, so no tiles are moved.
			if ( MyFile.canWrite(folder2)==false ) {
				new AlertDialog.Builder(this)
				.setTitle(R.string.process_error)
				.setMessage(R.string.base_folder_write_error)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.show();
				return;
			}
			// Kept in activityProcess and run on its own thread, so the move runs off the UI
			// thread.
			activityProcess=new MoveTilesProcess(this, strValue);
			new Thread(activityProcess).start();
		} else if ( sender == 1005 ) {
			// Reset comes before the path change, and the rescan before setSourceFromPref, so the
			// source is chosen from the new folder's tile types.
			Global.tileManager.reset();
			Global.setDefaultOther(strValue);
			TileType.scanOther();
			Global.tileManager.setSourceFromPref();
			Global.application.notifyEvent(R.string.folder_path_changed);
			refresh();	
		}
	}

	/**
	 * Called from onResume and after a folder change, so both summaries show the current Global
	 * paths.
	 */
	public void refresh() {
		getPreferenceByKey("tiles_folder_path").setSummary( Global.dataPath );
		getPreferenceByKey("tiles_other_folder_path").setSummary( Global.otherPath );
	}
	
}
