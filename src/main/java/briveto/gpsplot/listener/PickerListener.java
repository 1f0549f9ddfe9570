/*
 * Callback contract through which pickers, editors and preferences report a chosen value. The
 * constants tell the implementer which source is reporting, and each report arrives as one call
 * carrying a result code, two integers and a string.
 */
package briveto.gpsplot.listener;

public interface PickerListener {
	public static final int COLOR_PICKER = 1;
	public static final int TRACKLAYER_PICKER = 2;
	public static final int STATISTIC_PICKER = 3;
	public static final int ACTION_PREFERENCE = 4;
	public static final int FILE_PICKER = 5;
	public static final int WAYPOINT_PICKER = 6;
	public static final int WAYPOINT_IMAGE_PICKER = 7;
	public static final int ALERT_PICKER = 8;
	public static final int TRACK_PICKER = 9;
	public static final int TRACK_TOOLS_PICKER = 10;

	public static final int WAYPOINT_EDITOR = 10005;
	public static final int ALERT_EDITOR = 10006;
	
	public void onPickerValue(int source,int result,int value,int value2,String str);
}
