/*
 * Shared base for the app's plain activities: each instance is named, checks the background
 * service on creation, reports lifecycle events to the global application object and reattaches a
 * static MyProcess left running. Subclasses hook in through init, choose an options menu with
 * setMenuId and may request a window feature with requestFullScreen. Users who are not pro get a
 * banner ad when an activityLayout container exists. On destroy the ad is released and the
 * activity is unregistered.
 */
package briveto.gpsplot.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import briveto.gpsplot.Global;
import briveto.gpsplot.NoniGPSPlotService;
import briveto.gpsplot.R;
import briveto.gpsplot.tools.MyProcess;
import briveto.gpsplot.tools.MyString;

public class MyActivity extends Activity {
	/**
	 * Static, so one process is shared by every instance and outlives the activity that started
	 * it.
	 */
	protected static MyProcess activityProcess;
	/**
	 * Counts creations across all instances, e.g. the third activity created gets the suffix _3 in
	 * its name.
	 */
	private static int activityId = 0;
	public String ACTIVITY_NAME = "";
	private int menuId;
	protected Menu activityMenu;
	protected AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		menuId = -1;
		// The default path registers the activity with the application; the two-argument form lets
		// subclasses pass false to skip registration and process reattachment.
		onCreate(savedInstanceState, true);
	}
	
	protected void onCreate(Bundle savedInstanceState, boolean register) {
		super.onCreate(savedInstanceState);		
		activityId++;
		ACTIVITY_NAME = MyString.getClassName(this) + "_" + activityId;
		
		if(!NoniGPSPlotService.testServiceKilled(savedInstanceState, this, register)) {
			
			if(register) {
				Global.application.onActivityCreated(this);
				menuId = -1;
				if(activityProcess != null && !activityProcess.isOnProcess()) {
					activityProcess = null;
				}
				
				if(activityProcess != null) {
					activityProcess.resume(this);
				}
			}
			init();
			checkIfPro();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}



	protected void init() {}
	
	protected void requestFullScreen() {
		requestFullScreen(false);
	}
	
    /**
     * Chooses one window feature. hideActionBar on a device with a permanent menu key gives
     * NO_TITLE, a device without one always keeps the action bar, and overlay turns an action bar
     * into a transparent overlay. Call it before content is set, as requestWindowFeature requires.
     */
    protected void requestFullScreen(boolean overlay) {
		int feature = Window.FEATURE_ACTION_BAR;
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hideActionBar", false)) {
			feature = Window.FEATURE_NO_TITLE;
		}
		
		if(!ViewConfiguration.get(this).hasPermanentMenuKey())
			feature = Window.FEATURE_ACTION_BAR;

		if(overlay && feature == Window.FEATURE_ACTION_BAR)
			feature = Window.FEATURE_ACTION_BAR_OVERLAY;
		
		requestWindowFeature(feature);
    	if(feature == Window.FEATURE_ACTION_BAR_OVERLAY)	
    		getActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.drawable.screen_background_dark_transparent));
	}
	
	protected void checkIfPro() {
		if(!Global.isPro(null)) {
			try {
				LinearLayout layout = (LinearLayout) findViewById(R.id.activityLayout);
				if (layout != null) {
					adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");
					layout.addView(adView);
					adView.loadAd(new AdRequest());
				}
			} catch (NoClassDefFoundError e) {
				// If the ad library classes are missing at runtime, the error is logged and the
				// screen runs without a banner.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(Global.application != null)
			Global.application.onActitivityPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(Global.application != null)
			Global.application.onActitivityResume(this);
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adView != null) {
			adView.destroy();
		}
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    boolean retVal = false;
	    // Until the service has started, this returns false, so no menu is shown.
	    if(NoniGPSPlotService.isStarted) {
		    if(activityMenu == null) {
		    	activityMenu = menu;
		    }
		    if(menuId > 0) {
			    MenuInflater inflater = getMenuInflater();
			    inflater.inflate(menuId, menu);
			    retVal = true;
		    }
		}
	    return retVal;
	}
	
	public MenuItem addMenu(Menu menu, int id, int resString, int drawable) {
		return addMenu(menu, id, getResources().getString(resString), drawable);
	}
	
	public MenuItem addMenu(Menu menu, int id, String menuName, int drawable) {
		MenuItem mi = menu.add(Menu.NONE, id, Menu.NONE, menuName);
		mi.setIcon(drawable);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return mi;
	}

	protected void setMenuId(int menuId) {
		if(this.menuId <= 0)
			this.menuId = menuId;
	}
}
