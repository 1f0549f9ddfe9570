/*
 * List preference that shows the chosen entry as its summary each time it is bound.
 */
package briveto.gpsplot.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ListPreference extends android.preference.ListPreference {
	private View view; 
	
	public ListPreference(Context context) {
		super(context);
	}

	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	} 

	protected boolean callChangeListener(Object newValue) {
		// The summary is redrawn here only once a view has been bound; before that, a change just
		// reaches the listener.
		if (view!=null) {
			this.setSummary(this.getSharedPreferences().getString(newValue.toString(), ""));
			super.onBindView(view);
		}
		return super.callChangeListener(newValue);
	}
		
	@Override
	protected void onBindView(View view) {
		this.view=view;
		
		// The summary is set before the superclass binds, so the view shows the current entry.
		setSummary(getEntry());		
		super.onBindView(view);
	}
}
