/*
 * Exports waypoints from the "waypoint" table that match sqlWhere, ordered by group id, either to
 * a file in the chosen charset or to an in-memory StringBuffer when file is null. Subclasses
 * produce the format through hooks that all output via write(): startFile and endFile around
 * everything, startGroup and endGroup around each run of points sharing a group, and startPoint
 * and endPoint for each point. The point, pointBmp, alert and group objects are reused for every
 * row, and the last three are reloaded only when their id changes. With "export_on_track" set,
 * only points near track 0 are written.
 */
package briveto.gpsplot.tools.importexport.points;

import android.app.Activity;
import android.database.Cursor;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Objects;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.Alert;
import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.gps.GPSWayPointBmp;
import briveto.gpsplot.gps.GPSWayPointGroup;
import briveto.gpsplot.tools.MyWriter;

/**
 *  Basic class for point export
 */
public abstract class MyPointWriter extends MyWriter {
    protected Alert alert;
    protected BufferedWriter writer;
    protected GPSWayPoint point;
    protected GPSWayPointBmp pointBmp;
    protected GPSWayPointGroup group;
    protected String sqlWhere;
    protected StringBuffer stringWriter;
    protected boolean onTrack;


    public MyPointWriter(String path, int option, String sqlWhere, Activity context) {
        super(path, option, context);

        // An empty condition is treated like null, so an empty WHERE clause is never passed to the
        // query.
        this.sqlWhere = (sqlWhere != null) && sqlWhere.equals("") ? null : sqlWhere;
        this.group = new GPSWayPointGroup();
        this.point = new GPSWayPoint();
        this.alert = new Alert();
        this.pointBmp = new GPSWayPointBmp();
        this.onTrack = Global.preference.getBoolean("export_on_track", false);
        // point.bitmap refers to pointBmp, so reloading pointBmp below changes what subclasses see
        // through point.
        this.point.bitmap = pointBmp;

        setEventMessage(R.string.process_point_exporting);
    }

//----- Overriden methods ------------------------------------------------------------------------

    public abstract void startFile() throws IOException;
    public abstract void endFile() throws IOException;
    public abstract void startGroup() throws IOException;
    public abstract void endGroup() throws IOException;
    public abstract void startPoint() throws IOException;
    public abstract void endPoint() throws IOException;

    @Override
    public String doProcess() {
        Cursor cursor = null;
        try {
            String charset = getCharset();

            if (file != null) {
                if (charset == null)
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
                else
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
            } else
                stringWriter = new StringBuffer();

            startFile();
            cursor = Global.dbManager.get("waypoint", new String[]{"x", "y", "altitude", "group_id", "name", "bitmap_id", "type", "alert_id", "alert_speed",
                    "alert_direction", "id", "single", "comment"}, sqlWhere, "group_id");
            updateMax(cursor.getCount(), true);
            while (cursor.moveToNext() && !cancel) {
                // Coordinates are stored scaled by 1E10. Altitude and alert speed are stored in
                // thousandths, so a stored 1500 becomes 1.5.
                point.setXY(cursor.getDouble(0) / 1E10, cursor.getDouble(1) / 1E10);

                // findNearest returns -1 when no track point lies within 0.2 of the waypoint, and
                // the row is then skipped.
                if (!onTrack || (Global.trackManager[0].findNearest(point.X, point.Y, 0.2f) != -1)) {
                    point.altitude = cursor.getInt(2) / 1000f;
                    point.groupId = cursor.getShort(3);
                    point.name = Objects.toString(cursor.getString(4), "");
                    point.type = cursor.getShort(6);
                    point.alertId = cursor.getShort(7);
                    point.alertSpeed = cursor.getInt(8) / 1000f;
                    point.alertDirection = cursor.getShort(9);
                    point.id = cursor.getInt(10);
                    point.unique = cursor.getInt(11);
                    point.comment = Objects.toString(cursor.getString(12), "");

                    // The bitmap and alert are reloaded only when their id changes. Texts are kept
                    // raw (null as ""): the XML writers escape them, NGP and ASC are not XML.
                    if (cursor.getShort(5) != pointBmp.id) {
                        GPSWayPointBmp bmp = Global.waypointManager.getBmp(cursor.getShort(5));
                        if (bmp == null)
                            pointBmp.init();
                        else
                            pointBmp.set(bmp);
                        pointBmp.name = Objects.toString(pointBmp.name, "");
                    }
                    if (alert.id != point.alertId) {
                        alert.get(point.alertId);
                        alert.name = Objects.toString(alert.name, "");
                    }

                    // Rows are sorted by group_id, so each group opens once. endGroup is skipped
                    // while group.id is -1, the value taken as no group open yet.
                    if (group.id != point.groupId) {
                        if (group.id != -1)
                            endGroup();
                        group.get(point.groupId);
                        group.name = Objects.toString(group.name, "");
                        startGroup();
                    }

                    startPoint();
                    endPoint();

                    nb1++;
                }
                // Progress counts every row read, including rows skipped by the track filter.
                update(cursor.getPosition());
            }
            if (group.id != -1)
                endGroup();
            endFile();
            cursor.close();
            if (writer != null)
                writer.close();
            // A cancel leaves the loop early, but endGroup and endFile still run. The partial file
            // is then deleted.
            if (cancel && file != null)
                file.delete();
        } catch (Exception exception) {
            exception.printStackTrace();
            // what the failure left open is closed
            if (cursor != null)
                cursor.close();
            try { if (writer != null) writer.close(); } catch (IOException ignored) {}
            return("Error reading " + path);
        }

        String message = "";

        // nb1 counts only the points actually written.
        if (nb1 != 0)
            message += nb1 + " points exported";

        if (message.equals(""))
            message = "Nothing done";

        return(message);
    }

    /**
     * Output goes to the file writer when one was opened, and to stringWriter otherwise.
     */
    public void write(String s) throws IOException {
        if (writer != null)
            writer.write(s);
        else
            stringWriter.append(s);
    }
}
