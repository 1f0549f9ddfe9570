/*
 * Keeps one layer's GPS track in a fixed pool of preallocated GPSTrackPoint slots: slots below
 * nbTrack are committed points and slot nbTrack is the pending point. Live fixes enter through the
 * long addTrack. It stores each fix in the pending slot, then either breaks the track on a jump,
 * buffers nearby fixes into trackFilter, or flushes that buffer as one averaged point or as a stop
 * pair. Points are committed inside the database burst mode, and trackPack merges neighbours once
 * nbTrack reaches maxNbPoint. Loading, renumbering and deleting act on the trackpoint and
 * trackname tables, and most mutations lock on the manager instance.
 */
package briveto.gpsplot.gps;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.tools.ButtonActionHandler;
import briveto.gpsplot.tools.ProgressMonitor;

public class TrackManager {

	public GPSTrackPoint[] track;
	public short number;
	public int maxNbPoint;
	public short currentColor;

	public int nbTrack; //number of points in use
	public int packIdx;
	public GPSTrackPoint trackFilter;
	public long startTrackFilter,endTrackFilter;
	public int layer;
	/**
	 * Milliseconds, indexed by the "track_reset_auto" preference: the default index 1 gives
	 * 3,600,000 ms (one hour), and the last entry 0 turns the automatic reset off.
	 */
	private static final long TRACK_RESET_TIME[] = {1800*1000,3600*1000,2*3600*1000,3*3600*1000,6*3600*1000,12*3600*1000,24*3600*1000,0};

	public TrackManager(int layer,int maxPt)
	{

		maxNbPoint = maxPt;
		this.layer = layer;
		number = Global.persistant.getTrackNumber(layer);


		Runtime.getRuntime().gc();
		
		// Spare slots past maxNbPoint are needed because addTrack writes up to nbTrack+2 before
		// trackPack brings nbTrack back under maxNbPoint.
		track = new GPSTrackPoint[maxNbPoint+10];

		for (int i=0;i!=maxNbPoint+10;i++)
			track[i] = new GPSTrackPoint(number);

		trackFilter = new GPSTrackPoint(number);

		currentColor = -1; //no color
		// packIdx starts at 1, so trackPack never merges away the first point.
		packIdx = 1;
		nbTrack = 0;
		// A manager with layer -1 starts empty and loads nothing.
		if (layer != -1)
			load(number);
	}

	/**
	 * Overwrites slot idx and links it to the slot before it, without changing nbTrack, filtering,
	 * committing or locking.
	 */
	public void setTrack(int idx,double lat,double lon)
	{
		track[idx].set(lat, lon);
		if (idx != 0)
			track[idx].updateTrack(track[idx-1]);

	}

	/**
	 * Appends a raw point with no filtering, commit or locking; nbTrack grows by one on each call.
	 */
	public void addTrack(double lat,double lon)
	{
		track[nbTrack].set(lat, lon);
		if (nbTrack != 0)
		{
			track[nbTrack].updateTrack(track[nbTrack-1]);
		}
		nbTrack++;
	}

	public void addTrackXY(double X,double Y)
	{
		track[nbTrack].setXY(X, Y);
		if (nbTrack != 0)
		{
			track[nbTrack].updateTrack(track[nbTrack-1]);
		}
		nbTrack++;
	}


	private void updateTrackAverage(int idx)
	{
		if (idx != 0)
			track[idx].updateTrack(track[idx-1]);
	}

	private void commitBreak()
	{
		// BREAK_END marks a point that starts a segment and BREAK_START one that ends it. If the
		// pending point already starts a segment it is simply dropped. Without buffered fixes, the
		// previous committed point is marked as the end and its slot becomes pending again.
		if ((track[nbTrack].status & GPSTrackPoint.BREAK_END) != 0)
		{
			if (nbTrack > 0) //do not have to update previous
				nbTrack--;
		}
		else
		if ((track[nbTrack].status & GPSTrackPoint.BREAK_START) == 0)
		{
			// With buffered fixes, the raw fix is copied one slot up and the average takes its
			// place as the segment end; nbTrack does not move, so the averaged point stays in the
			// pending slot.
			if (trackFilter.divider > 1)
			{
				track[nbTrack+1].setAsNew(track[nbTrack]);
				setFromTrackFilter(nbTrack);
				// An average under speed 2 counts as a stop and takes the time of the last
				// buffered fix.
				if (track[nbTrack].speed < 2)
				{
					track[nbTrack].speed = 0;
					track[nbTrack].time = endTrackFilter;
				}

				track[nbTrack].status |= GPSTrackPoint.BREAK_START;
				updateTrackAverage(nbTrack);
				track[nbTrack].commit();
			}
			else
			if (nbTrack > 0) //remove last
			{
				track[nbTrack-1].status |= GPSTrackPoint.BREAK_START;
				updateTrackAverage(nbTrack-1);
				track[nbTrack-1].commit();
				nbTrack--;
			}
		}
	}

