/*
 * Imports GPX waypoints by giving the shared XML point parser a GPXHandler to interpret the
 * elements.
 */
package briveto.gpsplot.tools.importexport.points;

import android.app.Activity;

public class ParserGPX extends MyPointXMLParser {
	public ParserGPX(String filePath, int option, Activity activity) {
		super(filePath, option, activity);
		xmlHandler = new GPXHandler(this);
	}
}
