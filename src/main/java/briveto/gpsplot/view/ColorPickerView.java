/*
 * Shows a 7 by 4 grid of color cells above a sample line and lets a tap pick a cell. The chosen
 * value packs the cell index in its low 8 bits and a line width from bit 8 up. onDraw lays out the
 * cells and stores their corners, which onTouchEvent then hit-tests, so taps only select after a
 * first draw.
 */
package briveto.gpsplot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import briveto.gpsplot.Global;

public class ColorPickerView extends MyView
{
    private PointF colorPos[];
    private Paint paint, pExemple, pExempleOutline;
    private float colorSize, exHeight;
    private int color;

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ColorPickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ColorPickerView(Context context)
    {
        super(context);
    }

    @Override
    protected boolean initData()
    {
        // When the superclass reports true, return at once without creating the paints or cells.
        if(super.initData())
            return true;

        paint = new Paint();
        pExemple = new Paint();
        pExemple.setStyle(Paint.Style.STROKE);
        pExempleOutline = new Paint();
        pExempleOutline.setStyle(Paint.Style.STROKE);
        pExempleOutline.setColor(Color.WHITE);

        // 7 columns x 4 rows of color cells
        colorPos = new PointF[28];
        for(int i = 0 ; i != 28 ; i++)
            colorPos[i] = new PointF();

        return false;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // The bottom band for the sample line is 30 density-scaled pixels, or 30 while the density
        // is still 0.
        exHeight = 30f*Global.density; if(exHeight == 0.f) exHeight = 30.f;
        // Cells are square and sized to fit both ways; at 700 by 430 with a 30 band, min(100, 100)
        // gives 100.
        colorSize = Math.min(getWidth()/7, (getHeight()-exHeight)/4);

        float ox = (getWidth()-colorSize*7f)/2f, oy = (getHeight()-colorSize*4f-exHeight)/2f;
        for(int j = 0, c = 0 ; j != 4 ; j++)
            for(int i = 0 ; i != 7 ; i++, c++)
            {
                colorPos[c].set(i*colorSize+ox+1, j*colorSize+oy+1);
                final int cv;
                if(Global.colors != null)
                    cv = Global.getColor(c);
                else
                    cv = Color.rgb(j*255/3, i*255/6, 0);

                // The selected cell gets a light square 2 pixels larger on its top and left, drawn
                // first so the cell covers its middle.
                if(c == (color&0xFF))
                {
                    paint.setColor(0xfff0f0f0); // neutral color
                    canvas.drawRect(colorPos[c].x-2, colorPos[c].y-2, colorPos[c].x+colorSize, colorPos[c].y+colorSize, paint);
                }

                paint.setColor(cv);
                // Each cell is drawn 2 pixels smaller than its pitch, leaving a gap between cells.
                canvas.drawRect(colorPos[c].x, colorPos[c].y, colorPos[c].x+colorSize-2, colorPos[c].y+colorSize-2, paint);
            }

        if(Global.colors != null)
        {
            pExemple.setColor(Global.getColor(color));
            pExemple.setStrokeWidth(Global.getColorWidth(color));
            pExempleOutline.setStrokeWidth(Global.getColorWidthOut(color));
        }
        else
        {
            pExemple.setColor(Color.rgb(0, 255, 0));
            pExemple.setStrokeWidth(10);
            pExempleOutline.setStrokeWidth(12);
        }
        // The wider white outline goes first so the colored line lies on top of it.
        canvas.drawLine(0, getHeight()-exHeight/2, getWidth(), getHeight()-exHeight/2, pExempleOutline);
        canvas.drawLine(0, getHeight()-exHeight/2, getWidth(), getHeight()-exHeight/2, pExemple);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Hit areas match the drawn cells without the gaps; before any draw every corner
                // is 0 and the size 0, so nothing matches.
                for(int c = 0 ; c != colorPos.length ; c++)
                    if(event.getX() >= colorPos[c].x && event.getX() < colorPos[c].x+colorSize-2
                        && event.getY() >= colorPos[c].y && event.getY() < colorPos[c].y+colorSize-2)
                    {
                        // Replaces the index and keeps width bits 8 to 15; width bits above those
                        // are dropped.
                        color = (color&0xFF00)|c;
                        invalidate();
                        break;
                    }
                break;
        }

        return true;
    }

    public void setColorWidth(int w)
    {
        // Keeps the index and puts the width above it; width 3 with index 5 gives 0x305.
        color = (color&0xFF)|(w<<8);
        invalidate();
    }
    public int getColorWidth()
    {
        return color>>8;
    }
    public void setColor(int color)
    {
        this.color = color;
        invalidate();
    }
    public int getColor()
    {
        return color;
    }
}
