/*
 * Merges every segment of a track into one by clearing the break-start flag on each point,
 * recomputing it against its predecessor and saving it. It then reloads the track in memory and
 * refreshes the editor.
 */
package briveto.gpsplot.tools.trackprocess;

import android.app.Activity;
import android.database.Cursor;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.TrackEditorActivity;
import briveto.gpsplot.gps.GPSTrackPoint;
import briveto.gpsplot.gps.TrackManager;

/**
 * This class reconnect all segments between all points
 */
public class TrackConnectPoints extends MyTrackProcess {

	public TrackConnectPoints(Activity context, int number, int first, int last) {
		super(context, number, first, last);
	}

	@Override
	public String doProcess() {
		Cursor cursor = Global.dbManager.get("trackpoint",
				GPSTrackPoint.LOAD_CURSOR, sqlWhere, "number, id");
		// ps counts stored points and, while it is zero, marks the first point.
		int ps = 0;
		updateMax(cursor.getCount(), true);
		GPSTrackPoint prev, track;
		prev = new GPSTrackPoint();
		track = new GPSTrackPoint();
		if (cursor.moveToFirst())
			do {
				// On cancel the loop stops, but points already committed stay changed and the
				// reload below still runs.
				if (cancel)
					break;
				track.setFromLoadCursor(cursor);
				// clear the segment start flag
				track.status &= ~GPSTrackPoint.BREAK_START;
				// the first point has no predecessor to be measured from
				if (ps != 0)
					track.updateTrack(prev);
				track.commit();
				// prev is refreshed from this point before the next row is read into track.
				prev.set(track);
				update(++ps);
			} while(cursor.moveToNext());
		cursor.close();
		
		for (TrackManager tm : Global.trackManager)
			if (tm.number == number)
				tm.load((short)number);
		
		((TrackEditorActivity) context).reInit();
		return context.getResources().getString(R.string.track_updated);
	}
}
