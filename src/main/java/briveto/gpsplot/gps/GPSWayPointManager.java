/*
 * Keeps the waypoint icons and a cache of waypoint views for the map display. The constructor
 * builds or reloads each icon by compositing a source image onto a template with a white outline
 * and, unless memory is low, a blurred drop shadow; it then drops the scratch buffers.
 * updateNearest queries the waypoint table around the view centre, keeps up to NB_NEAREST closest
 * rows, and fills the caller's list from a least-recently-used view cache guarded by the
 * pointCache lock. Edits call setDBUpdated, so the next updateNearest re-queries even if the view
 * has not moved. Group and icon lookups each keep a single last-used entry.
 */
package briveto.gpsplot.gps;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Vector;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

public class GPSWayPointManager {

	/* Cache management */
	public static final int NB_NEAREST = 64;
	/**
	 * With 96 slots and at most 64 points per query, views from earlier queries can stay loaded
	 * after the nearest set changes.
	 */
	public static final int NB_CACHE = 96;
	public GPSWayPointView pointCache[];			// points
	/**
	 * Each slot stores the pointAccessId value from its last use; getCache evicts the slot with
	 * the smallest value.
	 */
	public long pointAccess[];					// points access time
	public long pointAccessId;						// points access conter
	/**
	 * nearestId and nearestDist are parallel arrays. Only the first nbNearest entries are valid,
	 * they hold squared distances, and they are not sorted.
	 */
	public int nearestId[];
	public double nearestDist[];
	public int nbNearest;
	/**
	 * prevX, prevY and prevZoom are the parameters of the last query. prevX and prevY start at
	 * MAX_VALUE so the first updateNearest call always queries.
	 */
	private double prevX;
	private double prevY;
	private double prevZoom;
	
	/**
	 * lastGroup is a one-entry cache of the last group looked up. tmpGroup is scratch for name
	 * lookups, so neither object may be kept by callers.
	 */
	private GPSWayPointGroup lastGroup;
	private GPSWayPointGroup tmpGroup;
	
	public Vector<GPSWayPointBmp> wayPointBmp;		// waypoint bitmaps
	private GPSWayPointBmp lastBmp;					// last used bitmap
	
	/**
	 * Counts the built-in icons. Entries from this index onward in wayPointBmp come from the icons
	 * folder.
	 */
	public int NB_DEFAULT_BITMAP;
	public GPSWayPointBmp defaultBmp;					// default bitmap
	
    /**
     * The levels are ordered: setDBUpdated keeps the highest requested, and a higher level also
     * implies a display refresh.
     */
    public static final int	UPDATE_REFRESH_DISPLAY		= 1;
    public static final int	UPDATE_REFRESH_CACHE		= 2;
    public static final int	UPDATE_INVALIDATE			= 10;
    
	/**
	 * A value of 0 means no update is pending.
	 */
	private int updateLevel;
	
	/**
	 * These hold the durations in milliseconds of the SQL, distance and cache phases of the last
	 * updateNearest run.
	 */
	public int delayPointSelSql;
	public int delayPointSelCalc;	
	public int delayPointSelUpdate;
	
	/* Decode waypoint bitmap buffers */
	private static final int TRANS_COL[] = { 255, 0x00, 0xff, 0 };
	private static final int OUTLINE_COL[] = { 255, 255, 255, 255 };
	/**
	 * Decode buffers are indexed [y][x][channel], with channels red, green, blue and alpha.
	 */
	private int baseImage[][][];				// template
	private int iconImage[][][];				// icon
	private Bitmap resultBitmap;				// image as bitmap
	private Bitmap resultBitmapShadow;			// image shadow as bitmap
	private int resultImage[][][];				// image
	private int shadowImage[][][];				// image shadow
	
