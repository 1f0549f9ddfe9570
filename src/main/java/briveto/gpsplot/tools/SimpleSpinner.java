/*
 * Wraps an Android Spinner around (short id, name) entries loaded from a string-array resource or
 * from a database query on id and name. selectedId is the wanted id before loading and becomes the
 * shown entry's id once setAdaptater runs; selected is that entry's row. User picks update
 * selectedId and go to an optional listener, with the id passed in the position argument.
 */
package briveto.gpsplot.tools;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

public class SimpleSpinner {
	protected Spinner spinner;
	protected Activity activity;
	protected short selectedId;
	protected int selected;
	protected ArrayList<ListView> listView = new ArrayList<ListView>();
	protected AdapterView.OnItemSelectedListener onItemSelectedListener;
	
	public SimpleSpinner(Activity act,int spinId,short id) {
		selectedId=id;
		activity=act;
		spinner = (Spinner)act.findViewById(spinId);
	}
	
	public SimpleSpinner(Activity act,Spinner spin,short id) {
		selectedId=id;
		activity=act;
		spinner = spin;
	}
	
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
		onItemSelectedListener = l;
	}
	
	public void clear() {
		selected=0;
		listView.clear();
	}
	
	public void add(short id,String name) {
		listView.add(new ListView(id,name));
		// A later duplicate of selectedId moves selected to the newer row; with no match selected
		// stays 0, the first row.
		if (selectedId==id)
			selected = listView.size()-1;
	}
	
	public void set(int ressource) {
		// clear() also resets selected, so an old index never outlives the list it pointed into.
		clear();
		
		String[] values = Global.application.getResources().getStringArray(ressource);
		// Each entry's id is its index in the array.
		for (int i=0;i!=values.length;i++)
			add((short)i, values[i]);
		
		setAdaptater();
	}
	
	public void set(String db,boolean none) {
		set(db, null, none);
	}
	
	public void set(String db,String where,boolean none) {
		set(Global.dbManager.get(db, new String[] {"id","name"}, where, "name"),none);
	}
	
	public void set(Cursor cursor,boolean none) {		
		clear();
		// The none entry gets id -1 and comes first, so it is shown when selectedId is -1 or is
		// not found.
		if (none)
			add((short)-1, Global.application.getResources().getString(R.string.none));
		// Column 0 is read as the id and column 1 as the name; the cursor is closed once all rows
		// are read.
		while (cursor.moveToNext())
			add(cursor.getShort(0), cursor.getString(1));
		cursor.close();
		
		setAdaptater();
	}
	
	public void setAdaptater() {
		ArrayAdapter<ListView> arrayAdapter = new ArrayAdapter<ListView>(activity,android.R.layout.simple_spinner_item,listView);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
		spinner.setSelection(selected);
		arrayAdapter.notifyDataSetChanged();
		// If selectedId was not found, it takes the id of the item at selected; an empty list
		// selects nothing.
		selectedId = listView.isEmpty() ? -1 : listView.get(selected).id;
		
		// Each pick looks up that row's id and passes it on through onChange.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				selectedId = listView.get(position).id;
				onChange();
			}
			public void onNothingSelected(AdapterView<?> parent) {
				selectedId = -1;
				onChange();
			}
		});
	}
	
	protected void onChange() {
		if (onItemSelectedListener!=null) {
			if (selectedId==-1)
				onItemSelectedListener.onNothingSelected(null);
			else
				onItemSelectedListener.onItemSelected(null,null,selectedId,0);
		}
	}
	
	public short getSelectedId() {
		return selectedId;
	}
	
	protected class ListView {
		public short id;
		public String name;
		
		public ListView(short id,String name)  {
			this.id=id;
			this.name=name;
		}
		
		@Override
		public String toString() {
			return(name);
		}
	}
}
