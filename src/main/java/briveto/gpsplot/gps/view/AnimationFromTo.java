/*
 * Interpolates one or two view values linearly from a start to a target over 750 ms, sending each
 * frame's position to the view under sender.
 */
package briveto.gpsplot.gps.view;

public class AnimationFromTo extends AnimationTimer {
	int sender;
	int value1;
	int value2;

	double endX;
	double startX;
	double endY;
	double startY;

	public AnimationFromTo(NoniView view, int sender, int value1, int value2) {
		super(view, 750);
		this.sender = sender;
		this.value1 = value1;
		this.value2 = value2;
		endX = view.getViewValue(value1);
		startX = endX;
		endY = view.getViewValue(value2);
		startY = endY;
	}

	public AnimationFromTo(NoniView view, int sender, int value1) {
		super(view, 750);
		this.sender = sender;
		this.value1 = value1;
		// A value2 of -1 marks a single value, and Y then stays 0.
		this.value2 = -1;
		endX = view.getViewValue(value1);
		startX = endX;
		endY = 0;
		startY = endY;
	}

	@Override
	protected boolean doAnimation(long curTime, float state) {
		double fade = state;
		double ifade = 1 - fade;
		// Linear blend: with start 0, end 10 and state 0.3, the position is 3.
		double posX = startX * ifade + endX * fade;
		double posY = startY * ifade + endY * fade;
		// Once within 1e-7 of the target the run stops, and commit sends the exact target.
		if (Math.abs(posX - endX) + Math.abs(posY - endY) < 0.0000001)
			return false;
		view.onAnimation(sender, 0, 0, posX, posY);
		view.setDisplayUpdated(4001);
		return true;
	}

	@Override
	protected void commit() {
		super.commit();
		view.onAnimation(sender, 0, 0, endX, endY);
	}

	public void set(double X, double Y) {
		if (!isAnimating()) {
			// When idle, the stored target is refreshed from the view so the comparison below uses
			// the value actually shown.
			endX = view.getViewValue(value1);
			if (value2 != -1)
				endY = view.getViewValue(value2);
		}
		if ((endX != X) || (endY != Y)) {
			// A new target starts from the value currently shown and restarts the full 750 ms, so
			// retargeting during a run does not jump.
			startX = view.getViewValue(value1);
			if (value2 != -1)
				startY = view.getViewValue(value2);
			this.endX = X;
			this.endY = Y;
			startAnimate();
		}
	}

	public void set(double X) {
		set(X, 0);
	}
}
