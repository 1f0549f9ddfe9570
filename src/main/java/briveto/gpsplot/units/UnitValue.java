package briveto.gpsplot.units;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import briveto.gpsplot.gps.GPSTrackPoint;

/**
 * Class representing a value
 * Composed of a string representation of :
 * - The value
 * - The unit
 * </br>
 * Functions used for generating
 * - a string representation
 * - a draw in a canvas
 * </br>
 */
public class UnitValue {
    /**
     * The default title
     */
    public String title;
    /**
     * The sting representation of the value
     */
    public String value;
    /**
     * The associated unit string representation
     */
    public String unit;
    /**
     * The default number of characters to represent all units
     */
    public int defaultNbChar;
    /**
     * The associated gpsTrackPoint
     */
    public GPSTrackPoint gpsPoint;
    /**
     * The short format flag
     */
    protected boolean shortFmt;

    /**
     * Initialize the value
     */
    private void init() {
        // Defaults shared by every constructor. There is no value or unit, so toString() gives ""
        // until a set() call.
        title="Title";
        unit=null;
        value=null;
        shortFmt=false;
        defaultNbChar=3;
        gpsPoint=null;
    }

    /**
     * Constructor
     */
    public UnitValue() {
        this.init();
    }
    /**
     * Constructor
     * @param title the default title
     */
    public UnitValue(String title) {
        this.init();
        this.title=title;
    }
    /**
     * Constructor
     * @param displayType the short format flag
     */
    public UnitValue(boolean displayType) {
        this.init();
        this.shortFmt =displayType;
    }
    /**
     * Constructor
     * @param displayType the short format flag
     * @param title the default title
     */
    public UnitValue(boolean displayType, String title) {
        this.init();
        this.title=title;
        this.shortFmt =displayType;
    }

    /**
     * Set the unit value with parameter
     * @param v the UnitValue containing the value to set.
     * @return the object value
     */
    public UnitValue set(UnitValue v) {
        // Copies the displayed text, width hint and title only. shortFmt and gpsPoint keep this
        // object's own values.
        unit=v.unit;
        value=v.value;
        defaultNbChar=v.defaultNbChar;
        title=v.title;
        return this;
    }

    /**
     * Set the value and its unit
     * @param val The value string representation
     * @param uni The unit string representation
     * @return the object value
     */
    public UnitValue set(String val, String uni) {
        unit = uni;
        value=val;
        return this;
    }

    /**
     * Set the value
     * @param val The value in raw format
     * @return the object value
     */
    public UnitValue set(float val) {
        // Reuses the current unit. One decimal is allowed only when not in short format.
        return set(val, !shortFmt,unit);
    }

    /**
     * Set the value
     * @param val The value in raw format
     * @param decimal true to show one decimal for values below 100
     * @param innerUnit the unit string representation
     * @return the object value
     */
    protected UnitValue set(float val, boolean decimal, String innerUnit) {
        unit=innerUnit;
        // One decimal only below 100 in magnitude, e.g. 12.34 gives "12.3" but 123.4 gives "123".
        value=((Math.abs(val)<100.0f && decimal) ? Units.intdec1.format(val) : Units.intdec0.format(val));
        return this;
    }
    /**
     * Set the value
     * @param val The value in raw format
     * @param outerUnit the outer unit string representation
     * @param innerUnit the inner unit string representation (used below 1, value multiplied by 1000)
     * @return the object value
     */
    protected UnitValue set(float val, String outerUnit, String innerUnit) {
        // Values below 1, negatives included, switch to the inner unit scaled by 1000, e.g. 0.25
        // gives "250".
        if (val<1.0f) {
            value=Units.intdec0.format(val*1000.0f);
            unit=innerUnit;
        }
        else {
            if (shortFmt) {
                value=Units.intdec0.format(val);
                unit=outerUnit;
            }
            else if (val<10.0f) {
                value=Units.intdec2.format(val);
                unit=outerUnit;
            }
            else if (val<100.0f) {
                value=Units.intdec1.format(val);
                unit=outerUnit;
            }
            else {
                value=Units.intdec0.format(val);
                unit=outerUnit;
            }
        }

        return this;
    }
    /**
     * Set the value
     * @param val The value in raw format
     * @param innerValueScale the inner unit scale
     * @param innerUnit the inner unit string representation
     * @param outerValueScale the outer unit scale
     * @param outerUnit the outer unit string representation
     * @return the object value
     */
    protected UnitValue set(float val, float innerValueScale, String innerUnit, float outerValueScale, String outerUnit) {
        // From here on val is in the inner unit. innerValueScale must not be zero, since the
        // small-value branch divides by it.
        val = val * innerValueScale;
        if (val<0.1) {
            // Below 0.1 inner units, the raw value is rescaled by outerValueScale and by 1000 and
            // shown with outerUnit, e.g. raw 0.05 with both scales 1 gives "50".
            value=Units.intdec0.format(val/innerValueScale*outerValueScale*1000.0f);
            unit=outerUnit;
        }
        else if (val<1.0f) {
            // Between 0.1 and 1 inner units, 0.4567 gives "0.5" in short format and "0.457"
            // otherwise.
            if (shortFmt) {
                value=Units.intdec1.format(val);
            }
            else {
                value=Units.intdec3.format(val);
            }
            unit=innerUnit;
        }
        else if (shortFmt) {
            value=Units.intdec0.format(val);
            unit=innerUnit;
        }
        else if (val<10.0f) {
            value=Units.intdec2.format(val);
            unit=innerUnit;
        }
        else if (val<100.0f) {
            value=Units.intdec1.format(val);
            unit=innerUnit;
        }
        else {
            value=Units.intdec0.format(val);
            unit=innerUnit;
        }

        return this;
    }
    /**
     * Get the string representation of the value
     * @return the string
     */
    @Override
    public String toString() {
        // A missing part is dropped with its separating space. Both missing gives an empty string.
        return ((unit==null && value==null) ? "" : (unit==null ? value : (value==null ? unit : value + " " + unit)));
    }

