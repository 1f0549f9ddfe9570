/*
 * Base for per-pixel colour filters. process reads the source bitmap into an int array, splits
 * each pixel into four bytes, lets the subclass's pixel method rewrite them in place, repacks them
 * and writes the whole array into the target at the source's size. Only ARGB_8888 and RGB_565
 * sources are transformed. For other configs the error is logged and the pixels go to the target
 * unchanged.
 */
package briveto.gpsplot.tile.filter;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

abstract public class MyBitmapFilter {
	final static int R_r=0;
	final static int G_r=1;
	final static int B_b=2;
	final static int A_a=3;
	/**
	 * Holds one pixel array per thread id, sized to the first bitmap that thread filters and
	 * reused by its later calls. The lock covers only the map lookup, because each thread then
	 * works on its own array.
	 */
	private static HashMap<Long,int[]> pixelsBuffer=new HashMap<Long,int[]>();
	
	public void process(Bitmap src_, Bitmap target)
	{
		if (src_!=null) {
			Long tId=new Long(Thread.currentThread().getId());
			int[] pixels;
			synchronized (pixelsBuffer) {
				if (pixelsBuffer.containsKey(tId)) {
					pixels=pixelsBuffer.get(tId);
				} else {
					pixels=new int[src_.getWidth()*src_.getHeight()];
					pixelsBuffer.put(tId,pixels);
				}
			}
			int[] rgb=new int[4];
			src_.getPixels(pixels, 0, src_.getWidth(), 0, 0, src_.getWidth(), src_.getHeight());
			if (src_.getConfig()==Bitmap.Config.ARGB_8888) {
				for(int y=0;y!=src_.getHeight();y++){
					int by=y*src_.getWidth();
					for(int x=0;x!=src_.getWidth();x++){
						int c=pixels[by+x];
						// The lowest byte goes to index 0 and the highest to index 3. Alpha is
						// written back as it is unless the subclass changes it.
						rgb[0]=c       &0xff;
						rgb[1]=(c>>8 ) &0xff;
						rgb[2]=(c>>16) &0xff;
						rgb[3]=(c>>24) &0xff;
						pixel(rgb);
						pixels[by+x]=rgb[R_r] |rgb[G_r]<<8|rgb[B_b]<<16|rgb[A_a]<<24;
					}
				}
			} else if (src_.getConfig()==Bitmap.Config.RGB_565) {
				for(int y=0;y!=src_.getHeight();y++){
					int by=y*src_.getWidth();
					for(int x=0;x!=src_.getWidth();x++){
						// getPixels gives colour ints for this config too, so the channels sit in the
						// same bytes as above; they keep the 5, 6 and 5 bits the bitmap holds, and
						// alpha is opaque.
						int c=pixels[by+x];
						rgb[R_r]=(c)       &0xf8;
						rgb[G_r]=(c>>8 )&0xfc;
						rgb[B_b]=(c>>16) &0xf8;
						pixel(rgb);
						// Dropping the low bits keeps the 565 precision, so a filtered 0x17
						// becomes 0x10.
						rgb[R_r]=rgb[R_r]&0xf8;
						rgb[G_r]=rgb[G_r]&0xfc;
						rgb[B_b]=rgb[B_b]&0xf8;
						pixels[by+x]=rgb[R_r]|rgb[G_r]<< 8|rgb[B_b]<<16|0xff000000;
					}
				}
			} else {
				Log.e("MyBitmapFilter", "Unsuported config "+src_.getConfig());
			}
			target.setPixels(pixels, 0, src_.getWidth(), 0, 0, src_.getWidth(), src_.getHeight());
		}
	}
	
	/**
	 * Gets one pixel's four bytes, each 0–255, and must leave them in that range. Larger values
	 * would spill into the neighbouring byte when repacked.
	 */
	abstract protected void pixel(int[] rgb);

}
