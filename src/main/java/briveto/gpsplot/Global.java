/*
 * Holds process-wide static state: managers, screen metrics, scaled bitmaps, the track color
 * palette and the tracking thresholds read from preferences. init must run once, after application
 * and preference are set and before any other member is used. It checks the license, opens the
 * database, works out a layout density, picks and prepares the tile data folder, builds the tile
 * managers, and decodes and scales every bitmap. It then sizes the track managers from the heap
 * limit, builds the palette, and applies preferences last. Track colors travel as shorts packing a
 * palette index in the low byte and a width above it.
 */
package briveto.gpsplot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import briveto.gpsplot.gps.Alert;
import briveto.gpsplot.gps.AlertManager;
import briveto.gpsplot.gps.GPSWayPointBmp;
import briveto.gpsplot.gps.GPSWayPointManager;
import briveto.gpsplot.gps.GPSWayPointView;
import briveto.gpsplot.gps.MyLocation;
import briveto.gpsplot.gps.StatisticManager;
import briveto.gpsplot.gps.TrackManager;
import briveto.gpsplot.licenseprovider.LicenseProvider;
import briveto.gpsplot.tile.TileBitmapManager;
import briveto.gpsplot.tile.TileManager;
import briveto.gpsplot.tile.TileType;
import briveto.gpsplot.tools.MoveTilesProcess;
import briveto.gpsplot.tools.MyFile;
import briveto.gpsplot.units.Units;

/**
 * Every member is static, so what init sets is visible everywhere in the process; fields stay null
 * or zero until init has run.
 */
public class Global {
	// SubApplication needed
	public static NoniGPSPlotService application;

	// Various class
	public static DBManager dbManager;
	public static TileManager tileManager;
	public static TileBitmapManager tileBitmapManager;
	public static GPSWayPointManager waypointManager;
	//Track manager 0 to NB_TRACK_MANAGER are reserved for Track display
	public static TrackManager[] trackManager;
	/**
	 * Reduced to 2 or 3 in init on small heaps. trackManager has NB_TRACK_MANAGER+2 slots: 0 is
	 * the live track, 1..NB_TRACK_MANAGER are layers, and the last slot is the 20-point length
	 * track.
	 */
	public static int NB_TRACK_MANAGER = 4;
	/**
	 * Capacity of trackManager[0] and length of fastTrack; on a low-memory heap init divides it by
	 * 3 (30000 becomes 10000).
	 */
	public static int NB_TRACK_POINT = 30000; 
	/**
	 * Capacity of each layer manager; low memory gives 20000/3 = 6666 by integer division, few
	 * memory gives 10000.
	 */
	public static int NB_LAYER_POINT = 20000; 
	/**
	 * Equals NB_TRACK_MANAGER after init, which is the index of the last layer slot.
	 */
	public static int DISPLAY_TRACK_MANAGER;
	/**
	 * Set to NB_TRACK_MANAGER+1, the final slot of trackManager, which holds the manager with id
	 * -1.
	 */
	public static int LENGTH_TRACK_MANAGER;
	public static StatisticManager statisticManager;
	public static AlertManager alertManager;
	public static LicenseProvider licenseProvider;
	public static MyLocation currentLocation;
	public static Persistent persistant;
	public static SharedPreferences preference;
	/**
	 * Sized by init to NB_TRACK_POINT after any low-memory reduction.
	 */
	public static int[] fastTrack;
	public static int nbFastTrack;

	/**
	 * Target and source density are both 1, so decodes using these options are not rescaled by
	 * resource density; used for defTile and the compass bitmaps.
	 */
	public static BitmapFactory.Options bitMapOptions;

	//fatal error during startup
	public static String fatalError=null;
	/**
	 * Set when the data folder is readable but not writable; unlike fatalError, init still returns
	 * true.
	 */
	public static String initError=null;
	
	//screen info
	public static Display display;
	/**
	 * width is always the shorter screen side and height the longer, whatever the orientation at
	 * startup.
	 */
	public static int width;
	public static int height;
	/**
	 * Layout scale chosen in init from the diagonal and deviceDensity, then capped to fit the
	 * width; deviceDensity is the raw display metric.
	 */
	public static float density;
	public static float deviceDensity;

	public static GPSWayPointView currentPoint;

	// view parameters
	public static boolean LandScape=false;   
	
	/**
	 * Local UTC offset in whole hours when init ran; the integer division truncates, so a +5:30
	 * zone gives 5.
	 */
	public static short timeBias;

	///tiles storage
	public static final int FLASH_DELAY=100;	 
	/**
	 * Replaced in init by the stored folder or the default path.
	 */
	public static  String dataPath="";   //default path.
	public static  String otherPath="";   //for map not in a standard folder

