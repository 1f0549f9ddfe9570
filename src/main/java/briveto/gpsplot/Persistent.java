/*
 * Keeps named settings in a cache of PersistentValue objects backed by SharedPreferences. Each
 * typed helper looks the name up in the values vector and, on the first request only, loads it
 * from the preferences with the given default and caches it; later reads and writes act on that
 * cached object alone. Nothing reaches storage until commit() writes every cached value, plus this
 * instance's version key, through one editor. The constructor runs onUpgrade() before anything is
 * cached, so the dashboard keys it removes are reloaded from defaults. Dashboard layouts are kept
 * as delimited strings that getGridValue turns into ValueView lists.
 */
package briveto.gpsplot;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

import briveto.gpsplot.gps.StatisticManager;
import briveto.gpsplot.tile.TileTypeElement;
import briveto.gpsplot.tools.ButtonActionHandler;
import briveto.gpsplot.view.GridValueView;
import briveto.gpsplot.view.ValueView;

public class Persistent {

    /**
     * Written under "persistance_<name>_version" by commit().
     */
    public static final int VERSION = 1;

    /**
     * Cache of every value read or written so far, one entry per name, in order of first access;
     * entries are never removed.
     */
    private Vector<PersistentValue> values = new Vector<PersistentValue>();
 
    /**
     * Linear scan returning the first cached value with this name, or null when the name has not
     * been accessed yet.
     */
    private PersistentValue getValue(String name)
    {
        PersistentValue pv = null;
        for (int i=0;i!=values.size();i++)
        if (values.get(i).getName().equals(name))
        {
            pv = values.get(i);
            break;
        }
        return pv;
    }

    /**
     * The default only matters the first time a name is requested. The first helper called for a
     * name also fixes its type, so a later getFloat on a name first loaded by getInt returns the
     * INTEGER value, converted by PersistentValue.
     */
    private PersistentValue getInt(String name, int defVal)
    {
        PersistentValue pv = getValue(name);
        if (pv == null)
        {
            pv = new PersistentValue(name, PersistentValue.INTEGER);
            pv.setValue(sharedPreferences.getInt(name, defVal));
            values.add(pv);
        }
        return pv;
    }

    private PersistentValue getLong(String name, long defVal)
    {
        PersistentValue pv = getValue(name);
        if (pv == null)
        {
            pv = new PersistentValue(name, PersistentValue.LONG);
            pv.setValue(sharedPreferences.getLong(name, defVal));
            values.add(pv);
        }
        return pv;
    }

    private PersistentValue getFloat(String name, float defVal)
    {
        PersistentValue pv = getValue(name);
        if (pv == null)
        {
            pv = new PersistentValue(name, PersistentValue.FLOAT);
            pv.setValue(sharedPreferences.getFloat(name, defVal));
            values.add(pv);
        }
        return pv;
    }

    /**
     * With a null default and no stored key, the cached value holds a null string.
     */
    private PersistentValue getString(String name, String defVal)
    {
        PersistentValue pv = getValue(name);
        if (pv == null)
        {
            pv = new PersistentValue(name, PersistentValue.STRING);
            pv.setValue(sharedPreferences.getString(name, defVal));
            values.add(pv);
        }
        return pv;
    }

    private PersistentValue getBoolean(String name, boolean defVal)
    {
        PersistentValue pv = getValue(name);
        if (pv == null)
        {
            pv = new PersistentValue(name, PersistentValue.BOOLEAN);
            pv.setValue(sharedPreferences.getBoolean(name, defVal));
            values.add(pv);
        }
        return pv;
    }

    private SharedPreferences sharedPreferences;
    /**
     * Only used to build the version key in commit().
     */
    private String name;

    public Persistent(SharedPreferences sharedPreferences, String name)
    {
        this.sharedPreferences = sharedPreferences;
        this.name = name;
        // Runs before any value is cached, so nothing read later can hold a layout that the
        // upgrade step removes.
        onUpgrade();
    }

    public void setShowSatellite(boolean showSatellite) {
        // Setters pass a default that is overwritten at once, so only the defaults given by
        // getters can reach callers.
        getBoolean("showSatellite",true).setValue(showSatellite);  
    }
    public boolean isShowSatellite() {
        return getBoolean("showSatellite",true).getBoolean();
    }

