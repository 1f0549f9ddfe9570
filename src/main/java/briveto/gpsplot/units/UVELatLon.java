/*
 * Turns the text typed in a coordinate editor back into a number, and fills the editor from a
 * latitude/longitude pair. set formats the pair through UVLatLon. doGetValue(int, int) parses the
 * editor text in one of five formats, and doGetValue(int) picks the format from the
 * display_coordinates preference, retrying the other degree formats when it fails. getConvertion
 * then builds a MyLocation from the two parsed values. It reuses the loc and tempRes held by the
 * instance, so each call overwrites the location returned by the previous one.
 */
package briveto.gpsplot.units;

import android.util.Log;
import android.widget.EditText;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.MyLocation;
import briveto.gpsplot.tools.CoordConverterTools;

public class UVELatLon extends UnitValueEditor
{
	public final static int VALUE_LAT = 0;
	public final static int VALUE_LON = 1;
	
	private MyLocation loc;
	
	/**
	 * Scratch buffer reused by getConvertion for UTMXDecode: index 0 feeds the x value and index 1
	 * the zone.
	 */
	private double[] tempRes = new double[2];	
	
	public UVELatLon() {
		super(0f);
			
		loc = new MyLocation();
	}
		
	/**
	 * Formats lat and lon with a throwaway UVLatLon and keeps only its display text, so the editor
	 * starts with what the read-only value shows for the current preference.
	 */
	public UVELatLon set(double lat, double lon, int valueId) {
		value = new UVLatLon().set(lat, lon, valueId).value;
		return this;
	}
	