    /**
     * Draw the value to string value at a specific location
     * @param canvas The canvas where the string is drawn
     * @param valuePaintColor The value color
     * @param unitPaintColor The unit color
     * @param outlineOffset The background outline render offset
     * @param valuePaintBackgroundColor The value background color
     * @param unitPaintBackgroundColor The unit background color
     * @param x The text x position
     * @param y The text y position
     * @param align The text alignment
     */
    public void draw(Canvas canvas, Paint valuePaintColor, Paint unitPaintColor, float outlineOffset, Paint valuePaintBackgroundColor, Paint unitPaintBackgroundColor, float x, float y, Paint.Align align) {
        // Rect.right serves as the text width. A part that is null keeps an empty Rect and adds 0
        // to the total.
        Rect valueWidth=new Rect();
        Rect unitSpaceWidth=new Rect();
        Rect unitWidth=new Rect();
        if (value!=null) {
            valuePaintColor.getTextBounds(value, 0, value.length(), valueWidth);
            if (unit!=null) {
                // The gap between value and unit is the width of "-", added only when both parts
                // exist.
                unitPaintColor.getTextBounds("-",0,1,unitSpaceWidth);
            }
        }
        if (unit!=null) {
            unitPaintColor.getTextBounds(unit,0,unit.length(),unitWidth);
        }

        float wString=valueWidth.right + unitSpaceWidth.right + unitWidth.right;
        // Both paints are switched to LEFT here and left that way, because alignment is applied by
        // moving x from the measured total width.
        valuePaintColor.setTextAlign(Paint.Align.LEFT);
        unitPaintColor.setTextAlign(Paint.Align.LEFT);
        // CENTER moves back by half the width, RIGHT by all of it, LEFT keeps x.
        if (align==Paint.Align.CENTER) {
            x-=(wString/2);
        }
        else if (align==Paint.Align.RIGHT) {
            x-=wString;
        }
        else if (align==Paint.Align.LEFT) {
        }
        if (value!=null) {
            // The outline is the text drawn four times, shifted by outlineOffset left, right, up
            // and down, before the main text so the main text stays on top.
            if (valuePaintBackgroundColor!=null) {
                canvas.drawText(value, x-outlineOffset, y, valuePaintBackgroundColor);
                canvas.drawText(value, x+outlineOffset, y, valuePaintBackgroundColor);
                canvas.drawText(value, x, y-outlineOffset, valuePaintBackgroundColor);
                canvas.drawText(value, x, y+outlineOffset, valuePaintBackgroundColor);
            }
            canvas.drawText(value,x,y,valuePaintColor);
            // The unit starts after the value and the gap.
            x+=valueWidth.right;
            x+=unitSpaceWidth.right;
        }
        if (unit!=null) {
            if (unitPaintBackgroundColor!=null) {
                canvas.drawText(unit, x-outlineOffset, y, unitPaintBackgroundColor);
                canvas.drawText(unit, x+outlineOffset, y, unitPaintBackgroundColor);
                canvas.drawText(unit, x, y-outlineOffset, unitPaintBackgroundColor);
                canvas.drawText(unit, x, y+outlineOffset, unitPaintBackgroundColor);
            }
            canvas.drawText(unit,x,y,unitPaintColor);
        }
    }

    /**
     * Draw the value to string value at a specific location
     * @param canvas The canvas where the string is drawn
     * @param valuePaintColor The value color
     * @param unitPaintColor The unit color
     * @param x The text x position
     * @param y The text y position
     * @param align The text alignment
     */
    public void draw(Canvas canvas, Paint valuePaintColor, Paint unitPaintColor, float x, float y, Paint.Align align) {
        // No outline: offset 0 and null background paints skip the outline passes.
        draw(canvas, valuePaintColor, unitPaintColor, 0, null, null, x, y, align);
    }
}
