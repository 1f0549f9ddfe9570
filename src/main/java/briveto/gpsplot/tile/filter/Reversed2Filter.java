/*
 * Inverts near-grey pixels, where each channel is within 29 of their mean, and darkens other
 * pixels by 40 per channel: (200,200,210) has mean 203 and becomes (55,55,45).
 */
package briveto.gpsplot.tile.filter;

public class Reversed2Filter extends MyBitmapFilter {

	@Override
	protected void pixel(int[] rgb) {
		int avr=(rgb[R_r]+rgb[G_r]+rgb[B_b])/3;
		if (Math.abs(rgb[R_r]-avr)<30
				&& Math.abs(rgb[G_r]-avr)<30
				&& Math.abs(rgb[B_b]-avr)<30) {
			rgb[R_r]=rgb[R_r]^0xff;
			rgb[G_r]=rgb[G_r]^0xff;
			rgb[B_b]=rgb[B_b]^0xff;
		} else {
			if (rgb[R_r]>=40) rgb[R_r]-=40; else rgb[R_r]=0;
			if (rgb[G_r]>=40) rgb[G_r]-=40; else rgb[G_r]=0;
			if (rgb[B_b]>=40) rgb[B_b]-=40; else rgb[B_b]=0;
		}
	}

}
