/*
 * Base for XML point importers. It sets the point-import progress label and builds the result from
 * the nb1, nb2 and nb3 counts kept by handlers, using PointTools.buildMessage.
 */
package briveto.gpsplot.tools.importexport.points;

import android.app.Activity;

import briveto.gpsplot.R;
import briveto.gpsplot.tools.importexport.MyXMLParser;

/**
 *  Basic class for XML point import
 */
public abstract class MyPointXMLParser extends MyXMLParser {


    public MyPointXMLParser(String path, int option, Activity context) {
        super(path, option, context);

        setEventMessage(R.string.process_point_importing);
    }

    @Override
    public String getResultMessage() {
        return(PointTools.buildMessage(nb1, nb2, nb3));
    }
}
