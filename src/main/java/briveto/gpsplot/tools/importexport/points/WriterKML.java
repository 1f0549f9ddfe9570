/*
 * Exports waypoints as a KML Document with one Placemark per point. Points of a real group are
 * wrapped in a Folder named after the group, which startGroup opens and endGroup closes. Points
 * without a group sit directly in the Document. startFile and endFile write and close the kml and
 * Document elements.
 */
package briveto.gpsplot.tools.importexport.points;

import android.app.Activity;

import java.io.IOException;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.units.Units;

public class WriterKML extends MyPointWriter {
	public WriterKML(String filePath, int options, String filterSQL, Activity activity) {
		super(filePath, options, filterSQL, activity);
	}

	@Override
	public void startFile() throws IOException {
		write("<?xml version=\"1.0\" encoding=\"" + getCharset() + "\" ?>\n");
		write("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n<Document>\n" + 
				"<name>NoniGPSPlot</name>\n");
	}

	@Override
	public void startGroup() throws IOException {	
		// endGroup uses the same group.id test, which keeps the Folder tags paired.
		if (group.id != -1) {
			write("<Folder><name>" + PointTools.escapeXml(group.name) + "</name><open>1</open>\n");
		}
	}

	@Override
	public void startPoint() throws IOException {
		write("<Placemark><name>" + PointTools.escapeXml(point.name) + "</name>\n");
	    if (!point.comment.equals("")) {
	    	write("<description>" + PointTools.escapeXml(point.comment) + "</description>\n");
	    }
	    // KML orders coordinates as longitude, latitude, then the altitude only when it is valid.
	    write("<Point><coordinates>" + Units.intdec7.format(point.getLongitude()) + "," + Units.intdec7.format(point.getLatitude()));
	    	if (Units.isAltitudeValid(point.altitude)) {
		    	write("," + Units.intdec1.format(point.altitude));
		    }
	    write("</coordinates></Point>\n");
	}

	@Override
	public void endPoint() throws IOException {
		write("</Placemark>\n");
	}

	@Override
	public void endGroup() throws IOException {
		if (group.id != -1) {
			write("</Folder>\n");
		}
	}

	@Override
	public void endFile() throws IOException {
		write("</Document>\n</kml>\n");
	}

	@Override
	public String getCharset() {
		// A preference value of "0" means UTF-8; any other value is an index into
		// R.array.charsets.
		if (!Global.preference.getString("export_charset", "0").equals("0")) {
			return Global.application.getResources().getStringArray(R.array.charsets)[Integer.parseInt(Global.preference.getString("export_charset", "0"))];
		} else {
			return "UTF-8";
		}
	}
}
