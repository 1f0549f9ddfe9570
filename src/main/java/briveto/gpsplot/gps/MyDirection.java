/*
 * Stores one direction in whole degrees with a set flag and a spare float, and supplies static
 * helpers that wrap angles into [0, 360) or (-180, 180] and take the shortest signed turn between
 * two angles.
 */
package briveto.gpsplot.gps;

public class MyDirection {
	private int direction;
	private float extra;
	private boolean isSet = false;

	/**
	 * Unlike setDirection, stores the value without wrapping it, so 370 stays 370.
	 */
	public void set(int direction) {
		this.direction = direction;
		this.isSet = true;
	}

	public void set(MyDirection direction) {
		this.direction = direction.getDirection();
		this.isSet = direction.isSet();
		this.extra = direction.getExtra();
	}

	public void setDirection(int direction) {
		this.direction = round(direction);
		this.isSet = true;
	}

	public int getDirection() {
		return direction;
	}

	public float getDirectionRad() {
		return direction * (float) Math.PI / 180;
	}

	public boolean isSet() {
		return isSet;
	}

	public void setSet(boolean isSet) {
		this.isSet = isSet;
	}

	public float getExtra() {
		return extra;
	}

	public void setExtra(float extra) {
		this.extra = extra;
	}

	/**
	 * Two unset directions count as equal and a set one never equals an unset one; the degree
	 * values are compared only when both are set.
	 */
	public boolean equals(MyDirection dir) {
		boolean res = !(isSet || dir.isSet());
		if (isSet && dir.isSet()) {
			res = direction == dir.getDirection();
		}
		return res;
	}

	/**
	 * Returns dir minus this, folded into [-180, 180]: with this at 350 and dir at 10, 10 - 350 =
	 * -340 becomes 20.
	 */
	public int diff(MyDirection dir) {
		int dif = dir.getDirection() - direction;
		if (dif > 180) {
			dif -= 360;
		} else if (dif < -180) {
			dif += 360;
		}
		return dif;
	}

	/**
	 * Steps by whole turns, so -30 gives 330 and 725 gives 5; very large magnitudes take many
	 * iterations.
	 */
	public static int round(int d) {
		while (d >= 360) {
			d -= 360;
		}
		while (d < 0) {
			d += 360;
		}
		return d;
	}

	public static float round(float d) {
		while (d >= 360) {
			d -= 360;
		}
		while (d < 0) {
			d += 360;
		}
		return d;
	}

	/**
	 * Folds into (-180, 180], so 190 gives -170 and -180 gives 180.
	 */
	public static float signedRound(float d) {
		while (d > 180) {
			d -= 360;
		}
		while (d <= -180) {
			d += 360;
		}
		return d;
	}

	public static float diff(float d1, float d2) {
		float delta = d2 - d1;
		if (delta > 180) {
			delta -= 360;
		} else if (delta < -180) {
			delta += 360;
		}
		return delta;
	}

	public static int diff(int d1, int d2) {
		int delta = d2 - d1;
		if (delta > 180) {
			delta -= 360;
		} else if (delta < -180) {
			delta += 360;
		}
		return delta;
	}

}
