/*
 * Exports waypoints as NGP text, one GPSCoord line per point, in the field order that
 * ParserNGP.doReadText reads back. Text fields carry a length prefix. A flags word encodes the
 * point type, a missing group, and which alert values are valid.
 */
package briveto.gpsplot.tools.importexport.points;

import android.app.Activity;

import java.io.IOException;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.units.Units;

public class WriterNGP extends MyPointWriter {
	public static final int FULL_EXPORT_FLAG = 0x100;
	
	
	public WriterNGP(String filePath, int options, String filterSQL, Activity activity) {
		super(filePath, options, filterSQL, activity);
	}

	@Override
	public void startFile() throws IOException {
	}

	@Override
	public void startGroup() throws IOException {	
	}

	/**
	 * Writes a length-prefixed text, so Camp becomes 4|Camp|.
	 */
	private void appendText(String txt) throws IOException {
		write(txt.length() + "|" + txt + "|");
	}
	
	@Override
	public void startPoint() throws IOException {
		// The FIXED and NO_NAME bits are always set; NO_GROUP is set below for a
		// point without a group.
		int flags = ParserNGP.GPS_COORD_FIXED + ParserNGP.GPS_COORD_NO_NAME;
		// point types: 0 default, 1 secondary, 2 hidden
		if (point.type != GPSWayPoint.DEFAULT) {
			flags |= ParserNGP.GPS_COORD_IGNORED;
		}
		if (point.type != GPSWayPoint.HIDDEN) {
			flags |= ParserNGP.GPS_COORD_DISPLAYED;
		}
		if (point.type == GPSWayPoint.SECONDARY) {
			flags |= ParserNGP.GPS_COORD_SECONDARY;
		}
		if (group.id == -1) {
			flags |= ParserNGP.GPS_COORD_NO_GROUP;
		}
		// These bits tell ParserNGP whether to take the direction and speed fields; when a bit is
		// unset, 0 is written in that field's place.
		if (Units.isDirectionValid(point.alertDirection)) {
			flags |= ParserNGP.GPS_COORD_ALERT_CAP;
		}
		if (Units.isSpeedValid(point.alertSpeed)) {
			flags |= ParserNGP.GPS_COORD_ALERT_SPEED;
		}
		
		write("GPSCoord|" + point.name.length() + "|" + point.name + "|" + Units.intdec7.format(point.getLatitude()) + "|" + Units.intdec7.format(point.getLongitude()) + "|" + flags + "|" + 12 + "|");
		appendText(group.id != -1 ? group.name : "");
		appendText(point.alertId != -1 ? alert.name : "");
		appendText(pointBmp.name);
		// "0||" is an empty length-prefixed text, which matches the getText call that ParserNGP
		// skips.
		write(point.id + "|0||" + point.unique + "|");
		write((Units.isDirectionValid(point.alertDirection) ? point.alertDirection : 0) + "|");
		write((Units.isSpeedValid(point.alertSpeed) ? String.valueOf(point.alertSpeed) : "0") + "|");
		write("\n");
	}

	@Override
	public void endPoint() throws IOException {
	}

	@Override
	public void endGroup() throws IOException {
	}

	@Override
	public void endFile() throws IOException {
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
