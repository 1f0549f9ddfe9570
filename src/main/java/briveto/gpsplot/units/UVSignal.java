/*
 * Shows a signal strength with one decimal, titled from resources when the application is
 * available; zero or negative strengths clear the value.
 */
package briveto.gpsplot.units;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;

public class UVSignal extends UnitValue
{
	public UVSignal()
	{
		if (Global.application != null)
			title = Global.application.getResources().getString(R.string.signal);		
	}

	public UVSignal(String prefix) {
		super(prefix);
	}
	
	@Override
	public UVSignal set(float strength) {
		
		if (strength > 0)
			set(Units.intdec1.format(strength), null);
		else
			set(null, null);
		
		return this;
	}
}