	/* Constructor */
	public GPSWayPointManager(Context context, int size)
	{
		int c[];
		
		// size
		GPSWayPointBmp.wayPointBmpSize = size;
		// Worked example: size 32 gives width 48 and height 34, because 3328/96 truncates to 34.
		GPSWayPointBmp.wayPointBmpWidth = size+(size/2);
		GPSWayPointBmp.wayPointBmpHeight = (size*104)/96;
		
		/* Init */
		prevX = Double.MAX_VALUE;
		prevY = Double.MAX_VALUE;
		pointCache = new GPSWayPointView[NB_CACHE];
		pointAccess = new long[NB_CACHE];
		for(int i=0;i!=NB_CACHE;i++)
		{
			pointCache[i] = new GPSWayPointView();
			pointAccess[i] = 0;
		}
		pointAccessId = 0;
		nearestId = new int[NB_NEAREST];
		nearestDist = new double[NB_NEAREST];
		nbNearest = 0;
		lastGroup = new GPSWayPointGroup();
		tmpGroup = new GPSWayPointGroup();
		wayPointBmp = new Vector<GPSWayPointBmp>();
		lastBmp = null;
		
		/* Template bitmap */
		Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.pnt_base, null);
		
		/* Decode buffers */	
		c = new int[3];
		// Each buffer matches the template's pixel size; Array.newInstance builds an
		// [height][width][4] int array.
		c[0]=sourceBitmap.getHeight();
		c[1]=sourceBitmap.getWidth();
		c[2]=4;
		baseImage = (int[][][])Array.newInstance(Integer.TYPE, c);
		// The template is decoded once and reused for every icon.
		decodeImage(sourceBitmap,baseImage,0,0);
		c = new int[3];
		c[0]=sourceBitmap.getHeight();
		c[1]=sourceBitmap.getWidth();
		c[2]=4;
		iconImage = (int[][][])Array.newInstance(Integer.TYPE, c);
		resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// The shadow bitmap is half as wide again as the template, leaving room for the sheared
		// shadow.
		resultBitmapShadow = Bitmap.createBitmap(sourceBitmap.getWidth()+(sourceBitmap.getWidth()/2), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		c = new int[3];
		c[0]=resultBitmap.getHeight();
		c[1]=resultBitmap.getWidth();
		c[2]=4;
		resultImage = (int[][][])Array.newInstance(Integer.TYPE, c);
		c = new int[3];
		c[0]=resultBitmapShadow.getHeight();
		c[1]=resultBitmapShadow.getWidth();
		c[2]=4;
		shadowImage = (int[][][])Array.newInstance(Integer.TYPE, c);
		
		/* Built-in icons */
		wayPointBmp.add(createBmpFromResource("None",context,R.drawable.pnt_none));
		defaultBmp = createBmpFromResource("Point",context,R.drawable.pnt_point);
		wayPointBmp.add(defaultBmp);
		wayPointBmp.add(createBmpFromResource("Flag",context,R.drawable.pnt_flag));
		wayPointBmp.add(createBmpFromResource("FixedRadar",context,R.drawable.pnt_radarf));
		wayPointBmp.add(createBmpFromResource("Home",context,R.drawable.pnt_maison));
		wayPointBmp.add(createBmpFromResource("Arrival",context,R.drawable.pnt_arrivee));
		wayPointBmp.add(createBmpFromResource("Boundary",context,R.drawable.pnt_borne));
		wayPointBmp.add(createBmpFromResource("Danger",context,R.drawable.pnt_danger));
		wayPointBmp.add(createBmpFromResource("FireRed",context,R.drawable.pnt_feurouge));
		wayPointBmp.add(createBmpFromResource("Wave",context,R.drawable.pnt_onde));
		wayPointBmp.add(createBmpFromResource("MOB",context,R.drawable.pnt_mob));
		wayPointBmp.add(createBmpFromResource("Car",context,R.drawable.pnt_car));
		wayPointBmp.add(createBmpFromResource("Factory",context,R.drawable.pnt_factory));
		wayPointBmp.add(createBmpFromResource("Building",context,R.drawable.pnt_building));
		
		/* Icons from folder */
		NB_DEFAULT_BITMAP = wayPointBmp.size();
		addIconFromFolfer("icons",context);
		
		/* Default */
		lastBmp = wayPointBmp.get(0);
				
        /* Cleanup */
		iconImage = null;
		baseImage = null;
		resultImage = null;
		shadowImage = null;
		resultBitmap = null;
		resultBitmapShadow = null;
		System.gc();
	}	
	
