/*
 * Imports KML waypoints by giving the shared XML point parser a KMLHandler to interpret the
 * elements.
 */
package briveto.gpsplot.tools.importexport.points;

import android.app.Activity;

public class ParserKML extends MyPointXMLParser {
	public ParserKML(String filePath, int option, Activity activity) {
		super(filePath, option, activity);
		xmlHandler = new KMLHandler(this);
	}
}
