/*
 * Exports waypoints as a GPX document. startFile writes the XML declaration and the gpx root, each
 * point becomes a wpt element opened in startPoint and closed in endPoint, and endFile closes the
 * root. The values come from the inherited point, group and alert. When the export_all_data
 * preference is on, extra elements carry the type, name display mode, group, unique id and alert
 * data.
 */
package briveto.gpsplot.tools.importexport.points;

import android.app.Activity;

import java.io.IOException;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.units.Units;

public class WriterGPX extends MyPointWriter {
	/**
	 * This is read once when the writer is created, so a later change to the preference affects
	 * only later writers.
	 */
	public boolean fullExport = Global.preference.getBoolean("export_all_data", false);
	
	
	public WriterGPX(String filePath, int options, String filterSQL, Activity activity) {
		super(filePath, options, filterSQL, activity);
	}

	@Override
	public void startFile() throws IOException {
		// The declared encoding is the same value that getCharset returns.
		write("<?xml version=\"1.0\" encoding=\"" + getCharset() + "\" ?>\n");
		write("<gpx version=\"1.0\"\n" +
				"  creator=\"NoniGPSPlot - http://gpsplot.example\"\n" + 
				"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
				"  xmlns=\"http://www.topografix.com/GPX/1/0\"\n" +
				"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
	}

	@Override
	public void startGroup() throws IOException {	
	}

	@Override
	public void startPoint() throws IOException {
		write("<wpt  lat=\"" + Units.intdec7.format(point.getLatitude()) + "\" lon=\"" + Units.intdec7.format(point.getLongitude()) + "\">\n");
		// Text values go through PointTools.escapeXml, so names containing characters such as < or
		// & keep the document well-formed.
		write("<name>" + PointTools.escapeXml(point.name) + "</name>\n");
	    // desc is written only for a non-empty comment, and ele only for an altitude that Units
	    // accepts as valid.
	    if (!point.comment.equals("")) {
	    	write("<desc>" + PointTools.escapeXml(point.comment) + "</desc>\n");
	    }
	    if (Units.isAltitudeValid(point.altitude)) {
	    	write("<ele>" + Units.intdec1.format(point.altitude) + "</ele>\n");	
	    }
	    write("<sym>" + PointTools.escapeXml(point.bitmap.name) + "</sym>\n");
		if (fullExport) {
			switch (point.type) {
			case GPSWayPoint.SECONDARY:
				write("<type>secondary</type>\n");
				break;
				
			case GPSWayPoint.HIDDEN:
				write("<type>hidden</type>\n");
				break;
				
			default:
				write("<type>default</type>\n");
			    break;
			}
			// DISPLAYNAME_NAME maps to name, DISPLAYNAME_GROUP_NAME maps to all, and any other
			// value maps to sym.
			switch (point.displayName) {
			case GPSWayPoint.DISPLAYNAME_NAME:
				write("<display>name</display>\n");
				break;
				
			case GPSWayPoint.DISPLAYNAME_GROUP_NAME:
				write("<display>all</display>\n");
				break;
				
			default:
				write("<display>sym</display>\n");
			    break;
			}
			// A group id of -1 means no group and gives an empty group element.
			write("<group>" + (group.id != -1 ? PointTools.escapeXml(group.name) : "") + "</group>\n");
			write("<unique>" + point.unique + "</unique>\n");
			// Alert elements appear only for a point with an alert, and the direction and the
			// speed are each left out when invalid.
			if (point.alertId != -1) {
				write("<alert>" + PointTools.escapeXml(alert.name) + "</alert>\n");
				if (Units.isDirectionValid(point.alertDirection)) {
					write("<alert_dir>" + point.alertDirection + "</alert_dir>\n");
				}
				if (Units.isSpeedValid(point.alertSpeed)) {
					write("<alert_speed>" + Units.intdec1.format(point.alertSpeed) + "</alert_speed>\n");
				}
			}
		}
	}

	@Override
	public void endPoint() throws IOException {
		write("</wpt>\n");
	}

	@Override
	public void endGroup() throws IOException {
	}

	@Override
	public void endFile() throws IOException {
		write("</gpx>\n");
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
