/*
 * List preference that keeps the chosen entry's position in currentValue and shows that entry as
 * its summary. When marked as pro-only, it refuses any change other than a return to the default
 * unless the app reports pro status.
 */
package briveto.gpsplot.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import briveto.gpsplot.Global;

public class MyListPreference extends android.preference.ListPreference  implements Preference.OnPreferenceChangeListener {
	public int currentValue;
	public String defaultValue;
	protected boolean proRequired=false;
	
	public MyListPreference(Context context) {
		super(context);
		setDefault();
		this.setOnPreferenceChangeListener(this);
	}
	
	public MyListPreference(Context context, AttributeSet attrs) {
		super(context,attrs);	
		proRequired=attrs.getAttributeBooleanValue(null, "prorequired", false);
		// The pro flag comes from an attribute with no namespace, while the default comes from the
		// standard android namespace.
		defaultValue=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
		
		setDefault();
		this.setOnPreferenceChangeListener(this);
	}	
	
	private void setDefault() {
		// When no entry values are given, they are generated as "0" to "n-1", so each value equals
		// its entry's position.
		CharSequence[] evk=getEntryValues();
		if (evk==null) {
			CharSequence[] ev = getEntries();
			evk=new CharSequence[ev.length];
			for (int i=0;i!=ev.length;i++) {
				evk[i]=""+i;
			}
		}
		
		currentValue = Integer.parseInt(Global.preference.getString(getKey(), defaultValue));		
		this.setEntryValues(evk);
	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ret=false;
		// Returning false rejects the change, so nothing is stored and currentValue keeps its old
		// value.
		if ((!proRequired) || (newValue.equals(defaultValue)) || (Global.isPro(getContext()))) {		
			currentValue=Integer.parseInt(newValue.toString());
			this.notifyChanged();
			this.notifyDependencyChange(false);		
			ret=true;
		}
		return ret;
	}
	
	@Override
	protected void onBindView(View view) {
		updateStatus();
		super.onBindView(view);
	}

	public void updateStatus() {
        // currentValue is used as an index into entries, so the stored values must be positions in
        // that array.
        setSummary(this.getEntries()[currentValue]);		
	}
}
