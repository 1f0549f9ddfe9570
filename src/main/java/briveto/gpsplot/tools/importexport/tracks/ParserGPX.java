/*
 * Imports a GPX file by giving the shared XML parsing a GPXHandler bound to this parser.
 */
package briveto.gpsplot.tools.importexport.tracks;

import android.app.Activity;

public class ParserGPX extends MyTrackXMLParser
{
	public ParserGPX(String _path, int _option, Activity _activity)
	{
		super(_path, _option, _activity);
		xmlHandler = new GPXHandler(this);
	}
}
