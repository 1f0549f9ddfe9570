package briveto.gpsplot.units;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

/**
 * Static unit strings, N/A markers and shared formatters. The formatters use English symbols, so
 * output always uses '.' whatever the device locale. DecimalFormat and SimpleDateFormat are not
 * synchronized, so these shared instances need outside locking if used from several threads.
 */
public class Units {
    /**
     * Metrique unit system
     */
    public static final int DISPLAY_UNITS_METRIQUE=0;
    /**
     * English unit system
     */
    public static final int DISPLAY_UNITS_ANGLO=1;
    /**
     * Marine unit system
     */
    public static final int DISPLAY_UNITS_MARINE=2;
    /**
     * Flight unit system
     */
    public static final int DISPLAY_UNITS_FLIGHT=3;

    /**
     * Day coding
     */
    public static String DAY;
    /**
     * Minute coding
     */
    public static String MIN;
    /**
     * Second coding
     */
    public static String SEC;
    /**
     * Kilometer coding
     */
    public static String KM;
    /**
     * Mile coding
     */
    public static String MI;
    /**
     * Nautical mile coding
     */
    public static String MN;
    /**
     * Meter coding
     */
    public static String M;
    /**
     * Feet coding
     */
    public static String FT;
    /**
     * Kilometer per hour coding
     */
    public static String KMH;
    /**
     * Mile per hour coding
     */
    public static String MIH;
    /**
     * Set by init(), like the other unit strings, and null before then.
     */
    public static String MMN;
    public static String FTMN;
    /**
     * North coding
     */
    public static String NORTH;
    /**
     * South coding
     */
    public static String SOUTH;
    /**
     * West coding
     */
    public static String WEST;
    /**
     * East coding
     */
    public static String EST;
    /**
     * Angle degree coding
     */
    public static String DEG;
    public static String ND;

    /**
     * Date and time formatter
     */
    public static SimpleDateFormat datetime;
    /**
     * Date and time formatter with seconds
     */
    public static  SimpleDateFormat datetimesec;

    /** N/A longitude or latitude value */
    public final static double LATLON_NA=-999;
    /** N/A altitude value */
    public final static float ALTITUDE_NA=-9999f;
    /**
     * N/A speed value
     */
    public final static float SPEED_NA=-10.0f;
    /**
     * N/A distance value
     */
    public final static float DISTANCE_NA=-10.0f;
    /**
     * N/A direction value
     */
    public final static short DIRECTION_NA=-10;
    /**
     * N/A time value
     */
    public final static short DATETIME_NA=0;

    /**
     * Feet coefficient from meters
     */
    public final static float  FEET_FACT= 3.28083f;
    /** Mile coefficient from kilometers */
    public final static float  MI_FACT= 0.62137f;
    /**
     *  Nautical mile coefficient from kilometers
     */
    public final static float  MN_FACT= 0.53997f;
    /**
     * Decimal and thousand separator
     */
    public static DecimalFormatSymbols decFormat=new DecimalFormatSymbols(Locale.ENGLISH);
    /**
     * Decimal separator
     */
    public static String decSeparator=null;
    /**
     * 2 length digit
     */
    public static DecimalFormat int2=new DecimalFormat("00",decFormat);
    /**
     * 2 length digit (xx.xx)
     */
    public static DecimalFormat int2dec2=new DecimalFormat("00.00",decFormat);
    /**
     * Integer value
     */
    public static DecimalFormat intdec0=new DecimalFormat("0",decFormat);
    /**
     * 0.1 format
     */
    public static DecimalFormat utm=new DecimalFormat("0.0",decFormat);
    /**
     * 1 decimal value
     */
    public static DecimalFormat intdec1=new DecimalFormat("0.0",decFormat);
    /**
     * 2 decimal value
     */
    public static DecimalFormat intdec2=new DecimalFormat("0.00",decFormat);
    /**
     * 3 decimal value
     */
    public static DecimalFormat intdec3=new DecimalFormat("0.000",decFormat);
    /**
     * 2 int + 3 decimal value
     */
    public static DecimalFormat intdec2_3=new DecimalFormat("00.000",decFormat);
    /**
     * 6 decimal value
     */
    public static DecimalFormat intdec6=new DecimalFormat("0.000000",decFormat);
    /**
     * 7 decimal value
     */
    public static DecimalFormat intdec7=new DecimalFormat("0.0000000",decFormat);
    /**
     * 12 decimal value
     */
    public static DecimalFormat intdec12=new DecimalFormat("0.000000000000",decFormat);

    /**
     * Check if the altitude value is valid (greater than the ALTITUDE_NA value)
     * @param altitude the altitde ounit
     * @return true if the value is valid
     */
    public static  boolean isAltitudeValid(float altitude) {
        // The +1 margin makes every value up to ALTITUDE_NA+1 count as N/A: -9998 is invalid,
        // -9997 is valid.
        return altitude>ALTITUDE_NA+1;
    }

    /**
     * Check if the distance value is valid (greater than the DISTANCE_NA value)
     * @param distance the distance unit
     * @return true if the value is valid
     */
    public static  boolean isDistanceValid(float distance) {
        // Valid above -9, so small negatives such as -5 count as valid distances.
        return distance>DISTANCE_NA+1;
    }

