/*
 * Lists the recorded tracks, one row per track number, built from a grouped query on the
 * trackpoint table into TrackView entries and drawn by TrackAdapter, which hands every row to
 * updateElement. The tracks list is created in init and then cleared and refilled in place by
 * doInvalidateList, and the row, menu and delete code all read it. Long-press actions either work
 * on the single pressed track (edit, continue, load to layer) or on every selected track (delete,
 * export). Loading to a layer is split into two steps: a layer picker dialog is opened, and its
 * answer comes back through onPickerValue.
 */
package briveto.gpsplot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import briveto.gpsplot.activity.PickerActivity;
import briveto.gpsplot.dialog.TrackLayerPickerDialog;
import briveto.gpsplot.gps.GPSTrackName;
import briveto.gpsplot.gps.TrackManager;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.units.UVDate;
import briveto.gpsplot.units.UVDelay;
import briveto.gpsplot.units.UVDistance;
import briveto.gpsplot.units.Units;
import briveto.gpsplot.view.PickerElementView;

// -------------------------------------------------------
// - display the tracks in a list view -
// - and complete the PickerActivity class -
// -------------------------------------------------------
public class TrackPickerActivity extends PickerActivity implements PickerListener
{
	// ================================================
	// For the context menu
	// -------------------
	private static final int CTX_MENU_EDIT 					= 1;
	private static final int CTX_MENU_DELETE 				= 2;
	private static final int CTX_MENU_CONTINUE 				= 3;
	private static final int CTX_MENU_EXPORT 				= 4;
	/**
	 * This code is also given to the layer picker dialog as its context menu, and onPickerValue
	 * matches on it when the chosen layer comes back.
	 */
	private static final int CTX_MENU_LOAD_TO_LAYER 		= 5;
	
	// =======================================================
	// To hold the element displayed
	// -----------------------------
	private ArrayList<TrackView> tracks;
	
	// ============================================
	// Activity creation
	// -----------
	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
    // ========================================================
    // Constructor
    // -----------
	public TrackPickerActivity() {
		super("TrackPickerActivity");
	}

	// ========================================================
	// Initialise the activity
	// -----------------------------------------------------
	@Override protected void init()
    {
		setTitle(R.string.track_list);
		setMenuId(R.menu.track_multiselect);
		// The sender code is passed to pickers opened from this list.
		sender = TRACK_PICKER;
		
		// doInvalidateList clears and refills this same instance rather than replacing it, so what
		// is handed to setElements keeps matching the rows shown.
		tracks = new ArrayList<TrackView>();
		setElements(tracks);	// for PickerActivity
		
		// The Handler is bound to the looper of the thread that runs init, and it is later used to
		// post the delete work and to run loadProcess callbacks.
		uiThreadCallback = new Handler();
		// The layout must be set before findViewById, or the list lookup would return null.
		setContentView(R.layout.track_list);
		listElements = (ListView)findViewById(R.id.list);
		registerListForOnClick();
	    registerForContextMenu();
    }

