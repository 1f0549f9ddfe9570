package briveto.gpsplot.tools.importexport.tracks;

import briveto.gpsplot.Global;
import briveto.gpsplot.tools.importexport.MyParser;
import briveto.gpsplot.units.Units;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class KMLHandler extends MyTrackXMLHandler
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
	public KMLHandler(MyParser _process)
	{
		super(_process);
		// Same starting color and width as the GPX handler, taken from the import color setting.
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
		super.endElement(uri, localName, qName);
		// Each LineString becomes one segment. Its coordinate text is only complete at the closing
		// tag.
		if (tagPath.endsWith("/linestring/coordinates/"))
		{
			endLineValue();
			trackTools.endSegment();
		} else
		if (tagPath.endsWith("/style/linestyle/color/"))
		{
			// Only the last six hex digits are kept, dropping any leading alpha byte. For example,
			// "FF0000FF" becomes "0000FF", which is read as BGR.
			String vl = value.toString().toUpperCase();
			if (vl.length() > 6) vl = vl.substring(vl.length() - 6);
			int c = Integer.parseInt(vl, 16);
			if (colorRGB != c)
			{
				colorRGB = c;
				trackTools.trackPoint.color = Global.getColorFromBGR(c);
				trackTools.trackPoint.color = Global.setColorWidth(trackTools.trackPoint.color, colorWidth);
			}
		} else
		if (tagPath.endsWith("/style/linestyle/width/"))
		{
			colorWidth = Math.round(Units.parseFloat(value.toString()));
			trackTools.trackPoint.color = Global.setColorWidth(trackTools.trackPoint.color, colorWidth);
		} else
		if (tagPath.endsWith("/folder/name/"))
		{
			String name = value.toString().trim();
			// An empty or blank folder name keeps the current name.
			if (name.length() > 0) trackTools.trackName.name = name;
		} else
		if ((tagPath.endsWith("/folder/") || tagPath.equals("/kml/")) && trackTools.inTrack)
		{
			trackTools.endTrack();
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
		if (tagPath.endsWith("/linestring/coordinates/"))
		{
			trackTools.startSegment();
		}
	}

	@Override
	protected void endLineValue() throws SAXException
	{
		// Coordinates outside a started segment are ignored.
		if (trackTools.inSegment && value.length() != 0)
		{
			// Tuples are separated by any whitespace (spaces, tabs or newlines).
			String[] lines = value.toString().trim().split("\\s+");
	    	for (int i = 0; i < lines.length; i++)
	    	{
	    		if (process.isCancel()) throw new SAXException("Import cancelled");
	    		if (lines[i].trim().length() > 0)
	    		{
    				// Each tuple is lon,lat[,alt], with longitude first. Altitude defaults to 0.
    				String[] data = lines[i].trim().split(",");
		    		if (data.length != 0)
	    			{
	
	    				try
		    			{
		    				double lon = Units.parseDouble(data[0]);
		    				double lat = Units.parseDouble(data[1]);
		    				float alt = 0;
		    				if (data.length > 2) alt = Units.parseFloat(data[2]);
			    			if (!(Units.isLatLonValid(lat) && Units.isLatLonValid(lon) && Units.isAltitudeValid(alt)))
			    				throw new SAXException("Invalid lat/lon/alt value");
		    				trackTools.trackPoint.set(lat, lon, alt);
		    				trackTools.addPoint();
		    			} catch (Exception e)
		    			{
		    				// Any failure ends up with this message, including a tuple with only
		    				// one value and the range check above.
		    				throw new SAXException("Invalid double value in '" + lines[i] + "'");
		    			}
		    				
	    			}
	    		}
	    	}
	    	// The text is cleared so it is not imported a second time.
	    	value.delete(0, value.length());
		}
	}
}
