/*
 * Keeps the app-wide list of map tile sources and answers questions about them by list position,
 * which is the value the "map_main", "map_layer" and "map_live" preferences store. init must run
 * first. It builds the fixed entries, appends one entry per folder found under the local maps
 * directory, and then fills network entries from stored and, optionally, downloaded definitions.
 * Other code then uses these positions to build tile URLs, cache paths and per-source checksums.
 */
package briveto.gpsplot.tile;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.Vector;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.tools.MoveTilesProcess;
import briveto.gpsplot.tools.MyCRC32;
import briveto.gpsplot.tools.MyNetwork;
import briveto.gpsplot.tools.MyString;

public class TileType {
	
	/**
	 * Null until init runs. Every method indexes it by position, so the order of the adds in init
	 * defines what saved preference values mean.
	 */
	static public Vector<TileTypeElement> sources = null;
	
	static public void init() {
		
		sources = new Vector<TileTypeElement>();
		
		// Position 0 is the "none" choice, and the layer and live preferences fall back to it.
		sources.add(new TileTypeElement(-1,Global.application.getResources().getString(R.string.none),null,TileTypeElement.LAYER_MAIN,false,false));
		// Entries built with only an index and a flag have no name or URL. isActive stays false
		// for them until getUrlTileFromWeb fills them from a stored or downloaded definition.
		sources.add(new TileTypeElement(0,true));
		sources.add(new TileTypeElement(1,true));
		sources.add(new TileTypeElement(2,true));		
		sources.add(new TileTypeElement(17,true));		
		sources.add(new TileTypeElement(3,true));
		// Position 6, the default for the main map preference.
		sources.add(new TileTypeElement(5,"OpenStreetMap Road","http://*ARND*.tile.openstreetmap.org/*ZM1*/*GMX*/*GMY*.png",TileTypeElement.LAYER_MAIN,false,true));				
		sources.add(new TileTypeElement(6,true));
		sources.add(new TileTypeElement(7,true));
		sources.add(new TileTypeElement(8,true));
		sources.add(new TileTypeElement(9,"Bing Sat","http://a*RND*.ortho.tiles.virtualearth.net/tiles/a*VEId*.jpeg?g=1265",TileTypeElement.LAYER_MAIN,true,true));				
		sources.add(new TileTypeElement(10,"Bing SatRoad","http://h*RND*.ortho.tiles.virtualearth.net/tiles/h*VEId*.jpeg?g=1265&mkt=*LAN-LAN*",TileTypeElement.LAYER_MAIN,false,true));				
		sources.add(new TileTypeElement(11,"Bing Road","http://r*RND*.ortho.tiles.virtualearth.net/tiles/r*VEId*.png?g=1265&mkt=*LAN-LAN*",TileTypeElement.LAYER_MAIN,false,true));
		sources.add(new TileTypeElement(12,"Open MapNik","http://otile*RND*.mqcdn.com/tiles/1.0.0/osm/*ZM1*/*GMX*/*GMY*.png",TileTypeElement.LAYER_MAIN,false,true));				
		sources.add(new TileTypeElement(13,"Open CycleMap","http://*ARND*.tile.thunderforest.com/cycle/*ZM1*/*GMX*/*GMY*.png",TileTypeElement.LAYER_MAIN,false,true));
		sources.add(new TileTypeElement(14,"Open Piste","http://tiles.skimap.org/openskimap/*ZM1*/*GMX*/*GMY*.png",TileTypeElement.LAYER_INFO,false,true));				
		sources.add(new TileTypeElement(15,true));		
		sources.add(new TileTypeElement(18,"SeaMap","http://tiles.openseamap.org/seamark/*ZM1*/*GMX*/*GMY*.png",TileTypeElement.LAYER_LIVE,false,true));				
		sources.add(new TileTypeElement(19,true));
		sources.add(new TileTypeElement(20,true));
		sources.add(new TileTypeElement(21,true));
		sources.add(new TileTypeElement(22,true));
		sources.add(new TileTypeElement(23,true));

		// Folder entries are appended after all fixed ones, leaving the fixed positions unchanged.
		scanOther();
		getUrlTileFromWeb(true,false);
	}
	
