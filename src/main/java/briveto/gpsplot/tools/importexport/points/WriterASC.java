/*
 * Exports waypoints as text lines of longitude, latitude and a quoted name, the layout that
 * ParserASC reads. MyPointWriter drives the start and end callbacks, and only startFile and
 * startPoint write anything.
 */
package briveto.gpsplot.tools.importexport.points;

import android.app.Activity;

import java.io.IOException;
import java.util.Date;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.units.Units;

public class WriterASC extends MyPointWriter {
	public static final int FULL_EXPORT_FLAG = 0x100;
	
	
	public WriterASC(String filePath, int options, String filterSQL, Activity activity) {
		super(filePath, options, filterSQL, activity);
	}

	@Override
	public void startFile() throws IOException {
		// The header line starts with ";", so ParserASC skips it on import.
		write("; This Ascii PoiFile was generated on " + new Date().toString() + " by NoniGPSPlot\n");
	}

	@Override
	public void startGroup() throws IOException {	
	}

	@Override
	public void startPoint() throws IOException {
		write(Units.intdec7.format(point.getLongitude()) + ", " + Units.intdec7.format(point.getLatitude()) + ", \"" + point.name + "\"\n");
	}

	@Override
	public void endPoint() throws IOException {
	}

	@Override
	public void endGroup() throws IOException {
	}

	@Override
	public void endFile() throws IOException {
	}

	@Override
	public String getCharset() {
		// A preference value of "0" means UTF-8; any other value is an index into
		// R.array.charsets.
		if (!Global.preference.getString("export_charset", "0").equals("0")) {
			return Global.application.getResources().getStringArray(R.array.charsets)[Integer.parseInt(Global.preference.getString("export_charset", "0"))];
		} else {
			return "UTF-8";
		}
	}
}
