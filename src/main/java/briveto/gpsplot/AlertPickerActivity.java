/*
 * Lists stored alerts grouped by type and lets the user add, edit, enable, disable or delete them.
 * doInvalidateList reads the alert table sorted by type then name and inserts a group row each
 * time the type changes. A group row's id is the type, and each alert row keeps its database id
 * plus the type in groupId. Context actions work on either a whole group (matched by type) or the
 * selected alert rows. After each change, invalidateList rebuilds the list. New alerts start from
 * a type chosen in a dialog or from a group row, and both routes reach onClick, which opens the
 * editor with a type extra.
 */
package briveto.gpsplot;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import briveto.gpsplot.activity.PickerActivity;
import briveto.gpsplot.dialog.DialogListBuilder;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.view.PickerElementView;

public class AlertPickerActivity extends PickerActivity implements DialogInterface.OnClickListener {
	/**
	 * Context-menu item ids, registered in doCreateContextMenu and switched on in
	 * doContextItemSelected.
	 */
	private static final int CTX_MENU_EDIT = 1;
	private static final int CTX_MENU_DELETE = 2;
	private static final int CTX_MENU_ADD = 3;
	private static final int CTX_MENU_ENABLE = 4;
	private static final int CTX_MENU_DISABLE = 5;
	/**
	 * Backing list handed to the base class through setElements and appended to in
	 * doInvalidateList.
	 */
	private ArrayList<AlertView> alerts;
	
	/**
	 * enabled picks the alert icon; groupId holds the alert type so deletion can find a group's
	 * members.
	 */
	protected class AlertView extends PickerElementView {
		public boolean enabled;
		public int groupId;
		
		public AlertView(int id,int groupId,boolean group, String name,boolean enabled) {
			super(id,group,name);
			this.enabled = enabled;
			this.groupId = groupId;		
		}
	}
	
	private class WayPointAdapter extends ArrayAdapter<AlertView>{
		public WayPointAdapter(Context context, int textViewResourceId, ArrayList<AlertView> items) {
			super(context,textViewResourceId,items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return updateElement(position,convertView);
		}
	}
	
    public AlertPickerActivity() {
		super("AlertPickerActivity");
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
    }
 
	@Override
	protected void init() {
		super.init();
		setTitle(R.string.alert_list);
		setMenuId(R.menu.alert);
		sender = PickerListener.ALERT_PICKER;
		alerts = new ArrayList<AlertView>();
		setElements(alerts);
		noGroupSelect=true;
		// DISPLAY LAYOUT
        setContentView(R.layout.simple_list);
		listElements = (ListView) findViewById(R.id.list);
		registerListForOnClick();
		registerForContextMenu();
	}
	
