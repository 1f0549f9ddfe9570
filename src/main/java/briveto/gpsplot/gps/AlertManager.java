/*
 * Loads the alert sounds and checks alerts against each new location. Sounds come from bundled
 * resources and from .mp3 or .ogg files in a data folder, and each sound name is registered in the
 * alertsound table. processGPS plays a sound and shows a toast when an existing GPS fix is lost.
 * processAlerts runs at most once per second: it first checks waypoints that have alerts near the
 * position, then the alerts tied to altitude, speed, climb and timer. Per-item state is kept in
 * proxyActivatedAlert and activatedAlert by mark and sweep: flags are cleared, items that still
 * match are marked, and unmarked items are removed.
 */
package briveto.gpsplot.gps;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.util.Vector;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.units.Units;

public class AlertManager {

	/**
	 * Half-width of the waypoint search box in processAlerts, passed to moveDist on both axes in
	 * its distance units.
	 */
	public static final float MAX_PROXY_DIST=1;
	/**
	 * Added to currentTimeMillis to set the earliest replay time of a repeating alert.
	 */
	private static final int REPEAT_DELAY=10000; //ms
	
	/**
	 * Timings in ms of the last processAlerts pass: delaySelSql covers the waypoint query,
	 * delayCalc the waypoint loop and delayAll the whole pass.
	 */
	public int delayCalc;
	public int delaySelSql;
	public int delayAll;

	// 	Marker proximity alert
	public class ProxyActivatedAlert{
		public double X,Y; 	//marker located XY
		public float dist; 	//dist to marker
		public long nextPlay; //ms : Time to play next alert (repeat...)
		public int pointId; //waypoint id
		/**
		 * Cleared at the start of each pass and set when the waypoint still matches; records left
		 * false are removed at the end of the pass.
		 */
		public boolean activated; //true if activated
		public int animIdx; //Waypoint icon animation
		
		public ProxyActivatedAlert(int pointId, double X, double Y, float dist){
			this.pointId=pointId;
			this.X=X;
			this.Y=Y;
			this.dist=dist;
			this.nextPlay=0;
			this.animIdx=-1;
		}
	}
	/**
	 * Reused across passes: point is the current location, pointUR and pointLL are the search box
	 * corners, and testPoint holds each waypoint in turn.
	 */
	private GPSPoint
		point,
		pointUR,
		pointLL,
		testPoint;
	/**
	 * pointAlert holds the alert of the waypoint row being checked; lastAlert is the one-entry
	 * cache shared by get and deleteAlert.
	 */
	private Alert
		pointAlert,
		lastAlert;
	/**
	 * Becomes true once a fix is seen, so each loss of fix is reported once.
	 */
	private boolean GPSAlert;

	/**
	 * Adds and sweeps lock on this vector.
	 */
	public Vector<ProxyActivatedAlert> proxyActivatedAlert;
	// 	Other Alert
	public class ActivatedAlert{
		public int id;
		public long nextPlay;
		public boolean activated;
		/**
		 * Float.MAX_VALUE means no reading yet; the ALTITUDE case keeps the previous reading in
		 * minValue, and MOVING_BOTH keeps a running low and high.
		 */
		public float minValue, maxValue; //min or max value read from last data
		public ActivatedAlert(int id){
			this.id=id;
			minValue=Float.MAX_VALUE;
			maxValue=Float.MAX_VALUE;
			nextPlay=0;
			activated=true;
		}
	};
	public Vector<ActivatedAlert> activatedAlert;
	
	private MediaPlayer pointSound;

	//check if first run to not alert after it.
	public boolean firstTime=true;
	public boolean alertUpdated=true;
	
	public Vector<AlertSound> alertSound=new Vector<AlertSound>();
	public int NB_DEFAULT_SOUND;
	private AlertSound lastSound=new AlertSound();

	/**
	 * Earliest time of the next processAlerts pass; 0 lets the first call run.
	 */
	private long nextProcess;
	
	/**
	 * Bundled sounds are added first, so index 0 is ".Son 1.", the sound getSound falls back to.
	 */
	public AlertManager(Context ctx){				  
		//Create sound
		alertSound.add(createSoundFromResource(".Son 1.",ctx,R.raw.sound1));
		alertSound.add(createSoundFromResource(".Son 2.",ctx,R.raw.sound2));
		alertSound.add(createSoundFromResource(".pop.",ctx,R.raw.pop));
		alertSound.add(createSoundFromResource(".Navigation.",ctx,R.raw.navigation));
		alertSound.add(createSoundFromResource(".Alarme.",ctx,R.raw.alarme));
		
		// Counted before the folder scan, so entries at indices below this are the bundled sounds.
		NB_DEFAULT_SOUND=alertSound.size();
		
		//Add sound from sound directory
		addSoundFromFolfer("sounds",ctx);

		point		=new GPSPoint();
		pointUR		=new GPSPoint();
		pointLL		=new GPSPoint();
		testPoint	=new GPSPoint();
		
		pointAlert=new Alert();
		
		proxyActivatedAlert=new Vector<ProxyActivatedAlert>();
		activatedAlert=new Vector<ActivatedAlert>();

		lastAlert=new Alert();
		
		updateStatisticManager();
	}