	//button
	public static Bitmap[] buttons;
	public static Bitmap buttonOpen,buttonClose,buttonOpenSel,buttonCloseSel;  
	/**
	 * 29 palette entries; index 28 is the selection color. colorsBGR holds the same entries with
	 * red and blue swapped.
	 */
	public static int[] colors;
	public static int[] colorsBGR;

	/**
	 * Indices into buttons: 0 to 17 are small buttons scaled from a 54 base, 18 to 29 are large
	 * ones scaled from a 64 base.
	 */
	public static final int BUTTON_ACTION1 =0;
	public static final int BUTTON_ACTION2 =1;
	public static final int BUTTON_ZOOM_UP =2;
	public static final int BUTTON_ROUND =3;
	public static final int BUTTON_ZOOM_DN =4;		
	public static final int BUTTON_ZOOM_ALL =5;
	public static final int BUTTON_ZOOM_ALL_SEL =6;
	public static final int BUTTON_RECORD =7;
	public static final int BUTTON_PAUSE =8;
	public static final int BUTTON_ADD_IMMEDIATE =9;		
	public static final int BUTTON_ROTATE  =10;
	public static final int BUTTON_ROTATE_SEL  =11;
	public static final int BUTTON_DIST  =12;
	public static final int BUTTON_DIST_SEL  =13;
	public static final int BUTTON_ONTRACK =14;
	public static final int BUTTON_ONTRACK_SEL =15;
	public static final int BUTTON_DSPCENTER =16;
	public static final int BUTTON_DSPCENTER_SEL =17;
	/**
	 * Array length for buttons; must stay greater than the highest index, 29.
	 */
	public static final int BUTTON_NB = 30;
	public static final int LBUTTON_POSTION =18;
	public static final int LBUTTON_ADD_DIST =19;	
	public static final int LBUTTON_START_RECORD =20;
	public static final int LBUTTON_PAUSE_RECORD =21;
	public static final int LBUTTON_CLEAR_TRACK =22;	 
	public static final int LBUTTON_RECORD_WAIT=23;	 
	public static final int LBUTTON_TOOLS =24;
	public static final int LBUTTON_ADD_IMMEDIATE =25;	
	public static final int LBUTTON_BEARING =26;
	public static final int LBUTTON_BEARING_SEL=27;
	public static final int LBUTTON_HORIZON=28;
	public static final int LBUTTON_INFO_SELECT=29;

	public static int centerBmpSize;
	public static int InfoHeight;
	public static int wayPointBmpSize;
	public static int positionBmpSize;
	public static int tileStatusBmpSize;
	/**
	 * Screen diagonal in pixels, rounded up.
	 */
	public static int diagonal;

	public static Bitmap defTile;
	public static GPSWayPointBmp positionGPSBmp;
	public static GPSWayPointBmp positionNetBmp;
	public static Bitmap centerBmp,centerOnTrackBmp;

	/**
	 * Cached by updateFromPreference from running_speed (default 7.0).
	 */
	public static float getRunningSpeed() {
		return runningSpeed;
	}

	public static boolean isTrackFilter() {
		return trackFilter;
	}

	/**
	 * Returns 0 when the track filter is off, so any comparison against it keeps every point.
	 */
	public static float getWaitSpeed() {
		return trackFilter ? waitSpeed:0f;
	}

	/**
	 * Same rule as getWaitSpeed: 0 while the filter is off.
	 */
	public static float getTrackMinDist() {
		return trackFilter ? trackMinDist:0f;
	}
	
	/**
	 * Set in init: LOW_MEMORY when the max heap is at most 16 MB, FEW_MEMORY at most 24 MB, so
	 * LOW_MEMORY implies FEW_MEMORY.
	 */
	public static boolean LOW_MEMORY=false;
	public static boolean FEW_MEMORY=false;
    /**
     * Suffix that listDirs strips from each obb folder path to recover the storage volume root.
     */
    public static final String OBB_PATH="/Android/obb/briveto.gpsplot";


	/**
	 * Order here fixes the index of each scaled bitmap in tileStatus.
	 */
	public static int[] tileStatusId={
		R.drawable.tile_load,
		R.drawable.tile_download,
		R.drawable.record_off,
	};

	public static Bitmap []tileStatus;

	public static Bitmap compassBmp;
	public static Bitmap compassTopBmp;

	public static Bitmap []signalLevel;	 
	public static Bitmap [] signalLevelT;		
	public static Bitmap signalLevelNone;		
	public static Bitmap wayPointAlert;		

	/**
	 * Written only in init and updateFromPreference; read through the getters above.
	 */
	private static float runningSpeed;
	private static float waitSpeed;
	private static boolean trackFilter;
	private static float trackMinDist;


