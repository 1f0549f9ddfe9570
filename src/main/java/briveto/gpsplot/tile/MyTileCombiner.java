/*
 * Builds one 256x256 map tile by stacking up to three source tiles (main, layer, live), whose
 * source ids are packed in the bytes of source. load reads each source from storage, may download
 * it, and paints every LOADED source in that order onto a pooled 16-bit bitmap through doCombine.
 * Before that, initBack can fill a provisional image by cropping and enlarging a cached tile from
 * a lower zoom, then drawing cached higher-zoom tiles shrunk over it. Each source has its own
 * lock, and bitmapLock guards the bitmap that other combiners read while they build their own
 * provisional images. terminate sets a flag that every long step checks, and it gives all bitmaps
 * back to the manager.
 */
package briveto.gpsplot.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import briveto.gpsplot.Global;
import briveto.gpsplot.gps.view.NoniMapView;
import briveto.gpsplot.tools.ViewTools;

public class MyTileCombiner {
	public int X;
	public int Y;
	public int zoom;
	public int source;
	
	public Bitmap bitmap;

	public boolean used;
	public boolean usedForMax;
	public boolean isInvalid;
	
	private Object mainLock;
	private Object layerLock;
	private Object liveLock;
	public Object bitmapLock;
	private MyTile main;	// Could be null
	private MyTile layer;	// Could be null
	private MyTile live;	// Could be null
	/**
	 * Number of layers already painted onto bitmap (0 to 3), so a later doCombine only paints the
	 * layers still missing; it is reset to 0 whenever a fresh bitmap is taken.
	 */
	private int comStep;
	
	public int loading;
	public int downloading;
	
	private int status;
	
	private boolean terminated;
	
	/**
	 * Shared by all combiners; while it is null, no redraw is requested.
	 */
	static NoniMapView view;
	
	public MyTileCombiner(int X,int Y,int zoom,int source) {
		this.X=X;
		this.Y=Y;
		this.zoom=zoom;
		this.source=source;
		this.used=false;
		this.usedForMax=false;
		this.bitmap=null;
		this.comStep=0;
		this.terminated=false;
		this.isInvalid=false;
		
		mainLock=new Object();
		layerLock=new Object();
		liveLock=new Object();
		bitmapLock=new Object();
		
		// Source packs main, layer and live source ids in successive bytes
		int x=source&0xFF;
		main=new MyTile(X,Y,zoom,x);
		x=(source>>8)&0xFF;
		if (x!=0) {
			layer=new MyTile(X,Y,zoom,x);
		} else
			layer=null;
		x=(source>>16)&0xFF;
		if (x!=0) {
			live=new MyTile(X,Y,zoom,x);
		} else
			live=null;
	}
	
	/**
	 * The identity check keeps doCombine, which reuses the current bitmap, from handing that
	 * bitmap back to the pool while it is still set.
	 */
	private void setBitmap(Bitmap bitmap) {
		if (bitmap!=this.bitmap) {
			synchronized (bitmapLock) {
				Global.tileBitmapManager.free(this.bitmap);
				this.bitmap=bitmap;
			}
		}
	}
	
	private void setError() {
		// terminate recycles everything, but getStatus keeps reporting ERROR rather than
		// TERMINATED.
		status=MyTile.ERROR;
		terminate();
		if (view!=null)
			view.setDisplayUpdated(15008);
	}
	
	public void setCandidatInitBack() {
		status=MyTile.NEW;
	}
	
