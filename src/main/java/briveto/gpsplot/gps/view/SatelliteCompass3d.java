/*
 * Extends the compass with a user-controlled viewpoint: alpha and beta start from persisted
 * values, and drags rotate (horizontal) and tilt (vertical) the view through setView. The pair is
 * persisted when the finger lifts, and base-class touch handling runs first.
 */
package briveto.gpsplot.gps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import briveto.gpsplot.Global;
import briveto.gpsplot.gps.MyDirection;

public class SatelliteCompass3d extends SatelliteCompass {
	
	private float prevX = 0f;
	private float prevY = 0f;
	
	
	public SatelliteCompass3d (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public SatelliteCompass3d (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SatelliteCompass3d (Context context)
	{
		super(context);
	}
	
	@Override
	protected boolean initData()
	{
		if (super.initData())
			return true;

		alpha = Global.persistant.getSatellite3dViewAlpha();
		beta =  Global.persistant.getSatellite3dViewBeta();


		return true;
	}


	public void setView(int alpha, int beta)
	{
		if (this.alpha != alpha)
		{
			vueChanged = true;
			this.alpha = MyDirection.round(alpha);
		}

		// Beta is accepted only strictly between 2 and 90, that is 3 to 89; alpha changes are
		// always taken after rounding.
		if (beta > 2 && beta < 90)
		if (this.beta != beta)
		{
			vueChanged = true;
			this.beta = MyDirection.round(beta);
		}

		if (vueChanged)
			this.invalidate();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The base class consumes moves while bearing mode is on, so those drags do not rotate the
		// view.
		if (super.onTouchEvent(event))
			return true;
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				prevX = event.getX();
				prevY = event.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				float dx, dy;
				// Example: 20 pixels right at dspScale 1 lowers alpha by 10 degrees; dragging down
				// raises beta.
				dx = (event.getX() - prevX) / 2 / dspScale;
				dy = (event.getY() - prevY) / 2 / dspScale;
				setView(Math.round(alpha - dx), Math.round(beta + dy));
				prevX = event.getX();
				prevY = event.getY();
				break;

			case MotionEvent.ACTION_UP:
				Global.persistant.setSatellite3dView(alpha, beta);
				break;
				
			default:
				return false;
		}

		return true;
	}
}
