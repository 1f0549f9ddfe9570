/*
 * Counts down eventTime milliseconds and, once the time has run out, reports ANIMATION_EVENT with
 * eventIdx to the view; end cancels without reporting.
 */
package briveto.gpsplot.gps.view;

public class AnimationEvent extends AnimationTimer {
	private int eventIdx;

	public AnimationEvent(NoniView view, int eventIdx, int eventTime) {
		super(view, eventTime);
		this.eventIdx = eventIdx;
	}
	
	@Override
	protected boolean doAnimation(long curTime, float state) {
		return !(state>=1);
	}

	@Override
	protected void commit() {
		super.commit();
		view.onAnimation(AnimationItem.ANIMATION_EVENT, eventIdx, 0, 0, 0);
	}
	
	public void end() {
		endAnimate();
	}
	
	public void reset() {
		if (!isAnimating()) {
			startAnimate();
		} else {
			// While running, restarts the countdown from the last frame's time.
			startAnimate = currentAnimate;
		}
	}
}