	/**
	 * Nothing is added when list returns null, e.g. when the folder is missing; the extension
	 * check ignores case, so "Beep.MP3" is accepted.
	 */
	private void addSoundFromFolfer(String folder, Context ctx) {
        File soundPath=new File(Global.dataPath+File.separator + folder);
        String[] sounds=soundPath.list();
        if (sounds!=null)
        for (int i=0;i!=sounds.length;i++){

            
            if (sounds[i].toLowerCase().endsWith(".mp3") || sounds[i].toLowerCase().endsWith(".ogg")){
            		File newSound=new File(soundPath.getAbsolutePath() + File.separator + sounds[i]);
            		alertSound.add(createSoundFromFile(newSound, ctx));
            }
        }
	}


	/**
	 * Removes the last four characters, the extension, to get the name; an unknown name is
	 * inserted, so a name keeps its table id from one run to the next.
	 */
	public AlertSound createSoundFromFile(File file,Context ctx){
		String name=file.getName().substring(0, file.getName().length()-4);
		AlertSound alertSound=new AlertSound(name,MediaPlayer.create(ctx, Uri.parse("file://"+file.getAbsolutePath())));
		if (alertSound.getFromName()==-1)
				alertSound.commit();
		return alertSound;
	}

	public AlertSound createSoundFromResource(String name,Context ctx,int id){
		AlertSound alertSound=new AlertSound(name,MediaPlayer.create(ctx, id));
		if (alertSound.getFromName()==-1)
				alertSound.commit();
		return alertSound;
	}

	
	/**
	 * Reuses lastAlert to remove by id, then refreshes the timer slots and tells the waypoint
	 * manager its data is invalid.
	 */
	public int deleteAlert(short id) {
		lastAlert.id=id;
		int res=lastAlert.remove();
		// Resets the single-entry cache, which the removal used, so get(name) cannot return the
		// deleted id under another alert's name.
		lastAlert.init();
		Global.alertManager.updateStatisticManager();
		Global.waypointManager.setDBUpdated(GPSWayPointManager.UPDATE_INVALIDATE);
		return res;
	}

	/**
	 * Returns the cached alert when its id is loaded and the name matches; otherwise it looks the
	 * name up and returns null for an unknown name. The returned object is shared, and the next
	 * call overwrites it.
	 */
	public Alert get(String name){
		if (lastAlert.id!=-1 && lastAlert.name.equals(name))
			return lastAlert;
		else{
			lastAlert.init();
			lastAlert.name=name;
			if (lastAlert.getFromName()!=-1){
				lastAlert.get();
				return lastAlert;
				
			}else{
				lastAlert.init();
				return null;
			}
		}
	}

	/**
	 * Linear search by id; an unknown id gives the first sound.
	 */
	public AlertSound getSound(short id) {
		if (lastSound.id!=id){
			for (int i=0;i!=alertSound.size();i++)
				if (alertSound.get(i).id==id){
					return alertSound.get(i);
				}
			return alertSound.get(0);
		}else
			return lastSound;
	}

	/**
	 * Acts only when the gps_alert preference is on: the sound plays on the change from fixed to
	 * not fixed, then GPSAlert is reset.
	 */
	public void processGPS(MyLocation loc) {
		if (Global.preference.getBoolean("gps_alert",false)){
			if (loc.isGPSFixed())
				GPSAlert=true;
			else if (GPSAlert){
				if (Global.preference.getBoolean("gps_alert",false)){
					MediaPlayer sound=getSound((short)Global.getPreferenceInt("gps_alert_id", 1)).player;
					// Restarts the sound from the beginning; start is skipped if it is still
					// playing.
					sound.seekTo(0);
					if (!sound.isPlaying()) sound.start();
					
					Global.application.toast(R.string.gps_error);
				}
				GPSAlert=false;
			}
		}
	}
	
