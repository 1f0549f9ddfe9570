/*
 * Turns a view direction value from startDir to endDir over 750 ms, easing out with a sine curve
 * and snapping to endDir on commit.
 */
package briveto.gpsplot.gps.view;

import briveto.gpsplot.gps.MyDirection;

public class AnimationRotation extends AnimationTimer {
	int startDir;
	int endDir;
	int valueId;
	
	public AnimationRotation(NoniView view, int valueId) {
		super(view, 750);
		this.valueId = valueId;
		endDir = (int) view.getViewValue(valueId);
		startDir = (int) view.getViewValue(valueId);
	}

	@Override
	protected boolean doAnimation(long curTime, float state) {
		// sin(state·π/2): state 0.5 applies about 0.707 of the MyDirection.diff offset.
		float fade = (float) Math.sin(state * Math.PI / 2);
		view.onAnimation(AnimationItem.ANIMATION_ROTATION, valueId, 0, startDir + MyDirection.diff(startDir, endDir) * fade, 0);
		view.setDisplayUpdated(5001);
		// Always true, so the AnimationTimer ends the run once duration has elapsed.
		return true;
	}

	@Override
	protected void commit() {
		super.commit();
		view.onAnimation(AnimationItem.ANIMATION_ROTATION, valueId, 0, endDir, 0);
	}

	public void set(int dir) {
		// A repeated target during a run is ignored. Otherwise the run starts from the shown
		// value, and only if that value differs from the target.
		if (!isAnimating() || dir != endDir) {
			startDir = (int) view.getViewValue(valueId);
			endDir = dir;
			if (startDir != endDir)
				startAnimate();
		}
	}
}