    public void setCompassBearing(int compassBearing) {
        getInt("compassBearing",0).setValue(compassBearing);
    }

    public int getCompassBearing() {
        return getInt("compassBearing",0).getInt();
    }

    public void setPitchOffset(float pitchOffset) {
        getFloat("pitchOffset",0).setValue(pitchOffset);
    }

    public float getPitchOffset() {
        // Returns 40 when the key is absent and this is the first access; after any setPitchOffset
        // call the cached value is returned instead.
        return getFloat("pitchOffset",40).getFloat();
    }

    public void setRoolOffset(float roolOffset) {
        getFloat("roolOffset",0).setValue(roolOffset);
    }

    public float getRoolOffset() {
        return getFloat("roolOffset",0).getFloat();
    }

    public void setSatellite3dView(int satelliteView3dAlpha, int satelliteView3dBeta)
    {
        getInt("satelliteView3dAlpha",0).setValue(satelliteView3dAlpha);  
        getInt("satelliteView3dBeta",0).setValue(satelliteView3dBeta);
    }
    public int getSatellite3dViewAlpha() {
        return getInt("satelliteView3dAlpha",30).getInt();
    }
    public int getSatellite3dViewBeta() {
        return getInt("satelliteView3dBeta",40).getInt();
    }

    public void setViewPos(double x, double y)
    {
        // Coordinates are stored as longs scaled by 1e8 and truncated toward zero, e.g.
        // 2.351234567891 is stored as 235123456 and read back as 2.35123456.
        getLong("viewX",0).setValue((long)( x* 100000000.0));
        getLong("viewY",0).setValue((long)( y* 100000000.0));
    }

    public double getViewPosX()
    {
        return (double)getLong("viewX",0).getLong()/100000000.0;
    }

    public double getViewPosY()
    {
        return (double)getLong("viewY",0).getLong()/100000000.0;
    }

    public float getViewZoom(int mapType)
    {
        // Map type 0 uses the key "zoom"; any other type gets a suffix, e.g. type 3 uses "zoom_3".
        // The same rule builds the mapViewConfig keys.
        return getFloat("zoom" +( (mapType==0) ? "" : ("_" + mapType)), 1).getFloat();
    }

    public void setViewZoom(int mapType, float zoom)
    {
        getFloat("zoom" + (mapType == 0 ? "" : ("_" + mapType)), 0).setValue(zoom);
    }

    public boolean isFastDisplay()
    {
        return false;
    }

    public boolean getTile(int idx, TileTypeElement e)
    {
        // When no tile is stored, the string passed to unserialize is null, and its boolean result
        // is returned unchanged.
        String s = getString("URLTile-"+idx,null).getString();
        return e.unserialize(s);
    }

    public void setTile(int idx, TileTypeElement e)
    {
        getString("URLTile-"+idx,"").setValue(e.serialize());
    }


    public void setMapViewConfig(int mapType, int config)
    {
        getInt("mapViewConfig" + (mapType == 0 ? "" : ("_" + mapType)), 0).setValue(config);
    }

    public int getMapViewConfig(int mapType, int defaultConfig)
    {
        return getInt("mapViewConfig" + (mapType == 0 ? "" : ("_" + mapType)), defaultConfig).getInt();
    }

    public void setMapViewInfoBar(int name)
    {
        getInt("mapViewInfoBar" , 0).setValue(name);
    }

    public int getMapViewInfoBar()
    {
        return getInt("mapViewInfoBar" , 1).getInt();
    }

    public void setTrackNumber(short trackNumber, int mapType) {
        getInt("trackNumber_" + mapType, 0).setValue(trackNumber);
    }

    public short getTrackNumber(int mapType) {
        // Defaults to 0 for map type 0 and -1 for every other type; the stored int is narrowed to
        // short.
        return (short) getInt("trackNumber_" + mapType, (mapType==0) ? 0 : -1).getInt();
    }

    public void setRecord(boolean record) {
        // Recording and waiting for start exclude each other. Each setter clears the other flag
        // only when setting its own to true, so setRecord(true) calls setWaitStart(false), which
        // does not call back.
        if (record)
            setWaitStart(false);
        getBoolean("record",true).setValue(record);
    }

