/*
 * Writes the stored track points to a file by calling abstract format hooks in a fixed nesting:
 * startFile, then for each loop startLoop, per track startTrack and startSegment, per point
 * startPoint and endPoint, then endSegment, endTrack and endLoop, and finally endFile. Subclasses
 * write through the shared writer and read the current row from track and the previous one from
 * prevTrack. All rows are read once into one cursor and replayed nbLoop times. The counters are
 * reset at each pass, so the returned message counts only the last pass.
 */
package briveto.gpsplot.tools.importexport.tracks;

import android.app.Activity;
import android.database.Cursor;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.GPSTrackName;
import briveto.gpsplot.gps.GPSTrackPoint;
import briveto.gpsplot.tools.MyWriter;

public abstract class MyTrackWriter extends MyWriter
{
	/**
	 * Number of loops (default: 1)	
	 */
	protected int nbLoop = 1;
	
	/**
	 * Current loop
	 */
	protected int loop;
	
	/**
	 * File writer
	 */
	protected BufferedWriter writer;
	
	/**
	 * SQL where clause
	 */
	protected String sqlWhere;
	
	/**
	 * Tracking point
	 */
	protected GPSTrackPoint track;
	
	/**
	 * Tracking previous point
	 */
	protected GPSTrackPoint prevTrack;
	
	/**
	 * Track name
	 */
	protected GPSTrackName tname;
	
	/**
	 * Constructor
	 * @param _path Path (file or directory)
	 * @param _option Option (frame or various options)
	 * @param _sqlWhere SQL Where clause
	 * @param _context Activity
	 */
	public MyTrackWriter(String _path, int _option, String _sqlWhere, Activity _context)
	{
		super(_path, _option, _context);
		sqlWhere = (_sqlWhere == null || _sqlWhere.equals("")) ? null : _sqlWhere;
		track = new GPSTrackPoint();
		prevTrack = new GPSTrackPoint();
		track.number = -1;
		tname = new GPSTrackName();
		setEventMessage(R.string.process_track_exporting);
	}
	
	/**
	 * Do process
	 */
	public String doProcess()
	{
		Cursor cursor = null;
	    try
	    {
	    	boolean inTrack;
	    	boolean inSegment;
	    	
	    	writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
	    	startFile();
			// Ordering by number then id keeps each track's points together and in order, which
			// the track change test below relies on.
			cursor = Global.dbManager.get("trackpoint", GPSTrackPoint.LOAD_CURSOR, sqlWhere, "number, id");
			// Every pass reads all rows and ps is never reset, so progress runs up to the row
			// count times nbLoop.
			updateMax(cursor.getCount()*nbLoop, true);
			int ps = 0;
    		for (loop = nbLoop - 1; loop >= 0; loop--)
    		{
    			// Resetting to -1 makes the first row of each pass differ from prev and open a
    			// track.
    			track.number = -1;
    			nb1 = 0;
    			nb2 = 0;
    			nb3 = 0;
		    	startLoop();
		    	inTrack = false;inSegment = false;
	        	if (cursor.moveToFirst())
	        	{
		    		do
		    		{
		    			if (cancel) break;
		    			short prev = track.number;
		    			track.setFromLoadCursor(cursor);
		    			// With rows numbered 3, 3, 5, the first 3 opens a track, the second is
		    			// linked to the first through updateTrack, and 5 closes that track and
		    			// opens another.
		    			if (prev != track.number)
		    			{
		    				if (track.number != -1)
		    				{
		    					if (inSegment) endSegment();
		    					if (inTrack) endTrack();
		    				}
		    				tname.set(track.number);
		    				if (!tname.commited) tname.setDefaultName();
		    				startTrack();
		    				startSegment();
		    				inTrack = true;inSegment = true;
		    				nb2++;nb3++;
		    			} else
		    			{
			    			track.updateTrack(prevTrack);
		    			}
		    			// segment start flag
		    			if (!inSegment && (track.status & GPSTrackPoint.BREAK_END) != 0)
		    			{
		    				// A point flagged BREAK_END that comes after a closed segment reopens
		    				// one, and the new segment is counted in nb2.
		    				startSegment();
		    				inSegment = true;
		    				nb2++;
		    			}
		    			startPoint();
	    				endPoint();
		    			// segment end flag
		    			if (inSegment && (track.status & GPSTrackPoint.BREAK_START) != 0)
		    			{
		    				// BREAK_START marks a segment's last point, as TrackTools.endSegment
		    				// sets it on import, so the segment is closed after this point is
		    				// written.
		    				endSegment();

		    				inSegment = false;
		    			}
		    			prevTrack.set(track);
		    			nb1++;ps++;
		    			update(ps);
		    		} while (cursor.moveToNext());
	        	}
	    		if (inSegment) endSegment();
	    		if (inTrack) endTrack();
				endLoop();
    		}
			endFile();
			cursor.close();
			writer.close();
			// A cancelled export leaves no partial file, though the counts reached so far are
			// still returned.
			if (cancel) file.delete();
	    	
	    } catch (Exception e)
	    {
	    	e.printStackTrace();
	    	// what the failure left open is closed
	    	if (cursor != null) cursor.close();
	    	try { if (writer != null) writer.close(); } catch (IOException ignored) {}
	    	// On failure the caller gets an error text instead of the counts.
	    	return "Error reading "+path;
	    }
		return buildMessage(nb1, nb2, nb3);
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
		if (nb1 != 0) msg = msg + nb1 + " point(s)";
		if (nb2 != 0)
		{
			if (!msg.equals("")) msg = msg + ", ";
			msg = msg + nb2 + " segment(s)";
		}
		if (nb3 != 0)
		{
			if (!msg.equals("")) msg = msg + ", ";
			msg = msg + nb3 + " track(s)";
		}
		// For 10, 0 and 1 this gives "10 point(s), 1 track(s) exported"; all zeros give "Nothing
		// done".
		if (!msg.equals("")) msg = msg + " exported"; else msg = "Nothing done";
		return msg;
	}
	
	/**
	 * Start file
	 */
	public abstract void startFile() throws IOException;

	/**
	 * Start loop
	 */
	public abstract void startLoop() throws IOException;

	/**
	 * Start track
	 */
	public abstract void startTrack() throws IOException;

	/**
	 * Start segment
	 */
	public abstract void startSegment() throws IOException;

	/**
	 * Start point
	 */
	public abstract void startPoint() throws IOException;

	/**
	 * End point
	 */
	public abstract void endPoint() throws IOException;

	/**
	 * End segment
	 */
	public abstract void endSegment() throws IOException;

	/**
	 * End track
	 */
	public abstract void endTrack() throws IOException;

	/**
	 * End loop
	 */
	public abstract void endLoop() throws IOException;

	/**
	 * End file
	 */
	public abstract void endFile() throws IOException;
	
}
