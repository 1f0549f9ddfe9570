/*
 * Tab-based version of the activity base. On creation it loads a fixed tab layout, asks subclasses
 * for tab descriptions, inflates each tab's view up front and hands those views back to the
 * TabHost as its content factory. It then runs the same service check, application registration,
 * MyProcess reattachment and ad setup as the plain base. findViewById also searches inside the tab
 * views, so lookups by id work whichever tab holds the view. Menus, window features and lifecycle
 * cleanup follow the plain base.
 */
package briveto.gpsplot.activity;

import android.app.TabActivity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import briveto.gpsplot.Global;
import briveto.gpsplot.NoniGPSPlotService;
import briveto.gpsplot.R;
import briveto.gpsplot.tools.MyProcess;
import briveto.gpsplot.tools.MyString;

public class MyTabActivity extends TabActivity implements TabHost.TabContentFactory
{
	protected static MyProcess activityProcess;
	private static int activityId = 0;
	public String ACTIVITY_NAME = "";
	private int menuId;
	protected TabHost tabHost;
	/**
	 * Must be filled by setTabViews before onCreate reads it; onCreate then gives each entry its
	 * tag and inflated view.
	 */
	protected MyTabView[] tabViews;
	protected AdView adView;
	protected Menu activityMenu;
  
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		menuId = -1;
		onCreate(savedInstanceState, true);
	}

	protected void onCreate(Bundle savedInstanceState, boolean register)
	{
		super.onCreate(savedInstanceState);
		// The layout and tabs are built before the service check, so they exist even when that
		// check does not pass.
		setContentView(R.layout.editor_tab);
		tabHost = getTabHost();
		setTabViews();

		activityId++;
		ACTIVITY_NAME = MyString.getClassName(this) + "_" + activityId;

		for (int i = 0; i < tabViews.length; i++) {
			// Tags are positional, e.g. the first tab is tab0, and createTabContent matches views
			// by these tags.
			tabViews[i].tab = "tab" + String.valueOf(i);
			tabViews[i].view = LayoutInflater.from(this).inflate(tabViews[i].id, null);
			tabHost.addTab(tabHost.newTabSpec(tabViews[i].tab).setIndicator(tabViews[i].name).setContent(this));
			
			TextView tv = (TextView) getTabHost().getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			// Title padding scales with density, e.g. density 1.75 gives 3.5, which the int cast
			// truncates to 3 pixels per side.
			int pad = (int) (2*Global.deviceDensity);
			tv.setPadding(pad, pad, pad, pad);
		}
		
		if (!NoniGPSPlotService.testServiceKilled(savedInstanceState, this, register))
		{
			if(register)
			{
				Global.application.onActivityCreated(this);
				menuId = -1;
				if (activityProcess != null && !activityProcess.isOnProcess())
				{
					activityProcess = null;
				}

				if (activityProcess != null)
				{
					activityProcess.resume(this);
				}
			}
			init();
			checkIfPro();
		}
	}

	/**
	 * Hook for subclasses to assign tabViews; the default leaves it null.
	 */
	protected void setTabViews() {}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	protected void init() {}

	protected void requestFullScreen()
	{
		requestFullScreen(false);
	}

	protected void requestFullScreen(boolean overlay)
	{
		int feature = Window.FEATURE_ACTION_BAR;
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hideActionBar", false))
		{
			feature = Window.FEATURE_NO_TITLE;
		}

		if(!ViewConfiguration.get(this).hasPermanentMenuKey()) feature = Window.FEATURE_ACTION_BAR;

		if(overlay && feature == Window.FEATURE_ACTION_BAR) feature = Window.FEATURE_ACTION_BAR_OVERLAY;

		requestWindowFeature(feature);

		if(feature == Window.FEATURE_ACTION_BAR_OVERLAY)
		{
			getActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.drawable.screen_background_dark_transparent));
		}
	}

	protected void checkIfPro()
	{
		if(!Global.isPro(null))
		{
			try
			{
				LinearLayout layout = (LinearLayout) findViewById(R.id.activityLayout);
				if (layout != null)
				{
					adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");
					layout.addView(adView);
					adView.loadAd(new AdRequest());
				}
			}
			catch (NoClassDefFoundError e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(Global.application != null) Global.application.onActitivityPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(Global.application != null) Global.application.onActitivityResume(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(adView != null) adView.destroy();
		if(activityProcess != null) activityProcess.resume(null);
		if(Global.application != null)
		{
			Global.application.onActivityDestroy(this);
			Global.application.unregisterHandler(this, -1);
		}
	}

	@Override
	public String toString()
	{
		return ACTIVITY_NAME;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean retVal = false;
		// As in the plain base, no menu appears until the service has started, and only a positive
		// id set through setMenuId is inflated.
		if(NoniGPSPlotService.isStarted)
		{
			if(activityMenu == null)
			{
				activityMenu = menu;
			}
			if(menuId > 0)
			{
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(menuId, menu);
				retVal = true;
			}
		}
		return retVal;
	}

	public MenuItem addMenu(Menu menu, int id, int resString, int drawable)
	{
		return addMenu(menu, id, getResources().getString(resString), drawable);
	}

	public MenuItem addMenu(Menu menu, int id, String menuName, int drawable)
	{
		MenuItem mi = menu.add(Menu.NONE, id, Menu.NONE, menuName);
		mi.setIcon(drawable);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return mi;
	}

	protected void setMenuId(int menuId)
	{
		// Keeps the first positive id; later calls are ignored until onCreate resets it to -1.
		if(this.menuId <= 0) this.menuId = menuId;
	}
	
	@Override
	public View createTabContent(String tag) {
		for(MyTabView tab : tabViews) {
			if(tag.equals(tab.tab)) {
				return tab.view;
			}
		}
		return null;
	}

	@Override
	public View findViewById(int id) {
		// When the window itself lacks the id, this falls back to each tab's view in array order,
		// so checkIfPro can find an activityLayout placed inside a tab.
		View v = super.findViewById(id);
		if(tabViews != null && v == null) {
			for(MyTabView tv : tabViews) {
				v = tv.view.findViewById(id);
				if(v != null) break;
			}
		}
		return v;
	}
	
	/**
	 * Inner class, so the resource-id constructor can read strings through the activity's
	 * resources; tab and view are filled in onCreate.
	 */
	protected class MyTabView {
		public String name;
		public int id;
		public String tab;
		public View view;

		public MyTabView(int id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public MyTabView(int id, int name) {
			this.id = id;
			this.name = getResources().getString(name);
		}
	}
}
