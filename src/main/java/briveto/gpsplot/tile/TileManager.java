package briveto.gpsplot.tile;

import android.graphics.Canvas;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import briveto.gpsplot.Global;
import briveto.gpsplot.gps.view.NoniMapView;

/**
 * Cache of the combined tiles of the current source, by x/y/zoom, least recently used first.
 * getTile only looks up or creates; MAX_NB_LOAD loader threads run initBack() then load() on the
 * queued tiles, newest first, and terminate the dropped ones.
 */
public class TileManager {
	public static final int MAX_NB_LOAD=4;
	
	public int nb_tile;
	public int max_nb_tile;
	public boolean paused;
	// Tiles loading, downloads running, tiles in error: the icons of Global.tileStatus
	public int[] nbTileProcess=new int[3];
	
	private int source;
	private int maxZoom=-1;
	
	private Object lock=new Object();
	private LinkedHashMap<Long,MyTileCombiner> cache=new LinkedHashMap<Long,MyTileCombiner>(64,0.75f,true);
	private Vector<MyTileCombiner> fresh=new Vector<MyTileCombiner>();	// waiting for initBack()
	private Vector<MyTileCombiner> planned=new Vector<MyTileCombiner>();	// waiting for load()
	private Vector<MyTileCombiner> dropped=new Vector<MyTileCombiner>();	// waiting for terminate()
	
	public TileManager() {
		// Two zooms of the smallest drawn tiles (256*0.71*density px) across the screen diagonal
		int n=(int) (Global.diagonal/(181*Global.density))+2;
		max_nb_tile=2*n*n;
		
		for (int i=0;i!=MAX_NB_LOAD;i++) {
			Thread loader=new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (true)
							loadNext();
					} catch (InterruptedException e) {
					}
				}
			});
			loader.setDaemon(true);
			loader.setPriority(loader.getPriority()-1);
			loader.start();
		}
	}
	
	private static long key(int X,int Y,int zoom) {
		return ((long)zoom<<42)|((long)X<<21)|Y;
	}
	
	/**
	 * Terminating waits for the tile's own locks, which a load can hold during a download, so it is
	 * done here and never on the caller of reset or getTile.
	 */
	private void loadNext() throws InterruptedException {
		MyTileCombiner tile=null;
		MyTileCombiner drop=null;
		synchronized (lock) {
			if (dropped.size()>0)
				drop=dropped.remove(dropped.size()-1);
			else if (!paused) {
				if (fresh.size()>0)
					tile=fresh.remove(fresh.size()-1);
				else if (planned.size()>0) {
					tile=planned.remove(planned.size()-1);
					tile.setPlanned();
				}
			}
			if (drop==null && tile==null) {
				lock.wait(100);
				return;
			}
		}
		if (drop!=null)
			drop.terminate();
		else if (tile.getStatus()==MyTile.NEW) {
			tile.initBack();
			synchronized (lock) {
				if (tile.getStatus()==MyTile.INIT_BACK && cache.get(key(tile.X,tile.Y,tile.zoom))==tile)
					planned.add(tile);
			}
		} else
			tile.load();
	}
	
	public MyTileCombiner getTile(int x,int y,int zoom) {
		synchronized (lock) {
			long k=key(x,y,zoom);
			MyTileCombiner tile=cache.get(k);
			if (tile==null) {
				tile=new MyTileCombiner(x,y,zoom,source);
				cache.put(k,tile);
				fresh.add(tile);
				// The eldest were not drawn for the longest time
				Iterator<MyTileCombiner> it=cache.values().iterator();
				while (cache.size()>max_nb_tile) {
					MyTileCombiner old=it.next();
					it.remove();
					fresh.remove(old);
					planned.remove(old);
					dropped.add(old);
				}
				nb_tile=cache.size();
				lock.notifyAll();
			}
			return tile;
		}
	}
	
	public MyTileCombiner getAvailableTileFromCache(int X,int Y,int zoom) {
		if (zoom<1 || zoom>21)
			return null;
		synchronized (lock) {
			return cache.get(key(X,Y,zoom));
		}
	}
	
	/**
	 * True when a cached tile with a bitmap lies within initBack's reach above or below.
	 */
	public boolean isExistsTileAtZoom(int X,int Y,int zoom) {
		int limit=Global.LOW_MEMORY?3:4;
		synchronized (lock) {
			MyTileCombiner self=cache.get(key(X,Y,zoom));
			if (self!=null)
				for (MyTileCombiner tile:cache.values())
					if (tile.zoom!=zoom && Math.abs(tile.zoom-zoom)<=limit && tile.bitmap!=null && self.include(tile))
						return true;
		}
		return false;
	}
	
	public int getMaxZoom() {
		return maxZoom;
	}
	
	/**
	 * Highest zoom whose tile at world X,Y is on disk, or -1; getMaxZoom() then returns it.
	 */
	public int getMaxZoom(double X,double Y) {
		maxZoom=-1;
		for (int z=21;z>=1 && maxZoom==-1;z--) {
			int scale=1<<z;
			int x=(int) Math.floor((X+0.5)*scale);
			int y=(int) Math.floor((0.5-Y)*scale);
			if (x>=0 && x<scale && y>=0 && y<scale && new MyTileCombiner(x,y,z,source).exists())
				maxZoom=z;
		}
		return maxZoom;
	}
	
	public void reset() {
		synchronized (lock) {
			dropped.addAll(cache.values());
			cache.clear();
			fresh.clear();
			planned.clear();
			nb_tile=0;
			lock.notifyAll();
		}
		if (MyTileCombiner.view!=null)
			MyTileCombiner.view.setDisplayUpdated(15000);
	}
	
	private void setSource(int source) {
		synchronized (lock) {
			if (source!=this.source) {
				this.source=source;
				maxZoom=-1;
				reset();
			}
		}
	}
	
	public void setSourceFromPref() {
		setSource(TileType.getMainFromPref()|TileType.getLayerFromPref()<<8|TileType.getLiveFromPref()<<16);
	}
	
	public void setSourceFromPrefNoLive() {
		setSource(TileType.getMainFromPref()|TileType.getLayerFromPref()<<8);
	}
	
	public int getSource() {
		return source;
	}
	
	public void setView(NoniMapView view) {
		MyTileCombiner.view=view;
	}
	
	public void updateNbTileProcess() {
		int load=0,download=0,error=0;
		synchronized (lock) {
			for (MyTileCombiner tile:cache.values()) {
				int status=tile.getStatus();
				if (status==MyTile.ERROR)
					error++;
				else if (status!=MyTile.LOADED)
					load++;
				download+=tile.downloading;
			}
		}
		nbTileProcess[0]=load;
		nbTileProcess[1]=download;
		nbTileProcess[2]=error;
	}
	
	// Override to activate.
	public void dspInfo(Canvas canvas) {
	}
}
