/*
 * Shows the stored waypoint folders and waypoints as a browsable list, one folder level at a time,
 * and runs edit, delete, move, export and centring actions on them. The shared groupId field
 * decides the level: -1 lists every folder plus the points that have no folder, and any other
 * value lists that folder's points under a ".." entry. doInvalidateList reads both database tables
 * into the wayPoints list, and WayPointAdapter turns each entry into a row through updateElement.
 * Edits and deletions go through dialogs or editor activities and then rebuild the list, and
 * database-heavy work runs inside progressMonitor.
 */
package briveto.gpsplot;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

import briveto.gpsplot.activity.PickerActivity;
import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.gps.GPSWayPointGroup;
import briveto.gpsplot.gps.GPSWayPointManager;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.tools.SimpleSpinner;
import briveto.gpsplot.view.PickerElementView;

public class WayPointPickerActivity extends PickerActivity {
	
	/**
	 * Context menu item ids, passed to addMenu in doCreateContextMenu and matched again in
	 * doContextItemSelected, so each value must stay distinct.
	 */
	private static final int CTX_MENU_EDIT = 1;
	private static final int CTX_MENU_DELETE = 2;
	private static final int CTX_MENU_ADD_POINT = 3;
	private static final int CTX_MENU_DODISPLAY = 4;
	private static final int CTX_MENU_DISTANCE = 5;
	private static final int CTX_MENU_SETGROUP = 6;	
	private static final int CTX_MENU_EDIT_GROUP = 7;
	private static final int CTX_MENU_EXPORT = 8;
	
	/**
	 * Entries in display order: folders first (or the ".." entry), then points, each sorted by
	 * name. Positions index straight into this list, and the base class is given the same instance
	 * through setElements.
	 */
	private ArrayList<WayPointView> wayPoints;	
	
	/**
	 * Handler created on the UI thread in init; dialog callbacks post work through it so the list
	 * refresh or the follow-up action runs after the click handler has returned.
	 */
	private Handler uiThreadCallback;
	private int option;
	
