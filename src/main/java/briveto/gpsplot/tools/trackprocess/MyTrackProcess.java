/*
 * Base for processes that change a single track: it sets the progress title and builds the SQL
 * filter that selects that track's rows by number.
 */
package briveto.gpsplot.tools.trackprocess;

import android.app.Activity;

import briveto.gpsplot.R;
import briveto.gpsplot.tools.MyProcess;

/**
 * Abstract class encapsulating all TrackProcess
 */
public abstract class MyTrackProcess extends MyProcess {
	protected String sqlWhere;
	protected int number;
	
	public MyTrackProcess(Activity context, int number, int first, int last) {
		super(context, context.getResources().getString(R.string.update_track));
		this.sqlWhere = "number = " + number;
		this.number = number; 
	}
}
