/*
 * Moves the map zoom step by step towards endZoom, sending each value through the view's
 * onAnimation until the target is reached.
 */
package briveto.gpsplot.gps.view;

public class NoniMapViewZoom extends AnimationItem {

	public double endZoom;
	
	public NoniMapViewZoom(NoniView view) {
		super(view);
		endZoom=view.getViewValue(NoniView.VALUE_VIEWZOOM);
	}

	protected boolean doAnimation(long curTime, int startDelay, int delay) {
		double cz=view.getViewValue(NoniView.VALUE_VIEWZOOM);
		// Speed scales with the gap, limited to 1..3. Example: a gap of 5 with delay 50 gives
		// 3*50/750 = 0.2 per step.
		double dt=Math.min(Math.max(1,Math.abs(endZoom-cz)),3)*delay/750;
		if (endZoom > cz) {
			cz += dt;
			// Clamping stops overshoot, so the cz != endZoom test ends the animation.
			if (cz>endZoom) cz=endZoom;
		} else {
			cz -= dt;
			if (cz<endZoom) cz=endZoom;
		}
		view.onAnimation(AnimationItem.ANIMATION_VIEWZOOM, 0, 0, cz, 0);			
		view.setDisplayUpdated(6001);
		return (cz!=endZoom);
	}
	
	protected void commit() {
		super.commit();
		view.onAnimation(AnimationItem.ANIMATION_VIEWZOOM, 0, 0, endZoom, 0);
	}
	
	public void setZoom(double z) {
		if (isAnimating()) {
			endZoom=z;
		}
		else {
			endZoom=z;
			// A running animation just picks up the new target.
			if (!isAnimating()) startAnimate();
		}
	}
	
}