	public WayPointPickerActivity() {
		super("WayPointPickerActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		// groupId is reset to -1 at the end, so the picker always opens at the top level, where
		// folders are listed.
		setTitle(R.string.wp_list);
		
		setMenuId(R.menu.waypoint_multiselect);

		sender = PickerListener.WAYPOINT_PICKER;
			
		wayPoints = new ArrayList<WayPointView>();
		setElements(wayPoints);
		
		uiThreadCallback = new Handler();
		
		setContentView(R.layout.simple_list);
        listElements = (ListView)findViewById(R.id.list);
    	
        registerForContextMenu();
    	
        registerListForOnClick();
    	
    	groupId = -1;
	}
	
	@Override
	protected  boolean doCreateContextMenu(Menu menu) {
		// Renaming makes sense only for exactly one folder and no points. Centring and distance
		// need a single point, and moving into a folder is offered only when no folder is
		// selected.
		if (nbSelGroup == 1 && nbSelElement == 0)
			addMenu(menu, CTX_MENU_EDIT_GROUP, R.string.rename, R.drawable.ic_menu_edit);
		addMenu(menu, CTX_MENU_EDIT, R.string.edit, android.R.drawable.ic_menu_manage);
		addMenu(menu, CTX_MENU_DELETE, R.string.delete, android.R.drawable.ic_menu_delete);
		if (nbSelElement == 1 && nbSelGroup == 0) {
			addMenu(menu, CTX_MENU_DODISPLAY, R.string.center_on, android.R.drawable.ic_menu_mapmode);
			addMenu(menu, CTX_MENU_DISTANCE, R.string.distance, android.R.drawable.ic_menu_mapmode);
		}
		if (nbSelGroup == 0)
			addMenu(menu, CTX_MENU_SETGROUP, R.string.wp_setgroup, R.drawable.ic_menu_move_to_folder);
		addMenu(menu, CTX_MENU_EXPORT, R.string.doexport, R.drawable.ic_menu_save);
		addMenu(menu, R.id.mnMultiSelectNone, R.string.multi_select_none, R.drawable.ic_menu_uncheck);
		addMenu(menu, R.id.mnMultiSelectInvert, R.string.multi_select_invert, R.drawable.ic_menu_invert);
		return true;
	}
	
	@Override
	protected boolean doContextItemSelected(int item, PickerElementView wp) {
		switch (item) {
		case CTX_MENU_EDIT:
			editSelected(null);
			return true;
		case CTX_MENU_DELETE:
			deleteSelected();
			return true;
		case CTX_MENU_ADD_POINT:
			// Actions that act on one element need the row the menu was opened on; a null row
			// makes the item report itself as unhandled.
			if (wp == null) 
				return false;
			addWayPoint(wp.id);
			return true;
		case CTX_MENU_DODISPLAY:
			if (wp == null) 
				return false;
			else {
				GPSWayPoint pts = new GPSWayPoint(wp.id);
				// Loads the point by id to get its X/Y, hands them to the main activity, then
				// returns there. The break leads to the final return true.
				Global.application.MainActivity.setManualPostion(pts.X, pts.Y);
				Global.application.backToMain();
			}
			break; 
		case CTX_MENU_DISTANCE:
			if (wp == null) 
				return false;
			else {
				GPSWayPoint pts = new GPSWayPoint(wp.id);
				Global.application.MainActivity.setDistanceTo(pts.X, pts.Y);
				Global.application.backToMain();
			}
			break; 
		case CTX_MENU_SETGROUP:
			moveSelectedToGroup();
			return true;
		case CTX_MENU_EDIT_GROUP:
			if (wp == null) 
				return false;
			editGroupName((WayPointView)wp);
			return true;
		case CTX_MENU_EXPORT:
			// The export screen receives the same SQL where clause used for delete and move, so it
			// works on exactly the current selection. Selection is cleared afterwards.
			Intent it = new Intent(this, ExportPointsActivity.class);
			it.putExtra("where", getQuerySelectedElements());
			startActivity(it);
			setMultiSelect(0);
			return true;
		default:
	        return false;
	    }
		return true;
	}
	
	@Override
	protected boolean doOptionsItemSelected(int item) {
		switch (item) {
		case R.id.mnImport:
			// waitFromResume is set before every activity launched from here, so that the base
			// class can act on return (presumably by reloading the list once the import finishes).
			waitFromResume = true;
			startActivity(new Intent(this, ImportPointsActivity.class));
			break;
		case R.id.mnMultiSelectAll:
			// setMultiSelect uses 1 to select all, 0 to select none and -1 to invert.
			setMultiSelect(1);
			break;
		case R.id.mnMultiSelectNone:
			setMultiSelect(0);
			break;
		case R.id.mnMultiSelectInvert:
			setMultiSelect(-1);
			break;
		case R.id.mnAddWP:
			addWayPoint(groupId);
			break;
		case R.id.mnAddGroup:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    final EditText groupName = new EditText(this);
		    alert.setTitle(R.string.folder).setView(groupName);
		    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					GPSWayPointGroup group = new GPSWayPointGroup();
					// Blank names are ignored silently. getFromName returns -1 when no folder has
					// this name; any other id means a duplicate, which is reported with a toast
					// instead of being committed.
					group.name = groupName.getText().toString().trim();
					if (!group.name.equals("")) {
						int id = group.getFromName();
						if (id != -1)
							Global.application.toast(getResources().getString(R.string.error_already_exists, group.name));
						else {
							group.commit();
							uiThreadCallback.post(new Runnable() {
								public void run() {
									invalidateList();
								}
							});
						}
					}
				}
			});
		    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) { }});
		    alert.show();
			break;
		default:
	        return false;
	    }
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.mnAddGroup);
		// Folders can only be created at the top level, so the item is disabled while a folder is
		// open.
		if (mi != null)
			mi.setEnabled(groupId == -1);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public ArrayAdapter doInvalidateList(PickerActivity ctx) {
		Cursor cursor;
		// At the top level, every folder is listed as a group row. Inside a folder, a ".." group
		// row with id -1 is added instead; expanding it calls setGroup(-1) and goes back up.
		if (groupId == -1) {
			cursor = Global.dbManager.get("waypointgroup", new String[]{"id","name" }, null, "name");
			while (cursor.moveToNext())
				wayPoints.add(new WayPointView(cursor.getShort(0), true, cursor.getString(1)));
			cursor.close();
		} else {
			wayPoints.add(new WayPointView((short)-1, true, ".."));
		}
		// Points are filtered by group_id equal to the current level. At the top level,
		// group_id=-1 therefore picks the points that belong to no folder.
		cursor = Global.dbManager.get("waypoint", new String[]{"id","name" }, "group_id=" + groupId, "name");
		while (cursor.moveToNext())
			wayPoints.add(new WayPointView(cursor.getShort(0), false, cursor.getString(1)));
		cursor.close();
		return new WayPointAdapter(ctx, R.layout.simple_list, wayPoints);
	}

	public View updateElement(int position, View convertView) {
		WayPointView wp;
		// Positions past the end of the list return the recycled view unchanged.
		if (position < wayPoints.size()) {
			updateElement(position, convertView, R.layout.icon_string_expender_element, R.layout.icon_string_expender_element);
			wp = wayPoints.get(position);	
			if (wp.group) {
				// Icon choice: a ".." row gets the up-folder icon and no expander, a real folder
				// gets a folder icon with a "more" expander, and a point gets the waypoint icon
				// with an edit expander.
				if (wp.id == -1) {
					((ImageView)wp.view.findViewById(R.id.icone)).setImageResource(R.drawable.folderup);
					((ImageView)wp.view.findViewById(R.id.expender)).setImageResource(0); 
				} else {
					((ImageView)wp.view.findViewById(R.id.icone)).setImageResource(R.drawable.folder);
					((ImageView)wp.view.findViewById(R.id.expender)).setImageResource(android.R.drawable.ic_menu_more); 
				}
			} else {
				((ImageView)wp.view.findViewById(R.id.icone)).setImageResource(R.drawable.waypoint);
				((ImageView)wp.view.findViewById(R.id.expender)).setImageResource(R.drawable.ic_menu_edit); 
			}
			convertView = wp.view;
		}
        return convertView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back inside a folder goes up to the top level and consumes the key. At the top level,
		// onSelected(-1) is called and the default back handling then runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (groupId != -1) {
				setGroup(-1);
				return true;
			}
			onSelected(-1);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void editGroupName(final WayPointView wp) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    final EditText groupName = new EditText(this);
	    groupName.setText(wp.name);
	    alert.setTitle(R.string.rename).setView(groupName);
	    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	GPSWayPointGroup group = new GPSWayPointGroup((short)wp.id);
	        	group.name = groupName.getText().toString().trim();
	        	if (!group.name.equals(""))  {
	        		int id = group.getFromName();
	        		// Finding the same id as the folder being renamed is allowed, so saving a
	        		// folder under its own name (or a change of spacing) does not trigger the
	        		// duplicate error. For example, renaming folder 3 matches id 3 and commits,
	        		// while a match on id 5 shows a toast.
	        		if (id != -1 && id != wp.id)
	        			Global.application.toast(getResources().getString(R.string.error_already_exists, group.name));
	        		else {
	        			// The id is set again before commit so the row for this folder is updated
	        			// rather than a new one being created.
	        			group.id = (short) wp.id;
	        			group.commit();
	        			invalidateList();
	        		}
	        	}
	        }
	    });
	    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) { }
	    });
	    alert.show();
	}
	
	protected void editSelected(WayPointView wp) {
		Intent it=null;
		if (wp != null) {
			// Edit one point given
			if (wp.group) {
				it = new Intent(this, GroupWayPointEditorActivity.class);
				it.putExtra("where", "group_id = " + wp.id);
			} else {
				it = new Intent(this, WayPointEditorActivity.class);
				it.putExtra("id", wp.id);
			}
		} else {
			// else we check for selection
			if (nbSelElement == 1 && nbSelGroup == 0) {
				it = new Intent(this, WayPointEditorActivity.class);	
				WayPointView cwp;
				for (int i = 0; i != wayPoints.size(); i++) {
					cwp = wayPoints.get(i);
					if (cwp.selected) {
						it.putExtra("id", cwp.id);
						break;
					}
				}
			} else {
				it = new Intent(this, GroupWayPointEditorActivity.class);
				it.putExtra("where", getQuerySelectedElements());
			}
		}
		if (it != null) {
			startActivity(it);
			waitFromResume = true;
		}
	}
	
	private void addWayPoint(int groupId) {
		Intent it = new Intent(this, WayPointEditorActivity.class);
		// An id of -1 asks the editor for a new point, which is created in the given folder. At
		// the top level that folder is -1, meaning no folder.
		it.putExtra("id", -1);
		it.putExtra("groupId", groupId);
		startActivity(it);
		waitFromResume = true;
	}

	private void moveSelectedToGroup() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final Spinner groupName = new Spinner(this);
	    // The spinner lists the rows of the waypointgroup table and starts at -1. Its selected id
	    // becomes the new group_id.
	    final SimpleSpinner groupSpinner = new SimpleSpinner(this, groupName, (short)-1);
	    groupSpinner.set("waypointgroup", true);
	    alert.setTitle(R.string.group).setView(groupName);
	    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	uiThreadCallback.post(new Runnable(){
					public void run() {
						doMoveSelectedToGroup(groupSpinner.getSelectedId());								
					}
				});	
	        }
	    });
	    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) { }
	    });
	    alert.show();
	}
	
	private void doMoveSelectedToGroup(final int selected) {
		// progressMonitor takes two runnables: the first does the database update, and the second
		// reports and refreshes once it is done. nbUpdate carries the updated-row count from the
		// first runnable to the second.
		progressMonitor.run(new Runnable() {
			public void run() {
				String where = getQuerySelectedElements();
				ContentValues values = new  ContentValues();
				values.put("group_id", selected);
				nbUpdate = (int)Global.dbManager.update("waypoint", where, values);
			}
		}, new Runnable() {
			public void run() {
				Global.application.toast(getResources().getString(R.string.wp_updated, nbUpdate));
				invalidateList();
			}
		});
	}
	
	private void deleteSelected() {
		new AlertDialog.Builder(this)
			.setMessage(R.string.conf_delete)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					uiThreadCallback.post(new Runnable(){
						public void run() {
							doDeleteSelected();								
						}
					});	
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }
			})
			.show();
	}
	
	private void doDeleteSelected() {
		progressMonitor.run(new Runnable() {
			public void run() {
				String where = getQuerySelectedElements();
				// An empty clause means nothing of that kind is selected, so the removal is
				// skipped. The first clause comes from the id and group_id columns and targets
				// waypoint rows; the second, built from id alone, targets the selected folder
				// rows.
				if (!where.equals(""))
					nbUpdate = (int)Global.dbManager.remove("waypoint", where);
				where = getQuerySelectedElements(null, "id");
				if (!where.equals(""))
					Global.dbManager.remove("waypointgroup", where);
				// Tells the shared waypoint manager that stored points changed, so its cached copy
				// is invalidated.
				Global.waypointManager.setDBUpdated(GPSWayPointManager.UPDATE_INVALIDATE);
			}
		}, new Runnable() {
			public void run() {
				// The toast shows nbUpdate, which counts only waypoint rows removed, not folders.
				Global.application.toast(getResources().getString(R.string.wp_deleted, nbUpdate));
				invalidateList();
			}
		});
	}		

	/**
	 * Holds an id, a folder flag and a name for one row; the view and selection state come from
	 * PickerElementView.
	 */
	private class WayPointView extends PickerElementView {
		public WayPointView(short id, boolean group, String name) {
			super(id, group, name);
		}
	}
	
	/**
	 * Rows are built entirely by updateElement, so the layout id passed to the superclass is not
	 * used for drawing.
	 */
	private class WayPointAdapter extends ArrayAdapter<WayPointView> {
		public WayPointAdapter(Context context, int textViewResourceId, ArrayList<WayPointView> items) {
			super(context, textViewResourceId, items);
		}
        
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			return updateElement(position, convertView);
		}		
	}

	@Override
	protected void onElementExpend(PickerElementView el) {
		// Tapping the expander opens a folder (the ".." entry has id -1, which returns to the top
		// level) or opens the editor for a point.
		if (el.group)
			setGroup(el.id);
		else
			editSelected((WayPointView)el);
	}
	
	protected String getQuerySelectedElements() {
		// Builds the where clause for the current selection from the id and group_id columns. It
		// is shared by the move, delete, edit and export actions.
		return super.getQuerySelectedElements("id", "group_id");
	}

	@Override
	protected void onElementClick(PickerElementView el) { }
}
