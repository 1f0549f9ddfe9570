package briveto.gpsplot.tools.importexport.tracks;

import android.app.Activity;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.tools.importexport.MyXMLParser;

public class MyTrackXMLParser extends MyXMLParser
{
	/**
	 * Constructor
	 * @param _path Path
	 * @param _option Option
	 * @param _activity Activity
	 */
    public MyTrackXMLParser(String _path, int _option, Activity _activity)
    {
    	super(_path, _option, _activity);
    	setEventMessage(R.string.process_track_importing);
    }

	/**
	 * Get result message
	 * @return Message
	 */
	public String getResultMessage()
	{
		// nb1, nb2 and nb3 count points, segments and tracks, as updated by TrackTools.
		return TrackTools.buildMessage(nb1, nb2, nb3);
	}
	
	/**
	 * On process done : load the last track
	 */
	public void onProcessDone()
	{
		super.onProcessDone();
    	// nb4 is the number of the last track started, so that track is loaded before returning to
    	// the main screen.
    	TrackTools.loadTheTrack(nb4, context, handler, new Runnable()
    	{
			@Override
			public void run()
			{
				Global.application.backToMain();
			}
    	});
	}
}
