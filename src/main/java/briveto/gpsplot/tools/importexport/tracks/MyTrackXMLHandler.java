/*
 * Base for the track SAX handlers: each gets a TrackTools bound to the same parser, through which
 * its element callbacks add points, segments and tracks.
 */
package briveto.gpsplot.tools.importexport.tracks;

import briveto.gpsplot.tools.importexport.MyParser;
import briveto.gpsplot.tools.importexport.MyXMLHandler;

public class MyTrackXMLHandler extends MyXMLHandler
{
	/**
	 * Track Tools
	 */
	protected TrackTools trackTools;

	/**
	 * Constructor
	 * @param _process MyParser
	 */
	public MyTrackXMLHandler(MyParser _process)
	{
		super(_process);
		trackTools = new TrackTools(_process);
	}

}
