/*
 * Drives a button's alpha over a 5000 ms timer and reports each level to the view as
 * ANIMATION_BUTTON. The button fades in over the first 500 ms, holds full alpha, then fades out
 * over the last 500 ms. reset, force and end move startAnimate to jump between these phases. With
 * neverEnd set, the hold phase is pinned at the timer's midpoint until end is called.
 */
package briveto.gpsplot.gps.view;

public class AnimationButton extends AnimationTimer {
	private int buttonIdx;
	private boolean neverEnd;
	private int alpha;
	private boolean neverEndSent;
	private boolean neverEndDo;
	private int iDelta;
	private float fDelta;

	public AnimationButton(NoniView view, int buttonIdx, int alpha, boolean neverEnd) {
		super(view, 5000);
		this.buttonIdx = buttonIdx;
		this.neverEnd = neverEnd;
		this.alpha = alpha;
		this.neverEndSent = false;
		this.neverEndDo = false;
		iDelta = 500;
		// 500 / 5000 gives 0.1, the fraction of the timer that each fade uses.
		fDelta = (float) iDelta / duration;
	}

	@Override
	protected boolean doAnimation(long curTime, float percent) {
		if (percent < fDelta) {
			// The fade-in scales alpha linearly, so percent 0.05 gives half of alpha.
			view.onAnimation(AnimationItem.ANIMATION_BUTTON, buttonIdx, 0, (alpha * percent) / fDelta, 0);
			neverEndDo = true;
		} else if (percent >= 1 - fDelta) {
			// Mirrors the fade-out onto the fade-in scale: percent 0.96 becomes 0.04, which is 40%
			// of alpha. Because percent is replaced, this branch returns true, and the timer
			// itself ends the run once elapsed time passes duration.
			percent = (1 - percent);
			view.onAnimation(AnimationItem.ANIMATION_BUTTON, buttonIdx, 0, (alpha * percent) / fDelta, 0);
			neverEndDo = false;
		} else {
			neverEndDo = true;
			if (!neverEndSent) {
				view.onAnimation(AnimationItem.ANIMATION_BUTTON, buttonIdx, 0, alpha, 0);
			}
			neverEndSent = true;
			if (neverEnd) {
				// Setting elapsed time back to half the duration keeps the next frames inside the
				// hold phase.
				startAnimate = System.currentTimeMillis() - duration / 2;
			}
		}
		return !(percent >= 1);
	}

	@Override
	protected void commit() {
		super.commit();
		neverEndSent = false;
		view.onAnimation(AnimationItem.ANIMATION_BUTTON, buttonIdx, 0, 0, 0);
	}

	public void reset() {
		neverEndSent = false;
		if (!isAnimating()) {
			startAnimate();
		} else if (System.currentTimeMillis() - startAnimate > iDelta) {
			currentAnimate = System.currentTimeMillis();
			startAnimate = currentAnimate - iDelta;
		}
	}

	public void force() {
		neverEndSent = false;
		currentAnimate = System.currentTimeMillis();
		startAnimate = currentAnimate - iDelta;
	}

	public void end() {
		neverEndSent = false;
		neverEndDo = false;
		if (isAnimating()) {
			currentAnimate = System.currentTimeMillis();
			if (currentAnimate - startAnimate < iDelta) {
				// During the fade-in, elapsed e becomes duration minus e, so the fade-out starts
				// from the same alpha: e = 200 (40%) becomes 4800, which is also 40%.
				startAnimate = currentAnimate - duration + (currentAnimate - startAnimate);
			} else if (currentAnimate - startAnimate < duration - iDelta) {
				// In the hold phase this jumps to the start of the fade-out, while a fade-out
				// already under way is kept.
				startAnimate = currentAnimate - duration + iDelta;
			}
		}
	}

	@Override
	public void startAnimate() {
		super.startAnimate();
		neverEndSent = false;
	}

	@Override
	public void endAnimate() {
		super.endAnimate();
		neverEndSent = false;
	}

	@Override
	public void init() {
		super.init();
		// After a pause, a neverEnd button that was last fading in or holding is put back in the
		// hold phase.
		if (neverEnd && neverEndDo) {
			startAnimate = System.currentTimeMillis() - duration / 2;
		}
	}
	
	public void setNeverEnd(boolean neverEnd) {
		this.neverEnd = neverEnd;
	}
	
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
}
