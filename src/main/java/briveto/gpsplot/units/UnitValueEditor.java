package briveto.gpsplot.units;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import briveto.gpsplot.Global;

/**
 * Class of unit value used for editing
 */
public class UnitValueEditor {
    /**
     * Value format with 0 decimal
     */
    public final static int NODEC_VALUE=0;
    /**
     * Value format with 1 decimal
     */
    public final static int DEC_1_VALUE=1;
    /**
     * Value format with 2 decimals
     */
    public final static int DEC_2_VALUE=2;
    /**
     * Value format with 3 decimals
     */
    public final static int DEC_3_VALUE=3;
    /**
     * Lower value (as the sub unit like m instead of km)
     */
    public final static int LOW_VALUE=-1;
    /** Activity of the editor
     */
    public Activity activity;
    /**
     * The value
     */
    public String value;
    /**
     * The unit
     */
    public String unit;
    /**
     * The scale between the raw value and the string representation of the value
     */
    public float unitScale;
    /**
     * The number of decimal to report
     */
    public int valueFormat;
    /**
     * The editor id of the field value
     */
    public int valueEditor;
    /**
     * The not available value (the first value representing N/A)
     */
    public float naValue;

    /**
     * Initialise
     */
    private void init() {
        // naValue 0 means no N/A value exists, so empty input is an error. valueEditor LOW_VALUE
        // means no view is bound yet.
        value=null;
        unit=null;
        naValue=0;
        unitScale=1;
        valueFormat= DEC_3_VALUE;
        valueEditor=LOW_VALUE;
    }

    /***
     * Constructor
     */
    public UnitValueEditor(float nAValue) {
        init();
        naValue=nAValue;
    }

    /***
     * Constructor
     */
    public UnitValueEditor(float nAValue, int format) {
        init();
        valueFormat=format;
        naValue=nAValue;
    }

    /**
     * Set the value
     * @param value The value in raw format
     * @return the object value
     */
    public UnitValueEditor set(float value) {
        return this;
    }

    /**
     * Set the value with the low unit value
     * @param value The value in raw format
     * @return the object value
     */
    protected UnitValueEditor set(float value, float lowUnitScale, String lowUnit) {
        // unitScale is kept so getValue() can turn the edited text back into the raw value.
        unit=lowUnit;
        unitScale=lowUnitScale;
        // The parameter shadows the field: this scales the float argument, while this.value is the
        // string shown.
        value=value*lowUnitScale;
        // LOW_VALUE shows the sub unit by multiplying by 1000, e.g. 1.5 gives "1500". A
        // valueFormat matching no case leaves the previous string in place.
        switch (valueFormat) {
            case DEC_1_VALUE: this.value=Units.intdec1.format(value); break;
            case DEC_2_VALUE: this.value=Units.intdec2.format(value); break;
            case DEC_3_VALUE: this.value = Units.intdec3.format(value); break;
            case NODEC_VALUE: this.value=Units.intdec0.format(value); break;
            case LOW_VALUE: this.value=Units.intdec0.format(value*1000.0f); break;
        }
        return this;
    }

    /**
     * Get the string representation of the value
     * @return the string
     */
    @Override
    public String toString() {
        return ((unit==null && value==null) ? "" : (unit==null ? value : (value==null ? unit : value + " " + unit)));
    }

    /**
     * Set the editor parameter values
     * @param activity The activy owning the UnitValue display
     * @param textValueEditor The value textbox editor
     * @param textValueUnit The unit textbox editor
     */
    public void setEditor(Activity activity, int textValueEditor, int textValueUnit) {
        this.activity=activity;
        this.valueEditor=textValueEditor;

        // LOW_VALUE as a view id skips that view. The value id is stored in any case.
        if (value!=null &&  textValueEditor!=LOW_VALUE) {
            EditText textValue=(EditText) activity.findViewById(textValueEditor);
            textValue.setText(value);
        }
        if (unit!=null && textValueUnit!=LOW_VALUE) {
            TextView text=(TextView)  activity.findViewById(textValueUnit);
            text.setText(unit);
        }
    }

    /**
     * Get the edit value
     * @param errorIdAll The error message if the edited field is either missing or as a wrong value
     * @return The edited value
     * @throws Exception The kind of error encountered during the parsing of the editor field
     */
    public float getValue(int errorIdAll) throws Exception {
        return getValue(errorIdAll,errorIdAll);
    }

    /**
     * Get the edit value
     * @param errorIdMissing The error message if the edited field is missing
     * @param errorIdValue The error message if the edited field as a wrong value
     * @return The edited value
     * @throws Exception The kind of error encountered during the parsing of the editor field
     */
    public float getValue(int errorIdMissing, int errorIdValue) throws Exception {
        EditText textValue=(EditText) activity.findViewById(valueEditor);
        String val=textValue.getText().toString();
        // Blank input gives naValue when one is set, otherwise the missing-field error.
        if (val==null || val.trim().equals("")) {
            if (naValue==0) {
                throw new Exception(Global.application.getResources().getString(errorIdMissing));
            }
            else {
                return naValue;
            }
        }
        val=val.trim();
        // The message is resolved before parsing so every parse failure raises the same
        // errorIdValue error.
        Exception except=new Exception(Global.application.getResources().getString(errorIdValue));
        float v;
        try {
            // Float.parseFloat accepts only '.' as decimal separator, so "1,5" raises the value
            // error.
            v = Float.parseFloat(val);
            // Reverse of set(): undo the LOW_VALUE factor of 1000, then unitScale, e.g. "328.083"
            // with unitScale 3.28083 gives 100.
            if (valueFormat==LOW_VALUE) {
                v/=1000.0f;
            }
            v= v / unitScale;
        }
        catch (Exception e) {
            throw  except;
        }
        return v;
    }

    /**
     * Check if the value is valid (not N/A)
     * @param val The tested value
     * @return true if the value is valid
     */
    public boolean isValue(float val) {
        // With naValue set, anything below naValue+1 counts as N/A, e.g. naValue -10 accepts -9
        // and above. naValue 0 accepts everything.
        return naValue==0 || val>=naValue+1;
    }
}