	/**
	 * An empty filter has divider 1, so after the decrement divider is the count of summed fixes.
	 * For example, three fixes give divider 4, then 3, and X is their summed X divided by 3.
	 * Direction is the last fix's, not an average. The filter is reset even when it was empty.
	 */
	private void setFromTrackFilter(int nbTrack)
	{
		if (trackFilter.divider > 1)
		{
			trackFilter.divider--;
			track[nbTrack].X = trackFilter.X / trackFilter.divider;
			track[nbTrack].Y = trackFilter.Y / trackFilter.divider;
			track[nbTrack].altitude = trackFilter.altitude / trackFilter.divider;
			track[nbTrack].direction = trackFilter.direction;
			track[nbTrack].signalLevel = trackFilter.signalLevel / trackFilter.divider;
			track[nbTrack].time = trackFilter.time / trackFilter.divider;
			track[nbTrack].speed = trackFilter.speed/ trackFilter.divider;
			track[nbTrack].updateFromXY();
			
		}
		trackFilter.init();
	}
	public void addTrack(double lat,double lon,short dir,float speed,float altitude,float signal,long tm,boolean updateAvr)
	{
		//check reset
		if (Global.persistant.isRecord())
		{
			long LimitTime = TRACK_RESET_TIME[Global.getPreferenceInt("track_reset_auto",1)];
		// The reset triggers when the new fix is more than LimitTime later than the pending slot's
		// time.
		if (LimitTime != 0 && nbTrack > 0 && tm > track[nbTrack].time+LimitTime)
				ButtonActionHandler.process(ButtonActionHandler.BUTTON_RESET);
			synchronized(this)
		{
				
			Global.dbManager.startBurstMode();
			try
			{
				// A pending slot whose status has any of the 0x3000 bits is committed, and a fresh
				// pending slot is opened before the new fix is stored.
				if ((track[nbTrack].status & 0x3000) != 0)
				{
					track[nbTrack].commit();

					track[nbTrack+1].setAsNew(track[nbTrack]);
					nbTrack++;
				}

				track[nbTrack].set(lat, lon,dir,speed,altitude,signal,tm,currentColor);


				// The first fix is committed at once and copied into slot 1 as the new pending
				// point.
				if (nbTrack == 0)
				{
					track[0].commit();

					track[1].setAsNew(track[0]);
					updateTrackAverage(0);

					nbTrack++;

					return;
				}

				updateTrackAverage(nbTrack);

				// The jump threshold is the minimum distance plus 0.02, plus the higher speed of
				// the two points divided by 3600 times 3, all scaled by divider. For example,
				// minimum 0.01 and speeds 36 and 20 give 0.03 + 0.03 = 0.06, which a divider of 2
				// raises to 0.12.
				float speedDist = Global.getTrackMinDist()+0.02f;
				
				speedDist += (Math.max(track[nbTrack].speed, track[nbTrack-1].speed)/3600)*3;
				
				speedDist *= trackFilter.divider;
				
				
				// A step longer than the threshold breaks the track instead of extending it.
				if (track[nbTrack].dist > speedDist)
				{
					commitBreak();
					return;
				}

				// The first point after a break has no distance, but it is no stop.
				if (track[nbTrack].dist < Global.getTrackMinDist() && (track[nbTrack].status & GPSTrackPoint.BREAK_END) == 0)
				{
					//building filter					
					if (trackFilter.divider == 1)
					{
						startTrackFilter = tm;
						endTrackFilter = tm;
					}
					trackFilter.X += track[nbTrack].X;
					trackFilter.Y += track[nbTrack].Y;
					trackFilter.speed += speed;
					trackFilter.altitude += altitude;
					trackFilter.signalLevel += signal;
					trackFilter.direction = dir;
					trackFilter.time += tm;
					if (tm < startTrackFilter)
						startTrackFilter = tm;
					if (tm > endTrackFilter)
						endTrackFilter = tm;
					trackFilter.divider++;				

					return;
				}

				// The fix has moved away from the buffered cluster, so the cluster is flushed
				// first. The raw fix is saved one slot up while its own slot receives the average.
				if (trackFilter.divider > 1)
				{
					track[nbTrack+1].setAsNew(track[nbTrack]);
					setFromTrackFilter(nbTrack);
					updateTrackAverage(nbTrack);

					// A slow average becomes a stop pair: one zero-speed point at startTrackFilter
					// and a copy at endTrackFilter. The raw fix is shifted to nbTrack+2, and
					// nbTrack advances by two.
					if (track[nbTrack].speed < Global.getWaitSpeed())
					{
						track[nbTrack].speed = 0;
						track[nbTrack].time = startTrackFilter;

						updateTrackAverage(nbTrack);
						track[nbTrack].commit();
						
						
						track[nbTrack+2].setAsNew(track[nbTrack+1]);
						track[nbTrack+1].setAsNew(track[nbTrack]);
						track[nbTrack+1].time = endTrackFilter;

						updateTrackAverage(nbTrack+1);

						track[nbTrack+1].commit();
						updateTrackAverage(nbTrack+2);
						nbTrack += 2;
					}
					else //no break 
					{
						track[nbTrack].commit();
						updateTrackAverage(nbTrack+1);
						nbTrack++;
					}
				}
				// The fix itself follows the flushed filter.
				track[nbTrack].commit();

				track[nbTrack+1].setAsNew(track[nbTrack]);
				updateTrackAverage(nbTrack+1);

				nbTrack++;


			}
			finally
			{
				Global.dbManager.closeBurstMode();
			}
		}
			// Packing runs only while recording, after burst mode has closed; it takes the manager
			// lock itself.
			trackPack();
		}
	}

