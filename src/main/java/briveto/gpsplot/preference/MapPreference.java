/*
 * List preference whose entries are built from TileType.sources filtered by type. The chosen
 * source index is kept in currentValue, and each change is pushed to the preferences that depend
 * on it. Subclasses must call init from their constructors, because the entries and the current
 * value are only set there.
 */
package briveto.gpsplot.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import briveto.gpsplot.Global;
import briveto.gpsplot.tile.TileType;
import briveto.gpsplot.tile.TileTypeElement;

public class MapPreference extends android.preference.ListPreference implements Preference.OnPreferenceChangeListener {
	public int currentValue;
	
	public MapPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	public MapPreference(Context context) {
		super(context);		
	}

	/**
	 * The first pass counts the matching sources to size the arrays, and the second pass fills
	 * them. Entry 0 is always source 0. For example, if sources 2 and 4 are the only active, named
	 * sources of the type, the keys are "0","2","4".
	 */
	protected void init(int type,int defaultValue) {
		int i,nbmain;
		
		nbmain=1;
		for (i=1;i!=TileType.sources.size();i++) {
			TileTypeElement e = TileType.sources.get(i);
			if(e.name==null || !e.isActive())
				continue;
			if (e.type==type) 
				nbmain++;
		}

		String entries[] = new String[nbmain];
		String entriesKey[] = new String[nbmain];
		
		entries[0]=new String(TileType.sources.get(0).name);
		entriesKey[0]=new String("0");
	
		int n=1;
		for (i=1;i!=TileType.sources.size();i++) {
			TileTypeElement e = TileType.sources.get(i);
			if(e.name==null || !e.isActive())
				continue;
			if (e.type==type) {				
				entries[n]=new String(e.name);
				// The key is the source's index in sources, not its position in the list.
				entriesKey[n]=new String(i+"");
				n++;
			}
		}
		
		this.setEntryValues(entriesKey);
		this.setEntries(entries);
		
		this.setOnPreferenceChangeListener(this);
		// The stored string must be numeric, or parseInt throws NumberFormatException.
		currentValue = Integer.parseInt(Global.preference.getString(getKey(), defaultValue+""));
	    this.setValue(currentValue +"");		
	}

	 /**
	  * Updating currentValue before notifyDependencyChange lets dependents read the new value in
	  * their onDependencyChanged.
	  */
	 public boolean onPreferenceChange(Preference preference, Object newValue) {
		currentValue=Integer.parseInt(newValue.toString());
		this.notifyChanged();
		this.notifyDependencyChange(false);		
		return true;
	}
	
	@Override
	protected void onBindView(View view) {
		updateStatus();
		super.onBindView(view);
	}

	public void updateStatus() {
        setSummary(TileType.getName(currentValue));		
	}
}
