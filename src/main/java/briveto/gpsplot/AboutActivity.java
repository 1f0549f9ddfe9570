/*
 * Builds a read-only list of build, device and tile figures and shows it with an ArrayAdapter
 * whose getView hands every row to updateElement. init fills aboutElement once through
 * addAboutElement, in which level 0 makes a value-less heading row and level 1 makes a labelled
 * value row. updateElement inflates a row view on first display and caches it on the
 * StatisticElement, so each row is inflated only once. The options menu opens the donor-code
 * prompt or the change log.
 */
package briveto.gpsplot;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import briveto.gpsplot.activity.PickerActivity;
import briveto.gpsplot.gps.StatisticElement;
import briveto.gpsplot.tile.TileManager;
import briveto.gpsplot.tools.MyString;
import briveto.gpsplot.tools.ProgressMonitor;
import briveto.gpsplot.units.UnitValue;
import briveto.gpsplot.view.PickerElementView;

/**
 * Read-only screen listing build, device and tile figures. The picker callbacks below are empty
 * because the list is built once in init.
 */
public class AboutActivity extends PickerActivity {
	/**
	 * Set in init and given the adapter there; nothing else fills it.
	 */
	private ListView listStatistic;
	private StatisticAdapter adapter;
	/**
	 * Rows in display order, appended only by addAboutElement.
	 */
	ArrayList<StatisticElement> aboutElement;
	protected ProgressMonitor progressMonitor;
	
	/**
	 * Adapter that only routes getView to updateElement, so the row views are the ones cached on
	 * each StatisticElement.
	 */
	private class StatisticAdapter extends ArrayAdapter<StatisticElement>{
		public StatisticAdapter(Context context, int textViewResourceId, ArrayList<StatisticElement> items) {
			super(context,textViewResourceId,items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return updateElement(position,convertView);
		}
	}
	
	public AboutActivity() {
		super("AboutActivity");
	}

	/**
	 * Level 0 leaves the UnitValue null, which is what makes updateElement pick the heading
	 * layout; any other level stores the string as the row's value. The id is the current list
	 * size, so rows are numbered 0, 1, 2 in insertion order.
	 */
	private void addAboutElement(String name,String value,int level) {
		UnitValue uv = null;
		if (level != 0) {
			uv = new UnitValue(name);
			uv.value = value;
		}
		// The same text is passed for the three name fields, so title and name agree for every row
		// in this list.
		aboutElement.add(new StatisticElement(aboutElement.size(),name,name,name,uv,level,true));
	}
	
    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        setContentView(R.layout.about); 
        // The version-type label is changed only when Global.isPro reports true; otherwise it
        // keeps the layout's text.
        if (Global.isPro(null))
        	((TextView) findViewById(R.id.versionType)).setText(MyString.unCrypt(R.string.pro));
        listStatistic = (ListView) findViewById(R.id.list);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        aboutElement = new ArrayList<StatisticElement>();
        addAboutElement(getResources().getString(R.string.about),null,0);
		try {
			// Example: versionName "2.1", targetSdkVersion 19 and versionCode 45 give the value
			// "2.1-19-45". If the package lookup fails, the catch below drops the version row and
			// the rest of the list is still built.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_META_DATA);
			addAboutElement(getResources().getString(R.string.version),pi.versionName+"-"+pi.applicationInfo.targetSdkVersion+"-"+pi.versionCode,1);
		} catch (PackageManager.NameNotFoundException e) { }
		
		// Value of the Settings.Secure ANDROID_ID entry for this device.
		addAboutElement("ID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),1);
		addAboutElement(getResources().getString(R.string.display),dm.widthPixels+"x"+dm.heightPixels,1);
		addAboutElement(getResources().getString(R.string.density),Global.density+"/"+Global.deviceDensity,1);
		addAboutElement(getResources().getString(R.string.memory),MyString.formatMem(Runtime.getRuntime().maxMemory()),1);
		// Shows the available processor count beside TileManager.MAX_NB_LOAD, for example "4/3".
		addAboutElement(getResources().getString(R.string.cpu),Runtime.getRuntime().availableProcessors()+"/"+TileManager.MAX_NB_LOAD,1);
		// Shows the tile manager's current tile count against its maximum, for example "120/400".
		addAboutElement(getResources().getString(R.string.tile),Global.tileManager.nb_tile+"/"+Global.tileManager.max_nb_tile,1);

        // The adapter is attached directly here rather than through doInvalidateList, which
        // returns null in this class.
        adapter = new StatisticAdapter(this,R.layout.simple_list,aboutElement);
        listStatistic.setAdapter(adapter);
    	adapter.notifyDataSetChanged();    	
        
        progressMonitor = new ProgressMonitor(this, uiThreadCallback);
        setMenuId(R.menu.about);
	}

    /**
     * The picker hooks below are no-ops because the list is fixed once init has run.
     */
    @Override
	public ArrayAdapter doInvalidateList(PickerActivity ctx) { return null; }

	@Override
	protected void onElementClick(PickerElementView el) {}

	@Override
	protected void onElementExpend(PickerElementView el) {}

	@Override
	protected boolean doCreateContextMenu(Menu menu) {return false;}

	@Override
	protected boolean doContextItemSelected(int id, PickerElementView al) { return false;}

	@Override
	protected boolean doOptionsItemSelected(int id) { return false;}	

    
    /**
     * Returns true for every item, including ids that match no case, so no menu selection goes on
     * to other handlers.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {   
    	switch (item.getItemId()) {
        case R.id.mnSetDonor: NoniGPSPlotActivity.getDonorCode(this); break;
        case R.id.mnChangeLog: startActivity(new Intent(this,ChangeLogActivity.class)); break;
    	}
		return true;
	}
	
	/**
	 * convertView is ignored. The view cached on the element is returned, so scrolling reuses the
	 * same inflated view for each position.
	 */
	public View updateElement(int position,View convertView) {
		StatisticElement se = aboutElement.get(position);
		if (se.view == null) {
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is chosen only on first display: no value means heading layout, otherwise
			// the name/value/unit layout.
			if (se.value == null)
				se.view = vi.inflate(R.layout.simple_element_title, null);
			else
				se.view = vi.inflate(R.layout.statistic_element, null);
		}
		TextView title = (TextView) se.view.findViewById(R.id.name);
		// Indents by level: a level 1 row at density 1.5 gets 1*10*1.5 = 15 px of left padding,
		// and headings get none.
		title.setPadding((int)(se.level*10*Global.density),0,0,0);
		title.setText(se.title);
		if (se.value != null) {
			((TextView) se.view.findViewById(R.id.value)).setText(se.value.value);
			((TextView) se.view.findViewById(R.id.valueUnit)).setText(se.value.unit);		
		} else {
			// Headings get darker and smaller as the level rises: level 0 gives a grey of
			// rgb(48,48,48) and 25 as the text size, and level 1 would give 40 and 22.
			se.view.setBackgroundColor(Color.rgb(48-se.level*8,48-se.level*8,48-se.level*8));
			title.setText(se.name);
			title.setTextSize(25-se.level*3);
		}
		se.view.invalidate();
		return se.view;		
	}
}