	/**
	 * Finds the palette entry nearest to val by summed absolute difference of the three low bytes,
	 * ignoring alpha. min starts at 768, above the largest possible sum of 765, so any non-empty
	 * array yields an index; only an empty array returns -1. Ties keep the earlier index because
	 * the test is strict. Example: for 0xFF0000, entry 0xFE0101 scores 3 and entry 0xFF0000 scores
	 * 0, so the second wins.
	 */
	private static short getColorFrom(int val,int []cols){
		int min=768;
		int pt=-1;
		int i;
		for(i=0;i!=cols.length;i++){
			int v=Math.abs(((val>>16)&0xff)-((cols[i]>>16)&0xff))+
			Math.abs(((val>>8)&0xff)-((cols[i]>>8)&0xff))+
			Math.abs((val&0xff)-((cols[i])&0xff));
			if (v<min){
				min=v;
				pt=i;   	  
			}
		}
		return (short) pt;
	}

	/**
	 * Match against colors, for ints in RGB byte order; getColorFromBGR uses the swapped table for
	 * BGR input.
	 */
	public static short getColorFromRGB(int color){
		return getColorFrom(color,colors);	
	}

	public static short getColorFromBGR(int color){
		return getColorFrom(color,colorsBGR);	
	}

	/**
	 * Packs a palette index into the low byte and the width above it: index 12 with width 3 gives
	 * 0x030C = 780. Widths above 127 make the short negative.
	 */
	public static short setColorWidth(int color,int width){
		return (short) ((color&0xff) | (width<<8));
	}

	/**
	 * The low byte must be below colors.length (29), or the lookup throws.
	 */
	public static int getColor(int colorWidth){
		return colors[colorWidth&0xff];		
	}

	public static int getColorBGR(int colorWidth){
		return colorsBGR[colorWidth&0xff];		
	}	

	/**
	 * Width byte plus one, scaled by density: 780 at density 1.5 gives (3+1)*1.5 = 6 pixels.
	 */
	public static int getColorWidth(int colorWidth){
		return Math.round(((colorWidth>>8)+1)*density);
	}

	/**
	 * Raw width byte with no +1 and no scaling: 780 gives 3.
	 */
	public static int getColorWidthNoDens(int colorWidth){
		return (colorWidth>>8)&0xff;
	}

	/**
	 * Outline width adds twice the rounded density: 780 at density 1.5 gives 6 + 2*2 = 10.
	 */
	public static int getColorWidthOut(int colorWidth){
		return getColorWidth(colorWidth)+Math.round(density)*2;
	}

	/**
	 * freeMemory measures free space in the heap allocated so far, not the max heap; a collection
	 * is requested only below 512 KB.
	 */
	public static synchronized void doGCIfNeeded(){ 
		long freeMem=Runtime.getRuntime().freeMemory();
		if (freeMem<512*1024){
			Runtime.getRuntime().gc();	
		}	    
	}

	/**
	 * Needs tileManager from init; clears the tile manager before asking for a collection so its
	 * memory can be reclaimed.
	 */
	public static void freeMaxMemory(){
		tileManager.reset();
		Runtime.getRuntime().gc();	
	}

	/**
	 * Shifts a timestamp by the difference between the hour bias stored with it and the current
	 * timeBias; 0 stays 0. Example: bias 2 with timeBias 1 adds 3600000 ms.
	 */
	public static long getLocalTime(long time,short bias ){
		return (time==0)?0:time+(bias-timeBias)*60*60*1000;
	}

	/**
	 * True when no service object has been assigned.
	 */
	public static boolean isFake(){
		return application==null;
	}

	/**
	 * Values are stored as strings; a missing key parses the default, and any parse failure logs
	 * and returns def.
	 */
	public static int getPreferenceInt(String key,int def){
		try{
			def=Integer.parseInt(preference.getString(key,""+def));
		}catch(Exception e){
			Log.e("NoniGPSPlot","Invalid getPreferenceInt "+key+"/"+preference.getString(key,""+def));
		}
		return def;
	}

	/**
	 * Parsed with Units.parseFloat; any failure logs and returns def unchanged.
	 */
	public static float getPreferenceFloat(String key,float def){
		try{
			def=Units.parseFloat(preference.getString(key,""+def));
		}catch(Exception e){
			Log.e("NoniGPSPlot","Invalid getPreferenceInt "+key+"/"+preference.getString(key,""+def));
		}
		return def;
	}	

	/**
	 * Runs only while init_completed is false. The unit string is committed before Units.init is
	 * called, then a default Alert.PROXY alert is saved using the first alert sound, which needs
	 * alertManager and a non-empty alertSound list. The flag is written last, so an exception
	 * earlier repeats this on the next start.
	 */
	public static void setInitialValues(){
		if (!preference.getBoolean("init_completed",false)){
			SharedPreferences.Editor edit = preference.edit();
			edit.putString("display_unit", ""+application.getResources().getInteger(R.integer.unit_default));	
			edit.commit();
			Units.init();	  
			new Alert().set(null, Alert.PROXY, alertManager.alertSound.get(0).id, 0.4f).commit();
			edit.putBoolean("init_completed", true);	
			edit.commit();
		}
	}