	/**
	 * Throttled by nextProcess to one pass per second; calls in between do nothing.
	 */
	public void processAlerts(final MyLocation loc) {
		
		
		if (System.currentTimeMillis()>=nextProcess){
			nextProcess=System.currentTimeMillis()+1000;

			
			long perf=System.currentTimeMillis(),perfAll=perf;
			Cursor cursor;
		
		
			//Reset proxy alert activation
			clearProxyActivatedAlert();
			
			//backup current location
			point.set(loc);
			// Box corners: pointUR is moved +MAX_PROXY_DIST on both axes and pointLL
			// -MAX_PROXY_DIST.
			pointUR.set(point);
			pointUR.moveDist(MAX_PROXY_DIST, MAX_PROXY_DIST);
			pointLL.set(point);
			pointLL.moveDist(-MAX_PROXY_DIST, -MAX_PROXY_DIST);
	
			// Waypoint x and y are stored as coordinate×1e10 integers, so the box bounds are
			// scaled the same way for the SQL comparison.
			long minX=(long)(pointLL.X*1e10),
				maxX=(long)(pointUR.X*1e10),
				minY=(long)(pointLL.Y*1e10),
				maxY=(long)(pointUR.Y*1e10);

			
			// Rows are ordered by alert_id so pointAlert is reloaded only when the id changes; each
			// pass reloads it, so an alert edited, disabled or deleted since is read as stored.
			pointAlert.id=-1;
			cursor = Global.dbManager.get(
					"waypoint",new String[]{"alert_id","x","y","alert_speed","alert_direction","id","name"},
					"x between "+minX+" and "+maxX+
					" and y between "+minY+" and "+maxY+
					" and alert_id<>-1",
					"alert_id"
					
				);
			
			delaySelSql=(int)(System.currentTimeMillis()-perf);
			perf=System.currentTimeMillis();
			
			while (cursor.moveToNext()){
				float speed;
				int direction;
				
				
				//Getting different alert if necessary
				if (cursor.getShort(0)!=pointAlert.id){
					// Loads the alert and its sound player once per alert_id group.
					pointAlert.get(cursor.getShort(0));
					pointSound=getSound(pointAlert.sound_id).player;
				}
				
				if (!pointAlert.enabled) continue;
				
				//Check if point is speedAlert and speed ok
				speed=cursor.getInt(3)/1000.0f;
				// Speed is stored ×1000; an invalid speed means no speed condition. Otherwise the
				// alert needs at least that speed: a stored 50000 needs a speed of at least 50.0.
				if (	!Units.isSpeedValid(speed)
					||	loc.getSpeed()>=speed
					){
					
					//Check if point is having a direction and the direction is good.
					direction=cursor.getInt(4);
					// A valid direction must be within 30 degrees of the current heading, measured
					// with MyDirection.diff.
					if (	!Units.isDirectionValid(direction)
						||	Math.abs(MyDirection.diff(direction,(int)loc.getDirection()))<=30
						) {
						
						// Decodes the ×1e10 coordinates; setXY also refreshes the linear
						// coordinates that distTo uses.
						testPoint.setXY(cursor.getDouble(1)/1e10, cursor.getDouble(2)/1e10);
	
						// The box is a coarse prefilter; this exact distance is compared with the
						// alert's own dist.
						float dist=testPoint.distTo(point);
						
						// With onTheWay, the bearing to the waypoint must be within 30 degrees of
						// the heading; because the heading is passed as directionTo's invalid
						// value, a waypoint at the current spot is judged by the heading itself.
						if (dist<=pointAlert.dist) //if within Dist and not Way, do
							if (	(!pointAlert.onTheWay)
									||(	Math.abs(MyDirection.diff
											(loc.getDirection(),
											point.directionTo(testPoint, loc.getDirection()))
											)<30)
								){
								//Looking for an already activated point
								ProxyActivatedAlert aa=getProxyActivatedAlert(cursor.getInt(5));
								// Plays on the first match or, for a repeating alert, after
								// nextPlay. A non-repeating waypoint stays silent until a pass in
								// which it no longer matches sweeps its record away.
								if (aa==null || 
									(	pointAlert.repeat &&
										System.currentTimeMillis()>aa.nextPlay)
										){
									if (aa==null){ 
										aa=new ProxyActivatedAlert(cursor.getInt(5),testPoint.X,testPoint.Y,pointAlert.dist);
										synchronized (proxyActivatedAlert){
											proxyActivatedAlert.add(aa);
										}
									}
									aa.nextPlay=System.currentTimeMillis()+REPEAT_DELAY;
									pointSound.seekTo(0);
									if (!pointSound.isPlaying())
											pointSound.start();
									
									Global.application.toast(
										pointAlert.name + ":" + cursor.getString(6));
									
								}
								// Marked even when it did not replay, so the sweep keeps the
								// record and its nextPlay.
								aa.activated=true;
							}
					}
				}

			}
			cursor.close();

			//Close proxy alert
			removeProxyActivatedAlert();
			
			delayCalc=(int)(System.currentTimeMillis()-perf);
			perf=System.currentTimeMillis();

			//Reset other alert activation
			clearActivatedAlert();
			
			// Enabled alerts of nonzero type; up_down gives the allowed direction of travel, and
			// UNEVEN allows both.
			cursor = Global.dbManager.get(
				"alert",new String[]{"id","type","dist","sound_id","repeat","up_down","name"},
				"enabled=1 and type<>0"
				);
			
			//calculate different value to be used
			float	currentAlt=(float)loc.getAltitude(),
					currentSpeed=loc.getSpeed(),
					currentClimbSpeed=(float)loc.getClimbSpeed();
			
			while (cursor.moveToNext()){
				boolean play=false;
				// Creates a record with the no-reading markers on first sight of the alert id.
				ActivatedAlert alert=getActivatedAlert(cursor.getInt(0));

				// Thresholds are stored ×1000.
				float value=cursor.getInt(2)/1000.0f;
				
				//Determine when we can alert depending on the direction of the travel.
				boolean	up=(cursor.getInt(5) == Alert.MOVING_UP || cursor.getInt(5)==Alert.UNEVEN?true:false),
						down=(cursor.getInt(5) == Alert.MOVING_DOWN || cursor.getInt(5)==Alert.UNEVEN?true:false);
	
				switch (cursor.getInt(1)){
					// Non-repeating alerts fire on a crossing: with threshold 500, a previous
					// reading of 495 and a current one of 502, up fires. Repeating alerts fire on
					// every pass while the altitude is on the allowed side.
					case Alert.ALTITUDE:
						//altitude: calculate if need to play
						if (alert.minValue == Float.MAX_VALUE)
							alert.minValue=currentAlt;

						if (cursor.getInt(4)==1){
							//repeat - no need to calc min or max
							if (	(currentAlt>=value && up)
								||	(currentAlt<=value && down)
								)
								play=true;
						}else
							//not repeat - calc min or max
							if (	(alert.minValue<value && currentAlt>=value && up)
								||	(alert.minValue>value && currentAlt<=value && down)
								)
								play=true;
						alert.minValue=currentAlt;
						// the record keeps the readings from pass to pass
						alert.activated=true;
						break;
						
					// Fires on gain or loss since the last firing. With value 100, a low of 200
					// and a current altitude of 301, up fires and the low resets to 301, so the
					// next firing needs another 100.
					case Alert.MOVING_BOTH:
						//altitude gain/loss: calculate if need to play
						if (	alert.minValue==Float.MAX_VALUE ||
								currentAlt<alert.minValue)
							alert.minValue=currentAlt;
						if (	alert.maxValue==Float.MAX_VALUE ||
								currentAlt>alert.maxValue)
							alert.maxValue=currentAlt;
	
						//not repeat - calc min or max
						if (	currentAlt>alert.minValue+value
							&&	up){
							alert.minValue=currentAlt;	play=true;
						}
						if (	currentAlt<alert.maxValue-value
							&&	down){
							alert.maxValue=currentAlt;	play=true;
						}
						alert.activated=true;
						break;
						
					// SPEED, CLIMB_SPEED and TIMER records are marked only when they fire, so
					// records that do not fire are swept and created again on the next pass.
					case Alert.SPEED:
						//speed
						if ((up && currentSpeed>value)
							|| (down && currentSpeed<value))
							play=true;
						break;
						
					// down uses the value as the size of the descent: value 2 fires at a climb
					// speed below -2.
					case Alert.CLIMB_SPEED:
						//climb speed
						if (	(up && currentClimbSpeed>value) ||
								(down && currentClimbSpeed<-value))
							play=true;
						break;

					// Needs a recorded track; it fires once the current fix time is at least the
					// first track point's time plus value seconds, e.g. 600000 ms after the start
					// for value 600.
					case Alert.TIMER:
						//timer
						if (Global.trackManager[0].nbTrack!=0){
							long v=(Math.round(value) * 1000L);
	                        if (Global.currentLocation.getTime()>=
	                            (Global.trackManager[0].track[0].time+v)){
	                            		play=true;
	                        }
						}
						break;
				}
				
				// A firing alert is held back until nextPlay; a pass that does not fire resets
				// nextPlay to 0 so the next firing plays at once.
				if (play){
					alert.activated=true;
					
					if (System.currentTimeMillis()<alert.nextPlay)
							play=false;
					else{
							// Repeating alerts wait REPEAT_DELAY. Others get Long.MAX_VALUE and do
							// not play again until a pass that does not fire.
							if (cursor.getInt(4)==1)
									alert.nextPlay=System.currentTimeMillis()+REPEAT_DELAY;
							else
									alert.nextPlay=Long.MAX_VALUE;
					}
				}else
					alert.nextPlay=0;

				//Just every first start not playing
				if (	play && !firstTime){
						// Nothing plays on the first pass, which only primes the min and max
						// values and nextPlay; so a non-repeating alert already true at start
						// stays silent until it stops firing. The toast text comes from the
						// alert_type array, indexed by type.
						pointSound=getSound((short)cursor.getInt(3)).player;
						pointSound.seekTo(0);
						if (!pointSound.isPlaying()) pointSound.start();
							Global.application.toast(Global.application.getResources().getStringArray(R.array.alert_type)[cursor.getInt(1)]+
						":"+cursor.getString(6));
				}
			}
			
			cursor.close();
	
			removeActivatedAlert();
		
			delayAll=(int)(System.currentTimeMillis()-perfAll);
			// Cleared only after a complete pass, so later passes may play.
			firstTime=false;
		}
	}
	
