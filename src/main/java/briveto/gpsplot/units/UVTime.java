/*
 * Formats a timestamp as local hours and minutes, with seconds unless shortFmt is set. A signed
 * day count comes first when the time falls on a day other than today, and invalid times give an
 * empty string.
 */
package briveto.gpsplot.units;

import java.util.Date;
import java.util.TimeZone;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

public class UVTime extends UnitValue
{	
	public UVTime(boolean shortFmt) {
		this.shortFmt = shortFmt; 
		
		if (Global.application != null)
			title = Global.application.getResources().getString(R.string.time_at);
	}
	
	public UVTime(String title, boolean shortFmt) {
		super(title);
		this.shortFmt = shortFmt;
	}
	
	public UVTime set(long time) {
		
		if (!Units.isDateTimeValid(time))
			value = "";
		else {
			
			StringBuffer buf = new StringBuffer();
			
			long ctime = (new Date()).getTime();
			
			// Days are whole 86,400,000 ms periods of local time, as the hour below is.
			TimeZone tz = TimeZone.getDefault();
			long cday = (ctime + tz.getOffset(ctime)) / (24 * 3600000);
			long day = (time + tz.getOffset(time)) / (24 * 3600000); 
			
			// E.g. yesterday at 23:10 gives a diffDay of -1, so the text is "-1" followed by DAY
			// and " 23:10".
			int diffDay = (int)(day - cday);
			
			if (diffDay!=0)
			{
				buf.append(diffDay);
				buf.append(Units.DAY);
				buf.append(" ");
			}

			Date dt = new Date(time);
			
	        buf.append(Units.intdec0.format(dt.getHours()));
	        buf.append(":"); 
	        buf.append(Units.int2.format(dt.getMinutes()));
	        
	        // The long format appends an apostrophe and the seconds, e.g. 23:10'05.
	        if (!shortFmt) {
	        	buf.append("'");
	        	buf.append(Units.int2.format(dt.getSeconds()));
	        }
	                	
			value = buf.toString(); 
		}
	
		return this;		
	}
}
