/*
 * Hooks a list of AnimationItem objects into Android's view animation. Each applyTransformation
 * call runs every item that is animating and then calls view.invalidateIfUpdated. The Android
 * animation gets an effectively endless duration, so it keeps ticking while the items start and
 * stop by themselves.
 */
package briveto.gpsplot.gps.view;

import android.graphics.Canvas;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Vector;

public class AnimationSet extends Animation {
	protected NoniView view;

	private Vector<AnimationItem> animation;
	/**
	 * Static counter that gives each instance a distinct log tag.
	 */
	private static int number;
	private String ANIM_NAME;
	private boolean viewAnimating;

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		for (int i=0; i != animation.size(); i++)
			if (animation.get(i).isAnimating())
				animation.get(i).doAnimation();
		super.applyTransformation(interpolatedTime, t);
		view.invalidateIfUpdated();
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		Log.d(ANIM_NAME, "initialize(" + width + "," + height + "," + parentWidth + ","+parentHeight+")");
		// Reapplied here so the frame callbacks keep coming.
		setDuration(Long.MAX_VALUE);
		super.initialize(width, height, parentWidth, parentHeight);
	}

	public AnimationSet(NoniView view) {
		this.view = view;
		number++;
		ANIM_NAME = "AnimationSet(" + number + ")";
		animation = new Vector<AnimationItem>();
		setDuration(Long.MAX_VALUE);
	}

	public void add(AnimationItem anim) {
		animation.add(anim);
	}

	public void dspInfo(Canvas canvas) {
	}
	
	public void pauseAnimate() { }

	public void endAnimate() {
		pauseAnimate();
		for (int i=0; i != animation.size(); i++) {
			// Running items are committed first so they send their final value before being
			// stopped.
			if (animation.get(i).isAnimating())
				animation.get(i).commit();
			animation.get(i).endAnimate();
		}
	}
	
	public void resume() {
		init();
	}
	
	public void init() {
		for (int i=0; i != animation.size(); i++)
			animation.get(i).init();
		view.invalidate();
	}

	public void startAnimation() {
		// viewAnimating is only ever set here, so later calls do nothing.
		if (!viewAnimating) {
			view.startAnimation(this);
			viewAnimating = true;
		}
	}
}
