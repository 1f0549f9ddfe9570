/*
 * Writes tracks as a KML document in one or two passes over the data, chosen by the inherited loop
 * counter. Pass 0 emits a folder of tracks, with one line placemark per segment holding its
 * coordinate list. Pass 1 runs only when the export_add_stat preference raises nbLoop to 2. It
 * emits a placemark for each point and a statistics summary per track, gathered by the
 * StatisticManager while points are written. Each start hook leaves elements open that the
 * matching end hook closes, so calls must nest.
 */
package briveto.gpsplot.tools.importexport.tracks;

import android.app.Activity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.StatisticElement;
import briveto.gpsplot.gps.StatisticManager;
import briveto.gpsplot.tools.MyString;
import briveto.gpsplot.units.UVAltitude;
import briveto.gpsplot.units.UVDirection;
import briveto.gpsplot.units.UVDistance;
import briveto.gpsplot.units.UVSpeed;
import briveto.gpsplot.units.Units;

/**
 * This class writes tracks to KML file.
 */
public class WriterKML extends MyTrackWriter {

	public boolean fullExport;
	private SimpleDateFormat dateFmt;

	private UVSpeed speed;
	private UVAltitude altitude;
	private UVDistance distance;
	private UVDirection direction;

	private StatisticManager statisticManager;

	private boolean absAlt;
	
	public WriterKML(String toFile, int option, String sqlWhere, Activity context) {
		super(toFile, option, sqlWhere, context);
		fullExport = Global.preference.getBoolean("export_all_data", false);
		dateFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		speed = new UVSpeed();
		altitude = new UVAltitude();
		distance = new UVDistance();
		direction = new UVDirection();
		// The statistics manager is created only here, and pass 1 calls it in startTrack,
		// startPoint and endTrack, so that pass depends on this preference being on.
		if (Global.preference.getBoolean("export_add_stat", false)) {
			nbLoop = 2;
			statisticManager = new StatisticManager(null);
		}
		// When set, every LineString and Point gets an absolute altitudeMode element.
		absAlt = Global.preference.getBoolean("export_abs_alt", false);
	}

	@Override
	public void startFile() throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\"" + getCharset()
				+ "\" ?>\n");
		writer.write("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n");
		writer.write("<Document>\n");
		writer.write("<name>NoniGPSPlot Export</name>\n");
	}

	@Override
	public void startLoop() throws IOException {
		if (loop == 0)
			writer.write("<Folder><name>"
					+ Global.application.getResources().getString(R.string.tracks)
					+ "</name>\n");
		else if (loop == 1)
			writer.write("<Folder><name>"
					+ Global.application.getResources().getString(R.string.statistic)
					+ "</name>\n");
	}

	@Override
	public void startTrack() throws IOException {
		if (loop == 0)
			writer.write("<Folder><name>" + MyString.xmlEncode(tname.name) + "</name>\n");
		else if (loop == 1) {
			writer.write("<Folder><name>" + MyString.xmlEncode(tname.name) + " (stat)</name>\n");
			// Begins a statistics run for this track; its points are fed in through doUpdate and
			// the run is closed in endTrack.
			statisticManager.startUpdate();
		}
	}

	@Override
	public void startSegment() throws IOException {
		if (loop == 0) {
			// Segments are numbered from one, e.g. nb2 = 0 gives Segment 1.
			writer.write("<Placemark><name>Segment " + (nb2 + 1)
					+ "</name>\n");
			
			writer.write("<Style><LineStyle><color>"
					+ String.format("%06x", Global.getColorBGR(track.color))
					+ "</color><width>"
					+ Global.getColorWidthNoDens(track.color) + "</width></LineStyle></Style>\n");
			
			writer.write("<LineString>");
			if (absAlt)
				writer.write("<altitudeMode>absolute</altitudeMode>");
			writer.write("<coordinates>\n");
		}
	}

	@Override
	public void startPoint() throws IOException {
		if (loop == 0) {
			// Each tuple is longitude first, then latitude, then altitude only when it is valid;
			// endPoint adds the newline that separates tuples.
			writer.write(Units.intdec7.format(track.getLongitude()) + "," + Units.intdec7.format(track.getLatitude()));
			if (Units.isAltitudeValid(track.altitude))
				writer.write("," + Units.intdec1.format(track.altitude));
		} else if (loop == 1) {
			writer.write("<Placemark><Style><IconStyle><scale>0.25</scale></IconStyle></Style>");
			writer.write("<description><![CDATA[<table>");
			writer.write("<tr><td><b>" + "Date:" + "</b> " + dateFmt.format(track.time) + " </td></tr>\n");
			// Each row shows a unit object's title and the value it holds after set, formatted by
			// its toString.
			writer.write("<tr><td><b>" + speed.title + ":</b> " + speed.set(track.speed).toString() + "</td></tr>\n");
			writer.write("<tr><td><b>" + altitude.title + ":</b> " + altitude.set(track.altitude).toString() + "</td></tr>\n");
			writer.write("<tr><td><b>" + distance.title + ":</b> " + distance.set(track.cumulatedDist).toString() + "</td></tr>\n");
			writer.write("<tr><td><b>" + direction.title + ":</b> " + direction.set(track.direction).toString() + "</td></tr>\n");
			writer.write("</table>]]></description>\n");
			
			writer.write("<Point>\n");
			if (absAlt)
				writer.write("<altitudeMode>absolute</altitudeMode>");
			writer.write("<coordinates>" + Units.intdec7.format(track.getLongitude()) + "," + Units.intdec7.format(track.getLatitude()));
			if (Units.isAltitudeValid(track.altitude))
				writer.write("," + Units.intdec1.format(track.altitude));
			writer.write("</coordinates></Point>\n");
			writer.write("</Placemark>\n");
			statisticManager.doUpdate(track);
		}
	}

	@Override
	public void endPoint() throws IOException {
		writer.write("\n");
	}

	@Override
	public void endSegment() throws IOException {
		if (loop == 0)
			writer.write("</coordinates></LineString></Placemark>\n");
	}

	@Override
	public void endTrack() throws IOException {
		if (loop == 1) {
			statisticManager.endUpdate();
			writer.write("<description><![CDATA[\n");
			// level starts at -1 and is moved one step at a time, opening or closing ul lists
			// until it equals the element's level. For example, levels 0, 1, 1, 0 write ul, ul,
			// nothing, then /ul before their items.
			int level = -1;
			for (StatisticElement se : statisticManager.statistics) {
				if (se.exportable) {
					for (; level < se.level; level++)
						writer.write("<ul>");
					for (; level > se.level; level--)
						writer.write("</ul>");
					// An element without a value is written as a large heading from its name;
					// otherwise its title and value are shown.
					if (se.value == null)
						writer.write("<li><big>" + se.name + "</big>");
					else
						writer.write("<li><b>" + se.title + "</b>: " + se.value.toString());
				}
			}
			writer.write("]]></description>\n");
		}
		// Closes the per-track folder in both passes.
		writer.write("</Folder>\n");
	}

	@Override
	public void endLoop() throws IOException {
		// Closes the folder that startLoop opened for this pass.
		writer.write("</Folder>\n");
	}

	@Override
	public void endFile() throws IOException {
		writer.write("</Document>\n" + "</kml>\n");
	}

	@Override
	public String getCharset() {
		return "UTF-8";
	}
}