	/* Fill waypoint icon vector from folder */
	private void addIconFromFolfer(String src,Context context)
	{
		File srcFolder = new File(Global.dataPath+File.separator+src);
	    // list() returns null when the folder does not exist, and then nothing is added. Files are
	    // taken in the order list() gives them.
	    String srcIcons[] = srcFolder.list();
	    
	    if(srcIcons != null) {	    	
	    	for (int i = 0; i != srcIcons.length; i++) {
	    		if(srcIcons[i].toLowerCase().endsWith(".png")) {	    			
	    			// In low-memory mode, PNGs are skipped once the vector holds more than 28
	    			// icons; otherwise they are accepted up to 64 entries in total.
	    			if(Global.LOW_MEMORY && (wayPointBmp.size()>28)) {
	    				Log.w("GPSWayPointManager","Ignoring "+srcIcons[i]+" due to low memory");
	    			} else if(wayPointBmp.size()<64) {
	    				GPSWayPointBmp bmp = createBmpFromFile(new File(srcFolder.getAbsolutePath()+File.separator+srcIcons[i]),context);
	    				// A file that does not decode as an image gives no icon.
	    				if(bmp != null) wayPointBmp.add(bmp);
	    			} else {
	    				Log.w("GPSWayPointManager","Ignoring "+srcIcons[i]);
	    			}
	    		}
	    	}
	    }		
	}

	/* Decode bitmap as buffer data */
	private void decodeImage(Bitmap src,int dst[][][],int offx,int offy)
	{
		int x,y;
		int p,pix[];
		
		/* Transparency color */
		for (y=0;y!=dst.length;y++) {
			for (x=0;x!=dst[0].length;x++) {
				copyPixel(TRANS_COL,dst[y][x]);
			}
		}
		
		/* Image */
		for (y=0;y!=src.getHeight();y++) {
			for(x=0;x!=src.getWidth();x++) {
				p = src.getPixel(x,y);
				pix = dst[y+offy][x+offx];
				pix[0] = Color.red(p);
				pix[1] = Color.green(p);
				pix[2] = Color.blue(p);
				// Source alpha is ignored: a pixel is fully transparent only when its RGB equals
				// TRANS_COL, and fully opaque otherwise.
				if(pix[0]==TRANS_COL[0]&&pix[1]==TRANS_COL[1]&&pix[2]==TRANS_COL[2]) pix[3]=0;
				else pix[3]=255;
			}
		}
	}
	
	/* Buffer data to bitmap */
	private void encodeImage(int src[][][],Bitmap dst)
	{
		int x,y;
		int p[];
		
		// The loop bounds come from dst, so src must be at least as large as the bitmap.
		for (y=0;y!=dst.getHeight();y++) {
			for(x=0;x!=dst.getWidth();x++) {
				p = src[y][x];				
				dst.setPixel(x,y,Color.argb(p[3], p[0], p[1], p[2]));
			}
		}	
	}
	
	/* Copy pixel */
	private void copyPixel(int src[],int dst[])
	{
		for(int i=0;i!=4;i++) dst[i]=src[i];
	}
	