	private void clearActivatedAlert() {
		for (int i=0;i!=activatedAlert.size();i++)
			activatedAlert.get(i).activated=false;
	}

	/**
	 * Never returns null: an unknown id gets a new record.
	 */
	private ActivatedAlert getActivatedAlert(int id) {
		//Search for this alert
		for (int i=0;i!=activatedAlert.size();i++)
			if (activatedAlert.get(i).id==id)
				return activatedAlert.get(i);
		
		//Not found, create it
		ActivatedAlert res=new ActivatedAlert(id);
		activatedAlert.add(res);
		return res;
		
	}

	private void removeActivatedAlert() {
		for (int i=0;i!=activatedAlert.size();i++){
			if (!activatedAlert.get(i).activated){
				activatedAlert.remove(i);
				// Steps back because remove shifts the later elements down; without this, the
				// element after each removed one would be skipped.
				i--;
			}
		}
	}
	/**
	 * Returns null for an unknown id; processAlerts creates the record itself.
	 */
	private ProxyActivatedAlert getProxyActivatedAlert(int id) {
		//Search for this alert
		for (int i=0;i!=proxyActivatedAlert.size();i++)
			if (proxyActivatedAlert.get(i).pointId==id)
				return proxyActivatedAlert.get(i);
		
		//Not found
		return null;
		
	}

