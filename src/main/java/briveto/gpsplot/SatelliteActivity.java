/*
 * Shows the current fix as latitude, longitude, altitude, speed, direction and provider values
 * next to a satellite compass and graph. Location updates arrive as MESSAGE_UPDATE messages on
 * mHandler, which init() registers with the application; each message refreshes the six value
 * views and notifies both satellite views. onResume refreshes from Global.currentLocation and
 * resumes the two views, and onPause pauses them. The menu toggles a wait mode, held only in this
 * activity, that closes the screen on a GPS fix, and toggles the persisted show-satellite setting.
 */
package briveto.gpsplot;

import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import briveto.gpsplot.activity.MyActivity;
import briveto.gpsplot.gps.MyLocation;
import briveto.gpsplot.gps.view.SatelliteCompass;
import briveto.gpsplot.gps.view.SatelliteGraph;
import briveto.gpsplot.units.UVAltitude;
import briveto.gpsplot.units.UVDirection;
import briveto.gpsplot.units.UVLatitude;
import briveto.gpsplot.units.UVLongitude;
import briveto.gpsplot.units.UVSpeed;
import briveto.gpsplot.units.UnitValue;
import briveto.gpsplot.view.ValueView;

public class SatelliteActivity extends MyActivity
{


    private ValueView Latitude;
    private ValueView Longitude;
    private ValueView Altitude;
    private ValueView Speed;
    private ValueView Provider;
    private ValueView Direction;


    /**
     * Starts false in each new activity and is not saved.
     */
    private boolean waitFix;


    /**
     * Bound to the looper of the thread that creates the activity. Any exception thrown while
     * handling a message is printed and dropped.
     */
    public final Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case NoniGPSPlotService.MESSAGE_UPDATE:
                        MyLocation loc = (MyLocation)msg.obj;
                        update(loc);
                        // While waiting, only a current GPS fix closes the activity. Fixes from
                        // other providers and compass updates only update the display.
                        if (waitFix)
                        if (loc.isGPSFixed())
                            finish();
                        break;
                }
                // Passed on for every message, including ones this switch ignores.
                super.handleMessage(msg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    private SatelliteCompass compass;
    private SatelliteGraph graph;

    private void update(MyLocation loc) {

        Latitude.setValue(new UVLatitude().set(loc));
        Longitude.setValue(new UVLongitude().set(loc));
        Altitude.setValue(new UVAltitude().set((float) loc.getAltitude()));
        Speed.setValue(new UVSpeed().set(loc.getSpeed()));
        Direction.setValue(new UVDirection().set(loc.getDirection()));
        // Only the first three characters of the provider name are shown, e.g. "network" shows
        // "net"; a name shorter than three characters throws StringIndexOutOfBoundsException.
        Provider.setValue(new UnitValue(getResources().getString(R.string.provider)).set(loc.getProvider().substring(0,3),null));

        compass.onLocationUpdated();
        graph.onLocationUpdated();

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

    }

    protected void init() {

        requestFullScreen();
        setContentView(R.layout.satellite);
        setMenuId(R.menu.satellite);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A square display counts as portrait.
        Global.LandScape = (metrics.widthPixels > metrics.heightPixels) ;

        Latitude = (ValueView)findViewById(R.id.latitude);
        Longitude = (ValueView)findViewById(R.id.longitude);
        Altitude = (ValueView)findViewById(R.id.altitude);
        Speed = (ValueView)findViewById(R.id.speed);
        Provider = (ValueView)findViewById(R.id.provider);
        Direction = (ValueView)findViewById(R.id.direction);
        compass = (SatelliteCompass)findViewById(R.id.compass);
        graph = (SatelliteGraph)findViewById(R.id.graph);

        // Registered only after all views are looked up, because handleMessage calls update(),
        // which uses every one of them.
        Global.application.registerHandler(this, mHandler, NoniGPSPlotService.MESSAGE_UPDATE);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so both icons match the current state.
        updateWait(menu.findItem(R.id.mnWait));
        updateSatellite(menu.findItem(R.id.mnShowSatellite));
        return true;
    }

    private void updateWait(MenuItem item) {
        if (waitFix)
            item.setIcon(R.drawable.ic_menu_clock_sel);
        else
            item.setIcon(R.drawable.ic_menu_clock);
    }
    private void updateSatellite(MenuItem item) {

        if (Global.persistant.isShowSatellite())
            item.setIcon(R.drawable.ic_menu_satellite_sel);
        else
            item.setIcon(R.drawable.ic_menu_satellite);
    }


    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.mnWait:
                waitFix = !waitFix;
                updateWait(item);
                handled = false;
                break;
            case R.id.mnShowSatellite:
                // Changes only the cached value in Global.persistant; it reaches storage when that
                // instance's commit() runs.
                Global.persistant.setShowSatellite(! Global.persistant.isShowSatellite());
                updateSatellite(item);
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        compass.onPause();
        graph.onPause();
    }
    @Override
    public void onResume()
    {
        super.onResume();

        compass.onResume();
        graph.onResume();
        // Refreshes at once from the last known location instead of waiting for the next update
        // message.
        update(Global.currentLocation);

    }

}