	/* Create a waypoint icon (name,ctx,bitmap,date) */
	public GPSWayPointBmp createBmp(String name,Context context,Bitmap icon,long date)
	{
		// Returns the stored icon when its bitmaps exist and its date matches; otherwise it
		// rebuilds from icon and commits. Needs the decode buffers from construction.
		int x,y,x2,y2;
		int p[];
		GPSWayPointBmp bmp = new GPSWayPointBmp(name);
		
		// This loads any stored icon with this name, and the check below decides whether it can be
		// reused.
		bmp.getFromName();
		if(bmp.orgBitmap == null ||
		   (!Global.LOW_MEMORY &&
		    bmp.orgBitmapShadow == null) ||
		   bmp.bitmapDate!=date) {
			
			/* Convert icon */
			icon.setDensity(Bitmap.DENSITY_NONE);
			// The icon is placed at offset (2,2), inside the 2-pixel margin left by scaling it 4
			// pixels smaller than the template.
			decodeImage(icon,iconImage,2,2);
			
			/* Init resulting image */
			for (y=0;y!=resultImage.length;y++) {
				for (x=0;x!=resultImage[0].length;x++) {
					copyPixel(TRANS_COL,resultImage[y][x]);
				}
			}
			
			/* Add white outline to icon */
			for (y=0;y!=baseImage.length;y++) {
				for (x=0;x!=baseImage[0].length;x++) {
					p = iconImage[y][x];
					// Where the icon is transparent but the template is opaque, the template pixel
					// is copied into the icon buffer. The next steps then treat both as one shape.
					if(p[3]==0 && baseImage[y][x][3]!=0) copyPixel(baseImage[y][x],p);
					// Every opaque pixel paints a 5x5 white square into the result, which leaves a
					// 2-pixel white border around the shape once it is drawn on top.
					if(p[3]!=0) {
						for (y2=-2;y2<=2;y2++) {
							if (y+y2>=0 && y+y2<iconImage.length) {
								for (x2=-2;x2<=2;x2++) {
									if (x+x2>=0 && x+x2<iconImage[0].length) {
										copyPixel(OUTLINE_COL,resultImage[y+(y2)][x+(x2)]);
									}
								}
							}
						}
					}
				}
			}	
			
			/* Add icon to base template */
			for (y=0;y!=iconImage.length;y++) {
				for (x=0;x!=iconImage[0].length;x++) {
					p = iconImage[y][x];
					if(p[3]!=0) {
						copyPixel(p,resultImage[y][x]);
					}
				}
			}
			
			/* Convert to bitmap again */
			encodeImage(resultImage,resultBitmap);

			if(!Global.LOW_MEMORY) {
				/* Shadow */
				for (y=0;y!=shadowImage.length;y++) {
					for (x=0;x!=shadowImage[0].length;x++) {
						// Each shadow pixel samples the result at a sheared, stretched position
						// measured from row w, where w is the icon width. Example: with w=28 and
						// y=30, the sample is row 28+2*2.5=33, column x+4.
						x2 = x+(y-icon.getWidth())*2;
						y2 = (int)(icon.getWidth()+((y-icon.getWidth())*2.5));
						p = shadowImage[y][x];
						p[3] = 0;
						p[2] = 0;
						p[1] = 0;
						p[0] = 0;
						if (x2>0 &&
							x2<resultImage[0].length &&
							y2>0 &&
							y2<resultImage.length) {
								// The shadow is black, with alpha 128 wherever the sampled result
								// pixel is opaque.
								if(resultImage[y2][x2][3]!=0) p[3] = 128;
						}
					}
				}				
				/* Blur shadow */
				for (y=0;y!=shadowImage.length;y++) {
					for (x=0;x!=shadowImage[0].length;x++) {
						int   px = 0;
						int   c = 0;
						for (y2=-2;y2<=2;y2++) {
							if (y+y2>=0 && y+y2<shadowImage.length) {
								for (x2=-2;x2<=2;x2++) {
									if (x+x2>=0 && x+x2<shadowImage[0].length) {
										c++;
										px+=shadowImage[y+y2][x+x2][3];
									}
								}
							}
						}
						shadowImage[y][x][3] = px/c;
					}
				}
	
				/* Convert to bitmap again */
				encodeImage(shadowImage,resultBitmapShadow);
					
				/* Memorize */
				bmp.set(resultBitmap,resultBitmapShadow,date);
			} else {
				bmp.set(resultBitmap,null,date);
			}
			// Only rebuilt icons are committed; a reused icon is returned as loaded.
			bmp.commit();
		}
		
		return bmp;
	}

