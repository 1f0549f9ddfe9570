/*
 * Formats one coordinate of a latitude/longitude pair as display text in the format chosen by
 * display_coordinates. Degree formats write the absolute value followed by a hemisphere letter.
 * UTM and SG convert the pair through the cached loc and write one axis. setTitle picks the
 * matching label.
 */
package briveto.gpsplot.units;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.MyLocation;

public class UVLatLon extends UnitValue 
{
	public final static int VALUE_LAT = 0;
	public final static int VALUE_LON = 1;
	
	private MyLocation loc;
	
	public UVLatLon() {
		this.defaultNbChar = 7;
		this.loc = new MyLocation();
	}

	public void setTitle(int valueId)
	{
		if (Global.application == null) return;
		
		// Degree formats are titled latitude/longitude, and UTM and SG are titled y/x. The choice
		// follows the preference at the time of the call.
		if (Global.getPreferenceInt("display_coordinates", 0) <= 2)
		{
			if (valueId==VALUE_LAT)
				title = Global.application.getResources().getString(R.string.latitude);
			else
				title = Global.application.getResources().getString(R.string.longitude);			
		}
		else
		{
			if (valueId==VALUE_LAT)
				title = Global.application.getResources().getString(R.string.y);
			else
				title = Global.application.getResources().getString(R.string.x);			
		}
	}
	
	public UVLatLon set(double lat, double lon, int valueId)	
	{
		StringBuffer buf = new StringBuffer();
				
		// display_coordinates: 0 decimal degrees, 1 degrees and minutes, 2 degrees, minutes and seconds, 3 UTM, 4 SG
		if (Global.getPreferenceInt("display_coordinates", 0) <= 2)
		{
			double latlon;
			boolean neg = false;
						
			latlon = valueId==VALUE_LAT ? lat : lon;
			neg = latlon < 0;

			latlon = Math.abs(latlon);
				
			switch (Global.getPreferenceInt("display_coordinates", 0))
			{
			case 0:
				buf.append(Units.intdec6.format(latlon));
				break;
			case 1:
				
				// E.g. 45.50833 gives 45 degrees and 0.50833 × 60 = 30.5 minutes.
				int deg = (int)latlon;
				float mn = (float)((latlon - deg) * 60.0);
				
				buf.append(deg);
				buf.append('°');
				buf.append(Units.intdec2_3.format(mn));
				buf.append('\'');

				break;
			case 2:
				
				// E.g. 45.50417: 45 degrees, 0.50417 × 60 = 30.25, so 30 minutes and 0.25 × 60 =
				// 15 seconds.
				deg = (int)latlon;
				latlon = (latlon - deg) * 60; 
				int min = (int)latlon;
				float s = (float)((latlon - min) * 60.0);
				
				buf.append(deg);
				buf.append('°');
				buf.append(Units.int2.format(min));
				buf.append('\'');
				buf.append(Units.int2dec2.format(s));
				
				break;
			}
			
			// The sign was removed above, so it survives only as the hemisphere letter.
			if (valueId==VALUE_LAT)
			{
				if (neg)
					buf.append(Units.SOUTH);
				else
					buf.append(Units.NORTH);
			}
			else
			{
				if (neg)
					buf.append(Units.WEST);
				else
					buf.append(Units.EST);
			}			
		}
		else
		{
			// The conversion reruns only when the pair differs from the one loc already holds.
			if (lat!=loc.getLatitude() || lon!=loc.getLongitude())
				loc.set(lat, lon);
			
			switch (Global.getPreferenceInt("display_coordinates", 0))
			{
				case 3:
					
					if (valueId==VALUE_LAT)
						buf.append(Units.intdec0.format(loc.getUTMY()));
					else
						buf.append(Units.intdec0.format(loc.getUTMZone())).append(" ").append((char)(int)loc.getUTMLetter()).append(" ").append(Units.intdec0.format(loc.getUTMX()));
					
					break;
				
				case 4:

					if (valueId==VALUE_LAT)
						buf.append(Units.intdec0.format(loc.getSGY()));
					else
						buf.append(Units.intdec0.format(loc.getSGX()));
					
					break;
			}
		}	
		
		set(buf.toString(), null);
		
		return this;		
	}
	
}
