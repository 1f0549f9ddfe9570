/*
 * Imports a KML file by giving the shared XML parsing a KMLHandler bound to this parser.
 */
package briveto.gpsplot.tools.importexport.tracks;

import android.app.Activity;

public class ParserKML extends MyTrackXMLParser
{
	public ParserKML(String _path, int _option, Activity _activity)
	{
		super(_path, _option, _activity);
		xmlHandler = new KMLHandler(this);
	}
}