	// ****************************************************************
    // ************* Context menu and option menu  ********************
    // ****************************************************************
	@Override protected boolean doContextItemSelected(int id, PickerElementView trck) {
		Intent it;
		boolean result = true;
		switch(id) {
			case CTX_MENU_DELETE:
				deleteSelected();
				break;
			case CTX_MENU_EDIT:
				if(trck == null) result = false;
				else {
					it = new Intent(this, TrackEditorActivity.class);
					it.putExtra("id", trck.id);
					startActivity(it);
					waitFromResume = true;
				}
				break;
			case CTX_MENU_EXPORT:
				it = new Intent(this, ExportTracksActivity.class);
				// The export screen receives a where clause on the number column that is built
				// from the selected elements. The selection is then cleared with setMultiSelect(0)
				// once the screen is started.
				it.putExtra("where", getQuerySelectedElements("number",null));
				startActivity(it);
				setMultiSelect(0);
				break;
			case CTX_MENU_CONTINUE:
				if(trck == null) result = false;
				else {
					// Continuing loads the track into trackManager slot 0, whereas onPickerValue
					// loads layers into slots 1 and above. The Runnable returns to the main screen
					// once loading completes.
					Global.trackManager[0].loadProcess((short)trck.id, true, this, uiThreadCallback, new Runnable(){
						public void run() {
							Global.application.backToMain();
						}							
					});
				}
				break;
			case CTX_MENU_LOAD_TO_LAYER:
				if(trck == null) result = false;
				else {
					// The track id is stored as the dialog extra and the menu code as its context
					// menu, and both are passed back unchanged to onPickerValue.
					TrackLayerPickerDialog dialog = new TrackLayerPickerDialog(this, TrackLayerPickerDialog.THEME_DISPLAY_LAYER);
					dialog.setExtra(trck.id);
					dialog.setContextMenu(CTX_MENU_LOAD_TO_LAYER);
					dialog.setListener(this);
					dialog.show();
				}
				break;
			default:
				// Select none / invert are also offered in the long-press menu.
				result = doOptionsItemSelected(id);
				break;
		}					
		return result;
	}
	
	@Override protected boolean doCreateContextMenu(Menu menu)
	{		 
		// The single-track actions appear only when exactly one element and no group is selected.
		// For example, with two tracks selected the menu shows only delete, export, none and
		// invert.
		if(nbSelElement == 1 && nbSelGroup == 0)
			addMenu(menu, CTX_MENU_EDIT, R.string.edit, android.R.drawable.ic_menu_edit);
		if(nbSelElement == 1 && nbSelGroup == 0) {
			addMenu(menu, CTX_MENU_CONTINUE, R.string.track_continue, R.drawable.ic_menu_load_to_view);		   
			addMenu(menu, CTX_MENU_LOAD_TO_LAYER, R.string.track_load_to_layer, R.drawable.ic_menu_load_to_layer);		   		   
		}
		addMenu(menu, CTX_MENU_DELETE, R.string.delete, android.R.drawable.ic_menu_delete);		   
		addMenu(menu, CTX_MENU_EXPORT, R.string.track_export, R.drawable.ic_menu_save);		   
		// These two entries use options-menu ids, so doContextItemSelected sends them through its
		// default branch to doOptionsItemSelected.
		addMenu(menu, R.id.mnMultiSelectNone, R.string.multi_select_none, R.drawable.ic_menu_uncheck);		   
		addMenu(menu, R.id.mnMultiSelectInvert, R.string.multi_select_invert, R.drawable.ic_menu_invert);		   
		
	    return true;
	}
	
