package briveto.gpsplot.tools.importexport.tracks;

import android.app.Activity;
import android.os.Handler;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.GPSTrackName;
import briveto.gpsplot.gps.GPSTrackPoint;
import briveto.gpsplot.preference.ColorPreference;
import briveto.gpsplot.tools.importexport.MyParser;

public class TrackTools
{

	/**
	 * Parser
	 */
	public MyParser process;
	
	/**
	 * Import Code
	 */
	public short layer;		// From Preference: Layer Track
	public boolean forceColor;
	public short color;
	public short number;
	
	/**
	 * Track
	 */
	public GPSTrackName trackName;
	public GPSTrackPoint trackPoint;
	
	/**
	 * Previous Track
	 */
	public GPSTrackPoint trackPrev;
	
	
	public int pointNb;
	public int segmentPointNb;
	
	
	/**
	 * In segment
	 */
	public boolean inSegment;
	public boolean inTrack;

	/**
	 * Constructor
	 */
	public TrackTools(MyParser _process)
	{
		process = _process;
		// The layer preference is stored as a string. loadTheTrack reads the same key, so both use
		// the same layer.
		layer = (short) Integer.parseInt(Global.preference.getString("import_tracks_layer", "0"));
		forceColor = Global.preference.getBoolean("import_tracks_force_color", false);
		color = (short) Global.preference.getInt("import_tracks_color", ColorPreference.DEFAULT_COLOR);
		
		trackName = new GPSTrackName();
    	trackName.init();
    	trackPoint = new GPSTrackPoint();
    	trackPoint.color = ColorPreference.DEFAULT_COLOR;
    	trackPrev = new GPSTrackPoint();
    	
       	pointNb = 0;
       	segmentPointNb = 0;
       	inSegment = false;
       	inTrack = false;
	}

	/**
	 * Break segment
	 */
	protected void breakSegment()
	{
		// Closing and reopening splits the track without starting a new track.
		endSegment();
		startSegment();
	}

	/**
	 * End segment
	 */
	protected void endSegment()
	{
		// A segment with no points is neither flagged nor counted.
		if (segmentPointNb != 0)
		{
			// mark the last point as segment end
			trackPrev.status |= GPSTrackPoint.BREAK_START;
			// The flag lands on the last committed point, so that point is committed again to save
			// it.
			trackPrev.commit();
			process.nb2++;
		}
		segmentPointNb = 0;
		inSegment = false;
	}

	protected void addPoint()
	{
    	if (!inTrack) startTrack();
       	// Values derived from the previous point apply only from the second point of a track.
       	if (pointNb != 0) trackPoint.updateTrack(trackPrev);
    	// The forced color replaces any color read from the file.
    	if (forceColor) trackPoint.color = color;
       	trackPoint.number = number;
    	trackPoint.commit();
    	trackPrev.set(trackPoint);
    	trackPoint.init();
    	// The color carries over to the next point: the handlers set it only where it changes.
    	trackPoint.color = trackPrev.color;
    	pointNb++;
    	segmentPointNb++;
    	process.nb1++;
	}
	
	/**
	 * Start Segment
	 */
	protected void startSegment()
	{
		// inSegment is set before calling startTrack, so startTrack does not call startSegment
		// again.
		inSegment = true;
		segmentPointNb = 0;
       	if (!inTrack) startTrack();
	}
	
	/**
	 * Start the track
	 */
	protected void startTrack()
	{
		// inTrack is set first, so the startSegment call below does not call back into startTrack.
		inTrack = true;
		pointNb = 0;
		segmentPointNb = 0;
		number = Global.trackManager[layer].getNextTrackNumber();
		// nb4 keeps the latest track number, which is loaded after the import.
		process.nb4 = number;
		
        // The pending name is saved before set(number) and restored below.
        String name = trackName.name.trim();
		trackName.set(number);
        if (name.equals(""))
        {
        	// Without a name, the file name minus its extension is used, numbered from the second
        	// track on. For example, the third track of "walk.gpx" becomes "walk 3".
        	trackName.name = process.file.getName().substring(0, process.file.getName().lastIndexOf('.'));
        	if (process.nb3 != 0) trackName.name += " " + (process.nb3+1);
        } else
        {
        	trackName.name = name;
        }
    	// A color read before the track starts (KML line style) is kept.
    	short c = trackPoint.color;
    	trackPoint.init();
    	trackPoint.color = c;
    	trackPrev.init();
       	if (!inSegment) startSegment();
	}

	/**
	 * End a track
	 */
	protected void endTrack()
	{
		if (inSegment)
		{
			endSegment();
		}
		// A track with no points is neither saved nor counted.
		if (pointNb != 0)
		{
			trackName.commit();
			Global.trackManager[layer].cleanTrack(number);
			process.nb3++;
		}
		// The name is cleared so the next track falls back to the file name unless a new name
		// arrives.
		trackName.init();
		inTrack = false;
	}

	/**
	 * Build message
	 * @param nb1
	 * @param nb2
	 * @param nb3
	 * @return message
	 */
	public static String buildMessage(int nb1, int nb2, int nb3)
	{
		String msg = "";
		if (nb1 != 0) msg = msg + Global.application.getResources().getString(R.string.track_points, nb1);
		if (nb2 != 0)
		{
			if (!msg.equals("")) msg = msg + ", ";
			msg = msg + Global.application.getResources().getString(R.string.track_segments, nb2);
		}
		if (nb3 != 0)
		{
			if (!msg.equals("")) msg = msg + ", ";
			msg = msg + Global.application.getResources().getString(R.string.track_tracks, nb3);
		}
		if (!msg.equals("")) msg = msg + " " + Global.application.getResources().getString(R.string.track_imported); else msg = Global.application.getResources().getString(R.string.no_track_found);
		return msg;
	}
	
	/**
	 * Load the given track from the import layer
	 * @param nb4 Track Number
	 * @param context Activity
	 * @param handler Handler
	 * @param endProcess Runnable to execute at the end of loading
	 */
	public static void loadTheTrack(int nb4, Activity context, Handler handler, Runnable endProcess)
	{
		int layer = Integer.parseInt(Global.preference.getString("import_tracks_layer", "0"));
		Global.trackManager[layer].loadProcess((short)nb4, true, context, handler, endProcess);
	}
	
}
