package briveto.gpsplot.gps.view;

import android.graphics.Canvas;

import briveto.gpsplot.Global;

/**
 * Turns a drag into map moves and, on release, into a decaying fling. Each ACTION_* code is sent
 * to the view as the third argument under ANIMATION_HANDMOVE.
 */
public class AnimationHandMove extends AnimationItem {
	private float speedMoveX;
	private float speedMoveY;
	private final int NB_POS = 10;
	private int posIdx;
	/**
	 * Ring buffer of the last NB_POS touch points and their times, indexed by posIdx; a time of 0
	 * marks an empty slot.
	 */
	private float[] posX, posY;
	private long[] posTime;
	public boolean moveStarted, moveAllowed;
	public static final int ACTION_MOVE = 100;
	public static final int ACTION_SAVE = 101;
	public static final int ACTION_CLEAR_CENTER = 102;
	private float MIN_DIST;
	private float MIN_SPEED;
	
	public AnimationHandMove(NoniView mapView) {
		super(mapView);
		moveAllowed = false;
		MIN_DIST = 25 * Global.density;
		MIN_SPEED = 0.15f * Global.density;
		posX = new float[NB_POS];
		posY = new float[NB_POS];
		posTime = new long[NB_POS];
		initPos();
	}

	private float speed(float speed, int dt) {
		// Exponential decay per millisecond: a 16 ms frame keeps about 98.4% of the speed, and one
		// second keeps about 36.8%.
		return speed * (float) Math.pow(0.999, dt);
	}

	@Override
	public boolean doAnimation(long curTime, int startDelay, int delay) {
		boolean res = false;
		// When the sum of both components falls below MIN_SPEED (pixels per ms), the fling stops,
		// and the false result makes commit save the position.
		if (Math.abs(speedMoveX) + Math.abs(speedMoveY) < MIN_SPEED) {
			speedMoveX = 0;
			speedMoveY = 0;
		} else {
			// Speed in pixels per ms times the frame length gives this frame's offset.
			view.onAnimation(AnimationItem.ANIMATION_HANDMOVE, 0, ACTION_MOVE, speedMoveX * delay, speedMoveY * delay);
			speedMoveX = speed(speedMoveX, delay);
			speedMoveY = speed(speedMoveY, delay);
			res = true;
		}
		view.setDisplayUpdated(2001);
		return res;
	}

	@Override
	public void commit() {
		super.commit();
		speedMoveX = 0;
		speedMoveY = 0;
		initPos();
		view.onAnimation(AnimationItem.ANIMATION_HANDMOVE, 0, ACTION_SAVE, 0, 0);
		moveAllowed = false;
		moveStarted = false;
	}

	private void initPos() {
		posIdx = 0;
		for (int i = 0; i != NB_POS; i++) {
			posX[i] = 0;
			posY[i] = 0;
			posTime[i] = 0;
		}
	}

	public void initSpeedMove(float x, float y) {
		initPos();
		posX[0] = x;
		posY[0] = y;
		posTime[0] = System.currentTimeMillis();
		moveStarted = true;
	}

	public void updateSpeedMove(float x, float y) {
		if (!moveAllowed) {
			// Moves are ignored until the finger has gone more than MIN_DIST (Manhattan distance)
			// from the touch-down point.
			if (Math.abs(x - posX[0]) + Math.abs(y - posY[0]) > MIN_DIST) {
				view.onAnimation(AnimationItem.ANIMATION_HANDMOVE, 0, ACTION_CLEAR_CENTER, 0, 0);
				moveAllowed = true;
			}
		}
		if (moveAllowed && moveStarted) {
			// The delta is taken from the last stored point. The first delta after the threshold
			// is measured from touch-down, so the skipped distance is applied at once.
			float dx = x - posX[posIdx];
			float dy = y - posY[posIdx];
			posIdx++;
			if (posIdx >= NB_POS)
				posIdx = 0;
			posX[posIdx] = x;
			posY[posIdx] = y;
			posTime[posIdx] = System.currentTimeMillis();
			view.onAnimation(AnimationItem.ANIMATION_HANDMOVE, 0, ACTION_MOVE, dx, dy);
		}

	}

	public void startSpeedMove(float x, float y) {
		updateSpeedMove(x, y);
		if (moveAllowed && moveStarted) {
			int dt;
			long curTime = System.currentTimeMillis();
			long elpsTime = 300;
			// Starting at the oldest slot, looks for the oldest sample from the last 300 ms. The
			// newest slot was just written, so the loop stops there at the latest.
			int prev = (posIdx + 1) % NB_POS;
			while (posTime[prev] == 0 || posTime[prev] <= curTime - elpsTime)
				prev = (prev + 1) % NB_POS;
			// If only the newest sample is recent, the one before it is used instead.
			if (prev == posIdx) {
				prev = posIdx - 1;
				if (prev < 0)
					prev += NB_POS;
			}
			dt = (int) (posTime[posIdx] - posTime[prev]);
			// Samples 1 ms or less apart give no usable speed, so the gesture ends without a
			// fling.
			if (dt <= 1) {
				commit();
			} else {
				float scl = 1;
				speedMoveX = (posX[posIdx] - posX[prev]) / dt;
				speedMoveY = (posY[posIdx] - posY[prev]) / dt;
				// Caps the larger component at deviceDensity*4 while keeping direction: with
				// deviceDensity 2 and speedMoveX 12, scl is 1.5, speedMoveX becomes 8, and
				// speedMoveY is divided by 1.5 too.
				scl = Math.max(scl, Math.abs(speedMoveX) / (Global.deviceDensity*4));
				scl = Math.max(scl, Math.abs(speedMoveY) / (Global.deviceDensity*4));
				speedMoveX /= scl;
				speedMoveY /= scl;
				startAnimate();
			}
		}
		// Clears the gesture state whether or not a fling started.
		posIdx = 0;
		moveAllowed = false;
		moveStarted = false;
	}

	public float getSpeedMoveX() {
		return speedMoveX;
	}

	public float getSpeedMoveY() {
		return speedMoveY;
	}
	
	@Override
	public void dspInfo(Canvas canvas) {
	}
}
