/*
 * Draws a bar chart of satellite signal levels across the whole view, one rounded bar per
 * satellite slot, each filled to its level in its fade colour and labelled with its PRN.
 */
package briveto.gpsplot.gps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

public class SatelliteGraph extends SatelliteView {
	
	public SatelliteGraph(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public SatelliteGraph(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SatelliteGraph(Context context)
	{
		super(context);
	}

	
	@Override
	protected void myDraw(Canvas canvas)
	{
		// draw graph
		int barColor;
		float signalLevel;
		float level;
		String id;
		RectF r;
		float barSpacer = 3 * dspScale;
		float idsize = 16 * dspScale;

		r = new RectF();
		
		// At least five bars are drawn, reading satellites up to index nbBar-1; nbBar is a float
		// so bar edges use real division, for example 8 bars on 400 pixels are 50 pixels each.
		float nbBar = Math.max(satAnim.nbSat, 5f); /* minimum 5 bars */
		for (int i = 0; i < nbBar; i++)
		{
			id = "";
			signalLevel = satAnim.satellites[i].getSignalLevel();
			level = Math.min(signalLevel / 45f, 1f);
			barColor = Math.round(satAnim.satellites[i].getExtra1() * NB_FADE_COLOR);
			// Empty slots (PRN 0) get an empty label.
			if (satAnim.satellites[i].getPrn() != 0)
				id += satAnim.satellites[i].getPrn();
			
			// barre + border
			r.set(width * i / nbBar + 1, 1, width * (i + 1) / nbBar - 1, height - 1);
			canvas.drawRoundRect(r, barSpacer, barSpacer, pBarBorder);
			
			// barre level
			r.set(width * i / nbBar + 2, (int) ((height - 3) * (1.0 - level)), width * (i + 1) / nbBar - 2, height - 2);
			pBar.setColor(FADE_COLOR[barColor]);
			canvas.drawRoundRect(r, barSpacer, barSpacer, pBar);
			
			// id satellite 
			pId.setTextSize(Math.round(satAnim.satellites[i].getExtra2() * idsize));
			canvas.drawText(id, (r.right + r.left) / 2, r.bottom - 6 * dspScale, pId);
		}
	}
	
	@Override
	protected void onAnimation(int sender, int item, int action, double v, double v2)
	{
		super.onAnimation(sender, item, action, v, v2);
	}
	

	@Override
	public double getViewValue(int v)
	{
		return super.getViewValue(v);
	}
}