	/**
	 * setMultiSelect takes 1 for all, 0 for none and -1 for invert. An unknown id returns false.
	 */
	@Override protected boolean doOptionsItemSelected(int id) {
		boolean result = true;
		switch(id) {
			case R.id.mnImport:
				waitFromResume = true;
				startActivity(new Intent(this, ImportTracksActivity.class));
				break;
			case R.id.mnMultiSelectAll:
				setMultiSelect(1);
				break;
			case R.id.mnMultiSelectNone:
				setMultiSelect(0);
				break;
			case R.id.mnMultiSelectInvert:
				setMultiSelect(-1);
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
	
	// *****************************************************************
	// ************* View model for the list activity ******************
	// *****************************************************************
	private class TrackView extends PickerElementView
	{
		/**
		 * start holds the local start time from Global.getLocalTime. delay is max(time) minus
		 * min(time), dist is the cumulated distance divided by DBManager.DIST_FACTOR, and layerId
		 * is the value from TrackManager.getLayer.
		 */
		public long start;
		public int delay;
		public float dist;
		public int layerId;
		
		public TrackView(short id, String name, long start, int delay, float dist, int layerId) {
			super(id, false, name);
			this.start = start;
			this.delay = delay;
			this.dist = dist;
			this.layerId = layerId;
		}			
	}
	
	// ****************************************************************
	// ************* Array adapter for the list activity  *************
    // ****************************************************************
	private class TrackAdapter extends ArrayAdapter<TrackView> {
		
		// ============================================
		// Constructor
		// ----------------------------------
	    public TrackAdapter(Context context, int textViewResourceId, ArrayList<TrackView> items) {
	            super(context, textViewResourceId, items);
	    }

	    /**
	     * Row building is left to updateElement, which returns the element's own view rather than
	     * filling convertView.
	     */
	    @Override public View getView(int position, View convertView, ViewGroup parent) {
	    	return updateElement(position, convertView);
	    }
	}

	// *****************************************************************
	// ************* function definitions *****************************
    // *****************************************************************
	
	// ===========================================================
	// Rebuild the list view with track data
	// --------------------------------------------
	@Override public ArrayAdapter doInvalidateList(PickerActivity ctx)
	{
		// ----------------------------------------------
		// - Build the query  -
		// - Get data from the database, grouped by track number, sorted by number descending -
		// ----------------------------------------------
		Cursor cursor = Global.dbManager.get("trackpoint", new String[]{"number","min(time)","max(time)","max(cumulated_dist)","min(bias)"} , null,"number", "number desc");
	
		// Clear the list and reset the selected count
		tracks.clear();	
		// Every TrackView is recreated below, so the selected count is reset together with the
		// list.
		nbSelElement = 0;
	
		// ------------------------------------------
		// read the return of the query
		// ------------------------------------------
		GPSTrackName trackName = new GPSTrackName(); 
		// The cursor columns are, in order, number, min(time), max(time), max(cumulated_dist) and
		// min(bias). For example, times 1000 and 4600 give a delay of 3600 in the same units.
		while(cursor.moveToNext()) {
			// The one GPSTrackName object is reused for every row, so init() clears it before each
			// set and no name leaks to the next track. A track without a stored name, such as
			// number 12, is shown as the track string followed by " n°12".
			trackName.init();
			trackName.set(cursor.getShort(0));
			if(!trackName.commited) trackName.name = getResources().getString(R.string.track)+" n°"+cursor.getInt(0);
				
			tracks.add(new TrackView(cursor.getShort(0),
									 trackName.name,
									 Global.getLocalTime(cursor.getLong(1),cursor.getShort(4)), 
									 (int)(cursor.getLong(2) - cursor.getLong(1)), 
									 cursor.getFloat(3)/DBManager.DIST_FACTOR,
									 TrackManager.getLayer(cursor.getInt(0))));
		}
		// The cursor is closed only after every row has been copied into tracks.
		cursor.close();
    
		// -----------------------------------------------
		// associate an adapter with the list
		// -----------------------------------------------
		return new TrackAdapter(ctx, R.layout.simple_list, tracks);
	}

	public View updateElement(int position, View convertView)
	{
    	// Positions past the end of tracks return convertView unchanged, which may be null.
    	if(position < tracks.size()) {
    		super.updateElement(position, convertView, R.layout.track_element, R.layout.track_element);
    		// The date, delay and distance below are written into trck.view, and that view is what
    		// this method returns for the row.
    		TrackView trck = tracks.get(position);
    		
	        ((TextView) trck.view.findViewById(R.id.startDate)).setText(Units.isDateTimeValid(trck.start) ? new UVDate().set(trck.start).toString() : "");
	        ((TextView) trck.view.findViewById(R.id.delay)).setText(Units.isDateTimeValid(trck.start) ? new UVDelay(false, true).set(trck.delay).toString() : "");
	        ((TextView) trck.view.findViewById(R.id.distance)).setText(new UVDistance().set(trck.dist).toString());
	        // A layer id of 0 gets the R.color.ANDROID marker and no number. A positive id shows a
	        // dark grey marker with the layer number, and a negative id shows a transparent
	        // marker.
	        if(trck.layerId == 0) {
	        	trck.view.findViewById(R.id.current).setBackgroundResource(R.color.ANDROID);
	        	((TextView) trck.view.findViewById(R.id.layerId)).setText("");
	        }
	        else if(trck.layerId > 0) {
	        	trck.view.findViewById(R.id.current).setBackgroundColor(Color.DKGRAY);
	        	((TextView) trck.view.findViewById(R.id.layerId)).setText(""+trck.layerId);
	        }
	        else {
	        	trck.view.findViewById(R.id.current).setBackgroundColor(Color.TRANSPARENT);
	        	((TextView) trck.view.findViewById(R.id.layerId)).setText("");
	        }

	        convertView = trck.view;
    	}
    	return convertView;
	}

	// ****************************************************************
    // ************* Functions for context menu actions  **************
    // ****************************************************************

    private void deleteSelected()
	{
		// OK posts doDeleteSelected through the Handler, so deletion starts after the click
		// callback has returned. The negative button does nothing.
		new AlertDialog.Builder(this)
	    .setMessage(R.string.conf_delete)
	    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int whichButton) {
	            uiThreadCallback.post(new Runnable() {
	            	public void run() {
	            		doDeleteSelected();	            		
	            	}
				});
	         }})
	    .setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int whichButton) {
	         }})
	    .show();		
	}

	private void doDeleteSelected()
	{
		// nbUpdate is zeroed so the toast reports only this run. The first Runnable deletes and
		// counts the selected tracks, and the second shows the count and rebuilds the list.
		nbUpdate = 0;
		progressMonitor.run(new Runnable(){				
			public void run() {
				// tracks is not changed inside this loop; deleted tracks leave the list only when
				// invalidateList rebuilds it.
				for(int i = 0; i != tracks.size(); i++)
					if(tracks.get(i).selected) {
						TrackManager.deleteTrack(tracks.get(i).id); 
						nbUpdate++;
					}
			}
		}, new Runnable(){
			public void run() {
				Global.application.toast(getResources().getString(R.string.track_deleted, nbUpdate));
				invalidateList();
			}				
		});				
	}
	
	/**
	 * Builds a where fragment from the selected ids, for example ids 3 and 7 give " number in
	 * (3,7)". With no selection it returns an empty string.
	 */
	private String getQuerySelectedTracks()
	{
		StringBuffer trk = new StringBuffer();
		
		for(int i = 0; i != tracks.size(); i++) {
			if(tracks.get(i).selected) {
				if(trk.length() != 0) trk.append(",");
				trk.append(tracks.get(i).id);
			}
		}
		if(trk.length() != 0) trk.insert(0," number in (").append(")");
		
		return trk.toString();
	}

	// *****************************************************************
	// ************* items selection in list model  ********************
	// *****************************************************************
	public void onPickerValue(int sender, int contextMenu, int value, int extra, String strValue)
	{
		// value is the layer index picked in the dialog and extra is the track id set with
		// setExtra. For example, value 0 loads the track into trackManager[1]. Any other context
		// menu code is ignored.
		switch(contextMenu) {
			case CTX_MENU_LOAD_TO_LAYER:
				Global.trackManager[value+1].loadProcess((short)extra, true, this, uiThreadCallback, new Runnable(){
					public void run() {
						Global.application.backToMain();
					}							
				});
				break;
		}
	}
	
	// ********************************************************************************************
	// ********* functions for managing the actions on the list elements **************************
	// ********************************************************************************************
	@Override protected void onElementExpend(PickerElementView el)
	{
		// Expanding a row opens the same editor as the edit menu entry, keyed by "id".
		Intent it = new Intent(this, TrackEditorActivity.class);
		it.putExtra("id", el.id);
		startActivity(it);		
		waitFromResume = true;
	}
	 
	/**
	 * A plain click performs no action in this list.
	 */
	@Override protected void onElementClick(PickerElementView el)
	{
	}
}
