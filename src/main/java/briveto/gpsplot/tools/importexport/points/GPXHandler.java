/*
 * Imports GPX waypoints and route points into the waypoint manager. A point is reset and placed
 * from its lat, lon and ele attributes at its start tag. Child elements fill in name, type,
 * display, group, symbol, alert and description as each one closes. At the point's end tag it is
 * stored, adding to nb1 when addOrUpdatePoint returns true and to nb2 otherwise. A single
 * GPSWayPoint object is reused for every point.
 */
package briveto.gpsplot.tools.importexport.points;

import briveto.gpsplot.Global;
import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.tools.importexport.MyParser;
import briveto.gpsplot.tools.importexport.MyXMLHandler;
import briveto.gpsplot.units.Units;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GPXHandler extends MyXMLHandler {
    /**
     * These per-point strings are gathered from child elements and applied only at the point's end
     * tag.
     */
    private String pGroup, bitmap, alert;
    GPSWayPoint point = new GPSWayPoint();


    public GPXHandler(MyParser process) {
        super(process);
    }

//----- Overriden methods ------------------------------------------------------------------------

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (tagPath.equals("/gpx/wpt/") || tagPath.equals("/gpx/rte/rtept/")) {
            double lat, lon;

            point.init();
            // A missing lat or lon gives LATLON_NA, which then goes through the same isLatLonValid
            // check as a parsed value.
            lat = getAttributeDouble(attributes, "lat", Units.LATLON_NA);
            lon = getAttributeDouble(attributes, "lon", Units.LATLON_NA);
            if ((!Units.isLatLonValid(lat)) || (!Units.isLatLonValid(lon)))
                throw(new SAXException("Invalid lat/lon value"));
            point.set(lat, lon);
            // An ele child element, read later, overrides this attribute value.
            point.altitude = getAttributeFloat(attributes, "ele", Units.ALTITUDE_NA);
            point.type = GPSWayPoint.SECONDARY;
            // The default group is the current groupe: the file name, or the name of the latest
            // route.
            pGroup = groupe;
            bitmap = "";
            alert = "";
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (tagPath.equals("/gpx/wpt/") || tagPath.equals("/gpx/rte/rtept/")) {
            // The default bitmap id is applied first, then the name gathered from bitmap or sym,
            // which may be empty.
            point.setBitmap(Global.waypointManager.defaultBmp.id);
            point.setGroup(pGroup);
            point.setBitmap(bitmap);
            point.setAlert(alert);
            if (Global.waypointManager.addOrUpdatePoint(point))
                process.nb1++;
            else
                process.nb2++;
        } else if (tagPath.equals("/gpx/wpt/name/") || tagPath.equals("/gpx/rte/rtept/name/"))
            point.name = value.toString().trim();
        else if (tagPath.equals("/gpx/wpt/type/")) {
            String type = value.toString().toLowerCase();

            // Matching is case-insensitive, and unknown text gives DEFAULT. A point with no type
            // element keeps SECONDARY from its start tag.
            if (type.equals("secondary"))
                point.type = GPSWayPoint.SECONDARY;
            else if (type.equals("hidden"))
                point.type = GPSWayPoint.HIDDEN;
            else
                point.type = GPSWayPoint.DEFAULT;
        } else if (tagPath.equals("/gpx/wpt/display/")) {
            String display = value.toString().toLowerCase();

            // Unknown display text gives DISPLAYNAME_NONE.
            if (display.equals("name"))
                point.displayName = GPSWayPoint.DISPLAYNAME_NAME;
            else if (display.equals("all"))
                point.displayName = GPSWayPoint.DISPLAYNAME_GROUP_NAME;
            else
                point.displayName = GPSWayPoint.DISPLAYNAME_NONE;
        } else if (tagPath.equals("/gpx/wpt/group/"))
            pGroup = value.toString();
        else if (tagPath.equals("/gpx/rte/name/"))
            pGroup = groupe = value.toString();
        else if (tagPath.equals("/gpx/wpt/bitmap/") || tagPath.equals("/gpx/wpt/sym/"))
            bitmap = value.toString();
        else if (tagPath.equals("/gpx/wpt/alert/"))
            alert = value.toString();
        else if (tagPath.equals("/gpx/wpt/alert_dir/"))
            point.alertDirection = (short)(Integer.parseInt(value.toString()));
        else if (tagPath.equals("/gpx/wpt/alert_speed/"))
            point.alertSpeed = Units.parseFloat(value.toString());
        else if (tagPath.equals("/gpx/wpt/desc/") || tagPath.equals("/gpx/rte/rtept/desc/"))
            point.comment = value.toString().trim();
        else if (tagPath.equals("/gpx/wpt/ele/") || tagPath.equals("/gpx/rte/rtept/ele/"))
            point.altitude = Units.parseFloat(value.toString());
    }

}