	/**
	 * Drops the folder entries of any earlier scan, then adds one non-network entry per
	 * subdirectory of Global.otherPath. A missing or unreadable directory makes list return null,
	 * leaving no folder entries.
	 */
	static public void scanOther() {
		String dirname = Global.otherPath;
		File dir = new File(dirname);
		String[] files = dir.list();

		Log.d("TileType","Scanning '"+Global.dataPath+"/maps/other'");

		for (int i = 0;i<sources.size();i++) {
			if (sources.get(i).isOther()) {
				// Step back after a removal so that the element shifted into position i is tested
				// too.
				sources.remove(i);
				i--;
			}
		}
		if (files != null)
			for (int i=0;i!=files.length;i++) {
				if ((new File(dirname+"/"+files[i])).isDirectory())
					sources.add(new TileTypeElement(-1,files[i],null,TileTypeElement.LAYER_MAIN,true,false));
			}
	}
	
	static public String getName(int index) {
		return sources.get(index).name;
	}
	static public boolean allowLayer(int index) {
		return sources.get(index).allowLayer;
	}
	static public boolean isStatic(int index) {
		return sources.get(index).isStatic();
	}
	static public int getType(int index) {
		return sources.get(index).type;
	}
	
	/**
	 * Builds the tile folder for a source, always ending in a slash. Folder sources live under
	 * Global.otherPath/name/ when unscaled, or under dataPath/<scaled folder>/other/name/ when
	 * scaled. Network sources go under dataPath in a layers, live or main subfolder chosen by
	 * type. For example, an INFO source named Piste, unscaled, gives dataPath + "/" +
	 * folders[MAPS_IDX] + "/layers/Piste/".
	 */
	static public String getPath(int index,boolean scaled) {
		TileTypeElement elem = sources.get(index);
		String s = Global.otherPath;
		int storage = MoveTilesProcess.MAPS_IDX;

		if (scaled) {
			s = Global.dataPath;
			storage = MoveTilesProcess.SCALED_IDX;
		}
		
		if (!elem.netSource) {
			s+=(scaled ? "/"+MoveTilesProcess.folders[storage]+"/other" : "")+"/"+getName(index)+"/";
		} else if (elem.type == TileTypeElement.LAYER_INFO) {
			s = Global.dataPath+"/"+MoveTilesProcess.folders[storage]+"/layers/"+getName(index)+"/";
		} else if (elem.type == TileTypeElement.LAYER_LIVE) {
			s = Global.dataPath+"/"+MoveTilesProcess.folders[storage]+"/live/"+getName(index)+"/";
		} else {
			s = Global.dataPath+"/"+MoveTilesProcess.folders[storage]+"/main/"+getName(index)+"/";
		}
		return s;
	}
		
	/**
	 * Reads the saved main source position. If it is past the end of the list or its entry is
	 * inactive, it is replaced by 6 and written back as a string, because the preference is stored
	 * as text.
	 */
	static public int getMainFromPref() {
		int index = Global.getPreferenceInt("map_main", 6);

		if (index>=sources.size() || !sources.get(index).isActive()) {
			index = 6;
			Global.preference.edit().putString("map_main", ""+index).commit();
		}

		return index;
	}

	/**
	 * Same check as for the main preference, falling back to position 0, the none entry.
	 */
	static public int getLayerFromPref() {
		int index = Global.getPreferenceInt("map_layer", 0);

		if (index>=sources.size() || !sources.get(index).isActive()) {
			index = 0;
			Global.preference.edit().putString("map_layer", ""+index).commit();
		}

		return index;
	}

	/**
	 * Same check again, also falling back to the none entry at position 0.
	 */
	static public int getLiveFromPref() {
		int index = Global.getPreferenceInt("map_live", 0);

		if (index>=sources.size() || !sources.get(index).isActive()) {
			index = 0;
			Global.preference.edit().putString("map_live", ""+index).commit();
		}

		return index;
	}

	/**
	 * Resets the layer preference to the none entry when the saved main source does not accept an
	 * overlay layer.
	 */
	static public void updateLayerFromForMain() {
		int index = getMainFromPref();
		
		if (!allowLayer(index)) {
			SharedPreferences.Editor editor = Global.preference.edit();
			editor.putString("map_layer", "0");
			editor.commit();
		}		
	}

