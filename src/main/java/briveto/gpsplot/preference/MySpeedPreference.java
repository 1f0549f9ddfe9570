/*
 * Edit-text preference for a speed. It accepts digits with a decimal point and shows the stored
 * number formatted through UVSpeed as its summary. It also refreshes the summary as soon as an
 * edit is submitted.
 */
package briveto.gpsplot.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.View;

import briveto.gpsplot.units.UVSpeed;

public class MySpeedPreference extends EditTextPreference {
	private View view;
	private String defaultValue="0";
	protected UVSpeed uv;
	
	public MySpeedPreference(Context context) {
		super(context);
		init(null);
	}
	
	public MySpeedPreference(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(attrs);
	}
	
	public MySpeedPreference(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		init(attrs);
	}
	
	protected void init(AttributeSet attrs) {
		uv=new UVSpeed(false);
		// The key listener allows no sign but does allow a decimal point.
		this.getEditText().setKeyListener(DigitsKeyListener.getInstance(false,true));
		
		if (attrs!=null) {
			// The default is read with no namespace and stays "0" when it is absent.
			String dv=attrs.getAttributeValue(null, "defaultValue");
			if (dv!=null)
				defaultValue=dv;
		}
	}
	
	protected String getStringValue() {
		return getSharedPreferences().getString(getKey(),defaultValue);
	}

	protected float getValue(String value) {
		// Any parse failure, such as an emptied field, yields the default, which the app then uses.
		float f=Float.parseFloat(defaultValue);
		try {
			f=Float.parseFloat(value);
		} catch(Exception ex) {
			
		}

		return f;
	}
	
	protected boolean callChangeListener(Object newValue) {
		if (view!=null) {
			// The summary shows newValue, which is stored only once this returns true.
			setSummary(uv.set(getValue(String.valueOf(newValue))).toString());
			super.onBindView(view);
		}
		return super.callChangeListener(newValue);
	}
	
	@Override
	protected void onBindView(View view) {
		this.view=view;
		
		// Without a stored value, the default string is formatted.
		setSummary(uv.set(getValue(getStringValue())).toString());
		super.onBindView(view);
	}
}