	/**
	 * Needs trackManager[0], tileManager, tileBitmapManager and statisticManager from init. The
	 * average process is rerun only when running_speed actually changed.
	 */
	public static void updateFromPreference(){
		// Stored packed as in setColorWidth; the default 780 is palette index 12 with width 3.
		trackManager[0].currentColor=(short) preference.getInt("trace_color",780);    	
		tileManager.setSourceFromPref();
		tileBitmapManager.setFilterFromPref();
		float sp=getPreferenceFloat("running_speed",7.0f);

		if (sp !=runningSpeed){
			runningSpeed =sp;
			trackManager[0].updateAverageProcess();
		}

		waitSpeed=getPreferenceFloat("wait_speed",2.0f);
		trackFilter=preference.getBoolean("track_filter",true);  	 
		trackMinDist=getPreferenceFloat("track_min_dist",0.005f);
		statisticManager.updateFromPreference();
	}

	/**
	 * Returns false with fatalError set when the database fails to open or no data folder can be
	 * read; otherwise true. The order matters: folders come before tile managers, sizes before
	 * bitmaps, and updateFromPreference runs only after the managers and palette exist.
	 */
	public static boolean init(String app_name){
		NoniGPSPlotActivity.updateStatus("License");
		licenseProvider = new LicenseProvider(application);
		licenseProvider.checkLicense(false);
		NoniGPSPlotActivity.updateVersion();

		NoniGPSPlotActivity.updateStatus("Initialization");
		Units.setDecSeparator();
		dbManager=new DBManager();
		String err=dbManager.open();
		if (err !=null){
			fatalError=application.getResources().getString(R.string.db_error,err);
			return false;
		}

		// Read here so the updateFromPreference call at the end of init finds the same value and
		// skips updateAverageProcess.
		runningSpeed=getPreferenceFloat("running_speed",7.0f);

		// getOffset returns milliseconds; dividing by 1000, 60 and 60 gives whole hours.
		timeBias=(short) (Calendar.getInstance().getTimeZone().getOffset(new Date().getTime())/1000/60/60);
		WindowManager	mWm =(WindowManager)application.getSystemService(Context.WINDOW_SERVICE);
		display=mWm.getDefaultDisplay();  	
		DisplayMetrics dm=application.getResources().getDisplayMetrics();
		// Adding just under 1 before truncating rounds up: 480x800 gives sqrt(870400) = 932.96,
		// stored as 933.
		diagonal=(int) (Math.sqrt(dm.widthPixels*dm.widthPixels+dm.heightPixels*dm.heightPixels)+0.99999999);
		
		deviceDensity=dm.density;

		// Screens with a diagonal of 800 pixels or more start at 1.5, others at 1.0, and either is
		// raised to the device density if that is higher.
		if (diagonal>=800){
			density=1.5f;
		}else{
			density=1.0f;
		}
		if (deviceDensity>density)
			density=deviceDensity;
		width=Math.min(dm.widthPixels,dm.heightPixels);
		height=Math.max(dm.widthPixels,dm.heightPixels);			
		
		// cap density so the scaled layout fits the screen width
		float maxD=Math.round((width-24f*deviceDensity)/2.96f)/100f;
		if (maxD<density) density=maxD; 				
		
		
		
		listDirs();
    	Log.d("Global","ExStorage:"+application.getExternalFilesDir(null));
    	Log.d("Global","ExStorage:"+Environment.getExternalStorageDirectory());
	    // Default folder under external storage; if that directory is absent, the app's obb folder
	    // is used instead.
	    String defPath=Environment.getExternalStorageDirectory().getPath()+File.separator+"NoniGPSPlot";
	    if (!new File(defPath).isDirectory()){
	        defPath=application.getObbDir().getAbsolutePath();
	    }
           	  	Log.d("Global","DefPath:"+defPath);
                    	
                

         File dest;
          //check obb dirs
		    for(File f:application.getObbDirs()){
			    if (f!=null)
				    MoveTilesProcess.initFolders(f);
		    }
	
		  
		  	// The stored folder is tried first. If it is missing and cannot be created, defPath is
		  	// tried; if that also fails, init stops with a fatal error.
		  	dataPath=preference.getString("tiles_folder_path",defPath);
	        dest=new File(dataPath);
	        if (!dest.exists()){
	          if (!MoveTilesProcess.mkNoMediaDirs(dest)){
	              Log.w("NoniGPSPlot","Unable to access to "+dest.getAbsolutePath());
	              dataPath=defPath;
        	      dest=new File(dataPath);
	        	  if (!dest.exists()){
	                if (!MoveTilesProcess.mkNoMediaDirs(dest)){
	                    Log.e("NoniGPSPlot","Unable to access to "+dest.getAbsolutePath());
	                	fatalError=application.getResources().getString(R.string.base_folder_error);
		  				return false;
	                }
	              }   
	          }
		  }
		  // Any known subfolder that exists with a leading dot is renamed to the name without it.
		  for(String c:MoveTilesProcess.folders){
			  File fld=new File(dataPath+"/."+c);
			  if (fld.exists()){
				  fld.renameTo(new File(dataPath+"/"+c));
			  }
		  }
		  
		  // An unreadable folder is fatal; an unwritable one only records initError and startup
		  // continues.
		  if (!dest.canRead()){
	              fatalError=application.getResources().getString(R.string.base_folder_error);
		  	return false;	
          }
		  if (!dest.canWrite()){
		      initError=getWriteError();
			  }
	  
		  MoveTilesProcess.initFolders(dataPath);

		File f;
		// With no stored value, the default under the maps folder is used. A stored value equal to
		// the default is removed, so it keeps following dataPath.
		otherPath=preference.getString("tiles_other_folder_path",null);
		if (otherPath==null){
			otherPath=getDefaultOther();
		}else if (otherPath.equals(getDefaultOther())){
			preference.edit().remove("tiles_other_folder_path").commit();
		}

		f=new File(otherPath);
		f.mkdirs();
		TileType.init();
		tileManager=new TileManager();
		tileBitmapManager=new TileBitmapManager();

		// Options shared by the unscaled decodes below.
		bitMapOptions=new BitmapFactory.Options();
		bitMapOptions.inTargetDensity=1;
		bitMapOptions.inDensity=1;
		bitMapOptions.inDither=false;
		bitMapOptions.inPurgeable=true;
		bitMapOptions.inInputShareable=true;

		
		NoniGPSPlotActivity.updateStatus("Bitmaps");
		// Artwork is sized for density 1.5, so dscale is 1 there; at density 1.0 it is 0.667 and a
		// waypoint becomes 48*1.5*0.667 = 48 pixels.
		float dscale=density/1.5f;
		wayPointBmpSize=(int) (48*1.5f*dscale);  // 48x48
		positionBmpSize=(int) (48*1.5f*dscale);  // 48x48
		centerBmpSize=(int) (64*1.5f*dscale);    // 64x64


		InfoHeight=(int) (64f*dscale);
		int signalLevelH=(int)(64f*dscale);
		
		 
		// Levels 0 to 4 plus a T variant of each and a no-signal image, all squares of
		// signalLevelH.
		signalLevel =new Bitmap[5];  
	    signalLevel[0]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.signallevel_0,null),signalLevelH,signalLevelH,true);
	    signalLevel[1]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.signallevel_1,null),signalLevelH,signalLevelH,true);
	    signalLevel[2]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.signallevel_2,null),signalLevelH,signalLevelH,true);
	    signalLevel[3]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.signallevel_3,null),signalLevelH,signalLevelH,true);
	    signalLevel[4]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.signallevel_4,null),signalLevelH,signalLevelH,true);

	    signalLevelT =new Bitmap[5];
	    signalLevelT[0]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.signallevel_t_0,null),signalLevelH,signalLevelH,true);
	    signalLevelT[1]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.signallevel_t_1,null),signalLevelH,signalLevelH,true);
	    signalLevelT[2]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.signallevel_t_2,null),signalLevelH,signalLevelH,true);
	    signalLevelT[3]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.signallevel_t_3,null),signalLevelH,signalLevelH,true);		
	    signalLevelT[4]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.signallevel_t_4,null),signalLevelH,signalLevelH,true);
	    signalLevelNone=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.signallevel_none,null),signalLevelH,signalLevelH,true);
		// At dscale 1, large buttons are 64x64 and small ones 54x54.
		int buttonLHSize=(int)(64f*dscale);
		int buttonLWSize=(int)(64f*dscale);
		int buttonHSize=(int)(54f*dscale);
		int buttonWSize=(int)(54f*dscale);
	   
		// The assignments below fill every index from 0 to 29.
		buttons =new Bitmap[BUTTON_NB];  
		buttons[BUTTON_ACTION1]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_action1,null),buttonWSize,buttonHSize,true);	    
		buttons[BUTTON_ACTION2]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_action2,null),buttonWSize,buttonHSize,true);	    
		buttons[BUTTON_ZOOM_DN] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_zoom_dn,null),buttonWSize,buttonHSize,true);	    
		buttons[BUTTON_ROUND ] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_round,null),buttonWSize,buttonHSize,true);	    
		buttons[BUTTON_ZOOM_UP] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_zoom_up,null),buttonWSize,buttonHSize,true);	    
		buttons[BUTTON_ZOOM_ALL] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_zoom_all,null),buttonWSize,buttonHSize,true);	    
		buttons[BUTTON_ZOOM_ALL_SEL] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_zoom_all_sel,null),buttonWSize,buttonHSize,true);	    

		buttons[BUTTON_RECORD] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_record,null),buttonWSize,buttonHSize,true);	    
		buttons[BUTTON_PAUSE] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_pause,null),buttonWSize,buttonHSize,true);	    
		buttons[BUTTON_ADD_IMMEDIATE]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_add_immediate,null),buttonWSize,buttonHSize,true);	    	    		
		buttons[BUTTON_ROTATE]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_rotate,null),buttonWSize,buttonHSize,true);	    	    		
		buttons[BUTTON_ROTATE_SEL]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_rotate_sel,null),buttonWSize,buttonHSize,true);	    	    		
		buttons[BUTTON_DIST]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_dist,null),buttonWSize,buttonHSize,true);	    	    		
		buttons[BUTTON_DIST_SEL]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_dist_sel,null),buttonWSize,buttonHSize,true);	    	    		
		buttons[BUTTON_ONTRACK]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_ontrack,null),buttonWSize,buttonHSize,true);	    	    		
		buttons[BUTTON_ONTRACK_SEL]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_ontrack_sel,null),buttonWSize,buttonHSize,true);	    	    		
		buttons[BUTTON_DSPCENTER]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_dspcenter,null),buttonWSize,buttonHSize,true);	    	    					
		buttons[BUTTON_DSPCENTER_SEL]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_dspcenter_sel,null),buttonWSize,buttonHSize,true);	    	    					

		buttons[LBUTTON_POSTION] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_my_location,null),buttonLWSize,buttonLHSize,true);	    
		buttons[LBUTTON_ADD_DIST] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_add_dist,null),buttonLWSize,buttonLHSize,true);
		buttons[LBUTTON_START_RECORD] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_start_rec,null),buttonLWSize,buttonLHSize,true);	    
		buttons[LBUTTON_PAUSE_RECORD] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_pause_rec,null),buttonLWSize,buttonLHSize,true);	    
		buttons[LBUTTON_CLEAR_TRACK] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_clear_track,null),buttonLWSize,buttonLHSize,true);	    
		buttons[LBUTTON_RECORD_WAIT] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_record_wait,null),buttonLWSize,buttonLHSize,true);	    
		buttons[LBUTTON_ADD_IMMEDIATE] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_immediate,null),buttonLWSize,buttonLHSize,true);	    
		buttons[LBUTTON_TOOLS] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_tools,null),buttonLWSize,buttonLHSize,true);	    
		buttons[LBUTTON_BEARING] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_bearing,null),buttonLWSize,buttonLHSize,true);	    
		buttons[LBUTTON_BEARING_SEL] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_bearing_sel,null),buttonLWSize,buttonLHSize,true);	    
		buttons[LBUTTON_HORIZON] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_horizon,null),buttonLWSize,buttonLHSize,true);	    
		// The info selector is a 144x36 base strip rather than a square.
		buttons[LBUTTON_INFO_SELECT] =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_info_select,null),(int)(144f*dscale),(int)(36f*dscale),true);	    

		// Narrow open and close strips, 9 base units wide and as tall as the small buttons.
		buttonOpen=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_open,null),Math.round(9f*dscale),buttonHSize,true);	    
		buttonClose=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_close,null),Math.round(9f*dscale),buttonHSize,true);	    
		buttonOpenSel=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_open_sel,null),Math.round(9f*dscale),buttonHSize,true);	    
		buttonCloseSel=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.bt_close_sel,null),Math.round(9f*dscale),buttonHSize,true);	    

		defTile=BitmapFactory.decodeResource(application.getResources(),R.drawable.defmap,bitMapOptions);
		positionNetBmp=new GPSWayPointBmp(".NET.");
		positionNetBmp.setOrginalBmp(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.position_net,null),positionBmpSize,positionBmpSize,true));
		positionGPSBmp=new GPSWayPointBmp(".GPS.");
		positionGPSBmp.setOrginalBmp(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.position_gps,null),positionBmpSize,positionBmpSize,true));
		centerBmp=Bitmap.createScaledBitmap( BitmapFactory.decodeResource(application.getResources(),R.drawable.center,null),centerBmpSize,centerBmpSize,true);
		centerOnTrackBmp=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.center_ontrack,null),centerBmpSize,centerBmpSize,true);
		// maxMemory is converted to whole megabytes before comparing.
		LOW_MEMORY=Runtime.getRuntime().maxMemory()/1024/1024<=16;
		FEW_MEMORY=Runtime.getRuntime().maxMemory()/1024/1024<=24;
		// Only logs; no setting changes in this branch.
		if (!LOW_MEMORY && !preference.getBoolean("low_memory", true))
			Log.d("NoniGPSPlot","Remove Low memroy restriction");
		if (LOW_MEMORY){
			NoniGPSPlotActivity.lowMemory();
			Log.d("NoniGPSPlot","Low memroy configuration");
		}

		compassBmp=BitmapFactory.decodeResource(application.getResources(),R.drawable.compass,bitMapOptions);
		compassTopBmp=BitmapFactory.decodeResource(application.getResources(),R.drawable.compass_top,bitMapOptions);

		// 28*1.5*dscale, so 42 pixels at dscale 1.
		tileStatusBmpSize=(int) (28*1.5f*dscale);  // 28x28     	              	              	  
		tileStatus=new Bitmap[tileStatusId.length];

		int i;
		for (i=0;i!=tileStatusId.length;i++){
			tileStatus[i]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),tileStatusId[i],null),tileStatusBmpSize,tileStatusBmpSize,true);
		}
		wayPointAlert=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(application.getResources(),R.drawable.waypoint_alert,null),tileStatusBmpSize,tileStatusBmpSize,true);
		currentPoint=new GPSWayPointView();	
		NoniGPSPlotActivity.updateStatus("Waypoint Bitmaps");
		// Created after wayPointBmpSize is known, since it receives that size.
		waypointManager=new GPSWayPointManager(application.getApplicationContext(),wayPointBmpSize);

		NoniGPSPlotActivity.updateStatus("Tile manager");
		// Low memory: 10000 track points, 6666 per layer and 2 layers. Few memory: 10000 per layer
		// and 3 layers. Otherwise 30000, 20000 and 4.
		if (LOW_MEMORY){
			NB_TRACK_POINT/=3;
			NB_LAYER_POINT/=3;
			NB_TRACK_MANAGER=2;			
 		}else if (FEW_MEMORY){
			NB_LAYER_POINT/=2;
			NB_TRACK_MANAGER=3;			
	 	}		  
		// Two extra slots: index 0 for the live track and the last for the length track.
		trackManager=new TrackManager[NB_TRACK_MANAGER+2];  

		trackManager[0]=new TrackManager(0,NB_TRACK_POINT);
		for(i=1;i<NB_TRACK_MANAGER+1;i++){
			trackManager[i]=new TrackManager(i,NB_LAYER_POINT);	   	   
		}
		DISPLAY_TRACK_MANAGER=NB_TRACK_MANAGER;
		LENGTH_TRACK_MANAGER=NB_TRACK_MANAGER+1;  //Length
		// Color 789 packs palette index 21 with width 3.
		trackManager[LENGTH_TRACK_MANAGER]=new TrackManager(-1,20);
		trackManager[LENGTH_TRACK_MANAGER].currentColor=789;
		fastTrack =new int[NB_TRACK_POINT];
		// Statistics are bound to the live track in slot 0.
		statisticManager=new StatisticManager(trackManager[0]);

		alertManager=new AlertManager(application.getApplicationContext());
		currentLocation=new MyLocation();		

		// 28 palette values followed by the selected color at index 28.
		colors=new int[29];
		colors[0]=application.getResources().getColor(R.color.color_value_00);
		colors[1]=application.getResources().getColor(R.color.color_value_01);
		colors[2]=application.getResources().getColor(R.color.color_value_02);
		colors[3]=application.getResources().getColor(R.color.color_value_03);
		colors[4]=application.getResources().getColor(R.color.color_value_04);
		colors[5]=application.getResources().getColor(R.color.color_value_05);
		colors[6]=application.getResources().getColor(R.color.color_value_06);
		colors[7]=application.getResources().getColor(R.color.color_value_07);
		colors[8]=application.getResources().getColor(R.color.color_value_08);
		colors[9]=application.getResources().getColor(R.color.color_value_09);
		colors[10]=application.getResources().getColor(R.color.color_value_10);
		colors[11]=application.getResources().getColor(R.color.color_value_11);
		colors[12]=application.getResources().getColor(R.color.color_value_12);
		colors[13]=application.getResources().getColor(R.color.color_value_13);
		colors[14]=application.getResources().getColor(R.color.color_value_14);
		colors[15]=application.getResources().getColor(R.color.color_value_15);
		colors[16]=application.getResources().getColor(R.color.color_value_16);
		colors[17]=application.getResources().getColor(R.color.color_value_17);
		colors[18]=application.getResources().getColor(R.color.color_value_18);		
		colors[19]=application.getResources().getColor(R.color.color_value_19);
		colors[20]=application.getResources().getColor(R.color.color_value_20);
		colors[21]=application.getResources().getColor(R.color.color_value_21);
		colors[22]=application.getResources().getColor(R.color.color_value_22);
		colors[23]=application.getResources().getColor(R.color.color_value_23);
		colors[24]=application.getResources().getColor(R.color.color_value_24);
		colors[25]=application.getResources().getColor(R.color.color_value_25);
		colors[26]=application.getResources().getColor(R.color.color_value_26);
		colors[27]=application.getResources().getColor(R.color.color_value_27);
		colors[28]=application.getResources().getColor(R.color.color_value_selected);
		colorsBGR=new int[colors.length];
		for(i=0;i!=colors.length;i++){
			// The mask clears red and blue while keeping alpha and green, then the two bytes are
			// swapped: 0xFF112233 becomes 0xFF332211.
			colorsBGR[i]=(colors[i]&~0xff00ff) | ((colors[i]&0xff0000)>>16) | ((colors[i]&0xff)<<16);			
		}
		// Runs after the managers and palette exist; setInitialValues follows because it needs
		// alertManager.
		updateFromPreference();
		setInitialValues();

		NoniGPSPlotActivity.updateStatus("Done");
		return true;
	}

    public static String getWriteError(){
      return application.getResources().getString(R.string.base_folder_write_error);
    }



	  /**
	   * Builds pairs of absolute path and display label for candidate data folders, one group per
	   * storage volume. Each obb path loses its OBB_PATH suffix to give the volume root. The label
	   * drops a leading /storage/ or /mnt/, so /storage/sdcard1 is shown as sdcard1.
	   */
	  public static Vector<String[]> listDirs(){
          Vector<String> list=new Vector<String>();
          for(File f:application.getObbDirs()){
              if (f!=null){
                  String l=f.getAbsolutePath();
                  if (l.endsWith(OBB_PATH)){
                      l=l.substring(0,l.length()-OBB_PATH.length());
                  }
                  list.add(l);
              }
          }

          Vector<String[]> path=new Vector<String[]>();
          for(int i=0;i<list.size();i++){
              String p=list.get(i);
			  // /storage/ is tested first; a path starting with it never also starts with /mnt/.
			  if (p.startsWith("/storage/"))
				  p=p.substring(9);
			  if (p.startsWith("/mnt/"))
				  p=p.substring(5);

			  // The obb subfolder is offered only on API 18 and above, and only when it is an
			  // existing writable directory.
			  if (Build.VERSION.SDK_INT>=18){
				  String ele[]={list.get(i)+"/Android/obb/briveto.gpsplot",
						  p+" ("+application.getResources().getString(R.string.folder_home)+")"};
				  File f=new File(ele[0]);
				  if (f.isDirectory() && MyFile.canWrite(f))
					  path.add(ele);
			  }
			  // Added when the volume root itself is a writable directory; the subfolder need not
			  // exist yet.
			  String ele[]={list.get(i)+"/NoniGPSPlot",p+" (/NoniGPSPlot)"};
              File f=new File(list.get(i));
              if (f.isDirectory() && MyFile.canWrite(f))
                  path.add(ele);
          }
          return path;
      }

	  public static String getDefaultOther(){
	  	return getDefaultOther(dataPath);
	  }
	  
	  /**
	   * The default other-map folder is an "other" subfolder of the maps folder under base.
	   */
	  public static String getDefaultOther(String base){
		  return base+"/"+MoveTilesProcess.folders[MoveTilesProcess.MAPS_IDX]+"/"+"other";
	  }

	  /**
	   * Stores the absolute path; when it equals the default, the key is removed, so the folder
	   * keeps following dataPath.
	   */
	  public static void setDefaultOther(String other){
		  File dest=new File(other);
		  otherPath=dest.getAbsolutePath();
		  if (otherPath.equals(getDefaultOther())) {
			  preference.edit().remove("tiles_other_folder_path").commit();
		  } else{
			  preference.edit().putString("tiles_other_folder_path",otherPath).commit();
		  }
	  }

	  /**
	   * Pro when the stored license value is nonzero. Otherwise, if ctx is given, a dialog is
	   * shown whose OK button fires a VIEW intent with a market search URI for the pro package,
	   * and failures to start it are caught and printed. The method returns false whether or not
	   * the dialog appears.
	   */
	  public static boolean isPro(Context ctx) {
		  if (preference!=null && preference.getLong("license",0)!=0){
	          return true;
	      }

	      if (ctx != null) {
	          new AlertDialog.Builder(ctx).setMessage(R.string.license_pro).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface dialog, int which) {
	                 try {
	                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pname:briveto.gpsplot.pro"));
	                    ctx.startActivity(intent);
	                  }catch(Exception e){
	                     e.printStackTrace();
	                 }
	              }
	          }).show();
	      }
	      return false;
	  }
}