	public void forceBreak()
	{
		// An empty track has nothing to end.
		if (nbTrack == 0) return; //not void
		synchronized(this)
		{
		commitBreak();
		}
	}

	public void trackPack() //merge points while the buffer is full
	{
		synchronized(this)
		{
		while (nbTrack >= maxNbPoint)
		{
			// Merges only when neighbours share a color and the point at packIdx does not start a
			// segment. The removed slot's object is shifted down, reinitialised and reused at the
			// top of the committed range.
			if ((track[packIdx].color == track[packIdx+1].color) && ((track[packIdx].status & GPSTrackPoint.BREAK_END) == 0))
			{
				track[packIdx].merge(track[packIdx+1]);

				GPSTrackPoint tmp = track[packIdx+1]; 

				for (int i = packIdx+1;i<nbTrack-1;i++)
					track[i] = track[i+1];

				track[nbTrack-1] = tmp;

				track[nbTrack-1].init();

				updateTrackAverage(packIdx);
				updateTrackAverage(packIdx+1);

				nbTrack --;
			}
			// packIdx advances whether or not a merge happened and wraps to 1 past maxNbPoint-100,
			// so merges spread along the track.
			packIdx++;
			if (packIdx > maxNbPoint-100)
				packIdx = 1;
		}
		}
	}


	public void addTrack(MyLocation loc)
	{
		addTrack(loc.getLatitude(),loc.getLongitude(),(short)loc.getDirection(),loc.getSpeed(),(float)loc.getAltitude(),loc.getSignalLevel(),loc.getTime(),true);

	}

	public void changeColor(short color)
	{
		synchronized(this)
		{
			currentColor = color;
			

			// Includes the pending slot, and the update covers every stored row with this track
			// number.
			for (int i=0;i<=nbTrack;i++)
				track[i].color = color;
			ContentValues colUpd = new ContentValues();
			colUpd.put("color", color);
			Global.dbManager.update("trackpoint","number="+number, colUpd);
		}

	}


	public int findNearest(double X,double Y)
	{
		return findNearest(X, Y, -1);
	}

	/**
	 * Compares squared distances between the point converted to longitude and latitude divided by
	 * 180 and each point's linX/linY. Each axis is tested alone first, which skips the sum for
	 * points already too far on one axis. The pending slot is excluded, and -1 is returned when no
	 * point is closer than the limit.
	 */
	public int findNearest(double X,double Y,float maxDist)
	{
		double lonx = GoogleTools.LonFromX(X) / 180.0;
		double laty = GoogleTools.LatFromY(Y) / 180.0;
		float dst;
		int idx;

		// The limit is squared, as the distances it is compared with.
		if (maxDist >= 0)
			dst = (float)Math.pow(maxDist / 20037.508342789242, 2);
		else
			dst = Float.MAX_VALUE; //no distance limit

		idx = -1;

		synchronized(this)
		{
			for (int i=0;i != nbTrack;i++)
			{
				float dx = (float)(track[i].linX-lonx);
				dx *= dx;
				if (dx < dst)
				{
					float dy = (float)(track[i].linY - laty);
					dy *= dy;
					if (dy < dst)
					{
						float d = dx+dy;

						if (d < dst)
						{
							dst = d;
							idx = i;
						}
					}
				}
			}
		}

	return idx;
	}


