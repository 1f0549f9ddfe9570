/*
 * Moves one view value toward a target at a constant speed in units per second. It reads the
 * current value from the view each frame and commits the target once it is reached.
 */
package briveto.gpsplot.gps.view;

public class AnimationFormToLin extends AnimationItem {
	public double speed;
	public double end;
	public int value;
	private int sender;

	public AnimationFormToLin(NoniView view, int sender, int value) {
		super(view);
		this.speed = -1;
		this.value = value;
		this.sender = sender;
		end = -1;
	}

	@Override
	protected boolean doAnimation(long curTime, int startDelay, int delay) {
		double pos = view.getViewValue(value);
		// The step is speed per second times the frame time, so speed 10 with a 50 ms frame gives
		// 0.5.
		double spd = speed * delay / 1000;
		if (end > pos) {
			pos += spd;
			if (pos > end)
				pos = end;
		} else {
			pos -= spd;
			if (pos < end)
				pos = end;
		}
		view.onAnimation(sender, 0, 0, pos, 0);
		view.setDisplayUpdated(3001);
		return pos != end;
	}

	@Override
	protected void commit() {
		super.commit();
		view.onAnimation(sender, 0, 0, end, 0);
	}

	public void set(double v) {
		set(v, this.speed);
	}

	public void set(double v, double speed) {
		this.speed = speed;
		// While no speed is set (-1), the first target value also becomes the speed.
		if (this.speed == -1)
			this.speed = v;
		// The first target is applied at once, and the started animation commits on its next frame
		// because the value already equals end.
		if (end == -1) {
			end = v;
			view.onAnimation(sender, 0, 0, end, 0);
			startAnimate();
		} else if (isAnimating()) {
			end = v;
		} else {
			if (v != end) {
				end = v;
				if (!isAnimating())
					startAnimate();
			}
		}
	}
}