	// coordType: 0 decimal degrees, 1 degrees and minutes, 2 degrees, minutes and seconds, 3 UTM, 4 SG
	public double doGetValue(int coordType, int valueId) throws Exception
	{
		double res = 0;
		
		String value = ((EditText)activity.findViewById(valueEditor)).getText().toString();
		
		String error;
		
		// Degree formats report errors against latitude/longitude, while UTM and SG report them
		// against the y and x fields.
		if (coordType <= 2)
			error = Global.application.getResources().getString(
					valueId == VALUE_LAT ? R.string.error_editor_latitude : R.string.error_editor_longitude);
		else
			error = Global.application.getResources().getString(
					valueId == VALUE_LAT ? R.string.error_editor_latitude_y : R.string.error_editor_longitude_x); 

		
		if (value == null || value.trim().equals(""))
			throw new Exception(error);

		value = value.trim().toUpperCase();
					
		if (coordType <= 2)
		{
			// i is the read cursor; each break below leaves it on the first unconsumed character,
			// which is then checked as a hemisphere letter.
			int i = 0, l = value.length();
			int pos, mlt = 1, tmp;
						
			if (value.startsWith("-")) {
				mlt = -1; i++;
			}
			
			switch (coordType)
			{
			case 0:
								
				// Decimal degrees with either '.' or ',' as separator, e.g. "12,25S": 12, then 25
				// / 10^2 = 0.25, giving 12.25 before the S flips the sign.
				pos = i;
				
				while (i < l && value.charAt(i)>='0' && value.charAt(i)<='9') i++;
				
				if (i <= pos)
					break;
				
				res = Integer.parseInt(value.substring(pos, i));
				
				if (i < l && value.charAt(i)!='.' && value.charAt(i)!=',')
					break;
				
				i++;
								
				if (i < l)
				{
					pos = i;
					
					while (i < l && value.charAt(i)>='0' && value.charAt(i)<='9') i++;
					
					if (i <= pos)
						break;
					
					res += Integer.parseInt(value.substring(pos, i)) / Math.pow(10, i - pos);
				}			
				
				break;
			case 1:

				// Degrees and minutes, e.g. "45°30.5'N": 45 + 30/60 + 5/60/10 = 45.50833.
				pos = i;
				
				while (i < l && value.charAt(i)>='0' && value.charAt(i)<='9') i++;
				
				if (i <= pos)
					break;
				
				res = Integer.parseInt(value.substring(pos, i));
				
				if (i < l && value.charAt(i)!='°')
					break;
				
				i++;
								
				if (i < l)
				{
					pos = i;
					
					while (i < l && value.charAt(i)>='0' && value.charAt(i)<='9') i++;
					
					if (i <= pos)
						break;
					
					tmp = Integer.parseInt(value.substring(pos, i));
					
					// Minutes of 60 or more move the cursor back onto their digits, so the
					// trailing-letter check below rejects the input.
					if (tmp >= 60) {
						i = pos;
						break;
					}
					
					res += tmp / 60.;
					
					if (i < l && value.charAt(i)!='.' && value.charAt(i)!=',')
						break;
				
					i++;
					
					if (i < l)
					{
						pos = i;
						
						while (i < l && value.charAt(i)>='0' && value.charAt(i)<='9') i++;
						
						if (i <= pos)
							break;
												
						res += Integer.parseInt(value.substring(pos, i)) / 60. / Math.pow(10, i - pos);

						// The closing minute mark is optional.
						if (i < l && value.charAt(i)=='\'') i++;
					}			
				}			

				break;
			case 2:
				
				// Degrees, minutes and seconds, e.g. "45°30'15.5N": 45 + 30/60 + 15/3600 +
				// 5/3600/10.
				pos = i;
				
				while (i < l && value.charAt(i)>='0' && value.charAt(i)<='9') i++;
				
				if (i <= pos)
					break;
				
				res = Integer.parseInt(value.substring(pos, i));
				
				if (i < l && value.charAt(i)!='°')
					break;
				
				i++;
								
				if (i < l)
				{
					pos = i;
					
					while (i < l && value.charAt(i)>='0' && value.charAt(i)<='9') i++;
					
					if (i <= pos)
						break;
					
					tmp = Integer.parseInt(value.substring(pos, i));
					
					if (tmp >= 60) {
						i = pos;
						break;
					}
					
					res += tmp / 60.;

					if (i < l && value.charAt(i)!='\'')
						break;
					
					i++;
					
					if (i < l)
					{
						pos = i;
						
						while (i < l && value.charAt(i)>='0' && value.charAt(i)<='9') i++;
						
						if (i <= pos)
							break;
						
						tmp = Integer.parseInt(value.substring(pos, i));
						
						if (tmp >= 60) {
							i = pos;
							break;
						}
						
						res += tmp / 60. / 60.;

						if (i < l && value.charAt(i)!='.' && value.charAt(i)!=',')
							break;
												
						i++;
						
						if (i < l)
						{
							pos = i;
							
							while (i < l && value.charAt(i)>='0' && value.charAt(i)<='9') i++;
							
							if (i <= pos)
								break;
													
							res += Integer.parseInt(value.substring(pos, i)) / 60. / 60. / Math.pow(10, i - pos);
						}	
					}			
				}			
				
				break;
			}

			res *= mlt;
			
			// A leading minus may not be combined with a hemisphere letter; any text left after a
			// negative value is an error.
			if (mlt == -1 && i < l)
				throw new Exception(error + " (" + value.substring(i) + ")");
			
			char c = 0;
			if (i < l)
				c = value.charAt(i);			
			
			// The range check uses the magnitude before the hemisphere letter flips the sign, so
			// "95S" fails just like "95N".
			if (valueId==VALUE_LAT)
			{
				if (c!=0 && c!='N' && c!='S')
					throw new Exception(error + " (" + c + ")");
	
				if (Math.abs(res) > 90)
					throw new Exception(error + " (" + res + ")");
				
				if (c == 'S')
					res = -res;
			}
			else
			{
				// Longitude accepts 'O' as well as 'W' for west.
				if (c!=0 && c!='E' && c!='W' && c!='O')
					throw new Exception(error + " (" + c + ")");
				
				if (Math.abs(res) > 180)
					throw new Exception(error + " (" + res + ")");
	
				if (c == 'W' || c == 'O')
					res = -res;
			}

		}
		else if (coordType == 3)
		{
			if (valueId == VALUE_LAT)
			{
				try {
					res = Double.parseDouble(value);
				}
				catch (Exception e) {
					throw new Exception(error);
				}
			}
			else
			{
				// longitude is entered as "zone letter easting"
				int pos = 0;
				
				// Scans the zone number up to the first space or letter; e.g. "31 U 448251" stops
				// at index 2, giving zone 31.
				while (pos<value.length() && (value.charAt(pos)<'A' && value.charAt(pos) != ' '))
					pos++;
				
				if (pos >= value.length())
					throw new Exception(error);
				
				if (value.charAt(pos) !=' ' && (value.charAt(pos)<'A' || value.charAt(pos)>'Z'))
					throw new Exception(error);
				
				int z = 0;
				
				try {
					z = Integer.parseInt(value.substring(0, pos));
				} catch(Exception e) {
					Log.e("UVELatLon", "Error parsing Z " + e.toString() + " from " + value.substring(0, pos));
					throw new Exception(error);
				}
				
				// Skips the zone letter and spaces, which are not kept; the easting must then
				// start with a digit, here 448251 from index 5.
				while (pos<value.length() && (value.charAt(pos)>='A' || value.charAt(pos) == ' '))
					pos++;				

				if (pos >= value.length())
					throw new Exception(error);
				
				if (value.charAt(pos)<'0' || value.charAt(pos)>'9')
					throw new Exception(error);
				
				try {
					res = Double.parseDouble(value.substring(pos));
				} catch(Exception e) {
					throw new Exception(error);
				}
				
				// Folds the zone into the easting as one encoded double. getConvertion decodes it
				// with UTMXDecode.
				if (valueId == VALUE_LON)
					res = CoordConverterTools.UTMXEncode(res, z);
			}
		}
		else if (coordType == 4)
		{
			// SG coordinates are plain numbers on both axes.
			try {
				res = Double.parseDouble(value);
			}
			catch (Exception e) {
				throw new Exception(error);
			}
		}
			
		return res;
	}