    /**
     * Check if the speed value is valid (greater than the SPEED_NA value)
     * @param speed the speed unit
     * @return true if the value is valid
     */
    public static  boolean isSpeedValid(float speed) {
        // Same rule as distance: valid above -9.
        return speed>SPEED_NA+1;
    }

    /**
     * Check if the direction value is valid (greater than the DIRECTION_NA value)
     * @param direction the direction unit
     * @return true if the value is valid
     */
    public static  boolean isDirectionValid(float direction) {
        // DIRECTION_NA is a short promoted to float. Values are valid above -9.
        return direction>DIRECTION_NA+1;
    }

    /**
     * Check if the time value is valid
     * @param time The time value
     * @return true if the value is valid
     */
    public static  boolean isDateTimeValid(long time) {
        // Only exactly 0 is N/A. Negative times count as valid.
        return ((time != DATETIME_NA));
    }

    /**
     * Check if the lon or lat value is valid (greater than the LATLON_NA value)
     * @param latOrLon the latitude or longitude value
     * @return true if the value is valid
     */
    public static  boolean isLatLonValid(double latOrLon) {
        // Valid above -998, so every real latitude or longitude passes.
        return latOrLon>LATLON_NA+1;
    }

    /**
     * Format 2 digit value to string
     * @param value the integer value
     * @return the string representation of the integer value
     */
    public static  String format2dec(int value) {
        // Meant for 0 to 99: 7 gives "07", and 100 and above come back unpadded.
        return (value < 10 ? "0" + value : "" + value);
    }

    /**
     * Set the decimal separator from the default OS decimal separator
     */
    public static void setDecSeparator( ) {
        {
            try {
                Double.parseDouble("1.3");
                decSeparator=".";
            }
            catch (Exception ce) {
                decSeparator=""+((DecimalFormat) DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
            }
        }
    }

    /**
     * Return a double value replacing the current decimal separure by the OS decimal separator
     * ("," replaced by "." or "." replaced by ",")
     * @param val the value to parse
     * @return the parsed value as a double
     */
    public static double parseDouble(String val) {
        // Both '.' and ',' become decSeparator, so a thousands separator turns into a second
        // decimal point and "1,234.5" fails to parse. The backslash makes the separator literal in
        // the replacement string. setDecSeparator() must run first: with decSeparator null, input
        // containing a separator fails to parse.
        return Double.parseDouble(val.replaceAll("\\.|\\,","\\"+decSeparator));
    }

    /**
     * Return a flot value replacing the current decimal separure by the OS decimal separator
     * ("," replaced by "." or "." replaced by ",")
     * @param val the value to parse
     * @return the parsed value as a float
     */
    public static float parseFloat(String val) {
        // Same replacement rules and precondition as parseDouble().
        return Float.parseFloat(val.replaceAll("\\.|\\,","\\"+decSeparator));
    }

    /**
     * Format the value with 2 integer digits and 2 decimal digits
     * @param val the value to format
     * @return the formated string
     */
    public static String formatInt2Dec2(float val) {
        // Both parts are truncated, not rounded: 3.456 gives "03.45".
        int valInt=(int) val;
        int valDec=(int) ( (val-valInt)*100);
        return Units.format2dec(valInt)+"."+Units.format2dec(valDec);
    }

    /**
     * Loads unit strings and date formats from resources. Global.application must be set, and this
     * must run before any unit string is read, since they stay null until then. The date formats
     * use the device's default locale.
     */
    public static void init() {
        datetime = new SimpleDateFormat(Global.application.getResources().getString(R.string.date_time));
        datetimesec = new SimpleDateFormat(Global.application.getResources().getString(R.string.date_timesec));
        NORTH =  Global.application.getResources().getString(R.string.unit_north);
        SOUTH =  Global.application.getResources().getString(R.string.unit_south);
        EST = Global.application.getResources().getString(R.string.unit_est);
        WEST =  Global.application.getResources().getString(R.string.unit_west);
        KMH =  Global.application.getResources().getString(R.string.unit_kmh);
        MIH =  Global.application.getResources().getString(R.string.unit_mih);
        MI =  Global.application.getResources().getString(R.string.unit_mi);
        MN =  Global.application.getResources().getString(R.string.unit_mn);
        ND =  Global.application.getResources().getString(R.string.unit_nd);
        KM =  Global.application.getResources().getString(R.string.unit_km);
        M =  Global.application.getResources().getString(R.string.unit_m);
        FT =  Global.application.getResources().getString(R.string.unit_ft);
        DAY =  Global.application.getResources().getString(R.string.unit_day);
        MIN =  Global.application.getResources().getString(R.string.unit_min);
        SEC =  Global.application.getResources().getString(R.string.unit_sec);
        MMN =  Global.application.getResources().getString(R.string.unit_mmn);
        FTMN =  Global.application.getResources().getString(R.string.unit_ftmn);
        DEG =  Global.application.getResources().getString(R.string.unit_deg);
    }
}
