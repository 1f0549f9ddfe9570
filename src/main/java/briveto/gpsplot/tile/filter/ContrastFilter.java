/*
 * Stretches each channel away from 127 by 1.5, recentres it on 140 and clamps it to 0–255: 200
 * gives 73*150/100+140 = 249.
 */
package briveto.gpsplot.tile.filter;

public class ContrastFilter extends MyBitmapFilter {

	@Override
	protected void pixel(int[] rgb) {
		rgb[R_r]=(rgb[R_r]-127)*150/100+140;
		if (rgb[R_r]<0) rgb[R_r]=0;
		if (rgb[R_r]>255) rgb[R_r]=255;
		rgb[G_r]=(rgb[G_r]-127)*150/100+140;
		if (rgb[G_r]<0) rgb[G_r]=0;
		if (rgb[G_r]>255) rgb[G_r]=255;
		rgb[B_b]=(rgb[B_b]-127)*150/100+140;
		if (rgb[B_b]<0) rgb[B_b]=0;
		if (rgb[B_b]>255) rgb[B_b]=255;
	}

}
