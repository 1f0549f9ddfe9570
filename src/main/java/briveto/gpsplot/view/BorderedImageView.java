/*
 * Draws the image, then a rectangular frame inside the view's edges, using the top padding as the
 * stroke width and the color given to setBorderColor; the frame is skipped while either is 0.
 */
package briveto.gpsplot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BorderedImageView extends ImageView
{
    public BorderedImageView(Context context)
    {
        super(context);
    }

    public BorderedImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public BorderedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private Paint paint;
    private int borderColor;

    public void setBorderColor(int color)
    {
        borderColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(getPaddingTop() != 0 && borderColor != 0)
        {
            if(paint == null)
            {
                paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
            }
            paint.setStrokeWidth(getPaddingTop());
            paint.setColor(borderColor);
            // The stroke is centered on the rectangle, so insetting by half its width keeps it
            // inside the view; with padding 6, w is 3 and the stroke covers 0 to 6.
            float w = getPaddingTop()/2;
            canvas.drawRect(w, w, getWidth()-w, getHeight()-w, paint);
        }
    }
}