	/* Create a waypoint icon from resource */
	public GPSWayPointBmp createBmpFromResource(String name,Context context,int res)
	{
		// The date is always the constant 4, so a stored built-in icon is reused whenever both of
		// its bitmaps exist.
		return createBmp(name,context,BitmapFactory.decodeResource(context.getResources(),res,null),4);
	}

	/* Create a waypoint icon from file (null if the file is no image) */
	public GPSWayPointBmp createBmpFromFile(File file,Context context)
	{
		String title = file.getName();
		Bitmap icon;

		icon = BitmapFactory.decodeFile(file.getAbsolutePath(),Global.bitMapOptions);
		if(icon == null) return null;
		// Scaling to the template size minus 4 leaves the 2-pixel margin that the outline needs on
		// each side.
		icon = Bitmap.createScaledBitmap(icon,baseImage[0].length-4,baseImage.length-4,false);
		
		// The file's modification time is used as the date, so an edited file fails the date check
		// and its icon is rebuilt.
		return createBmp(title,context,icon,file.lastModified());
	}
	
	/* Get an entry from cache */
	private GPSWayPointView getCache(int id)
	{	
		int   oldestEntry = -1;
		long oldestTime   = Long.MAX_VALUE;
				
		// The counter rises on every call, so a larger pointAccess value means a more recent use.
		pointAccessId++;
		for(int i=0;i!=NB_CACHE;i++) {
			// The first slot in index order that holds this id or is empty (id -1) is used; an
			// empty slot is filled from the database.
			if(pointCache[i].id==id ||
			   pointCache[i].id==-1) {
				if(	pointCache[i].id==-1) {
					pointCache[i].id=id;
					pointCache[i].get();
				}
				pointAccess[i]=pointAccessId;	
				return pointCache[i];
			}				 
		    // Strict < makes ties go to the lowest index; on the first fill, all slots tie at 0.
		    if(pointAccess[i] < oldestTime) {
		    	oldestEntry = i;
		    	oldestTime = pointAccess[i];
		    }
		}
		 			  			
		// No slot held the id, so the least recently used slot is reloaded with it.
		pointCache[oldestEntry].id=id;
	    pointCache[oldestEntry].get();
	    pointAccess[oldestEntry] = pointAccessId;
				
		return pointCache[oldestEntry];
	}	
	