    public boolean isRecord() {
        return getBoolean("record",true).getBoolean();
    }

    public void setWaitStart(boolean waitStart) {
        if (waitStart)
            setRecord(false);
        getBoolean("waitStart",true).setValue(waitStart);
    }

    public boolean isWaitStart() {
        return getBoolean("waitStart",false).getBoolean();
    }


    
    /**
     * Layout strings are "valueIdx:gridX:gridY:gridSize" entries joined by "|". landscape selects the
     * "_l_" keys, otherwise the "_p_" keys.
     */
    public Vector<ValueView> getGridValue(int gridNumber, Context context, boolean landscape)
    {
        String strVal;
        if (landscape) {
            strVal = getString("dashBoard_l_" + gridNumber, "").getString();
            // A missing or empty layout is replaced by a built-in default for grids 0 to 2. Any
            // other grid number keeps the empty string and yields an empty vector.
            if (strVal.equals("")) {
                switch (gridNumber) {
                    case 0:
                        strVal = (StatisticManager.SPEED_CURRENT) + ":0:0:1|" +
                                (StatisticManager.SPEED_AVERAGE_TT) + ":2:0:0|" +
                                (StatisticManager.SPEED_MAX) + ":2:1:0|" +
                                (StatisticManager.ALTITUDE_CURRENT) + ":0:2:1|" +
                                (StatisticManager.ALTITUDE_MIN) + ":2:2:0|" +
                                (StatisticManager.ALTITUDE_MAX) + ":2:3:0|" +
                                (StatisticManager.DISTANCE) + ":0:4:1|" +
                                (StatisticManager.DELAY_TT) + ":2:4:0|" +
                                (StatisticManager.DELAY_CUM) + ":2:5:0|";
                        break;
                    case 1:
                        strVal = (StatisticManager.SPEED_CURRENT) + ":0:0:1|" +
                                (StatisticManager.SPEED_AVERAGE_CUM) + ":2:0:0|" +
                                (StatisticManager.SPEED_MAX) + ":2:1:0|" +
                                (StatisticManager.DISTANCE) + ":0:2:1|" +
                                (StatisticManager.ALTITUDE_CURRENT) + ":2:2:0|" +
                                (StatisticManager.CLIMB_SPEED_CURRENT) + ":2:3:0|" +
                                (StatisticManager.DELAY_CUM) + ":0:4:1|" +
                                (ButtonActionHandler.BUTTON_RESET) + ":2:4:0|" +
                                (ButtonActionHandler.BUTTON_START_STOP) + ":2:5:0|";
                        break;
                    case 2:
                        // The first entry takes value index 2000 at column 0, row 0 with grid size
                        // 6.
                        strVal = "2000:0:0:6|" +
                                (StatisticManager.SPEED_CURRENT) + ":2:0:0|" +
                                (StatisticManager.SPEED_MAX) + ":2:1:0|" +
                                (StatisticManager.DISTANCE) + ":2:2:0|" +
                                (StatisticManager.DELAY_CUM) + ":2:3:0|";
                        break;
                }
            }
        } else {
            strVal = getString("dashBoard_p_" + gridNumber, "").getString();
            if (strVal.equals("")) {
                switch (gridNumber) {
                    case 0:
                        strVal = (StatisticManager.SPEED_CURRENT) + ":0:0:1|" +
                                (StatisticManager.SPEED_AVERAGE_TT) + ":0:2:0|" +
                                (StatisticManager.SPEED_MAX) + ":1:2:0|" +
                                (StatisticManager.ALTITUDE_CURRENT) + ":0:3:1|" +
                                (StatisticManager.ALTITUDE_MIN) + ":0:5:0|" +
                                (StatisticManager.ALTITUDE_MAX) + ":1:5:0|" +
                                (StatisticManager.DISTANCE) + ":0:6:1|" +
                                (StatisticManager.DELAY_TT) + ":0:8:0|" +
                                (StatisticManager.DELAY_CUM) + ":1:8:0|";
                        break;
                    case 1:
                        strVal = (StatisticManager.SPEED_CURRENT) + ":0:0:1|" +
                                (StatisticManager.SPEED_AVERAGE_CUM) + ":0:2:0|" +
                                (StatisticManager.SPEED_MAX) + ":1:2:0|" +
                                (StatisticManager.DISTANCE) + ":0:3:1|" +
                                (StatisticManager.ALTITUDE_CURRENT) + ":0:5:0|" +
                                (StatisticManager.CLIMB_SPEED_CURRENT) + ":1:5:0|" +
                                (StatisticManager.DELAY_CUM) + ":0:6:1|" +
                                (ButtonActionHandler.BUTTON_RESET) + ":0:8:0|" +
                                (ButtonActionHandler.BUTTON_START_STOP) + ":1:8:0|";
                        break;
                    case 2:
                        strVal = "2000:0:0:6|" +
                                (StatisticManager.SPEED_CURRENT) + ":0:6:1|" +
                                (StatisticManager.DISTANCE) + ":0:8:0|" +
                                (StatisticManager.DELAY_CUM) + ":1:8:0|";
                        break;
                }
            }
        }

        Vector<ValueView> vv = new Vector<ValueView>();
        if (!strVal.equals(""))
        {
            // split drops trailing empty strings, so the closing "|" of the defaults produces no
            // empty entry.
            String[] strList = strVal.split("\\|");
            for(int i=0;i< strList.length;i++)
            {
                String[] data = strList[i].split("\\:");
                // Fields map as data[0] value index, data[1] gridX, data[2] gridY, data[3]
                // gridSize, and the entry's position is passed as the first argument. An entry
                // with fewer than four fields or a non-numeric field throws and aborts the whole
                // read.
                ValueView valueView = GridValueView.allocValueView(i, context, Integer.parseInt(data[1]), Integer.parseInt(data[2]), Integer.parseInt(data[3]), Integer.parseInt(data[0]));
                vv.add(valueView);
            }
        }

        return vv;
    }

