/*
 * Downloads map tiles covering a rectangle for each selected zoom level, using four worker threads
 * fed through a four-slot array. The main doProcess() starts the workers, sets the progress
 * maximum from getNbTile(), then walks each zoom's tile grid and pushes tiles into free slots with
 * addTile, which waits until a slot empties. Workers claim NEW slots by marking them PLANNED,
 * download, count success or error, and free the slot. Once every slot is empty, done stops the
 * workers and the global tile manager is reset. getNbTile(z) stores the grid bounds that
 * doProcess(z) then reads, so it must run first.
 */
package briveto.gpsplot.tools;

import android.app.Activity;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.view.NoniMapView;
import briveto.gpsplot.tile.MyTile;
import briveto.gpsplot.tile.TileType;

public class TileDownloader extends MyProcess {

	/**
	 * Coordinates appear to span one unit per axis centred on 0, with Y growing upward; see
	 * getNbTile(int) for the conversion.
	 */
	private double fromX, fromY, toX, toY;
	private boolean[] zoom;
	/**
	 * Integer tile bounds for the current zoom, written by getNbTile(int) and read by
	 * doProcess(int).
	 */
	private int fX,fY,tX,tY,scale;
	private boolean overwrite;
	private int srcMain,srcLayer,srcLive;
	
	/**
	 * Guards only the nbError and nbDowloaded counters; tilesToProcess is locked on itself.
	 */
	private Object getTileLock = new Object();
	/**
	 * Work slots shared by the producer and the workers; null means free, and the array is also
	 * the monitor for every access.
	 */
	private MyTile[] tilesToProcess;
	private Thread[] network;
	/**
	 * Used both as the number of worker threads and as the number of slots.
	 */
	private int MAX_NB_DOWNLOAD = 4;
	private boolean done;
	
	public TileDownloader(Activity context, double fromX, double fromY, double toX, double toY, boolean[] zoom, int srcInfo, boolean overwrite) {
		super(context, Global.application.getResources().getString(R.string.process_downloading));
		
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
		this.zoom = zoom;
		this.overwrite = overwrite;
		// srcInfo packs three source ids a byte each: bits 0-7 main, 8-15 layer, 16-23 live; a
		// zero layer or live id means that source is not fetched.
		srcMain = srcInfo & 0xFF;
		srcLayer = ((srcInfo >> 8) & 0xFF);
		srcLive = ((srcInfo >> 16) & 0xFF);
		if (!TileType.isStatic(srcLive)) {
			srcLive = 0;
		}
		
		network = new Thread[MAX_NB_DOWNLOAD];
		tilesToProcess = new MyTile[MAX_NB_DOWNLOAD];
	}
	
