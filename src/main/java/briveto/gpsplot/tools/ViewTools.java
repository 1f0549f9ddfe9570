/*
 * Static drawing helpers: outlined text, text kept inside a width, and bitmap draws that hold the
 * shared syncLibSKIA lock so they never run concurrently and skip null bitmaps.
 */
package briveto.gpsplot.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.Toast;

public class ViewTools {

	public static Object syncLibSKIA = new Object();
	public static int nbRecycle;

	/**
	 * The border paint is drawn at four one-pixel offsets before the fill, giving a one-pixel
	 * outline.
	 */
	public static void DrawText(Canvas c, String name, float x, float y, Paint p, Paint border) {
		c.drawText(name, x-1, y, border);
		c.drawText(name, x+1, y, border);
		c.drawText(name, x, y-1, border);
		c.drawText(name, x, y+1, border);

		c.drawText(name, x, y, p);
	}
	
	public static void DrawTextIn(Canvas c, String name, float x, float y, int width, Paint p, Paint border) {
		// Shift x so that half the text width stays at least 2 pixels away from both edges

		Rect bounds = new Rect();
		p.getTextBounds(name, 0, name.length(), bounds); 
		int w = bounds.right/2;
		
		// Example with width 100 and half width w=10: x=95 gives x+w=105 > 98, so x becomes 88;
		// x=5 gives x-w < 2, so x becomes 12.
		if (x+w > width-2) x+=width-2-x-w;
		x = (x-w < 2 ? x + (2+w-x) : x);
		
		DrawText(c, name, x, y, p, border);
	}

	public static void drawBitmapSync(Canvas c, Bitmap bmp, Matrix m, Paint p) {
		synchronized (syncLibSKIA) {
			if (bmp != null) {
				c.drawBitmap(bmp, m, p);
			}
		}
	}
	
	public static void drawBitmapSync(Canvas c, Bitmap bmp, float left, float top, Paint p) {
		synchronized (syncLibSKIA) {
			if (bmp != null) {
				c.drawBitmap(bmp, left, top, p);
			}
		}
	}
	
	public static void drawBitmapSync(Canvas c, Bitmap bmp, Rect src, Rect dst, Paint p) {
		synchronized (syncLibSKIA) {
			if (bmp != null) {
				c.drawBitmap(bmp, src, dst, p);
			}
		}
	}
	
	public static void drawBitmapSync(Canvas c, Bitmap bmp, Rect src, RectF dst, Paint p) {
		synchronized (syncLibSKIA) {
			if (bmp != null) {
				c.drawBitmap(bmp, src, dst, p);
			}
		}
	}
	
	private static Toast toastMsg = null;
}
