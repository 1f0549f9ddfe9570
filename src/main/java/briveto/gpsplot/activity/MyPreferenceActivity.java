/*
 * Base for settings screens, with the same naming, service check, lifecycle registration and
 * static MyProcess handoff as the other activity bases. Subclasses call setPreferencesResId to
 * show a preference XML inside a PrefsFragment that replaces the window content, then look up
 * preferences by key.
 */
package briveto.gpsplot.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import briveto.gpsplot.Global;
import briveto.gpsplot.NoniGPSPlotService;
import briveto.gpsplot.tools.MyProcess;
import briveto.gpsplot.tools.MyString;

public class MyPreferenceActivity extends PreferenceActivity {
	protected static MyProcess activityProcess;
	private static int activityId = 0;
	public String ACTIVITY_NAME = "";
	/**
	 * Static, so it holds the fragment from the latest setPreferencesResId call across every
	 * settings screen.
	 */
	protected static PrefsFragment preferenceFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityId++;
		ACTIVITY_NAME = MyString.getClassName(this) + "_" + activityId;
		
		if(!NoniGPSPlotService.testServiceKilled(savedInstanceState, this, true)) {
			Global.application.onActivityCreated(this);
			// Unlike the plain base, init runs here before a pending process is handed this
			// activity.
			init();
			
			if(activityProcess != null && !activityProcess.isOnProcess()) {
				activityProcess = null;
			}
			
			if(activityProcess != null) {
				activityProcess.resume(this);
			}
		}
	}

	protected void init() {}
	
	@Override
	protected void onPause() {
		super.onPause();
		Global.application.onActitivityPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.application.onActitivityResume(this);
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(activityProcess != null) {
			activityProcess.resume(null);
		}
		if(Global.application != null) {
			Global.application.onActivityDestroy(this);
			Global.application.unregisterHandler(this, -1);
		}
	}

	public String toString() {
		return ACTIVITY_NAME;
	}
	
	protected void setPreferencesResId(int preferenceResId) {
		// A zero id is ignored and leaves any existing fragment in place.
		if (preferenceResId != 0)
		{
			preferenceFragment = new PrefsFragment();
			preferenceFragment.setPreferencesResId(preferenceResId);
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, preferenceFragment)
					.commit();
		}
	}
	
	protected Preference getPreferenceByKey(String key) {
		// Needs setPreferencesResId to have run first; it reads the shared static fragment, so it
		// finds preferences from the latest screen loaded.
		return preferenceFragment.findPreference(key);
	}
	
	public static class PrefsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Call the 'PreferenceFragment' onCreate
			super.onCreate(savedInstanceState);
			// Load the main preferences from an XML resource. The id is kept in the arguments,
			// so a fragment the framework creates again loads its own screen.
			addPreferencesFromResource(getArguments().getInt("preferencesResId"));
		}
		
		/**
		 * Stores the id in the arguments bundle and returns this fragment for chaining. Call it
		 * before the fragment is added, since arguments cannot be set afterwards.
		 */
		public PrefsFragment setPreferencesResId(int preferencesResId) {
			Bundle arguments = new Bundle();
			arguments.putInt("preferencesResId", preferencesResId);
			setArguments(arguments);
			return PrefsFragment.this;
		}
	}

}
