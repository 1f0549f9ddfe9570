package briveto.gpsplot.tools.importexport.tracks;

import java.util.Date;

import briveto.gpsplot.Global;
import briveto.gpsplot.gps.MyDirection;
import briveto.gpsplot.tools.importexport.MyParser;
import briveto.gpsplot.units.Units;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GPXHandler extends MyTrackXMLHandler
{
	/**
	 * Color
	 */
	int colorRGB;
	int colorWidth;
	
	/**
	 * Constructor
	 * @param _process Parser
	 */
	public GPXHandler(MyParser _process)
	{
		// The handler is built before the parser body runs, so trackTools already exists when the
		// color and width defaults are read below.
		super(_process);
		// colorRGB holds the last applied color so that a repeated color element does not
		// recompute the point color.
		colorRGB = Global.getColor(trackTools.color);
		colorWidth = Global.getColorWidthNoDens(trackTools.color);
	}

	/**
	 * End Element
	 * @param uri The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being performed.
	 * @param localName The local name (without prefix), or the empty string if Namespace processing is not being performed.
	 * @param qName The qualified name (with prefix), or the empty string if qualified names are not available. 
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// super updates tagPath and value first. tagPath still ends with the closing element here,
		// so each test matches that element's own path.
		super.endElement(uri, localName, qName);
		// Lat/lon were set when the point opened, and child elements have filled in the rest, so
		// the point is committed only at its closing tag.
		if (tagPath.equals("/gpx/trk/trkseg/trkpt/") || tagPath.equals("/gpx/rte/rtept/"))
		{
			trackTools.addPoint();
		} else
		if (tagPath.equals("/gpx/trk/trkseg/"))
		{
			trackTools.endSegment();
		} else
		if (tagPath.equals("/gpx/trk/"))
		{
			trackTools.endTrack();
		} else
		if (tagPath.equals("/gpx/rte/name/") || tagPath.equals("/gpx/trk/name/"))
		{
			// Sets the route or track name directly. It is committed with the track when it ends.
			trackTools.trackName.name = value.toString();
		} else
		if (tagPath.equals("/gpx/rte/"))
		{
			trackTools.endSegment();
			trackTools.endTrack();
		} else
		if (tagPath.equals("/gpx/trk/trkseg/trkpt/ele/")||tagPath.equals("/gpx/rte/rtept/ele/"))
		{
			trackTools.trackPoint.altitude = Units.parseFloat(value.toString());
		} else
		if (tagPath.equals("/gpx/trk/trkseg/trkpt/course/"))
		{
			trackTools.trackPoint.direction = (short) MyDirection.round(Units.parseFloat(value.toString()));
		} else
		if (tagPath.equals("/gpx/trk/trkseg/trkpt/speed/"))
		{
			trackTools.trackPoint.speed = Units.parseFloat(value.toString());
		} else
		if (tagPath.equals("/gpx/trk/trkseg/trkpt/time/"))
		{
			// Checks only the separator positions and the trailing Z. Any fraction of a second
			// between the seconds and the Z is ignored.
			if (value.charAt(4)=='-' && value.charAt(7)=='-' && value.charAt(10)=='T' && value.charAt(13)==':' && value.charAt(16)==':' && value.toString().endsWith("Z"))
			{
				// Date.UTC expects the year minus 1900 and a month counted from 0. The year is
				// characters 0-3, the month 5-6, the day 8-9, and hh:mm:ss sits at 11, 14 and 17.
				trackTools.trackPoint.time = Date.UTC(Integer.parseInt(value.substring(0, 4))-1900, Integer.parseInt(value.substring(5, 7))-1, Integer.parseInt(value.substring(8, 10)), Integer.parseInt(value.substring(11, 13)), Integer.parseInt(value.substring(14, 16)), Integer.parseInt(value.substring(17, 19)));
			} else
			{
				throw new SAXException("Invalid date (YYYY-MM-DDTHH:MM:SSZ)");
			}
		} else
		if (tagPath.equals("/gpx/trk/trkseg/trkpt/signal/"))
		{
			trackTools.trackPoint.signalLevel = Units.parseFloat(value.toString());
		} else
		if (tagPath.equals("/gpx/trk/trkseg/trkpt/color/"))
		{
			// The color is parsed as hexadecimal RGB.
			int c = Integer.parseInt(value.toString(), 16);
			if (colorRGB != c)
			{
				colorRGB = c;
				trackTools.trackPoint.color = Global.getColorFromRGB(c);
				// Reapplies the current width, because rebuilding the color from RGB gives a color
				// without it.
				trackTools.trackPoint.color = Global.setColorWidth(trackTools.trackPoint.color, colorWidth);
			}
		} else
		if (tagPath.equals("/gpx/trk/trkseg/trkpt/width/"))
		{
			// The width is kept for later color changes and also applied to the current point.
			colorWidth = Integer.parseInt(value.toString());
			trackTools.trackPoint.color = Global.setColorWidth(trackTools.trackPoint.color, colorWidth);
		}
	}
	
	/**
	 * Start Element
	 * @param uri The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being performed.
	 * @param localName The local name (without prefix), or the empty string if Namespace processing is not being performed.
	 * @param qName The qualified name (with prefix), or the empty string if qualified names are not available. 
	 * @param attributes The specified or defaulted attributes
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		if (tagPath.equals("/gpx/trk/trkseg/trkpt/") || tagPath.equals("/gpx/rte/rtept/"))
		{
			// lat and lon are attributes, so they are read when the element opens. A missing
			// attribute falls back to -999 and goes through the same check.
			double lat = getAttributeDouble(attributes, "lat", Units.LATLON_NA);
			double lon = getAttributeDouble(attributes, "lon", Units.LATLON_NA);
			if (!Units.isLatLonValid(lat) || !Units.isLatLonValid(lon))
				throw new SAXException("Invalid lat/lon value");
			trackTools.trackPoint.set(lat, lon);
		} else
		if (tagPath.equals("/gpx/trk/"))
		{
			trackTools.startTrack();
		} else
		if (tagPath.equals("/gpx/trk/trkseg/"))
		{
			trackTools.startSegment();
		} else
		if (tagPath.equals("/gpx/rte/"))
		{
			// Mirrors the route end handling: one track holding a single segment.
			trackTools.startTrack();
			trackTools.startSegment();
		}
	}

}
