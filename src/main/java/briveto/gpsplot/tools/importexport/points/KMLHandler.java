/*
 * Imports KML placemarks that carry a point as waypoints, matching elements by path suffix at any
 * depth. With "import_points_folder" set, which is the default, every point goes to the file-name
 * group. Otherwise nested folders build group names such as "A/B" through the folder stack. A
 * placemark without coordinates is counted in nb3 and not stored.
 */
package briveto.gpsplot.tools.importexport.points;

import java.util.Vector;

import briveto.gpsplot.Global;
import briveto.gpsplot.gps.GPSPoint;
import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.tools.importexport.MyParser;
import briveto.gpsplot.tools.importexport.MyXMLHandler;
import briveto.gpsplot.units.Units;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class KMLHandler extends MyXMLHandler {
    GPSWayPoint point = new GPSWayPoint();
    private Vector<String> folder = new Vector<String>();
    /**
     * This preference is read once, when the handler is created.
     */
    private boolean singleGroupe = Global.preference.getBoolean("import_points_folder", true);


    public KMLHandler(MyParser process) {
        super(process);

        // In folder mode, points outside any folder get an empty group, and folder[0] holds "" as
        // the root.
        if (!singleGroupe)
            groupe = "";
        folder.add(groupe);
    }

//----- Overriden methods ------------------------------------------------------------------------

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (tagPath.endsWith("/placemark/")) {
            point.init();
        } else if (tagPath.endsWith("/folder/") && !singleGroupe) {
            // each folder has its entry, its parent's group until its name is read, so its end
            // pops its own
            folder.add(groupe);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (tagPath.endsWith("/folder/")) {
            // end of folder
            if (!singleGroupe) {
                folder.remove(folder.size() - 1);
                groupe = folder.get(folder.size() - 1);
            }
        } else if (tagPath.endsWith("/folder/name/")) {
            // folder name
            if (!singleGroupe) {
                groupe = value.toString().trim();
                // With folder A containing folder B, the stack goes ["", "A"] and then ["", "A",
                // "A"]. Reading B's name sets the top to "A/B", and B's end pops back to "A". A
                // size of 2 means a top-level folder, whose name is used alone.
                if (folder.size() > 2)
                    groupe = folder.get(folder.size() - 2) + "/" + groupe;
                folder.set(folder.size() - 1, groupe);
            }
        } else if (tagPath.endsWith("/placemark/name/")) {
            // point name
            point.name = value.toString().trim();
        } else if (tagPath.endsWith("/placemark/point/coordinates/")) {
            // KML coordinates run lon,lat[,alt], so values[1] is latitude. Fewer than two values
            // throw, and that is rethrown as a SAXException.
            String[] values = value.toString().trim().split(",");

            try {
                point.set(Units.parseDouble(values[1]), Units.parseDouble(values[0]));
                if (values.length > 2)
                    point.altitude = Float.parseFloat(values[2]);
            } catch (Exception exception) {
                throw(new SAXException("Invalid value in '" + value + "'"));
            }
        } else if (tagPath.endsWith("/placemark/") && (point.status & GPSPoint.DEFINED) == 0) {
            // a placemark without a point, such as a path, is no waypoint
            process.nb3++;
        } else if (tagPath.endsWith("/placemark/")) {
            // end of point
            point.setBitmap(Global.waypointManager.defaultBmp.id);
            // The point takes the group of the innermost folder, or the file-name group in
            // single-group mode.
            point.setGroup(groupe);
            if (Global.waypointManager.addOrUpdatePoint(point))
                process.nb1++;
            else
                process.nb2++;
        } else if (tagPath.endsWith("/placemark/description/"))
            point.comment = value.toString().trim();
    }
}
