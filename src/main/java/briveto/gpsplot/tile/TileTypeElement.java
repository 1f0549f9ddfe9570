/*
 * Describes one tile source: its name, URL template, layer type and cache settings. It converts
 * that description to and from a pipe-separated line starting with "UrlVersion". TileType builds
 * these entries and fills network ones through unserialize from downloaded lines. It then filters
 * them with isActive, isOther and isStatic.
 */
package briveto.gpsplot.tile;

import android.util.Log;

import briveto.gpsplot.tools.MyCRC32;

public class TileTypeElement {
	/**
	 * isStatic compares against this value to find entries still on the default cache time.
	 */
	public static final long DEFAULT_VALIDITY = 259200000L;
	
	public static final int LAYER_MAIN = 1;
	public static final int LAYER_INFO = 2;
	public static final int LAYER_LIVE = 3;

	public MyCRC32 crc;
	public String name;
	public String URL;
	public boolean allowLayer;
	public int type;
	/**
	 * Matched against the second token of a definition line; -1 marks entries that are not network
	 * definitions.
	 */
	public int netIdx;
	public boolean netSource;
	public long validity; // ms to keep file in cache
	public boolean allowInvalid;
	
	public TileTypeElement() {
		name = null;
		URL = null;
		netIdx = -1;
		validity = DEFAULT_VALIDITY; // 3 days
		allowInvalid = true;
	}
	
	/**
	 * Leaves name and URL null and validity 0, so the entry is inactive until unserialize or
	 * stored data fills it.
	 */
	public TileTypeElement(int idx,boolean netSource) {
		this.netIdx = idx;
		this.netSource = netSource;
	}

	public TileTypeElement(int idx,String name,String URL,int type,boolean allowLayer,boolean netSource) {
		this.netIdx = idx;
		this.name = name;
		this.URL = URL;
		this.type = type;
		this.allowLayer = allowLayer;
		this.netSource = netSource;
		this.validity = DEFAULT_VALIDITY;
		allowInvalid = true;
	}

	public boolean isStatic() {
		return validity == DEFAULT_VALIDITY;
	}

	/**
	 * True for the folder entries that TileType.scanOther creates, which use netIdx -1 with
	 * allowLayer set.
	 */
	public boolean isOther() {
		return netIdx==-1 && allowLayer;
	}
	
	public TileTypeElement(int idx,String name,String URL,int type,boolean allowLayer,boolean netSource,long validity,boolean allowInvalid) {
		this.netIdx = idx;
		this.name = name;
		this.URL = URL;
		this.type = type;
		this.allowLayer = allowLayer;
		this.netSource = netSource;
		this.validity = validity;
		this.allowInvalid = allowInvalid;
	}
	
	/**
	 * Folder entries need only a name, while others also need a non-empty URL, so a "-" definition
	 * that clears the URL makes an entry inactive.
	 */
	public boolean isActive() {
		return name != null && (isOther() || (URL != null && !URL.equals("")));
	}

	/**
	 * Produces nine tokens, with validity written in seconds, for example
	 * UrlVersion|13|name|url|MAIN|0|1|60|1.
	 */
	public String serialize() {
		String str = "UrlVersion|";

		str+=netIdx+"|";
		str+=name+"|";
		str+=URL+"|";		
		switch (type) {
		case LAYER_MAIN:
			str+="MAIN|";
			break;
		case LAYER_INFO:
			str+="INFO|";
			break;
		case LAYER_LIVE:
			str+="LIVE|";
			break;
		}
		str+=(allowLayer?"1":"0")+"|";
		str+=(netSource?"1":"0")+"|";
		str+=""+(validity/1000)+"|";
		str+=(allowInvalid?"1":"0");
		
		return str;
	}

	/**
	 * Rejects any value that cannot be a single directory name, because TileType.getPath uses the
	 * name as one path component.
	 */
	private static boolean isFolderName(String value) {
		return value != null && value.length() != 0 && !value.equals(".") && !value.equals("..")
				&& value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf('\0') < 0;
	}

	public boolean unserialize(String str) {
		if (str != null) {
			String[] toks = str.split("\\|");

			return unserialize(toks);
		}
		return false;
	}

	
	/**
	 * Accepts 3, 7 or 9 tokens, and only for this entry's own netIdx. All checks run before any
	 * field changes, so a rejected line leaves the entry untouched. A 3-token line ending in "-"
	 * clears name and URL, and 7 tokens reset the cache settings to their defaults.
	 */
	public boolean unserialize(String[] toks) {
		if (toks != null) {
			if (toks.length != 3 && toks.length != 7 && toks.length != 9) {
				Log.d("TileTypeElement.fromString","Invalid size "+toks.length);
				return false;
			}		
			
			if (toks[0].equals("UrlVersion") && (""+netIdx).equals(toks[1])) {
				if (toks.length == 3) {
					if (toks[2].equals("-")) {
						name = "";
						URL = "";
						return true;
					} else {
						Log.d("TileTypeElement.fromString","Invalid null value "+toks[2]);
						return false;
					}
				} else if (!toks[4].equals("MAIN") && !toks[4].equals("INFO") && !toks[4].equals("LIVE")) {
					Log.d("TileTypeElement.fromString","Invalid value "+toks[4]+" for type");
					return false;
				}
				
				if (!isFolderName(toks[2])) {
					Log.d("TileTypeElement.fromString","Invalid value "+toks[2]+" for name");
					return false;
				}
				
				if (toks.length == 9) {
					try {
						// Converts seconds to milliseconds in long arithmetic, so "60" becomes
						// 60000.
						validity = Integer.parseInt(toks[7])*1000L;						
					} catch (Exception e) {
						Log.d("TileTypeElement.fromString","Invalid value "+toks[7]+" for validity");
						return false;				
					}
					
					allowInvalid = toks[8].equals("1");
				} else {
					validity = DEFAULT_VALIDITY;
					allowInvalid = true;
				}

				name = toks[2];
				URL = toks[3];

				if (toks[4].equals("MAIN"))
					type = LAYER_MAIN;
				else if (toks[4].equals("INFO"))
					type = LAYER_INFO;
				else if (toks[4].equals("LIVE"))
					type = LAYER_LIVE;
												
				allowLayer = toks[5].equals("1");
				netSource = toks[6].equals("1");
				return true;								
			}
		}
		return false;		
	}
}
