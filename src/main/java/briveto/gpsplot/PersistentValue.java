/*
 * Holds one named setting as a tagged value. The type code given at construction decides which of
 * the five fields is live; every setValue overload converts its argument into that field, and
 * every getter converts the live field to the type it returns. putValue writes the live field
 * under the name with the matching SharedPreferences.Editor method, which lets Persistent load,
 * cache and save settings of any type through one class.
 */
package briveto.gpsplot;

import android.content.SharedPreferences;

import briveto.gpsplot.units.Units;

public class PersistentValue {

    /**
     * Type codes. With any other code the setters change nothing, getInt, getFloat and getLong
     * return 0, getString returns "", getBoolean returns false and putValue writes nothing.
     */
    public static final int INTEGER = 1;
    public static final int FLOAT = 2;
    public static final int LONG = 3;
    public static final int STRING = 4;
    public static final int BOOLEAN = 5;

    /**
     * Only the field matching type is kept current; the others keep their Java defaults.
     */
    private int intValue;
    private float floatValue;
    private long longValue;
    private String strValue;
    private boolean bValue;

    private String name;
    private int type;

    public PersistentValue(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setValue(int value) {
        switch(type)
        {
            case INTEGER:
                intValue = value;
                break;
            case FLOAT:
                // Ints above 2^24 in magnitude are rounded when stored as float, e.g. 16777217
                // becomes 16777216.0f.
                floatValue = value;
                break;
            case LONG:
                longValue = value;
                break;
            case STRING:
                strValue = "" + value;
                break;
            case BOOLEAN:
                // Any non-zero value becomes true.
                bValue = (value !=0);
                break;
        }
    }

    public void setValue(float value) {
        switch(type)
        {
            case INTEGER:
                // The cast truncates toward zero, e.g. -2.7f becomes -2; NaN becomes 0.
                intValue = (int)value;
                break;
            case FLOAT:
                floatValue = value;
                break;
            case LONG:
                longValue = (long)value;
                break;
            case STRING:
                strValue = "" + value;
                break;
            case BOOLEAN:
                bValue = (value !=0);
                break;
        }
    }

    public void setValue(long value) {
        switch(type)
        {
            case INTEGER:
                // Narrowing keeps the low 32 bits, e.g. 4294967297L becomes 1.
                intValue = (int)value;
                break;
            case FLOAT:
                floatValue = value;
                break;
            case LONG:
                longValue = value;
                break;
            case STRING:
                strValue = "" + value;
                break;
            case BOOLEAN:
                bValue = (value !=0);
                break;
        }
    }

    public void setValue(String value) {
        switch(type)
        {
            case INTEGER:
                // A string that does not parse throws NumberFormatException, and the stored value
                // is left unchanged.
                intValue = Integer.parseInt(value);
                break;
            case FLOAT:
                floatValue = Units.parseFloat(value);
                break;
            case LONG:
                longValue = Long.parseLong(value);
                break;
            case STRING:
                strValue = value;
                break;
            case BOOLEAN:
                // Only the exact string "true" gives true, so "TRUE" or "1" give false; a null
                // string throws NullPointerException.
                bValue = value.equals("true");
                break;
        }
    }

    public void setValue(boolean value) {
        switch(type)
        {
            case INTEGER:
                intValue = value?1:0;
                break;
            case FLOAT:
                floatValue = value?1:0;
                break;
            case LONG:
                longValue = value?1:0;
                break;
            case STRING:
                strValue = value?"true":"false";
                break;
            case BOOLEAN:
                bValue = value;
                break;
        }
    }

    public int getInt()
    {
        int v = 0;
        switch(type)
        {
            case INTEGER:
                v = intValue;
                break;
            case FLOAT:
                v = (int)floatValue;
                break;
            case LONG:
                v = (int)longValue;
                break;
            case STRING:
                // A null or non-numeric strValue makes Integer.parseInt throw
                // NumberFormatException.
                v = Integer.parseInt(strValue);
                break;
            case BOOLEAN:
                v = (bValue)?1:0;
                break;
        }
        return v;
    }

    public float getFloat()
    {
        float v = 0;
        switch(type)
        {
            case INTEGER:
                v = intValue;
                break;
            case FLOAT:
                v = floatValue;
                break;
            case LONG:
                v = longValue;
                break;
            case STRING:
                v = Units.parseFloat(strValue);
                break;
            case BOOLEAN:
                v = (bValue)?1:0;
                break;
        }
        return v;
    }

    public long getLong()
    {
        long v = 0;
        switch(type)
        {
            case INTEGER:
                v = intValue;
                break;
            case FLOAT:
                v = (long)floatValue;
                break;
            case LONG:
                v = longValue;
                break;
            case STRING:
                v = Long.parseLong(strValue);
                break;
            case BOOLEAN:
                v = bValue?1:0;
                break;
        }
        return v;
    }

    public String getString()
    {
        String v = "";
        switch(type)
        {
            case INTEGER:
                v = "" + intValue;
                break;
            case FLOAT:
                // Java float formatting is used, e.g. 1.0f becomes "1.0".
                v = "" + floatValue;
                break;
            case LONG:
                v = "" + longValue;
                break;
            case STRING:
                v = strValue;
                break;
            case BOOLEAN:
                v = bValue?"true":"false";
                break;
        }
        return v;
    }

    public boolean getBoolean()
    {
        boolean v = true;
        switch(type)
        {
            case INTEGER:
                v = !(intValue == 0);
                break;
            case FLOAT:
                v = !(floatValue == 0);
                break;
            case LONG:
                v = !(longValue == 0);
                break;
            case STRING:
                // A null strValue throws NullPointerException.
                v = strValue.equals("true");
                break;
            case BOOLEAN:
                v = bValue;
                break;
            default:
                v = false;
                break;
        }
        return v;
    }

    /**
     * Each value is written with the editor call matching its type, so the typed getters in
     * Persistent read the same type back.
     */
    public void putValue(SharedPreferences.Editor saveprefs) {
        switch(type)
        {
            case INTEGER:
                saveprefs.putInt(name, intValue);
                break;
            case FLOAT:
                saveprefs.putFloat(name, floatValue);
                break;
            case LONG:
                saveprefs.putLong(name, longValue);
                break;
            case STRING:
                saveprefs.putString(name, strValue);
                break;
            case BOOLEAN:
                saveprefs.putBoolean(name, bValue);
                break;
        }
    }
}