	/**
	 * Each step only advances comStep when its source is LOADED or absent, so a step blocked on a
	 * source that is still loading leaves comStep there, and a later call resumes from it. When a
	 * provisional bitmap is present, comStep is still 0, so main is drawn over it first.
	 */
	private void doCombine() {
		if (terminated)
			return;
		if (main==null)
			return;
		if (main.getStatus()!=MyTile.LOADED)
			return;
		
		boolean mustFreeBitmap=false;
		Bitmap c;
		synchronized (bitmapLock) {
			if (bitmap==null) {
				mustFreeBitmap=true;
				c=Global.tileBitmapManager.create16();
				comStep=0;
			} else {
				mustFreeBitmap=false;
				c=bitmap;
			}
		}
		// terminate may run on another thread; a bitmap taken from the pool here and not yet
		// published must go back, while a reused one is released by recycle.
		if (terminated) {
			if (mustFreeBitmap)
				Global.tileBitmapManager.free(c);
			return;
		}
		
		Canvas cv=new Canvas(c);
		
		if (comStep==0)
			synchronized (mainLock) {
					if (main==null)
						comStep=1;
					else {
						if (main.getStatus()==MyTile.LOADED) {
							ViewTools.drawBitmapSync(cv,main.bitmap, 0, 0, null);
							comStep=1;
						}
					}
			}
		
		if (terminated) {
			if (mustFreeBitmap)
				Global.tileBitmapManager.free(c);
			return;
		}
		
		if (comStep==1)
			synchronized (layerLock) {
					if (layer==null)
						comStep=2;
					else {
						if (layer.getStatus()==MyTile.LOADED) {
							ViewTools.drawBitmapSync(cv,layer.bitmap, 0, 0, null);
							comStep=2;
						}
					}
			}

		if (terminated) {
			if (mustFreeBitmap)
				Global.tileBitmapManager.free(c);
			return;
		}

		if (comStep==2)
			synchronized (liveLock) {
					if (live==null)
						comStep=3;
					else {
						if (live.getStatus()==MyTile.LOADED) {
							ViewTools.drawBitmapSync(cv,live.bitmap, 0, 0, null);
							comStep=3;
						}
					}
			}

		if (terminated) {
			if (mustFreeBitmap)
				Global.tileBitmapManager.free(c);
			return;
		}
		// When c is already the current bitmap, setBitmap changes nothing and only the redraw
		// follows.
		setBitmap(c);
		if (view!=null)
			view.setDisplayUpdated(15001);	
	}


	/**
	 * Fills the square at (px,py) with side c using the four tiles one zoom deeper, each in a
	 * quarter of side c/2; a child missing from the cache is replaced by its own children, down to
	 * depth levels. Example: c=256 and depth 2 draw children at 128 px, then grandchildren at 64
	 * px. Returns true once anything is drawn.
	 */
	private boolean upScale(Canvas cbmp,int px,int py,int c,int X,int Y,int zoom,int depth,boolean recup) {
		if (terminated)
			return false;
		depth--;
		if (depth<0)
			return recup;
		int r=c/2;
		
		X=X<<1;
		Y=Y<<1;
		zoom++;

		for (int dy=0;dy!=2;dy++)
			for (int dx=0;dx!=2;dx++) {
				if (terminated)
					return false;
				MyTileCombiner tile=Global.tileManager.getAvailableTileFromCache(X+dx,Y+dy,zoom);
				if (tile!=null) {
					synchronized (tile.bitmapLock) {
						if (tile.bitmap!=null) {
							Rect src=new Rect(0,0,256,256);
							Rect dst=new Rect(px+dx*r,py+dy*r,px+dx*r+r,py+dy*r+r);
							ViewTools.drawBitmapSync(cbmp,tile.bitmap,src, dst,MyTile.paint);
							recup=true;
						}
					}
				} else
					recup|=upScale(cbmp,px+dx*r,py+dy*r,r,X+dx,Y+dy,zoom,depth,recup);
			}
		
		return recup;
	}