	private void removeProxyActivatedAlert() {
		synchronized (proxyActivatedAlert){
			for (int i=0;i!=proxyActivatedAlert.size();i++){
				if (!proxyActivatedAlert.get(i).activated){
					proxyActivatedAlert.remove(i);
					i--;
				}
			}
		}
	}


	private void clearProxyActivatedAlert() {
		for (int i=0;i!=proxyActivatedAlert.size();i++)
			proxyActivatedAlert.get(i).activated=false;
	}

	/**
	 * Fills the statistic manager's timer slots in query order with the rows of type 5, up to
	 * NB_TIMER_ALERT, ignoring extra rows; allocated slots left over get id -1. Name refresh runs
	 * last, after the slots are filled.
	 */
	public void updateStatisticManager(){
		Cursor cursor=Global.dbManager.get(
			"alert", new String[]{"id","dist","on_way","name","enabled"},
			"type=5"
			);
		int nb=0;
		while (cursor.moveToNext()){
			if (Global.statisticManager.timerAlert[nb]==null)
					Global.statisticManager.timerAlert[nb]=new Alert();
			Global.statisticManager.timerAlert[nb].id	 =(short)cursor.getInt(0);
			Global.statisticManager.timerAlert[nb].dist	 =cursor.getInt(1)/1000.0f;
			Global.statisticManager.timerAlert[nb].onTheWay=cursor.getInt(2)!=0;
			Global.statisticManager.timerAlert[nb].name	 =cursor.getString(3);
			Global.statisticManager.timerAlert[nb].enabled =cursor.getInt(4)!=0;

			nb++;
			if (nb>=StatisticManager.NB_TIMER_ALERT) break;
		}
		cursor.close();
		for (;nb<StatisticManager.NB_TIMER_ALERT;nb++)
			if (Global.statisticManager.timerAlert[nb]!=null)
					Global.statisticManager.timerAlert[nb].id=-1;
		
		Global.statisticManager.updateTimerNames();
	}
}