	public double doGetValue(int valueId) throws Exception 
	{
		double res;
		
		try {
			
			// Example of the fallback below: with preference 0, "45°30'N" fails decimal parsing at
			// '°', then format 2 reads 45 + 30/60 and stops at 'N', returning 45.5.
			res = doGetValue(Global.getPreferenceInt("display_coordinates", 0), valueId);
		
		} catch (Exception e) {
		
			// for degree formats, fall back to the other degree formats
			if (Global.getPreferenceInt("display_coordinates", 0) <= 2)
				for (int c = 2; c>=0;c--)
					if (c != Global.getPreferenceInt("display_coordinates", 0))
						try {
							res = doGetValue(c, valueId);
							return res;
						} catch (Exception e2) {}
			
			// When every format fails, the error of the preferred format is the one reported.
			throw(e);
		}
		
		return res;
	}

	public MyLocation getConvertion(double ylat, double xlon) throws Exception 
	{		
		// Degree formats pass the parsed values as they are; UTM and SG values are rounded to
		// whole units and get 0.1 added before being set.
		if (Global.getPreferenceInt("display_coordinates", 0)<=2)
			loc.set(ylat, xlon);
		else
			if (Global.getPreferenceInt("display_coordinates", 0)==3) {
				// The x value carries the zone encoded by doGetValue; decoding splits it back into
				// easting and zone in tempRes.
				CoordConverterTools.UTMXDecode(xlon, tempRes);
				loc.setUTM(Math.round(tempRes[0])+0.1, Math.round(ylat)+0.1, (int)tempRes[1]);
			} else
				if (Global.getPreferenceInt("display_coordinates", 0)==4)
					loc.setSG(Math.round(xlon)+0.1, Math.round(ylat)+0.1);
		
		return loc;
	}
	
}