	public void initBack() {
		if (terminated)
			return;
		
		if ((source&0xFF)==0) {	// No main layer, quit
			status=MyTile.ERROR;
			return;
		}

		// Only when the tile manager reports a tile at this position is a provisional image built;
		// otherwise status goes straight to INIT_BACK.
		if (Global.tileManager.isExistsTileAtZoom(X,Y,zoom)) {
			int Z=zoom;
			int cX=X;
			int cY=Y;
			
			int dx=0,dy=0;
			int ts=256;
			int i=0;
			int limite=4;
			if (Global.LOW_MEMORY)
				limite=3;
			
			boolean recup=false;
			
			Bitmap c=Global.tileBitmapManager.create16();
			// Look for a lower zoom tile to scale up
			for (;i!=limite;i++) {
				Z--;
				ts=ts/2;
				dx=dx/2;
				dy=dy/2;
				
				if ((cX&1)!=0)
					dx+=128;
				if ((cY&1)!=0)
					dy+=128;
				
				cX=cX/2;
				cY=cY/2;
				
				if (terminated) {
					Global.tileBitmapManager.free(c);
					return;
				}
				MyTileCombiner tile=Global.tileManager.getAvailableTileFromCache(cX,cY,Z);
				if (tile!=null) {
					synchronized (tile.bitmapLock) {
						if (tile.bitmap!=null) {
							// A hit i+1 zooms out limits upScale to i levels down; for the direct
							// parent (i=0), upScale draws nothing. Without a hit, limite stays 4
							// (3 with low memory).
							limite=i;
							recup=true;
							
							Rect src=new Rect(dx,dy,dx+ts,dy+ts);
							Rect dst=new Rect(0,0,256,256);
							Canvas cbmp=new Canvas(c);
							ViewTools.drawBitmapSync(cbmp,tile.bitmap,src, dst,MyTile.paint);
							break;
						}
					}
				}
			}
			
			if (terminated) {
				Global.tileBitmapManager.free(c);
				return;
			}
			
			Canvas cbmp=new Canvas(c);
			// Fill in from higher zoom tiles scaled down
			recup|=upScale(cbmp,0,0,256,X,Y,zoom,limite,false);
			
			if (terminated) {
				Global.tileBitmapManager.free(c);
				return;
			}
						
			// When nothing was drawn, the blank bitmap goes back to the pool instead of replacing
			// the current one.
			if (recup)
				setBitmap(c);
			else
				Global.tileBitmapManager.free(c);
			status=MyTile.INIT_BACK;
			if (recup)
				if (view!=null)
					view.setDisplayUpdated(15002);
		} else
			status=MyTile.INIT_BACK;
	}
	
	/**
	 * Returns -1 after an error or termination, otherwise 0. With checkModification (used for
	 * live), the tile is read only when getLastModified() is greater than validity.
	 */
	private int loadDoLoad(Object loadLock,MyTile tile,boolean checkModification) {
		synchronized (loadLock) {
			if (tile!=null) {
				if ( (!checkModification) || tile.getLastModified()>tile.validity)
					tile.load();

				if (terminated)
					return -1;

				if (tile.getStatus()==MyTile.ERROR) {
					setError();
					return -1;
				} else
				if (tile.getStatus()==MyTile.LOADED)
					doCombine();
				return 0;

			}
		}
		return 0;
	}

	/**
	 * Returns 1 when a download was started, and the caller passes this to loadDoWaitDownload as
	 * pdownloading so that only started downloads are completed. A download starts when the tile
	 * is older than validity or not LOADED, and the download_tiles preference is on.
	 */
	private int loadDoStartDownload(Object loadLock,MyTile tile) {
		synchronized (loadLock) {
			if (tile!=null && (tile.getLastModified()<tile.validity || tile.getStatus()!=MyTile.LOADED) && Global.preference.getBoolean("download_tiles", true)) {
				downloading++;
				tile.downloadStart();
				return 1;
			}
			return 0;
		}
	}
	
	// return < 0 is error has occured, >=0 else
	private int loadDoWaitDownload(Object loadLock,MyTile tile,boolean isError,boolean canTry,int pdownloading) {
		synchronized (loadLock) {
			// Wait for termination and or update
			if (tile!=null) {
				if (pdownloading==1) {
					tile.downloadComplete(false);
					downloading--;
	
					if (tile.getStatus()==MyTile.ERROR) {
						setError();
						return -1;
					}
				}
				
				// Scale if possible
				if (canTry && tile.getStatus()!=MyTile.LOADED) {
					tile.scale();
					
				if (isError && tile.getStatus()==MyTile.ERROR) {
						setError();
						return -1;
				}
				}
				
				if (tile.getStatus()!=MyTile.LOADED) {
					// Error fatal?
					if (isError) {
						setError();
						return -1;
					}
				} else
					doCombine();
			}
			
			return 0;
		}
	}
	
