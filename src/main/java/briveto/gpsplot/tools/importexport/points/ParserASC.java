/*
 * Imports waypoints from a text file in which each line holds a longitude, a latitude and a name,
 * separated by commas. doProcess checks the file, sets the progress maximum to the file length,
 * then reads it line by line through a MyFileReader in the charset that getCharset returns. Each
 * point is added to Global.waypointManager under a group named after the file. nb1 counts new
 * points and nb2 updated ones, and getResultMessage turns these counts into the summary.
 */
package briveto.gpsplot.tools.importexport.points;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.GPSWayPoint;
import briveto.gpsplot.tools.MyFileReader;
import briveto.gpsplot.tools.importexport.MyParser;
import briveto.gpsplot.units.Units;

public class ParserASC extends MyParser {
	public ParserASC(String filePath, int option, Activity activity) {
		super(filePath, option, activity);
		setEventMessage(R.string.process_point_importing);
	}

	@Override
	public String doProcess() {
		// 1)Vérification d'intégrité
		if (!file.exists()) {
			return "Unable to open " + path;
		}
		Global.freeMaxMemory();
		updateMax((int) file.length(), true);
		// 2)Lecture
		MyFileReader input;
		try {
			input = new MyFileReader(file, getCharset());
			doProcess(input);
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			return "Error reading " + path;
		}
		// 3)Affichage de la fin
		return getResultMessage();
	}

	private void doProcess(MyFileReader input) throws IOException {
		GPSWayPoint point = new GPSWayPoint();
		String grp = file.getName();
		String line;
		do {
			line = input.readLine();
			if (line == null) {
				break;
			}

			// Lines starting with ";" and lines of two characters or fewer are skipped and not
			// counted.
			if (!line.startsWith(";") && line.length() > 2) {
				String[] attrib = line.split(",");
			    // A line that fails to parse, for example one with fewer than three fields or a
			    // coordinate that is not a number, is logged and skipped, and it counts in none of
			    // nb1, nb2 or nb3.
			    try {
					double longitude = Units.parseDouble(attrib[0].trim());
					double latitude = Units.parseDouble(attrib[1].trim());
					String name = attrib[2].trim();
					// One leading and one trailing quote are removed, so "Camp" in quotes becomes
					// Camp.
					if (name.startsWith("\"")) {
						name = name.substring(1);
					}
					if (name.endsWith("\"")) {
						name = name.substring(0, name.length() - 1);
					}
					// The one GPSWayPoint is reused for every line, so init() is called before
					// each line's values are set.
					point.init();
					point.set(latitude, longitude);
					point.name = name;
					// secondary point
					point.type = GPSWayPoint.SECONDARY;
					point.setBitmap(Global.waypointManager.defaultBmp.id);
					point.setGroup(grp);
			    	if (Global.waypointManager.addOrUpdatePoint(point)) {
			    		nb1++;
					} else {
						nb2++;
					}
			    } catch (Exception e) {
			    	Log.e("ParserASC", e.toString());
			    }
			}
			// Progress follows the reader's position against the file length set as the maximum,
			// and cancel is checked after every line, skipped ones included.
			update((int) input.getCurrentPos());
		} while (!cancel);
	}

	@Override
	public String getCharset() {
		// A charset preference of "0" gives null; any other value is an index into
		// R.array.charsets.
		if (!Global.preference.getString("import_charset", "0").equals("0")) {
			return Global.application.getResources().getStringArray(R.array.charsets)[Integer.parseInt(Global.preference.getString("import_charset", "0"))];
		} else {
			return null;
		}
	}
	
	@Override
	public String getResultMessage() {
		return PointTools.buildMessage(nb1, nb2, nb3);
	}
}
