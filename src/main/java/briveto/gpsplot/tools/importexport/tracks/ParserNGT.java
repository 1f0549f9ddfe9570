package briveto.gpsplot.tools.importexport.tracks;

import android.app.Activity;

import java.io.IOException;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.GPSTrackPoint;
import briveto.gpsplot.gps.MyDirection;
import briveto.gpsplot.tools.MyBinaryReader;
import briveto.gpsplot.tools.importexport.MyNGPParser;

public class ParserNGT extends MyNGPParser
{

	/**
	 * Statuses
	 */
	public static final int BREAK_START = 0x0001;
	public static final int BREAK_END = 0x0002;
	
	/**
	 * Track Tools
	 */
	protected TrackTools trackTools;

	/**
	 * Version
	 */
	private int version;

	/**
	 * Constructor
	 * @param _path Path
	 * @param _option Option
	 * @param _activity Activity
	 */
	public ParserNGT(String _path, int _option, Activity _activity)
	{
		super(_path, _option, _activity);
		trackTools = new TrackTools(this);
		version = -1;
		setEventMessage(R.string.process_track_importing);
	}

    /**
     * Do read text
     * @param line Line
     */
	public void doReadText(String line)
    {
    	pos = 0;
    	// A line is read only when its first two fields are "GPSMap" and "Trace". The second field
    	// is read only if the first matches; a line without them (a blank one) is skipped.
    	if ("GPSMap".equals(getValue()) && "Trace".equals(getValue()))
    	{
    		String v = getValue();
    		// The version is taken once, from the first matching line, with its first three
    		// characters dropped. If it cannot be parsed, it counts as 0.
    		if (version == -1)
    		{
	    		try
	    		{
	    			version = Integer.parseInt(v.substring(3));
	    		} catch (Exception e)
	    		{
	    			version = 0;
	    		}
    		}
	    	// Longitude comes before latitude in each line.
	    	double longitude = getDouble() * 180.0; // in pi
       	 	double latitude = getDouble() * 180.0; // in pi
       	 	trackTools.trackPoint.speed = getFloat();
       	 	trackTools.trackPoint.set(latitude, longitude, getFloat());
       	 	trackTools.trackPoint.direction = (short)MyDirection.round(getInt());
       	 	trackTools.trackPoint.signalLevel = getFloat();
       	 	getInt(); // unused
       	 	int status = getInt();
       	 	// Status bit 0x0001 flags this point as a segment end, and below it closes the current
       	 	// segment once the point is added.
       	 	if ((status & BREAK_START) != 0) trackTools.trackPoint.status |= GPSTrackPoint.BREAK_START;
       	 	trackTools.trackPoint.color = (short)getInt();
       	 	
       	 	// time: day count converted to milliseconds
       	 	trackTools.trackPoint.time = (long)((getDouble()+146000.0-134774.0)*24.0*60.0*60.0*1000.0);
        	if (version >= 4)
        	{
        		// From version 4 the bias field is always read to keep field positions, but it is
        		// stored only from version 5.
        		int bias = -getInt();
        		if (version >= 5) trackTools.trackPoint.bias = (short)bias;
        	}

        	// statuses
        	// Bit 0x0002 opens a new segment before this point is added.
        	if ((status & BREAK_END) != 0) trackTools.startSegment();
    		trackTools.addPoint();
        	if ((status & BREAK_START) != 0) trackTools.endSegment();
    	}
    }

    /**
     * Do read binary
     * @param reader Binary Reader
     */
    public void doReadBinary(MyBinaryReader reader) throws IOException
    {
    	// If the leading unsigned short is below 2, or the type is not 2, nothing else in the
    	// record is read.
    	if (reader.readUnsignedShort() >= 2)
    	{
        	int dtype = reader.readUnsignedByte();
            if (dtype == 2)
            {
            	// This is a per-record version, separate from the version field used by text
            	// lines.
            	int version = reader.readUnsignedByte();
           	 	double longitude = reader.readDouble() * 180.0; // in pi
       		 	double latitude = reader.readDouble() * 180.0; // in pi
       		 	trackTools.trackPoint.speed = reader.readFloat();
       		 	trackTools.trackPoint.set(latitude, longitude, reader.readFloat());
       		 	trackTools.trackPoint.direction = (short)MyDirection.round(reader.readInt());
       		 	trackTools.trackPoint.signalLevel = reader.readFloat();
       		 	reader.readInt(); // unused
       		 	int status = reader.readInt();
       		 	if ((status & BREAK_START) != 0) trackTools.trackPoint.status |= GPSTrackPoint.BREAK_START;
       		 	trackTools.trackPoint.color = (short)reader.readInt();

            	// time: day count converted to milliseconds
           	 	trackTools.trackPoint.time = (long)((reader.readDouble()+146000.0-134774.0)*24.0*60.0*60.0*1000.0);
            	if (version > 0) trackTools.trackPoint.bias = (short)-reader.readInt();

            	// unknown
            	reader.readFloat();
            	reader.readFloat();
            	reader.readFloat();
            	reader.readFloat();

            	// statuses
            	if ((status & BREAK_END) != 0) trackTools.startSegment();
        		trackTools.addPoint();
            	if ((status & BREAK_START) != 0) trackTools.endSegment();
            }
    	}
    }
    
	/**
	 * Get result message
	 * @return Message
	 */
	public String getResultMessage()
	{
		return TrackTools.buildMessage(nb1, nb2, nb3);
	}
	
	/**
	 * On process done : load the last track
	 */
	public void onProcessDone()
	{
		super.onProcessDone();
    	TrackTools.loadTheTrack(nb4, context, handler, new Runnable()
    	{
			@Override
			public void run()
			{
				Global.application.backToMain();
			}
    	});
	}

	/**
	 * Do start read
	 */
	protected void doStartRead()
	{
		// The whole file becomes a single track. Status bits only split it into segments.
		trackTools.startTrack();
	}

	/**
	 * Do ending read
	 */
	protected void doEndRead()
	{
		trackTools.endTrack();
	}
}