    public void setGridValue(int gridNumber, Vector<ValueView> values,boolean landscape)
    {
        // Entries are joined without a trailing "|". A null or empty list stores "", which the
        // next getGridValue call reads back as the default layout.
        String strVal = "";
        if (values != null)
        {
            for(int i=0;i!=values.size();i++)
            {
                ValueView rm = values.get(i);
                if (i!=0) strVal +="|";
                strVal += rm.valueIdx + ":" + rm.gridX  + ":" + rm.gridY +  ":" + rm.gridSize;
            }
        }
        if (landscape)
            getString("dashBoard_l_" + gridNumber, "").setValue(strVal);
        else
            getString("dashBoard_p_" + gridNumber, "").setValue(strVal);

    }

    public void commit()
    {
        // Only cached values are written; keys that were never read or set in this instance stay
        // in the preferences unchanged. The editor's commit() writes synchronously.
        SharedPreferences.Editor saveprefs = sharedPreferences.edit();
        saveprefs.putInt("persistance_"+name+"_version",VERSION);
        for(int i=0;i!=values.size();i++) values.get(i).putValue(saveprefs);
        saveprefs.commit();
    }

    public void onUpgrade() {

        int oldVersion = sharedPreferences.getInt("persistance_"+name+"_version",-1);
        // The statistic version key is shared by every Persistent instance, whatever its name.
        int oldStatistic = sharedPreferences.getInt("persistance_statistic_version",-1);
        SharedPreferences.Editor saveprefs = sharedPreferences.edit();

        // dashboard layouts are reset when the statistic format version changes
        if (oldStatistic!=StatisticManager.VERSION)
        {
            // Removing these keys makes getGridValue fall back to the built-in layouts on the next
            // read.
            saveprefs.remove("dashBoard_l_0");
            saveprefs.remove("dashBoard_l_1");
            saveprefs.remove("dashBoard_l_2");
            saveprefs.remove("dashBoard_p_0");
            saveprefs.remove("dashBoard_p_1");
            saveprefs.remove("dashBoard_p_2");
        }

        // Written on every construction, so the layouts are reset once per change of
        // StatisticManager.VERSION.
        saveprefs.putInt("persistance_statistic_version",StatisticManager.VERSION);


        saveprefs.commit();

    }
}