	/**
	 * Claims the first NEW slot by marking it PLANNED inside the lock, so two workers never take
	 * the same tile; returns -1 if none is waiting, and the 1 ms sleep paces the workers' polling.
	 */
	private int getTileToProcess() throws InterruptedException {
		Thread.sleep(1);
		/* Only one thread at a time reads the tilesToProcess structure */
		synchronized (tilesToProcess) {
			for (int i=0;i!=MAX_NB_DOWNLOAD;i++) {
				if (tilesToProcess[i] != null && tilesToProcess[i].getStatus() == MyTile.NEW) {
					tilesToProcess[i].status = MyTile.PLANNED;
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Example with z=2 (scale 4): fromX=-0.25, toX=0.1 give fX=1, tX=2; fromY=0.25, toY=-0.1 give
	 * fY=1, tY=2; 2x2=4 tiles, or 8 with a layer source. Each count is capped at scale, so a span
	 * wider than the world counts once.
	 */
	public long getNbTile(int z) {
		int scale = (int)Math.pow(2, z);
		
		fX = (int)Math.floor(fromX * (double)scale) + scale/2;
		tX = (int)Math.floor(toX * (double)scale) + scale/2;
		fY = scale/2 - (int)Math.ceil(fromY * (double)scale);
		tY = scale/2 - (int)Math.ceil(toY * (double)scale);
		
		long nbX = tX-fX+1;
		if (nbX > scale) nbX = scale;
		
		long nbY = tY-fY+1;
		if (nbY > scale) nbY = scale;
		
		long nb = nbX * nbY;
		
		long nbM = nb;
		if (this.srcLayer != 0) {
			nb += nbM;	
		}
		if (this.srcLive != 0) {
			nb += nbM;	
		}
		return nb;
	}
	
	/**
	 * Sums zoom levels 1 to 21, so zoom needs at least 22 entries; index 0 is never read.
	 */
	public long getNbTile() {
		long nb = 0;
		for (int i=1;i<=21;i++) {
			if (zoom[i]) {
				nb += getNbTile(i);
			}
		}
		return nb;
	}

	/**
	 * Same count without an instance, decoding layer and live from the packed src; the main source
	 * is always counted.
	 */
	public static long getNbTile(double fromX, double fromY, double toX, double toY, boolean[] zoom, int src) {
		long nb = 0; 
		for (int i=1;i<=21;i++) {
			if (zoom[i]) {
				nb += getNbTile(fromX, fromY, toX, toY, i, src);
			}
		}
		return nb;
	}
	
	public static long getNbTile(double fromX, double fromY, double toX, double toY, int z, int src) {
		int scale = (int)Math.pow(2, z);
		
		int fX = (int)Math.floor(fromX * (double)scale) + scale/2;
		int tX = (int)Math.floor(toX * (double)scale) + scale/2;
		int fY = scale/2 - (int)Math.ceil(fromY * (double)scale);
		int tY = scale/2 - (int)Math.ceil(toY * (double)scale);
		
		long nbX = tX-fX+1;
		if (nbX > scale) nbX = scale;
		
		long nbY = tY-fY+1;
		if (nbY > scale) nbY = scale;
		
		long nb = nbX * nbY;
		
		long nbM = nb;
		int layer = ((src >> 8) & 0xFF);
		int live = ((src >> 16) & 0xFF);
		if (!TileType.isStatic(live)) {
			live = 0;
		}
		if (layer != 0) {
			nb += nbM;	
		}
		if (live != 0) {
			nb += nbM;	
		}
		return nb;
	}
	
	/**
	 * Tiles handled so far, including ones skipped because they already exist, so progress can
	 * reach the getNbTile() total.
	 */
	private int nbProcessed;
	NoniMapView view;
	private int nbDowloaded;
	/**
	 * Number of downloads currently running in workers.
	 */
	public int nbProcess;
	public int nbError;

	/**
	 * Skips a tile already on disk unless overwrite is set; otherwise polls every 1 ms for a free
	 * slot, and gives up without queuing on cancel or interrupt.
	 */
	public void addTile(int x, int y, int z, int src) {
		MyTile tile = new MyTile(x,y,z,src);
		if (overwrite || !tile.exists()) {
			while (!cancel) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (tilesToProcess) {
					for (int i=0;i!=MAX_NB_DOWNLOAD;i++) {
						if (tilesToProcess[i] == null) {
							tilesToProcess[i] = new MyTile(x,y,z,src);
							return;
						}
					}
				}
			}
		}
	}
	
	public void doProcess(int z) {
		getNbTile(z);

		int scale = (int)Math.pow(2, z);
		// Caps each range at scale tiles, matching the cap in getNbTile.
		if (tX >= fX + scale) tX = fX + scale - 1;
		if (tY >= fY + scale) tY = fY + scale - 1;

		for (int vx=fX;vx<=tX;vx++) {
			// Wraps a virtual index into 0..scale-1 so ranges crossing the edge continue on the
			// other side: with scale 4, 5 becomes 1 and -1 becomes 3.
			int x=vx;
			while(x < 0)x += scale;
			while(x >= scale)x -= scale;
			
			for (int vy=fY;vy<=tY;vy++) {
				int y=vy;
				while(y < 0)y += scale;
				while(y >= scale)y -= scale;
				
				if (cancel) return;
				addTile(x,y,z,srcMain);
				nbProcessed++;
				if (cancel) return;
				if (srcLayer != 0) {
					addTile(x,y,z,srcLayer);
					nbProcessed++;
				}
				if (srcLive != 0) {
					addTile(x,y,z,srcLive);
					nbProcessed++;
				}
				update(nbProcessed);
			}
		}
	}
	
	@Override
	public String doProcess() {
		for (int i=0;i!=MAX_NB_DOWNLOAD;i++) {
			// Each worker loops until cancel or done, downloading a claimed tile synchronously and
			// counting it as downloaded only if its status ends as LOADED.
			network[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					
					try {
						while (!cancel && !done) {
							int idx = getTileToProcess();
							if (idx != -1) {
								nbProcess++;
								if (view != null) view.setDisplayUpdated(8001);
								
								tilesToProcess[idx].downloadStart(true);
								tilesToProcess[idx].downloadComplete(true);
								synchronized (getTileLock) {
									if (tilesToProcess[idx].getStatus() != MyTile.LOADED) {
										nbError++;
									} else {
										nbDowloaded++;
									}
								}
								
								nbProcess--;
								if (view != null) view.setDisplayUpdated(8002);
								
								synchronized (tilesToProcess) {
									// Freeing the slot only after counting lets addTile reuse it
									// and lets the final wait see the tile as finished.
									tilesToProcess[idx] = null;
								}
							}
						}
					} catch (InterruptedException e) { }		
				}
			});
			// Workers run one step below the priority of the thread that creates them.
			network[i].setPriority(network[i].getPriority()-1);
			network[i].start();
		}
		
		updateMax((int)getNbTile(), true);
		
		for (int i=1;i<=21;i++) {
			if (zoom[i]) {
				doProcess(i);
				if (cancel) {
					break;
				}
			}
		}
		
		// Polls every 100 ms until every slot is null, so tiles already queued finish before done
		// stops the workers.
		boolean encore = true;
		while (encore && !cancel) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
			
			encore = false;
			synchronized (tilesToProcess) {
				for (int i=0;i!=MAX_NB_DOWNLOAD;i++) {
					if (tilesToProcess[i] != null) {
						encore = true;
						break;
					}
				}
			}
		}
		
		done = true;
		Global.tileManager.reset();
		
		return nbDowloaded + " maps downloaded, with " + nbError + " errors";
	}
}
