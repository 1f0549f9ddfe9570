/*
 * Passes every pixel through unchanged, so process just copies source pixels into the target.
 */
package briveto.gpsplot.tile.filter;

public class NullFilter extends MyBitmapFilter {

	@Override
	protected void pixel(int[] rgb) {
	}

}
