/*
 * Base for view animations, where a startAnimate of 0 means the item is idle. While isAnimating is
 * true, AnimationSet calls doAnimation() each frame. That call hands the subclass the elapsed time
 * since startAnimate and the time since the previous frame. A false result triggers commit, which
 * ends the run and marks the display updated.
 */
package briveto.gpsplot.gps.view;

import android.graphics.Canvas;

import java.text.DecimalFormat;

public abstract class AnimationItem {
	public static final int ACTION_SET = 0;
	/**
	 * Sender codes passed as the first argument of view.onAnimation.
	 */
	public static final int ANIMATION_HANDMOVE = 10000;
	public static final int ANIMATION_VIEWMOVE = 10001;
	public static final int ANIMATION_MAPHEIGHT = 10002;
	public static final int ANIMATION_BUTTON = 10003;
	public static final int ANIMATION_ROTATION = 10004;
	public static final int ANIMATION_VIEWZOOM = 10005;
	public static final int ANIMATION_EVENT = 10006;

	public int extra;
	public Object extraObject;

	protected NoniView view;
	protected long startAnimate;
	protected long currentAnimate;

	protected DecimalFormat df = new DecimalFormat("###.000000");
	protected DecimalFormat df1d = new DecimalFormat("#.0");

	public AnimationItem(NoniView view) {
		this.view = view;
		startAnimate = 0;
	}

	protected abstract boolean doAnimation(long curTime, int startDelay, int delay);

	public boolean doAnimation() {
		// This must be read before currentAnimate is overwritten. startAnimate also sets
		// currentAnimate, so the first frame's length counts from the start.
		int frame = (int) (System.currentTimeMillis() - currentAnimate);
		this.currentAnimate = System.currentTimeMillis();
		// A false result commits the item and reports it as stopped.
		if (!doAnimation(currentAnimate, (int) (currentAnimate - startAnimate), frame)) {
			commit();
			return false;
		}
		return true;
	}

	public void startAnimate() {
		this.currentAnimate = startAnimate = System.currentTimeMillis();
	}

	public void endAnimate() {
		startAnimate = 0;
	}

	protected void commit() {
		endAnimate();
		view.setDisplayUpdated(1001);
	}

	public void dspInfo(Canvas canvas) {
	}

	public boolean isAnimating() {
		return startAnimate != 0;
	}

	public void init() { }

}