	@Override
	protected boolean doCreateContextMenu(Menu menu) {
		addMenu(menu,CTX_MENU_ENABLE,R.string.enable,R.drawable.ic_menu_unable);
		addMenu(menu,CTX_MENU_DISABLE,R.string.disable,R.drawable.ic_menu_disable);
		// Adding is offered only when exactly one group and no alert rows are selected.
		if (nbSelGroup == 1 && nbSelElement==0)
			addMenu(menu,CTX_MENU_ADD,R.string.alert_add,android.R.drawable.ic_menu_add);
		addMenu(menu,CTX_MENU_DELETE,R.string.delete,android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	protected boolean doContextItemSelected(int id, PickerElementView al) {
		boolean ok=true;
		switch (id) {
		case CTX_MENU_DELETE: deleteSelected((AlertView)al);break;
		case CTX_MENU_ADD:
			if (al == null) { ok=false; break; }
			// A group row's id is its alert type, so this reuses the type-dialog handler: the
			// group row for type 2 opens the editor for a new type 2 alert.
			onClick(null,al.id);
			break;
		case CTX_MENU_ENABLE:
			enable((AlertView)al,true);
			break;
		case CTX_MENU_DISABLE:
			enable((AlertView)al,false);
			break;	
			default: ok=false; break;
		}
		return ok;
	}

	@Override
	protected boolean doOptionsItemSelected(int id)
	{
		boolean ok=true;
		switch (id) {
		case R.id.mnAdd:
			// The list entries come from the alert_type array, and the chosen index reaches
			// onClick below as the type.
			DialogListBuilder.build(this,R.string.alert_type,
					R.array.alert_type,-1,this).show();
			break;
		default: ok=false; break;
		}
		return ok;
	}	
	
	@Override
	public ArrayAdapter doInvalidateList(PickerActivity ctx) {
		// Sorting by type first keeps each type contiguous, which the prevType check depends on:
		// types 0, 0, 3 yield group 0 with two alerts, then group 3 with one.
		Cursor cursor = Global.dbManager.get("alert",
				new String[]{"id","name","type","enabled"}, 
				null,
				"type,name");
		int prevType=-1;

		while (cursor.moveToNext()) {
				if (cursor.getInt(2) != prevType) {
					// The group label is the alert_type entry at the type index, and group rows
					// are always marked enabled.
					alerts.add(new AlertView(cursor.getInt(2),cursor.getInt(2),true,getResources().
							getStringArray(R.array.alert_type)[cursor.getInt(2)],true));
					prevType = cursor.getInt(2);
				}
				// The enabled column is stored as an integer; any non-zero value counts as
				// enabled.
				alerts.add(new AlertView(cursor.getInt(0),cursor.getInt(2),false,cursor.getString(1),cursor.getInt(3) != 0));
		}
		cursor.close();
		return new WayPointAdapter(ctx,R.layout.simple_list,alerts);
	}
	
	public View updateElement(int position,View convertView) {
		// A position past the end returns convertView untouched.
		if (position < alerts.size()) {
			// The base class supplies the title layout for groups and the icon-plus-expander
			// layout for alerts; the icons are then set for each kind.
			updateElement(position,convertView,R.layout.icon_string_element_title,R.layout.marged_icon_string_expender_element);
			AlertView al = alerts.get(position);
			if (al.group) 
				((ImageView)al.view.findViewById(R.id.icone)).setImageResource(R.drawable.folder_alert);
			else {
				if (al.enabled)
						((ImageView)al.view.findViewById(R.id.icone)).setImageResource(R.drawable.alert);
				else
					((ImageView)al.view.findViewById(R.id.icone)).setImageResource(R.drawable.alert_off);
				
				((ImageView)al.view.findViewById(R.id.expender)).setImageResource(R.drawable.ic_menu_edit);
			}
			convertView = al.view;
		}
		return convertView;
	}
	
	private void edit(AlertView al) {
		Intent it = new Intent(this,AlertEditorActivity.class);
		it.putExtra("id",al.id);
		startActivity(it);
		waitFromResume=true;		
	}
	
	private void enable(AlertView grp,boolean enable) {
		String where;
		// For a group row, every alert of that type is updated, whatever is selected. Otherwise
		// the WHERE clause is built from the selected rows' ids. The toast reports how many rows
		// the update changed.
		if (grp != null && grp.group)
			where = "type="+grp.id;
		else
			where= getQuerySelectedElements("id",null);
		ContentValues values = new ContentValues();
		values.put("enabled",enable?1:0);
		int nb = (int)Global.dbManager.update("alert", where,values);
		Global.application.toast(getResources().getString(R.string.alert_updated,nb));
		Global.alertManager.updateStatisticManager();
		invalidateList();
	}
	
	/**
	 * Deletion runs only after the confirmation dialog. It then scans all rows, deleting either
	 * every alert in grp's type or the selected alert rows. It adds up the counts deleteAlert
	 * returns for the toast.
	 */
	private void deleteSelected(final AlertView grp) {
		new AlertDialog.Builder(this).setMessage(R.string.conf_delete)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	uiThreadCallback.post(new Runnable() {
			    		public void run() {
			    			int nb=0;
			    			for (int i=0; i != alerts.size();i++) {
			    				AlertView al = alerts.get(i);
			    				if (grp != null && grp.group) {
			    					if (!al.group && al.groupId == grp.id)
			    						nb+=Global.alertManager.deleteAlert((short)al.id);
			    				}
			    				else if (al.selected && !al.group)
			    					nb+=Global.alertManager.deleteAlert((short)al.id);
			    			}
							Global.application.toast(getResources().getString(R.string.alert_deleted,nb));
							invalidateList();
			    		}});
			}}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    }
		}).show();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int type) {
		Intent it = new Intent(this,AlertEditorActivity.class);
		it.putExtra("type",type);
		startActivity(it);
		waitFromResume=true;
	}
	
	@Override
	protected void onElementClick(PickerElementView el) {}

	/**
	 * The expander icon opens the editor on the alert's id; a plain tap does nothing.
	 */
	@Override
	protected void onElementExpend(PickerElementView el) {
		edit((AlertView)el);
	}
}
