/*
 * Inverts each colour channel by XOR with 0xff, so 30 becomes 225, and keeps alpha.
 */
package briveto.gpsplot.tile.filter;

public class ReversedFilter extends MyBitmapFilter {

	@Override
	protected void pixel(int[] rgb) {
		rgb[R_r]=rgb[R_r]^0xff;
		rgb[G_r]=rgb[G_r]^0xff;
		rgb[B_b]=rgb[B_b]^0xff;
	}

}