	public short resetTrack()
	{
		synchronized(this)
		{
			// On layer 0, a track under 10 points or with a cumulated distance under 0.05 is
			// deleted. A longer one is kept, and recording moves on to a fresh persisted number.
			// Other layers just reset, which sets their number to -1.
			if (layer == 0)
			{
				if (nbTrack < 10 || track[nbTrack].cumulatedDist < 0.05)
				{
					deleteTrack(number);
				}
				else

				{		
					number = getNextTrackNumber();
					Global.persistant.setTrackNumber(number, layer);
					Global.persistant.commit();

					resetData();
				}
			}
			else
				resetData();

			return number;
		}
	}

	public short getTrackNumber()
	{
		return number;
	}

	/**
	 * Takes max(number)+1 from the trackpoint table, then skips any number still held by a
	 * manager.
	 */
	public short getNextTrackNumber()
	{
		Cursor cursorNum = Global.dbManager.get("trackpoint", new String[]{"max(number)"}, null);
		cursorNum.moveToFirst();
		short num = (short) (cursorNum.getShort(0)+1);

		// When a layer's track has no stored rows yet (the recording track after "next track"),
		// max+1 can equal its number, so such numbers are skipped.
		while (getLayer(num) != -1) //current file is empty !
			num++;

		cursorNum.close();

		return num;
	}


	public void resetData()
	{
		if (track == null) return;
		synchronized(this)
		{

			// Layer 0 keeps its number here; resetTrack assigns it a new one.
			if (layer != 0) //other layers lose their track number
			{
				number = -1;
				Global.persistant.setTrackNumber(number, layer);
				Global.persistant.commit();
			}
			nbTrack = 0;
			packIdx = 1;

			for (int i=0;i!=maxNbPoint+4;i++)
			{
				track[i].init();
				track[i].number = number;
			}
			trackFilter.number = number;
		}

	}

	public void load(short number)
	{
		load(number,false);
	}

	public void loadProcess(final short number,final boolean continueTrack,Activity act0,Handler handler0,final Runnable endProcess)
	{
		// Missing handler or activity fall back to a new Handler and the main activity.
		final Handler handler = (handler0 == null) ? new Handler() : handler0;
		final Activity act = (act0 == null) ? Global.application.MainActivity : act0;

		final ProgressMonitor progressMonitor = new ProgressMonitor(act,handler);

		progressMonitor.run(new Runnable() {

			@Override
			public void run() {
				Global.application.notifyEvent(R.string.process_track_loading);
				load(number,continueTrack);
			}
				
		}, new Runnable() {
					
			@Override
			public void run() {
				Global.application.notifyEvent(R.string.process_track_loaded);
				if (endProcess != null) endProcess.run();
			}
		});
	}

	
	/**
	 * Repairs stored break flags in cursor order: a row after a BREAK_START gains BREAK_END, and a
	 * row before a BREAK_END gains BREAK_START, so segment ends come in pairs. Rows with status 7
	 * are then deleted for all tracks.
	 */
	public void cleanTrack(int number)
	{
		int prevStatus = 0;
		int prevId = -1;

		Cursor cursor = Global.dbManager.get("trackpoint", new String[]{"id","status"}, "number="+number);

		while(cursor.moveToNext())
		{
			if ((prevStatus & GPSTrackPoint.BREAK_START) != 0)
			{
				if ((cursor.getInt(1) & GPSTrackPoint.BREAK_END) == 0)
					changeStatus(cursor.getInt(0), cursor.getInt(1) | GPSTrackPoint.BREAK_END);
			}
			if (prevId != -1)
			{
				if ((prevStatus & GPSTrackPoint.BREAK_START) == 0)
				{
					if ((cursor.getInt(1) & GPSTrackPoint.BREAK_END) != 0)
						changeStatus(prevId, prevStatus | GPSTrackPoint.BREAK_START);
				}
			}
			prevId = cursor.getInt(0);
			prevStatus = cursor.getInt(1);
		}

		cursor.close();
		Global.dbManager.execSql("delete from trackpoint where status=7");

	}

