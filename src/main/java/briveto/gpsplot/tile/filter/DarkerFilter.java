/*
 * Lowers each colour channel by 40, stopping at 0, and leaves alpha unchanged.
 */
package briveto.gpsplot.tile.filter;

public class DarkerFilter extends MyBitmapFilter {

	@Override
	protected void pixel(int[] rgb) {
		if (rgb[R_r]>=40) rgb[R_r]-=40; else rgb[R_r]=0;
		if (rgb[G_r]>=40) rgb[G_r]-=40; else rgb[G_r]=0;
		if (rgb[B_b]>=40) rgb[B_b]-=40; else rgb[B_b]=0;
	}

}