	/**
	 * Sources are first read from storage in order main, layer, live; downloads run together
	 * unless memory is low or few, then one after another.
	 */
	public void load() {
		if (terminated)
			return;
		if (status==MyTile.ERROR)	// Error
			return;
		status=MyTile.LOADING;
		loading++;
		if (view!=null)
			view.setDisplayUpdated(15005);	
		
		int dm;
		int dl;
		int dd;

		if (loadDoLoad(mainLock,main,false)==-1)
			return;
		if (loadDoLoad(layerLock,layer,false)==-1)
			return;
		if (loadDoLoad(liveLock,live,true)==-1)
			return;
		
		if (!Global.LOW_MEMORY && !Global.FEW_MEMORY) {
			// Start all downloads at the same time,
			// then wait for main, layer and live in turn
			dm=loadDoStartDownload(mainLock,main);
			if (dm==-1)
				return;
			dl=loadDoStartDownload(layerLock,layer);
			if (dl==-1)
				return;
			dd=loadDoStartDownload(liveLock, live);
			if (dd==-1)
				return;
			if (loadDoWaitDownload(mainLock,main,true,true,dm)==-1)
				return;
			if (loadDoWaitDownload(layerLock,layer,false,true,dl)==-1)
				return;
			dd=loadDoWaitDownload(liveLock, live,false,false,dd);
			if (dd==-1)
				return;
		}else {
			// MAIN
			// Download and wait
			dm=loadDoStartDownload(mainLock,main);
			if (dm==-1)
				return;
			if (loadDoWaitDownload(mainLock,main,true,true,dm)==-1)
				return;
			
			// LAYER
			// Download and wait
			dl=loadDoStartDownload(layerLock,layer);
			if (dl==-1)
				return;
			if (loadDoWaitDownload(layerLock,layer,false,true,dl)==-1)
				return;
			
			// LIVE/TRACK
			// Download and wait
			dd=loadDoStartDownload(liveLock, live);
			if (dd==-1)
				return;
			dd=loadDoWaitDownload(liveLock, live,false,false,dd);
			if (dd==-1)
				return;
		}
		
		// Once all sources are merged, they are recycled so that only the combined bitmap stays;
		// later doCombine calls return early because main is null.
		loading=0;
		this.downloading=0;
		recycleLayers();
		status=MyTile.LOADED;
	}
	
	/**
	 * Only main and layer are checked; live is ignored.
	 */
	public boolean exists() {
		synchronized (mainLock) {
			if (main!=null)
				if (!main.exists())
					return false;
		}
		synchronized (layerLock) {
			if (layer!=null)
				if (!layer.exists())
					return false;
			return true;
		}
	}

	@Override
	public String toString() {
		return "T("+source+":"+zoom+"-"+X+","+Y+")";
	}
	
	/**
	 * Returns -1 once terminated, except after an error (10), which setError also terminates.
	 * Otherwise the values set here are 0, 1, 2, 9, 10 and 11.
	 */
	public int getStatus() {
		if (terminated && status!=MyTile.ERROR)
			return MyTile.TERMINATED;
		else
			return status;
	}
	
	public void setPlanned() {
		status=MyTile.PLANNED;
	}
	
	/**
	 * Concatenates the main and layer errors; it is empty once recycleLayers has cleared the
	 * sources.
	 */
	public String getError() {
		String s="";
		
		if (main!=null)
			s+=main.error;
		if (layer!=null)
			s+=layer.error;
		return s;
	}

	public void recycleLayers() {
		synchronized (mainLock) {
			if (main!=null)
				main.recycle();
			main=null;
		}
		
		synchronized (layerLock) {
			if (layer!=null)
				layer.recycle();
			layer=null;
		}
		
		synchronized (liveLock) {
			if (live!=null)
				live.recycle();
			live=null;
		}
	}

	public void recycle() {
		recycleLayers();
		setBitmap(null);
	}
	
	public void terminate() {
		// Set first so that a running load, doCombine or initBack stops at its next check.
		terminated=true;
		if (main!=null)
			main.terminate(mainLock);
		if (layer!=null)
			layer.terminate(layerLock);
		if (live!=null)
			live.terminate(liveLock);
		
		loading=0;
		downloading=0;
		recycle();
	}
	
	/**
	 * True when one tile covers the other, by dividing the finer coordinates by 2 per zoom level.
	 * Example: this at zoom 10 (3,5), tile at zoom 12 (13,22): offset 4 gives (3,5), so true.
	 */
	public boolean include(MyTileCombiner tile) {
		boolean include=true;
		
		if (tile.zoom==zoom) {
			include=tile.X==X && tile.Y==Y;
		}else
		if (tile.zoom>zoom) {
			int offset=1<<(tile.zoom-zoom);
			int tx=tile.X/offset;
			int ty=tile.Y/offset;
			include=tx==X && ty==Y;
		}else
		if (tile.zoom<zoom) {
			int offset=1<<(zoom-tile.zoom);
			int tx=X/offset;
			int ty=Y/offset;
			include=tile.X==tx && tile.Y==ty;
		}else
			include=false;
		
		return include;
	}
	
}
