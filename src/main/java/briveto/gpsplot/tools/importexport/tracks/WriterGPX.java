/*
 * Writes tracks as GPX 1.0 XML by filling in the writer hooks. The file hooks wrap everything in
 * the gpx root. Each track becomes a trk with its encoded name, each segment a trkseg, and each
 * point a trkpt built from the current track record. The loop hooks write nothing. Each start hook
 * leaves an element open that the matching end hook closes, so the hooks must be called in nested
 * order for the tags to balance.
 */
package briveto.gpsplot.tools.importexport.tracks;

import android.app.Activity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import briveto.gpsplot.Global;
import briveto.gpsplot.tools.MyString;
import briveto.gpsplot.units.Units;

/**
 * This class writes tracks to GPX file
 */
public class WriterGPX extends MyTrackWriter {

	public boolean fullExport;
	private SimpleDateFormat dateFmt;

	public WriterGPX(String toFile, int option, String sqlWhere, Activity context) {
		super(toFile, option, sqlWhere, context);
		// Read once at construction; when true, every point also gets signal, color and width
		// elements.
		fullExport = Global.preference.getBoolean("export_all_data", false);
		// Timestamps carry a literal Z suffix, so the formatter is set to GMT; otherwise local
		// time would be written with a UTC label.
		dateFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	@Override
	public void startFile() throws IOException {
		// The declared encoding is taken from getCharset, so the header always names the same
		// charset that method reports.
		writer.write("<?xml version=\"1.0\" encoding=\"" + getCharset()
				+ "\" ?>\n");
		writer.write("<gpx version=\"1.0\"\n"
				+ "  creator=\"NoniGPSPlot - http://author.example\"\n"
				+ "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "  xmlns=\"http://www.topografix.com/GPX/1/0\"\n"
				+ "  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
	}

	@Override
	public void startLoop() throws IOException {
	}

	@Override
	public void startTrack() throws IOException {
		writer.write("<trk>\n<name>" + MyString.xmlEncode(tname.name) + "</name>\n");
	}

	@Override
	public void startSegment() throws IOException {
		writer.write("<trkseg>\n");
	}

	@Override
	public void startPoint() throws IOException {
		writer.write("<trkpt lat=\"" + Units.intdec7.format(track.getLatitude()) + "\"" 
				+ " lon=\"" + Units.intdec7.format(track.getLongitude()) + "\">\n");
		// Altitude, time, course and speed are each written only when the matching Units check
		// accepts the value, so a point may carry just its coordinates.
		if (Units.isAltitudeValid(track.altitude))
			writer.write("<ele>" + Units.intdec1.format(track.altitude)
					+ "</ele>\n");
		if (Units.isDateTimeValid(track.time))
			writer.write("<time>" + dateFmt.format(track.time) + "</time>\n");
		if (Units.isDirectionValid(track.direction)) {
			// The course is cut to a whole number by truncation toward zero, e.g. 359.8 becomes
			// 359.
			int dir = (int) track.direction;
			writer.write("<course>" + dir + "</course>\n");
		}
		if (Units.isSpeedValid(track.speed))
			writer.write("<speed>" + Units.intdec1.format(track.speed)
					+ "</speed>\n");
		if (fullExport) {
			writer.write("<signal>" + Units.intdec1.format(track.signalLevel)
					+ "</signal>\n");
			// Only the low 24 bits of the color are kept and printed as six hex digits, e.g.
			// 0xFF112233 gives 112233.
			writer.write("<color>"
					+ String.format("%06x", 0xFFFFFF & Global.getColor(track.color))
					+ "</color>\n");
			writer.write("<width>"
					+ Global.getColorWidthNoDens(track.color) + "</width>\n");
		}
	}

	@Override
	public void endPoint() throws IOException {
		writer.write("</trkpt>\n");
	}

	@Override
	public void endSegment() throws IOException {
		writer.write("</trkseg>\n");
	}

	@Override
	public void endTrack() throws IOException {
		writer.write("</trk>\n");
	}

	@Override
	public void endLoop() throws IOException {
	}

	@Override
	public void endFile() throws IOException {
		writer.write("</gpx>\n");
	}

	@Override
	public String getCharset() {
		return "UTF-8";
	}
}