	/* Get waypoint within display area */
	public boolean updateNearest(Vector<GPSWayPointView> dspPosition,double x,double y,double zoom,double sc)
	{
		long   pref,minX,maxX,minY,maxY;
		double maxDist,dist,dx,dy;
		Cursor res;
		String where;
		int idx = -1;
		
		/* Update required ? */
		if(x!=prevX || y!=prevY || prevZoom!=zoom || updateLevel!=0) {
			
			updateLevel = 0;
			
			// get position
			pref = System.currentTimeMillis();
			prevX = x;
			prevY = y;
			prevZoom = zoom;
			// Coordinates are stored as longs scaled by 1E10, and the search box is a square of
			// half-width sc around (x,y).
			minX  = (long)((x-sc)*1E10);
			maxX  = (long)((x+sc)*1E10);
			minY  = (long)((y-sc)*1E10);
			maxY  = (long)((y+sc)*1E10);
			where = 
		    "x between "+(minX)+" and "+(maxX)+
			" and "+
			"y between "+(minY)+" and "+(maxY);
			// Below zoom 12 only type 0 points are fetched; otherwise every type except 2 is
			// fetched.
			if(zoom<12) where+=" and type=0";
			else where+=" and type<>2";			
			where+=" limit "+(NB_NEAREST*8);
			res   = Global.dbManager.get("waypoint",new String[] { "id","x","y" },where);		
			nbNearest = 0;
		    maxDist = -1;
			delayPointSelSql = (int)(System.currentTimeMillis()-pref);
			
			// calculate distance, keep the nearest ones
		    pref = System.currentTimeMillis();
		    while(res.moveToNext()) {		    	
	        	dy = (y - (res.getDouble(2)/1E10));
	        	dx = (x - (res.getDouble(1)/1E10));
	        	dist = (dx*dx)+(dy*dy);
	        	// The first 64 rows fill the arrays while idx tracks the farthest. Example: with
	        	// maxDist 2.0, a later row at 0.5 replaces slot idx, and the arrays are rescanned
	        	// for the new farthest entry.
	        	if(nbNearest!=NB_NEAREST) {
	        		nearestDist[nbNearest] = dist;
	        		nearestId[nbNearest] = res.getInt(0);	    		
	        		if(dist > maxDist) { 
	        			maxDist = dist;
	        			idx = nbNearest;
	        		}
	        		nbNearest++;
	        	} else {
	        		if(dist < maxDist) {
	        			nearestDist[idx] = dist;
	        			nearestId[idx] = res.getInt(0);
	        			maxDist = -1;
	        			for(int i=0;i!=nbNearest;i++) {
	        				if(nearestDist[i]>maxDist) {
	        					maxDist = nearestDist[i];
	        					idx = i;
	        				}
	        			}
	        		}
	        	}		    		
		    }
		    res.close();		    
		    delayPointSelCalc = (int)(System.currentTimeMillis()-pref);
		    
		    // create map
		    pref = System.currentTimeMillis();
			// The lock keeps setDBUpdated from reinitialising slots while views are copied into
			// the caller's list.
			synchronized(pointCache) {
			    dspPosition.clear();
				for(int i=0;i<nbNearest;i++) dspPosition.add(getCache(nearestId[i]));
			}
			delayPointSelUpdate = (int)(System.currentTimeMillis()-pref);
			
			// Returns true only when the list was rebuilt; false means dspPosition is unchanged.
			return true;
		} 
		
		return false;
	}
	
	/* Add a waypoint */
	public void add(GPSWayPoint wayPoint)
	{
		/* Save waypoint to database */
		wayPoint.commit();
		setDBUpdated(UPDATE_REFRESH_DISPLAY);
	}
		
	/* Add or update a waypoint */ 
	public boolean addOrUpdatePoint(GPSWayPoint wayPoint)
	{
		Cursor res;
		long x,y,th;
		boolean added=false;
		
		// The tolerance of 10 in the 1E10 scale matches points within 1E-9 of the given position.
		th = 10;
		x = (long)(wayPoint.X*1E10);
		y = (long)(wayPoint.Y*1E10);
		res = Global.dbManager.get("waypoint",new String[] { "id","name","X","Y","group_id" },
				"x between "+(x-th)+" and "+(x+th)+
				" and "+
				"y between "+(y-th)+" and "+(y+th));
		// An id of -1 means no match. A row within tolerance whose name matches case-insensitively
		// supplies the id to update.
		wayPoint.id=-1;
	    while(res.moveToNext()) {
	    	if(wayPoint.name.equalsIgnoreCase(res.getString(1))) {
	    		wayPoint.id=res.getInt(0);
	    		break;
	    	}
	    }
	    res.close();
	    
	    if(wayPoint.id == -1) added=true;	    
	    wayPoint.commit();
		setDBUpdated(UPDATE_REFRESH_DISPLAY);
		
		// Returns true when no existing point matched.
		return added;
	}
	
	/* Delete a waypoint */
	public int deletePoint(int id)
	{	
		// getCache makes sure the point is loaded so it can be removed; init then resets the
		// cached view.
		GPSWayPointView wp = getCache(id);		
	    wp.remove();	    
	    wp.init();
	    setDBUpdated(UPDATE_REFRESH_DISPLAY);
	    
	    return 1;
	}
	
	/** GROUP **/
	
	/* Get group id by name, creating the group if needed (-1 if name is empty) */
	public short getGroupByName(String name)
	{
		// tmpGroup is filled and resolved in place, so only the returned id should be used.
		tmpGroup.init();
		tmpGroup.name = name;
		
		return getGroupByName(tmpGroup);				
	}
	
