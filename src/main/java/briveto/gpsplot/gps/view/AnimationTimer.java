/*
 * Converts elapsed milliseconds into a fraction of duration for subclasses, clamped to 1.
 */
package briveto.gpsplot.gps.view;

public abstract class AnimationTimer extends AnimationItem {
	protected int duration;

	public AnimationTimer(NoniView view, int duration) {
		super(view);
		this.duration = duration;
	}
	
	protected abstract boolean doAnimation(long curTime, float percent);

	@Override
	public boolean doAnimation(long curTime, int startDelay, int delay) {
		float percent = ((float) startDelay) / duration;
		boolean res = doAnimation(curTime, Math.min(1, percent));
		// Forces the end once elapsed time exceeds duration: with a 750 ms duration and 900 ms
		// elapsed, the subclass gets 1 and the run stops even if it returns true.
		if (percent > 1.0f) res = false; 
		return res;
	}
}
