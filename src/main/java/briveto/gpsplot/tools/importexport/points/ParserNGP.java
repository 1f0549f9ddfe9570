/*
 * Imports waypoints from NGP data, either as text lines whose first field is GPSCoord or as binary
 * records, which MyNGPParser passes to doReadText and doReadBinary. Both paths decode a name,
 * coordinates, a flags word, a group, an alert, a bitmap, a unique id and, when present, an alert
 * direction and speed, then store the point through Global.waypointManager. nb1 counts added
 * points, nb2 updated ones and nb3 binary records of an unknown type or version. One GPSWayPoint
 * instance is reused for every record.
 */
package briveto.gpsplot.tools.importexport.points;

import android.app.Activity;

import java.io.IOException;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.tools.MyBinaryReader;
import briveto.gpsplot.tools.importexport.MyNGPParser;
import briveto.gpsplot.units.Units;

public class ParserNGP extends MyNGPParser {
	protected GPSWayPoint point = new GPSWayPoint();
	
	/**
	 * These are bits of the flags word that WriterNGP builds; both readers derive the point type
	 * and the alert settings from it. GPS_COORD_SECONDARY is the sign bit of an int.
	 */
	public static final int GPS_COORD_FIXED = 1;
	public static final int GPS_COORD_DISPLAYED = 4;
	public static final int GPS_COORD_IGNORED = 8;
	public static final int GPS_COORD_SECONDARY = 0x80000000;
	public static final int GPS_COORD_NO_GROUP = 0x10;
	public static final int GPS_COORD_NO_NAME = 0x20;
	public static final int GPS_COORD_ALERT_CAP = 8192; 
	public static final int GPS_COORD_ALERT_SPEED = 16384;

	public ParserNGP(String filePath, int option, Activity activity) {
		super(filePath, option, activity);
		setEventMessage(R.string.process_point_importing);
	}

	@Override
	public void doReadText(String txt) {
		// pos is reset before the first field of each line is read.
		pos = 0;
		// a line without the field (a blank one) is skipped
		if ("GPSCoord".equals(getValue())) {
			point.init();
			boolean add = false;
			try {
				point.name = getText();
				
				// The fields come in the order WriterNGP writes them: latitude, then longitude.
				point.set(getDouble(), getDouble());
				int flags = getInt();
				// point types: 0 default, 1 secondary, 2 hidden
				if ((flags & GPS_COORD_IGNORED) != 0) {
					if ((flags & GPS_COORD_DISPLAYED) == 0) {
						point.type = GPSWayPoint.HIDDEN;
					} else if ((flags & GPS_COORD_SECONDARY) != 0) {
						point.type = GPSWayPoint.SECONDARY;
					}
				} else {
					point.type = GPSWayPoint.DEFAULT;
				}
				
				// Skips the integer field that WriterNGP writes as 12.
				getInt();
				point.setGroup(getText());
				// Once the group is read, the point is stored even if a later field is missing or
				// malformed. A failure before this step drops the line without counting it.
				add = true;
				point.setAlert(getText());
				point.setBitmap(getText());
				// Skips the id and the empty length-prefixed text that WriterNGP writes as
				// point.id|0||.
				getInt();
				getText();
				point.unique = getInt();
				
				int direction = getInt();
				float speed = getFloat();
				// Direction and speed apply only when the point has an alert and the matching flag
				// bit is set.
				if (point.alertId != -1) {
					if ((flags & GPS_COORD_ALERT_CAP) != 0) {
						point.alertDirection = (short)direction;
					}
					if ((flags & GPS_COORD_ALERT_SPEED) != 0) {
						point.alertSpeed = speed;
					}
				}
		    	
			} catch (Exception e) {
			}
			
			if (add) {
				if (Global.waypointManager.addOrUpdatePoint(point)) {
		    		nb1++;
				} else {
					nb2++;
				}
			}
		}
	}

	@Override
	public void doReadBinary(MyBinaryReader input) throws IOException {
		// The record length covers the type byte plus the rest, so skipBytes(size - 1) skips a
		// whole record after its type byte, and skipBytes(size - 2) after its version byte too.
		int size = input.readUnsignedShort();
		// A record with a length below 2 is not read past its length field.
		if (size >= 2) {
			int type = input.readUnsignedByte();
			
			String name = null;
			double longitude = 0;
			double latitude = 0;
			int flags = -1;
			String grp = "";
			String alert = null;
			String bitmap = null;
			int unique = -1;
			// These defaults are kept for version 0 records, which carry no direction or speed.
			int direction = Units.DIRECTION_NA;
			float speed = Units.SPEED_NA;
			if (type == 1) {
				int version = input.readUnsignedByte();
				
				switch (version) {
				case 0:
					name = input.readText();
					latitude = input.readDouble();
					longitude = input.readDouble();
					
					flags = input.readInt();
					input.readInt();
					grp = input.readText();
					alert = input.readText();
					bitmap = input.readText();
					input.readInt();
					input.readLongText();
					unique = input.readInt();
					break;
				
				// Version 1 has the version 0 layout plus a direction int and a speed float.
				case 1:
					name = input.readText();
					latitude = input.readDouble();
					longitude = input.readDouble();
					
					flags = input.readInt();
					input.readInt();
					grp = input.readText();
					alert = input.readText();
					bitmap = input.readText();
					input.readInt();
					input.readLongText();
					unique = input.readInt();
					direction = input.readInt();
					speed = input.readFloat();
					break;
					
				default:
					input.skipBytes(size - 2);
					nb3++;
				}
			} else {
				input.skipBytes(size - 1);
				nb3++;
			}
			
			// name stays null for a skipped record, so nothing is stored for it.
			if (name != null) {
				point.init();
				
				point.set(latitude, longitude);
				point.name = name;
				if ((flags & GPS_COORD_IGNORED) != 0) {
					if ((flags & GPS_COORD_DISPLAYED) == 0) {
						point.type = GPSWayPoint.HIDDEN;
					} else if ((flags & GPS_COORD_SECONDARY) != 0) {
						point.type = GPSWayPoint.SECONDARY;
					}
				} else {
					point.type = GPSWayPoint.DEFAULT;
				}
				// Unlike the text path, the bitmap name here is resolved through getBmp.
				point.bitmap = Global.waypointManager.getBmp(bitmap);
				point.setGroup(grp);
				point.unique = unique;
				point.setAlert(alert);
				
				if (point.alertId != -1) {
					if ((flags & GPS_COORD_ALERT_CAP) != 0) {
						point.alertDirection = (short)direction;
					}
					if ((flags & GPS_COORD_ALERT_SPEED) != 0) {
						point.alertSpeed = speed;
					}
				}
				
				if (Global.waypointManager.addOrUpdatePoint(point)) {
		    		nb1++;
				} else {
					nb2++;
				}
			}
		}
	}

	@Override
	protected void doEndRead() {
	}

	@Override
	protected void doStartRead() {
	}
	
	@Override
	public String getResultMessage() {
		return PointTools.buildMessage(nb1, nb2, nb3);
	}
}
