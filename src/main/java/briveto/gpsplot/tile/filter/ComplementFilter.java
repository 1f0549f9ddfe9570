/*
 * Each channel becomes 255 minus the mean of the other two, then goes through a table built once
 * from 256·tan(i/180), capped at 255: a value of 90 maps to 139.
 */
package briveto.gpsplot.tile.filter;

public class ComplementFilter extends MyBitmapFilter {

	static int[] CORR=null; 
	
	public ComplementFilter(){
		if (CORR==null) {
			CORR=new int[256];
			for (int i=0;i!=256;i++) {
				int r=(int)(256*Math.tan(i/180.));
				if (r>255) r=255;
				CORR[i]=r;
			}
		}
	}
	
	
	@Override
	protected void pixel(int[] rgb) {
		int r=255-(rgb[G_r]+rgb[B_b])/2;
		if (r<0) r=0;
		r=CORR[r];
		int g=255-(rgb[B_b]+rgb[R_r])/2;
		if (g<0) g=0;
		g=CORR[g];
		int b=255-(rgb[R_r]+rgb[G_r])/2;
		if (b<0) b=0;
		b=CORR[b];
		rgb[R_r]=r;
		rgb[G_r]=g;
		rgb[B_b]=b;
	}

}