	/* Return group */
	public GPSWayPointGroup getGroupById(short id)
	{
		if(id==-1) return null;
		// Only the last group is cached: a different id reloads lastGroup, and the returned object
		// is overwritten by the next lookup.
		if(lastGroup.id!=id) {
			lastGroup.init();				
			lastGroup.id = id;				
			lastGroup.get();
		}
		return lastGroup;
	}
	
	/* Get group id by name, creating the group if needed (-1 if name is empty) */
	public short getGroupByName(GPSWayPointGroup group)
	{
		short result=-1;
		
		// Lookup order: an empty name gives -1; a name matching lastGroup copies it; a stored
		// group is loaded by name; otherwise the group is committed as new. Each hit refreshes
		// lastGroup.
		if(group.name.equals("")) {
			group.id=-1;
			result=-1;
		} else if(lastGroup.id!=-1 && lastGroup.name.equals(group.name)) {
			group.set(lastGroup);
			result=group.id;
		} else if(group.getFromName()!= -1) {
			lastGroup.set(group);
			result=group.id;
		} else {		
			group.commit();
			lastGroup.set(group);
			result=group.id;
		}
		
		return result;				
	}

	/* Delete a group of waypoint and waypoints that uses it */
	public int deleteGroup(short id)
	{
		int res;
		// If the cached group is the one being deleted, its data is cleared first, and lastGroup
		// then serves as the handle for remove.
		if(id==lastGroup.id) lastGroup.init();
		lastGroup.id = id;
		res = lastGroup.remove();
		// UPDATE_INVALIDATE empties every cached view, because the removed waypoints may be in the
		// cache.
		setDBUpdated(UPDATE_INVALIDATE);
		return res;		
	}
	
	/** ICON **/
	
	/* Get bitmap by id */
	public GPSWayPointBmp getBmp(short id)
	{
		if(id==-1) return defaultBmp;
		// The last hit is checked before the linear scan. An unknown id returns null, not the
		// default.
		if(id==lastBmp.id) return lastBmp;
		for(int i=0;i!=wayPointBmp.size();i++) {
			if(id==wayPointBmp.get(i).id) {
				lastBmp=wayPointBmp.get(i);
				return lastBmp;
			}
		}
		return null;		
	}
	
	/* Get bitmap by name */
	public GPSWayPointBmp getBmp(String name)
	{	
		if(name==null) return defaultBmp;
		if(name.equals(lastBmp.name)) return lastBmp;
		for(int i=0;i!=wayPointBmp.size();i++) {
			if(name.equals(wayPointBmp.get(i).name)) {
				lastBmp=wayPointBmp.get(i);
				return lastBmp;
			}
		}
		
		return null;
	}

	/** Update **/
	
	/* Invalidate cache */
	public void setDBUpdated(int level)
	{	
		// Levels only rise here; updateNearest resets the level to 0 once it has re-queried.
		if(level>updateLevel) updateLevel=level;
		// Only the cache levels need pointCache. Importers ask for a display refresh inside their
		// database transaction, while the display thread may wait for that transaction holding
		// pointCache (updateNearest): taking the lock then would deadlock both.
		if(updateLevel>UPDATE_REFRESH_DISPLAY) synchronized(pointCache) {
			switch(updateLevel) {
				default:
					break;
				case UPDATE_INVALIDATE:
					for(int i=0;i!=NB_CACHE;i++)					
					{
						pointCache[i].init();
					}
					// After the cache work, the level drops to UPDATE_REFRESH_DISPLAY, so the next
					// updateNearest still reruns.
					updateLevel=UPDATE_REFRESH_DISPLAY;
					break;
				case UPDATE_REFRESH_CACHE:
					for(int i=0;i!=NB_CACHE;i++)	
				    {
						if(pointCache[i].id!=-1) {
							pointCache[i].get();
						}
				    }
					updateLevel=UPDATE_REFRESH_DISPLAY;
					break;
			}
		}
		// The group cache is cleared on every update, so group lookups reload from the database.
		lastGroup.init();
	}
}