	public void changeStatus(int ptId,int state)
	{
		Global.dbManager.execSql("update trackpoint set status="+state+" where id="+ptId);

	}

	public void load(short number,boolean contenueTrack)
	{
		synchronized(this)
		{
			// Continuing a track makes this manager own it and persists that number; on layer 0 it
			// also turns recording off.
			if (contenueTrack)
			{
				this.number = number;
				Global.persistant.setTrackNumber(number, layer);
				if (layer == 0)
					Global.persistant.setRecord(false);
				Global.persistant.commit();
			}
			
			if (layer != -1)
			{
				Cursor cursor = Global.dbManager.get("trackpoint", GPSTrackPoint.LOAD_CURSOR, "number="+number);
				nbTrack = 0;
				while (cursor.moveToNext())
				{
					track[nbTrack].setFromLoadCursor(cursor);
					track[nbTrack].updateFromXY();
					nbTrack++;
					// Packing after each row keeps nbTrack below maxNbPoint, so long tracks fit
					// the pool.
					trackPack();
				}
				cursor.close();

				if (nbTrack > 0)
				{
					// The last loaded point is marked as a segment end and copied into the pending
					// slot, so a later fix starts a new segment.
					track[nbTrack].setAsNew(track[nbTrack-1]);
					track[nbTrack-1].status |= GPSTrackPoint.BREAK_START;

					for (int i=0;i<=nbTrack;i++)
						updateTrackAverage(i);
				}
			}
		}
	}

	public void updateAverageProcess()
	{
		Handler handler = new Handler();
		Activity act = Global.application.getCurrentActivityItem().activity;
		final ProgressMonitor progressMonitor = new ProgressMonitor(act,handler);

		progressMonitor.run(new Runnable() {
			@Override
			public void run() {
				synchronized (TrackManager.this)
				{
					if (nbTrack > 0)
					{
						for (int i=0;i<=nbTrack;i++)
							updateTrackAverage(i);
					}
				}
			}
		}, null);
			
	}

	/**
	 * Returns the index of the manager whose number matches, or -1.
	 */
	public static int getLayer(int number)
	{
		for (int i=0;i!=Global.NB_TRACK_MANAGER;i++)
			if (Global.trackManager[i].number == number)
				return i;
		return -1;
	}


	public static void deleteTrack(int number)
	{
		int layer = getLayer(number);
		Global.dbManager.remove("trackpoint", "number="+number);
		Global.dbManager.remove("trackname", "number="+number);
		if (layer != -1)
			Global.trackManager[layer].resetData();

	}

	public void deleteTrackPart(final int from,final int to)
	{

		Handler handler = new Handler();
		Activity act = Global.application.getCurrentActivityItem().activity;
		final ProgressMonitor progressMonitor = new ProgressMonitor(act,handler);

		progressMonitor.run(new Runnable() {
			@Override
			public void run() {
				// This lock is on the Runnable; the manager lock is taken inside
				// doDeleteTrackPart.
				synchronized (this)
				{
					doDeleteTrackPart(from, to);
				}
			}
		}, null);
			
		
	}
	
	/**
	 * Moves stored rows with ids from track[from] to track[to] into a new track number rather than
	 * deleting them. Neighbours are marked as break points, both tracks are cleaned, and this one
	 * is reloaded. A negative bound leaves that side open: from 5 and to -1 moves everything from
	 * slot 5's id onward. The order is swapped only when both bounds are set.
	 */
	public void doDeleteTrackPart(int from,int to)
	{
		synchronized(this)
		{
			if (from < 0 || to < 0)
			{}
			else
			{
				if (to < from) //fast switch
				{
					int t = to;
					to = from;
					from = t;
				}
			}
			String sql;
			int next = getNextTrackNumber();
			sql = "update trackpoint set number="+next+" where number="+number;
			if (from >= 0)
			{
				sql = sql + " and id>="+track[from].id;
				if (from-1 >= 0)
					changeStatus(track[from-1].id, track[from-1].status | GPSTrackPoint.BREAK_START); //force break before the deleted part
			}
			// A to beyond nbTrack is ignored, so the range stays open at the end.
			if (to >= 0 && to <= nbTrack)
			{
				sql = sql + " and id<="+track[to].id;
									
				if (to+1 <= nbTrack)
					changeStatus(track[to+1].id, track[to+1].status | GPSTrackPoint.BREAK_END); //force break after the deleted part
				
			}

			Global.dbManager.execSql(sql);
			
			cleanTrack(number); //reclean myself
			cleanTrack(next);
			
			load(number); //reload current track		
		}
	}
}