	/**
	 * Returns null for folder sources and inactive entries. Otherwise it fills the coordinate,
	 * zoom, quadkey and language placeholders of the template; *RND* and *ARND* are left in the
	 * result.
	 */
	static public String getUrl(int x,int y,int zoom,int index)
	{
		String URL = null;
		TileTypeElement elem = sources.get(index);
		
		if (elem.netSource && elem.isActive()){
			// Flips y within 2^(zoom-1) rows. For example, zoom 3 and y 1 give 4 - 1 - 1 = 2.
			int YMY = (1 << (zoom-1))-y-1;
			// Bing quadkey built from the tile coordinates
			String VEId = "";
			// Each level adds one digit, the x bit plus twice the y bit, prepended so the lowest
			// bit ends up last. For x 3, y 1 and zoom 2 this gives "3" and then "13".
			for (int ii=0;ii<zoom;ii++) {
				VEId = (((x>>ii)&1) + ((((y>>ii)&1)<<1))) + VEId;
			}
			
			URL = new String(elem.URL);
			URL = MyString.replaceAttr(URL,"*GMX*",""+x);
			URL = MyString.replaceAttr(URL,"*GMY*",""+y);
			URL = MyString.replaceAttr(URL,"*ZM1*",""+zoom);
			URL = MyString.replaceAttr(URL,"*ZM*",""+(zoom+1));
			URL = MyString.replaceAttr(URL,"*YMY*",""+YMY);
			URL = MyString.replaceAttr(URL,"*VEId*",VEId);
			String language = Global.application.getResources().getString(R.string.language);
			URL = MyString.replaceAttr(URL,"*LAN*",language);
			URL = MyString.replaceAttr(URL,"*LAN-LAN*",language+"-"+language);
		}
		
		return URL;
	}
	
	/**
	 * Downloads the tile at x 0, y 0, zoom 21 once per source, with the random placeholders set to
	 * "0" and "a", and caches its checksum on the entry for later calls. Returns null for inactive
	 * entries. The method is synchronized on the class, so it also excludes getUrlTileFromWeb
	 * while it runs.
	 */
	static synchronized public MyCRC32 getCRC(int index) {
		TileTypeElement elem = sources.get(index);
		MyCRC32 crc = null;
		
		if (elem.isActive()) {
			if (elem.crc == null) {			
				byte[] buffer = MyNetwork.readBinaryFromUrl(MyString.replaceAttr(MyString.replaceAttr(getUrl(0,0,21,index),"*RND*","0"),"*ARND*","a"));
				elem.crc = new MyCRC32(buffer);
			}
			crc = elem.crc;
		}
		
		return crc;
	}

	/**
	 * With getCurrent set, asks Global.persistant to load each network entry by position. Then, if
	 * the update_map_url preference is on or force is set, it reads a definition file line by
	 * line. Each "UrlVersion|" line is matched to the network entry with the same netIdx, parsed
	 * into it and stored back by position.
	 */
	static synchronized public void getUrlTileFromWeb(boolean getCurrent,boolean force) {
		if (getCurrent)
			for (int i=0;i!=sources.size();i++) {
				TileTypeElement elem = sources.get(i);
				if (elem.netSource)
					Global.persistant.getTile(i, elem);				
			}
		
		if (Global.preference.getBoolean("update_map_url", false) || force) {
			// The random query value makes each request URL different.
			String UrlVerionFile = "http://tiles-update.example/Download/UrlVersion_v02?rnd="+Math.random();

			BufferedReader in = null;
			try {
				URLConnection conn = MyNetwork.connect(UrlVerionFile);
				in = new BufferedReader(new InputStreamReader(conn.getInputStream()),4096);
				String line;

				while ((line = in.readLine())!=null) {
					if (line.startsWith("UrlVersion|")) {
						String[] toks = line.split("\\|");
						// Stays -1 when the index token is missing or not a number. No network
						// entry defined here uses netIdx -1, so such a line matches nothing.
						int i = -1;
						
						try {
							i = Integer.parseInt(toks[1]);
						} catch (Exception e) {					
						}

						// Errors are caught per line, so the remaining lines are still read.
						try {
							TileTypeElement elem = null;
							int ei = 0;

							for (ei=0;ei!=sources.size();ei++) 
								if (sources.get(ei).netSource && sources.get(ei).netIdx==i) {
									elem = sources.get(ei);
									break;
								}

							if (elem!=null) {
								elem.unserialize(toks);
								// Stored under the list position ei, the same key the first loop
								// passes to getTile.
								Global.persistant.setTile(ei, elem);
							}
						} catch (Exception e) {					
						}
					}
				}
			} catch (Exception e) {					
			} finally {
				// Closing the reader closes the connection's stream too.
				try { if (in!=null) in.close(); } catch (Exception e) { }
			}
		}
	}
}
