/*
 * Draws a compass-style indicator: a circle with eight ticks and an arrow polygon turned to a
 * stored direction. set rounds the direction and asks for a redraw; onDraw picks brighter or
 * darker paints by enabled state and passes them to the static drawArrow, which can also be called
 * with other paints.
 */
package briveto.gpsplot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import briveto.gpsplot.tools.FastMath;
import briveto.gpsplot.units.Units;

public class DirectionView extends View
{
    public DirectionView(Context context)
    {
        super(context);
    }

    public DirectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DirectionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    private int direction;
    private Paint pBorder, pArrow;
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        if(pBorder == null)
        {
            pBorder = new Paint();
            pBorder.setAntiAlias(true);
            pBorder.setStyle(Paint.Style.STROKE);
        }
        
        if(pArrow == null)
        {
            pArrow = new Paint();
            pArrow.setAntiAlias(true);
            pArrow.setStyle(Paint.Style.FILL);
        }
        
        if(isEnabled())
        {
            pBorder.setColor(0xff888888);
            pArrow.setColor(0xFFFFFFFF);
        }
        else
        {
            pBorder.setColor(0xff444444);
            pArrow.setColor(0xff888888);
        }
        
        // The border paint serves both as the rose paint and as the arrow outline; the radius is
        // half the smaller side.
        drawArrow(canvas, direction, getWidth()/2, getHeight()/2, Math.min(getWidth(), getHeight())/2, pBorder, pBorder, pArrow);
    }
    
    public static void drawArrow(Canvas canvas, int dir, float cx, float cy, float r, Paint pUnit, Paint pBorder, Paint pArrow)
    {
        // Points use x = sin and y = -cos, so 0 points up and larger values turn clockwise; a
        // direction failing Units.isDirectionValid is drawn as 0.
        if(!Units.isDirectionValid(dir)) dir = 0;
        final float r0 = r-1;

        // unit
        if(pUnit != null)
        {
            canvas.drawCircle(cx, cy, r0, pUnit);
            
            final float r1 = r0*0.85f;
            // Each tick runs from 85% of the radius to the edge, one every 45 steps, eight in all.
            for(int i = 0 ; i < 360 ; i += 45)
                canvas.drawLine(cx+r1*FastMath.sin(i), cy-r1*FastMath.cos(i),
                        cx+r0*FastMath.sin(i), cy-r0*FastMath.cos(i), pUnit);
        }

        // arrow
        Path path = new Path();
        final float r1 = r0-2, r2 = r0*0.75f, r3 = r0*0.4f, r4 = r0*0.7f;
        
        // The outline is symmetric about dir: tip at dir, wings at ±65, inner notches at ±40, tail
        // corners at ±150 and the tail notch at 180, with 210 and 320 standing for -150 and -40.
        path.moveTo(cx+r1*FastMath.sin(dir), cy-r1*FastMath.cos(dir));
        path.lineTo(cx+r2*FastMath.sin(dir+65), cy-r2*FastMath.cos(dir+65));
        path.lineTo(cx+r3*FastMath.sin(dir+40), cy-r3*FastMath.cos(dir+40));
        path.lineTo(cx+r1*FastMath.sin(dir+150), cy-r1*FastMath.cos(dir+150));
        path.lineTo(cx+r4*FastMath.sin(dir+180), cy-r4*FastMath.cos(dir+180));
        path.lineTo(cx+r1*FastMath.sin(dir+210), cy-r1*FastMath.cos(dir+210));
        path.lineTo(cx+r3*FastMath.sin(dir+320), cy-r3*FastMath.cos(dir+320));
        path.lineTo(cx+r2*FastMath.sin(dir+295), cy-r2*FastMath.cos(dir+295));
        path.close();
        
        canvas.drawPath(path, pArrow);
        // A null pBorder leaves the arrow without an outline.
        if(pBorder != null)
            canvas.drawPath(path, pBorder);
    }
    
    public void set(float dir)
    {
        direction = Math.round(dir);
        invalidate();
    }
}
