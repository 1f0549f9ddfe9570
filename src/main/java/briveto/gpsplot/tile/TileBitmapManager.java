/*
 * Pools 256x256 tile bitmaps in RGB_565 and ARGB_8888, each with an in-use list and a free list,
 * and tracks decoded bitmaps separately. create reuses a freed bitmap after clearing it, or
 * allocates a new one; free returns a pooled bitmap to its free list by config, but recycles a
 * decoded one. It also holds one filter for each source slot (main, layer, live), chosen from
 * preferences and applied by applyFilter.
 */
package briveto.gpsplot.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Vector;

import briveto.gpsplot.Global;
import briveto.gpsplot.tile.filter.ComplementFilter;
import briveto.gpsplot.tile.filter.ContrastFilter;
import briveto.gpsplot.tile.filter.DarkerFilter;
import briveto.gpsplot.tile.filter.MyBitmapFilter;
import briveto.gpsplot.tile.filter.NullFilter;
import briveto.gpsplot.tile.filter.Reversed2Filter;
import briveto.gpsplot.tile.filter.ReversedFilter;

public class TileBitmapManager {
	private Vector<Bitmap> bitmap32=new Vector<Bitmap>();
	private Vector<Bitmap> free32=new Vector<Bitmap>();
	
	private Vector<Bitmap> bitmap16=new Vector<Bitmap>();
	private Vector<Bitmap> free16=new Vector<Bitmap>();
	
	private Vector<Bitmap> bitmapImmutable=new Vector<Bitmap>();
	
	/**
	 * Indexed by source-1, so applyFilter expects source 1 to 3.
	 */
	private MyBitmapFilter[] filters=new MyBitmapFilter[3];
	
	public TileBitmapManager() {
		for (int i=0;i!=filters.length;i++)
			filters[i]=new NullFilter();
	}
	
	/**
	 * Unless maps_filter_different is on, layer and live use the main filter preference. Returns
	 * true only when the filter class changes.
	 */
	private boolean updateFilter(int i) {
		boolean upd=false;
		String pref=null;
		switch (i) {
		case(0): pref="map_main_filter";break;
		case(1): pref="map_layer_filter";break;
		case(2): pref="map_live_filter";break;
		}
		if (i!=0)
			if (!Global.preference.getBoolean("maps_filter_different", false))
				pref="map_main_filter";

		int n=Global.getPreferenceInt(pref, 0);

		MyBitmapFilter filter=null;
		switch (n) {
		case(0): filter=new NullFilter(); break;
		case(1): filter=new ContrastFilter(); break;
		case(2): filter=new ReversedFilter(); break;
		case(3): filter=new Reversed2Filter(); break;
		case(4): filter=new DarkerFilter(); break;
		case(5): filter=new ComplementFilter(); break;
		}
		
		if (filters[i].getClass()!=filter.getClass()) {
			upd=true;
			filters[i]=filter;
		}
		return upd;
	}
	
	public void setFilterFromPref() {
		boolean upd=false;
		upd|=updateFilter(0);
		upd|=updateFilter(1);
		upd|=updateFilter(2);
		if (upd)
			if (Global.tileManager!=null)	// Don't init!
				Global.tileManager.reset();
	}
	
	public String status() {
		return "32b "+bitmap32.size()+"+"+free32.size()+"="+(bitmap32.size()+free32.size())+" / 16b "+bitmap16.size()+"/"+free16.size()+"="+(bitmap16.size()+free16.size())+" / i "+bitmapImmutable.size();
	}

	/**
	 * Takes the first free bitmap and clears it to transparent, or allocates a new one with
	 * density 0 so it is drawn unscaled; either way it is added to the in-use list.
	 */
	private Bitmap create(Vector<Bitmap> free,Vector<Bitmap> bitmap,Bitmap.Config conf) {
		Bitmap c=null;
		
		synchronized (free) {
			if (free.size()>0) {
				c=free.get(0);
				free.remove(0);
			}
		}
		
		if (c==null) {
			c=Bitmap.createBitmap(256,256,conf);
			c.setDensity(0);
		} else {
			c.eraseColor(0x00000000);
		}
		
		synchronized (bitmap) {
			bitmap.add(c);
		}
		return c;
	}

	/**
	 * The bitmap is not recycled; it keeps its memory for reuse by create.
	 */
	private void free(Vector<Bitmap> free,Vector<Bitmap> bitmap,Bitmap free_) {
		synchronized (bitmap) {
			bitmap.remove(free_);
		}
		synchronized (free) {
			free.add(free_);
		}
	}

	public Bitmap create16() {
		return create(free16,bitmap16,Bitmap.Config.RGB_565);
	}
	
	public Bitmap create32() {
		return create(free32,bitmap32,Bitmap.Config.ARGB_8888);
	}

	public Bitmap load(byte[] buf) {
		Bitmap bmp=BitmapFactory.decodeByteArray(buf,0,buf.length,Global.bitMapOptions);
		if (bmp!=null) {
			bmp.setDensity(0);
			synchronized (bitmapImmutable) {
				bitmapImmutable.add(bmp);
			}
		}
		return bmp;
	}
	
	public void free(Bitmap bmp) {
		if (bmp==null)
			return;
		// Decoded bitmaps are never pooled, so they are recycled at once.
		if (bitmapImmutable.indexOf(bmp)!=-1)
			synchronized (bitmapImmutable) {
				bitmapImmutable.remove(bmp);
				bmp.recycle();
			}
		else
			if (bmp.getConfig()==Bitmap.Config.RGB_565)
				free(free16,bitmap16,bmp);
			else
				free(free32,bitmap32,bmp);
	}

	/**
	 * A source of 0 or a NullFilter returns bmp unchanged. Decoded bitmaps are filtered into a
	 * pooled bitmap of the same config and then freed, so the caller must use the returned bitmap;
	 * pooled bitmaps are filtered in place.
	 */
	public Bitmap applyFilter(Bitmap bmp,int source) {
		// Filter?
		if (source>0) {
			MyBitmapFilter filter=filters[source-1];
			if (!filter.getClass().equals(NullFilter.class)) {
				// Immutable bitmaps are filtered into a new pooled bitmap
				if (bitmapImmutable.indexOf(bmp)!=-1) {
					Bitmap dst;
					if (bmp.getConfig()==Bitmap.Config.RGB_565)
						dst=create16();
					else
					if (bmp.getConfig()==Bitmap.Config.ARGB_8888)
						dst=create32();
					else {
						Log.e("MyBitmapFilter","Unsuported config "+bmp.getConfig());
						dst=create32();
					}
					
					// Apply filter
					filter.process(bmp,dst);
					// Free
					free(bmp);
					return dst;
				} else
					filter.process(bmp,bmp);	// Apply on same pixels array
			}
		}
		return bmp;
	}
}
